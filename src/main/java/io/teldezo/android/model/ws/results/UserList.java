package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Result wrapper for the "Users" JSON key. It parcels the list with a presence byte first.
 */
public class UserList extends MessageWS implements Parcelable
{

	List<User> userList;


	public UserList()
	{
	}

	public List<User> getUserList()
	{
		return userList;
	}

	@JsonProperty("Users")
	public void setUserList(List<User> userList)
	{
		this.userList = userList;
	}


	protected UserList(Parcel in)
	{
		// Must mirror writeToParcel: 0x01 then the list, or 0x00 alone for null.
		if (in.readByte() == 0x01)
		{
			userList = new ArrayList<User>();
			in.readList(userList, User.class.getClassLoader());
		}
		else
		{
			userList = null;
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
		if (userList == null)
		{
			dest.writeByte((byte) (0x00));
		}
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(userList);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<UserList> CREATOR = new Parcelable.Creator<UserList>()
	{
		@Override
		public UserList createFromParcel(Parcel in)
		{
			return new UserList(in);
		}

		@Override
		public UserList[] newArray(int size)
		{
			return new UserList[size];
		}
	};
}
