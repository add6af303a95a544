/*
 * Holds the request list bound from the "Requests" JSON property and carries it between Android
 * components as a Parcelable. The parcel holds a presence byte (0x01 list follows, 0x00 null) and
 * then the list, whose Request items are parcelled through their own CREATOR.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestList extends MessageWS implements Parcelable
{

	List<Request> requestList;


	public RequestList()
	{
	}

	public List<Request> getRequestList()
	{
		return requestList;
	}

	@JsonProperty("Requests")
	public void setRequestList(List<Request> requestList)
	{
		this.requestList = requestList;
	}


	protected RequestList(Parcel in)
	{
		// Anything other than 0x01 leaves the list null; items are rebuilt with Request's class
		// loader so its CREATOR can be found.
		if (in.readByte() == 0x01)
		{
			requestList = new ArrayList<Request>();
			in.readList(requestList, Request.class.getClassLoader());
		}
		else
		{
			requestList = null;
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
		if (requestList == null)
		{
			dest.writeByte((byte) (0x00));
		}
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(requestList);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<RequestList> CREATOR = new Parcelable.Creator<RequestList>()
	{
		@Override
		public RequestList createFromParcel(Parcel in)
		{
			return new RequestList(in);
		}

		@Override
		public RequestList[] newArray(int size)
		{
			return new RequestList[size];
		}
	};
}
