/*
 * Application subclass that keeps process-wide static state: the loaded typefaces, device id and
 * language, the cached active user, default club, session token, server address and notification
 * flags. onCreate must run before any of this is used. It starts Crashlytics, loads the nine
 * Montserrat typefaces from assets, gives the application context to the preferences, multimedia
 * and request managers, and records the device id and two-letter language. Many getters are lazy:
 * when their field is null or empty they read it from TeldeZoSharedPreferencesManager.
 * setServerAddress, updateActiveUser and setActiveUser write both the field and the preferences.
 * Views and menu items get their typeface by matching a view tag against the MONT_* constants.
 */
package io.teldezo.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.teldezo.android.helpers.MultimediaHelper;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Club;
import io.teldezo.android.model.ws.results.GeoLocation;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.utils.CustomTypefaceSpan;
import io.teldezo.android.utils.StringUtils;

import java.util.Locale;

public class TeldeZoApplication extends MultiDexApplication implements LayoutInflater.Factory {
    private static final String TAG = "TeldeZoApplication";

    public static final String MONT_BLACK = "black";
    public static final String MONT_BOLD = "bold";
    public static final String MONT_EXTRA_BOLD = "extra_bold";
    public static final String MONT_EXTRA_LIGHT = "extra_light";
    public static final String MONT_LIGHT = "light";
    public static final String MONT_MEDIUM = "medium";
    public static final String MONT_REGULAR = "regular";
    public static final String MONT_SEMI_BOLD = "semibold";
    public static final String MONT_THIN = "thin";
    /**
     * Both are filled in onCreate, so they stay null until the application has started.
     */
    public static String mDeviceId, mDeviceLanguage;
    /**
     * Null means the value has not been read from preferences yet; the two should-methods load it
     * on first use.
     */
    public static Boolean mUpdateNotification, mPopupMessage;
    public static boolean mProfileInitMsgShown = false;
    private static TeldeZoApplication sInstance;
    /**
     * Null means the boolean resource has not been read yet.
     */
    private static Boolean showAd = null;
    private static int mVersionNumber, mUTCTimeDiff;
    private static User mActiveUser;
    private static Club mDefaultClub;
    private static String mSessionToken, mServerAdress;
    private static Typeface mMontBlack, mMontBold, mMontExtraBold, mMontExtraLight, mMontLight, mMontMedium, mMontRegular, mMontSemiBold, mMontThin;
    private static boolean mainActivityVisible = false;
    public static boolean DEBUG = false;

    public static int mNotificationIdCounter = 1;

    /**
     * Both coordinates stay 0 until setGPSLocation runs.
     */
    public static double mUserLat = 0,
            mUserLng = 0,
            mRadiusKilometer = .5; // search radius in km

    /**
     * The default of 15 is replaced in onCreate by the minutes_maximal_online integer resource.
     */
    public static int mTimeMaximalOnlineInMinutes = 15;

    public static boolean isPublicVersion = false;

    private Context mContext;

    public static boolean showAd(Context context) {
        if (showAd == null) {
            // The resource is read only once; later calls return the cached Boolean whatever
            // context is passed.
            showAd = context.getResources().getBoolean(R.bool
                    .showAd);
        }
        return showAd;
    }

    public static int getVersionNumber(Context context) {
        // A value of 0 or less counts as not loaded, so a resource value of 0 would be read again
        // on every call.
        if (mVersionNumber <= 0) {
            mVersionNumber = context.getResources().getInteger(R.integer.android_version_number);
        }
        return mVersionNumber;
    }

    /**
     * Changes only the in-memory flags and does not write preferences, so the stored values come
     * back once the process restarts.
     */
    public static void setNotificationSettings(boolean popupMessage, boolean updateNot) {
        mUpdateNotification = updateNot;
        mPopupMessage = popupMessage;

    }

    public static boolean shouldPopupWhenMessage() {
        if (mPopupMessage == null) {
            // When no preference is stored, the default is true, so popups are enabled.
            mPopupMessage = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences()
                    .getBoolean("io.teldezo.android.preference.settings.popup.notify", true);
        }
        return mPopupMessage;
    }

    public static boolean shouldAlertWhenUpdate() {
        if (mUpdateNotification == null) {
            mUpdateNotification = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences()
                    .getBoolean("io.teldezo.android.preference.settings.update.notify", true);
        }
        return mUpdateNotification;
    }

    public static String getServerAddress() {
        String address = mServerAdress;
        // An empty cached address triggers a reload from preferences each call, so the result can
        // still be empty if nothing was ever stored.
        if (StringUtils.isEmpty(address)) {
            mServerAdress = TeldeZoSharedPreferencesManager.getInstance().getServerAddress();
        }
        return mServerAdress;
    }

    public static void setServerAddress(String serverAddress) {
        // Empty addresses are ignored, so the memory copy and the stored copy never become empty
        // through this setter.
        if (! StringUtils.isEmpty(serverAddress)) {
            mServerAdress = serverAddress;
            TeldeZoSharedPreferencesManager.getInstance().setServerAddress(serverAddress);
        }
    }

    public static String getSessionToken() {
        if (StringUtils.isEmpty(mSessionToken)) {
            mSessionToken = TeldeZoSharedPreferencesManager.getInstance().getSessionToken();
        }
        return mSessionToken;
    }

    /*
     * Called when the application is starting
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // mContext must be set before initFonts, which reads assets through it.
        mContext = getApplicationContext();

        // Any build type other than "debug" counts as public.
        if (BuildConfig.BUILD_TYPE.contentEquals("debug")) {
            isPublicVersion = false;
        } else {
            isPublicVersion = true;
        }

        // Assigned before the managers receive the context below; the preference-backed getters
        // need those managers set up.
        sInstance = this;

        initFonts();

        mTimeMaximalOnlineInMinutes = (getResources().getInteger(R.integer
                .minutes_maximal_online));

        TeldeZoSharedPreferencesManager.getInstance().setApplicationContext(this);

        MultimediaHelper.getInstance().setApplicationContext(mContext);
        RequestManager.getInstance().setApplicationContext(mContext);

        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mDeviceLanguage = Locale.getDefault().getLanguage().toLowerCase();
        // Keeps only the first two letters, so a three-letter code such as "fil" becomes "fi".
        if (! StringUtils.isEmpty(mDeviceLanguage) && mDeviceLanguage.length() > 2) {
            mDeviceLanguage = mDeviceLanguage.substring(0, 2);
        }
    }

    private void initFonts() {
        final AssetManager am = mContext.getAssets();
        mMontBlack = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-Black.otf"));
        mMontBold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-Bold.otf"));
        mMontExtraBold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-ExtraBold.otf"));
        mMontExtraLight = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-ExtraLight.otf"));
        mMontLight = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-Light.otf"));
        mMontMedium = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-Medium.otf"));
        mMontRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-Regular.otf"));
        mMontSemiBold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-SemiBold.otf"));
        mMontThin = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Montserrat-Thin.otf"));
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        try {
            // createView is called with a null prefix, so the name must resolve as a full class
            // name. On InflateException or ClassNotFoundException the method returns null, and the
            // inflater then creates the view its default way.
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            view = inflater.createView(name, null, attrs);
        } catch (InflateException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    public static void applyCustomFont(TextView view) {
        if (view != null) {
            // The tag is compared with equals, so a null or unknown tag falls through to the
            // regular weight. All typefaces are null before onCreate has run initFonts.
            if (MONT_BLACK.equals(view.getTag())) {
                view.setTypeface(getMontBlack());
            } else if (MONT_BOLD.equals(view.getTag())) {
                view.setTypeface(getmMontBold());
            } else if (MONT_EXTRA_BOLD.equals(view.getTag())) {
                view.setTypeface(getmMontExtraBold());
            } else if (MONT_EXTRA_LIGHT.equals(view.getTag())) {
                view.setTypeface(getmMontExtraLight());
            } else if (MONT_LIGHT.equals(view.getTag())) {
                view.setTypeface(getmMontLight());
            } else if (MONT_THIN.equals(view.getTag())) {
                view.setTypeface(getmMontThin());
            } else if (MONT_MEDIUM.equals(view.getTag())) {
                view.setTypeface(getmMontMedium());
            } else if (MONT_REGULAR.equals(view.getTag())) {
                view.setTypeface(getmMontRegular());
            } else if (MONT_SEMI_BOLD.equals(view.getTag())) {
                view.setTypeface(getmMontSemiBold());
            } else {
                view.setTypeface(getmMontRegular());
            }
        }
    }

    public static Typeface getMontBlack() {
        return mMontBlack;
    }

    public static Typeface getmMontBold() {
        return mMontBold;
    }

    public static Typeface getmMontExtraBold() {
        return mMontExtraBold;
    }

    public static Typeface getmMontExtraLight() {
        return mMontExtraLight;
    }

    public static Typeface getmMontLight() {
        return mMontLight;
    }

    public static Typeface getmMontMedium() {
        return mMontMedium;
    }

    public static Typeface getmMontRegular() {
        return mMontRegular;
    }

    public static Typeface getmMontSemiBold() {
        return mMontSemiBold;
    }

    public static Typeface getmMontThin() {
        return mMontThin;
    }

    public static void setTypeFaceMenuItem(MenuItem menuItem, Typeface face, String titleText) {
        try {
            // Does nothing unless the item, typeface and title are all present; any exception
            // while styling is swallowed.
            if (menuItem != null && face != null && !StringUtils.isEmpty(titleText)) {
                SpannableString mNewTitle;
                mNewTitle = new SpannableString(titleText);
                // The span covers every character of the title, from 0 to its length.
                mNewTitle.setSpan(new CustomTypefaceSpan("", face), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                menuItem.setTitle(mNewTitle);
            }
        } catch (Exception e) {
            //no crash
        }
    }

    public void setLayoutFactory(LayoutInflater layoutInflater) {
        // Installs this factory only after initFonts has loaded the regular typeface.
        // LayoutInflater.setFactory throws if the inflater already has a factory.
        if (getmMontRegular() != null) {
            layoutInflater.setFactory(this);
        }
    }

    /**
     * Persistent Info
     *
     */
    public static User getActiveUser() {
        // Once a user is cached it is never reloaded; if preferences hold no user, the lookup
        // repeats on each call and null is returned.
        if (mActiveUser == null) {
            mActiveUser = TeldeZoSharedPreferencesManager.getInstance().getUser();
        }
        return mActiveUser;
    }

    public static Club getDefaultClub() {
        if (mDefaultClub == null) {
            mDefaultClub = TeldeZoSharedPreferencesManager.getInstance().getClub();
        }
        return mDefaultClub;
    }

    public static void updateActiveUser(User user) {
        if (user != null) {
            // Persists the user and passes null for the session and club.
            TeldeZoSharedPreferencesManager.getInstance().setUserInfo(user, null, null);
            mActiveUser = user;
        }
    }

    /**
     * user must be non-null because it is dereferenced at once.
     */
    public static void setGPSLocation(User user) {
        GeoLocation location;

        location = user.getGeoLocation();

        // A missing or invalid location falls back to fixed coordinates, so mUserLat and mUserLng
        // are always overwritten.
        if (location != null && OneTimeLocationHelper.isValidLatLng(location.getLatitude(), location.getLongitude())) {
            TeldeZoApplication.mUserLat = location.getLatitude();
            TeldeZoApplication.mUserLng = location.getLongitude();
        } else {
            TeldeZoApplication.mUserLat = 40.7141667;
            TeldeZoApplication.mUserLng = -74.0063889;
        }
    }

    /*
     * Returns true if user's location is used for users nearby query
     */
    public static boolean trackOwnLoction() {
        boolean trackOwnLocation = false;
        if (mActiveUser == null) {
            mActiveUser = TeldeZoSharedPreferencesManager.getInstance().getUser();
        }
        if (mActiveUser != null) {
            // Only the value 1 counts as tracking; any other value returns false.
            if (mActiveUser.getIsOwnLocation() == 1) {
                trackOwnLocation = true;
            }
        }
        return trackOwnLocation;
    }

    public static void setActiveUser(User user, String session, Club defaultClub) {
        if (user != null) {
            // The memory fields are updated first, then the values are persisted, then the
            // location is derived from the user. An empty session or a null club leaves the
            // previous in-memory value in place, but the raw arguments are still passed to the
            // preferences manager.
            mActiveUser = user;
            if (! StringUtils.isEmpty(session)) {
                mSessionToken = session;
            }
            if (defaultClub != null) {
                mDefaultClub = defaultClub;
            }
            TeldeZoSharedPreferencesManager.getInstance().setUserInfo(user, session, defaultClub);
            setGPSLocation(user);
        } else {
            // A null user changes nothing and is only logged.
            Log.d(TAG, "activeUser == null !!!");
        }
    }

    public static String getUserName() {
        if (mActiveUser == null) {
            mActiveUser = TeldeZoSharedPreferencesManager.getInstance().getUser();
        }
        // An empty name is reported as null, not as an empty string.
        if (mActiveUser != null && ! StringUtils.isEmpty(mActiveUser.getName())) {
            return mActiveUser.getName();
        } else {
            return null;
        }
    }

    public static String getEmail() {
        // Unlike getUserName, this does not load the user from preferences, so it returns null
        // until another accessor or setter has cached the user.
        if (mActiveUser != null && ! StringUtils.isEmpty(mActiveUser.getEmail())) {
            return mActiveUser.getEmail();
        } else {
            return null;
        }
    }

    public static int getActiveUserId() {
        if (mActiveUser == null) {
            mActiveUser = TeldeZoSharedPreferencesManager.getInstance().getUser();
        }
        if (mActiveUser != null) {
            return mActiveUser.getIdUser();
        } else {
            // 0 means no user is stored either in memory or in preferences.
            return 0;
        }
    }

    public static int getClubId() {
        if (mDefaultClub == null) {
            mDefaultClub = TeldeZoSharedPreferencesManager.getInstance().getClub();
        }
        if (mDefaultClub != null) {
            return mDefaultClub.getIdClub();
        } else {
            // 0 means no club is stored either in memory or in preferences.
            return 0;
        }
    }

    public static boolean isMainActivityVisible() {
        return mainActivityVisible;
    }

    /**
     * The visibility flag is true only between mainActivityResumed and the next
     * mainActivityPaused.
     */
    public static void mainActivityResumed() {
        mainActivityVisible = true;
    }

    public static void mainActivityPaused() {
        mainActivityVisible = false;
    }

    public static boolean isFacebookLogin() {
        if (mActiveUser == null) {
            mActiveUser = TeldeZoSharedPreferencesManager.getInstance().getUser();
        }
        if (mActiveUser != null) {
            String loginType = mActiveUser.getAccountType();
            if (! StringUtils.isEmpty(loginType)) {
                // The match is exact and case-sensitive; any other or empty account type returns
                // false.
                return loginType.equals("Facebook");
            }
        }
        return false;
    }
}
