/*
 * Holds one photo's fields, which Jackson fills through the annotated setters, and carries them
 * between Android components as a Parcelable. writeToParcel writes two ints and three strings in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. The status and msg fields inherited from MessageWS are not written to the parcel, so a
 * rebuilt Photo has 0 and null there.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One photo of a user. isMainPhoto is 1 for the user's main photo; User.getMainPhoto reads the
 * field directly.
 */
public class Photo extends MessageWS implements Parcelable
{
	int idPhoto;
	String photoUrl;
	String fileType;
	String description;
	int isMainPhoto;

	public Photo()
	{
	}

	public int getIdPhoto()
	{
		return idPhoto;
	}

	/**
	 * The JSON keys are capitalised ("IdPhoto") while MessageWS uses lowercase keys; Jackson
	 * matches by the annotation, not by the Java name.
	 */
	@JsonProperty("IdPhoto")
	public void setIdPhoto(int idPhoto)
	{
		this.idPhoto = idPhoto;
	}

	public String getPhotoUrl()
	{
		return photoUrl;
	}

	@JsonProperty("PhotoUrl")
	public void setPhotoUrl(String photoUrl)
	{
		this.photoUrl = photoUrl;
	}

	public String getFileType()
	{
		return fileType;
	}

	@JsonProperty("FileType")
	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public String getDescription()
	{
		return description;
	}

	@JsonProperty("Description")
	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getIsMainPhoto()
	{
		return isMainPhoto;
	}

	@JsonProperty("IsMainPhoto")
	public void setIsMainPhoto(int isMainPhoto)
	{
		this.isMainPhoto = isMainPhoto;
	}

	protected Photo(Parcel in)
	{
		// Read order must match writeToParcel.
		idPhoto = in.readInt();
		photoUrl = in.readString();
		fileType = in.readString();
		description = in.readString();
		isMainPhoto = in.readInt();
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(idPhoto);
		// Parcel.writeString accepts null and readString returns it as null, so a missing string
		// survives the round trip.
		dest.writeString(photoUrl);
		dest.writeString(fileType);
		dest.writeString(description);
		dest.writeInt(isMainPhoto);
	}

	/**
	 * Android finds this public static field named CREATOR when it rebuilds a Photo from a Parcel.
	 */
	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>()
	{
		@Override
		public Photo createFromParcel(Parcel in)
		{
			return new Photo(in);
		}

		@Override
		public Photo[] newArray(int size)
		{
			return new Photo[size];
		}
	};
}
