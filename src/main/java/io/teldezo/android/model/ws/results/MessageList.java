package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Result wrapper for the "Messages" JSON key. It parcels the list with a presence byte first.
 */
public class MessageList extends MessageWS implements Parcelable
{

	List<Message> messageList;


	public MessageList()
	{
	}

	public List<Message> getMessageList()
	{
		return messageList;
	}

	@JsonProperty("Messages")
	public void setMessageList(List<Message> messageList)
	{
		this.messageList = messageList;
	}


	protected MessageList(Parcel in)
	{
		// Must mirror writeToParcel: 0x01 then the list, or 0x00 alone for null.
		if (in.readByte() == 0x01)
		{
			messageList = new ArrayList<Message>();
			in.readList(messageList, Message.class.getClassLoader());
		}
		else
		{
			messageList = null;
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
		if (messageList == null)
		{
			dest.writeByte((byte) (0x00));
		}
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(messageList);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<MessageList> CREATOR = new Parcelable.Creator<MessageList>()
	{
		@Override
		public MessageList createFromParcel(Parcel in)
		{
			return new MessageList(in);
		}

		@Override
		public MessageList[] newArray(int size)
		{
			return new MessageList[size];
		}
	};
}
