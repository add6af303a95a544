/*
 * Shows a club's chat messages in a paged RecyclerView loaded from a web service, lets the user
 * select and delete messages, and forwards taps to the hosting activity through
 * ChatFragmentListener. All list loads go through tryLoadingUserData, which takes the
 * mWSCallLockSet lock and checks the network. It then calls getMessagesList, whose callbacks
 * release the lock and pass the page to setListViewAdapter. That method changes mMessageList in
 * place, either appending for scroll pages or replacing and inserting ad placeholders for full
 * reloads. Menu items switch delete mode on and off, checkbox callbacks from the adapter enable
 * the delete button, and a successful delete removes the sent ids from the list locally and
 * reports the new unread count to the activity.
 */
package io.teldezo.android.fragments.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.adapter.MessagesAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Message;
import io.teldezo.android.model.ws.results.MessageList;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.views.MyFloatingActionButton;
import io.teldezo.android.views.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements MessagesAdapter.MessageClickListener so the adapter can report row taps, profile taps
 * and checkbox changes back to this fragment, which passes the first two on to the activity.
 */
public class MessagesFragment extends AbstractFragment implements MessagesAdapter.MessageClickListener {

    public static final String TAG = "MessagesFragment";

    private Toolbar toolbar;

    private CoordinatorLayout mRoot;

    private MyFloatingActionButton mNewMessageButton;

    private Button mDeleteButton;

    private ProgressBar mProgressBar;

    private TextView mNoMessagesView;
    private ImageView mNoMessagesIv;

    private Snackbar mSnackbar;

    /**
     * Listener instance to ensure that activity implements the needed methods of the listener. This is used for communication between fragment and activity.
     */
    private ChatFragmentListener mListener;

    // Loaded message list from the WS
    private List<Message> mMessageList;

    private Context mContext;

    // The adapter to map the message list to the listview
    MessagesAdapter mAdapter;

    // The layout manager of the listview
    LinearLayoutManager mLayoutManager;

    // The listview that contains the outter loop of messages
    private RecyclerView mRecyclerView;

    /**
     * Scroll metrics refreshed in onScrolled on each downward scroll while more pages may exist,
     * and only read there.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;

    /**
     * Set when the scroll listener asks for the next page and cleared by the request callbacks or
     * the offline branch, so reaching the list end again while a page is pending does not ask a
     * second time.
     */
    private boolean loading = false;

    // To prevent multiple WS calls at the same time
    private boolean mWSCallLockSet = false;

    /**
     * Becomes true when a page returns fewer than mLimit messages, or none; while it is true,
     * scrolling down no longer asks for more.
     */
    private boolean mAllMessagesLoaded = false;

    /**
     * Page size sent to the web service; onCreate replaces it with the
     * R.integer.limit_messages_overview resource, so 20 only holds before that.
     */
    private int mLimit = 20;

    // Reference used when this fragment is constructed to load up send message screen with correct user
    private Message mRequestToLoad = null;

    /**
     * The toolbar menu last inflated in onCreateOptionsMenu, compared with incoming menus so the
     * same menu is not inflated twice.
     */
    private Menu mMenu;

    /**
     * Menu items that start and cancel delete mode; they are assigned only in onCreateOptionsMenu
     * and are read afterwards by showDeleteMode and the load callbacks.
     */
    private MenuItem mDeleteItem;
    private MenuItem mCancelDeleteItem;

    // If the user starts delete mode the checkboxes must be displayed
    private boolean mShowDeleteCheckBoxes = false;

    /**
     * Tracks the greyed-out look of mDeleteButton; the click listener ignores taps while it is
     * true, onMessageEditCheckBoxClicked flips it as checkboxes change, and entering or leaving
     * delete mode resets it to true.
     */
    private boolean mDeleteButtonDisabled = true;

    /**
     * Creates an instance of this fragment and is called when requested by its activity.
     *
     * @param messageWS {@link Message} whose chat is opened once the message list is loaded
     * @return fragment instance
     */
    public static MessagesFragment newInstance(final Message messageWS) {
        MessagesFragment myFragment = new MessagesFragment();

        Bundle args = new Bundle();
        // The message is stored as a Parcelable under this key so onCreate can read it back into
        // mRequestToLoad, also when the system recreates the fragment from its arguments.
        args.putParcelable("bundle.key.message.chat", messageWS);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Called when creating the fragment. Retrieves and sets the data from the newInstance method and creates the adapter.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without the key mRequestToLoad stays null, and loaded pages are only displayed and never
        // used to open a chat.
        if (args != null && args.containsKey("bundle.key.message.chat")) {
            mRequestToLoad = args.getParcelable("bundle.key.message.chat");
        }

        // The application context is kept and used for resources, the adapter and the layout
        // manager.
        mContext = getActivity().getApplicationContext();
        mLimit = mContext.getResources().getInteger(R.integer.limit_messages_overview);
        // Created once per fragment instance and handed to the adapter; later loads clear and
        // refill this same instance rather than assigning a new one, so the object given to the
        // adapter is the one that changes.
        mMessageList = new ArrayList<Message>();

        // Passes the fragment itself as the click listener, so onMessageClicked,
        // onMessageProfileClicked and onMessageEditCheckBoxClicked receive the adapter's events.
        mAdapter = new MessagesAdapter(mContext, getSuperActivity(), mMessageList, false, this);
    }

    /**
     * Creates and returns the view hierarchy associated with the fragment. This component adds a toolbar, buttons and the message list to the layout and adds a drawerlayout
     * and listener to the attached activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        // Add toolbar view
        toolbar = (Toolbar) view.findViewById(R.id.chat_toolbar);
        // Set toolbar
        getSuperActivity().setSupportActionBar(toolbar);

        // Add drawerlayout containing navigation menu
        DrawerLayout drawer = (DrawerLayout) getSuperActivity().findViewById(R.id.drawer_layout);
        // The drawer belongs to the activity layout, not this fragment's; the toggle ties it to
        // this fragment's toolbar so the navigation icon opens the drawer, and syncState draws the
        // icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Add item menu icon layout components and listeners
        setHasOptionsMenu(true);

        // Set toolbar title
        toolbar.setTitle(getString(R.string.chat_messages));
        toolbar.setLogo(ContextCompat.getDrawable(mContext, R.drawable.messages_logo_small));

        // Snackbars are anchored to this CoordinatorLayout.
        mRoot = (CoordinatorLayout) view.findViewById(R.id.chat_root);

        // Add new message actionbutton
        mNewMessageButton = (MyFloatingActionButton) view.findViewById(R.id.fragment_message_send_actionbutton);
        mNewMessageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                newMessageClicked();
            }
        });

        mDeleteButton = (Button) view.findViewById(R.id.message_delete_button);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Taps are ignored while the button is greyed out; otherwise the selected messages
                // are sent for deletion and delete mode ends at once, before the web service
                // answers.
                if (!mDeleteButtonDisabled) {
                    // Must run before the mode change: it reads the selection flags, which are
                    // only cleared later by resetCheckBoxList in the response callbacks.
                    deleteMessages();

                    showDeleteMode(false);
                    // showDeleteMode only changes flags and views, so the new checkbox flag has to
                    // be passed to the adapter separately.
                    mAdapter.refresh(mShowDeleteCheckBoxes);
                }
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_chat_listview);
        final VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(0.0F);
        mRecyclerView.addItemDecoration(verticalSpaceItemDecoration);

        mNoMessagesView = (TextView) view.findViewById(R.id.fragment_chat_no_messages);
        mNoMessagesIv = (ImageView) view.findViewById(R.id.fragment_chat_no_messages_iv);
        mNoMessagesIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Tapping the empty-state image retries a full reload that replaces the list,
                // using DateHelper.getDateTomorrorow() as start date.
                tryLoadingUserData(DateHelper.getDateTomorrorow(), true);
            }
        });

        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mAdapter);

        // Add a progressbar
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_chat_progressbar);

        // Endless paging: when scrolling down brings the last item into view, the next page is
        // requested starting from the sent time of the last loaded message.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {

                // Only downward scrolls trigger paging; dy is the vertical distance since the
                // previous callback.
                if (dy > 0) {
                    // dy > 0 -> scrolling down
                    // If not all messages are already loaded
                    if (!mAllMessagesLoaded) {
                        visibleItemCount = mLayoutManager.getChildCount();
                        totalItemCount = mLayoutManager.getItemCount();
                        pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                        // End of the list reached
                        if ((!loading) && (visibleItemCount + pastVisiblesItems >= totalItemCount)) {
                            loading = true;

                            // Defaults to now when the list is empty; otherwise the last entry's
                            // sent time is used, but only when the first entry has a sent time.
                            Date startDate = new Date();

                            if (mMessageList != null && !mMessageList.isEmpty()) {
                                // Loading by date in ws
                                if (mMessageList.get(0).getMessageSentTime() != null) {
                                    startDate = mMessageList.get(mMessageList.size() - 1).getMessageSentTime();
                                }
                            }

                            // Load next items
                            tryLoadingUserData(startDate, false);
                        }
                    }
                }

                if (mRecyclerView != null && mRecyclerView.getChildCount() > 0) {
                    mLayoutManager.findFirstCompletelyVisibleItemPosition();
                }
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An indefinite snackbar stays until dismissed, so it and the progress bar are cleared
        // when the screen stops; onResume reloads and shows them again as needed.
        if (mProgressBar.isShown()) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Adds MessagesContactFragment on top of this one in main_container_detail with add rather
     * than replace, so this fragment keeps its views, and the back stack entry lets back
     * navigation remove the contact screen.
     */
    private void newMessageClicked() {
        getSuperActivity().getSupportFragmentManager();
        MessagesContactFragment messagesContactFragment = MessagesContactFragment.newInstance();
        FragmentTransaction transaction = getSuperActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("MessagesContactFragment");
        transaction.add(R.id.main_container_detail, messagesContactFragment, "MessagesContactFragment");
        transaction.commit();
    }

    /**
     * Entry point for the activity to force a full reload; skipped while the activity reports
     * being paused or the fragment is not attached, in which cases onResume reloads later.
     */
    public void updateFragment() {
        if (!getSuperActivity().isPaused() && isAdded()) {
            tryLoadingUserData(DateHelper.getDateTomorrorow(), true);
        }
    }

    /**
     * Entering delete mode shows a greyed delete button and hides the new-message button; leaving
     * restores them. The delete button starts disabled both ways, so a checkbox must be ticked
     * before it acts. Menu item visibility follows afterwards, and callers must refresh the
     * adapter themselves.
     */
    private void showDeleteMode(final boolean showIt) {

        if (showIt) {
            // Multiplying the background with grey gives the disabled look; clearColorFilter here
            // and in onMessageEditCheckBoxClicked removes it.
            mDeleteButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mDeleteButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.VISIBLE);
            mShowDeleteCheckBoxes = true;

            mNewMessageButton.setVisibility(View.GONE);
        } else {
            mDeleteButton.getBackground().clearColorFilter();
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.GONE);
            mShowDeleteCheckBoxes = false;

            mNewMessageButton.setVisibility(View.VISIBLE);
        }

        // With no messages neither item is shown, since there is nothing to select; otherwise
        // exactly one of the two is visible.
        if (mMessageList == null || mMessageList.isEmpty()) {
            mDeleteItem.setVisible(false);
            mCancelDeleteItem.setVisible(false);
        } else {
            mDeleteItem.setVisible(!mShowDeleteCheckBoxes);
            mCancelDeleteItem.setVisible(mShowDeleteCheckBoxes);
        }
    }

    /**
     * Clears the selection flag of each message, skipping null entries, so that leaving delete
     * mode does not carry old ticks into the next one.
     */
    private void resetCheckBoxList() {
        if (mMessageList != null && !mMessageList.isEmpty()) {
            for (final Message msg : mMessageList) {
                if (msg != null) {
                    msg.setSelected(false);
                }
            }
        }
    }

    /**
     * Checks whether the lower case form of fullString contains subString
     *
     * @param fullString a longer string (referred to the substring)
     * @param subString  the substring what is looked for in the fullString
     *
     * @return {@code true} if both strings are not empty and subString is contained in fullString; {@code false} else
     */
    private boolean isSubString(final String fullString, final String subString) {
        // Only fullString is lower-cased, so subString must already be lower case to match:
        // ("Hello", "hel") gives true, ("Hello", "Hel") gives false.
        return !StringUtils.isEmpty(fullString) && !StringUtils.isEmpty(subString) && fullString.toLowerCase().contains(subString);
    }

    /**
     * Called when resuming the fragment and makes a webservice call to load the data.
     */
    @Override
    public void onResume() {
        super.onResume();
        toolbar.setTitle("");
        // Each resume reloads the full list, replacing whatever scroll paging had appended.
        tryLoadingUserData(DateHelper.getDateTomorrorow(), true);
    }

    /**
     * Called when a new message is received
     */
    public void newMessageReceived(final Message message) {
        // Any incoming message triggers a full reload of the list; while a load is running, the
        // lock in tryLoadingUserData drops this one.
        tryLoadingUserData(DateHelper.getDateTomorrorow(), true);
    }

    /**
     * Single gate for all list loads. The lock is taken before the network check and released at
     * once when offline; otherwise the callbacks of getMessagesList release it. A call made while
     * the lock is held is dropped, not queued.
     */
    private void tryLoadingUserData(final Date date, final boolean resetList) {
        if (!mWSCallLockSet) {
            mWSCallLockSet = true;

            // Check internet availability
            if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
                // Offline: hide the list, show the empty-state views and an indefinite snackbar
                // with a retry action, and release both flags so retry or scrolling can try again.
                showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));

                loading = false;
                mWSCallLockSet = false;
            } else {
                // Dismisses an earlier offline snackbar before requesting.
                showSnackBar(false, null);
                getMessagesList(date, resetList);
            }
        }
    }

    /**
     * Collects getIdRequest of every selected message and calls the web service only when at least
     * one is selected. Example: messages with ids 4, 7 and 9 where 7 and 9 are ticked send [7, 9].
     */
    private void deleteMessages() {

        final ArrayList<Integer> newList = new ArrayList<Integer>();

        if (mMessageList != null && !mMessageList.isEmpty()) {
            // Collect the ids of the selected messages
            for (final Message msg : mMessageList) {
                if (msg.isSelected()) {
                    newList.add(msg.getIdRequest());
                }
            }
        }

        if (newList != null && !newList.isEmpty()) {
            callDeleteWS(newList);
        }
    }

    /**
     * Sends the ids to the web service. Status 200 removes them locally and toasts success;
     * another status or a functional error toasts failure; an HTTP error or an unexpected response
     * type shows a dialog. Each of these clears the selection, leaves delete mode and hides the
     * progress bar, which is shown right after the request is queued.
     */
    private void callDeleteWS(final ArrayList<Integer> messagesToDelete) {
        if (RequestManager.getInstance().isNetworkOnline()) {

            if (messagesToDelete != null && !messagesToDelete.isEmpty()) {
                final TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

                    @Override
                    public void onResponseHTTP(final JacksonJsonRequest request, final Object object) {

                        if (!getSuperActivity().isPaused() && isAdded() && object instanceof MessageWS) {

                            final MessageWS msg = (MessageWS) object;

                            // The answer carries no list, so on success the removal is applied
                            // locally from the ids that were sent rather than by reloading.
                            if (msg != null && msg.getStatus() == 200) {

                                if (messagesToDelete != null) {
                                    updateAdapterWithRemovedElements(messagesToDelete);

                                    // Several ids use the plural text with the count formatted in,
                                    // so 3 deleted ids put "3" into the format placeholder; one id
                                    // uses the singular text.
                                    if (messagesToDelete.size() > 1) {
                                        final String temp = mContext.getResources().getString(R.string.message_delete_messages_success_plural);
                                        Toast.makeText(getActivity(), String.format(temp, Integer.toString(messagesToDelete.size())), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.message_delete_messages_success_singular), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                if (messagesToDelete != null && messagesToDelete.size() > 1) {
                                    Toast.makeText(getActivity(), getString(R.string.message_delete_messages_error_plural), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.message_delete_messages_error_singular), Toast.LENGTH_SHORT).show();
                                }
                            }

                            resetCheckBoxList();
                            showDeleteMode(false);

                            setProgressBarVisibility(false);
                        } else if (isAdded()) {
                            getSuperActivity().showDialog(getString(R.string.error_standard_message));
                            setProgressBarVisibility(false);
                            resetCheckBoxList();
                            showDeleteMode(false);
                        }
                    }

                    @Override
                    public void onErrorFunctional(final JacksonJsonRequest request, final MessageWS messageWS) {
                        if (!getSuperActivity().isPaused() && isAdded() && messageWS != null) {

                            if (messagesToDelete != null && messagesToDelete.size() > 1) {
                                Toast.makeText(getActivity(), getString(R.string.message_delete_messages_error_plural), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.message_delete_messages_error_singular), Toast.LENGTH_SHORT).show();
                            }

                            setProgressBarVisibility(false);
                            resetCheckBoxList();
                            showDeleteMode(false);
                        }
                    }

                    @Override
                    public void onErrorHTTP(final VolleyError error, final JacksonJsonRequest request) {
                        if (!getSuperActivity().isPaused() && isAdded()) {
                            getSuperActivity().showDialog(getString(R.string.error_webservice_not_available));
                            setProgressBarVisibility(false);
                            resetCheckBoxList();
                            showDeleteMode(false);
                        }
                    }
                };

                RequestManager.getInstance().deleteRequests(messagesToDelete, response);
                setProgressBarVisibility(true);
            }
        } else {
            // Offline: the retry snackbar is shown, which also hides the list, and nothing is
            // sent.
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));

            loading = false;
            mWSCallLockSet = false;
        }
    }

    /**
     * Rebuilds mMessageList without any entry whose getIdRequest matches a deleted id, keeping
     * order, by scanning the id list for each message. Example: ids 3, 5, 8 with [5] deleted leave
     * 3, 8; an empty or null id list keeps everything. The list instance is cleared and refilled,
     * then the unread count is recomputed and sent to the activity.
     */
    private void updateAdapterWithRemovedElements(final List<Integer> deletedList) {

        final ArrayList<Message> newList = new ArrayList<Message>();

        if (mMessageList != null) {
            for (final Message msg : mMessageList) {
                if (deletedList != null && !deletedList.isEmpty()) {
                    boolean msgNotDeleted = true;

                    for (final int deletedKey : deletedList) {
                        if (deletedKey == msg.getIdRequest()) {
                            msgNotDeleted = false;
                            break;
                        }
                    }

                    if (msgNotDeleted) {
                        newList.add(msg);
                    }
                } else {
                    newList.add(msg);
                }
            }

            mMessageList.clear();
            mMessageList.addAll(newList);
            mAdapter.refresh(mShowDeleteCheckBoxes);
            // The empty-state views are only shown here, never hidden, since removing entries
            // cannot make an empty list non-empty.
            if (mMessageList == null || mMessageList.isEmpty()) {
                mNoMessagesIv.setVisibility(View.VISIBLE);
                mNoMessagesView.setVisibility(View.VISIBLE);
            }

            if (mListener != null) {
                mListener.onChatFragmentNumberUnreadRequestRefreshed(getNumberOfUnreadMessages());
            }
        }
    }

    /**
     * Counts entries whose getRequestIsRead() is 0, skipping null entries and ad placeholders.
     * Example: read flags 0, 1, 0 plus one ad gives 2.
     */
    private int getNumberOfUnreadMessages() {
        int unreadMessages = 0;
        if (mMessageList != null && mMessageList.isEmpty() == false) {
            for (final Message msg : mMessageList) {
                if (msg != null) {
                    if (msg.getRequestIsRead() == 0 && !msg.isAddMobType()) {
                        ++unreadMessages;
                    }
                }
            }
        }

        return unreadMessages;
    }

    /**
     * Shows the menu items in the actionbar when adding the layout.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflates whenever this screen's own toolbar passes a new menu, so mDeleteItem and
        // mCancelDeleteItem always refer to the menu it shows. The menus of screens shown over it
        // are left alone.
        if (mMenu != menu && menu == toolbar.getMenu()) {
            // Clears the menu first so that inflating again does not duplicate its items.
            menu.clear();
            inflater.inflate(R.menu.menu_messages_edit_messages, menu);
            mMenu = menu;

            mDeleteItem = mMenu.findItem(R.id.action_delete);
            mAdapter.getMessageCheckBoxList();

            mCancelDeleteItem = mMenu.findItem(R.id.action_delete_return);

            // Visibility here does not look at mShowDeleteCheckBoxes: delete is offered when there
            // are messages, and cancel always starts hidden.
            if (mMessageList != null && !mMessageList.isEmpty()) {
                mDeleteItem.setVisible(true);
                mCancelDeleteItem.setVisible(false);
            } else {
                mDeleteItem.setVisible(false);
                mCancelDeleteItem.setVisible(false);
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Called when an item in the menu is selected. Starts or cancels the delete mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both handled items still reach the superclass call after the switch, so the return value
        // is the superclass's for every item.
        switch (item.getItemId()) {

            case R.id.action_delete:
                // Enter delete mode: buttons and menu items swap, then the adapter is refreshed
                // with the checkbox flag now true.
                showDeleteMode(true);
                mAdapter.refresh(mShowDeleteCheckBoxes);
                break;

            case R.id.action_delete_return:
                // Selection flags are cleared before the refresh so the rows are redrawn unticked.
                resetCheckBoxList();
                showDeleteMode(false);
                mAdapter.refresh(mShowDeleteCheckBoxes);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * true hides the list, shows the empty-state views and a new indefinite snackbar whose action
     * retries a full reload; false shows the list and, only when a snackbar is on screen, hides
     * the empty-state views and dismisses it. The text is only read for true, so callers pass null
     * with false.
     */
    private void showSnackBar(final boolean isVisible, final String textSnackbar) {
        mRecyclerView.setVisibility(isVisible ? View.GONE : View.VISIBLE);

        if (isVisible) {
            mNoMessagesIv.setVisibility(View.VISIBLE);
            mNoMessagesView.setVisibility(View.VISIBLE);

            mSnackbar = Snackbar.make(mRoot, textSnackbar, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    tryLoadingUserData(DateHelper.getDateTomorrorow(), true);
                }
            }).show();
        } else if (!isVisible && mSnackbar != null) {
            if (mSnackbar.isShown()) {
                mNoMessagesIv.setVisibility(View.GONE);
                mNoMessagesView.setVisibility(View.GONE);
                mSnackbar.dismiss();
            }
        }
    }

    /**
     * Sets the loaded messages to the list and refreshes the adapter and screen information.
     *
     * @param messageList the loaded messages to show
     */
    private void setListViewAdapter(List<Message> messageList, final boolean resetList) {

        if (messageList == null) {
            // null counts as an empty page; the error callbacks pass null with reset to clear the
            // list and stop paging.
            messageList = new ArrayList<Message>();
        }

        if (mMessageList == null) {
            mMessageList = new ArrayList<Message>();
        }

        // Is this really all data?
        if (messageList == null || messageList.isEmpty()) {
            mAllMessagesLoaded = true;
        } else if (messageList.size() < mLimit) {
            mAllMessagesLoaded = true;
        } else {
            mAllMessagesLoaded = false;
        }

        // Appending serves scroll pages; replacing serves full reloads, which are also the only
        // place ads are inserted.
        if (!resetList) {
            mMessageList.addAll(messageList);
        } else {
            mMessageList.clear();

            // Add ads
            if (messageList.size() > 2) {

                if (TeldeZoApplication.showAd(mContext)) {
                    // First part ad
                    final Message msgAd1 = new Message();
                    msgAd1.setIsAddMobType(true);
                    messageList.add(2, msgAd1);

                    if (messageList.size() > 6) {
                        // Second part ad
                        final Message msgAd2 = new Message();
                        msgAd2.setIsAddMobType(true);
                        messageList.add(6, msgAd2);
                    }
                }
            }

            mMessageList.addAll(messageList);
        }

        if (mAdapter != null) {
            // Both append and replace change the list in place, so the adapter is told that the
            // whole data set changed.
            mAdapter.notifyDataSetChanged();
        }

        if (mMessageList == null || mMessageList.isEmpty()) {
            mNoMessagesView.setVisibility(View.VISIBLE);
            mNoMessagesIv.setVisibility(View.VISIBLE);
        } else {
            mNoMessagesView.setVisibility(View.GONE);
            mNoMessagesIv.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for the message passed to newInstance by comparing getIdRequest, and returns the
     * loaded entry rather than the stored argument. On a match the reference is cleared, so the
     * chat opens only once; without a pending message or a match the result is null.
     */
    private Message getMessageWithReceiversToLoad(final List<Message> list) {
        if (mRequestToLoad != null) {
            for (final Message msg : list) {
                if (msg != null) {
                    if (msg.getIdRequest() == mRequestToLoad.getIdRequest()) {
                        mRequestToLoad = null;
                        return msg;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Makes a webservice call to get the message overview.
     */
    private void getMessagesList(final Date dateFrom, final boolean shouldResetList) {
        // Set listener to handle the result when the call is done.
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(final JacksonJsonRequest request, final Object object) {
                loading = false;
                mWSCallLockSet = false;
                if (isAdded() && !getSuperActivity().isPaused()) {
                    if (object instanceof MessageList) {
                        final MessageList msgList = (MessageList) object;

                        if (msgList != null && msgList.getMessageList() != null) {
                            // When the message from newInstance is in this page, its chat is
                            // opened and this page is not put into the list.
                            final Message msg = getMessageWithReceiversToLoad(msgList.getMessageList());
                            if (msg != null && mListener != null) {

                                // Start open messages screen
                                mListener.onChatFragmentMessageClicked(msg);
                            } else {
                                setListViewAdapter(msgList.getMessageList(), shouldResetList);
                            }

                            // Shows the delete item when neither item is visible, for example
                            // after an earlier empty result hid both; while delete mode shows the
                            // cancel item, both are left alone.
                            if (!mDeleteItem.isVisible() && !mCancelDeleteItem.isVisible()) {
                                mDeleteItem.setVisible(true);
                                mCancelDeleteItem.setVisible(false);
                            }
                        } else {
                            // A response without a list is handled as an empty page, so with a
                            // reset it clears the list and shows the empty state.
                            setListViewAdapter(new ArrayList<Message>(), shouldResetList);

                            mDeleteItem.setVisible(false);
                            mCancelDeleteItem.setVisible(false);
                        }

                        setProgressBarVisibility(false);

                        loading = false;
                        mWSCallLockSet = false;
                    } else {
                        // Any other response type is handled like an HTTP error: list cleared, end
                        // of data marked and the retry snackbar shown.
                        setProgressBarVisibility(false);

                        loading = false;
                        mWSCallLockSet = false;

                        // List is null so set the default connection problem screen
                        setListViewAdapter(null, true);
                        showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    }
                }
            }

            @Override
            public void onErrorFunctional(final JacksonJsonRequest request, final MessageWS messageWS) {
                loading = false;
                mWSCallLockSet = false;
                if (isAdded() && !getSuperActivity().isPaused() && messageWS != null) {
                    hideWSLoadingDialog();

                    setProgressBarVisibility(false);

                    loading = false;
                    mWSCallLockSet = false;

                    // List is null so set the default connection problem screen
                    setListViewAdapter(null, true);
                    // The cleared list and the end-of-data flag set by setListViewAdapter keep
                    // scrolling from paging until the snackbar's retry reloads.
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }

            @Override
            public void onErrorHTTP(final VolleyError error, final JacksonJsonRequest request) {
                loading = false;
                mWSCallLockSet = false;
                if (isAdded() && !getSuperActivity().isPaused()) {
                    hideWSLoadingDialog();

                    setProgressBarVisibility(false);

                    loading = false;
                    mWSCallLockSet = false;

                    // List is null so set the default connection problem screen
                    setListViewAdapter(null, true);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }
        };

        // Create and start a new request
        RequestManager.getInstance().getMessageListOverview(TeldeZoApplication.getClubId(), mLimit, dateFrom, response);
        mNoMessagesView.setVisibility(View.GONE);
        mNoMessagesIv.setVisibility(View.GONE);
        setProgressBarVisibility(true);
    }

    private void setProgressBarVisibility(final boolean isVisible) {
        if (isVisible && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a row in the listview is clicked and passes the message to the listener.
     */
    @Override
    public void onMessageClicked(final Message msg) {
        // Passes the tapped row's message to the activity; ignored once onDetach has cleared the
        // listener.
        if (msg != null && mListener != null) {
            mListener.onChatFragmentMessageClicked(msg);
        }
    }

    @Override
    public void onMessageProfileClicked(final int userid) {
        // Passes the user id from the tapped profile to the activity, if one is attached.
        if (mListener != null) {
            mListener.onChatFragmentProfileClicked(userid);
        }
    }

    /**
     * The adapter reports whether any checkbox is ticked; the button's look and
     * mDeleteButtonDisabled change only on a transition, so repeated reports with the same value
     * do nothing.
     */
    @Override
    public void onMessageEditCheckBoxClicked(final boolean isAtLeastOneCheckBoxActive) {
        if (isAtLeastOneCheckBoxActive && mDeleteButtonDisabled) {
            mDeleteButton.getBackground().clearColorFilter();
            mDeleteButton.setTextColor(getResources().getColor(R.color.white));
            mDeleteButtonDisabled = false;
        } else if (!isAtLeastOneCheckBoxActive && !mDeleteButtonDisabled) {
            mDeleteButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mDeleteButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mDeleteButtonDisabled = true;
        }
    }

    /**
     * Ensures that the attached activity implements the listener interface. Throws exception if the implementation is missing.
     *
     * @param activity the attached activity
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time when the host activity does not implement
            // ChatFragmentListener, and the error is rethrown with the activity in its message.
            mListener = (ChatFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatFragmentListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls removeListener on the adapter and drops the reference; onCreate builds a new
        // adapter if the fragment is created again.
        if (mAdapter != null) {
            mAdapter.removeListener();
        }
        mAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the callbacks that talk to the activity do nothing, since each checks
        // mListener for null first.
        mListener = null;
    }

    /**
     * Interface used for communication between fragment and activity. Implementer must implement these methods.
     */
    public interface ChatFragmentListener {

        /**
         * Opens the chat of the given message; called for row taps and for the message requested
         * through newInstance.
         */
        void onChatFragmentMessageClicked(Message messageWS);

        /**
         * Opens the profile of the user id reported by the adapter.
         */
        void onChatFragmentProfileClicked(int userid);

        /**
         * Receives the unread count computed after messages are removed locally.
         */
        void onChatFragmentNumberUnreadRequestRefreshed(int numberOfUnreadRequests);
    }
}
