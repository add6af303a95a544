/*
 * Holds the photo list bound from the "Photos" JSON property and carries it between Android
 * components as a Parcelable. The parcel holds a presence byte (0x01 list follows, 0x00 null) and
 * then the list, so reading and writing must keep that same order.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoList extends MessageWS implements Parcelable
{

	List<Photo> photoList;


	public PhotoList()
	{

	}

	public List<Photo> getPhotoList()
	{
		return photoList;
	}

	@JsonProperty("Photos")
	public void setPhotoList(List<Photo> photoList)
	{
		this.photoList = photoList;
	}


	protected PhotoList(Parcel in)
	{
		// Anything other than 0x01 restores null, so a null list survives the round trip as null
		// while an empty list stays empty.
		if (in.readByte() == 0x01)
		{
			photoList = new ArrayList<Photo>();
			in.readList(photoList, Photo.class.getClassLoader());
		}
		else
		{
			photoList = null;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		if (photoList == null)
		{
			dest.writeByte((byte) (0x00));
		}
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(photoList);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<PhotoList> CREATOR = new Parcelable.Creator<PhotoList>()
	{
		@Override
		public PhotoList createFromParcel(Parcel in)
		{
			return new PhotoList(in);
		}

		@Override
		public PhotoList[] newArray(int size)
		{
			return new PhotoList[size];
		}
	};
}
