package io.teldezo.android.model.ws.results;

/**
 * Answer of ws_request_user_club_profilesettings_get; no member of it is read.
 */
public class ProfileSettings extends MessageWS
{
	public ProfileSettings()
	{
	}
}
