/*
 * Shows the active user's favourite users in a RecyclerView, fetches them through RequestManager,
 * and lets the user remove entries in a delete mode toggled from the toolbar menu. Loads start on
 * resume, on swipe-to-refresh, on a tap of the empty-state image and from the snackbar retry
 * action, and all go through tryLoadingFavourites, where mWSCallLockSet keeps a second list
 * request from starting while one is pending. mFavouriteList is the list handed to
 * FavouritesAdapter in onCreate; updateAdapter refills that same instance, then refreshes the
 * adapter and toggles the list, empty-state views and menu items. The host activity must implement
 * FavouriteFragmentListener and is told about profile clicks and onStop.
 */
package io.teldezo.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.adapter.FavouritesAdapter;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.model.ws.results.UserList;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.views.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementing FavouritesAdapter.FavouriteClickListener routes a row tap to onFavouriteClicked and
 * a row delete tap to onFavouriteDeleteClicked.
 */
public class FavouritesFragment extends AbstractFragment implements FavouritesAdapter.FavouriteClickListener {

    public static final String TAG = "FavouritesFragment";

    LinearLayoutManager mLayoutManager;
    // Toolbar and Menu objects
    private Toolbar toolbar;
    private Menu mMenu;
    private MenuItem mDeleteItem;
    private MenuItem mCancelDeleteItem;

    private RecyclerView mRecyclerView;
    FavouritesAdapter mAdapter;
    /**
     * Created once in onCreate; later code clears and refills it in place, so the reference given
     * to the adapter stays the one holding the current entries.
     */
    private List<User> mFavouriteList;

    /**
     * Application context taken in onCreate, used for string and colour lookups and to build the
     * adapter.
     */
    private Context mContext;
    private CoordinatorLayout mRoot;
    private Snackbar mSnackbar;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mNoFavouritesView;
    private ImageView mNoFavouritesIv;

    private FavouriteFragmentListener mListener;
    private boolean loading = false;
    /**
     * Passed to mAdapter.refresh whenever the rows are redrawn; every delete or load result sets
     * it back to false.
     */
    private boolean mDeleteModeShown = false;
    /**
     * Set by tryLoadingFavourites before a list request and cleared by that request's callbacks or
     * by the offline paths, so overlapping triggers start at most one list request.
     */
    private boolean mWSCallLockSet = false;


    /**
     * An empty Bundle is attached so getArguments() in onCreate returns a non-null value.
     */
    public static FavouritesFragment newInstance(){
        FavouritesFragment myFragment = new FavouritesFragment();

        Bundle args = new Bundle();
        myFragment.setArguments(args);

        return  myFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("bundle.key.message.chat")) {
        }

        // The fragment is already attached when onCreate runs, so getActivity() is set here.
        mContext = getActivity().getApplicationContext();
        mFavouriteList = new ArrayList<>();
        // getSuperActivity() is the host cast in AbstractFragment.onAttach; the adapter is built
        // here and attached to the RecyclerView only in onCreateView, and onDestroy releases it.
        mAdapter = new FavouritesAdapter(mContext, getSuperActivity(), mFavouriteList, false, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_favourites,container,
                false);

        toolbar = (Toolbar) view.findViewById(R.id.favourites_toolbar);
        toolbar.setTitle(mContext.getResources().getString(R.string.favourite_title));
        // setHasOptionsMenu makes onCreateOptionsMenu run later, which assigns mDeleteItem and
        // mCancelDeleteItem. Until then showDeleteMode and updateAdapter leave the items alone.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        // With home-as-up enabled, the up arrow reaches onOptionsItemSelected as
        // android.R.id.home, which calls onBackPressed.
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_favourites_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(mContext, android.R.color.holo_blue_bright),
                ContextCompat.getColor(mContext, android.R.color.holo_green_light),
                ContextCompat.getColor(mContext, android.R.color.holo_orange_light),
                ContextCompat.getColor(mContext, android.R.color.holo_red_light));



        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        // Offline: the snackbar appears after 2 * 1000 = 2000 ms. showSnackBar
                        // stops the refresh indicator, so the spinner stays up for those two
                        // seconds.
                        if (!RequestManager.getInstance().isNetworkOnline()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showSnackBar(true, mContext.getResources().getString(R.string.error_own_network_offline_dialog_text_snackbar));
                                }
                            }, 2 * 1000);

                        } else {
                            // only load when a user is available
                            if (TeldeZoApplication.getActiveUserId() != 0) {
                                // If a list request is already pending, this does nothing, and the
                                // indicator stops when that request's callback calls
                                // setProgressBarVisibility(false).
                                tryLoadingFavourites();
                            } else {
                                // An active user id of 0 means no user, so the indicator is
                                // stopped without a request.
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }

                    }
                }
        );


        mRoot = (CoordinatorLayout) view.findViewById(R.id.favourites_root);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_favourites_listview);
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(0));
        mNoFavouritesView = (TextView) view.findViewById(R.id.fragment_favourites_no_messages);
        mNoFavouritesIv = (ImageView) view.findViewById(R.id.fragment_favourites_no_messages_iv);
        // The empty-state image doubles as a retry button.
        mNoFavouritesIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLoadingFavourites();
            }
        });

        // Assign layout manager to the RecyclerView
        mLayoutManager = new LinearLayoutManager(mContext);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_favourites_progressbar);


        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides any progress bar left visible by a request that has not answered yet.
        if(mProgressBar.isShown()){
            mProgressBar.setVisibility(View.GONE);
        }

        if (mSnackbar != null) {
            // The snackbar is indefinite, so it is dismissed here or it would stay up.
            mSnackbar.dismiss();
        }

        if (mListener != null) {
            // Only notifies while a listener is set; onDetach clears it.
            mListener.onFavouriteOnStopCalled(true);
        }
    }

    /**
     * The flag is stored before the null check, so the mode survives even if the menu has not been
     * created yet.
     */
    private void showDeleteMode(boolean showIt) {
        if (showIt){
            mDeleteModeShown = true;
        }else {
            mDeleteModeShown = false;
        }

        if(mDeleteItem == null) return;
        // Non-empty list: delete mode on hides the delete item and shows cancel, delete mode off
        // does the opposite. An empty list hides both, because there is nothing to delete.
        if(mFavouriteList != null && !mFavouriteList.isEmpty()) {
            mDeleteItem.setVisible(showIt ? false : true);
            mCancelDeleteItem.setVisible(showIt);
        }else {
            mDeleteItem.setVisible(false);
            mCancelDeleteItem.setVisible(false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes; the lock stops this from doubling with a swipe
        // refresh already in flight.
        tryLoadingFavourites();
    }


    private void tryLoadingFavourites() {
        // Takes the lock first. The offline branch needs the network to be down and the fragment
        // to be added; in every other case it goes to getFavourites, and the lock stays set until
        // a callback clears it.
        if (mWSCallLockSet == false) {
            mWSCallLockSet = true;
            if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
                showSnackBar(true, mContext.getResources().getString(R.string.error_own_network_offline_dialog_text_snackbar));
                loading = false;
                mWSCallLockSet = false;
            } else {
                // Dismisses an earlier offline snackbar. It also hides the progress bar, which
                // getFavourites shows again unless a swipe refresh is running.
                showSnackBar(false, null);
                getFavourites();
            }
        }
    }




    /**
     * Sends RequestManager.updateFavourite(uid, false, ...) and shows the progress bar; the
     * callbacks rebuild the shown list and leave delete mode.
     */
    private void callDeleteWS(int uid) {
        // Final copy so the anonymous listener below can capture it.
        final int uidToDelete = uid;

        if(RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    // Collects every non-null user except the deleted one, and updateAdapter shows
                    // exactly this list at the end. Example: ids [3, 7, 9] and uidToDelete 7 give
                    // newList [3, 9]. If the response is dropped or the status is not 200, newList
                    // stays empty and the list is emptied.
                    ArrayList<User> newList = new ArrayList<>();
                    // activity is not visible, so do not update the views
                    if (!getSuperActivity().isPaused() && isAdded() && object instanceof MessageWS) {
                        MessageWS msg = (MessageWS)object;
                        // Only status 200 counts as success; any other status clears the list and
                        // shows the delete error toast.
                        if(msg != null && msg.getStatus() == 200) {

                            if(mFavouriteList != null && !mFavouriteList.isEmpty()) {
                                boolean userRemoved = false;

                                Iterator<User> iter = mFavouriteList.listIterator();
                                while(iter.hasNext()) {
                                    User user = iter.next();
                                    if(user != null) {
                                        if (user.getIdUser() == uidToDelete) {
                                            iter.remove();
                                            userRemoved = true;
                                        } else {
                                            newList.add(user);
                                        }
                                    }
                                }

                                // The toast appears only if the uid was actually in the list.
                                if(userRemoved == true) {
                                    Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_delete_succesfull), Toast.LENGTH_SHORT).show();
                                }


                            }
                        } else {
                            // show error
                            mFavouriteList.clear();
                            Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_delete_error), Toast.LENGTH_SHORT).show();

                        }
                        setProgressBarVisibility(false);
                    } else if(isAdded()){
                        getSuperActivity().showDialog(mContext.getResources().getString(R.string.error_standard_message));
                        setProgressBarVisibility(false);
                    }
                    // Runs after every branch above while the fragment is added, so delete mode
                    // always ends and the list is replaced by newList.
                    if (isAdded()) {
                        showDeleteMode(false);
                        updateAdapter(newList);
                    }
                }


                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // activity is not visible, so do not update the views
                    if (!getSuperActivity().isPaused() && isAdded() && messageWS != null) {
                        Toast.makeText(getActivity(), mContext.getResources().getString(R.string.favourite_delete_error), Toast.LENGTH_SHORT).show();
                        setProgressBarVisibility(false);
                        showDeleteMode(false);
                        // After a failed delete, the shown list is emptied rather than kept.
                        updateAdapter(new ArrayList<User>());
                    }
                }


                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    // check if activity is still visible
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        // display error dialog
                        getSuperActivity().showDialog(mContext.getResources().getString(R.string.error_webservice_not_available));
                        setProgressBarVisibility(false);
                        showDeleteMode(false);
                        updateAdapter(new ArrayList<User>());
                    }
                }
            };

            // The request is queued before the progress bar is shown.
            RequestManager.getInstance().updateFavourite(uid, false, response);
            setProgressBarVisibility(true);
        } else {
            // showSnackBar(true, ...) calls updateAdapter with an empty list, so an offline delete
            // also clears the shown favourites.
            showSnackBar(true, mContext.getResources().getString(R.string.error_own_network_offline_dialog_text_snackbar));
            loading = false;
            mWSCallLockSet = false;
        }
    }




    /**
     * Copies into mFavouriteList instead of replacing it. Callers pass a fresh list: passing
     * mFavouriteList itself would leave it empty, since it is cleared before addAll.
     */
    private void updateAdapter(List<User> list) {
        if (mFavouriteList == null) {
            mFavouriteList = new ArrayList<>();
        }

        mFavouriteList.clear();
        if (list != null) {
            mFavouriteList.addAll(list);
        }
        // The adapter is refreshed with the current delete-mode flag before the views are toggled.
        mAdapter.refresh(mDeleteModeShown);

        // A non-empty list shows the RecyclerView and the delete item and hides cancel, so the
        // menu also leaves delete mode. An empty list shows the empty-state views and hides both
        // items.
        if(mFavouriteList != null && !mFavouriteList.isEmpty()) {
            mNoFavouritesIv.setVisibility(View.GONE);
            mNoFavouritesView.setVisibility(View.GONE);
            if (mDeleteItem != null) mDeleteItem.setVisible(true);
            if (mCancelDeleteItem != null) mCancelDeleteItem.setVisible(false);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mNoFavouritesIv.setVisibility(View.VISIBLE);
            mNoFavouritesView.setVisibility(View.VISIBLE);
            if (mDeleteItem != null) mDeleteItem.setVisible(false);
            if (mCancelDeleteItem != null) mCancelDeleteItem.setVisible(false);
            mRecyclerView.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getSuperActivity().onBackPressed();
                break;

            // showDeleteMode updates mDeleteModeShown first, so refresh receives the new value.
            case R.id.action_favourite_delete:
                showDeleteMode(true);
                mAdapter.refresh(mDeleteModeShown);
                break;

            case R.id.action_favourite_delete_return:
                showDeleteMode(false);
                mAdapter.refresh(mDeleteModeShown);
                break;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }




    /**
     * Method to show/hide a SnackBar dialog.
     *
     * @param isVisible Is SnackBar visible or not.
     * @param textSnackbar  text to show in SnackBar.
     */
    private void showSnackBar(boolean isVisible,
                              String textSnackbar) {
        // Always hides the progress bar and, through setProgressBarVisibility, stops the swipe
        // indicator, whether it shows or hides the snackbar.
        setProgressBarVisibility(false);
        loading = false;

        mRecyclerView.setVisibility(isVisible ? View.GONE : View.VISIBLE);

        if (isVisible) {
            mNoFavouritesIv.setVisibility(View.VISIBLE);
            mNoFavouritesView.setVisibility(View.VISIBLE);
            // Empties the shown list, so a visible error snackbar always goes with the empty-state
            // views.
            updateAdapter(new ArrayList<User>());
            // LENGTH_INDEFINITE keeps it up until it is dismissed here or in onStop; its action
            // retries through tryLoadingFavourites and is subject to the same lock.
            mSnackbar = Snackbar.make(mRoot, textSnackbar, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(mContext.getResources().getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tryLoadingFavourites();
                }
            }).show();
        } else if (!isVisible && mSnackbar != null && mSnackbar.isShown()) {
            mNoFavouritesIv.setVisibility(View.GONE);
            mNoFavouritesView.setVisibility(View.GONE);
            mSnackbar.dismiss();
        }
    }



    /**
     * Gets the favourites of the current user from a webservice.
     */
    private void getFavourites(){
        // define the webservice listener
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()){
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                // activity is not visible, so do not update the views
                if(!getSuperActivity().isPaused() && isAdded() && object instanceof UserList) {
                    UserList userList = (UserList)object;
                    List<User> newList = new ArrayList<User>();

                    hideWSLoadingDialog();

                    if(userList != null && userList.getUserList() != null) {
                        // newList now refers to the response's list; updateAdapter copies its
                        // entries into mFavouriteList.
                        newList = userList.getUserList();
                        // mFavouriteList still holds the previous entries here; updateAdapter
                        // below sets both items again from newList.
                        if(!mFavouriteList.isEmpty()) {
                            mDeleteItem.setVisible(true);
                            mCancelDeleteItem.setVisible(false);
                        } else {
                            mDeleteItem.setVisible(false);
                            mCancelDeleteItem.setVisible(false);
                        }
                    } else {
                        // A UserList without a list counts as a failure. The snackbar empties the
                        // view, and updateAdapter then receives the empty ArrayList created above.
                        showSnackBar(true, mContext.getResources().getString(R.string.error_webservice_not_available_short));
                        mDeleteItem.setVisible(false);
                        mCancelDeleteItem.setVisible(false);
                    }
                    showDeleteMode(false);
                    updateAdapter(newList);
                }

                // These run even when the response is dropped, so a successful HTTP response
                // always releases the lock. The two error callbacks below also release it when the
                // response is dropped.
                setProgressBarVisibility(false);
                loading = false;
                mWSCallLockSet = false;
                loading = false;
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                // activity is not visible, so do not update the views
                if (!getSuperActivity().isPaused() && isAdded()) {
                    // A list error shows an empty list with the retry snackbar instead of keeping
                    // old entries.
                    if(mFavouriteList == null) {
                        mFavouriteList = new ArrayList<User>();
                    }
                    mFavouriteList.clear();
                    showDeleteMode(false);
                    updateAdapter(new ArrayList<User>());
                    hideWSLoadingDialog();
                    setProgressBarVisibility(false);
                    loading = false;
                    loading = false;
                    mWSCallLockSet = false;
                    showSnackBar(true, mContext.getResources().getString(R.string.error_webservice_not_available_short));
                }
                loading = false;
                mWSCallLockSet = false;
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                // check if activity is still visible
                if (!getSuperActivity().isPaused() && isAdded()) {
                    if(mFavouriteList == null) {
                        mFavouriteList = new ArrayList<User>();
                    }
                    mFavouriteList.clear();
                    showDeleteMode(false);
                    updateAdapter(new ArrayList<User>());
                    hideWSLoadingDialog();
                    // display error snackbar
                    showSnackBar(true, mContext.getResources().getString(R.string.error_webservice_not_available_short));
                    loading = false;
                    mWSCallLockSet = false;
                    setProgressBarVisibility(false);
                    loading = false;
                }
                loading = false;
                mWSCallLockSet = false;
            }
        };


        // Empty-state views are hidden while the request is pending; updateAdapter or showSnackBar
        // sets them again when it answers.
        mNoFavouritesIv.setVisibility(View.GONE);
        mNoFavouritesView.setVisibility(View.GONE);
        RequestManager.getInstance().getFavourites(response);
        // show progress bar unless the swipe refresh indicator is already shown
        if (mSwipeRefreshLayout == null || !mSwipeRefreshLayout.isRefreshing()) {
            setProgressBarVisibility(true);
        }
    }


    /**
     * Showing touches only the progress bar; hiding also stops the swipe refresh indicator, so
     * every completion path ends both.
     */
    private void setProgressBarVisibility(boolean isVisible) {
        // show progress bar
        if(isVisible && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // hide progress bar
            mProgressBar.setVisibility(View.GONE);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    // interface methods

    @Override
    public void onFavouriteClicked(int uid) {
        // Forwards the tapped user id to the host; after onDetach the tap is ignored.
        if (mListener != null) {
            mListener.onFavouriteFragmentProfileClicked(uid);
        }
    }



    @Override
    public void onFavouriteDeleteClicked(int uid) {
        // Each delete tap sends its own request; mWSCallLockSet does not gate it.
        callDeleteWS(uid);
    }

    @Override
    public void onAttach(Activity activity) {
        // AbstractFragment.onAttach sets the parent activity first; the cast then makes
        // implementing FavouriteFragmentListener mandatory, and the rethrown exception names the
        // activity.
        super.onAttach(activity);
        try {
            mListener = (FavouriteFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FavouriteFragmentListener");
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAdapter != null) {
            // The adapter's listener is removed before the reference is dropped.
            mAdapter.removeListener();
        }
        mAdapter = null;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onStop and row clicks after detach do not call into the old activity.
        mListener = null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // menu.clear() before inflating drops items already in the menu, so only this fragment's
        // items remain.
        inflater.inflate(R.menu.menu_favourites, menu);
        mMenu = menu;
        // From here on showDeleteMode and updateAdapter can change these items. Their first
        // visibility follows whatever the list holds when the menu is built.
        mDeleteItem = mMenu.findItem(R.id.action_favourite_delete);
        mCancelDeleteItem = mMenu.findItem(R.id.action_favourite_delete_return);
        if(mFavouriteList != null && !mFavouriteList.isEmpty()) {
            mDeleteItem.setVisible(true);
            mCancelDeleteItem.setVisible(false);
        } else {
            mDeleteItem.setVisible(false);
            mCancelDeleteItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Interface which has to be implemented by activities that are using FavouritesFragment.
     *
     */
    public interface FavouriteFragmentListener {
        // react on profile click
        public void onFavouriteFragmentProfileClicked(int userId);
        // react on on stop
        public void onFavouriteOnStopCalled(boolean calledOnStop);
    }
}
