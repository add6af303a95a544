/*
 * Holds a club id and its status, as set from the "IdClub" and "ClubStatus" JSON properties.
 */
package io.teldezo.android.model.ws.results;

import org.codehaus.jackson.annotate.JsonProperty;

public class Club extends MessageWS
{
	int idClub;
	Status clubStatus;

	public Club()
	{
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

	public Status getClubStatus()
	{
		return clubStatus;
	}

	@JsonProperty("ClubStatus")
	public void setClubStatus(Status clubStatus)
	{
		this.clubStatus = clubStatus;
	}
}
