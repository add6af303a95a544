/*
 * Models one chat message filled from web-service JSON through annotated setters and passed
 * between Android components as a Parcelable. Display helpers compare the sender and receivers
 * with TeldeZoApplication.getActiveUserId() to choose the other party's id, names, photo, online
 * state and last-active text for conversation lists. compareTo orders messages newest first. The
 * parcel constructor and writeToParcel share one field order that must stay aligned.
 */
package io.teldezo.android.model.ws.results;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Message extends MessageWS implements Parcelable, Comparable<Message>
{

	private int idMessage;
	private String customMessage;
	private Date messageSentTime, messageSentTimeClient;
	private int idSender;
	private User sender;
	private List<User> receivers;
	private int idRequest;
	private int idDefinedRequest;
	private int requestIsRead;
	private int idClub;

	/**
	 * beforeMsgId, afterMsgId, isNotSent and isAddMobType have no JSON binding and no parcel slot,
	 * so after unparcelling they return to 0 or false.
	 */
	private int beforeMsgId;
	private int afterMsgId;

	private boolean isNotSent;
	private boolean isAddMobType;

	public int getBeforeMsgId()
	{
		return beforeMsgId;
	}

	public void setBeforeMsgId(int beforeMsgId)
	{
		this.beforeMsgId = beforeMsgId;
	}

	public int getAfterMsgId()
	{
		return afterMsgId;
	}

	public void setAfterMsgId(int afterMsgId)
	{
		this.afterMsgId = afterMsgId;
	}

	public boolean isNotSent()
	{
		return isNotSent;
	}

	public void setIsNotSent(boolean isNotSent)
	{
		this.isNotSent = isNotSent;
	}

	public boolean isAddMobType()
	{
		return isAddMobType;
	}

	public void setIsAddMobType(boolean isAddMobType)
	{
		this.isAddMobType = isAddMobType;
	}

	public Message()
	{

	}

	public int getIdSender()
	{
		return idSender;
	}

	@JsonProperty("IdSender")
	public void setIdSender(int idSender)
	{
		this.idSender = idSender;
	}

	public List<User> getReceivers()
	{
		return receivers;
	}

	@JsonProperty("Receivers")
	public void setReceivers(List<User> receivers)
	{
		this.receivers = receivers;
	}

	public int getIdMessage()
	{
		return idMessage;
	}

	@JsonProperty("IdMessage")
	public void setIdMessage(int idMessage)
	{
		this.idMessage = idMessage;
	}

	public String getCustomMessage()
	{
		return customMessage;
	}

	@JsonProperty("CustomMessage")
	public void setCustomMessage(String customMessage)
	{
		this.customMessage = customMessage;
	}

	public Date getMessageSentTime()
	{
		return messageSentTime;
	}

	/**
	 * Jackson fills MessageSentTime through this setter; setMessageSentTime and
	 * setLocalMessageSentTime write the same field for callers in code.
	 */
	@JsonProperty("MessageSentTime")
	public void setMessageSentTimeWS(Date messageSentTime)
	{
		this.messageSentTime = messageSentTime;
	}

	public void setMessageSentTime(Date messageSentTime)
    {
        this.messageSentTime = messageSentTime;
    }

    public Date getMessageSentTimeClient()
    {
        return messageSentTimeClient;
    }

    public void setMessageSentTimeClient(Date messageSentTimeClient)
    {
        this.messageSentTimeClient = messageSentTimeClient;
    }

    /**
     * Jackson binds MessageSentTimeClient here; setMessageSentTimeClient above stores into the
     * same field.
     */
    @JsonProperty("MessageSentTimeClient")
    public void setMessageSentTimeClientWS(Date messageSentTimeClient)
    {
        this.messageSentTimeClient = messageSentTimeClient;
    }

	public void setLocalMessageSentTime(Date messageSentTime)
	{
		this.messageSentTime = messageSentTime;
	}

	public int getIdRequest()
	{
		return idRequest;
	}

	@JsonProperty("IdRequest")
	public void setIdRequest(int idRequest)
	{
		this.idRequest = idRequest;
	}

	public int getIdDefinedRequest()
	{
		return idDefinedRequest;
	}

	public User getSender()
	{
		return sender;
	}

	@JsonProperty("Sender")
	public void setSender(User sender)
	{
		this.sender = sender;
	}

	@JsonProperty("IdDefinedRequest")
	public void setIdDefinedRequest(int idDefinedRequest)
	{
		this.idDefinedRequest = idDefinedRequest;
	}

	public int getRequestIsRead()
	{
		return requestIsRead;
	}

	@JsonProperty("RequestIsRead")
	public void setRequestIsRead(int requestIsRead)
	{
		this.requestIsRead = requestIsRead;
	}

	public int getIdClub()
	{
		return idClub;
	}

	@JsonProperty("IdClub")
	public void setIdClub(int idClub)
	{
		this.idClub = idClub;
	}

	/**
	 * Returns null when no send time is set; otherwise DateHelper builds the section label from
	 * that time.
	 */
	public String getDateOfMessageSection(Context context)
	{
		String date = null;

		if (messageSentTime != null)
		{
			date = DateHelper.getDateForMessageSection(messageSentTime, context);
		}

		return date;
	}

	/**
	 * Scans receivers in list order and returns the id of the first non-null user who is not the
	 * active user, or -1 when the list is null, empty, or holds only nulls and the active user.
	 * Example: receivers with ids 5, 9, 12 and active id 5 give 9.
	 */
	public int getFirstUserIdButNotMe()
	{
		int id = -1;

		if (receivers != null && !receivers.isEmpty())
		{
			for (User user : receivers)
			{
				if (user != null && user.getIdUser() != TeldeZoApplication.getActiveUserId())
				{
					id = user.getIdUser();
					break;
				}
			}
		}

		return id;
	}

	/**
	 * Returns null unless the text is non-empty and a sender with a non-empty name exists,
	 * although the name is not part of the result. For the active user's own message the chat_you
	 * text and a space are prefixed to the text.
	 */
	public String getMessageTextSection(Context context)
	{
		String message = null;

		if (!StringUtils.isEmpty(customMessage) && sender != null && !StringUtils.isEmpty(sender.getName()))
		{
			// If i'm the one, who wrote message
			if (sender.getIdUser() == TeldeZoApplication.getActiveUserId())
			{
				message = context.getString(R.string.chat_you) + " " + getCustomMessage();
			}
			else
			{
				// otherwise, return just the message
				message = getCustomMessage();
			}
		}

		return message;
	}

	/**
	 * A sender other than the active user always wins, even when that sender's main photo is null.
	 * Only otherwise does it fall back to the first receiver, other than the active user, that has
	 * a non-null main photo, and it returns null if none does.
	 */
	public Photo getPhotoSection()
    {
        // first check if "holder" is instance of "sender" (because in messages we have sender and receiver)
        if (sender != null && sender.getIdUser() != TeldeZoApplication.getActiveUserId())
        {
            return sender.getMainPhoto();
        }

        Photo photo = null;

        if (receivers != null && !receivers.isEmpty())
        {
            for (User user : receivers)
            {
                if (user != null && user.getMainPhoto() != null && user.getIdUser() != TeldeZoApplication.getActiveUserId())
                {
                    photo = user.getMainPhoto();
                    break;
                }
            }
        }

        return photo;
    }

	// PARCEL
	protected Message(Parcel in)
	{
		// Reads fields in the same order writeToParcel writes them; adding or moving a field on
		// one side without the other shifts every later read.
		idMessage = in.readInt();
		customMessage = in.readString();
		long tmpMessageSentTime = in.readLong();
		// A stored -1 means the date was null; any other value is taken as milliseconds since the
		// epoch.
		messageSentTime = tmpMessageSentTime != -1 ? new Date(tmpMessageSentTime) : null;
        long tmpMessageSentTimeClient = in.readLong();
        messageSentTimeClient = tmpMessageSentTimeClient != -1 ? new Date(tmpMessageSentTimeClient) : null;
		idSender = in.readInt();
		// readValue relies on the type tag that writeValue stored, so a null sender comes back as
		// null and a User is rebuilt through its own parcel support.
		sender = (User) in.readValue(User.class.getClassLoader());
		// Same presence byte as in writeToParcel: 0x01 means a receiver list follows, anything
		// else leaves receivers null.
		if (in.readByte() == 0x01)
		{
			receivers = new ArrayList<User>();
			in.readList(receivers, User.class.getClassLoader());
		}
		else
		{
			receivers = null;
		}
		idRequest = in.readInt();
		idDefinedRequest = in.readInt();
		requestIsRead = in.readInt();
		idClub = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(idMessage);
		dest.writeString(customMessage);
		// getTime gives epoch milliseconds, and -1L marks a null date to match the check in the
		// reading constructor.
		dest.writeLong(messageSentTime != null ? messageSentTime.getTime() : -1L);
        dest.writeLong(messageSentTimeClient != null ? messageSentTimeClient.getTime() : -1L);
		dest.writeInt(idSender);
		dest.writeValue(sender);
		if (receivers == null)
		{
			dest.writeByte((byte) (0x00));
		}
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(receivers);
		}
		dest.writeInt(idRequest);
		dest.writeInt(idDefinedRequest);
		dest.writeInt(requestIsRead);
		dest.writeInt(idClub);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>()
	{
		@Override
		public Message createFromParcel(Parcel in)
		{
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size)
		{
			return new Message[size];
		}
	};

	// Message Helpers
	private String getSubSection(Context context, User user)
	{
		// Yields null for a null user or when DateHelper returns no last-active text. The "now"
		// text is returned as it is, and any other text is put into the message_last_active format
		// string.
		String subSection = null;

		if (user != null)
		{
			String lastActive = DateHelper.getStringForLastActive(context, user.getLastActive());
			if (!StringUtils.isEmpty(lastActive))
			{
				if (lastActive.equals(context.getResources().getString(R.string.profile_last_active_now)))
				{
					subSection = context.getResources().getString(R.string.profile_last_active_now);
				}
				else
				{
					lastActive = DateHelper.getStringForLastActive(context, user.getLastActive());
					if (!StringUtils.isEmpty(lastActive))
					{
						subSection = String.format(context.getResources().getString(R.string.message_last_active), lastActive);
					}
				}
			}
		}

		return subSection;
	}

	/**
	 * Checks receivers other than the active user that have a non-empty name and returns the first
	 * non-empty text from getSubSection. A receiver that yields null does not end the loop, and
	 * the result is null when no receiver qualifies.
	 */
	public String getMessagesActiveSubSection(Context context)
	{
		String subSection = null;

		if (receivers != null && !receivers.isEmpty())
		{
			if (StringUtils.isEmpty(subSection))
			{
				for (User user : receivers)
				{
					if (user != null && !StringUtils.isEmpty(user.getName()) && user.getIdUser() != TeldeZoApplication.getActiveUserId())
					{
						subSection = getSubSection(context, user);
						if (!StringUtils.isEmpty(subSection))
						{
							break;
						}

					}
				}
			}
		}

		return subSection;
	}

	/**
	 * Joins the names of all receivers except the active user, null entries and unnamed users with
	 * ", " in list order, so A and B give "A, B". Returns null rather than an empty string when no
	 * name was added.
	 */
	public String getMessagesNamesSection()
	{
		StringBuilder namesBuilder = new StringBuilder();

		if (receivers != null && !receivers.isEmpty())
		{
			for (User user : receivers)
			{
				if (user != null && !StringUtils.isEmpty(user.getName()) && user.getIdUser() != TeldeZoApplication.getActiveUserId())
				{
					// Testing the builder instead of a loop index keeps the separator off the
					// front when earlier receivers were skipped.
					if (!StringUtils.isEmpty(namesBuilder.toString()))
					{
						namesBuilder.append(", ");
					}

					namesBuilder.append(user.getName());
				}
			}
		}

		if (!StringUtils.isEmpty(namesBuilder.toString()))
		{
			return namesBuilder.toString();
		}

		return null;
	}

	/**
	 * True as soon as one non-null receiver other than the active user reports isUserOnline; false
	 * for a null or empty list.
	 */
	public boolean isAtLeastOneReceiverOnline()
	{
		boolean isOnline = false;
		if (receivers != null && !receivers.isEmpty())
		{
			for (User user : receivers)
			{
				if (user != null && user.getIdUser() != TeldeZoApplication.getActiveUserId() && user.isUserOnline())
				{
					isOnline = true;
					break;
				}
			}
		}

		return isOnline;
	}

	/**
	 * Same rule as getFirstUserIdButNotMe: the first non-null receiver whose id differs from the
	 * active user's, or -1.
	 */
	public int getSingleReceiverNotMe()
	{
		int id = -1;
		if (receivers != null && !receivers.isEmpty())
		{
			for (User user : receivers)
			{
				if (user != null && user.getIdUser() != TeldeZoApplication.getActiveUserId())
				{
					id = user.getIdUser();
					break;
				}
			}
		}

		return id;
	}

	/**
	 * UI selection state only: it has no JSON binding and is not parcelled.
	 */
	boolean isSelected;

	public boolean isSelected()
	{
		return isSelected;
	}

	public void setSelected(boolean selected)
	{
		isSelected = selected;
	}

    /**
     * Sorts newest first because the operands are swapped: if this was sent at 10:00 and o at
     * 11:00, the result is positive and o comes before this. When either send time is null the
     * pair counts as equal (0).
     */
    @Override
    public int compareTo(Message o)
    {
        if (this.getMessageSentTime() != null && o.getMessageSentTime() != null)
        {
            return o.getMessageSentTime().compareTo(this.getMessageSentTime());
        }

        return 0;
    }
}
