/*
 * Shows the user's favourite contacts in a list and lets a tapped contact open a message dialog in
 * the host activity. The list is fetched from the server on every resume. tryLoadingFavourites
 * guards each fetch with mWSCallLockSet, so no new favourites request starts until a callback
 * clears the lock. getFavourites sends the request, and its callbacks feed updateAdapter or
 * showSnackBar, which switch between the list and the empty-state image and text. A tap first
 * requires the active user to have a main photo. checkMsgStatus then asks the server whether a
 * request already exists and hands its id, or -1, to the host's listener.
 */
package io.teldezo.android.fragments.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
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
import io.teldezo.android.adapter.MessagesFavouritesAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DialogHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Request;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.model.ws.results.UserList;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.views.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MessagesContactFragment extends AbstractFragment implements MessagesFavouritesAdapter.MessagesFavouriteClickListener {

    public static final String TAG = "MessagesContactFragment";

    private Context mContext;
    private CoordinatorLayout mRoot;
    private boolean loading = false;
    private boolean mDeleteModeShown = false;
    private DialogHelper mDialogHelper;
    private Snackbar mSnackbar;
    /**
     * Set before a favourites request is sent and cleared in every callback of getFavourites, even
     * when the activity is paused. A request still in flight at onStop therefore does not block
     * the next load.
     */
    private boolean mWSCallLockSet = false;
    private Toolbar toolbar;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mNoFavouritesView;
    private ImageView mNoFavouritesIv;
    LinearLayoutManager mLayoutManager;
    MessagesFavouritesAdapter mAdapter;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. Callers check it for null
     * before use.
     */
    private MessagesContactFragmentListener mListener;
    /**
     * Handed to the adapter in onCreate and afterwards only cleared and refilled, never reassigned
     * while non-null, before mAdapter.refresh().
     */
    private List<User> mFavouriteList;
    private Menu mMenu;

    /**
     * Callback to the host. idRequest is the existing request id from the server, or -1 when none
     * was found or the response was not a Request.
     */
    public interface MessagesContactFragmentListener {

        void onMessagesContactFragmentOpenMessageDialog(User user, int idRequest, int idDefinedRequest);
    }

    /**
     * The argument bundle is empty, so getArguments() in onCreate is non-null but holds no keys.
     */
    public static MessagesContactFragment newInstance() {

        MessagesContactFragment myFragment = new MessagesContactFragment();
        Bundle args = new Bundle();

        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle mArgs = getArguments();
        if (mArgs != null) {

            if (mArgs.containsKey("bundle.key.message.chat")) {

            }
        }

        // The application context is kept in a field for resources and the adapter, so the field
        // does not depend on one activity instance.
        mContext = getActivity().getApplicationContext();
        mDialogHelper = new DialogHelper(this);
        mFavouriteList = new ArrayList<>();
        // The adapter is built once per fragment instance here, not per view, and reattached to
        // each new RecyclerView in onCreateView.
        mAdapter = new MessagesFavouritesAdapter(mContext, getSuperActivity(), mFavouriteList, this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_messages_favourites, container, false);

        toolbar = (Toolbar) v.findViewById(R.id.messages_favourites_toolbar);
        toolbar.setTitle(mContext.getResources().getString(R.string.message_favourite_title));
        // getSupportActionBar() is only set after setSupportActionBar, so the up-button call below
        // must come after this line. setHasOptionsMenu makes onCreateOptionsMenu run for this
        // fragment.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);

        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRoot = (CoordinatorLayout) v.findViewById(R.id.messages_favourites_root);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.fragment_messages_favourites_listview);
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(0f));

        mNoFavouritesView = (TextView) v.findViewById(R.id.fragment_messages_favourites_no_messages);
        mNoFavouritesIv = (ImageView) v.findViewById(R.id.fragment_messages_favourites_no_messages_iv);
        // Tapping the empty-state image retries the load, still subject to the request lock.
        mNoFavouritesIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLoadingFavourites();
            }
        });

        mLayoutManager = new LinearLayoutManager(mContext);
        // Item changes are declared not to change the RecyclerView's own size.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar) v.findViewById(R.id.fragment_messages_favourites_progressbar);

        return v;
    }

    @Override
    public void onStop() {

        super.onStop();

        // Stopping hides the spinner and dismisses the indefinite snackbar, which would otherwise
        // stay on screen. The request lock is left to the pending callback.
        if (mProgressBar.isShown()) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Each resume reloads the list. If a request is still pending, the lock turns this call
        // into a no-op.
        tryLoadingFavourites();
    }

    /**
     * When offline and attached, this shows the error snackbar with a retry action and releases
     * the lock at once. Otherwise it clears any error snackbar and sends the request, keeping the
     * lock until a callback arrives.
     */
    private void tryLoadingFavourites() {

        if (!mWSCallLockSet) {
            mWSCallLockSet = true;
            if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
                showSnackBar(true, mContext.getResources().getString(R.string.error_own_network_offline_dialog_text_snackbar));
                loading = false;
                mWSCallLockSet = false;
            } else {
                showSnackBar(false, null);
                getFavourites();
            }
        }
    }

    /**
     * A null list is treated as empty. For example, three users fill the list, hide the
     * empty-state views and show the RecyclerView. An empty or null list shows the image and text
     * and hides the list.
     */
    private void updateAdapter(List<User> list) {

        if (mFavouriteList == null) {
            mFavouriteList = new ArrayList<>();
        }

        mFavouriteList.clear();

        if (list != null) {
            mFavouriteList.addAll(list);
        }

        mAdapter.refresh();

        if ((mFavouriteList == null || mFavouriteList.isEmpty())) {
            mNoFavouritesIv.setVisibility(View.VISIBLE);
            mNoFavouritesView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mNoFavouritesIv.setVisibility(View.GONE);
            mNoFavouritesView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) item is handled as a back press. The result still comes from the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getSuperActivity().onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * flag true is the error state. It hides the list, empties the adapter, shows the empty-state
     * views and shows an indefinite snackbar whose action retries the load. flag false only
     * dismisses a visible snackbar and hides the empty-state views. Both paths first hide the
     * progress bar, so getFavourites turns it back on after this runs.
     */
    private void showSnackBar(boolean flag, String textSnackbar) {

        setProgressBarVisibility(false);
        loading = false;
        mRecyclerView.setVisibility(flag ? View.GONE : View.VISIBLE);

        if (flag == true) {

            mNoFavouritesIv.setVisibility(View.VISIBLE);
            mNoFavouritesView.setVisibility(View.VISIBLE);
            updateAdapter(new ArrayList<User>());

            mSnackbar = Snackbar.make(mRoot, textSnackbar, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(mContext.getResources().getString(R.string.error_load_data_action_snackbar_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            tryLoadingFavourites();
                        }

                    }).show();

        } else {

            if (!flag && mSnackbar != null && mSnackbar.isShown()) {
                mNoFavouritesIv.setVisibility(View.GONE);
                mNoFavouritesView.setVisibility(View.GONE);
                mSnackbar.dismiss();
            }
        }
    }

    /**
     * Only users with a main photo may open messages. Otherwise a dialog explains that a profile
     * picture is missing.
     */
    @Override
    public void onMessagesFavouriteClicked(User user) {

        if (TeldeZoApplication.getActiveUser().getMainPhoto() != null) {
            checkIfMessagesAvailable(user);
        } else if (mDialogHelper != null) {
            mDialogHelper.showNoProfilePictureDialog(mContext);
        }
    }

    /**
     * Builds the response listener, hides the empty-state views and shows the spinner, then sends
     * the request. Each callback touches views only while the activity is not paused and the
     * fragment is added.
     */
    private void getFavourites() {

        TeldeZoResponseListener responseListener = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                // A response that is not a UserList changes no views, but the lock below is still
                // released.
                if (!getSuperActivity().isPaused() && isAdded() && object instanceof UserList) {
                    UserList userList = (UserList) object;
                    List<User> tmpList = new ArrayList<>();
                    hideWSLoadingDialog();
                    // A UserList without an inner list shows the error snackbar, which already
                    // empties the adapter. The call below then passes the still-empty tmpList, so
                    // the empty state stays.
                    if (userList != null && userList.getUserList() != null) {
                        tmpList = userList.getUserList();
                    } else {
                        showSnackBar(true, mContext.getResources().getString(R.string.error_webservice_not_available_short));
                    }

                    updateAdapter(tmpList);
                }
                setProgressBarVisibility(false);
                loading = false;
                mWSCallLockSet = false;
                loading = false;
            }

            // Server-reported error: empties the list, then shows the error snackbar with a retry
            // action.
            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS error) {

                if (!getSuperActivity().isPaused() && isAdded()) {
                    if (mFavouriteList == null) {
                        mFavouriteList = new ArrayList<>();
                    }

                    mFavouriteList.clear();

                    updateAdapter(new ArrayList<User>());
                    hideWSLoadingDialog();
                    setProgressBarVisibility(false);
                    loading = false;
                    loading = false;
                    mWSCallLockSet = false;
                    showSnackBar(true, mContext.getResources().getString(R.string.error_webservice_not_available_short));
                }
                mWSCallLockSet = false;

            }

            // Transport error from Volley: handled the same way as a functional error.
            @Override
            public void onErrorHTTP(VolleyError error, JacksonJsonRequest request) {

                if (!getSuperActivity().isPaused() && isAdded()) {

                    if (mFavouriteList == null) {
                        mFavouriteList = new ArrayList<>();
                    }

                    mFavouriteList.clear();

                    updateAdapter(new ArrayList<User>());
                    hideWSLoadingDialog();
                    showSnackBar(true, mContext.getResources().getString(R.string.error_webservice_not_available_short));
                    loading = false;
                    mWSCallLockSet = false;
                    setProgressBarVisibility(false);
                    loading = false;
                }
                mWSCallLockSet = false;

            }
        };

        mNoFavouritesIv.setVisibility(View.GONE);
        mNoFavouritesView.setVisibility(View.GONE);

        setProgressBarVisibility(true);

        RequestManager.getInstance().getFavourites(responseListener);
    }

    /**
     * true shows the bar once the view exists. false hides it.
     */
    private void setProgressBarVisibility(boolean visible) {

        if (visible && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The host activity must implement MessagesContactFragmentListener. Otherwise attaching fails
     * at once with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            mListener = (MessagesContactFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement MessagesContactFragmentListener");
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The adapter is released with the fragment. Only onCreate builds a new one.
        if (mAdapter != null) {
            mAdapter.removeListener();
        }
        mAdapter = null;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // With the listener gone, a late checkMsgStatus response opens no dialog, because each use
        // checks for null.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first leaves only this fragment's menu items in the toolbar.
        menu.clear();
        inflater.inflate(R.menu.menu_messages_contact, menu);
        mMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Offline and attached shows a dialog and sends nothing. Otherwise the check runs with
     * defined-request id 1.
     */
    private void checkIfMessagesAvailable(User user) {

        // ask the server whether a request already exists before opening the message dialog
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));

        } else {

            checkMsgStatus(1, user);
        }
    }

    /**
     * Sends the club id, the user's id and idDefinedRequest, then shows the spinner until a
     * callback hides it. idDefinedRequest is passed to the listener unchanged.
     */
    private void checkMsgStatus(final int idDefinedRequest, final User user) {

        TeldeZoResponseListener responseListener = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    if (object instanceof Request) {
                        Request req = (Request) object;
                        // For example, a Request with idRequest 57 opens the dialog with (user,
                        // 57, 1). An idRequest of 0 or less gives (user, -1, 1).
                        if (req != null && req.getIdRequest() > 0) {
                            if (mListener != null) {
                                mListener.onMessagesContactFragmentOpenMessageDialog(user, req.getIdRequest(), idDefinedRequest);
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onMessagesContactFragmentOpenMessageDialog(user, -1, idDefinedRequest);
                            }
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onMessagesContactFragmentOpenMessageDialog(user, -1, idDefinedRequest);
                        }
                    }
                }
                // On success the spinner is hidden even when the activity is paused. The error
                // paths hide it only while the activity is active and the fragment is added.
                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS error) {
                // A functional error with a null error object shows no toast and leaves the
                // spinner as it is.
                if (!getSuperActivity().isPaused() && error != null && isAdded()) {
                    hideWSLoadingDialog();
                    Toast.makeText(getActivity(), mContext.getResources().getString(R.string.error_standard_message), Toast.LENGTH_SHORT).show();
                    setProgressBarVisibility(false);
                }
            }

            @Override
            public void onErrorHTTP(VolleyError error, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    hideWSLoadingDialog();
                    Toast.makeText(getActivity(), mContext.getResources().getString(R.string.error_webservice_not_available), Toast.LENGTH_SHORT).show();
                    setProgressBarVisibility(false);
                }
            }
        };

        RequestManager.getInstance().checkRequestAvailable(TeldeZoApplication.getClubId(), user.getIdUser(), idDefinedRequest, responseListener);
        setProgressBarVisibility(true);
    }
}
