/*
 * Models one request record filled from web-service JSON through annotated setters and passed
 * between Android components as a Parcelable. Its dates are java.sql.Date, so the setters and the
 * parcel reader both use that type, and in the parcel each date travels as epoch milliseconds with
 * -1 for null. The reading constructor and writeToParcel list all eighteen fields in the same
 * order, and the two must stay aligned.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class Request implements Parcelable
{

	private int idRequest;
	private int requestAcceptedBy;
	private int requestSentBy;
	private String status;
	private Date requestSentTime;
	private Date requestAcceptedTime;
	private Date requestCompletedTime;
	private int isBroadcast;
	private String requestMessage;
	private String requestType;
	private int idUser;
	private int idDefinedRequest;
	private String customRequest;
	/**
	 * distance and the two sender coordinates stay 0.0 when their JSON keys are missing, because
	 * the fields are primitives.
	 */
	private double distance;
	private double latitudeRequestSentBy;
	private double longitudeRequestSentBy;
	private int requestRejected;
	private Date requestRejectedTime;

	public Request()
	{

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

	public int getRequestAcceptedBy()
	{
		return requestAcceptedBy;
	}

	@JsonProperty("RequestAcceptedBy")
	public void setRequestAcceptedBy(int requestAcceptedBy)
	{
		this.requestAcceptedBy = requestAcceptedBy;
	}

	public int getRequestSentBy()
	{
		return requestSentBy;
	}

	@JsonProperty("RequestSentBy")
	public void setRequestSentBy(int requestSentBy)
	{
		this.requestSentBy = requestSentBy;
	}

	public String getStatus()
	{
		return status;
	}

	@JsonProperty("Status")
	public void setStatus(String status)
	{
		this.status = status;
	}

	public Date getRequestSentTime()
	{
		return requestSentTime;
	}

	@JsonProperty("RequestSentTime")
	public void setRequestSentTime(Date requestSentTime)
	{
		this.requestSentTime = requestSentTime;
	}

	public Date getRequestAcceptedTime()
	{
		return requestAcceptedTime;
	}

	@JsonProperty("RequestAcceptedTime")
	public void setRequestAcceptedTime(Date requestAcceptedTime)
	{
		this.requestAcceptedTime = requestAcceptedTime;
	}

	public Date getRequestCompletedTime()
	{
		return requestCompletedTime;
	}

	@JsonProperty("RequestCompletedTime")
	public void setRequestCompletedTime(Date requestCompletedTime)
	{
		this.requestCompletedTime = requestCompletedTime;
	}

	public int getIsBroadcast()
	{
		return isBroadcast;
	}

	@JsonProperty("IsBroadcast")
	public void setIsBroadcast(int isBroadcast)
	{
		this.isBroadcast = isBroadcast;
	}

	public String getRequestMessage()
	{
		return requestMessage;
	}

	@JsonProperty("RequestMessage")
	public void setRequestMessage(String requestMessage)
	{
		this.requestMessage = requestMessage;
	}

	public String getRequestType()
	{
		return requestType;
	}

	@JsonProperty("RequestType")
	public void setRequestType(String requestType)
	{
		this.requestType = requestType;
	}

	public int getIdUser()
	{
		return idUser;
	}

	@JsonProperty("IdUser")
	public void setIdUser(int idUser)
	{
		this.idUser = idUser;
	}

	public int getIdDefinedRequest()
	{
		return idDefinedRequest;
	}

	/**
	 * This binds the key DefinedRequest_idDefinedRequest, not the IdDefinedRequest used in
	 * Message, so the JSON name must match this exact string.
	 */
	@JsonProperty("DefinedRequest_idDefinedRequest")
	public void setIdDefinedRequest(int idDefinedRequest)
	{
		this.idDefinedRequest = idDefinedRequest;
	}

	/**
	 * Unlike the other properties here, the JSON name for CustomRequest is declared on the getter
	 * rather than the setter.
	 */
	@JsonProperty("CustomRequest")
	public String getCustomRequest()
	{
		return customRequest;
	}

	public void setCustomRequest(String customRequest)
	{
		this.customRequest = customRequest;
	}

	public double getDistance()
	{
		return distance;
	}

	@JsonProperty("Distance")
	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	public double getLatitudeRequestSentBy()
	{
		return latitudeRequestSentBy;
	}

	@JsonProperty("LatitudeRequestSentBy")
	public void setLatitudeRequestSentBy(double latitudeRequestSentBy)
	{
		this.latitudeRequestSentBy = latitudeRequestSentBy;
	}

	public double getLongitudeRequestSentBy()
	{
		return longitudeRequestSentBy;
	}

	@JsonProperty("LongitudeRequestSentBy")
	public void setLongitudeRequestSentBy(double longitudeRequestSentBy)
	{
		this.longitudeRequestSentBy = longitudeRequestSentBy;
	}

	public int getRequestRejected()
	{
		return requestRejected;
	}

	@JsonProperty("RequestRejected")
	public void setRequestRejected(int requestRejected)
	{
		this.requestRejected = requestRejected;
	}

	public Date getRequestRejectedTime()
	{
		return requestRejectedTime;
	}

	@JsonProperty("RequestRejectedTime")
	public void setRequestRejectedTime(Date requestRejectedTime)
	{
		this.requestRejectedTime = requestRejectedTime;
	}

	// PARCEL
	protected Request(Parcel in)
	{
		// Order matters: ints, strings, longs and doubles are read positionally and must follow
		// writeToParcel field for field.
		idRequest = in.readInt();
		requestAcceptedBy = in.readInt();
		requestSentBy = in.readInt();
		// readString gives back null for a string written as null, so status, requestMessage,
		// requestType and customRequest can round-trip as null.
		status = in.readString();
		long tmpRequestSentTime = in.readLong();
		// -1 marks a null date, matching writeToParcel; any other value becomes a java.sql.Date at
		// that millisecond.
		requestSentTime = tmpRequestSentTime != -1 ? new Date(tmpRequestSentTime) : null;
		long tmpRequestAcceptedTime = in.readLong();
		requestAcceptedTime = tmpRequestAcceptedTime != -1 ? new Date(tmpRequestAcceptedTime) : null;
		long tmpRequestCompletedTime = in.readLong();
		requestCompletedTime = tmpRequestCompletedTime != -1 ? new Date(tmpRequestCompletedTime) : null;
		isBroadcast = in.readInt();
		requestMessage = in.readString();
		requestType = in.readString();
		idUser = in.readInt();
		idDefinedRequest = in.readInt();
		customRequest = in.readString();
		// The three doubles are read in the order distance, latitude, longitude, the same order
		// they are written in.
		distance = in.readDouble();
		latitudeRequestSentBy = in.readDouble();
		longitudeRequestSentBy = in.readDouble();
		requestRejected = in.readInt();
		long tmpRequestRejectedTime = in.readLong();
		requestRejectedTime = tmpRequestRejectedTime != -1 ? new Date(tmpRequestRejectedTime) : null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(idRequest);
		dest.writeInt(requestAcceptedBy);
		dest.writeInt(requestSentBy);
		dest.writeString(status);
		// Each date is written as getTime() milliseconds, with -1L standing for null.
		dest.writeLong(requestSentTime != null ? requestSentTime.getTime() : -1L);
		dest.writeLong(requestAcceptedTime != null ? requestAcceptedTime.getTime() : -1L);
		dest.writeLong(requestCompletedTime != null ? requestCompletedTime.getTime() : -1L);
		dest.writeInt(isBroadcast);
		dest.writeString(requestMessage);
		dest.writeString(requestType);
		dest.writeInt(idUser);
		dest.writeInt(idDefinedRequest);
		dest.writeString(customRequest);
		dest.writeDouble(distance);
		dest.writeDouble(latitudeRequestSentBy);
		dest.writeDouble(longitudeRequestSentBy);
		dest.writeInt(requestRejected);
		dest.writeLong(requestRejectedTime != null ? requestRejectedTime.getTime() : -1L);
	}

	/**
	 * Android finds this static field by name to rebuild Request objects, including the ones
	 * inside RequestList when its list is read.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>()
	{
		@Override
		public Request createFromParcel(Parcel in)
		{
			return new Request(in);
		}

		@Override
		public Request[] newArray(int size)
		{
			return new Request[size];
		}
	};
}
