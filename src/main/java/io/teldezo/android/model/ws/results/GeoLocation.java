/*
 * Holds a latitude and longitude pair, filled from JSON and passed between Android components as a
 * Parcelable of two doubles.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class GeoLocation extends MessageWS implements Parcelable
{
	double latitude;
	double longitude;

	public GeoLocation()
	{
	}

	public double getLatitude()
	{
		return latitude;
	}

	@JsonProperty("Latitude")
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	@JsonProperty("Longitude")
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	protected GeoLocation(Parcel in)
	{
		// Latitude is read first and longitude second, the same order that writeToParcel uses.
		latitude = in.readDouble();
		longitude = in.readDouble();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator<GeoLocation> CREATOR = new Parcelable.Creator<GeoLocation>()
	{
		@Override
		public GeoLocation createFromParcel(Parcel in)
		{
			return new GeoLocation(in);
		}

		@Override
		public GeoLocation[] newArray(int size)
		{
			return new GeoLocation[size];
		}
	};
}
