/*
 * Holds a status result that Jackson fills from the JSON properties named in the @JsonProperty
 * setters, such as "NumberUnreadRequests" and "GeoLocation", and that can be passed between
 * Android components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Status extends MessageWS implements Parcelable
{
	
	/**
	 * Fields are package-private, so classes in this package can read and write them without the
	 * accessors.
	 */
	int numberUnreadRequests;
	int latestAndroidVersion;
	int latestIphoneVersion;
	String serverAddress;
	int showOnMaps;
	int isOwnLocation;
	GeoLocation geoLocation;

	public Status()
	{
	}

	public int getShowOnMaps()
	{
		return showOnMaps;
	}

	@JsonProperty("ShowOnMaps")
	public void setShowOnMaps(int showOnMaps)
	{
		this.showOnMaps = showOnMaps;
	}

	public int getNumberUnreadRequests()
	{
		return numberUnreadRequests;
	}

	@JsonProperty("NumberUnreadRequests")
	public void setNumberUnreadRequests(int numberUnreadRequests)
	{
		this.numberUnreadRequests = numberUnreadRequests;
	}

	public int getLatestAndroidVersion()
	{
		return latestAndroidVersion;
	}

	@JsonProperty("LatestAndroidVersion")
	public void setLatestAndroidVersion(int latestAndroidVersion)
	{
		this.latestAndroidVersion = latestAndroidVersion;
	}

	public int getLatestIphoneVersion()
	{
		return latestIphoneVersion;
	}

	@JsonProperty("LatestIphoneVersion")
	public void setLatestIphoneVersion(int latestIphoneVersion)
	{
		this.latestIphoneVersion = latestIphoneVersion;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	@JsonProperty("ServerAddress")
	public void setServerAddress(String serverAddress)
	{
		this.serverAddress = serverAddress;
	}

	public int getIsOwnLocation()
	{
		return isOwnLocation;
	}

	@JsonProperty("IsOwnLocation")
	public void setIsOwnLocation(int isOwnLocation)
	{
		this.isOwnLocation = isOwnLocation;
	}

	public GeoLocation getGeoLocation()
	{
		return geoLocation;
	}

	@JsonProperty("GeoLocation")
	public void setGeoLocation(GeoLocation geoLocation)
	{
		this.geoLocation = geoLocation;
	}

	/**
	 * Reads the fields in the same sequence writeToParcel writes them. Reordering, adding or
	 * removing a field on one side only shifts every later value into the wrong field or makes a
	 * read fail.
	 */
	protected Status(Parcel in)
	{
		numberUnreadRequests = in.readInt();
		latestAndroidVersion = in.readInt();
		latestIphoneVersion = in.readInt();
		serverAddress = in.readString();
		showOnMaps = in.readInt();
		isOwnLocation = in.readInt();
		// writeValue stores a type tag, so readValue needs a class loader that can find
		// GeoLocation. A null geoLocation written by writeToParcel comes back as null.
		geoLocation = (GeoLocation) in.readValue(GeoLocation.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		// Returning 0 declares that the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(numberUnreadRequests);
		dest.writeInt(latestAndroidVersion);
		dest.writeInt(latestIphoneVersion);
		// writeString accepts null, and the matching readString returns null for it.
		dest.writeString(serverAddress);
		dest.writeInt(showOnMaps);
		dest.writeInt(isOwnLocation);
		dest.writeValue(geoLocation);
	}

	/**
	 * The Parcelable framework looks up this static CREATOR field to rebuild Status objects and
	 * arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>()
	{
		@Override
		public Status createFromParcel(Parcel in)
		{
			return new Status(in);
		}

		@Override
		public Status[] newArray(int size)
		{
			return new Status[size];
		}
	};
}
