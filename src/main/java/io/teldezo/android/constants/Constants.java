package io.teldezo.android.constants;

/**
 * Keys, actions and codes shared across activities, fragments, the service and broadcasts. Sender
 * and receiver match on these exact values, so any change must suit both ends.
 */
public class Constants {

    /*
        Bundle keys for saving instance
     */

    //save new created user in case of orientation..
    public static final String BUNDLE_KEY_USER = "bundle.key.user";
    public static final String BUNDLE_KEY_USER_AUTH = "bundle.key.user.auth";
    public static final String BUNDLE_KEY_ISWINKREQUEST = "bundle.key.iswinkrequest";
    public static final String BUNDLE_KEY_USER_OPEN_FROM_DRAWER = "bundle.key.user.open.from.drawer";
    public static final String BUNDLE_KEY_ISNOTINITREQUEST = "bundle.key.isnotinitrequest";


    public static final String BUNDLE_KEY_MESSAGE_CHAT = "bundle.key.message.chat";

    public static final String BUNDLE_KEY_LANGUAGE_LIST = "bundle.key.language.list";
    public static final String BUNDLE_KEY_HOBBY_LIST = "bundle.key.hobby.list";


    public static final String BUNDLE_KEY_FILTER = "bundle.key.filter";
    public static final String BUNDLE_KEY_TAKEN_PHOTO = "bundle.key.taken.photo";

    //keys for criteria start fragment
    public static final String BUNDLE_KEY_CRITERIA = "bundle.key.criteria";
    //keys to know if request comes form start fragment
    public static final String BUNDLE_KEY_INIT_LAUNCH = "bundle.key.init.launch";

    /*
        Bundle keys
     */
    public static final String BUNDLE_KEY_POSITION = "bundle.key.position";
    /**
     * Unlike the other bundle keys, this is a bare "error" outside the bundle.key. prefix.
     */
    public static final String BUNDLE_ERROR_SERVER_BODY = "error";
    //related to the favourite for the notification update
    public static final String BUNDLE_KEY_NOTIFICATION_FAVOURITE = "bundle.key.notification.favourite";
    public static final String BUNDLE_KEY_SIGNUP_EMAIL = "bundle.key.signup.email";
    //general key for bundle (fragment activity-profile)
    public static final String BUNDLE_KEY_USERID = "bundle.key.userid";
    //key related to the requests (checking purpose in case of popup notification
    public static final String BUNDLE_KEY_REQUESTID = "bundle.key.requestid";
    //keys related to gallery to get the path
    public static final String BUNDLE_KEY_FILEPATH = "bundle.key.filepath";

    //boolean value to force keyboard to open
    public static final String BUNDLE_KEY_FORCEKEYBOARDOPEN = "bundle.key.forcekeyboardopen";

    /*
        Keys related to login from the click from the login activity
     */
    public static final String BUNDLE_KEY_LOGIN_TOAST = "bundle.key.login.toast";

    /*
        Organization id for searching and display purpose!!
     */
    public static final String BUNDLE_KEY_ORGANIZATIONID = "bundle.key.organizationid";

    /*
        Activity service handler broadcast keys
     */
    public static final String BUNDLE_KEY_ACTIVITY_SERVICE_NOTIFICATION = "bundle.key.activity.service.notification";



    /*
        Notification related to the intent from the gcm service
        This is for dealing with the notification in case of activity is not
        asleep/on pause
     */

    //socket related with whole structure
    public static final String BUNDLE_KEY_SOCKET_CLIENT_REQUEST_NEW = "bundle.key.socket.client.request.new";
    public static final String BUNDLE_KEY_SOCKET_CLIENT_REQUEST_CONFIRMATION = "bundle.key.socket.client.request.confirmation";

    //geolocation received by the service
    public static final String BUNDLE_KEY_SERVICE_GEOLOCATION_RECEIVED = "bundle.key.service.geolocation.received";


    /*
        Bundle keys from broadcast service !!!! those are not used for bundles but for intent service handlers from activity to service!!
        local broadcast related to the service usage format !!
     */

     //check if client activity is paused
    public static final String BUNDLE_KEY_SERVICE_EVENT_CLIENT_ACTIVITY_IS_PAUSED_BOOLEAN = "bundle.key.event.client.activity.is.paused.boolean";
    //check if service already registered
    public static final String BUNDLE_KEY_SERVICE_EVENT_SERVER_CLIENT_REGISTERED_TO_SERVICE = "bundle.key.event.server.client.registered.to.service";


    /*
       Socket Events from Socket IO Stream IN (Used for socket.on())
    */
    public static final String SOCKET_TEST_MESSAGE = "socket.test.message";
    /**
     * Event names for socket.on() are matched by exact string against what the server emits.
     * Renaming one here alone stops that event from being received.
     */
    public static final String SOCKET_USER_REGISTRATION = "socket.user.registration";
    public static final String SOCKET_REQUEST_NEW = "socket.request.new";
    public static final String SOCKET_REQUEST_CONFIRMATION = "socket.request.confirmation";
    public static final String SOCKET_REQUEST_REJECTION = "socket.request.rejection";


    /*
     BroadcastReceiver Actions
      */
    // Intent actions for request broadcasts
    public static final String INTENT_ACTION_BROADCAST_NEW_REQUEST = "io.teldezo.android.intent.action.broadcast.newrequest";
    /**
     * Action strings are prefixed with the package name so they do not clash with broadcasts from
     * other apps.
     */
    public static final String INTENT_ACTION_BROADCAST_CONFIRMATION = "io.teldezo.android.intent.action.broadcast.confirmation";
    public static final String INTENT_ACTION_BROADCAST_REJECTION = "io.teldezo.android.intent.action.broadcast.rejection";

    // Socket events for the service
    public static final int EVENT_SOCKET_CLIENT_REQUEST_NEW = 300;
    /**
     * 300 and 301 lie outside every handler code below, so these two can never be taken for one of
     * them.
     */
    public static final int EVENT_SOCKET_CLIENT_REQUEST_CONFIRMATION = 301;

    /*
        ACTIONS THAT USED FOR AUTO LOGOUT AND STICKY ICON
     */
    public static final String INTENT_ACTION_BROADCAST_STICKY_ICON = "io.teldezo.android.intent.action.broadcast.stickyicon";


    // Handler messages for the service
    public static final int EVENT_CLIENT_REGISTER_TO_SERVICE = 1;
    /**
     * Codes 1 to 10 are named for messages from a client to the service.
     */
    public static final int EVENT_CLIENT_UNREGISTER_FROM_SERVICE = 2;
    public static final int EVENT_CLIENT_ACTIVITY_IS_PAUSED = 10;


    /**
     * Codes from 100 up are named for messages from the service back to its clients. Keep new
     * codes unique across both ranges.
     */
    public static final int EVENT_SERVER_CLIENT_REGISTERED_TO_SERVICE = 100;
    public static final int EVENT_SERVER_GEOLOCATION_RECEIVED = 110;
    public static final int EVENT_SERVER_REQUEST_NEW_RECEIVED = 111;
    public static final int EVENT_SERVER_REQUEST_CONFIRMATION_RECEIVED = 112;
    public static final int EVENT_SERVER_REQUEST_INCOMING_UPDATE = 120;
    public static final int EVENT_SERVER_REQUEST_OUTGOING_UPDATE = 121;


    //The gcm token registered key broadcast reg
    public static final String INTENT_ACTION_GCM_REGISTRATION_COMPLETE = "io.teldezo.android.intent.action.gcm.registration.complete";
    //The string with gcm token
    public static final String INTENT_ACTION_GCM_SENT_TOKEN_STRING = "io.teldezo.android.intent.action.gcm.sent.token.string";
    public static final String INTENT_ACTION_GCM_SENT_SESSION_TOKEN = "io.teldezo.android.intent.action.gcm.session.token";

    public static final String INTENT_INTENTFILTER_BROADCAST_ACTIVITY_GCM = "io.teldezo.android.intent.intentfilter.broadcast.activity.gcm";

    /***********************
     * Preference keys
     ***********************/
    public static final String PREFERENCES_KEY = "io.teldezo.android.preferences";
    /**
     * Stored values are looked up by these exact strings. Renaming a key leaves anything saved
     * under the old name unread.
     */
    public static final String PREFERENCES_KEY_LAST_DATE_REFRESH_GCM_TOKEN_DATE_MILLI = "io.teldezo.android.preference.last.date.refresh.gcm.token.date";



    public static final String PREFERENCES_KEY_SETTINGS_POPUP_NOTIFY = "io.teldezo.android.preference.settings.popup.notify";
    public static final String PREFERENCES_KEY_SETTINGS_UPDATE_NOTIFIY = "io.teldezo.android.preference.settings.update.notify";

    public static final String PREFERENCES_KEY_LAST_VERSION_INFO_WINDOW_SHOWN = "io.teldezo.android.preference.last.version.info.window.shown";
    //currently used for loading data for sort by attribute
    public static final String PREFERENCES_KEY_SORT_BY_STRING = "io.teldezo.android.preference.sortby.string";
    public static final String PREFERENCES_KEY_LOGOUT_BOOLEAN = "io.teldezo.android.preference.logout.boolean";
    public static final String PREFERENCES_KEY_IS_FIRST_LAUNCH_BOOLEAN = "io.teldezo.android.preference.is.first.launch";
    //user session token
    public static final String PREFERENCES_KEY_USER_SESSION_TOKEN_STRING = "io.teldezo.android.preference.user.session.token";

    //set when refreshing the gcm token failed
    public static final String PREFERENCES_KEY_REFRESH_GCM_TOKEN_FAILED_BOOLEAN = "io.teldezo.android.preference.force.refresh.gcm.token";
    //keep server address
    public static final String PREFERENCES_KEY_SERVER_ADDRESS_STRING = "io.teldezo.android.preference.server.address";

    //login email of the member
    public static final String PREFERENCE_KEY_LOGIN_MEMBER_EMAIL_STRING = "io.teldezo.android.preference.key.loginemail.member.string";
    //---------------
    //USER SPECIFIC-------->
    //---------------
    //user  object
    public static final String PREFERENCE_KEY_USER = "io.teldezo.android.preference.key.user";
    //current selected club
    public static final String PREFERENCE_KEY_CLUB = "io.teldezo.android.preference.key.club";
}
