/*
 * Shows a Google map of users in the default club, fetched from the web service, with one marker
 * per user who allows being shown on maps. A circle around the viewer's position is sized by the
 * range returned with the users, and a header text counts the results. onCreateView binds the
 * views and gets the map asynchronously; the first map-ready callback calls loadUsers, and
 * onResume plus a one-minute timer repeat the load until onPause cancels the timer. loadUsers uses
 * the volatile loading flag so only one getUserList request starts at a time, and the response
 * listener replaces old markers through removeAllMarkers and placeMarker. A privacy switch sends
 * the user's visibility through postPrivacy and flips itself back on failure. The hosting activity
 * must implement MapsFragmentListener to receive filter, profile and visibility events.
 */
package io.teldezo.android.fragments.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.helpers.PermissionHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Club;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.model.ws.results.UserList;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.views.MapWrapperLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State is split between view references bound in onCreateView and map data (markers, circle, user
 * list) filled only after the GoogleMap arrives in the async callback, which is why most map
 * operations first check mGoogleMap for null.
 */
public class MapsFragment extends AbstractFragment {

    /*********************
     * Static variables
     ********************/

    public static final String TAG = "MapsFragment";

    /*********************
     * Fields
     ********************/

    private MapsFragmentListener mListener;
    private DrawerLayout mDrawer;
    /**
     * Set by loadUsers before a request and cleared by each path that ends one; while it is true,
     * further loadUsers calls do nothing. It is volatile because both the timer thread and the
     * main thread read and write it.
     */
    private volatile boolean loading = false;
    private Context mContext;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private Timer mTimer;
    /**
     * Links each placed marker to the user it shows; the info window adapter and the response
     * handler look users up here, and removeAllMarkers keeps only the entry of the last clicked
     * marker.
     */
    private HashMap<Marker, User> mEventMarkerMap;
    private TimerTask mTimerTask;
    /**
     * Range circle around the viewer's position, created only once mMaxRange is positive and then
     * moved and resized by drawCircle.
     */
    private Circle mCircle;
    private Toolbar mToolbar;
    private List<User> mUserListOriginal;
    /**
     * Last marker the user tapped; it survives reloads so its info window stays open, and the
     * response handler skips placing a second marker for the same user.
     */
    private Marker mCurrentClickedMarker;
    private Club mClub;
    private Switch mVisibleOnMapsSwitch;
    private TextView mVisbileTv;
    private TextView mNotVisbileTv;
    /**
     * True until the map is first ready; onResume, the timer and onRefreshMaps reload only after
     * it turns false, so they never load before mGoogleMap exists.
     */
    private boolean mInitLoad = true;
    /**
     * Centre for the range circle, and the position whose marker ignores clicks; taken from the
     * stored app coordinates when own tracking is off, otherwise from location updates.
     */
    private LatLng mLastKnownLatLng;
    /**
     * Makes only the first location fix after each resume move the camera; onPause resets it.
     */
    private boolean mInitialCameraLoad = false;
    /**
     * Result count passed to the user list request; onCreate replaces this default with the
     * max_results_maps integer resource.
     */
    private int mOffset = 200;
    /**
     * Circle radius in metres: the first positive max range in the user list times 1000, so 25
     * becomes 25000. While it is 0, no circle is drawn.
     */
    private int mMaxRange = 0;
    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;
    private ImageView infoPhoto;
    private TextView infoName;
    private TextView onlineInfo;
    private TextView infoCompany;
    private LinearLayout rootLayout;
    private User mCurrentUserSelected;
    private TextView mMingleOverviewTv;
    private ProgressBar mLoadingProgressbar;
    private Snackbar mSnackbar;
    private boolean mTrackOwnLocation = true;
    /**
     * 1 when the active user is shown on the map, otherwise 0; setPrivacySwitch reads it from the
     * active user, and it drives the switch and the two status texts.
     */
    private int isVisibleOnMaps = 0;
    private ImageView mInfoImageView;
    // Set while the privacy switch is reset in code, so that no new request is sent
    private boolean mIgnorePrivacySwitchChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept so that resources and Glide can be used without holding
        // on to the activity.
        mContext = getActivity().getApplicationContext();
        mOffset = mContext.getResources().getInteger(R.integer.max_results_maps);

        mEventMarkerMap = new HashMap<Marker, User>();
        mClub = TeldeZoApplication.getDefaultClub();

        mTrackOwnLocation = TeldeZoApplication.trackOwnLoction();

        // When own tracking is off, the position comes from coordinates stored on the application
        // object. If they are not valid, a fixed point is used and written back, so other readers
        // of those fields see the same value.
        if(!mTrackOwnLocation){
            if(OneTimeLocationHelper.isValidLatLng(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng)) {
                mLastKnownLatLng = new LatLng(TeldeZoApplication.mUserLat , TeldeZoApplication.mUserLng);
            } else{
                // New York, Manhatten
                TeldeZoApplication.mUserLng = -74.0063889;
                TeldeZoApplication.mUserLat = 40.7141667;
                mLastKnownLatLng = new LatLng(TeldeZoApplication.mUserLat , TeldeZoApplication.mUserLng);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        // The fragment instance can outlive its view, so references to markers and the circle of
        // an earlier, destroyed map are dropped here.
        resetMarkers();

        // resetMarkers just set the lookup to null, and getInfoContents and getMarkerForUser read
        // it, so a fresh, empty one is created.
        mEventMarkerMap = new HashMap<Marker, User>();

        mToolbar = (Toolbar)view.findViewById(R.id.maps_toolbar);
        getSuperActivity().setSupportActionBar(mToolbar);

        mDrawer = (DrawerLayout)getSuperActivity().findViewById(R.id.drawer_layout);
        // The toggle ties the activity's drawer to this fragment's toolbar, which has just become
        // the action bar.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), mDrawer, mToolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();
        // Needed for onCreateOptionsMenu to inflate the maps menu with the filter action.
        setHasOptionsMenu(true);

        mToolbar.setLogo(ContextCompat.getDrawable(mContext,R.drawable.minglemap_logo_small));
        mToolbar.setTitle("");

        mMapView = (MapView) view.findViewById(R.id.mapView);
        mInfoImageView = (ImageView) view.findViewById(R.id.maps_info_view);
        mInfoImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        mInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getSuperActivity())
                        .setTitle(getString(R.string.maps_privacy_info_title))
                        .setMessage(R.string.maps_privacy_info_description)
                        .setPositiveButton(R.string.general_ok_normal, null)
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            }
        });
        mVisibleOnMapsSwitch = (Switch) view.findViewById(R.id.maps_switch_privacy);
        mVisbileTv = (TextView) view.findViewById(R.id.maps_switch_privacy_text_visible);
        mNotVisbileTv = (TextView) view.findViewById(R.id.maps_switch_privacy_text_notvisible);
        mMingleOverviewTv = (TextView) view.findViewById(R.id.maps_overview_textview);
        mLoadingProgressbar = (ProgressBar) view.findViewById(R.id.maps_overview_progressbar);
        // The switch is set from the active user before its listener is attached, so loading the
        // initial state cannot post a privacy change.
        setPrivacySwitch();
        mVisbileTv.setVisibility(isVisibleOnMaps == 1 ? View.VISIBLE : View.GONE);
        mNotVisbileTv.setVisibility(isVisibleOnMaps == 1 ? View.GONE : View.VISIBLE);

        // Only user taps reach postPrivacy; code that changes the switch sets
        // mIgnorePrivacySwitchChange around setChecked.
        mVisibleOnMapsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mIgnorePrivacySwitchChange) {
                    postPrivacy(isChecked ? 1 : 0);
                }
            }
        });
        mapWrapperLayout = (MapWrapperLayout) view.findViewById(R.id.mapView_root);
        // The MapView keeps its own state in a nested bundle, stored by onSaveInstanceState under
        // this same key.
        Bundle viewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null;

        if(mMapView != null &&  getSuperActivity() != null){
            // MapView needs its lifecycle forwarded: onCreate here, then onResume, onPause,
            // onDestroy, onLowMemory and onSaveInstanceState from the fragment's matching methods.
            mMapView.onCreate(viewSavedInstanceState);
            // Gets to GoogleMap from the MapView and does initialization stuff
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;

                    // The first ready callback starts the first load; clearing mInitLoad then
                    // allows reloads from onResume, the timer and onRefreshMaps.
                    if(mInitLoad){
                        mInitLoad = false;
                        loadUsers();
                    }

                    if(mTrackOwnLocation){
                        // The my-location layer and listener are enabled only if permission is
                        // already granted; otherwise onRequestPermissionsResult enables them
                        // later.
                        if (PermissionHelper.accessLocationEnabled(getSuperActivity())) {
                            mGoogleMap.setMyLocationEnabled(true);
                            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            setOnGeolocationListener();
                        }
                    } else if(!mTrackOwnLocation) {
                        mGoogleMap.setMyLocationEnabled(false);
                        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        CameraUpdate center=
                                CameraUpdateFactory.newLatLngZoom(mLastKnownLatLng,
                                        11);
                        drawCircle(mLastKnownLatLng);

                        if (mGoogleMap != null){
                            mGoogleMap.addMarker(new MarkerOptions().position(mLastKnownLatLng).title(getString(R.string.maps_my_location)));
                            mGoogleMap.animateCamera(center);
                        }
                    }

                    // Sets up the custom info window and the marker click handling; both need
                    // mGoogleMap, so this can only run inside the callback.
                    initMarkerWindows();
                    try {
                        // Any exception here is printed and otherwise ignored, so the map setup
                        // above stays in place.
                        MapsInitializer.initialize(getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A response that arrives while paused still clears the flag, but the error callbacks
        // clear it only while active, so it is reset here to keep reloads from being blocked for
        // good.
        loading = false;
        if (mMapView != null) {
            mMapView.onResume();
            // Before the first map-ready callback this is skipped; that callback does the first
            // load itself.
            if (!mInitLoad) {
                loadUsers();
            }
            // onPause cancels and discards both, and a cancelled Timer or TimerTask cannot be
            // scheduled again, so new ones are built here.
            if (mTimer == null) {
                mTimer = new Timer();
            }
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!mInitLoad) {
                            loadUsers();
                        }
                    }
                };
            }
            // Reloads every 60 000 ms after a first delay of the same length. The task runs on the
            // timer thread, which is why loadUsers is synchronized and its UI changes are posted
            // to the main looper.
            mTimer.schedule(mTimerTask, 1000 * 60, 1000 * 60);
        }
    }

    /**
     * Copies the active user's show-on-maps value into the switch and the two texts. With no
     * active user the previous isVisibleOnMaps is kept, and before the view is bound nothing
     * happens.
     */
    private void setPrivacySwitch(){
        if(mVisibleOnMapsSwitch!=null) {
            User activeUser = TeldeZoApplication.getActiveUser();

            if(activeUser!=null) {
                isVisibleOnMaps = activeUser.getShowOnMaps();
            }
            // Guard so that setChecked does not send the value back to the server through the
            // change listener.
            mIgnorePrivacySwitchChange = true;
            mVisibleOnMapsSwitch.setChecked(isVisibleOnMaps == 1);
            mIgnorePrivacySwitchChange = false;
            if (mVisbileTv != null && mNotVisbileTv != null) {
                mVisbileTv.setVisibility(isVisibleOnMaps == 1 ? View.VISIBLE : View.GONE);
                mNotVisbileTv.setVisibility(isVisibleOnMaps == 1 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Reloads users and resyncs the switch for the host; the reload is skipped until the map is
     * ready.
     */
    public void onRefreshMaps(){
        if (!mInitLoad) {
            loadUsers();
        }
        setPrivacySwitch();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next resume's first location fix will move the camera again.
        mInitialCameraLoad = false;
        mMapView.onPause();
        // Both timer and task are cancelled and nulled, which stops the periodic reload while the
        // fragment is not in front; onResume builds new ones.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mEventMarkerMap != null) {
            // Clearing the lookup releases its references to markers and users.
            mEventMarkerMap.clear();
            mEventMarkerMap = null;
        }
    }

    /**
     * Drops map-bound references so a new map view starts without stale markers, circle or list;
     * the caller must create mEventMarkerMap again before it is used.
     */
    private void resetMarkers(){
        mEventMarkerMap = null;
        mCircle = null;
        mUserListOriginal = null;
        mCurrentClickedMarker = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The MapView writes into a copy of outState, so its keys stay in a separate bundle that
        // onCreateView reads back under "mapViewSaveState".
        Bundle mapViewSaveState = new Bundle(outState);
        mMapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }


    /**
     * Each location update recentres the range circle and stores the fix in mLastKnownLatLng,
     * which getUserList uses for the circle and onMarkerClick compares against. The camera
     * animates to zoom 11 only on the first fix after each resume.
     */
    private void setOnGeolocationListener() {
        GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if(mGoogleMap!=null){
                    LatLng actualPositionMaps = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate center=
                            CameraUpdateFactory.newLatLngZoom(actualPositionMaps,
                                    11);
                    drawCircle(actualPositionMaps);

                    if(!mInitialCameraLoad){
                        mGoogleMap.animateCamera(center);
                        mInitialCameraLoad = true;
                    }
                    mLastKnownLatLng = actualPositionMaps;
                }
            }

        };
        mGoogleMap.setOnMyLocationChangeListener(myLocationChangeListener);
    }

    /**
     * The circle is created on first use; later calls move it and apply the current mMaxRange, so
     * a new range from a later response resizes it.
     */
    private void drawCircle(LatLng latLng){
        if(mCircle==null){
            addCircleCurrentLocation(latLng);
        } else{
            updatCircleCurrentLocation(latLng);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            case R.id.action_tune:
                // The filter action is only forwarded; the host opens the filter.
                if (mListener != null) {
                    mListener.onMapsFragmentOpenFilterClicked();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions,int[]grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 3 is handled, and only while the activity is not paused and the
        // fragment is attached; a granted fine or coarse location permission turns on the
        // my-location layer and listener.
        if(requestCode == 3 && !getSuperActivity().isPaused() && isAdded()){
            for(int i = 0; i < permissions.length; i++){
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if((permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    // If the map is not ready yet, nothing happens here, and onMapReady does the
                    // same setup once it finds the permission granted.
                    if (mGoogleMap != null){
                        mGoogleMap.setMyLocationEnabled(true);
                        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        setOnGeolocationListener();
                    }
                }
            }
        }
    }

    private void initMarkerWindows(){
        // The wrapper layout gets the map and 59 dp converted to pixels; the info window view
        // below is inflated once and reused for every marker.
        mapWrapperLayout.init(mGoogleMap, getPixelsFromDp(getActivity(), 59));
        infoWindow = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.view_maps_info_window, null);
        infoPhoto = (ImageView)infoWindow.findViewById(R.id.maps_profile_photo);
        infoName = (TextView)infoWindow.findViewById(R.id.maps_profile_name);
        onlineInfo = (TextView)infoWindow.findViewById(R.id.maps_profile_last_online);
        infoCompany = (TextView)infoWindow.findViewById(R.id.maps_profile_company);
        rootLayout = (LinearLayout) infoWindow.findViewById(R.id.maps_profile_root);
        // A touch on the info window photo opens the profile of the user whose window was built
        // last; returning false lets the touch go on to other handlers.
        infoPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mListener != null && mCurrentUserSelected != null) {
                    mListener.onMapsFragmentProfileClicked(mCurrentUserSelected.getIdUser());
                }
                return false;
            }
        });

        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the map's default window frame and leaves the inner content
                // to getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(final Marker marker) {

                if (marker != null && mEventMarkerMap != null) {
                    User user = mEventMarkerMap.get(marker);
                    if (user != null) {

                        mCurrentUserSelected = user;
                        String nameText = user.getName();
                        String ageText = user.getAge();
                        // The age follows the name after a comma, so a name with age 30 becomes
                        // "name, 30".
                        if (!StringUtils.isEmpty(ageText)) {
                            nameText = nameText + ", " + ageText;
                        }
                        String lastOnlineText = String.format(getString(R.string.maps_last_active), user.getLastActiveText(mContext));

                        // Place content
                        if (!StringUtils.isEmpty(nameText)) {
                            infoName.setText(nameText);
                        }
                        if (!StringUtils.isEmpty(lastOnlineText)) {
                            onlineInfo.setVisibility(View.VISIBLE);
                            onlineInfo.setText(lastOnlineText);
                        } else {
                            onlineInfo.setVisibility(View.GONE);
                        }
                        Photo photo = user.getMainPhoto();
                        // The placeholder goes in first, so the previous user's photo is not shown
                        // while the new one loads.
                        infoPhoto.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_face_black_full));

                        if (photo != null && !StringUtils.isEmpty(photo.getPhotoUrl()) && !StringUtils.isEmpty(photo.getFileType())) {
                            // ImageHelper builds the URL from the photo path, the file type and
                            // 125.
                            String photoUrl = ImageHelper.getPhotoUrl(mContext, photo.getPhotoUrl(), photo.getFileType(), 125);

                            if (!StringUtils.isEmpty(photoUrl)) {
                                // An info window is drawn once as a static image, so when Glide
                                // delivers the circle-cropped photo the open window is hidden and
                                // shown again to redraw it with the photo.
                                Glide.with(mContext)
                                        .load(photoUrl)
                                        .apply(RequestOptions.circleCropTransform())
                                        .into(new SimpleTarget<Drawable>() {
                                            @Override
                                            public void onResourceReady(Drawable bitmap, Transition<? super Drawable> transition) {
                                                if (bitmap != null) {

                                                    infoPhoto.setImageDrawable(bitmap);

                                                    if(marker != null) {
                                                        if (marker.isInfoWindowShown()) {
                                                            // Exceptions thrown while redrawing are ignored.
                                                            try {
                                                                marker.hideInfoWindow();
                                                                marker.showInfoWindow();
                                                            }catch (Exception ex){

                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                // The marker and view are registered with the wrapper layout before the view is
                // handed to the map.
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                return infoWindow;
            }
        });


        // Returning true consumes the click, so the map's default centring and info window give
        // way to the handling below.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(marker!=null) {
                    mCurrentClickedMarker = marker;
                    Projection projection = mGoogleMap.getProjection();

                    LatLng markerLocation = marker.getPosition();

                    // The camera move and the info window only happen when there is no last known
                    // position, or when the marker is not at it.
                    if (markerLocation != null && (mLastKnownLatLng == null || (markerLocation.longitude != mLastKnownLatLng.longitude || markerLocation.latitude != mLastKnownLatLng.latitude))) {

                        // The marker's screen point is moved 200 px up and converted back to a map
                        // position, so centring there leaves the marker below the middle with room
                        // for the window above it; a marker at y=800 centres the camera on the
                        // point at y=600. The move takes 300 ms.
                        Point mappoint = projection.toScreenLocation(markerLocation);
                        mappoint.set(mappoint.x, mappoint.y - 200);
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mGoogleMap.getProjection().fromScreenLocation(mappoint)), 300, null);

                        marker.showInfoWindow();
                    }
                }
                return true;
            }
        });
    }

    /*
        Convert dp to pixels
     */
    public static int getPixelsFromDp(Context context, float dp) {
        // Multiplies by display density and adds 0.5 before the int cast to round to the nearest
        // pixel; 59 dp at density 2.75 gives 162.25, plus 0.5 is 162.75, and the cast gives 162.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void showOfflinMode() {
        // Shows an indefinite snackbar with a retry action and writes the offline text into the
        // header; the flag is cleared so that a retry can start a load.
        showSnackBar(true, false, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        showProgressBar(false, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        loading = false;

    }

    private void showProgressBar(final boolean isVisible, final String text){
        // Posted to the main looper because loadUsers can run on the timer thread; the isAdded
        // check inside the runnable skips the update if the fragment was detached meanwhile.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    if (mLoadingProgressbar != null && mLoadingProgressbar != null) {
                        mLoadingProgressbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                        mMingleOverviewTv.setText(text);
                    }
                }
            }
        });
    }

    /**
     * Together with the loading flag, synchronized lets only one caller start a request at a time,
     * from the main thread or the timer thread. Every branch that does not reach getUserList
     * clears the flag again; otherwise the request listener or the next onResume clears it.
     */
    private synchronized void loadUsers() {

        if (!loading) {
            showProgressBar(true, getString(R.string.general_loading_dialog_message));

            loading = true;

            if(isAdded()){
                // A load needs a network, a default club and an active user; without the club or
                // the user, the spinner is hidden with an empty header and nothing is requested.
                if (!RequestManager.getInstance().isNetworkOnline()) {
                    loading = false;
                    showOfflinMode();
                } else if (TeldeZoApplication.getDefaultClub() != null && TeldeZoApplication.getActiveUser() != null) {
                    showSnackBar(false, false, null);
                    getUserList();
                } else {
                    loading = false;
                    showProgressBar(false, "");
                }
            } else{
                loading = false;
            }


        }
    }

    /**
     * Posted to the main looper for the same reason as showProgressBar. noMatches shows a long
     * snackbar whose action opens the filter through the listener. Other visible calls show an
     * indefinite snackbar with textToShow and a retry action that calls loadUsers, and isVisible
     * false dismisses the current snackbar if it is showing.
     */
    private void showSnackBar(final boolean isVisible, final boolean noMatches, final String textToShow) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    if (isVisible) {
                        if (noMatches) {
                            mSnackbar = Snackbar.make(mapWrapperLayout, getString(R.string.error_no_matches), Snackbar.LENGTH_LONG)
                                    .setActionTextColor(getResources().getColor(R.color.colorPrimary2))
                                    .setAction(getString(R.string.error_no_machtes_filter), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mListener != null) {
                                                mListener.onMapsOpenFilterClicked();
                                            }
                                        }
                                    });
                            mSnackbar.show();

                        } else {
                            mSnackbar = Snackbar.make(mapWrapperLayout, textToShow, Snackbar.LENGTH_INDEFINITE);
                            mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadUsers();
                                }
                            }).show();
                        }
                    } else if (!isVisible) {
                        if (mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.dismiss();
                        }
                    }
                }
            }
        });

    }

    /**
     * Unlike onRefreshMaps, this loads without waiting for mInitLoad and does not resync the
     * switch; before the map is ready, placeMarker skips every user.
     */
    public void refreshMaps() {
        loadUsers();
    }

    /**
     * Removes every marker from the map and the lookup except the last clicked one, matched by
     * marker id, so an open info window survives a reload. The iterator's own remove is used
     * because the lookup changes during the loop.
     */
    private void removeAllMarkers() {
        if (mEventMarkerMap != null) {
            Iterator<Map.Entry<Marker, User>> iter = mEventMarkerMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Marker, User> entry = iter.next();
                Marker marker = entry.getKey();
                if(marker != null) {
                    if(mCurrentClickedMarker==null ||mCurrentClickedMarker.getId()==null || !mCurrentClickedMarker.getId().equals(marker.getId())) {
                        marker.remove();
                        iter.remove();
                    }
                }
            }
        }
    }
    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // Forwarded because the MapView needs the fragment's lifecycle events.
        mMapView.onLowMemory();
    }


    private void addCircleCurrentLocation(LatLng latLng){
        // The circle is created only when the map, a position and a positive mMaxRange all exist;
        // if one is missing, nothing is drawn, and a later drawCircle tries again.
        if (mGoogleMap != null && latLng!=null && mMaxRange > 0) {
            if(mCircle==null) {
                mCircle = mGoogleMap.addCircle(new CircleOptions()
                        .center(new LatLng(latLng.latitude, latLng.longitude))
                        .radius(mMaxRange)
                        .strokeColor(ContextCompat.getColor(mContext, R.color.colorPrimary)));
                mCircle.setStrokeWidth(6);
            }
        }

        if(mCircle!=null) {
            mCircle.setCenter(latLng);
        }

    }

    private void updatCircleCurrentLocation(LatLng latLng){
        if (mCircle!=null) {
            mCircle.setCenter(latLng);
            mCircle.setRadius(mMaxRange);
        }
    }

    private void placeRest(User user){
    }

    /**
     * Builds the listener that turns the user list response into markers and the header text, then
     * requests up to mOffset users for the application's club id.
     */
    private void getUserList() {
        // initialize request

        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object response) {
                // Results that arrive while the activity is paused or the fragment detached are
                // dropped, but the loading flag is still cleared below.
                if (!getSuperActivity().isPaused() && isAdded()) {
                    if (mGoogleMap != null) {
                        // All markers except the clicked one are removed before the new list is
                        // placed.
                        removeAllMarkers();
                    }
                    if (response instanceof UserList) {
                        UserList list = (UserList) response;
                        if (list != null && list.getUserList() != null && !list.getUserList().isEmpty()) {
                            mUserListOriginal = list.getUserList();
                            boolean circleSet = false;
                            int maxRange = 0;
                            int matchesAmount = 0;
                            for (User user : mUserListOriginal) {
                                if (user != null) {

                                    // The first user with a positive max range sets the range for
                                    // the whole list: the header shows it as given and the circle
                                    // uses it times 1000 in metres, so a range of 10 gives a 10000
                                    // m circle.
                                    if (!circleSet) {
                                        if (user.getMaxRange() > 0) {
                                            circleSet = true;
                                            maxRange = user.getMaxRange();
                                            mMaxRange = user.getMaxRange() * 1000;
                                            if(mLastKnownLatLng != null) {
                                                drawCircle(mLastKnownLatLng);
                                            }
                                        }
                                    }
                                    if (user.getGeoLocation() != null) {

                                        // A latitude or longitude of exactly 0 counts as no
                                        // position, so the user gets no marker.
                                        if (user.getGeoLocation().getLatitude() != 0 && user.getGeoLocation().getLongitude() != 0) {
                                            boolean placeMarker = true;

                                            // The user behind the kept clicked marker is not
                                            // placed again, because removeAllMarkers left that
                                            // marker on the map; the user still counts as a match
                                            // if shown on maps.
                                            if(mEventMarkerMap!=null && mCurrentClickedMarker!=null && mEventMarkerMap.get(mCurrentClickedMarker) !=null) {
                                                User userClicked = mEventMarkerMap.get(mCurrentClickedMarker);
                                                if (userClicked != null && userClicked.getIdUser() == user.getIdUser()) {
                                                    placeMarker = false;
                                                    if(userClicked.getShowOnMaps() == 1) {
                                                        matchesAmount++;
                                                    }
                                                }
                                            }

                                            // Users with showOnMaps 0 are never placed or counted.
                                            if(user.getShowOnMaps() == 0){
                                                placeMarker = false;
                                            }
                                            if (placeMarker) {
                                                placeMarker(user);
                                                matchesAmount++;
                                            }
                                        } else {
                                            placeRest(user);
                                        }
                                    } else {
                                        placeRest(user);
                                    }
                                }
                            }

                            // The header gets the total number of users, the number of matches and
                            // the range; 40 users, 12 matches and range 10 fill the format with
                            // "40", "12" and "10".
                            showProgressBar(false, String.format(getString(R.string.maps_header_text), Integer.toString(mUserListOriginal.size()), Integer.toString(matchesAmount), Integer.toString(maxRange)));

                        } else {
                            // An empty or missing list shows the no-matches snackbar, whose action
                            // opens the filter.
                            showSnackBar(true, true, getString(R.string.error_no_matches));
                            showProgressBar(false, getString(R.string.error_no_matches));
                        }

                    } else {
                        // A response of any other type is treated as the service being
                        // unavailable.
                        showSnackBar(true, false, getString(R.string.error_webservice_not_available_short));
                        showProgressBar(false, getString(R.string.error_webservice_not_available_short));
                    }

                    hideWSLoadingDialog();
                }
                // Cleared outside the paused check, so a response that arrives while paused does
                // not block later loads.
                loading = false;

            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS error) {
                // Error callbacks clear the flag only while the fragment is active; otherwise
                // onResume clears it.
                if (!getSuperActivity().isPaused() && isAdded()) {
                    hideWSLoadingDialog();
                    showSnackBar(true, false, getString(R.string.error_webservice_not_available_short));
                    showProgressBar(false, getString(R.string.error_webservice_not_available_short));
                    hideWSLoadingDialog();
                    loading = false;

                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    hideWSLoadingDialog();
                    showSnackBar(true, false, getString(R.string.error_webservice_not_available_short));
                    showProgressBar(false, getString(R.string.error_webservice_not_available_short));
                    hideWSLoadingDialog();
                    loading = false;

                }
            }
        };

        // Any snackbar still showing is dismissed before the request goes out.
        showSnackBar(false, false, null);
        RequestManager.getInstance().getUserList(true, null, TeldeZoApplication.getClubId(), mOffset, response);
    }

    /**
     * Adds a marker with the user's full name and the blue icon only if no marker exists yet for
     * that user id and isValidLatLng accepts the coordinates, then records it in the lookup.
     * Returns the new marker, or null when nothing was added.
     */
    private Marker placeMarker(User user){
        Marker m = null;

        if(user != null && mGoogleMap != null) {
            if(user.getGeoLocation() != null) {
                Marker markerToChange = null;
                markerToChange = getMarkerForUser(user);

                double lat = user.getGeoLocation().getLatitude();
                double lng = user.getGeoLocation().getLongitude();
                if (OneTimeLocationHelper.isValidLatLng(lat, lng)) {
                    LatLng latLng = new LatLng(lat, lng);
                    if (markerToChange == null) {
                        m = mGoogleMap.addMarker(new MarkerOptions().position(latLng).title(user.getFullUserName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_favourite_blue)));
                    }
                }
                if (mEventMarkerMap == null) {
                    mEventMarkerMap = new HashMap<Marker, User>();
                }
                if (markerToChange == null) {
                    if (m != null) {
                        mEventMarkerMap.put(m, user);
                    }
                }
            }
        }
        return m;
    }

    /**
     * Scans the lookup for a marker whose user has the same id as the given one; returns null when
     * there is none or when the lookup is null or empty.
     */
    private Marker getMarkerForUser(User user){
        Marker m = null;
        Marker markerToChange = null;
        if (mEventMarkerMap != null && !mEventMarkerMap.isEmpty()) {
            for (Map.Entry<Marker, User> entry : mEventMarkerMap.entrySet()) {
                m = entry.getKey();
                if (m != null) {
                    User userMarker = mEventMarkerMap.get(m);

                    if(userMarker !=null && userMarker.getIdUser() == user.getIdUser()) {
                        markerToChange = m;
                        break;
                    }
                }
            }
        }
        return markerToChange;
    }

    @Override
    public void onAttach(Activity context) {
        // The host activity must implement MapsFragmentListener; if it does not, attaching fails
        // with a ClassCastException that names the activity.
        super.onAttach(context);
        try {
            mListener = (MapsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MapsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later callbacks cannot reach the old activity; every use checks for
        // null.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared first so the menu holds only the maps actions.
        menu.clear();
        inflater.inflate(R.menu.menu_maps, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface  MapsFragmentListener  {

        /**
         * Sent from the toolbar filter action.
         */
        public void onMapsFragmentOpenFilterClicked();
        /**
         * Sent with the new value, 1 shown or 0 hidden, after the server answers a privacy change
         * with status 200.
         */
        public void onMapsFragmentShowOnMapsChanged(int shown);
        /**
         * Sent from the action on the no-matches snackbar.
         */
        public void onMapsOpenFilterClicked();
        /**
         * Sent with the id of the user whose info window photo was touched.
         */
        public void onMapsFragmentProfileClicked(int idUser);


    }

    /**
     * Sends the new visibility and keeps the switch in line with the result. On status 200 the
     * switch and texts show the new value and the host is told. On any other status, on an error
     * or when offline, the switch goes back to the opposite value under the ignore flag and a
     * toast reports the failure.
     */
    private void postPrivacy(final int showOnMaps) {
        if (RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object response) {
                    boolean updated = false;

                    if (!getSuperActivity().isPaused() && isAdded()) {
                        if (response instanceof MessageWS) {
                            MessageWS status = (MessageWS) response;
                            if (status != null && status.getStatus() == 200) {
                                if (!getSuperActivity().isPaused() && isAdded()) {
                                    updated = true;
                                    if (mVisibleOnMapsSwitch != null && mVisbileTv != null && mNotVisbileTv != null) {
                                        // The switch normally already holds this value from the
                                        // tap, and CompoundButton reports only real changes, so no
                                        // second request is sent then.
                                        mVisibleOnMapsSwitch.setChecked(showOnMaps == 1);
                                        mVisbileTv.setVisibility(showOnMaps == 1 ? View.VISIBLE : View.GONE);
                                        mNotVisbileTv.setVisibility(showOnMaps == 1 ? View.GONE : View.VISIBLE);
                                    }
                                }
                                if (mListener != null) {
                                    mListener.onMapsFragmentShowOnMapsChanged(showOnMaps);
                                }
                            }
                        }

                        // Any response other than a MessageWS with status 200 flips the switch
                        // back and shows the privacy error toast.
                        if (!updated) {
                            if (mVisibleOnMapsSwitch != null && mVisbileTv != null && mNotVisbileTv != null) {
                                mIgnorePrivacySwitchChange = true;
                                mVisibleOnMapsSwitch.setChecked(showOnMaps != 1);
                                mIgnorePrivacySwitchChange = false;
                                mVisbileTv.setVisibility(showOnMaps == 1 ? View.GONE : View.VISIBLE);
                                mNotVisbileTv.setVisibility(showOnMaps == 1 ? View.VISIBLE : View.GONE);
                            }
                            Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_settings_privacy), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS error) {
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_settings_privacy), Toast.LENGTH_SHORT).show();
                        if (mVisibleOnMapsSwitch != null && mVisbileTv != null && mNotVisbileTv != null) {
                            mIgnorePrivacySwitchChange = true;
                            mVisibleOnMapsSwitch.setChecked(showOnMaps != 1);
                            mIgnorePrivacySwitchChange = false;
                            mVisbileTv.setVisibility(showOnMaps == 1 ? View.GONE : View.VISIBLE);
                            mNotVisbileTv.setVisibility(showOnMaps == 1 ? View.VISIBLE : View.GONE);
                        }
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        if (mVisibleOnMapsSwitch != null && mVisbileTv != null && mNotVisbileTv != null) {
                            mIgnorePrivacySwitchChange = true;
                            mVisibleOnMapsSwitch.setChecked(showOnMaps != 1);
                            mIgnorePrivacySwitchChange = false;
                            mVisbileTv.setVisibility(showOnMaps == 1 ? View.GONE : View.VISIBLE);
                            mNotVisbileTv.setVisibility(showOnMaps == 1 ? View.VISIBLE : View.GONE);
                        }
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_own_network_offline_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // The switch already shows the tapped value while the request is pending; the listener
            // above confirms it or turns it back.
            RequestManager.getInstance().updatePrivacy(showOnMaps, response);
        } else {
            // Offline, no request is sent; the switch is turned back at once and the offline toast
            // is shown.
            if (mVisibleOnMapsSwitch != null && mVisbileTv != null && mNotVisbileTv != null) {
                mIgnorePrivacySwitchChange = true;
                mVisibleOnMapsSwitch.setChecked(showOnMaps != 1);
                mIgnorePrivacySwitchChange = false;
                mVisbileTv.setVisibility(showOnMaps == 1 ? View.GONE : View.VISIBLE);
                mNotVisbileTv.setVisibility(showOnMaps == 1 ? View.VISIBLE : View.GONE);
            }
            Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_own_network_offline_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
