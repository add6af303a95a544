package io.teldezo.android.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.model.ws.results.Club;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.utils.StringUtils;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * SharedPreferences Manager
 */
public class TeldeZoSharedPreferencesManager {
	// /////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////
	private static final String TAG = TeldeZoSharedPreferencesManager.class.getSimpleName();

	// /////////////////////////////////////////////////////////////////////
	// Singleton
	// /////////////////////////////////////////////////////////////////////
	private static TeldeZoSharedPreferencesManager INSTANCE;

	/**
	 * Lazily creates the shared instance; synchronized so concurrent first calls still end up with
	 * a single manager.
	 */
	public static synchronized TeldeZoSharedPreferencesManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TeldeZoSharedPreferencesManager();
		}
		return INSTANCE;
	}

	// /////////////////////////////////////////////////////////////////////
	// Members
	// /////////////////////////////////////////////////////////////////////
	private SharedPreferences mSharedPreferences;

	private Context mApplicationContext;

	private ObjectMapper mObjectMapper;

	// /////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////
	public void setApplicationContext(Context applicationContext) {
		// Must run before any getter or setter, since they all use mSharedPreferences and
		// mObjectMapper. A null context leaves the earlier preferences and mapper in place.
		mApplicationContext = applicationContext;
		if (mApplicationContext != null) {
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
			mObjectMapper = new ObjectMapper();
		}

	}

	/**
	 * Opens a separate private file, not the default preferences that every other method in this
	 * class reads and writes.
	 */
	public SharedPreferences getSharedPreferences() {
		return mApplicationContext
				.getSharedPreferences("io.teldezo.android.preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Get user profile from shared preferences
	 * 
	 * @return the user profile if exists
	 */
	public User getUser() {
		User user = null;
		String profilesJSON = mSharedPreferences.getString("io.teldezo.android.preference.key.user", null);
		// Changes the shared mapper itself, so every later read through it also ignores JSON keys
		// that have no matching property.
		mObjectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			user = mObjectMapper.readValue(profilesJSON, User.class);
		} catch (Exception e) {
			if (TeldeZoApplication.DEBUG) {
			}
		}
		// Null when nothing is stored or the stored JSON cannot be read, because the exception is
		// swallowed.
		return user;
	}

	/**
	 * Get a session token from shared preferences
	 * 
	 * @return the session token if exists
	 */
	public String getSessionToken() {
		return mSharedPreferences.getString("io.teldezo.android.preference.user.session.token", null);
	}

	/**
	 * Get a the TeldeZo server address from shared preferences
	 * 
	 * @return the TeldeZo server address if exists
	 */
	public String getServerAddress() {
		return mSharedPreferences.getString("io.teldezo.android.preference.server.address", null);
	}

	/**
	 * Get the stored club from shared preferences
	 * 
	 * @return the club if exists
	 */
	public Club getClub() {
		Club club = null;
		String clubsJSON = mSharedPreferences.getString("io.teldezo.android.preference.key.club", null);
		mObjectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			club = mObjectMapper.readValue(clubsJSON, Club.class);
		} catch (Exception e) {
			if (TeldeZoApplication.DEBUG) {
			}
		}
		return club;
	}

	/**
	 * Get a session token from shared preferences
	 * 
	 * @return the session token if exists
	 */
	public String getSession() {
		// Reads the same key as getSessionToken.
		return mSharedPreferences.getString("io.teldezo.android.preference.user.session.token", null);
	}

	/**
	 * Delete user info from shared preferences
	 */
	public void deleteUserInfo() {
		// Removes all three entries in one edit, so they are cleared together. The server address
		// is kept.
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.remove("io.teldezo.android.preference.key.user");
		edit.remove("io.teldezo.android.preference.user.session.token");
		edit.remove("io.teldezo.android.preference.key.club");
		apply(edit);
	}

	/**
	 * Set user info into shared preferences
	 * 
	 * @param user
	 *            User info
	 * @param session
	 *            User session token
	 * @param defaultClub
	 *            User default club
	 */
	public void setUserInfo(User user, String session, Club defaultClub) {
		// User
		try {
			if (user != null) {
				SharedPreferences.Editor edit = mSharedPreferences.edit();
				edit.putString("io.teldezo.android.preference.key.user", mObjectMapper.writeValueAsString(user));
				apply(edit);
			}
		} catch (Exception e) {

		}

		// Session Token
		try {
			// Each entry is saved with its own editor and its own try block. A null or empty
			// argument keeps the stored value, and a failed write does not stop the later ones.
			if (!StringUtils.isEmpty(session)) {
				SharedPreferences.Editor edit = mSharedPreferences.edit();
				edit.putString("io.teldezo.android.preference.user.session.token", session);
				apply(edit);
			}
		} catch (Exception e) {

		}

		// Club
		try {
			if (defaultClub != null) {
				SharedPreferences.Editor edit = mSharedPreferences.edit();
				edit.putString("io.teldezo.android.preference.key.club",
						mObjectMapper.writeValueAsString(defaultClub));
				apply(edit);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Set TeldeZo server address into shared preferences
	 * 
	 * @param address
	 *            server address, ignored if empty
	 */
	public void setServerAddress(String address) {
		try {
			if (!StringUtils.isEmpty(address)) {
				SharedPreferences.Editor edit = mSharedPreferences.edit();
				edit.putString("io.teldezo.android.preference.server.address", address);
				apply(edit);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Apply the editor, falling back to commit when apply is not available
	 * 
	 * @param editor
	 *            editor to commit or apply
	 */
	@SuppressLint("NewApi")
	public static void apply(SharedPreferences.Editor editor) {
		// apply writes in the background. Platforms without it raise NoSuchMethodError or
		// AbstractMethodError, and then the blocking commit is used.
		try {
			editor.apply();
		} catch (AbstractMethodError unused) {
			editor.commit();
		} catch (NoSuchMethodError unused) {
			editor.commit();
		}
	}
}
