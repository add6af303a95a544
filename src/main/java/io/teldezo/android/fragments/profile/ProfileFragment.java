/*
 * Shows one user's profile: a photo pager, location, hobbies, about-me facts, languages and a
 * voice recording, all filled from a network request for that user. onCreate reads the user id and
 * launch flags from the arguments and decides whether the profile belongs to the active user;
 * onCreateView wires views, edit links and floating buttons according to that flag. Each onResume
 * clears the loaded user and calls tryLoadingUserData, whose getClubUser response stores mUser,
 * syncs the active user on the own profile and calls fillFieldsWithUserData. Photo, messaging,
 * favourite, block, report and audio actions go either to the hosting activity's
 * ProfileFragmentListener or through RequestManager callbacks that first check isPaused and
 * isAdded.
 */
package io.teldezo.android.fragments.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.AttributeConverter;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.helpers.DialogHelper;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.helpers.PermissionHelper;
import io.teldezo.android.helpers.RecordDialogHelper;
import io.teldezo.android.helpers.RecordMediaPlayerHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Language;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.Request;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.utils.interfaces.DialogHelperInterface;
import io.teldezo.android.utils.interfaces.LocationApiInterface;
import io.teldezo.android.utils.interfaces.RecordAudioInterface;
import io.teldezo.android.views.HobbyView;
import io.teldezo.android.views.MyFloatingActionButton;
import io.teldezo.android.views.VisualizerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Layout changes of the about-me text are received through OnLayoutChangeListener so the side
 * lines can follow its height. The report and block result methods further down are the
 * DialogHelperInterface callbacks. The audio upload and delete methods are the
 * RecordAudioInterface callbacks used by RecordDialogHelper.
 */
public class ProfileFragment extends AbstractFragment implements View.OnLayoutChangeListener, DialogHelperInterface, RecordAudioInterface {

    /**
     * onResumeFragment compares this tag with the activity's active fragment tag to decide whether
     * this fragment is the one in front.
     */
    public static final String TAG = "ProfileFragment";

    /**
     * Application context taken in onCreate, so any use before onCreate sees null; it serves
     * resource lookups and is handed to the pager adapter and to the helpers.
     */
    private Context mContext;

    // Color for Message-Button
    private int mColorDefaultNormal;
    private int mColorDefaultPressed;
    private int mColorDefaultRipple;
    private int mColorBlueNormal;
    /**
     * The blue and default triplets are swapped on the floating menu by createCustomAnimation. The
     * blue set goes with the message icon and the default set goes with the clear icon, chosen by
     * isOpened when the scale-in starts.
     */
    private int mColorBluePressed;
    private int mColorBlueRipple;

    private ViewPager mViewPager;
    /**
     * Read from the arguments and left at 0 when the key is absent. It is compared with the active
     * user id to set isOwnProfile, and it is the id sent by getClubUser and checkMsgStatus.
     */
    private int mUserId;

    private ImageButton mPlayVoiceImageButton;
    /**
     * Grey tint applied to the play button's drawable while a finger is down on it.
     */
    private int mPlayButtonClickColor;

    // RecyclerView
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * The online indicator, online text and last-active text are shown only on other users'
     * profiles; onCreateView hides their root on the own profile.
     */
    private View mOnlineIndicatorView;
    private TextView mOnlineTextView;
    private TextView mLastActiveTextView;

    // Data for the included fields
    private TextView mLocationView;

    /**
     * There are two "no hobbies" texts. onCreateView makes only the one that matches isOwnProfile
     * visible, and fillFieldsWithUserData toggles that same one.
     */
    private TextView mNoHobbiesView;
    private TextView mNoHobbiesViewOwn;
    private TextView mLanguagesView;
    private TextView mAboutMeDescriptionView;
    private TextView mAboutMeFitnessLevelView;
    private TextView mAboutMeSmokingView;
    private TextView mAboutMeDrinkingView;
    private TextView mAboutMeReasonView;
    private TextView mGenderView;
    private TextView mHobbiesEdit;
    private TextView mAboutMeEdit;
    private TextView mLanguageEdit;
    private TextView mLocationEdit;

    /**
     * Lays out the hobby grid and reports its size through the listener set in onCreateView, which
     * sizes the hobby line.
     */
    private HobbyView mHobbyView;
    /**
     * Stays null until a getClubUser response arrives and is set back to null by each reloading
     * onResumeFragment, so every handler that reads it checks for null first.
     */
    private User mUser;

    private LinearLayout mActiveRoot;

    /**
     * The message, wink and favourite buttons sit inside mMessageFloatingMenu, which is hidden on
     * the own profile.
     */
    private FloatingActionButton mMessageActionButton;
    private FloatingActionButton mWinkActionButton;
    private FloatingActionMenu mMessageFloatingMenu;
    private FloatingActionButton mFavouriteActionButton;
    private View mCoverViewFloating;
    /**
     * Upload button, shown only on the own profile; it opens showProfileActionDialog.
     */
    private MyFloatingActionButton mAddPhotoView;

    /**
     * Host activity, cast in onAttach and cleared in onDetach; most callers check it for null
     * because callbacks can arrive after detach.
     */
    private ProfileFragmentListener mListener;

    /**
     * Created in onCreate and nulled in onDestroy; fillFieldsWithUserData recreates it and
     * reattaches it to the pager when it finds it null.
     */
    private ProfilePagerAdapter mProfilePagerAdapter;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mToolbar;

    private ImageView mPhotoPlaceHolderIv;

    private ProgressBar mProgressBar;
    private CoordinatorLayout mCoordinatorLayout;
    private NestedScrollView mNestedScrollView;
    private LinearLayout mNestedLinearLayout;

    /**
     * Backing list for the photo pager, holding one 450-size URL per usable photo.
     * fillFieldsWithUserData clears and refills it. An empty list keeps the placeholder visible
     * and hides the edit-photo entry.
     */
    private List<String> mPhotoURLs;
    /**
     * Menu items are looked up after inflation in onCreateOptionsMenu so their visibility can
     * follow isOwnProfile.
     */
    private MenuItem mReportItem;
    private MenuItem mBlockItem;
    private Menu mMenu;

    private RelativeLayout mLocationRelativeLayout;

    /**
     * Only the last snackbar shown is held here, so showSnackBar(false, ...) can dismiss it.
     */
    private Snackbar mSnackbar;

    /**
     * Half the screen height in pixels, set in onCreateView; it sizes the app bar and, through a
     * factor of three quarters, the photo placeholder.
     */
    private float mHeightAppBar;

    // Listener to update height of hobby view and lines
    private boolean mLayoutListenerAdded = false;

    // Lines
    private View mLineLocationView = null;
    private View mLineHobbiesView = null;
    private View mLineAboutMeView = null;
    private View mLineLanguageView = null;

    /**
     * Holds the most recent action dialog; every option in it dismisses it before acting.
     */
    AlertDialog mPictureDialog;
    private DialogHelper mDialogHelper;
    private RecordDialogHelper mRecordDialogHelper;
    private RecordMediaPlayerHelper mRecordMediaPlayerHelper;

    // Flag to check if user has clicked on "add new photo"
    private boolean mAddNewPhotoClicked = false;
    private String mPicturePath;

    /**
     * Set once showRecordAudioDialog has run; onDestroy calls the record helper's onDestroy only
     * when this is true.
     */
    private boolean mShowRecordAudioShown = false;
    /**
     * Timestamped name and full cache path of the recording, both built in showRecordAudioDialog.
     */
    private String mRecordAudioFileName;
    private String mRecordFilePath;
    private VisualizerView mVisualizerView;

    // Line width
    private int mLineWidth = 3;

    // Is own profile
    private boolean isOwnProfile = false;
    /**
     * Content layouts beside each side line; updateLineHeights copies their heights onto the
     * lines.
     */
    private RelativeLayout mLineLocationLayout = null;
    private RelativeLayout mLineHobbiesLayout = null;
    private RelativeLayout mLineAboutMeLayout = null;
    private RelativeLayout mLineLanguageLayout = null;
    /**
     * Title row of the hobbies section, made visible once the user has at least one hobby.
     */
    private RelativeLayout mHobbyTitleLayout;

    // Is init launch
    private boolean mIsInitLaunch = false;
    /**
     * Read from the arguments only on the own profile, so it stays false for other users. It
     * chooses between the drawer toggle and no toggle, is passed to the edit fragments and the
     * full-screen viewer, and makes onStop notify the listener.
     */
    private boolean mIsOpenFromDrawer = false;
    private boolean isHeightOfHobbyLineSet = false;

    // Edit icons
    private int COLOR_EDIT_NORMAL;
    /**
     * The normal colour tints the edit links at rest and the pressed colour while a finger is
     * down; setOnTouchListener switches between them.
     */
    private int COLOR_EDIT_PRESSED;

    /**
     * Registered only on the about-me description, so any change in its bounds resizes all side
     * lines to their sections' current heights.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Update height of lines
        updateLineHeights();
    }

    /**
     * Called from outside the fragment. It reloads only when the activity is not paused and the
     * fragment is attached, and unlike onResumeFragment it keeps the current mUser while the
     * request runs.
     */
    public void updateFragment() {
        if (!getSuperActivity().isPaused() && isAdded()) {
            // Check if user data must be reloaded
            tryLoadingUserData();
        }
    }

    /**
     * mContext is assigned first because every colour lookup that follows needs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();

        // Get edit
        COLOR_EDIT_NORMAL = ContextCompat.getColor(mContext, R.color.green_dark);
        COLOR_EDIT_PRESSED = ContextCompat.getColor(mContext, R.color.green);

        setHasOptionsMenu(true);
        mPlayButtonClickColor = ContextCompat.getColor(mContext, R.color.grey_medium);
        mColorDefaultNormal = ContextCompat.getColor(mContext, R.color.floating_action_button_default_normal);
        mColorDefaultPressed = ContextCompat.getColor(mContext, R.color.floating_action_button_default_pressed);
        mColorDefaultRipple = ContextCompat.getColor(mContext, R.color.floating_action_button_default_ripple);
        mColorBlueNormal = ContextCompat.getColor(mContext, R.color.floating_action_button_blue_normal);
        mColorBluePressed = ContextCompat.getColor(mContext, R.color.floating_action_button_blue_pressed);
        mColorBlueRipple = ContextCompat.getColor(mContext, R.color.floating_action_button_blue_ripple);
        // The fragment is passed twice, once as the fragment that hosts the dialogs and once as
        // the DialogHelperInterface that receives block and report results.
        mDialogHelper = new DialogHelper(this, this);
        // Creating the list here lets the adapter's getCount answer 0 before the first load.
        mPhotoURLs = new ArrayList<>();

        // Keep the keyboard hidden
        getSuperActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Get line width
        mLineWidth = (int) DeviceHelper.convertDpToPx(mContext, getResources().getDimension(R.dimen.profile_line_width));

        // Resize to represent pixels
        mLineWidth = (int) (mLineWidth / 2);

        // Min width in pixel is 1 px
        if (mLineWidth <= 0) {
            mLineWidth = 1;
        }

        // Get bundle arguments
        final Bundle args = getArguments();

        // Without the user id key mUserId stays 0, and the profile counts as own only if the
        // active user id is also 0.
        if ((args != null) && args.containsKey("bundle.key.userid")) {
            mUserId = args.getInt("bundle.key.userid");

            // Check if it's own profile
            if (mUserId == TeldeZoApplication.getActiveUserId()) {
                // Set is own profile
                isOwnProfile = true;
            }
        }

        // Show init helper
        if ((args != null) && (args.containsKey("bundle.key.init.launch")) && (!TeldeZoApplication.mProfileInitMsgShown)) {
            // TeldeZoApplication.mProfileInitMsgShown is set to true at the end of every onCreate,
            // so only the first profile created in the process can read the init-launch flag.
            mIsInitLaunch = args.getBoolean("bundle.key.init.launch");
        }


        // Add variable if activity has been called from navigation drawer
        if ((args != null) && args.containsKey("bundle.key.user.open.from.drawer") && (isOwnProfile)) {
            // The drawer flag is ignored for other users' profiles.
            mIsOpenFromDrawer = args.getBoolean("bundle.key.user.open.from.drawer");
        }

        // Built with the application context, which the adapter uses for inflation and image
        // loading.
        mProfilePagerAdapter = new ProfilePagerAdapter(mContext);

        // The flag is set whether or not the hint will be shown, so the hint appears at most once
        // per process.
        TeldeZoApplication.mProfileInitMsgShown = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh view starts with no pending photo hand-off, so the next onResumeFragment is free
        // to reload.
        mAddNewPhotoClicked = false;

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Own fields
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.profile_appbar);

        mVisualizerView = (VisualizerView) view.findViewById(R.id.myvisualizerview);

        mPlayVoiceImageButton = (ImageButton) view.findViewById(R.id.profile_fragment_play_sound_imagebutton);
        // On down the drawable gets the grey press tint. On up or cancel the drawable's filter is
        // cleared when there is no recording; otherwise the button is tinted primary2, matching
        // the tint getClubUser uses for an available recording. Returning false lets the click
        // listener still fire.
        mPlayVoiceImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN: {
                        ImageView view = (ImageView) v;
                        view.getDrawable().setColorFilter(mPlayButtonClickColor, PorterDuff.Mode.SRC_ATOP);

                        view.invalidate();
                        break;
                    }
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;


                        if ((mUser == null) || (StringUtils.isEmpty(mUser.getRecordFileName()))) {
                            // Clear the color filter
                            view.getDrawable().clearColorFilter();
                        } else {
                            mPlayVoiceImageButton.setColorFilter(getResources().getColor(R.color.colorPrimary2), PorterDuff.Mode.SRC_ATOP);
                        }

                        view.invalidate();
                        break;
                    }
                }

                return false;
            }
        });
        // The toast wording differs between the own profile and other users. Permission is checked
        // with request code 5; if it is not yet granted, case 5 of onProfilePermissionResult
        // starts playback after the user allows it.
        mPlayVoiceImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if there is no information
                if ((mUser == null) || (StringUtils.isEmpty(mUser.getRecordFileName())) || (StringUtils.isEmpty(mUser.getRecordFileType()))) {
                    if (isOwnProfile) {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_voice_no_record), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_voice_no_record_foreign), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Check permission
                if (PermissionHelper.verifiyRecordAudioPermission(getActivity(), 5)) {
                    playUserAudioFile();
                }


            }
        });


        // Send message
        mMessageActionButton = (FloatingActionButton) view.findViewById(R.id.fragment_profile_send_message_floatingactionbutton);
        mWinkActionButton = (FloatingActionButton) view.findViewById(R.id.fragment_profile_wink_floatingactionbutton);
        mFavouriteActionButton = (FloatingActionButton) view.findViewById(R.id.fragment_profile_favourites_floatingactionbutton);
        mMessageFloatingMenu = (FloatingActionMenu) view.findViewById(R.id.fragment_profile_floating_menu);
        mCoverViewFloating = view.findViewById(R.id.fragment_view_cover_floating);


        mPhotoPlaceHolderIv = (ImageView) view.findViewById(R.id.profile_photo_placeholder);
        mLocationRelativeLayout = (RelativeLayout) view.findViewById(R.id.location_relative_layout);
        mLocationEdit = (TextView) view.findViewById(R.id.profile_location_edit);


        // On the own profile the XML layout params are replaced by match-parent width,
        // wrap-content height and only a top margin taken from the own-profile dimension.
        if (isOwnProfile) {
            // Margin fix
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) DeviceHelper.convertDpToPx(mContext, getResources().getDimension(R.dimen.profile_section_own_profile_margin_top)), 0, 0);
            mLocationRelativeLayout.setLayoutParams(params);
        }


        // For a screen height of 1920 this gives 1920 * 2 / 4 = 960.
        mHeightAppBar = DeviceHelper.getScreenHeight(mContext) * 2 / 4;

        if (isOwnProfile) {
            mMessageFloatingMenu.setVisibility(View.GONE);
        } else {
            mMessageFloatingMenu.setVisibility(View.VISIBLE);

            // Messaging requires the active user to have a main photo; without one, a dialog asks
            // for a profile picture instead of contacting the server.
            mMessageActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if profile picture is available
                    if (TeldeZoApplication.getActiveUser().getMainPhoto() != null) {
                        showSendMessageDialog(false);
                    } else {
                        if (mDialogHelper != null)
                            mDialogHelper.showNoProfilePictureDialog(mContext);
                    }

                }
            });

            mWinkActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if profile picture is available
                    if (TeldeZoApplication.getActiveUser().getMainPhoto() != null) {
                        showSendMessageDialog(true);
                    } else {
                        if (mDialogHelper != null)
                            mDialogHelper.showNoProfilePictureDialog(mContext);
                    }

                }
            });

            // The icon animation is only built when the floating menu is visible, which is only
            // for other users.
            createCustomAnimation();

            // Favourite button
            mFavouriteActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUser != null)
                        updateFavourites(mUser.getIdUser(), mUser.getIsFavourite() == 1 ? false : true);
                }
            });
        }


        // The params object is changed in place before the first layout, so that layout already
        // uses the new height.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        lp.height = (int) mHeightAppBar;



        // The placeholder is a square three quarters of the app bar height; with an app bar of 960
        // both sides become 720.
        int imageViewHeight = ((int) mHeightAppBar * 3) / 4;
        mPhotoPlaceHolderIv.getLayoutParams().height = imageViewHeight;
        mPhotoPlaceHolderIv.getLayoutParams().width = imageViewHeight;

        // Get LinearLayout and textView which show if and how long the user was offline
        mActiveRoot = (LinearLayout) view.findViewById(R.id.profile_fragment_active_root);
        mOnlineIndicatorView = view.findViewById(R.id.profile_fragment_online);
        mOnlineTextView = (TextView) view.findViewById(R.id.profile_fragment_active_online);
        mLastActiveTextView = (TextView) view.findViewById(R.id.profile_fragment_last_active);

        // Online status means nothing on one's own profile, so the whole block is hidden there.
        if (isOwnProfile) {
            mActiveRoot.setVisibility(View.GONE);
        } else {
            mActiveRoot.setVisibility(View.VISIBLE);
        }


        // Coordinator
        mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.profile_coordinator);

        // Get LinearLayout
        mNestedLinearLayout = (LinearLayout) view.findViewById(R.id.profile_nestedscrollview_linear);

        // Get ProgressBar for all network calls
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_own_progressbar);

        // Location
        mLocationView = (TextView) view.findViewById(R.id.profile_location_text);

        // Hobbies
        mNoHobbiesView = (TextView) view.findViewById(R.id.profile_line_hobbies_text);
        mNoHobbiesViewOwn = (TextView) view.findViewById(R.id.profile_line_hobbies_text_own);

        // On the own profile the voice button gets extra bottom padding from its own-profile
        // dimension.
        if (!isOwnProfile) {
            mNoHobbiesView.setVisibility(View.VISIBLE);
        } else {
            mNoHobbiesViewOwn.setVisibility(View.VISIBLE);
            mPlayVoiceImageButton.setPadding(0, 0, 0, (int) DeviceHelper.convertDpToPx(mContext, getResources().getDimension(R.dimen.profile_voice_own_profile_padding_bottom)));
        }

        mLanguagesView = (TextView) view.findViewById(R.id.profile_languages_text);

        // About me
        mAboutMeDescriptionView = (TextView) view.findViewById(R.id.profile_aboutme_description_text);
        mAboutMeReasonView = (TextView) view.findViewById(R.id.profile_reason_content_text);
        mGenderView = (TextView) view.findViewById(R.id.profile_gender_content_text);
        mAboutMeFitnessLevelView = (TextView) view.findViewById(R.id.profile_fitnesslevel_content_text);
        mAboutMeSmokingView = (TextView) view.findViewById(R.id.profile_smoking_content_text);
        mAboutMeDrinkingView = (TextView) view.findViewById(R.id.profile_drinking_content_text);

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mViewPager = (ViewPager) view.findViewById(R.id.profile_viewpager);

        mAddPhotoView = (MyFloatingActionButton) view.findViewById(R.id.fragment_profile_upload_picture);

        mViewPager.setAdapter(mProfilePagerAdapter);

        // Clearing the behavior and the anchor stops the CoordinatorLayout from positioning the
        // button against its anchor. GONE and hide() then keep it out of view for other users.
        if (!isOwnProfile) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mAddPhotoView.getLayoutParams();
            p.setBehavior(null);
            p.setAnchorId(View.NO_ID);
            mAddPhotoView.setLayoutParams(p);
            mAddPhotoView.setVisibility(View.GONE);
            mAddPhotoView.hide();
        } else {
            // On the own profile the send-message button and the cover behind the menu are hidden
            // as well.
            mMessageActionButton.setVisibility(View.GONE);
            mCoverViewFloating.setVisibility(View.GONE);
        }

        // Edit
        mHobbiesEdit = (TextView) view.findViewById(R.id.profile_hobbies_edit);
        mAboutMeEdit = (TextView) view.findViewById(R.id.profile_aboutme_edit);
        mLanguageEdit = (TextView) view.findViewById(R.id.profile_languages_edit);
        // Edit links start with their compound icons tinted in the normal colour; the touch
        // listeners below change the tint while pressed.
        setTextViewDrawableColor(mLocationEdit, COLOR_EDIT_NORMAL);
        setTextViewDrawableColor(mHobbiesEdit, COLOR_EDIT_NORMAL);
        setTextViewDrawableColor(mAboutMeEdit, COLOR_EDIT_NORMAL);
        setTextViewDrawableColor(mLanguageEdit, COLOR_EDIT_NORMAL);

        setOnTouchListener(mHobbiesEdit);
        setOnTouchListener(mLocationEdit);
        setOnTouchListener(mAboutMeEdit);
        setOnTouchListener(mLanguageEdit);

        // Each edit link replaces the detail container with its edit fragment and puts the
        // transaction on the back stack; only the hobbies transaction gets a back-stack name.
        // Going back recreates this fragment's view and runs onResume, which reloads the user so
        // the edits show.
        mHobbiesEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open dialog
                ProfileEditHobbiesFragment profileEditHobbiesFragment = ProfileEditHobbiesFragment.newInstance(mIsOpenFromDrawer);
                android.support.v4.app.FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.addToBackStack("ProfileEditHobbiesFragment");
                mFragmentTransaction.replace(R.id.main_container_detail, profileEditHobbiesFragment, "ProfileEditHobbiesFragment");
                mFragmentTransaction.commit();
            }
        });

        mLocationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open dialog
                ProfileEditLocationFragment profileEditLocationFragment = ProfileEditLocationFragment.newInstance(mIsOpenFromDrawer);
                android.support.v4.app.FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.replace(R.id.main_container_detail, profileEditLocationFragment, "ProfileEditLocationFragment");
                mFragmentTransaction.commit();
            }
        });

        mAboutMeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open dialog
                ProfileEditAboutMeFragment profileEditHobbiesFragment = ProfileEditAboutMeFragment.newInstance(mIsOpenFromDrawer);
                android.support.v4.app.FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.replace(R.id.main_container_detail, profileEditHobbiesFragment, "ProfileEditAboutMeFragment");
                mFragmentTransaction.commit();
            }
        });

        mLanguageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open dialog
                ProfileEditLanguagesFragment profileEditLanguagesFragment = ProfileEditLanguagesFragment.newInstance(mIsOpenFromDrawer);
                android.support.v4.app.FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.replace(R.id.main_container_detail, profileEditLanguagesFragment, "ProfileEditLanguagesFragment");
                mFragmentTransaction.commit();
            }
        });

        // Set view pager visible
        mViewPager.setVisibility(View.VISIBLE);

        // Edit views are only visible on own profile
        mAboutMeEdit.setVisibility(isOwnProfile ? View.VISIBLE : View.INVISIBLE);
        mHobbiesEdit.setVisibility(isOwnProfile ? View.VISIBLE : View.INVISIBLE);
        mLocationEdit.setVisibility(isOwnProfile ? View.VISIBLE : View.INVISIBLE);
        mLanguageEdit.setVisibility(isOwnProfile ? View.VISIBLE : View.INVISIBLE);

        // Add listener
        mAboutMeDescriptionView.addOnLayoutChangeListener(ProfileFragment.this);

        // Hobbies
        mHobbyView = (HobbyView) view.findViewById(R.id.profile_hobbyview);
        // The callback sets the hobby line to the grid's reported height. updateLineHeights
        // touches the hobby line only when the user has no hobbies, so the two paths size it for
        // different states.
        mHobbyView.setActivity(getSuperActivity(), new HobbyView.HobbyViewListener() {
            @Override
            public void onHobbyViewCreated(int width, int height) {
                mLineHobbiesView.setLayoutParams(new LinearLayout.LayoutParams(mLineWidth, height));
            }
        });

        // The side lines and their content layouts are looked up together; updateLineHeights
        // checks only the lines for null and relies on the layouts being set in the same pass.
        mLineLocationView = view.findViewById(R.id.profile_line_locaction);
        mLineHobbiesView = view.findViewById(R.id.profile_line_hobbies);
        mLineAboutMeView = view.findViewById(R.id.profile_line_aboutme);
        mLineLanguageView = view.findViewById(R.id.profile_line_languages);

        mLineLocationLayout = (RelativeLayout) view.findViewById(R.id.profile_line_location_content_layout);
        mLineHobbiesLayout = (RelativeLayout) view.findViewById(R.id.profile_line_hobbies_content_layout);
        mLineAboutMeLayout = (RelativeLayout) view.findViewById(R.id.profile_line_aboutme_content_layout);
        mLineLanguageLayout = (RelativeLayout) view.findViewById(R.id.profile_line_languages_content_layout);
        mHobbyTitleLayout = (RelativeLayout) view.findViewById(R.id.profile_line_hobbies_title_layout);
        // Creating Toolbar And CollapsingToolbarLayout for adding Scrolling behaviour
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_profile);

        mNestedScrollView = (NestedScrollView) view.findViewById(R.id.profile_nestedscrollview);

        mNestedScrollView.setSmoothScrollingEnabled(true);
        mNestedScrollView.setNestedScrollingEnabled(true);

        // Set Action Bar
        getSuperActivity().setSupportActionBar(toolbar);


        // Toolbar
        mToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        mToolbar.setExpandedTitleTypeface(TeldeZoApplication.getmMontSemiBold());
        mToolbar.setCollapsedTitleTypeface(TeldeZoApplication.getmMontMedium());
        mToolbar.setTitle(getString(R.string.app_name));

        // Show drawer if activity has not been opened from drawer
        if ((!mIsOpenFromDrawer) && (isOwnProfile)) {
            DrawerLayout drawer = (DrawerLayout) getSuperActivity().findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    getActivity(), drawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);

            // setDrawerListener replaces any listener previously set on the drawer with this
            // toggle.
            drawer.setDrawerListener(toggle);
            toggle.syncState();
        }

        // Clicks on the up arrow arrive in onOptionsItemSelected under android.R.id.home.
        if (!isOwnProfile) {
            // Set back button
            getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Set on onClickListener
        mAddPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileActionDialog();
            }
        });

        // Show hint if profile has been launched and user has not seen helper dialog
        if (mIsInitLaunch) {
            // Show dialog
            new android.app.AlertDialog
                    .Builder(getSuperActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(getString(R.string.profile_init_launch_text))
                    .setTitle(getString(R.string.profile_init_launch_title))
                    .setPositiveButton(getString(R.string.general_ok_normal), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        return view;
    }

    /**
     * Y of the last ACTION_DOWN on any edit link; all four links share this one field.
     */
    private float lastY;

    /**
     * Gives the edit links press feedback: pressed colour on down, normal colour on up, and an
     * early return to normal once the finger moves more than 2 pixels vertically. For example,
     * down at y 100 and a move to 103 gives a distance of 3, so the press colour is dropped.
     * Returning false leaves click handling to the click listeners.
     */
    private void setOnTouchListener(final TextView textView) {
        if (textView != null) {
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TextView view = (TextView) v;

                    if (view != null) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            view.setTextColor(COLOR_EDIT_PRESSED);
                            setTextViewDrawableColor(view, COLOR_EDIT_PRESSED);
                            lastY = event.getY();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            view.setTextColor(COLOR_EDIT_NORMAL);
                            setTextViewDrawableColor(view, COLOR_EDIT_NORMAL);
                        } else if ((event.getAction() == MotionEvent.ACTION_MOVE) && (Math.abs(lastY - event.getY()) > 2)) {
                            view.setTextColor(COLOR_EDIT_NORMAL);
                            setTextViewDrawableColor(view, COLOR_EDIT_NORMAL);
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * mutate() gives the drawable its own state, so the filter does not carry over to other
     * drawables loaded from the same resource. SRC_IN paints the colour over the icon's opaque
     * area and keeps its shape.
     */
    private void setTextViewDrawableColor(TextView textView, int color) {
        if (textView != null) {
            for (Drawable drawable : textView.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                }
            }
        }
    }

    /**
     * Does nothing without both a recording name and type. The player helper is created and
     * initialised on first use, then reused for later plays until onStop releases it.
     */
    private void playUserAudioFile() {
        // Check if there is no information
        if ((mUser == null) || (StringUtils.isEmpty(mUser.getRecordFileName())) || (StringUtils.isEmpty(mUser.getRecordFileType()))) {
            return;
        }

        // Init media player
        if (mRecordMediaPlayerHelper == null) {
            mRecordMediaPlayerHelper = new RecordMediaPlayerHelper();
            mRecordMediaPlayerHelper.setFragment(ProfileFragment.this, mVisualizerView);
            mRecordMediaPlayerHelper.initMediaPlayer();
        }


        // Get url
        String audioUrl = mUser.getRecordUrl(mContext);

        // Play file
        mRecordMediaPlayerHelper.playMediaFile(audioUrl);
    }

    /**
     * Action sheet for the own profile: take a photo, choose a photo, edit photos, record a voice
     * message and, when the active user has a recording, delete it. Each call builds a new dialog
     * and stores it in mPictureDialog so the option handlers can dismiss it.
     */
    private void showProfileActionDialog() {
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getSuperActivity());
        View dialogView = getSuperActivity().getLayoutInflater().inflate(R.layout.alertdialog_own_profile_action, null);

        dialogBuilder.setView(dialogView);

        // Find out layouts
        LinearLayout takePhotoLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_take_photo_la);
        LinearLayout choosePhotoLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_choose_image_la);
        LinearLayout editPhotoLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_edit_image_la);
        LinearLayout recordVoiceLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_record_voice_la);
        LinearLayout recordDeleteVoiceLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_record_voice_delete_la);

        // Add action to take photo
        View.OnClickListener photoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPictureDialog != null)
                    mPictureDialog.dismiss();

                // The shared static path is reset before a new capture starts.
                ImageHelper.mCurrentPhotoPath = null;

                // When the camera permission is still missing, nothing more happens here; case 2
                // of onProfilePermissionResult makes the same listener call after the grant.
                if (PermissionHelper.verifiyCameraPermission(getActivity())) {
                    if (mListener != null) {
                        // The flag is set before the hand-off so the resume that follows returning
                        // from the camera does not reload and drop mUser.
                        mAddNewPhotoClicked = true;
                        mListener.onProfileTakePicture(ImageHelper.getOutputMediaFileUri(mContext),
                                true);
                    }
                }
            }
        };

        takePhotoLa.setOnClickListener(photoClickListener);

        // Add action to choose photo
        View.OnClickListener choosePhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPictureDialog != null)
                    mPictureDialog.dismiss();

                ImageHelper.mCurrentPhotoPath = null;

                if (PermissionHelper.verifyStoragePermissions(getActivity())) {
                    if (mListener != null) {
                        mAddNewPhotoClicked = true;
                        // A null URI with isCamera false asks the host to open a picker instead of
                        // the camera.
                        mListener.onProfileTakePicture(null, false);
                    }
                }

            }
        };

        // Add action to edit photo
        View.OnClickListener editPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPictureDialog != null)
                    mPictureDialog.dismiss();

                // Opens the full-screen viewer at the photo currently shown in the pager.
                if (isOwnProfile && mListener != null) {
                    mListener.onProfileOpenPhotoInFullScreen(mUser, mViewPager.getCurrentItem(), mIsOpenFromDrawer);
                }
            }
        };


        choosePhotoLa.setOnClickListener(choosePhotoClickListener);
        editPhotoLa.setOnClickListener(editPhotoClickListener);

        // Change visibility of layout depending if list is empty
        if ((mPhotoURLs == null) || (mPhotoURLs.isEmpty())) {
            editPhotoLa.setVisibility(View.GONE);
        } else {
            editPhotoLa.setVisibility(View.VISIBLE);
        }

        // Add action to record voice
        View.OnClickListener recordClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPictureDialog != null)
                    mPictureDialog.dismiss();

                // Create helper
                if (mRecordDialogHelper == null)
                    mRecordDialogHelper = new RecordDialogHelper(ProfileFragment.this, ProfileFragment.this);

                // Request code 4 links to case 4 of onProfilePermissionResult, which opens the
                // record dialog after the grant or shows a toast when permission is denied.
                if ((mRecordDialogHelper != null) && (PermissionHelper.verifiyRecordAudioPermission(getActivity(), 4))) {
                    // Start record dialog
                    showRecordAudioDialog();
                }

            }
        };

        View.OnClickListener recordDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPictureDialog != null)
                    mPictureDialog.dismiss();

                // Create helper
                if (mRecordDialogHelper == null)
                    mRecordDialogHelper = new RecordDialogHelper(ProfileFragment.this, ProfileFragment.this);

                // After a confirmed deletion the helper calls back into audioRecordDeleted.
                mRecordDialogHelper.showAudioDeleteDialog(mContext);
            }
        };

        // Add click listeners
        recordVoiceLa.setOnClickListener(recordClickListener);


        // If there is no audio file uploaded, hide button
        if (TeldeZoApplication.getActiveUser() == null || (StringUtils.isEmpty(TeldeZoApplication.getActiveUser().getRecordFileName()))) {
            recordDeleteVoiceLa.setVisibility(View.GONE);
        } else {
            recordDeleteVoiceLa.setVisibility(View.VISIBLE);

            // Add click listeners
            recordDeleteVoiceLa.setOnClickListener(recordDeleteClickListener);

        }


        // Create dialog

        mPictureDialog = dialogBuilder.create();
        mPictureDialog.show();
    }

    /**
     * Requires mRecordDialogHelper to be set; both callers, the record option and permission case
     * 4, run only after the record option has created it. The name pattern carries milliseconds,
     * so two recordings started in the same second still get distinct names. The file goes into
     * the activity's external cache directory.
     */
    private void showRecordAudioDialog() {
        // Create filename
        mShowRecordAudioShown = true;

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        mRecordAudioFileName = "3GPP_" + timeStamp + "_.3gp";
        mRecordFilePath = getSuperActivity().getExternalCacheDir().getAbsolutePath();
        mRecordFilePath = mRecordFilePath + "/" + mRecordAudioFileName;

        mRecordDialogHelper.showAudioMessageDialog(mContext, mRecordFilePath, mRecordAudioFileName);
    }

    /**
     * Reload logic sits in onResumeFragment so it can also be triggered from outside onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check resume fragment
        onResumeFragment();
    }

    /**
     * Clears mUser before a reload, so handlers that check it treat the profile as not loaded until
     * the new response arrives. A skipped reload keeps the loaded user.
     */
    public void onResumeFragment() {

        // Skip reloading if another fragment is active or a photo is being added
        String activeFragment = getActiveFragmentTag();

        // && binds tighter than ||, so the reload is skipped when another fragment's tag is active
        // or when a photo hand-off is pending. For example, an active tag of
        // "ProfileEditHobbiesFragment" skips, while an empty tag or ProfileFragment.TAG reloads
        // unless mAddNewPhotoClicked is true.
        if ((!StringUtils.isEmpty(activeFragment)) && (!activeFragment.equals(ProfileFragment.TAG)) || mAddNewPhotoClicked) {
            // Reset external intent variable
            mAddNewPhotoClicked = false;
        } else {
            mUser = null;

            // Add global layout listener
            addGlobalLayoutListener();

            // Load user profile data or update it
            tryLoadingUserData();

            // Set init launch false
            mIsInitLaunch = false;
        }

    }

    /**
     * The player is released when the fragment stops, so playback does not continue off screen.
     */
    @Override
    public void onStop() {
        super.onStop();


        // Close media player if music is played; the next play builds a new helper
        if (mRecordMediaPlayerHelper != null) {
            mRecordMediaPlayerHelper.releaseMediaPlayer();
            mRecordMediaPlayerHelper = null;
        }

        // Inform listener if profile has been opened from drawer
        if ((mListener != null) && (mIsOpenFromDrawer)) {
            mListener.onProfileOnStopCalled(true);
        }
    }

    /**
     * The adapter reference is dropped here; fillFieldsWithUserData builds a new one if data
     * arrives later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release references
        mLayoutManager = null;
        mProfilePagerAdapter = null;

        // Destroy record audio dialog
        if (mShowRecordAudioShown) {
            if (mRecordDialogHelper != null)
                mRecordDialogHelper.onDestroy();
        }

    }

    /**
     * Reloading picks up the new recording from the server; mUser is not cleared first, so the old
     * data stays until the response arrives.
     */
    @Override
    public void audioUploadSucces(String audioUrl) {
        // Refresh view if user has uploaded or deleted record
        tryLoadingUserData();
    }

    @Override
    public void audioUploadError() {
        // No functionality

    }

    @Override
    public void audioUploadCanceld() {
        // No functionality
    }

    /**
     * Only the cached active user is changed: name and type are set to null and the user is stored
     * again. The tint is cleared, but the speaker icon and mUser keep their values until the next
     * getClubUser response.
     */
    @Override
    public void audioRecordDeleted() {
        // Remove record file from active user
        User user = TeldeZoApplication.getActiveUser();

        // Set parameters to null
        if (user != null) {
            user.setRecordFileName(null);
            user.setRecordFileType(null);


            // Update record file name and type
            TeldeZoApplication.updateActiveUser(user);

            // Reset view
            mPlayVoiceImageButton.clearColorFilter();
        }
    }

    /**
     * Called by the host activity with the system's permission result. Request codes: 1 storage
     * opens the picker, 2 camera opens the camera, 4 record opens the record dialog, 5 play starts
     * playback. Empty result arrays from a cancelled request do nothing, and only the first result
     * is checked.
     */
    public void onProfilePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.

        if (grantResults != null && grantResults.length > 0) {
            switch (requestCode) {
                case 1: {
                    // Storage permission
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (mListener != null) {
                            mListener.onProfileTakePicture(null, false);
                        }

                    }
                    return;
                }
                case 2: {
                    // Camera permission
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (mListener != null) {
                            mListener.onProfileTakePicture(ImageHelper.getOutputMediaFileUri(mContext),
                                    true);
                        }
                    }
                }
                break;
                case 4: {
                    // Record audio permission
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // Start record dialog
                        showRecordAudioDialog();

                    } else {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_voice_record_permission_failed), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 5: {
                    // Play sound permission
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // Play audio file
                        playUserAudioFile();

                    } else {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_voice_play_record_permission_failed), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * The offline branch also requires the fragment to be attached, so a detached fragment goes to
     * the request branch. Offline and attached, it shows an indefinite snackbar with a retry
     * action and the photo placeholder; online, it requests the user and dismisses any snackbar.
     */
    private void tryLoadingUserData() {
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));

            // Show placeholder
            showPlaceHolder();
        } else {
            // Get club user
            getClubUser();

            // Hide snackbar
            showSnackBar(false, null);
        }
    }

    /**
     * Request type 1 is the only value this fragment sends to checkMsgStatus; the wink flag passes
     * through unchanged to the message dialog.
     */
    private void checkIfMessagesAvailable(final boolean isWinkRequest) {
        // If no network is available, open dialog
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        } else {
            // Check availability of message/request
            checkMsgStatus(1, isWinkRequest);
        }
    }

    /**
     * Public entry point for the message and wink buttons; it does nothing until a user is loaded,
     * because the dialog needs mUser.
     */
    public void showSendMessageDialog(boolean isWinkRequest) {
        if (mUser != null) {
            checkIfMessagesAvailable(isWinkRequest);
        }
    }

    private void closeKeyBoard(EditText view) {
        InputMethodManager imm = (InputMethodManager) getSuperActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isOwnProfile() {
        return isOwnProfile;
    }

    /**
     * mLayoutListenerAdded blocks a second registration while one listener is still pending, and
     * onPause clears it so every resume can register a fresh one. The listener removes itself on
     * its first call, using the newer removal method from Jelly Bean on and the deprecated name
     * before.
     */
    private void addGlobalLayoutListener() {
        if ((mCoordinatorLayout != null) && (!mLayoutListenerAdded)) {
            mLayoutListenerAdded = true;

            // Listener
            mCoordinatorLayout.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Wait until layout has been loaded
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // Remove listener after the first layout pass
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mCoordinatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mCoordinatorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // Update height of lines
                            updateLineHeights();

                            // Set flag
                            mLayoutListenerAdded = true;
                        }

                    });
        }

    }

    /**
     * Each side line gets the current height of its content layout at mLineWidth wide; before the
     * first layout these heights are 0. The hobby line is set here only when a loaded user has no
     * hobbies; with hobbies, the HobbyView callback sizes it, and while mUser is null it is left
     * unchanged.
     */
    private void updateLineHeights() {
        if ((mLineLocationView != null) && (mLineHobbiesView != null) && (mLineAboutMeView != null) && (mLineLanguageView != null)) {
            // Get heights of the content layouts
            int heightLocationLayout = mLineLocationLayout.getHeight();
            int heightHobbiesLayout = mLineHobbiesLayout.getHeight();
            int heightAboutmelayout = mLineAboutMeLayout.getHeight();
            int heightLanguagelayout = mLineLanguageLayout.getHeight();

            mLineLocationView.setLayoutParams(new LinearLayout.LayoutParams(mLineWidth, heightLocationLayout));

            mLineAboutMeView.setLayoutParams(new LinearLayout.LayoutParams(mLineWidth, heightAboutmelayout));

            mLineLanguageView.setLayoutParams(new LinearLayout.LayoutParams(mLineWidth, heightLanguagelayout));


            if ((mUser != null) && ((mUser.getHobbies() == null) || ((mUser.getHobbies() != null) && (mUser.getHobbies().isEmpty())))) {
                mLineHobbiesView.setLayoutParams(new LinearLayout.LayoutParams(mLineWidth, heightHobbiesLayout));
            }
        }
    }

    /**
     * Clearing the flag lets the next onResumeFragment register a new layout listener.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Reset flag so that line height can be updated
        mLayoutListenerAdded = false;
    }

    /**
     * menu.clear() removes items inflated before, so only this fragment's profile menu is shown.
     * Block and report are hidden on the own profile.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);

        // Save menu
        mMenu = menu;

        // Get report item
        mReportItem = mMenu.findItem(R.id.action_settings_report);
        mBlockItem = mMenu.findItem(R.id.action_settings_block);


        // If profile is from own user, deactivate block and report option
        mReportItem.setVisible(!isOwnProfile);
        mBlockItem.setVisible(!isOwnProfile);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each case returns the result of super after acting; the up arrow goes back only on other
     * users' profiles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:

                // Back only if profile belongs to other user
                if (!isOwnProfile) {
                    // Back action
                    getSuperActivity().onBackPressed();
                }
                break;

            case R.id.action_settings_block:
                if (mUser != null)
                    mDialogHelper.showBlockDialog(mContext, mUser.getIdUser());
                break;

            case R.id.action_settings_report:
                // Report message dialog
                if (mUser != null)
                    mDialogHelper.showReportDialog(mContext, mUser.getIdUser());
                break;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Each visible call builds a new indefinite snackbar whose action calls tryLoadingUserData
     * again. Hiding dismisses only the last snackbar and only while it is shown. Nothing happens
     * when the fragment is detached.
     */
    private void showSnackBar(boolean isVisible, String textToShow) {
        if (isAdded()) {
            // Show snackbar
            if (isVisible) {
                mSnackbar = Snackbar.make(mCoordinatorLayout, textToShow, Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tryLoadingUserData();
                            }
                        });

                mSnackbar.show();
            } else {
                if (!isVisible && mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
            }
        }

    }

    /**
     * The isAdded guard keeps late network callbacks from touching the view of a detached
     * fragment.
     */
    private void setProgressBarVisibility(boolean isVisible) {
        if (isAdded()) {
            if (isVisible) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Asks the server whether a request of the given type is available for this profile's user. A
     * Request response with an id above 0 opens the message dialog with that id; any other
     * response opens it with -1. The dialog opens only while resumed and attached, and the
     * progress bar is hidden in every response case.
     */
    private void checkMsgStatus(final int idDefinedRequest, final boolean isWinkRequest) {

        // Set response listener
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object response) {
                // Check if activity is paused
                if ((!getSuperActivity().isPaused()) && isAdded()) {
                    // Check result
                    if (response instanceof Request) {
                        Request req = (Request) response;

                        // Check id
                        if ((req != null) && (req.getIdRequest() > 0)) {
                            // Check result
                            if (mListener != null) {
                                mListener.onProfileOpenMessageDialog(mUser, req.getIdRequest(), idDefinedRequest, isWinkRequest);
                            }

                        } else {
                            if (mListener != null) {
                                mListener.onProfileOpenMessageDialog(mUser, -1, idDefinedRequest, isWinkRequest);
                            }
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onProfileOpenMessageDialog(mUser, -1, idDefinedRequest, isWinkRequest);
                        }
                    }
                }

                // Close progressbar
                setProgressBarVisibility(false);
            }


            // A functional error is handled only when a MessageWS is present; then the loading
            // dialog is hidden, an error dialog shown and the progress bar closed.
            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                // Activity has been paused, do nothing
                if ((!getSuperActivity().isPaused()) && (messageWS != null) && (isAdded())) {
                    // Hide WS loading icon
                    hideWSLoadingDialog();

                    // Show error
                    getSuperActivity().showDialog(getString(R.string.error_request_message_chat_send));

                    // Close progressbar
                    setProgressBarVisibility(false);
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                // Activity has been paused, do nothing
                if ((!getSuperActivity().isPaused()) && (isAdded())) {
                    // Hide WS loading icon
                    hideWSLoadingDialog();

                    // Show error
                    getSuperActivity().showDialog(getString(R.string.error_webservice_not_available));

                    // Close progressbar
                    setProgressBarVisibility(false);
                }

            }
        };

        // Call message status
        RequestManager.getInstance().checkRequestAvailable(TeldeZoApplication.getClubId(), mUserId, idDefinedRequest, response);

        // Show progressbar
        setProgressBarVisibility(true);
    }

    /**
     * Sends the device position from the application's stored latitude and longitude along with
     * the user id and club id.
     */
    private void getClubUser() {
        // Set response listener
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object response) {
                // Check if activity is paused
                if ((!getSuperActivity().isPaused()) && (response instanceof User) && (isAdded())) {
                    // Save user
                    mUser = (User) response;

                    // Check if data available
                    if (mUser != null) {

                        // Becomes true when the main photo URL changes between the cached active
                        // user and the response.
                        boolean mainPhotoRenewed = false;

                        // Update favourite
                        updateFavouriteButton();

                        // Check if user is own user
                        if (mUser.getIdUser() == TeldeZoApplication.getActiveUserId()) {
                            // Check photo url
                            String mainPhotoUrl = null;

                            // Check if main photo is available
                            Photo photo = TeldeZoApplication.getActiveUser().getMainPhoto();

                            // Copy main photo url if available
                            if (photo != null) {
                                mainPhotoUrl = photo.getPhotoUrl();
                            }

                            String newMainPhotoUrl = null;

                            // Check if main photo is available
                            Photo newMainPhoto = mUser.getMainPhoto();

                            // Copy main photo url if available
                            if (newMainPhoto != null) {
                                newMainPhotoUrl = newMainPhoto.getPhotoUrl();
                            }

                            // Check if main photo needs to be renewed
                            if (
                                    (StringUtils.isEmpty(mainPhotoUrl) && !StringUtils.isEmpty(newMainPhotoUrl))
                                            || ((!StringUtils.isEmpty(mainPhotoUrl) && StringUtils.isEmpty(newMainPhotoUrl)))
                                            || ((!StringUtils.isEmpty(mainPhotoUrl) && !StringUtils.isEmpty(newMainPhotoUrl) && !mainPhotoUrl.equals(newMainPhotoUrl)))) {
                                mainPhotoRenewed = true;
                            }


                            // Validate location
                            boolean trackOwnLocationShared = TeldeZoApplication.trackOwnLoction();

                            // Update active user
                            TeldeZoApplication.setActiveUser(mUser, null, null);

                            // Check whether location sharing has changed
                            boolean trackOwnLocationShared_New = TeldeZoApplication.trackOwnLoction();

                            // Update location if required
                            if ((trackOwnLocationShared != trackOwnLocationShared_New) && (mListener != null)) {
                                mListener.onProfileTrackingOwnLocationUpdated(trackOwnLocationShared_New);
                            }

                            // Show icon if location tracking is shared
                            if (TeldeZoApplication.trackOwnLoction()) {
                                Drawable img = getContext().getResources().getDrawable(R.drawable.ic_gps_fixed_black);
                                img.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
                                // The GPS icon is 80 percent of the location text's line height;
                                // with a line height of 50 it becomes round(40.0) = 40 pixels,
                                // with 10 pixels of padding.
                                int pixelDrawableSize = (int) Math.round((mLocationView.getLineHeight()) * 0.8);
                                img.setBounds(0, 0, pixelDrawableSize, pixelDrawableSize);
                                mLocationView.setCompoundDrawables(img, null, null, null);
                                mLocationView.setCompoundDrawablePadding(pixelDrawableSize / 4);
                            } else {
                                mLocationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                        }

                        // Get audio file name
                        String audioFile = mUser.getRecordFileName();

                        // An available recording shows the speaker icon tinted primary2, the same
                        // tint the touch listener restores; without one the muted icon is shown.
                        if (!StringUtils.isEmpty(audioFile)) {
                            mPlayVoiceImageButton.setImageResource(R.drawable.ic_volume_up_white_big);
                            mPlayVoiceImageButton.setColorFilter(getResources().getColor(R.color.colorPrimary2), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            mPlayVoiceImageButton.setImageResource(R.drawable.ic_volume_off_white);
                        }

                        // Fill fields
                        fillFieldsWithUserData(mUser);

                        // If main photo has been renewed, inform listener
                        if (mainPhotoRenewed) {
                            // The listener is told about a new main photo only after the fields
                            // have been filled.
                            mListener.onProfileUserRenewed();
                        }

                    } else {
                        showPlaceHolder();
                    }
                }

                // Close progressbar
                setProgressBarVisibility(false);
            }

            // Both error paths show a retry snackbar and keep the placeholder visible when no
            // photos have been loaded.
            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                // Activity has been paused, do nothing
                if ((!getSuperActivity().isPaused()) && (isAdded())) {
                    // Hide WS loading icon
                    hideWSLoadingDialog();

                    // Show snackbar
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));

                    // Close progressbar
                    setProgressBarVisibility(false);

                    // Show placeholder
                    showPlaceHolder();
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                // Activity has been paused, do nothing
                if ((!getSuperActivity().isPaused()) && (isAdded())) {
                    // Hide WS loading icon
                    hideWSLoadingDialog();

                    // Show snackbar
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));

                    // Close progressbar
                    setProgressBarVisibility(false);

                    // Show placeholder
                    showPlaceHolder();
                }
            }
        };

        // Request user data
        RequestManager.getInstance().getUserClub(mUserId, TeldeZoApplication.getClubId(), TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng, response);

        // Show progressbar
        setProgressBarVisibility(true);
    }

    /**
     * Only ever shows the placeholder, and only when no photo URLs are loaded, so photos from an
     * earlier load stay visible; fillFieldsWithUserData is what hides it.
     */
    private void showPlaceHolder() {
        // Check if no photos are available
        if ((mPhotoURLs == null) || (mPhotoURLs.isEmpty())) {
            // Set visibility of placeholder
            mPhotoPlaceHolderIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a successful report the profile is left with a back press, whether or not a toast was
     * shown.
     */
    @Override
    public void reportMessageSuccess(boolean showNotification) {
        if ((!getSuperActivity().isPaused()) && (isAdded())) {
            if (showNotification) {
                // Show success
                Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_report_success_feedback), Toast.LENGTH_SHORT).show();
            }

            // Go back

            getSuperActivity().onBackPressed();

        }
    }

    @Override
    public void reportMessageError(boolean showNotification) {
        // Activity has been paused, do nothing
        if ((!getSuperActivity().isPaused()) && (isAdded())) {
            if (showNotification) {

                Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_report_error_feedback), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After a successful block the profile is left the same way as after a report.
     */
    @Override
    public void blockMessageSuccess(boolean showNotification) {
        if ((!getSuperActivity().isPaused()) && (isAdded())) {
            if (showNotification) {

                // Show success
                Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_block_success_feedback), Toast.LENGTH_SHORT).show();
            }

            // Go back
            getSuperActivity().onBackPressed();


        }
    }

    @Override
    public void blockMessageError(boolean showNotification) {
        // Activity has been paused, do nothing
        if ((!getSuperActivity().isPaused()) && (isAdded())) {
            if (showNotification) {

                Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_block_error_feedback), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A host that does not implement the listener fails right away with a ClassCastException
     * instead of later at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (ProfileFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfileFragmentListener");
        }

    }

    /**
     * Called only with mUser, so user and mUser refer to the same object here. Every call rebuilds
     * the photo list and resets each text, so repeated loads do not leave stale values.
     */
    private void fillFieldsWithUserData(final User user) {
        // Show online status of other users
        if (!isOwnProfile) {
            // Define text
            if (mUser.isUserOnline()) {
                mOnlineIndicatorView.setVisibility(View.VISIBLE);
                mOnlineTextView.setText(getString(R.string.profile_online));
                mOnlineTextView.setVisibility(View.VISIBLE);
                mLastActiveTextView.setVisibility(View.GONE);
            } else {
                mOnlineIndicatorView.setVisibility(View.GONE);
                mOnlineTextView.setVisibility(View.GONE);
                mLastActiveTextView.setVisibility(View.VISIBLE);
                // The last-active wording is built by the user model and inserted into the
                // formatted string.
                mLastActiveTextView.setText(String.format(getString(R.string.profile_last_active), mUser.getLastActiveText(mContext)));
            }
        }


        // Set available city and location
        user.getLocationNameAsync(mContext, new LocationApiInterface() {

            @Override
            public void onLocationApiLocationNameReceived(String locationName) {


                // Check if name has been received
                if (!StringUtils.isEmpty(locationName)) {
                    mLocationView.setText(locationName);
                } else {
                    mLocationView.setText(R.string.profile_location_no_information);
                }
            }
        }, true, isOwnProfile);

        // Get user name
        String name = user.getName();
        String age = user.getAge();

        // The title stays at the app name when the name is empty, and the age is ignored without a
        // name; a name "N" with age "30" gives "N, 30".
        if (!StringUtils.isEmpty(name)) {
            if (!StringUtils.isEmpty(age))
                name = name + ", " + age;

            mToolbar.setTitle(name);
        }

        // Set individual data
        List<Photo> photoList = user.getPhotos();

        if (mPhotoURLs == null)
            mPhotoURLs = new ArrayList<>();

        // Clear URLS
        mPhotoURLs.clear();


        if ((photoList != null) && (!photoList.isEmpty())) {
            // Collect photo urls
            List<String> newList = new ArrayList<String>();

            for (Photo photo : photoList) {

                // A photo is kept only when it has both a URL and a file type and ImageHelper
                // returns a non-empty 450-size URL; entries that fail these checks are skipped.
                if ((photo != null) && (!StringUtils.isEmpty(photo.getPhotoUrl())) && (!StringUtils.isEmpty(photo.getFileType()))) {
                    // Get big url
                    String photo450Url = ImageHelper.getPhotoUrl(mContext, photo.getPhotoUrl(), photo.getFileType(), 450);

                    if (!StringUtils.isEmpty(photo450Url)) {
                        newList.add(photo450Url);
                    }
                }
            }

            if ((newList != null) && (!newList.isEmpty())) {
                mPhotoURLs.addAll(newList);
            }
        }

        // Show data
        if (mProfilePagerAdapter == null) {
            mProfilePagerAdapter = new ProfilePagerAdapter(mContext);
            mViewPager.setAdapter(mProfilePagerAdapter);
        }


        // Check visibility of placeHolder
        if ((mPhotoURLs != null) && (!mPhotoURLs.isEmpty())) {
            mPhotoPlaceHolderIv.setVisibility(View.GONE);
        } else {
            mPhotoPlaceHolderIv.setVisibility(View.VISIBLE);
        }

        // Inform that dataset has been changed
        mProfilePagerAdapter.notifyDataSetChanged();

        // Fill textviews with user data
        if (!StringUtils.isEmpty(user.getDescription())) {
            String description = "\"" + user.getDescription() + "\"";
            mAboutMeDescriptionView.setText(description);

            // Italic
            mAboutMeDescriptionView.setTypeface(null, Typeface.ITALIC);
        } else {

            if (isOwnProfile) {
                mAboutMeDescriptionView.setText(getString(R.string.profile_aboutme_description));
            } else {
                mAboutMeDescriptionView.setText(getString(R.string.profile_aboutme_description_missing));
            }

            // Normal
            mAboutMeDescriptionView.setTypeface(null, Typeface.NORMAL);
        }

        // Gender
        if (!StringUtils.isEmpty(user.getGender())) {
            // The match is exact and case-sensitive; any value other than "Male" or "Female" shows
            // the no-answer text.
            if (user.getGender().equals("Male")) {
                mGenderView.setText(getString(R.string.profile_gender_male));
            } else if (user.getGender().equals("Female")) {
                mGenderView.setText(getString(R.string.profile_gender_female));
            } else {
                mGenderView.setText(getString(R.string.profile_no_answer));
            }
        } else {
            mGenderView.setText(getString(R.string.profile_no_answer));
        }

        // Fitness level
        mAboutMeFitnessLevelView.setText(AttributeConverter.getNameFitnessLevel(mContext, user.getFitnessLevel()));
        mAboutMeSmokingView.setText(AttributeConverter.getNameSmoking(mContext, user.getSmoking()));
        mAboutMeDrinkingView.setText(AttributeConverter.getNameDrinking(mContext, user.getDrinking()));
        mAboutMeReasonView.setText(AttributeConverter.getNameReason(mContext, user.getReason()));

        // Hobbies
        if ((user.getHobbies() != null) && (!user.getHobbies().isEmpty())) {


            // Show hobbygrid
            mHobbyTitleLayout.setVisibility(View.VISIBLE);
            mLineHobbiesLayout.setVisibility(View.VISIBLE);
            mHobbyView.setHobbies(user.getHobbies());
            if (!isOwnProfile) {
                mNoHobbiesView.setVisibility(View.GONE);
            } else {
                mNoHobbiesViewOwn.setVisibility(View.GONE);
            }

        } else {
            // Clear hobby grid
            mHobbyView.setHobbies(null);
            if (!isOwnProfile) {
                mNoHobbiesView.setVisibility(View.VISIBLE);
            } else {
                mNoHobbiesViewOwn.setVisibility(View.VISIBLE);
            }


        }

        // Languages
        List<Language> languages = user.getLanguages();

        // Entries without a name or without a level text are skipped, and the remaining ones are
        // joined with ", ". If every entry is skipped, the no-answer text is shown as for an empty
        // list.
        if ((languages != null) && (!languages.isEmpty())) {
            // Prepare text
            StringBuilder builder = new StringBuilder();

            // Create text
            for (int i = 0; i < languages.size(); i++) {
                Language language = languages.get(i);

                if ((language == null) || StringUtils.isEmpty(language.getLanguageName())) {
                    continue;
                }

                // Get level
                String level = AttributeConverter.getLanguageLevel(mContext, language.getLanguageLevel());

                if (StringUtils.isEmpty(level)) {
                    continue;
                }

                // Format text
                String lanText = String.format(getString(R.string.profile_language_text), language.getLanguageName(), level);

                // Append text to builder
                if (builder.toString().isEmpty()) {
                    builder.append(lanText);
                } else if (!StringUtils.isEmpty(builder.toString())) {
                    builder.append(", ");
                    builder.append(lanText);
                }
            }

            if (!StringUtils.isEmpty(builder.toString())) {
                // Show info
                mLanguagesView.setText(builder.toString());
            } else {
                mLanguagesView.setText(getString(R.string.profile_no_answer));
            }
        } else {
            mLanguagesView.setText(getString(R.string.profile_no_answer));
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // Pager adapter for the profile photos
    class ProfilePagerAdapter extends PagerAdapter {

        /**
         * Shadows the fragment's mContext; the constructor receives the application context.
         */
        Context mContext;
        LayoutInflater mLayoutInflater;

        public ProfilePagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemPosition(Object object) {
            // Recreate all pages when the data set changes
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The count is read live from the fragment's list, which fillFieldsWithUserData clears
            // and refills before calling notifyDataSetChanged.
            return mPhotoURLs == null ? 0 : mPhotoURLs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This cast and the one in destroyItem require the root of the item layout to be a
            // LinearLayout.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.item_profile_viewpager, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.item_profile_imageview);

            // The captured position is the page index passed to the full-screen viewer.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onProfileOpenPhotoInFullScreen(mUser, position, mIsOpenFromDrawer);
                    }
                }
            });

            // Load image
            Glide.with(mContext).load(mPhotoURLs.get(position)).into(imageView);

            // Add view
            container.addView(itemView);


            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

    }

    /**
     * param1 is the user id, stored under the same keys that onCreate reads.
     */
    public static ProfileFragment newInstance(int param1, boolean initLaunch, boolean isOpenFromDrawer) {
        ProfileFragment myFragment = new ProfileFragment();

        Bundle args = new Bundle();

        args.putInt("bundle.key.userid", param1);
        args.putBoolean("bundle.key.init.launch", initLaunch);
        args.putBoolean("bundle.key.user.open.from.drawer", isOpenFromDrawer);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * On each toggle the menu icon shrinks to 0.2 scale in 50 ms, then grows back in 150 ms. The
     * icon and colours are swapped at the start of the grow step, when the icon is smallest. The
     * overshoot interpolator with tension 2 applies to all four animators, and the menu runs the
     * set each time it toggles.
     */
    private void createCustomAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(mMessageFloatingMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(mMessageFloatingMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(mMessageFloatingMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(mMessageFloatingMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                boolean isOpened = mMessageFloatingMenu.isOpened();
                mMessageFloatingMenu.getMenuIconView().setImageResource(isOpened
                        ? R.drawable.ic_message_white : R.drawable.ic_clear_black);
                mMessageFloatingMenu.setMenuButtonColorNormal(isOpened
                        ? mColorBlueNormal : mColorDefaultNormal);
                mMessageFloatingMenu.setMenuButtonColorPressed(isOpened
                        ? mColorBluePressed : mColorDefaultPressed);
                mMessageFloatingMenu.setMenuButtonColorRipple(isOpened
                        ? mColorBlueRipple : mColorDefaultRipple);
                mCoverViewFloating.setVisibility(isOpened ? View.GONE : View.VISIBLE);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        mMessageFloatingMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Favourite state 1 shows the filled heart and its label; any other value shows the outlined
     * heart and the other label.
     */
    private void updateFavouriteButton() {
        if ((mUser != null) && (mFavouriteActionButton != null)) {
            if (mUser.getIsFavourite() == 1) {
                mFavouriteActionButton.setImageResource(R.drawable.ic_favorite_white);
                mFavouriteActionButton.setLabelText(getResources().getString(R.string.message_fragment_message_option4_2));
            } else {
                mFavouriteActionButton.setImageResource(R.drawable.ic_favorite_border_white);
                mFavouriteActionButton.setLabelText(getResources().getString(R.string.message_fragment_message_option4_1));
            }

        }

    }

    /**
     * Offline, a snackbar is shown and the menu closed without a request. Online, the new state is
     * stored in mUser only when a MessageWS with status 200 arrives while mUser is set, and the
     * button is refreshed from it. Other results show an add or remove error that matches the
     * requested direction. Every attached path closes the progress bar and the menu.
     */
    private void updateFavourites(int uid, final boolean isFavourite) {
        // Check if network is available
        if (RequestManager.getInstance().isNetworkOnline()) {
            // Get response
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object response) {
                    // Activity has not been paused
                    if (!getSuperActivity().isPaused() && isAdded() && response instanceof MessageWS) {

                        MessageWS msg = (MessageWS) response;

                        if ((msg != null) && (msg.getStatus() == 200) && (mUser != null)) {
                            if (isFavourite) {
                                Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_added_succesfull), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_delete_succesfull), Toast.LENGTH_SHORT).show();
                            }


                            mUser.setIsFavourite(isFavourite ? 1 : 0);

                            // Update button
                            updateFavouriteButton();
                        } else {
                            if (isFavourite) {
                                Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_add_error), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_delete_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Close progressbar
                        setProgressBarVisibility(false);

                        // Close menu
                        mMessageFloatingMenu.close(true);

                    } else if (isAdded()) {

                        // Show error
                        getSuperActivity().showDialog(mContext.getResources().getString(R.string.error_standard_message));

                        // Close progressbar
                        setProgressBarVisibility(false);

                        // Close menu
                        mMessageFloatingMenu.close(true);
                    }

                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // Activity has not been paused
                    if (!getSuperActivity().isPaused() && isAdded() && messageWS != null) {

                        if (isFavourite) {
                            Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_add_error), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_delete_error), Toast.LENGTH_SHORT).show();
                        }


                        // Close progressbar
                        setProgressBarVisibility(false);

                        // Close menu
                        mMessageFloatingMenu.close(true);

                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    // Activity has not been paused
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        // Show error
                        getSuperActivity().showDialog(mContext.getResources().getString(R.string.error_webservice_not_available));

                        // Close progressbar
                        setProgressBarVisibility(false);

                        // Close menu
                        mMessageFloatingMenu.close(true);

                    }
                }
            };

            // Update favourite state
            RequestManager.getInstance().updateFavourite(uid, isFavourite, response);

            // Show progressbar
            setProgressBarVisibility(true);

        } else {

            // Show snackbar
            showSnackBar(true, mContext.getResources().getString(R.string.error_own_network_offline_dialog_text_snackbar));
            mMessageFloatingMenu.close(true);

        }

    }

    /**
     * This interface must be implemented by activities that contain this fragment to
     * allow an interaction in this fragment to be communicated to the activity.
     */
    public interface ProfileFragmentListener {
        /**
         * The camera path passes the URI from ImageHelper with isCamera true; the picker path
         * passes null and false.
         */
        void onProfileTakePicture(Uri uri, boolean isCamera);

        /**
         * Called from onStop only for a profile opened from the drawer, and always with true.
         */
        void onProfileOnStopCalled(boolean isEventScreen);

        /**
         * Called after fillFieldsWithUserData when the own user's main photo URL has changed.
         */
        void onProfileUserRenewed();

        /**
         * Receives the loaded user, the pager index to open and the drawer flag.
         */
        void onProfileOpenPhotoInFullScreen(User user, int position, boolean isOpenFromDrawer);

        /**
         * Receives the new tracking value, only after it has changed.
         */
        void onProfileTrackingOwnLocationUpdated(boolean trackOwnLocationShared);

        /**
         * idMessage is the server's request id, or -1 when none is available; idDefinedRequest is
         * the type sent to the server, which is 1 from this fragment.
         */
        void onProfileOpenMessageDialog(User user, int idMessage, int idDefinedRequest, boolean isWinkRequest);
    }

}
