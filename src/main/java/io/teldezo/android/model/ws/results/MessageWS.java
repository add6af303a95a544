package io.teldezo.android.model.ws.results;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Base of the web-service results: the "status" and "msg" every answer carries.
 */
public class MessageWS
{
	int status;
	String msg;

	public MessageWS()
	{
	}

	public int getStatus()
	{
		return status;
	}

	@JsonProperty("status")
	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getMsg()
	{
		return msg;
	}

	@JsonProperty("msg")
	public void setMsg(String msg)
	{
		this.msg = msg;
	}
}
