package io.teldezo.android.activities;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.broadcasts.WifiReceiver;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.fragments.FavouritesFragment;
import io.teldezo.android.fragments.SettingsFragment;
import io.teldezo.android.fragments.chat.MessagesContactFragment;
import io.teldezo.android.fragments.chat.MessagesDetailFragment;
import io.teldezo.android.fragments.chat.MessagesFragment;
import io.teldezo.android.fragments.filter.FilterDetailFragment;
import io.teldezo.android.fragments.filter.FilterFragment;
import io.teldezo.android.fragments.filter.FilterHobbiesAddFragment;
import io.teldezo.android.fragments.filter.FilterHobbiesEditFragment;
import io.teldezo.android.fragments.main.ContactsFragment;
import io.teldezo.android.fragments.main.MapsFragment;
import io.teldezo.android.fragments.profile.ProfileEditAboutMeFragment;
import io.teldezo.android.fragments.profile.ProfileEditHobbiesAddFragment;
import io.teldezo.android.fragments.profile.ProfileEditHobbiesFragment;
import io.teldezo.android.fragments.profile.ProfileEditLanguagesAddFragment;
import io.teldezo.android.fragments.profile.ProfileEditLanguagesFragment;
import io.teldezo.android.fragments.profile.ProfileEditLocationFragment;
import io.teldezo.android.fragments.profile.ProfileFragment;
import io.teldezo.android.fragments.profile.ProfilePhotoFragment;
import io.teldezo.android.fragments.profile.ProfileUploadFragment;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.helpers.MultimediaHelper;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.helpers.PermissionHelper;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Filter;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.model.ws.results.Language;
import io.teldezo.android.model.ws.results.Message;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.Status;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.service.GeolocationListener;
import io.teldezo.android.service.gcm.GCMRegistrationIntentService;
import io.teldezo.android.utils.FillOutProfileReminder;
import io.teldezo.android.utils.RateThisApp;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.views.ImageCropper.CropImage;
import io.teldezo.android.views.ImageCropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * This is the main screen after starting the TeldeZo APP.
 */
public class MainActivity extends AbstractActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        ProfileUploadFragment.ProfileUploadFragmentListener,
        ProfileEditLanguagesFragment.ProfileEditLanguagesFragmentListener,
        ContactsFragment.ContactsFragmentListener,
        ProfileEditHobbiesFragment.ProfileEditHobbyFragmentListener,
        ProfileEditAboutMeFragment.ProfileEditAboutMeFragmentListener,
        ProfileFragment.ProfileFragmentListener,
        MapsFragment.MapsFragmentListener, ProfileEditHobbiesAddFragment.ProfileAddHobbiesFragmentListener,
        ProfileEditLanguagesAddFragment.ProfileAddLanguagesFragmentListener,
        GeolocationListener.GeolocationListenerCallback,
        FavouritesFragment.FavouriteFragmentListener,
        FilterDetailFragment.FilterDetailFragmentListener,
        FilterHobbiesEditFragment.FilterHobbiesFragmentListener,
        FilterHobbiesAddFragment.FilterHobbiesAddFragmentListener,
        MessagesFragment.ChatFragmentListener,
        MessagesDetailFragment.MessageDetailFragmentListener,
        SettingsFragment.SettingsFragmentListener,
        MessagesContactFragment.MessagesContactFragmentListener,
        WifiReceiver.WifiReceiverCallback,
        ProfileEditLocationFragment.ProfileEditLocationFragmentListener,
        ProfilePhotoFragment.ProfilePhotoFragmentListener,
        FilterFragment.FilterFragmentListener {
    public static final String TAG = "MainActivity";

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private MenuItem mShareMenuItem;
    private MenuItem mSettingsMenuItem, mLogoutMenuItem;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mNavBarHeaderRoot;
    private FrameLayout mFrameLayout;
    private FrameLayout mFrameLayoutDetail;
    private ImageView mMapsIv, mSearchIv, mProfileIv, mMessageIv, mGroupsIv;
    private RelativeLayout mUnreadMessagesRl;
    private TextView mUnreadMessagesTv;
    private int mMenuBlueColor;
    private int mMenuGreyColor;
    private int mIconPaddingPx;
    private int mIconPaddingSelectedPx;
    protected List<AbstractFragment.OnBackPressedListener> backPressListenerList = new ArrayList<>();
    private Context mContext;
    private NavigationView mNavigationView;
    private TextView mNameView;
    private TextView mVisitProfileView;
    private ImageView mPhotoView;
    private int mCountUpdateVersion = 0;
    private int mMenuItemIndex = 0;
    private boolean mIsFirstLaunch = true;
    private boolean mExitAppAllowed = false;
    private int mSelectedClubId;
    private WifiReceiver mWifiReceiver;

    private int mNumberUnreadMessages = 0;
    private boolean isShowUnreadMessagesLocked = false;
    private AlertDialog mAlertDialog;
    private boolean mReturningWithResult = false;
    private int mResultRequestCode = 0;
    private int mResultResultCode = 0;
    private Intent mResultIntent = null;
    private String mPicturePath;
    private MenuItem mFavouriteMenuItem;
    private InterstitialAd mInterstitialAd;
    private boolean mIsOwnProfileClicked = false;
    private boolean mIsTakenPicture = false;

    // variables for Snackbar notifications
    private CoordinatorLayout mRootFrameLayout;
    private Menu mMenuDrawer;
    private Animation mBounceAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();

        // set ads ID
        MobileAds.initialize(this, mContext.getString(R.string.ADMOB_APP_ID));

        mMenuBlueColor = ContextCompat.getColor(mContext, R.color.colorPrimary);
        mMenuGreyColor = ContextCompat.getColor(mContext, R.color.grey_mediumX);
        mIconPaddingPx = (int) DeviceHelper.convertDpToPx(mContext,
                mContext.getResources().getDimension(R.dimen.main_menu_icon_padding));
        mIconPaddingSelectedPx = (int) DeviceHelper.convertDpToPx(mContext,
                mContext.getResources().getDimension(R.dimen.main_menu_icon_padding_selected));

        // initialize fill out profile dialog callback
        FillOutProfileReminder.setCallback(new FillOutProfileReminder.FillOutProfileThisAppCallback() {
            @Override
            public void onYesClicked() {
                changeMenuIconColor(mProfileIv);
                openProfileFragment(false, TeldeZoApplication.getActiveUserId());
            }

            @Override
            public void onNoClicked() {
                // do nothing
            }

            @Override
            public void onCancelClicked() {
                // do nothing
            }
        });

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);

        // Defined in res/values/strings.xml
        mInterstitialAd.setAdUnitId(mContext.getString(R.string.banner_ad_unit_id_TeldeZoFullscreenBanner));

        // Load an ad.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // storing variables for later use
        Message requestToLoad = null;

        // initialize shared preferences file manager
        SharedPreferences pref = TeldeZoSharedPreferencesManager
                .getInstance().getSharedPreferences();

        // initialize rate this app reminder
        RateThisApp.Config config = new RateThisApp.Config();
        String url = "https://play.google.com/store/apps/details" + "?id="
                + mContext.getPackageName();
        config.setUrl(url);
        RateThisApp.init(config);

        // get is first Launch
        mIsFirstLaunch = pref.getBoolean("io.teldezo.android.preference.is.first.launch", true);

        // setup animation for Message Icon
        mBounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

        // check if the intent has the MESSAGE notification string extra
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("bundle.key.message.chat")) {
            Message msg = (Message) intent
                    .getParcelableExtra("bundle.key.message.chat");
            if (msg != null) {
                isShowUnreadMessagesLocked = true;
                requestToLoad = msg;
            }
        }

        // initialize layout
        setContentView(R.layout.activity_main);

        // check GeolocationListener
        if (!GeolocationListener.getInstance().isListenerSet()
                && TeldeZoApplication.trackOwnLoction()) {
            GeolocationListener.getInstance().setListener(this, mContext);
        }

        // connect the layout widgets with their java equivalents
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        mFrameLayoutDetail = (FrameLayout)
                findViewById(R.id.main_container_detail);

        // insert header and footer view
        View header = LayoutInflater.from(this)
                .inflate(R.layout.nav_header_main, null);
        View footer = LayoutInflater.from(this)
                .inflate(R.layout.nav_footer_main, null);

        mNavigationView.addHeaderView(header);
        mNavigationView.addView(footer);

        // get the menu items
        mMenuDrawer = mNavigationView.getMenu();
        mFavouriteMenuItem = mMenuDrawer
                .findItem(R.id.nav_favourites);
        mSettingsMenuItem = mMenuDrawer
                .findItem(R.id.nav_settings);
        mShareMenuItem = mMenuDrawer
                .findItem(R.id.nav_share);
        mLogoutMenuItem = mMenuDrawer
                .findItem(R.id.nav_logout);

        // apply custom font to Menu items
        TeldeZoApplication.setTypeFaceMenuItem(mFavouriteMenuItem,
                TeldeZoApplication.getmMontSemiBold(),
                mFavouriteMenuItem.getTitle().toString());
        TeldeZoApplication.setTypeFaceMenuItem(mSettingsMenuItem,
                TeldeZoApplication.getmMontSemiBold(),
                mSettingsMenuItem.getTitle().toString());
        TeldeZoApplication.setTypeFaceMenuItem(mLogoutMenuItem,
                TeldeZoApplication.getmMontSemiBold(),
                mLogoutMenuItem.getTitle().toString());

        Drawable drawable = mFavouriteMenuItem.getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                    R.color.colorPrimary3), PorterDuff.Mode.SRC_ATOP);
        }

        // connect the lower actionbuttons to Frame Layout
        mSearchIv = (ImageView) findViewById(R.id.button_search);
        mMapsIv = (ImageView) findViewById(R.id.button_maps);
        mMessageIv = (ImageView) findViewById(R.id.button_messages);
        mGroupsIv = (ImageView) findViewById(R.id.button_groups);
        mProfileIv = (ImageView) findViewById(R.id.button_profile);

        // connect the root CoordinatorLayout with its java equivalent
        mRootFrameLayout = (CoordinatorLayout) findViewById(R.id.main_root_framelayout);

        mSearchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuItemIndex != 0) {
                    // set current frameLayout to search view
                    changeMenuIconColor(mSearchIv);

                    // load ContactsFragment
                    loadContactsFragment();
                }
            }
        });

        mMapsIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuItemIndex != 1) {
                    // set current frameLayout to maps view
                    changeMenuIconColor(mMapsIv);

                    // load Maps Fragment
                    loadMapsFragment();
                }
            }
        });

        mGroupsIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuItemIndex != 3) {
                    // set current frameLayout to groups view
                    changeMenuIconColor(mGroupsIv);
                }
            }
        });

        mProfileIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuItemIndex != 4) {
                    // set current frameLayout to profile view
                    changeMenuIconColor(mProfileIv);

                    // open profile fragment
                    openProfileFragment(false, TeldeZoApplication.getActiveUserId());
                }
            }
        });

        mUnreadMessagesTv = (TextView) findViewById(R.id.text_number_unread_messages);
        mUnreadMessagesRl = (RelativeLayout) findViewById(R.id.text_number_unread_messages_rl);

        mMessageIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuItemIndex != 2) {
                    // set current frameLayout to messages view
                    changeMenuIconColor(mMessageIv);

                    // load MessagesFragment
                    loadMessagesFragment(null);
                }
            }
        });

        mUnreadMessagesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessageIv != null) {
                    mMessageIv.callOnClick();
                }
            }
        });

        mUnreadMessagesRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessageIv != null) {
                    mMessageIv.callOnClick();
                }
            }
        });

        // connect Navigation bar header views
        mNameView = (TextView) header.findViewById(R.id.mainNameTextView);
        mNameView.setTag("bold");
        TeldeZoApplication.applyCustomFont(mNameView);

        mNavBarHeaderRoot = (LinearLayout) header.findViewById(R.id.nav_header_root);
        mVisitProfileView = (TextView) header.findViewById(R.id.mainVisitProfileView);
        mVisitProfileView.setTag("bold");
        TeldeZoApplication.applyCustomFont(mVisitProfileView);

        mPhotoView = (ImageView) header.findViewById(R.id.mainPhotoImageView);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // closing keyboard
        DeviceHelper.closeKeyboard(this, mDrawerLayout);

        //  restoring last selected club ID
        mSelectedClubId = TeldeZoApplication.getDefaultClub() != null ? TeldeZoApplication.getDefaultClub().getIdClub() : 0;

        // get active user's name
        String userName = TeldeZoApplication.getUserName();
        if (!StringUtils.isEmpty(userName)) {
            mNameView.setText(userName);
        }

        // connect navigation drawer FrameLayout
        mFrameLayout = (FrameLayout) findViewById(R.id.main_container);

        // Load the needed fragment.
        if (TeldeZoApplication.getActiveUser() == null) {
            onBackPressed();
        } else if (requestToLoad != null) {
            // load contacts fragment and then load message fragment
            loadContactsFragment();
            loadMessagesFragment(requestToLoad);
            changeMenuIconColor(mMessageIv);
        } else if (!mIsFirstLaunch) {
            // load contacts fragment
            loadContactsFragment();
            changeMenuIconColor(mSearchIv);
        } else {
            // load contacts fragment and then load Profile View
            loadContactsFragment();
            openProfileFragment(false, TeldeZoApplication.getActiveUserId());
            changeMenuIconColor(mProfileIv);
        }

        // handle incoming intent from GCM Fav added
        if (intent != null
                && intent.hasExtra("bundle.key.notification.favourite")) {
            Message msg = (Message) intent
                    .getParcelableExtra("bundle.key.notification.favourite");
            if (msg != null && msg.getIdSender() != 0) {
                changeMenuIconColor(mSearchIv);
                // load profile
                openProfileFragment(true, msg.getIdSender());
            }
        }

        // initialize the number of unread messages
        Status status = TeldeZoApplication.getDefaultClub() != null ? TeldeZoApplication.getDefaultClub().getClubStatus() : null;
        if (status != null) {
            mNumberUnreadMessages = status.getNumberUnreadRequests();
        }

        // open the own profile when the drawer header is clicked
        mNavBarHeaderRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileFragmentFromDrawer();
            }
        });

        // if we have the requestToLoad, the tutorial should not be used
        if (requestToLoad == null && mIsFirstLaunch) {
            showTutorialActivity();
        }

        // loading the profile Photo in the drawer
        loadProfileDrawerPhoto();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Do not call on Create, this leads to dialog not showing again on orientation change
        RateThisApp.onStart(this);
        // If the criteria is satisfied, "Rate this app" dialog will be shown
        RateThisApp.showRateDialogIfNeeded(this);

        // Fill out profile dialog
        FillOutProfileReminder.onStart(this);
        FillOutProfileReminder.showFillOutProfileDialogIfNeeded(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshDrawerUnreadMessageState(false);

        // initialize wifi receiver for status updates
        if (mWifiReceiver == null) {
            mWifiReceiver = new WifiReceiver();
            mWifiReceiver.setCallback(this);
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(mWifiReceiver, filter);

        // delete all notification in status bar if they may exist
        deleteAllNotifications();

        // setting up the broadcastreceiver for new gcm messages
        registerReceiver(mMessageReceiver,
                new IntentFilter("io.teldezo.android.intent.intentfilter.broadcast.activity.gcm"));

        // announce to the application that mainActivity is currently open
        TeldeZoApplication.mainActivityResumed();

        // starting location requests
        startLocationUpdates();

        // show the update info dialog if needed
        showUpdatePage();

        // update the status of the club
        updateStatus(true);

        // read before the shown version is stored below
        boolean androidVersionUpdated = isAndroidVersionUpdated();

        // initialize shared preferences file manager
        SharedPreferences pref = TeldeZoSharedPreferencesManager
                .getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("io.teldezo.android.preference.is.first.launch", false);
        edit.putInt("io.teldezo.android.preference.last.version.info.window.shown",
                TeldeZoApplication.getVersionNumber(mContext));
        edit.apply();

        // start the GCM registration service
        boolean bLastGCMResetFailed = pref.getBoolean(
                "io.teldezo.android.preference.force.refresh.gcm.token", false);
        boolean isTimePassedToRefreshGcmToken = false;
        long lastTimeGCMTokenRefresh = pref.getLong(
                "io.teldezo.android.preference.last.date.refresh.gcm.token.date", 0L);
        if (lastTimeGCMTokenRefresh != 0L) {
            try {
                Date date = new Date(lastTimeGCMTokenRefresh);
                if (date != null) {
                    isTimePassedToRefreshGcmToken = DateHelper.isBeforeXDaysOfCurrentDate(date,
                            getResources().getInteger(R.integer.gcm_token_refresh_after_days));
                }
            } catch (Exception e) {
                // silent catch
            }
        } else {
            isTimePassedToRefreshGcmToken = true;
        }
        // refresh gcm token
        if (androidVersionUpdated || bLastGCMResetFailed || isTimePassedToRefreshGcmToken) {
            // restart the refresh service
            refreshGCMToken();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // handle the result of the picture and crop activities
        if (mReturningWithResult) {
            mPicturePath = null;
            mIsTakenPicture = false;

            switch (mResultRequestCode) {
                // picture taken with the camera
                case 1:
                    if (mResultResultCode == RESULT_OK && !StringUtils.isEmpty(ImageHelper.mCurrentPhotoPath)) {
                        mPicturePath = ImageHelper.mCurrentPhotoPath;
                        mIsTakenPicture = true;
                    }
                    break;
                // picture picked from the gallery
                case 2:
                    if (mResultIntent != null) {
                        mPicturePath = ImageHelper.getPathFromUri(this, mResultIntent.getData());
                    }
                    break;
                // result of the crop activity
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult cropIntentResult = CropImage.getActivityResult(mResultIntent);
                    if (mResultResultCode == RESULT_OK) {
                        Uri resultUri = cropIntentResult.getUri();
                        if (resultUri != null && !StringUtils.isEmpty(resultUri.getPath())) {
                            loadUploadFragment(resultUri.getPath());
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.photo_upload_error_image), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else if (mResultResultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        cropIntentResult.getError();
                        Toast.makeText(this, getString(R.string.photo_upload_error_image), Toast.LENGTH_SHORT)
                                .show();
                    }
                    if (!StringUtils.isEmpty(mPicturePath)) {
                        File file = new File(mPicturePath);
                        if (file != null) {
                            file.delete();
                        }
                    }
                    mPicturePath = null;
                    break;
                default:
                    break;
            }

            if (!StringUtils.isEmpty(mPicturePath)) {
                Uri uri = Uri.fromFile(new File(mPicturePath));
                if (uri != null) {
                    CropImage.activity(uri).setAllowFlipping(false).setGuidelines(CropImageView.Guidelines.ON)
                            .start(this);
                } else {
                    resetPhotoResult();
                }
            } else {
                resetPhotoResult();
            }
        } else {
            resetPhotoResult();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Start Location Service case requested
     */
    private void startLocationUpdates() {
        if (!GeolocationListener.getInstance().isListenerSet()
                && TeldeZoApplication.trackOwnLoction()) {
            GeolocationListener.getInstance().setListener(this, mContext);
        }

        // starting everything again
        if (TeldeZoApplication.trackOwnLoction()) {
            GeolocationListener.getInstance().startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the GCM broadcast receiver.
        if (mMessageReceiver != null) {
            try {
                unregisterReceiver(mMessageReceiver);
            } catch (Exception e) {
                // safe to catch this exception if mMessageReceiver is not registered
            }
        }

        // Unregister the Wifi broadcast receiver.
        if (mWifiReceiver != null) {
            try {
                unregisterReceiver(mWifiReceiver);
            } catch (Exception e) {
                // safe to catch this exception if mWifiReceiver is not registered
            }
        }

        // Announce to the application that mainActivity is currently closed
        TeldeZoApplication.mainActivityPaused();

        // Stop the network location updates.
        stopLocationUpdates();

        // initialize shared preferences file manager
        SharedPreferences pref = TeldeZoSharedPreferencesManager
                .getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("io.teldezo.android.preference.is.first.launch", false);
        edit.putInt("io.teldezo.android.preference.last.version.info.window.shown",
                TeldeZoApplication.getVersionNumber(mContext));
        edit.apply();

        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing Location Service if MainActivity gets closed
        try {
            GeolocationListener.getInstance().removeServiceListener();
        } catch (Exception e) {
            // safe to catch this
        }

        // cancel Wifi Listener
        if (mWifiReceiver != null) {
            mWifiReceiver.removeListener();
        }
    }

    private void resetPhotoResult() {
        mReturningWithResult = false;
        mResultRequestCode = 0;
        mResultResultCode = 0;
        mResultIntent = null;
        mIsTakenPicture = false;
        if (!StringUtils.isEmpty(mPicturePath)) {
            File file = new File(mPicturePath);
            if (file != null) {
                file.delete();
            }
        }
        mPicturePath = null;
    }

    private void loadUploadFragment(String filename) {
        if (!StringUtils.isEmpty(filename)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ProfileUploadFragment profileUploadFragment = (ProfileUploadFragment) fragmentManager
                    .findFragmentByTag("ProfileUploadFragment");
            if (profileUploadFragment != null && profileUploadFragment instanceof ProfileUploadFragment) {
                fragmentManager.popBackStackImmediate();
            }
            ProfileUploadFragment fragment = ProfileUploadFragment.newInstance(filename, mIsTakenPicture);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("ProfileUploadFragment");
            transaction.replace(R.id.main_container_detail, fragment,
                    "ProfileUploadFragment");
            transaction.commit();
        }
    }

    /**
     * This method sets the color of the dispatch position at the lower actionbar of the MainActivity
     *
     * @param iv The selected position
     */
    private void applyMenuButtonColor(final ImageView iv, boolean isColoredBlue, boolean animate) {
        final ImageView ivFinal = iv;
        if (iv != null) {
            if (isColoredBlue) {
                iv.setColorFilter(mMenuBlueColor);
            } else {
                iv.setColorFilter(mMenuGreyColor);
            }
        }
        if (animate) {
            ValueAnimator animator = ValueAnimator.ofInt(iv.getPaddingRight(), mIconPaddingSelectedPx);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int animatedValue = (int) valueAnimator.getAnimatedValue();
                    ivFinal.setPadding(animatedValue, animatedValue, animatedValue, animatedValue);
                }
            });
            animator.setDuration(200);
            animator.start();
        } else {
            iv.setPadding(mIconPaddingPx, mIconPaddingPx, mIconPaddingPx, mIconPaddingPx);
        }
    }

    /**
     * This method gets called when an icon in the lower actionbar of the MainActivity is selected and
     * then sets this imageView color to the TeldeZo Theme colorPrimary (Blue).
     * All other icons in the actionbar get colored gray again.
     *
     * @param ivSelected The Imageview selected by the user
     */
    private void changeMenuIconColor(ImageView ivSelected) {
        if (mSearchIv == null || mProfileIv == null || mMapsIv == null || mMessageIv == null) {
            return;
        }
        switch (ivSelected.getId()) {
            // ############## Menu button Search clicked ###############
            case R.id.button_search:
                mMenuItemIndex = 0;
                applyMenuButtonColor(mSearchIv, true, true);
                applyMenuButtonColor(mProfileIv, false, false);
                applyMenuButtonColor(mMapsIv, false, false);
                applyMenuButtonColor(mMessageIv, false, false);
                applyMenuButtonColor(mGroupsIv, false, false);
                break;
            // ############## Menu button maps clicked ###############
            case R.id.button_maps:
                mMenuItemIndex = 1;
                applyMenuButtonColor(mMapsIv, true, true);
                applyMenuButtonColor(mSearchIv, false, false);
                applyMenuButtonColor(mProfileIv, false, false);
                applyMenuButtonColor(mMessageIv, false, false);
                applyMenuButtonColor(mGroupsIv, false, false);
                break;
            // ############## Menu button messages clicked ###############
            case R.id.button_messages:
                mMenuItemIndex = 2;
                applyMenuButtonColor(mMessageIv, true, true);
                applyMenuButtonColor(mProfileIv, false, false);
                applyMenuButtonColor(mSearchIv, false, false);
                applyMenuButtonColor(mMapsIv, false, false);
                applyMenuButtonColor(mGroupsIv, false, false);
                break;
            // ############## Menu button groups clicked ###############
            case R.id.button_groups:
                mMenuItemIndex = 3;
                applyMenuButtonColor(mGroupsIv, true, true);
                applyMenuButtonColor(mProfileIv, false, false);
                applyMenuButtonColor(mSearchIv, false, false);
                applyMenuButtonColor(mMapsIv, false, false);
                applyMenuButtonColor(mMessageIv, false, false);
                break;
            // ############## Menu button profile clicked ###############
            case R.id.button_profile:
                mMenuItemIndex = 4;
                applyMenuButtonColor(mProfileIv, true, true);
                applyMenuButtonColor(mMessageIv, false, false);
                applyMenuButtonColor(mMapsIv, false, false);
                applyMenuButtonColor(mSearchIv, false, false);
                applyMenuButtonColor(mGroupsIv, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Stop getLocation request case no longer needed
     */
    private void stopLocationUpdates() {
        GeolocationListener.getInstance().stopLocationUpdates();
    }

    @Override
    public void onBackPressed() {
        if (backPressListenerList != null && !backPressListenerList.isEmpty()) {
            notifiyOnBackListener();
        } else {
            // initialize the fragmentmanager and check if it is the initial fragment
            FragmentManager manager = getSupportFragmentManager();
            int backstackCount = manager.getBackStackEntryCount();
            if (manager != null && backstackCount == 1) {
                // make sure the user has 2 times decided to exit
                // the app by pressing the back button twice
                if (mExitAppAllowed) {
                    finish();
                } else {
                    // if the drawer is open case the back button, then close the drawer
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        // make sure the next onBackPressed() knows, that the user has decided
                        mExitAppAllowed = true;

                        // Show a small toast about the possible exit of the APP
                        Toast.makeText(this,
                                getResources().getString(R.string.nav_back_press_exit_warning),
                                Toast.LENGTH_SHORT).show();

                        // make the mExitAppAllow true for 1.5 seconds
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                mExitAppAllowed = false;
                            }
                        };
                        Timer t = new Timer();
                        t.schedule(task, 1500);
                    }
                }
            } else if (backstackCount == 0) {
                // case there is not any fragment on backstack, then go to contacts
                changeMenuIconColor(mSearchIv);
                loadContactsFragment();
            } else {
                // case the drawer is open, then close it
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    getActiveFragmentTag();

                    // kill selected childs
                    boolean filterDetailKilled = killFilterDetailFragment();
                    boolean filterEditHobbiesKilled = killFilterEditHobbiesFragment();
                    boolean filterAddHobbiesKilled = killFilterAddHobbiesFragment();

                    if (!filterDetailKilled && !filterEditHobbiesKilled && !filterAddHobbiesKilled) {
                        boolean isMessageDetailFragmentVisible = isMessageDetailFragmentVisible();

                        // if other Fragments than MainMenu are selected case the back button, then open the
                        // parent of the current fragment (MainMenu)
                        if (isMainMenuFragmentIsActive()) {
                            manager.popBackStackImmediate("ContactsFragment", 0);
                        } else {
                            // else press back
                            super.onBackPressed();
                        }

                        // refresh the messages fragment case it is opened
                        if (isMessageDetailFragmentVisible) {
                            changeMenuIconColor(mMessageIv);
                            updateMessagesFragment();
                        }
                    }
                }

                // check if the ContactsFragment is correctly selected, and if not refresh its Icon state
                if (getActiveContactFragment() != null) {
                    changeMenuIconColor(mSearchIv);
                }
            }
        }
    }

    private void killAllDetailFragments() {
        killFilterDetailFragment();
        killFilterEditHobbiesFragment();
        killFilterAddHobbiesFragment();
    }

    /**
     * Refreshing the status of the wifi connection if needed
     */
    @Override
    public void onWifiStateChanged(WifiInfo wifiInfo) {
        // returns a fragment if it is already saved in its memory
        FragmentManager fm = getSupportFragmentManager();
        MessagesDetailFragment msgDetailFragment = (MessagesDetailFragment) fm
                .findFragmentByTag("MessagesDetailFragment");
        if (msgDetailFragment != null && msgDetailFragment.isVisible()) {
            // refresh the fragment
            msgDetailFragment.wifiStateChanged(wifiInfo);
        }
    }

    /**
     * This method gets called when a menuitem is selected from the leftside menuitemlist.
     *
     * @param item The selected item from the leftside menuitemlist
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        // set up handler to delay menuItem
        final MenuItem menuItemDelayed = item;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int id = menuItemDelayed.getItemId();
                invalidateOptionsMenu();

                switch (id) {
                    case R.id.nav_favourites:
                        loadFavouriteFragment();
                        break;
                    // case the user clicked on the settings button at the leftside menu
                    case R.id.nav_settings:
                        loadSettingsFragment();
                        break;
                    case R.id.nav_logout:
                        showAlertDialogLogout();
                        break;
                    default:
                        break;
                }
            }
        }, 220);

        return true;
    }

    private void notifiyOnBackListener() {
        if (backPressListenerList != null && !backPressListenerList.isEmpty()) {
            // get the last entry on the list
            AbstractFragment.OnBackPressedListener listener = backPressListenerList
                    .get(backPressListenerList.size() - 1);
            if (listener != null && !StringUtils.isEmpty(listener.getListenerTag())) {
                listener.doBack();
            }
        }
    }

    /**
     * Method to refresh the GCM TOKEN from client to server
     */
    private void refreshGCMToken() {
        // initialize shared preferences file manager
        SharedPreferences pref = TeldeZoSharedPreferencesManager
                .getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("io.teldezo.android.preference.force.refresh.gcm.token", true);
        edit.apply();

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the current token
                String sentToken = TeldeZoSharedPreferencesManager.getInstance()
                        .getSharedPreferences()
                        .getString("io.teldezo.android.intent.action.gcm.sent.token.string", null);
                if (!StringUtils.isEmpty(sentToken)) {
                    SharedPreferences pref = TeldeZoSharedPreferencesManager
                            .getInstance().getSharedPreferences();
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("io.teldezo.android.preference.force.refresh.gcm.token", false);
                    edit.putLong("io.teldezo.android.preference.last.date.refresh.gcm.token.date",
                            new Date().getTime());
                    edit.apply();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mRegistrationBroadcastReceiver,
                new IntentFilter("io.teldezo.android.intent.action.gcm.registration.complete"));

        //  start the Intent Service to get the GCM Token
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        intent.putExtra("io.teldezo.android.intent.action.gcm.session.token", TeldeZoApplication.getSessionToken());
        startService(intent);
    }

    /**
     * Method to load the SettingsFragment into the detail page
     */
    private void loadSettingsFragment() {
        //get fragment manager
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm
                .findFragmentByTag("SettingsFragment");

        // load the fragment
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack("SettingsFragment");
        if (fragment != null && fragment instanceof SettingsFragment) {
            SettingsFragment settingsFragment = (SettingsFragment) fragment;
            transaction.show(settingsFragment);
        } else {
            // add Fragment
            SettingsFragment settingsFragment = new SettingsFragment();
            transaction.replace(R.id.main_container_detail, settingsFragment,
                    "SettingsFragment");
        }
        // commit the changes
        transaction.commit();
    }

    /**
     * Method to load the FavouritesFragment into the detail page
     */
    private void loadFavouriteFragment() {
        //get fragment manager
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm
                .findFragmentByTag("FavouritesFragment");

        // load the fragment
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack("FavouritesFragment");
        if (fragment != null && fragment instanceof FavouritesFragment) {
            FavouritesFragment favFagment = (FavouritesFragment) fragment;
            transaction.show(favFagment);
        } else {
            // add Fragment
            FavouritesFragment favFagment = new FavouritesFragment();
            transaction.replace(R.id.main_container_detail, favFagment, "FavouritesFragment");
        }
        // commit changes
        transaction.commit();
    }

    /**
     * This method opens the profile fragment for the given userID
     * <p>
     * openFullScreen true if the profile should be opened in the detail container
     **/
    private void openProfileFragment(boolean openFullScreen, int userid) {
        //get fragment manager
        FragmentManager fm = getSupportFragmentManager();

        ProfileFragment profileFragment = ProfileFragment.newInstance(userid, mIsFirstLaunch, openFullScreen);
        mIsOwnProfileClicked = false;
        if (userid == TeldeZoApplication.getActiveUserId()) {
            mIsOwnProfileClicked = true;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack("ProfileFragment");
        if (openFullScreen) {
            transaction.replace(R.id.main_container_detail, profileFragment,
                    "ProfileFragment");
        } else {
            transaction.replace(R.id.main_container, profileFragment,
                    "ProfileFragment");
        }
        transaction.commit();
    }

    /**
     * Method to load the contacts fragment
     */
    private void loadContactsFragment() {
        //get fragment manager
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm
                .findFragmentByTag("ContactsFragment");

        // load the fragment
        if (fragment != null && fragment instanceof ContactsFragment) {
            // return the fragment to InitialState
            fm.popBackStackImmediate("ContactsFragment", 0);
        } else {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.addToBackStack("ContactsFragment");

            ContactsFragment contactsFragment = new ContactsFragment();
            transaction.replace(R.id.main_container, contactsFragment,
                    "ContactsFragment");
            // commit changes
            transaction.commit();
        }
    }

    /**
     * Method to load the MessagesFragment into the main container
     */
    private void loadMessagesFragment(Message messageToLoad) {
        //get fragment manager
        FragmentManager fm = getSupportFragmentManager();
        fm.findFragmentByTag("MessagesFragment");

        // load the fragment
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack("MessagesFragment");

        MessagesFragment chatFragment;
        if (messageToLoad != null) {
            chatFragment = MessagesFragment.newInstance(messageToLoad);
        } else {
            chatFragment = new MessagesFragment();
        }
        transaction.replace(R.id.main_container, chatFragment,
                "MessagesFragment");
        transaction.commit();
    }

    /**
     * Method to load the Map fragment on the main content page
     */
    private void loadMapsFragment() {

        // show the full page advert if it is loaded
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

        //get fragment manager
        FragmentManager fm = getSupportFragmentManager();
        fm.findFragmentByTag("MapsFragment");

        // load the fragment
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack("MapsFragment");

        MapsFragment mapsFragment = new MapsFragment();
        transaction.replace(R.id.main_container, mapsFragment,
                "MapsFragment");

        // commit changes
        transaction.commit();
    }

    /**
     * Method to load the Filter Fragment
     */
    private void loadFilterFragment() {
        FilterFragment filterFragment = new FilterFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("FilterFragment");
        transaction.replace(R.id.main_container_detail, filterFragment,
                "FilterFragment");
        transaction.commit();
    }

    /**
     * Method to open the MessageDetail fragment
     */
    private void openMessageDetailFragment(Message msg, boolean isNotInitRequest,
                                           boolean isWinkRequest, boolean forceKeyboardOpen) {
        MessagesDetailFragment fragment = MessagesDetailFragment.newInstance(msg, isNotInitRequest,
                isWinkRequest, forceKeyboardOpen);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.addToBackStack("MessagesDetailFragment");
        transaction.add(R.id.main_container_detail, fragment,
                "MessagesDetailFragment");
        transaction.commit();
    }

    private void addForeignProfileFragment(int userid) {
        ProfileFragment profileFragment = ProfileFragment.newInstance(userid, mIsFirstLaunch, false);
        mIsOwnProfileClicked = false;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("ProfileFragment");
        transaction.replace(R.id.main_container_detail, profileFragment,
                "ProfileFragment");
        transaction.commit();
    }

    private void openProfileFragmentFromDrawer() {
        // access the drawer layout
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // open the profile only when it is not already the active menu item
                if (mMenuItemIndex != 4) {
                    killAllDetailFragments();
                    // go back to contact screen
                    getSupportFragmentManager()
                            .popBackStackImmediate("ContactsFragment", 0);
                    // change menu icon color
                    changeMenuIconColor(mProfileIv);
                    // open profile fragment
                    openProfileFragment(false, TeldeZoApplication.getActiveUserId());
                }
            }
        }, 220);
    }

    @Override
    public void onOpenFilterClicked() {
        loadFilterFragment();
    }

    /**
     * Show tutorial activity
     */
    private void showTutorialActivity() {
        startActivity(new Intent(this, TutorialActivity.class));
        overridePendingTransition(R.anim.anim_activity_rotate_fade_in,
                R.anim.anim_activity_rotate_fade_out);
    }

    @Override
    public void onContactFragmentUserClicked(int userid) {
        openProfileFragment(true, userid);
    }

    /**
     * Update the status of the messages fragment
     */
    private void updateMessagesFragment() {
        MessagesFragment msgFragment = (MessagesFragment) getSupportFragmentManager()
                .findFragmentByTag("MessagesFragment");
        if (msgFragment != null && msgFragment.isVisible()) {
            msgFragment.updateFragment();
        }
    }

    /**
     * A check if the message detail fragment is visible to the user
     *
     * @return True if the fragment is visible to the user; False if not
     */
    private boolean isMessageDetailFragmentVisible() {
        //returns a fragment if it is already saved in its memory
        FragmentManager fm = getSupportFragmentManager();
        MessagesDetailFragment fragment = (MessagesDetailFragment) fm
                .findFragmentByTag("MessagesDetailFragment");
        if (fragment != null && fragment.isVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Receive new chat messages and favourite notifications
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("bundle.key.message.chat")) {
                    Message msg = intent.getParcelableExtra("bundle.key.message.chat");
                    if (msg != null && msg.getIdClub() == mSelectedClubId) {
                        boolean messageSentToFragment = false;

                        // get the Messagedetailsfragment to handle the new message
                        Fragment detailFragment = getSupportFragmentManager()
                                .findFragmentByTag("MessagesDetailFragment");
                        if (detailFragment != null && detailFragment instanceof MessagesDetailFragment
                                && detailFragment.isVisible()) {
                            // get the current request ID being shown
                            int currentRequestShown = ((MessagesDetailFragment) detailFragment)
                                    .getCurrentViewedRequestId();

                            // determine if the new message is the currently opened conversation detail
                            if (msg.getIdRequest() == currentRequestShown || (currentRequestShown == 0
                                    && ((MessagesDetailFragment) detailFragment).isMessageForNewRequest(msg))) {
                                ((MessagesDetailFragment) detailFragment).newMessageReceived(msg);
                                messageSentToFragment = true;
                            }
                        }

                        // else hand it to the messages fragment or display a snackbar message
                        if (!messageSentToFragment) {
                            updateStatus(false);

                            // check if the current stack fragment is MessagesFragment
                            Fragment messagesFragment = getSupportFragmentManager()
                                    .findFragmentByTag("MessagesFragment");
                            if (messagesFragment != null && messagesFragment instanceof MessagesFragment
                                    && messagesFragment.isVisible()) {
                                ((MessagesFragment) messagesFragment).newMessageReceived(msg);
                            } else if (msg != null && msg.getSender() != null
                                    && !StringUtils.isEmpty(msg.getSender().getName())
                                    && msg.getIdSender() != TeldeZoApplication.getActiveUserId()) {
                                // open a snackbar notification to the user
                                String photoUrl = null;
                                if (msg.getSender().getMainPhoto() != null
                                        && !StringUtils.isEmpty(msg.getSender().getMainPhoto().getPhotoUrl())) {
                                    photoUrl = ImageHelper.getPhotoUrl(mContext,
                                            msg.getSender().getMainPhoto().getPhotoUrl(),
                                            msg.getSender().getMainPhoto().getFileType(), 125);
                                }

                                // load the bitmap
                                if (!StringUtils.isEmpty(photoUrl)) {
                                    Glide.with(mContext).load(photoUrl)
                                            .into(new SimpleTarget<Drawable>() {
                                                      @Override
                                                      public void onResourceReady(Drawable bitmap,
                                                                                  Transition<? super Drawable> transition) {
                                                          boolean snackBarShown = false;
                                                          if (bitmap != null) {
                                                              showMessageSnackbar(bitmap, msg);
                                                              snackBarShown = true;
                                                          }
                                                          if (!snackBarShown) {
                                                              showMessageSnackbar(null, msg);
                                                          }
                                                      }
                                                  }
                                            );
                                } else {
                                    showMessageSnackbar(null, msg);
                                }
                            }
                        }

                        if (!messageSentToFragment && msg.getIdSender() != TeldeZoApplication.getActiveUserId()) {
                            // process the messages like a Normal message - play sound and vibrate
                            MultimediaHelper.makeVibration(mContext,
                                    getResources().getInteger(R.integer
                                            .chat_message_vibration_milli_short));
                            MultimediaHelper.getInstance().play(mContext, R.raw.pingpong);
                        }
                    }
                } else if (intent.hasExtra("bundle.key.notification.favourite")) {
                    Message msg = intent
                            .getParcelableExtra("bundle.key.notification.favourite");
                    if (msg != null && msg.getSender() != null && !StringUtils.isEmpty(msg.getSender().getName())
                            && msg.getIdSender() != 0) {
                        String photoUrl = null;
                        if (msg.getSender().getMainPhoto() != null && !StringUtils.isEmpty(msg.getSender().getMainPhoto()
                                .getPhotoUrl())) {
                            photoUrl = ImageHelper.getPhotoUrl(mContext,
                                    msg.getSender().getMainPhoto().getPhotoUrl(),
                                    msg.getSender().getMainPhoto().getFileType(), 125);
                        }

                        // load the bitmap
                        if (!StringUtils.isEmpty(photoUrl)) {
                            Glide.with(mContext).load(photoUrl)
                                    .into(new SimpleTarget<Drawable>() {
                                              @Override
                                              public void onResourceReady(Drawable bitmap, Transition<? super Drawable> transition) {
                                                  boolean snackBarShown = false;
                                                  if (bitmap != null) {
                                                      showFavouriteSnackbar(bitmap, msg);
                                                      snackBarShown = true;
                                                  }
                                                  if (!snackBarShown) {
                                                      showFavouriteSnackbar(null, msg);
                                                  }
                                              }
                                          }
                                    );
                        } else {
                            showFavouriteSnackbar(null, msg);
                        }

                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Method to logout the user from application and go back to login activity
     */
    private void showAlertDialogLogout() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.close_application))
                .setPositiveButton(getString(R.string.general_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (TeldeZoApplication.getActiveUser() != null) {
                                    if (!RequestManager.getInstance().isNetworkOnline()) {
                                        // show a dialog
                                        showDialog(getString(R.string.error_webservice_online_logout));
                                    } else {
                                        // do the logout
                                        // server logout to eliminate gcm token
                                        makeUserLogoutWSRequest(TeldeZoApplication.getActiveUserId());
                                    }
                                } else {
                                    // show alertdialog with general error message
                                    showDialog(getString(R.string.error_standard_message));
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.general_no), null)
                .show();
    }

    /**
     * This method will try to show the update page on the phone this can
     * happen only if there is any new update on the current app
     */
    private void showUpdatePage() {
        //case this is not the first launch and there is already a pop up
        // case there is a null mAlertDialog or if it is not showing there is nothing to do here
        if (!mIsFirstLaunch
                && (mAlertDialog == null || !mAlertDialog.isShowing())  // case there is a null or pop up not showing
                && isAndroidVersionUpdated()) {    // only shows the popup if the version is changed
            // shows a dialog message about the update
            mAlertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.update_title))
                    .setMessage(getString(R.string.update_version))
                    .setPositiveButton(getString(R.string.general_close),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).show();
        }
    }

    /**
     * This method check if the Android version installed in the mobile device
     * is greater than the shared preference one
     */
    private boolean isAndroidVersionUpdated() {
        // initialize the current version number
        int currentVersionNumber = TeldeZoApplication.getVersionNumber(mContext);

        // get the version number saved in shared preferences
        int lastVersionWindowsShown = TeldeZoSharedPreferencesManager
                .getInstance().getSharedPreferences().getInt(
                        "io.teldezo.android.preference.last.version.info.window.shown", 0);

        // update is only necessary if the previously shown version number is less than the current one
        return lastVersionWindowsShown < currentVersionNumber;
    }

    /**
     * Method to do the user logout via WS Request
     *
     * @param userID The user id of the active user
     */
    private void makeUserLogoutWSRequest(int userID) {
        // set TeldeZoResponseHandler
        TeldeZoResponseListener response = new TeldeZoResponseListener(this) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (!isPaused() && object instanceof MessageWS) {
                    MessageWS messageWS = (MessageWS) object;
                    if (messageWS != null && messageWS.getStatus() == 200) {
                        // everything went well. Just redirect to Login
                        // empty the Activeuser value
                        TeldeZoSharedPreferencesManager.getInstance().deleteUserInfo();

                        // set shared preference to logged out
                        SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance()
                                .getSharedPreferences();
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("io.teldezo.android.preference.logout.boolean", true);
                        edit.apply();

                        // reset badge counter
                        ShortcutBadger.removeCount(mContext);

                        // if notifications are displayed after deleting the gcm token it will duplicate the gcm deleted messages
                        deleteAllNotifications();

                        // redirect the the login activity
                        Intent intent = new Intent(MainActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                hideWSLoadingDialog();
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request,
                                          MessageWS messageWS) {
                if (!isPaused()) {
                    if (messageWS != null) {
                        hideWSLoadingDialog();
                        // show aletdialog with error message
                        showDialog(messageWS.getMsg());
                    }
                }
                hideWSLoadingDialog();
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError,
                                    JacksonJsonRequest request) {
                if (!isPaused()) {
                    hideWSLoadingDialog();
                    // show aletdialog with error message
                    showDialog(getString(R.string.error_webservice_not_available));
                }
                hideWSLoadingDialog();
            }
        };

        // do user logout request
        RequestManager.getInstance().postUserLogout(response);
        // show loading dialog
        displayWSLoadingDialog(getString(R.string.general_loading_dialog_message));
    }

    /**
     * This method free the notifications of the current app set in the status bar of the device
     */
    private void deleteAllNotifications() {
        // deleting all incoming notifications from status bar
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                notificationManager.cancelAll();
            } catch (Exception e) {
                // safe to catch
            }
        }
    }

    @Override
    public void onProfileOpenPhotoInFullScreen(User user, int photoPosition, boolean isOpenFromDrawer) {
        ProfilePhotoFragment fragment = ProfilePhotoFragment.newInstance(user, photoPosition);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("ProfilePhotoFragment");
        transaction.replace(R.id.main_container_detail, fragment,
                "ProfilePhotoFragment");
        transaction.commit();
    }

    @Override
    public void onProfileTakePicture(Uri uri, boolean isTakePhoto) {
        if (isTakePhoto && uri != null) {
            // check camera permission
            if (PermissionHelper.verifiyCameraPermission(this)) {
                startActivityForResult(ImageHelper.getIntentForTakePicture(uri), 1);
            }
        } else if (!isTakePhoto) {
            // open image select
            startActivityForResult(ImageHelper.getIntentForPickupPicture(), 2);
        }
    }

    /**
     * Default method to listen for permission updates
     *
     * @param requestCode  request code of the permission request
     * @param permissions  array of permission requested
     * @param grantResults int array of the results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults != null && grantResults.length > 0) {
            // forward the result to the ProfileFragment
            switch (requestCode) {
                case 1:
                    sendPermissionResultToProfileFragment(requestCode, permissions, grantResults);
                    break;
                case 2:
                    sendPermissionResultToProfileFragment(requestCode, permissions, grantResults);
                    break;
                case 3:
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment != null && fragment.isVisible()) {
                            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }
                    }
                    break;
                case 4:
                    sendPermissionResultToProfileFragment(requestCode, permissions, grantResults);
                    break;
                case 5:
                    sendPermissionResultToProfileFragment(requestCode, permissions, grantResults);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Method to send the permission result to the profile fragment
     */
    private boolean sendPermissionResultToProfileFragment(int requestCode, String[] permissions,
                                                          int[] grantResults) {
        boolean sent = false;

        // get the profilefragment
        ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager()
                .findFragmentByTag("ProfileFragment");
        if (profileFragment != null && profileFragment.isVisible()) {
            profileFragment.onProfilePermissionResult(requestCode, permissions, grantResults);
            sent = true;
        }

        return sent;
    }

    @Override
    public void onProfileUserRenewed() {
        loadProfileDrawerPhoto();
    }

    @Override
    public void onProfileTrackingOwnLocationUpdated(boolean trackLocationAfter) {
        trackLocationUpdated(trackLocationAfter);
    }

    private void trackLocationUpdated(boolean trackLocationAfter) {
        if (trackLocationAfter) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }
    }

    @Override
    public void onProfileOpenMessageDialog(User user, int idRequest, int idDefinedRequest, boolean isWinkRequest) {
        openMessageDialog(user, idRequest, idDefinedRequest, isWinkRequest);
    }

    private void openMessageDialog(User user, int idRequest, int idDefinedRequest, boolean isWinkRequest) {
        if (idRequest > 0) {
            Message request = new Message();
            // add user participants
            List<User> receivers = new ArrayList<>();
            receivers.add(user);
            User activeUser = TeldeZoApplication.getActiveUser();
            activeUser.setLastActive(new Date());
            receivers.add(activeUser);
            request.setIdDefinedRequest(idDefinedRequest);

            request.setReceivers(receivers);
            request.setIdRequest(idRequest);
            request.setMessageSentTime(new Date());

            // open detail fragment
            openMessageDetailFragment(request, true, isWinkRequest, true);
        } else if (user != null) {
            Message msg = new Message();
            List<User> receivers = new ArrayList<>();
            receivers.add(user);
            receivers.add(TeldeZoApplication.getActiveUser());
            msg.setReceivers(receivers);
            msg.setSender(TeldeZoApplication.getActiveUser());
            msg.setMessageSentTime(new Date());
            msg.setIdDefinedRequest(idDefinedRequest);

            // open message detail fragment
            openMessageDetailFragment(msg, false, isWinkRequest, true);
        }
    }

    @Override
    public void onProfileOnStopCalled(boolean profileUpdated) {
        refreshContactsOrMapsFragment();
    }

    /**
     * Returns the current active fragment if it is a contactsFragment
     *
     * @return current visible fragment if it is a ContactsFragment; Else NULL
     */
    private ContactsFragment getActiveContactFragment() {
        Fragment contactsFragment = getSupportFragmentManager()
                .findFragmentByTag("ContactsFragment");
        if (contactsFragment != null && contactsFragment instanceof ContactsFragment) {
            ContactsFragment fragment = (ContactsFragment) contactsFragment;
            String activeFragment = fragment.getActiveFragmentTag();
            if (!StringUtils.isEmpty(activeFragment)
                    && activeFragment.equals("ContactsFragment")) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Returns the current active fragment if it is a MapsFragment
     *
     * @return current visible fragment if it is a MapsFragment; Else NULL
     */
    private MapsFragment getActiveMapsFragment() {
        Fragment mapsFragment = getSupportFragmentManager()
                .findFragmentByTag("MapsFragment");
        if (mapsFragment != null && mapsFragment instanceof MapsFragment) {
            MapsFragment fragment = (MapsFragment) mapsFragment;
            String activeFragment = fragment.getActiveFragmentTag();
            if (!StringUtils.isEmpty(activeFragment)
                    && activeFragment.equals("MapsFragment")) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Returns the current active fragment if it is a ProfileFragment
     *
     * @return current visible fragment if it is a ProfileFragment; Else NULL
     */
    private ProfileFragment getActiveProfileFragment() {
        Fragment profileFragment = getSupportFragmentManager()
                .findFragmentByTag("ProfileFragment");
        if (profileFragment != null && profileFragment instanceof ProfileFragment) {
            ProfileFragment fragment = (ProfileFragment) profileFragment;
            String activeFragment = fragment.getActiveFragmentTag();
            if (!StringUtils.isEmpty(activeFragment)
                    && activeFragment.equals("ProfileFragment")) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Loading the Profile photo
     */
    private void loadProfileDrawerPhoto() {
        if (mPhotoView != null && TeldeZoApplication.getActiveUser() != null) {
            Photo photo = TeldeZoApplication.getActiveUser().getMainPhoto();
            if (photo != null && !StringUtils.isEmpty(photo.getPhotoUrl())) {
                String photo450Url = ImageHelper.getPhotoUrl(mContext, photo.getPhotoUrl(),
                        photo.getFileType(), 450);

                Glide.with(mContext).load(photo450Url)
                        .apply(RequestOptions.circleCropTransform()).into(mPhotoView);
            } else {
                mPhotoView.setImageResource(R.drawable.ic_face_white);
            }
        }

    }

    @Override
    public void onFilterDetailUpdatedFilter(Filter filter) {
        // kill the Fragment
        killFilterDetailFragment();

        // relocate the new filter to Main Filter
        Fragment filterFragmentFound = getSupportFragmentManager()
                .findFragmentByTag("FilterFragment");
        if (filterFragmentFound != null && filterFragmentFound instanceof FilterFragment) {
            FilterFragment filterFragment = (FilterFragment) filterFragmentFound;
            // update the Filter Fragment with the new filter
            filterFragment.updateFilterDerivedByDetail(filter);
        }
    }

    private boolean killFilterDetailFragment() {
        boolean removed = false;

        Fragment detailFragment = getSupportFragmentManager().
                findFragmentByTag("FilterDetailFragment");
        if (detailFragment != null && detailFragment instanceof FilterDetailFragment) {
            getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
            removed = true;
        }
        return removed;
    }

    private boolean killFilterAddHobbiesFragment() {
        boolean removed = false;

        Fragment detailFragment = getSupportFragmentManager().
                findFragmentByTag("FilterHobbiesAddFragment");
        if (detailFragment != null && detailFragment instanceof FilterHobbiesAddFragment) {
            getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
            removed = true;
        }
        return removed;
    }

    private boolean killFilterEditHobbiesFragment() {
        boolean removed = false;

        Fragment detailFragment = getSupportFragmentManager().
                findFragmentByTag("FilterHobbiesEditFragment");
        if (detailFragment != null && detailFragment instanceof FilterHobbiesEditFragment) {
            getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
            removed = true;
        }
        return removed;
    }

    @Override
    public void onFilterHobbiesAddNewHobbiesSelected(List<Hobby> list) {
        // kill the Fragment
        killFilterAddHobbiesFragment();

        // relocate the new hobby to Main Filter Hobby View
        Fragment filterHobbiesEditFragmentFound = getSupportFragmentManager()
                .findFragmentByTag("FilterHobbiesEditFragment");
        if (filterHobbiesEditFragmentFound != null && filterHobbiesEditFragmentFound instanceof FilterHobbiesEditFragment) {
            FilterHobbiesEditFragment filterHobbiesEditFragment = (FilterHobbiesEditFragment) filterHobbiesEditFragmentFound;
            // update the MainFilter hobby view with the new added hobbies
            filterHobbiesEditFragment.addNewHobbies(list);
        }
    }

    @Override
    public void onFilterHobbiesAddOnBack() {
        killFilterAddHobbiesFragment();
    }

    @Override
    public void onFilterHobbiesShowCategories(ArrayList<Integer> addedList) {
        FilterHobbiesAddFragment fragment = FilterHobbiesAddFragment.newInstance(addedList);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_container_detail, fragment,
                "FilterHobbiesAddFragment");
        transaction.commit();
    }

    @Override
    public void onFilterHobbiesKillFragment() {
        killFilterAddHobbiesFragment();
        killFilterEditHobbiesFragment();

        // refresh the Main Filter
        Fragment filterFragmentFound = getSupportFragmentManager()
                .findFragmentByTag("FilterFragment");
        if (filterFragmentFound != null && filterFragmentFound instanceof FilterFragment) {
            FilterFragment filterFragment = (FilterFragment) filterFragmentFound;
            filterFragment.refreshData();
        }
    }

    @Override
    public void onChatFragmentMessageClicked(Message message) {
        openMessageDetailFragment(message, true, false, false);
    }

    @Override
    public void onChatFragmentProfileClicked(int userid) {
        addForeignProfileFragment(userid);
    }

    @Override
    public void onChatFragmentNumberUnreadRequestRefreshed(int numberOfUnreadRequests) {
        boolean numberIncreased = isNumberOfUnreadMsgIncreased(numberOfUnreadRequests);
        mNumberUnreadMessages = numberOfUnreadRequests;
        refreshDrawerUnreadMessageState(numberIncreased);
    }

    private boolean isNumberOfUnreadMsgIncreased(int newNumber) {
        return mNumberUnreadMessages < newNumber;
    }

    @Override
    public void onMessageDetailFragmentNumberUnreadRequestRefreshed(int numberOfUnreadRequests) {
        boolean returnHere = false;

        // nothing to do if the number of unread did not change
        if (numberOfUnreadRequests == mNumberUnreadMessages) {
            returnHere = true;
        }

        if (!returnHere) {
            boolean numberIncreased = isNumberOfUnreadMsgIncreased(numberOfUnreadRequests);
            mNumberUnreadMessages = numberOfUnreadRequests;
            refreshDrawerUnreadMessageState(numberIncreased);
        }
    }

    @Override
    public void onMessageDetailFragmentNumberDecrement() {
        if (mNumberUnreadMessages > 0) {
            mNumberUnreadMessages--;
            refreshDrawerUnreadMessageState(false);
        }
    }

    @Override
    public void onMessageDetailFragmentOpenProfile(int profileId) {
        addForeignProfileFragment(profileId);
    }

    /**
     * Refresh the unread tag number of unread messages
     */
    private void refreshDrawerUnreadMessageState(boolean numberUnreadIncreased) {
        getString(R.string.nav_messages);

        // sets the small number of unread messages
        if (mNumberUnreadMessages > 0) {
            ShortcutBadger.applyCount(mContext, mNumberUnreadMessages);
            showNumberInUnreadView(numberUnreadIncreased);
        } else {
            ShortcutBadger.removeCount(mContext);
            mUnreadMessagesTv.clearAnimation();
            mUnreadMessagesTv.setVisibility(View.GONE);
        }
    }

    /**
     * Method to set the number of unread messages to the text view
     */
    private void showNumberInUnreadView(boolean numberUnreadIncreased) {
        mUnreadMessagesTv.clearAnimation();
        mUnreadMessagesTv.setVisibility(View.VISIBLE);
        mUnreadMessagesTv.setText(Integer.toString(mNumberUnreadMessages));

        if (numberUnreadIncreased) {
            mUnreadMessagesTv.startAnimation(mBounceAnimation);
        }
    }

    @Override
    public void onSettingsUsernameChanged(String newUsername) {
        User activeUser = TeldeZoApplication.getActiveUser();
        if (activeUser != null && !StringUtils.isEmpty(newUsername)) {
            activeUser.setName(newUsername);
            TeldeZoApplication.updateActiveUser(activeUser);

            // set the new username to the NavigationBar
            if (mNameView != null) {
                mNameView.setText(newUsername);
            }
        }
    }

    @Override
    public void onSettingsPrivacyChanged(int showOnMaps) {
        User activeUser = TeldeZoApplication.getActiveUser();
        if (activeUser != null && (showOnMaps == 1 || showOnMaps == 0)) {
            activeUser.setShowOnMaps(showOnMaps);
            TeldeZoApplication.updateActiveUser(activeUser);
        }
    }

    @Override
    public void onSettingsNotificationChanged(boolean popupMessage, boolean updateNot) {
        TeldeZoApplication.setNotificationSettings(popupMessage, updateNot);
    }

    @Override
    public void onSettingsOnStopCalled(boolean profileUpdated) {
        refreshContractsOrMapsFragment();
    }

    private void refreshContractsOrMapsFragment() {
        boolean isRefreshed = refreshContactsOrMapsFragment();
        if (!isRefreshed) {
            ProfileFragment profileFragment = getActiveProfileFragment();
            if (profileFragment != null) {
                profileFragment.onResumeFragment();
            }
        }
    }

    @Override
    public void onMapsFragmentOpenFilterClicked() {
        loadFilterFragment();
    }

    @Override
    public void onMapsFragmentShowOnMapsChanged(int isVisible) {
        mapsVisibiliyChanged(isVisible);
    }

    @Override
    public void onMapsFragmentProfileClicked(int userid) {
        addForeignProfileFragment(userid);
    }

    @Override
    public void onMapsOpenFilterClicked() {
        // open the filter fragment
        loadFilterFragment();
    }

    private void mapsVisibiliyChanged(int isVisible) {
        // update the maps visibility

        if (isVisible == 0 || isVisible == 1) {
            // every other value does not make any sense - ignore it
            User activeUser = TeldeZoApplication.getActiveUser();
            if (activeUser != null && activeUser.getShowOnMaps() != isVisible) {
                // store the new value in the active user
                activeUser.setShowOnMaps(isVisible);
                TeldeZoApplication.updateActiveUser(activeUser);
            }
        }
    }

    private void trackOwnLocationChanged(int trackOwnLocation, double lat, double lng) {
        // update the own tracking location relevance
        if (trackOwnLocation == 0 || trackOwnLocation == 1) {
            // every other value does not make any sense - ignore it
            User activeUser = TeldeZoApplication.getActiveUser();
            if (activeUser != null && activeUser.getIsOwnLocation() != trackOwnLocation) {
                // store the new tracking mode and start or stop location updates
                // 0 - don't track own location
                // 1 - track own location
                activeUser.setIsOwnLocation(trackOwnLocation);
                TeldeZoApplication.updateActiveUser(activeUser);
                if (trackOwnLocation == 0) {
                    trackLocationUpdated(false);
                } else {
                    trackLocationUpdated(true);
                }
            }
            // if the tracking is off, use the given location
            if (trackOwnLocation == 0) {
                if (OneTimeLocationHelper.isValidLatLng(lat, lng)) {
                    TeldeZoApplication.mUserLat = lat;
                    TeldeZoApplication.mUserLng = lng;
                }
            }
        }
    }

    @Override
    public void onProfileEditHobbyShowCategories(ArrayList<Integer> addedList) {
        ProfileEditHobbiesAddFragment fragment = ProfileEditHobbiesAddFragment.newInstance(addedList);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.main_container_detail, fragment,
                "ProfileEditHobbiesAddFragment");
        transaction.commit();
    }

    @Override
    public void onProfileEditHobbyOnStopCalled(boolean profileUpdated) {
        if (profileUpdated) {
            refreshProfileFragment();
        }
    }

    private void refreshProfileFragment() {
        Fragment profileFragment = getSupportFragmentManager()
                .findFragmentByTag("ProfileFragment");
        if (profileFragment != null && profileFragment instanceof ProfileFragment) {
            ProfileFragment fragment = (ProfileFragment) profileFragment;
            if (fragment.isOwnProfile()) {
                fragment.onResumeFragment();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onProfileEditLanguagesShowLanguages(ArrayList<Integer> addedLanguageList) {
        // show the language add fragment
        ProfileEditLanguagesAddFragment fragment = ProfileEditLanguagesAddFragment.newInstance(addedLanguageList);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.main_container_detail, fragment,
                "ProfileEditLanguagesAddFragment");
        transaction.commit();
    }

    @Override
    public void onProfileEditLanguagesOnStopCalled(boolean profileUpdated) {
        if (profileUpdated) {
            refreshProfileFragment();
        }
    }

    /**
     * Here happens the callback when a new Location has been obtained from
     * GeoLocation Listener
     *
     * @param location The current Location of the User
     */
    @Override
    public void onLocationChanged(Location location) {
        // get the position of the last known device phone location
        if (location != null && OneTimeLocationHelper.isValidLatLng(location
                .getLatitude(), location.getLongitude())) {
            // update the location in the mainactivity
            TeldeZoApplication.mUserLat = location.getLatitude();
            TeldeZoApplication.mUserLng = location.getLongitude();

            // server location request
            TeldeZoResponseListener response = new TeldeZoResponseListener(this) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    if (object instanceof MessageWS) {
                        MessageWS ws = (MessageWS) object;
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                }
            };

            RequestManager.getInstance().postUserGeoLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    (TeldeZoApplication.trackOwnLoction() ? 1 : 0),
                    response);
        }
    }

    @Override
    public void onProfileAddHobbiesNewHobbiesSelected(List<Hobby> list) {
        // search for the profileEditHobbiesFragment and add the hobbies
        Fragment profileEditHobbiesFragmentFound = getSupportFragmentManager()
                .findFragmentByTag("ProfileEditHobbiesFragment");
        if (profileEditHobbiesFragmentFound != null && profileEditHobbiesFragmentFound instanceof
                ProfileEditHobbiesFragment) {
            // go back to previous fragment
            getSupportFragmentManager().popBackStackImmediate();
            ProfileEditHobbiesFragment profileEditHobbiesFragment = (ProfileEditHobbiesFragment)
                    profileEditHobbiesFragmentFound;
            // add the new hobbies
            profileEditHobbiesFragment.addNewHobbies(list);
        }
    }

    @Override
    public void onProfileAddLanguagesNewLanguagesSelected(List<Language> list) {
        // search for the profileEditLanguagesFragment and add the languages
        Fragment profileEditLanguagesFragmentFound = getSupportFragmentManager()
                .findFragmentByTag("ProfileEditLanguagesFragment");
        if (profileEditLanguagesFragmentFound != null && profileEditLanguagesFragmentFound instanceof
                ProfileEditLanguagesFragment) {
            // go back to this fragment
            getSupportFragmentManager().popBackStackImmediate();
            ProfileEditLanguagesFragment profileEditLanguagesFragment = (ProfileEditLanguagesFragment)
                    profileEditLanguagesFragmentFound;
            // add the new languages
            profileEditLanguagesFragment.addNewLanguages(list);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // store picture results for onPostResume or forward the result to the matching fragment
        switch (requestCode) {
            case 1:
            case 2:
                mResultRequestCode = requestCode;
                mResultResultCode = resultCode;
                mResultIntent = data;
                mReturningWithResult = true;
                break;
            case ProfileEditLocationFragment.PLACE_AUTOCOMPLETE_REQUEST_CODE:
                // case the request code was sent from Profile Edit Location Fragment
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag("ProfileEditLocationFragment");
                if (fragment != null && fragment instanceof ProfileEditLocationFragment) {
                    ProfileEditLocationFragment profileEditLocationFragment =
                            (ProfileEditLocationFragment) fragment;
                    profileEditLocationFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                mResultRequestCode = requestCode;
                mResultResultCode = resultCode;
                mResultIntent = data;
                break;
            default:
                break;
        }
    }

    @Override
    public void onProfileUploadTakePicture(Uri uri, boolean isTakePhoto) {
        if (isTakePhoto && uri != null) {
            // send intent
            startActivityForResult(ImageHelper.getIntentForTakePicture(uri), 1);
        } else if (!isTakePhoto) {
            // open image select
            startActivityForResult(ImageHelper.getIntentForPickupPicture(), 2);
        }
    }

    @Override
    public void onProfileUploadOnStopCalled(boolean profileUpdated) {
        if (profileUpdated) {
            refreshProfileFragment();
        }
    }

    /**
     * This method shows a snackbar and a message Bitmap to the user of receiving an incoming message
     *
     * @param msg The new Message to be handled
     */
    private void showMessageSnackbar(Drawable drawable, final Message msg) {
        if (msg != null && msg.getSender() != null && !StringUtils.isEmpty(msg.getSender().getName())) {
            // shows a SnackBarNotification to the user
            Snackbar snackbar = Snackbar.make(mRootFrameLayout,
                    String.format(
                            getString(R.string.service_gcm_new_message), msg
                                    .getSender().getName()),
                    Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary2));
            snackbar.setAction(getString(R.string.message_open),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // open the messages fragment with this message
                            loadMessagesFragment(msg);
                        }
                    });
            TextView textView = (TextView) snackbar.getView().findViewById(
                    R.id.snackbar_text);
            if (drawable != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                textView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_face_white, 0,
                        0, 0);
                textView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
            }
            snackbar.show();
        }
    }

    /**
     * This method shows a snackbar and a Bitmap to the user when added as favourite
     *
     * @param msg The new Message to be handled
     */
    private void showFavouriteSnackbar(Drawable drawable, final Message msg) {
        if (msg != null && msg.getSender() != null && !StringUtils.isEmpty(msg.getSender().getName())) {
            // shows a SnackBarNotification to the user
            Snackbar snackbar = Snackbar.make(mRootFrameLayout,
                    String.format(
                            getString(R.string.service_gcm_favourites_added), msg
                                    .getSender().getName()),
                    Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary2));
            snackbar.setAction(getString(R.string.meservice_gcm_favourites_open),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // open the profile of the sender
                            openProfileFragment(true, msg.getIdSender());
                        }
                    });
            TextView textView = (TextView) snackbar.getView().findViewById(
                    R.id.snackbar_text);
            if (drawable != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                textView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_face_white, 0, 0, 0);
                textView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
            }
            snackbar.show();
        }
    }

    /**
     * This method makes the request to update the current status of the user in the app
     *
     * @param showSnackbar To show snackbar on application initialization
     */
    private void updateStatus(final boolean showSnackbar) {
        // check if online
        if (RequestManager.getInstance().isNetworkOnline()) {
            // response listener for the service call return
            TeldeZoResponseListener response = new TeldeZoResponseListener(this) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    boolean isMsgCountAsIncreased = false;
                    if (object instanceof Status) {
                        Status status = (Status) object;
                        if (status != null) {
                            // status returned successfully
                            int numberUnReadMessages = status.getNumberUnreadRequests();
                            // refresh the visibility of Unread Message Menu Item
                            if (numberUnReadMessages >= 0
                                    && numberUnReadMessages != mNumberUnreadMessages) {
                                isMsgCountAsIncreased = isNumberOfUnreadMsgIncreased(numberUnReadMessages);
                                mNumberUnreadMessages = numberUnReadMessages;
                                refreshDrawerUnreadMessageState(isMsgCountAsIncreased);
                            }

                            // set the serverAddress
                            String serverAdress = status.getServerAddress();
                            if (!StringUtils.isEmpty(serverAdress)) {
                                String currentServerAddress = TeldeZoApplication.getServerAddress();
                                if (StringUtils.isEmpty(currentServerAddress) || !serverAdress.equals(currentServerAddress)) {
                                    TeldeZoApplication.setServerAddress(serverAdress);
                                }
                            }

                            // check, if there is an update
                            int latestAndroidVersion = status.getLatestAndroidVersion();
                            if (!isPaused() && latestAndroidVersion > TeldeZoApplication.getVersionNumber(mContext)
                                    && TeldeZoApplication.shouldAlertWhenUpdate()) {
                                // show dialog to update the app
                                showAlertDialogUpdateAndroidVersion();
                            }

                            // update showOnMaps if changed
                            int mapsVisibility = status.getShowOnMaps();
                            mapsVisibiliyChanged(mapsVisibility);

                            // if the messages fragment is selected to be shown, don't show the latest status info
                            if (!isShowUnreadMessagesLocked && showSnackbar) {
                                // display the number of unread messages on startup
                                showInitialStatus(status);
                            }
                            isShowUnreadMessagesLocked = false;

                            // update the own location tracking mode
                            double lat = 0d;
                            double lng = 0d;
                            if (status.getGeoLocation() != null) {
                                lat = status.getGeoLocation().getLatitude();
                                lng = status.getGeoLocation().getLongitude();
                            }
                            trackOwnLocationChanged(status.getIsOwnLocation(), lat, lng);
                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                }
            };

            // do user status request
            RequestManager.getInstance().getStatusRequest(mSelectedClubId, response);
        }
    }

    private void showInitialStatus(Status status) {
        String text = null;
        if (status != null) {
            // status returned successfully
            int numberUnReadMessages = status.getNumberUnreadRequests();
            if (numberUnReadMessages != 0) {
                if (numberUnReadMessages == 1) {
                    text = getString(R.string.main_new_messages_singular);
                } else {
                    text = String.format(getString(R.string.main_new_messages_plural), Integer.toString(numberUnReadMessages));
                }

                Snackbar snack = Snackbar.make(mRootFrameLayout, text, Snackbar.LENGTH_LONG);
                snack.setActionTextColor(getResources().getColor(R.color.colorPrimary2))
                        .setAction(getString(R.string.message_open),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadMessagesFragment(null);
                                    }
                                });
                snack.show();
            }
        }
    }

    /**
     * This method shows a dialog about the new Android version
     */
    private void showAlertDialogUpdateAndroidVersion() {
        // If AlertDialog is not loaded, display a new dialog.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            // check if the counter is == 0 to display the alertdialog
            if (mCountUpdateVersion == 0) {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.alertdialog_new_android_version_title))
                        .setMessage(getString(R.string.alertdialog_new_android_version_text))
                        .setPositiveButton(getString(R.string.alertdialog_new_android_version_update),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DeviceHelper.openGooglePlayLink(MainActivity.this);
                                        mCountUpdateVersion = 0;
                                    }
                                })
                        .setNegativeButton(getString(R.string.alertdialog_new_android_version_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            mCountUpdateVersion++;
            // after MAX_NOVERSION_UPDATES status updates, return counter to 0 to show the dialog again
            final int MAX_NOVERSION_UPDATES = 6;
            if (mCountUpdateVersion == MAX_NOVERSION_UPDATES) {
                mCountUpdateVersion = 0;
            }
        }
    }

    public void addOnBackPressedListener(AbstractFragment.OnBackPressedListener onBackPressedListener) {
        if (onBackPressedListener != null) {
            // initialize the backpressList if needed
            if (backPressListenerList == null) {
                backPressListenerList = new ArrayList<>();
            }
            // add the new onBackPressed listener
            backPressListenerList.add(onBackPressedListener);
        }
    }

    public void removeOnBackPressedListener(AbstractFragment.OnBackPressedListener listenerToDelete) {
        if (backPressListenerList != null
                && !backPressListenerList.isEmpty()
                && listenerToDelete != null
                && !StringUtils.isEmpty(listenerToDelete.getListenerTag())) {
            for (Iterator<AbstractFragment.OnBackPressedListener> iterator = backPressListenerList.iterator();
                 iterator.hasNext(); ) {
                AbstractFragment.OnBackPressedListener listener = iterator.next();
                if (listener != null && !StringUtils.isEmpty(listener.getListenerTag()) &&
                        listener.getListenerTag().equals(listenerToDelete.getListenerTag())) {
                    iterator.remove(); // remove the current element from the iterator and the list.
                }
            }

        }
    }

    @Override
    public void onProfileEditLocationModeChanged(int trackOwnLocation, double lat, double lng) {
        trackOwnLocationChanged(trackOwnLocation, lat, lng);
    }

    @Override
    public void onProfileEditLocationOnStopCalled(boolean profileUpdated) {
        if (profileUpdated) {
            refreshProfileFragment();
        }
    }

    @Override
    public void onProfileEditAboutMeOnStopCalled(boolean profileUpdated) {
        if (profileUpdated) {
            refreshProfileFragment();
        }
    }

    @Override
    public void onProfilePhotoOnStopCalled(boolean profileUpdated) {
        refreshProfileFragment();
    }

    @Override
    public void onFilterOnStopCalled(boolean profileUpdated) {
        refreshContactsOrMapsFragment();
    }

    private boolean refreshContactsOrMapsFragment() {
        boolean refreshed = true;

        // update contacts fragment
        ContactsFragment contactFragment = getActiveContactFragment();
        if (contactFragment != null) {
            // is fragment setup
            contactFragment.onResume();
        } else {
            // get MapsFragment if setup
            MapsFragment mapsFragment = getActiveMapsFragment();
            if (mapsFragment != null) {
                mapsFragment.onRefreshMaps();
            } else {
                refreshed = false;
            }
        }
        return refreshed;
    }

    private boolean isMainMenuFragmentIsActive() {
        boolean active = false;

        // initialize the fragmentmanager and check if it is the initial fragment
        FragmentManager fm = getSupportFragmentManager();

        // get the tag of the current entry
        int index = fm.getBackStackEntryCount() - 1;
        FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(index);
        String tag = backEntry.getName();
        if (!StringUtils.isEmpty(tag)) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null && fragment instanceof AbstractFragment) {
                AbstractFragment abstractFragment = (AbstractFragment) fragment;
                // check the current active fragment
                String activeFragment = abstractFragment.getActiveFragmentTag();
                if (!StringUtils.isEmpty(activeFragment)
                        && (activeFragment.equals("ContactsFragment")
                        || activeFragment.equals("MapsFragment")
                        || activeFragment.equals("MessagesFragment")
                        || (activeFragment.equals("ProfileFragment") && mIsOwnProfileClicked))) {
                    active = true;
                }
            }
        }
        return active;
    }

    @Override
    public void onFavouriteFragmentProfileClicked(int userid) {
        openProfileFragment(true, userid);
    }

    @Override
    public void onFavouriteOnStopCalled(boolean profileUpdated) {
        refreshContractsOrMapsFragment();
    }

    @Override
    public void onMessagesContactFragmentOpenMessageDialog(User user, int reqId, int idDefinedRequest) {
        // remove the MessageContactFrament
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();

        // open the messagedetail fragment
        openMessageDialog(user, reqId, idDefinedRequest, false);
    }
}
