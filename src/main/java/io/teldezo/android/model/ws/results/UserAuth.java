/*
 * Jackson fills this login answer from the "User", "SessionToken" and "DefaultClub" keys, next to
 * the status and msg from MessageWS. The getters return the stored values, which stay null when a
 * key is absent.
 */
package io.teldezo.android.model.ws.results;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Login answer: the user, the session token and the user's default club.
 */
public class UserAuth extends MessageWS
{
	User user;
	String sessionToken;
	Club defaultClub;

	public UserAuth()
	{
	}

	public User getUser()
	{
		return user;
	}

	@JsonProperty("User")
	public void setUser(User user)
	{
		this.user = user;
	}

	public String getSessionToken()
	{
		return sessionToken;
	}

	@JsonProperty("SessionToken")
	public void setSessionToken(String sessionToken)
	{
		this.sessionToken = sessionToken;
	}

	public Club getDefaultClub()
	{
		return defaultClub;
	}

	@JsonProperty("DefaultClub")
	public void setDefaultClub(Club defaultClub)
	{
		this.defaultClub = defaultClub;
	}
}
