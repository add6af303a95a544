/*
 * Shows a grid of user profiles fetched from a web service, with pull-to-refresh, a sort popup, a
 * load-more-on-scroll rule, offline and error states, and an optional ad banner. Every reload,
 * whether from resume, swipe, scroll, sort choice or a retry tap, goes through tryLoadingUserData.
 * That method is guarded by the shared loading flag and calls getUserList, whose response
 * callbacks refill mUserList through setListViewAdapter and clear the flag again. The chosen sort
 * order is kept in mOderBy and persisted under a shared-preferences key that onCreate reads back.
 * The host activity must implement ContactsFragmentListener, because onAttach casts it.
 */
package io.teldezo.android.fragments.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.adapter.ContactsAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.model.ws.results.UserList;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsFragment extends AbstractFragment implements ContactsAdapter.UserClickListener {

    public static final String		TAG = ContactsFragment.class.getSimpleName();

    /**
     * Set while a request is in flight; tryLoadingUserData does nothing while it is true. Every
     * completion path of getUserList and showOfflinMode sets it back to false.
     */
    private boolean loading = false;
    /**
     * Passed to the user-list request as its offset argument. A response shorter than this value
     * marks all profiles as loaded. It starts at 60 and the scroll listener raises it by 20 per
     * trigger, up to 140.
     */
    private int mOffset = 60;
    /**
     * Scratch values that the scroll listener refreshes from the layout manager on each downward
     * scroll.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Set by the response handler when fewer users came back than were asked for. While it is
     * true, scrolling no longer triggers more loads.
     */
    private boolean	areAllProfilesLoaded = false;
    private ContactsFragmentListener mListener;
    private DrawerLayout mDrawer;
    private ProgressBar mProgressBar;
    private TextView mReloadTv;
    private ImageView mReloadImv;
    ContactsAdapter mAdapter;
    /**
     * The list instance handed to the adapter in onCreate. setListViewAdapter clears and refills
     * this same instance instead of assigning a new one.
     */
    private List<User> mUserList;
    private List<User> mUserListFiltered;
    /**
     * The last raw list from the server. sortList orders it by name.
     */
    private List<User> mUserListOriginal;
    private RecyclerView mGridView;
    private Snackbar mSnackbar;
    private CoordinatorLayout mCoordinatorLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout mRoot;
    private EditText mSearchEditText;
    private Menu mMenu;
    private MenuItem mSortMenuItem;
    /**
     * Cell width and column count, both in pixels or columns derived from the screen width in
     * onCreate.
     */
    private int mGridWidth = 0, mSpanCount = 0;

    private PopupWindow mPopupWindow;
    private LinearLayout lastActiveLayout, nearbyLayout, newestLayout;

    private Button mUpdateFilterButton;
    private LinearLayout mUpdateFilterLinearLayout;

    GridLayoutManager mLayoutManager;
    private Context mContext;

    private AdView mAdView;
    /**
     * One of "lastactive", "nearby" or "newest". It is sent as the order argument of the user-list
     * request.
     */
    private String mOderBy = "lastactive";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // mOffset is reset to its starting value of 60 whenever the fragment instance is created.
        mOffset = 60;
        super.onCreate( savedInstanceState );
        mContext = getActivity().getApplicationContext();

        mUserListOriginal = new ArrayList<>();
        mUserListFiltered = new ArrayList<>();
        mUserList = new ArrayList<>();

        // Worked example: with a screen width of 1080, a doubled vertical margin of 32 and a
        // minimum cell width of 316, the span count is (1080-32)/316 = 3 by integer division and
        // the cell width is 1048/3 = 349. Because the division is already integer, Math.floor
        // changes nothing.
        int screenWidth = DeviceHelper.getScreenWidth( mContext );
        int contactGridMargin = (int) mContext.getResources().getDimension( R.dimen.contacts_grid_margin ) * 2;
        int margin = (int) mContext.getResources().getDimension( R.dimen.contacts_vertical_margin ) * 2;
        int minWidth = (int) mContext.getResources().getDimension( R.dimen.contacts_grid_width ) + contactGridMargin;
        mSpanCount = (int) Math.floor( (screenWidth - margin ) / minWidth );
        mGridWidth = (int) Math.floor( (screenWidth - margin ) / mSpanCount );

        // Each item is given the cell width minus its own horizontal margins, so that the cells
        // fill the row exactly.
        mAdapter = new ContactsAdapter( mContext, mUserList, this, mGridWidth - contactGridMargin );

        // Reads the sort order saved by updateSort, falling back to "lastactive".
        mOderBy = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences().getString( "io.teldezo.android.preference.sortby.string", "lastactive" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_contacts, container, false );
        mCoordinatorLayout = (CoordinatorLayout) view.findViewById( R.id.profile_edit_root );

        Toolbar toolbar = (Toolbar) view.findViewById( R.id.toolbar  );
        toolbar.setLogo( ContextCompat.getDrawable( mContext, R.drawable.teldezo_logo_small ) );
        toolbar.setTitle( "" );
        // The toolbar is installed as the host activity's action bar, so the options menu from
        // onCreateOptionsMenu appears on it.
        getSuperActivity().setSupportActionBar( toolbar );

        mDrawer = (DrawerLayout) getSuperActivity().findViewById( R.id.drawer_layout );

        // The drawer lives in the activity layout, not the fragment layout. The toggle links the
        // toolbar's home button to it and syncState sets the icon to match the drawer's current
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( getActivity(), mDrawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close );
        mDrawer.setDrawerListener( toggle );
        toggle.syncState();
        setHasOptionsMenu( true );

        //Set Ad
        mAdView = (AdView) view.findViewById( R.id.contacts_adview );
        if ( TeldeZoApplication.showAd( mContext ) ) {
            mAdView.setVisibility( View.VISIBLE );
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener( new AdListener() {
                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                    // Brings the banner in front of the sibling views once an ad has loaded, so
                    // the grid cannot cover it.
                    mAdView.bringToFront();
                }

                @Override
                public void onAdFailedToLoad( int errorCode ) {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }
            } );
            mAdView.loadAd( adRequest );
        } else {
            mAdView.setVisibility( View.GONE );
        }

        mRoot = (RelativeLayout) view.findViewById( R.id.fragment_contacts_root );
        mSearchEditText = (EditText) view.findViewById( R.id.fragment_contacts_search );

        mUpdateFilterButton = (Button) view.findViewById( R.id.contacts_update_filter_button );
        mUpdateFilterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( mListener != null ) mListener.onOpenFilterClicked();
            }
        } );
        mUpdateFilterLinearLayout = (LinearLayout) view.findViewById( R.id.contacts_update_filter_linearlayout );

        mGridView = (RecyclerView) view.findViewById( R.id.fragment_contacts_listview );
        mReloadImv = (ImageView) view.findViewById( R.id.contacts_reload_iv );
        mReloadTv = (TextView) view.findViewById( R.id.contacts_reload_text );
        mReloadImv.setColorFilter( Color.BLUE, PorterDuff.Mode.MULTIPLY );
        mReloadImv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                tryLoadingUserData();
            }
        } );

        // The span count 2 given here is only temporary. It is replaced right after by the value
        // computed in onCreate.
        mLayoutManager = new GridLayoutManager( mContext, 2 );
        mGridView.setLayoutManager( mLayoutManager );
        mGridView.setAdapter( mAdapter );
        mLayoutManager.setSpanCount( mSpanCount );

        mProgressBar = (ProgressBar) view.findViewById( R.id.fragment_contacts_progressbar );

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById( R.id.fragment_contact_swipe_refresh_layout );
        mSwipeRefreshLayout.setColorSchemeColors( ContextCompat.getColor( mContext, android.R.color.holo_blue_bright ),
                ContextCompat.getColor( mContext, android.R.color.holo_green_light ),
                ContextCompat.getColor( mContext, android.R.color.holo_orange_light ),
                ContextCompat.getColor( mContext, android.R.color.holo_red_light ) );

        mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before reloading, the search field is cleared so the new list is not shown
                // filtered.
                mSwipeRefreshLayout.setRefreshing( true );
                mSearchEditText.setText( "" );

                if ( !RequestManager.getInstance().isNetworkOnline() ) {
                    // When offline, the offline state appears after a 2-second delay, so the
                    // refresh spinner is visibly shown first. The isAdded check skips UI work if
                    // the fragment has been detached in the meantime.
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            if ( isAdded() ) showOfflinMode();
                        }
                    }, 2000 );
                } else {
                    // A reload is started only when both a club id and an active user id are set.
                    // Otherwise nothing stops the spinner here.
                    if ( ( TeldeZoApplication.getClubId() != 0 ) && ( TeldeZoApplication.getActiveUserId() != 0 ) ) {
                        tryLoadingUserData();
                    }
                }
            }
        } );

        mGridView.addOnScrollListener( new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled( RecyclerView recyclerView, int dx, int dy ) {
                // Loading more is considered only on downward scrolls.
                if ( dy > 0 ) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if ( !loading && !areAllProfilesLoaded ) {
                        // This triggers once the last visible index reaches the end of the list.
                        // For example, with 60 items, 10 visible and the first visible at 50,
                        // 10+50 >= 60, so mOffset becomes 80 and a reload is requested.
                        if ( ( visibleItemCount + pastVisiblesItems ) >= totalItemCount ) {
                            mOffset += 20;

                            if ( mOffset > 140 ) {
                                mOffset = 140;
                            }
                            tryLoadingUserData();
                        }
                    }
                }
                // Pull-to-refresh is enabled only when item 0 is the first completely visible
                // item, that is, when the grid is scrolled fully to the top. With an empty grid it
                // stays disabled.
                boolean enable = false;
                if ( mGridView != null && mGridView.getChildCount() > 0 ) {
                    int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    enable = firstVisibleItem != -1 ? ( firstVisibleItem == 0 ) : false;
                }
                mSwipeRefreshLayout.setEnabled( enable );
            }

            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState ) {
                super.onScrollStateChanged( recyclerView, newState );
            }
        } );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any search text, then loads the list every time the fragment returns to the
        // foreground.
        mSearchEditText.setText( "" );
        tryLoadingUserData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the spinner and any error snackbar when the fragment stops.
        if ( mProgressBar.isShown() ) mProgressBar.setVisibility( View.GONE );
        if ( mSnackbar != null ) mSnackbar.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter's listener and destroys the ad view when the fragment is destroyed.
        if( mAdapter != null ) mAdapter.removeListener();
        if ( mAdView != null ) mAdView.destroy();
    }

    /**
     * Gives each item left, right and bottom spacing. Only the item at adapter position 0 also
     * gets top spacing; every other item gets a top of 0.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration( int space ) {
            this.space = space;
        }

        @Override
        public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            if ( parent.getChildLayoutPosition( view ) == 0 ) {
                outRect.top = space;
            } else {
                outRect.top = 0;
            }
        }
    }

    /**
     * Maps popup index 0, 1 or 2 to the order string, stores it in mOderBy and persists it with
     * apply(), which writes asynchronously. Any other index keeps "lastactive".
     */
    private void updateSort ( int sort  ) {
        String sortBy = "lastactive";
        switch ( sort ) {
            case 0:
                sortBy = "lastactive";
                break;
            case 1:
                sortBy = "nearby";
                break;
            case 2:
                sortBy = "newest";
                break;
        }

        mOderBy = sortBy;
        SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putString( "io.teldezo.android.preference.sortby.string", sortBy );
        edit.apply();
    }

    /**
     * Marks the popup row that matches the sort index as selected and resets the other two. It
     * does nothing until the options menu has been created and the popup rows exist.
     */
    private void updateChecked( int sort ) {
        if ( mMenu != null ) {
            if ( ( lastActiveLayout != null ) && ( nearbyLayout != null ) && ( newestLayout != null ) ) {

                switch ( sort ) {
                    case 0:
                        lastActiveLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_selected_background ) );
                        nearbyLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_background ) );
                        newestLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_background ) );
                        break;
                    case 1:
                        nearbyLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_selected_background ) );
                        lastActiveLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_background ) );
                        newestLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_background ) );
                        break;
                    case 2:
                        newestLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_selected_background ) );
                        nearbyLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_background ) );
                        lastActiveLayout.setBackgroundDrawable( ContextCompat.getDrawable( getActivity(), R.drawable.selector_contacts_background ) );
                        break;
                }
            }
        }
    }

    /**
     * Builds a new popup on each call. It reverses the mapping of updateSort to highlight the
     * current order, where an empty or unknown mOderBy highlights row 0. The popup is anchored
     * under the sort menu item's screen position.
     */
    private void showSortPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View customView = layoutInflater.inflate( R.layout.popup_sort, null );
        mPopupWindow = new PopupWindow( customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        lastActiveLayout = (LinearLayout) customView.findViewById( R.id.alertdialog_sort_active_la );
        nearbyLayout = (LinearLayout) customView.findViewById( R.id.alertdialog_sort_nearby_image_la );
        newestLayout = (LinearLayout) customView.findViewById( R.id.alertdialog_sort_newest_image_la );

        int sort = 0;
        if ( !StringUtils.isEmpty( mOderBy ) ) {
            if ( mOderBy.equals( "lastactive" ) ) {
                sort = 0;
            } else if ( mOderBy.equals( "nearby" ) ) {
                sort = 1;
            } else if ( mOderBy.equals( "newest" ) ) {
                sort = 2;
            }
        }

        updateChecked( sort );

        lastActiveLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sortRBClicked( 0 );
            }
        } );

        nearbyLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sortRBClicked( 1 );
            }
        } );

        newestLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sortRBClicked( 2 );
            }
        } );

        // A background drawable is set so that the outside-touchable setting can dismiss the popup
        // when the user taps outside it.
        mPopupWindow.setBackgroundDrawable( new BitmapDrawable() );
        mPopupWindow.setOutsideTouchable( true );
        Rect location = locateView( findViewById( R.id.menu_contacts_sort ) );
        mPopupWindow.showAtLocation( findViewById( R.id.menu_contacts_sort ), Gravity.TOP, location.left, location.bottom );
    }

    // Returns the on-screen bounds of the view, or null if it cannot be located
    public static Rect locateView( View v ) {
        // Returns null when v is null or getLocationOnScreen throws NullPointerException;
        // otherwise right and bottom are left and top plus the view's size.
        Rect location = null;
        int[] locInt = new int[2];
        if ( v != null ) {
            try {
                v.getLocationOnScreen( locInt );
            } catch ( NullPointerException e ) {
                return location;
            }
            location = new Rect();
            location.left = locInt[0];
            location.top = locInt[1];
            location.right = location.left + v.getWidth();
            location.bottom = location.top + v.getHeight();
        }
        return location;
    }

    /**
     * Persists the chosen order, requests a reload using it, then closes the popup.
     */
    private void sortRBClicked( int sortNumber ) {
        updateSort( sortNumber );
        tryLoadingUserData();
        if ( mPopupWindow != null ) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.menu_contacts_sort:
                showSortPopup();
                break;
            case R.id.action_tune:
                if ( mListener != null ) mListener.onOpenFilterClicked();
                break;
            default:
                break;
        }
        // The super result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected( item );
    }

    /**
     * This has three outcomes. Empty text hides every refresh view. Text with updateFilter shows
     * only the update-filter panel. Text without updateFilter shows the reload icon and the text,
     * and hides the panel.
     */
    private void setRefreshViews( String refreshText, boolean updateFilter ) {
        if ( !StringUtils.isEmpty( refreshText ) ) {
            if ( updateFilter ) {
                mReloadImv.setVisibility( View.GONE );
                mReloadTv.setVisibility( View.GONE );
                mUpdateFilterLinearLayout.setVisibility( View.VISIBLE );
            } else {
                mUpdateFilterLinearLayout.setVisibility( View.GONE );
                mReloadImv.setVisibility( View.VISIBLE );
                mReloadTv.setVisibility( View.VISIBLE );
                mReloadTv.setText( refreshText );
            }
        } else {
            mReloadImv.setVisibility( View.GONE );
            mReloadTv.setVisibility( View.GONE );
            mUpdateFilterLinearLayout.setVisibility( View.GONE );
        }
    }

    /**
     * This is the single entry point for loads. Because of the loading flag, a second call during
     * a request is ignored. The flag is set before the network check, so showOfflinMode must clear
     * it again.
     */
    private void tryLoadingUserData() {
        if ( !loading ) {
            if ( isAdded() ) {
                loading = true;
                // Any earlier reload or filter prompt is hidden before a new attempt starts.
                setRefreshViews( null, false );
                // Check for network
                if ( !RequestManager.getInstance().isNetworkOnline() && isAdded() ) {
                    showOfflinMode();
                } else {
                    showSnackBar( false, null );
                    // Should access WS to load the last profiles
                    getUserList( mOffset );
                }
            }
        }
    }

    /**
     * This shows the offline text and snackbar, stops both progress indicators, frees the loading
     * flag, and empties the grid. Passing null to setListViewAdapter marks an error, so the "not
     * enough" prompt is not shown.
     */
    private void showOfflinMode() {
        setRefreshViews( getString( R.string.error_own_network_offline_dialog_text ), false );
        showSnackBar( true, getString( R.string.error_own_network_offline_dialog_text_snackbar ) );
        stopRefreshing();
        setProgressBarVisibility( false );
        loading = false;
        setListViewAdapter( null );
    }

    /**
     * With isVisible true, it builds a long snackbar whose action retries the load. With false, it
     * dismisses the current snackbar if one is showing. Nothing happens while the fragment is not
     * added.
     */
    private void showSnackBar( boolean isVisible, String textToShow ) {
        if ( isAdded() ) {
            if ( isVisible ) {
                mSnackbar = Snackbar.make( mCoordinatorLayout, textToShow, Snackbar.LENGTH_LONG );
                mSnackbar.setAction( getString( R.string.error_load_data_action_snackbar_text ), new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        tryLoadingUserData();
                    }
                } ).show();
            } else {
                if ( !isVisible ) {
                    if ( mSnackbar != null ) {
                        if ( mSnackbar.isShown() ) mSnackbar.dismiss();
                    }
                }
            }
        }
    }

    /**
     * A null profileList means an error: the grid is emptied and no prompt is shown. An empty
     * non-null list instead shows the update-filter prompt with the "not enough" text.
     */
    private void setListViewAdapter( final List<User> profileList ) {
        boolean errorOccured = false;
        if ( profileList == null ) {
            errorOccured = true;
        }
        List<User> loadedProfiles = profileList != null ? profileList : new ArrayList<User>();

        if ( mUserList == null ) {
            mUserList = new ArrayList<>();
        }

        mUserList.clear();
        mUserList.addAll( loadedProfiles );
        // The adapter is notified because mUserList, which it was built with, was changed in
        // place.
        mAdapter.notifyDataSetChanged();

        if ( mUserList.isEmpty() && !errorOccured ) {
            setRefreshViews( getString( R.string.profile_not_enough_mingle ), true );
        }
    }

    private void stopRefreshing() {
        if ( mSwipeRefreshLayout != null ) {
            mSwipeRefreshLayout.setRefreshing( false );
        }
    }

    /**
     * Sorts mUserListOriginal by name in place. A null user, or a user whose name is null or
     * empty, compares as equal to every other entry.
     */
    private void sortList() {
        if ( mUserListOriginal != null ) {
            if ( !mUserListOriginal.isEmpty() ) {
                Collections.sort( mUserListOriginal, new Comparator<User>() {
                    @Override
                    public int compare( User object1, User object2 ) {
                        String name1 = ( object1 != null ) ? ( !StringUtils.isEmpty( object1.getName() ) ? object1.getName() : null ) : null;
                        String name2 = ( object2 != null ) ? ( !StringUtils.isEmpty( object2.getName() ) ? object2.getName() : null ) : null;
                        if ( ( name1 != null ) && ( name2 != null ) ) {
                            return name1.compareTo( name2 );
                        } else {
                            return 0;
                        }
                    }
                } );
            }
        }
    }

    /**
     * Callbacks the host activity must provide: opening the filter screen and opening a clicked
     * user's profile by id.
     */
    public interface ContactsFragmentListener {
        void onOpenFilterClicked();

        void onContactFragmentUserClicked( int userId );
    }

    /**
     * Sends the request with the current mOderBy, club id and mOffset. The offset is captured in
     * offsetTemp so the response is compared with the value that was requested. The callbacks run
     * later and update the grid only while the activity is not paused and the fragment is added.
     */
    private void getUserList( int offsetVar ) {
        final int offsetTemp = offsetVar;

        TeldeZoResponseListener response = new TeldeZoResponseListener( getSuperActivity() ) {
            @Override
            public void onResponseHTTP( JacksonJsonRequest request, Object object ) {
                if ( !getSuperActivity().isPaused() && isAdded() ) {
                    if ( object instanceof UserList ) {
                        hideWSLoadingDialog();
                        UserList userList = (UserList) object;
                        // Check users list
                        if ( ( userList != null ) && ( userList.getUserList() != null ) ) {
                            // If loaded users < offsetVar than all profiles are loaded from server DB and no more load-actions are needed
                            if ( userList.getUserList().size() < offsetTemp ) {
                                areAllProfilesLoaded = true;
                            } else {
                                areAllProfilesLoaded = false;
                            }

                            setListViewAdapter( userList.getUserList() );
                            // The raw list is kept as mUserListOriginal, and any earlier filtered
                            // list is dropped.
                            mUserListFiltered = null;
                            mUserListOriginal = userList.getUserList();
                        } else {
                            setListViewAdapter( new ArrayList<User>() );
                        }
                    }
                }
                // These run even when the UI update above was skipped, so that the loading flag is
                // always freed and later loads are not blocked.
                stopRefreshing();
                setProgressBarVisibility( false );
                loading = false;
            }

            @Override
            public void onErrorFunctional( JacksonJsonRequest request, MessageWS messageWS ) {
                // Functional errors reported by the service show a generic message with a retry
                // snackbar and empty the grid as an error.
                if ( !getSuperActivity().isPaused() && isAdded() ) {
                    hideWSLoadingDialog();
                    stopRefreshing();
                    setProgressBarVisibility( false );
                    loading = false;
                    setRefreshViews( getString( R.string.error_standard_message ), false );
                    showSnackBar( true, getString( R.string.error_webservice_not_available_short ) );
                    setListViewAdapter( null );
                }
                // The flag is cleared again outside the guard, so a response that arrives while
                // paused still frees the flag for later loads.
                loading = false;
            }

            @Override
            public void onErrorHTTP( VolleyError volleyError, JacksonJsonRequest request ) {
                // HTTP-level failures get the same error display as functional errors.
                if ( !getSuperActivity().isPaused() && isAdded() ) {
                    hideWSLoadingDialog();
                    setRefreshViews( getString( R.string.error_standard_message ), false );
                    showSnackBar( true, getString( R.string.error_webservice_not_available_short ) );
                    stopRefreshing();
                    setProgressBarVisibility( false );
                    loading = false;
                    setListViewAdapter( null );
                }
                loading = false;
            }
        };

        RequestManager.getInstance().getUserList(
                false, mOderBy,
                TeldeZoApplication.getClubId(),
                mOffset, response );

        // The center progress bar is shown only if the swipe spinner is not already running, so
        // that two loading indicators are never visible together.
        if ( mSwipeRefreshLayout != null ) {
            if ( !mSwipeRefreshLayout.isRefreshing() ) setProgressBarVisibility( true );
        } else {
            setProgressBarVisibility( true );
        }
    }

    private void setProgressBarVisibility( boolean isVisible ) {
        if ( isVisible && ( mProgressBar != null ) ) {
            mProgressBar.setVisibility( View.VISIBLE );
        } else {
            mProgressBar.setVisibility( View.GONE );
        }
    }

    /**
     * Forwards the clicked user's id to the host activity. Null users are ignored, as are clicks
     * while the fragment is detached and mListener is null.
     */
    @Override
    public void onUserClicked( User user ) {
        if ( user != null ) {
            if ( mListener != null ) mListener.onContactFragmentUserClicked( user.getIdUser() );
        }
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        try {
            // The cast fails fast with ClassCastException when the host activity does not
            // implement ContactsFragmentListener.
            mListener = (ContactsFragmentListener) activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must implement OnProfileFragmentListener" );
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so every callback above checks mListener for null before using it.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        // Any items already in the menu are cleared before inflating, so the contacts menu is not
        // added on top of them. The stored mMenu is what lets updateChecked run.
        menu.clear();
        inflater.inflate( R.menu.menu_contacts, menu );
        mMenu = menu;
        mSortMenuItem = mMenu.findItem( R.id.menu_contacts_sort );
        super.onCreateOptionsMenu( menu, inflater );
    }
}
