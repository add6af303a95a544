/*
 * Shows one chat request as a reversed message list, loads pages of it from the server, sends new
 * messages and retries failed ones. onCreate reads the request and flags from the arguments and
 * builds the adapter over mMessageList, onCreateView wires the views, and onResume starts the
 * retry timer and loads the newest page. A send goes from sendMessage through a network time
 * lookup and a temporary unsent entry to sendNewMessage, or to createNewRequest while the request
 * does not yet exist on the server. Failed sends collect in mErrorMessagesList, which the timer
 * and wifiStateChanged drain. Incoming messages come through newMessageReceived, which swaps out
 * the matching temporary entry.
 */
package io.teldezo.android.fragments.chat;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.adapter.MessagesDetailAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.helpers.DialogHelper;
import io.teldezo.android.helpers.MultimediaHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Message;
import io.teldezo.android.model.ws.results.MessageList;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Status;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.utils.interfaces.DialogHelperInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement MessageDetailFragmentListener, or onAttach throws; the fragment
 * itself receives the adapter's profile clicks and the report and block results of DialogHelper.
 */
public class MessagesDetailFragment extends AbstractFragment implements MessagesDetailAdapter.MessageDetailClickListener, DialogHelperInterface {

    public static final String TAG = "MessagesDetailFragment";
    /**
     * newInstance writes these argument keys and onCreate reads them back, so a key must stay the
     * same in both places.
     */
    private static final String BUNDLE_KEY_MESSAGE_REQUEST = "bundle.key.message.chat";
    private static final String BUNDLE_KEY_IS_NOT_INIT_REQUEST = "bundle.key.isnotinitrequest";
    private static final String BUNDLE_KEY_IS_FORCE_KEYBOARD = "bundle.key.forcekeyboardopen";
    private static final String BUNDLE_KEY_IS_WINK_REQUEST = "bundle.key.iswinkrequest";
    private LinearLayoutManager mLayoutManager;
    private LinearLayout mMessagesFooter, mMessageEditLinearLayout;
    private RecyclerView mRecyclerView;
    private TextView mNoMessagesView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button mSendFeedbackButton;
    private boolean mWSLoaderLocked = false; // flag is used to lock threaded item loader
    private boolean mEmptyQueueLock = false; // flag is used to lock the error queue while it is emptied
    private boolean mMessageEditTextClicked = false; // flag is set when the user clicks the edit text, scroll to the newest message in this case
    /**
     * Set to true when a page comes back with fewer than mLimit messages; while true, onScrolled
     * keeps the swipe loader disabled.
     */
    private boolean mIsEndOfAllMessagesReached = false;
    /**
     * The default is replaced in onCreate by a resource value, and that value is the page size
     * sent with every load.
     */
    private int mLimit = 60;
    /**
     * 0 until the server has been told the request was read; getMessagesList and postMessageRead
     * set it to 1, so the read call from loading runs once.
     */
    private int mIsRead = 0;
    private MessageDetailFragmentListener mListener;
    private MessagesDetailAdapter mAdapter;
    /**
     * mMessageList is the same instance the adapter was built with, so changing it and then
     * calling notifyDataSetChanged redraws the list; the code treats index 0 as the newest and the
     * last index as the oldest.
     */
    private List<Message> mMessageList, mErrorMessagesList;
    private Message mRequest;
    private Context mContext;
    private DialogHelper mDialogHelper;
    private EditText mMessageEditText;
    /**
     * False while the request does not exist on the server: nothing is loaded, sends go through
     * createNewRequest and the delete item is hidden; newMessageReceived flips it to true.
     */
    private boolean isNotInitRequest = true;
    private boolean isWinkRequest = false;
    private boolean forceKeyboardOpen = false;
    private Timer mErrorTimer;
    /**
     * Handler() binds to the looper of the thread that creates the fragment; the retry timer posts
     * through it to leave its own thread.
     */
    private final Handler mMainHandler = new Handler();
    private TimerTask mErrorTimerTask;
    /**
     * Replaced in onCreate by a resource value before the timer is first scheduled in onResume.
     */
    private int mEmptyQueueIntervalSeconds = 15;
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;
    private TextView mSubTitleTextView, mTitleTextView;
    private TextView mSendButton;
    private CoordinatorLayout mRoot;
    private Snackbar mSnackbar;
    private Menu mMenu;
    private MenuItem mDeleteItem, mReportItem, mBlockItem;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mDialogHelper = new DialogHelper(this, this);


        mEmptyQueueIntervalSeconds = getResources().getInteger(R.integer.chat_empty_error_queue_interval_in_seconds);
        final Bundle bundle = getArguments();
        // Created before the argument check, so the queue exists even on the path that pops the
        // back stack.
        mErrorMessagesList = new ArrayList<>();
        // Without a request in the arguments the fragment pops itself off the back stack, and
        // mRequest, mContext and the adapter stay unset.
        if (bundle == null || !bundle.containsKey(BUNDLE_KEY_MESSAGE_REQUEST)) {
            getActivity().getFragmentManager().popBackStack();
        } else {
            mRequest = bundle.getParcelable(BUNDLE_KEY_MESSAGE_REQUEST);
            isNotInitRequest = bundle.getBoolean(BUNDLE_KEY_IS_NOT_INIT_REQUEST);
            forceKeyboardOpen = bundle.getBoolean(BUNDLE_KEY_IS_FORCE_KEYBOARD);
            isWinkRequest = bundle.getBoolean(BUNDLE_KEY_IS_WINK_REQUEST);
            if (mRequest != null) {
                // Taken from the request so that a request already read is not marked read again
                // after the first load.
                mIsRead = mRequest.getRequestIsRead();
                mContext = getActivity().getApplicationContext();
                // The application context is kept for resources, colours, sounds and the adapter,
                // so none of them hold on to the activity.
                mLimit = mContext.getResources().getInteger(R.integer.limit_messages_chat);

                mMessageList = new ArrayList<>();
                mAdapter = new MessagesDetailAdapter(mContext, mMessageList, mRequest.getReceivers(), this);

            } else {
                getActivity().getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_messages_detail, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_message_detail_swipe_refresh_layout);
        mMessagesFooter = (LinearLayout) view.findViewById(R.id.fragment_messages_detail_footer);
        mMessageEditLinearLayout = (LinearLayout) view.findViewById(R.id.fragment_messages_edit_root);
        mSendFeedbackButton = (Button) view.findViewById(R.id.message_send_feedback);

        mSendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RequestManager.getInstance().isNetworkOnline()) {
                    mDialogHelper.showFeedbackDialog(mContext);
                } else {
                    hideWSLoadingDialog();
                    getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
                }
            }
        });

        // used to handle system message
        if (mRequest.getIdDefinedRequest() == 3) {
            // With value 3 the feedback button takes the place of the edit row, so no message can
            // be typed.
            mSendFeedbackButton.setVisibility(View.VISIBLE);
            mMessageEditLinearLayout.setVisibility(View.GONE);
        } else {
            mSendFeedbackButton.setVisibility(View.GONE);
            mMessageEditLinearLayout.setVisibility(View.VISIBLE);
        }

        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(mContext, android.R.color.holo_blue_bright),
                ContextCompat.getColor(mContext, android.R.color.holo_green_light),
                ContextCompat.getColor(mContext, android.R.color.holo_orange_light),
                ContextCompat.getColor(mContext, android.R.color.holo_red_light)
        );

        // Pulling down loads the page that comes before the oldest listed message. Offline, the
        // spinner is only shown for 1000 ms and then stopped. Online, the from-date is the sent
        // time of the last entry (the oldest), or DateHelper.getDateTomorrorow() when the list is
        // empty or that time is null. The page is appended (addNewToExisting true), and the
        // progress bar is suppressed because the swipe spinner already shows.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);

                if (!RequestManager.getInstance().isNetworkOnline()) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopRefreshing();
                        }
                    }, 1000);

                } else {

                    Date fromDate = null;
                    if (mMessageList != null && !mMessageList.isEmpty()) {
                        fromDate = mMessageList.get(mMessageList.size() - 1).getMessageSentTime();
                    }

                    if (fromDate == null) {
                        fromDate = DateHelper.getDateTomorrorow();
                    }

                    tryLoadingMessageData(fromDate, true, true);
                }


            }
        });

        mToolbar = (Toolbar) view.findViewById(R.id.fragment_messages_detail_toolbar);

        mTitleTextView = (TextView) view.findViewById(R.id.message_detail_title);
        mTitleTextView.setTag("bold");
        TeldeZoApplication.applyCustomFont(mTitleTextView);
        mSubTitleTextView = (TextView) view.findViewById(R.id.message_detail_subtitle);
        // updateToolbarText only writes while the fragment is added and mToolbar is set, which is
        // why mToolbar is looked up first.
        updateToolbarText();

        // Together with setHasOptionsMenu this makes onCreateOptionsMenu below build the delete,
        // block and report items.
        getSuperActivity().setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);

        // Enabling Up / Back navigation
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRoot = (CoordinatorLayout) view.findViewById(R.id.profile_messages_detail_root);
        mMessageEditText = (EditText) view.findViewById(R.id.fragment_messages_detail_edittext);
        mMessageEditText.setCursorVisible(true);
        // The flag makes the next layout change, usually the keyboard opening, scroll the list to
        // the newest message.
        mMessageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageEditTextClicked = true;
            }
        });

        mMessageEditText.setText("");
        mSendButton = (TextView) view.findViewById(R.id.fragment_messages_detail_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mMessageEditText != null) {
                    sendMessage(mMessageEditText.getText().toString());
                }
            }
        });
        setSendButtonActive(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_messages_detail_recyclerview);
        mNoMessagesView = (TextView) view.findViewById(R.id.fragment_messages_detail_textview);
        // A request not yet created has nothing to load, so the empty-list text would be wrong
        // here.
        if (!isNotInitRequest) {
            mNoMessagesView.setVisibility(View.GONE);

        }

        if (forceKeyboardOpen) {
            // toggleSoftInput toggles, so this opens the keyboard only if it is closed at this
            // point.
            InputMethodManager imm = (InputMethodManager) getSuperActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(mContext);


        mRecyclerView.setHasFixedSize(true);
        // With reverse layout and stack from end, adapter position 0 is drawn at the bottom, so
        // the newest message sits just above the edit row and older ones scroll up.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_messages_detail_progressbar);

        // The flag is cleared after every layout pass, so only the first layout change after a tap
        // on the edit text scrolls, and only when there are messages.
        mRecyclerView.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (mLayoutManager != null && mMessageList != null && !mMessageList.isEmpty() && mMessageEditTextClicked) {
                    mRecyclerView.smoothScrollToPosition(0);
                }

                mMessageEditTextClicked = false;
            }
        });

        // Turns the swipe loader on only when the oldest entry is fully visible, no load is
        // running and more pages may exist. In a reversed layout
        // findLastCompletelyVisibleItemPosition gives the topmost item, despite the variable name.
        // Example: 60 messages and position 59 fully visible enable it; position 50 does not. With
        // an empty list the target is 0, and -1 (nothing fully visible) leaves it disabled.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                boolean enable = false;
                if (mRecyclerView != null && mRecyclerView.getChildCount() > 0) {
                    // Check if the oldest message is completely visible
                    int firstVisible = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    if (firstVisible != -1) {
                        int firstPosition = 0;
                        if (mMessageList != null && !mMessageList.isEmpty()) {
                            firstPosition = mMessageList.size() - 1;
                        }

                        enable = firstVisible == firstPosition;

                        if (!enable) {
                            enable = false;
                        } else if (mWSLoaderLocked || mIsEndOfAllMessagesReached) {
                            enable = false;
                        }
                    }
                }


                // Runs on every scroll, so the enabled state follows the position, and the pull
                // can only start at the top of the history.
                mSwipeRefreshLayout.setEnabled(enable);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        mMessageEditText.setCursorVisible(true);
        mMessageEditText.requestFocus();

        // The field is cleared right after use, so a later onCreateView on the same instance, such
        // as coming back from the back stack, does not send the wink again.
        if (isWinkRequest) {
            isWinkRequest = false;
            sendMessage(String.format(mContext.getResources().getString(R.string.message_fragment_wink_default), TeldeZoApplication.getActiveUser().getName()));
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer runs only while the fragment is resumed, since onResume starts it again.
        stopErrorTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the newest page with tomorrow as from-date and replaces the list
        // (addNewToExisting false); offline it only shows the snackbar.
        startErrorTimer();
        if (!RequestManager.getInstance().isNetworkOnline()) {
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        } else if (TeldeZoApplication.getDefaultClub() != null && TeldeZoApplication.getActiveUser() != null) {
            tryLoadingMessageData(DateHelper.getDateTomorrorow(), false, false);
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        // onStop removes the progress bar, the snackbar and the keyboard so none of them stays
        // while the fragment is hidden.
        if (mProgressBar.isShown()) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
        if (getSuperActivity() != null && mSendButton != null) {
            DeviceHelper.closeKeyboard(getSuperActivity(), mSendButton);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter loses its listener and all lists are dropped; the window's soft input mode
        // is set to adjust-resize as the fragment goes.
        if (mAdapter != null) {
            mAdapter.removeListener();
            mAdapter = null;
        }
        mErrorMessagesList = null;
        mRequest = null;
        mMessageList = null;
        getSuperActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * Empty text is ignored. Otherwise a sound plays, the field is cleared and the keyboard
     * toggled, and the rest waits for the network time callback, which sets the sent time, adds
     * the temporary entry and sends it.
     */
    private void sendMessage(final String message) {

        if (!StringUtils.isEmpty(message)) {

            MultimediaHelper.getInstance().play(mContext, R.raw.blopp);
            mMessageEditText.setText("");
            mMessageEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSuperActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is open while typing, so this toggle normally closes it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            DeviceHelper.getCurrentNetworkTime(new DeviceHelper.CurrentNetworkTimeCallback() {
                @Override
                public void onCurrentNetworkTimeCallback(Date networkDate) {

                    // Without a network time the device clock is used.
                    if (networkDate == null) {
                        networkDate = new Date();
                    }

                    if (mMessageList != null && !mMessageList.isEmpty()) {
                        Date date = mMessageList.get(0).getMessageSentTime();
                        if (date != null) {
                            // When the newest listed message is stamped later than the network
                            // time, the new time is set one second after that message. Example:
                            // newest at 10:00:05.000, network at 10:00:03.000, new time 10:00:06.000.
                            if (date.getTime() > networkDate.getTime()) {
                                networkDate = new Date(date.getTime() + 1000);
                            }
                        }
                    }

                    // The same adjusted Date becomes the wire string and the temporary entry's
                    // client time; deleteTempMsgInList later matches on that time to the
                    // millisecond, so both must come from this one value.
                    final String dateString = DateHelper.getWSUTCDate(networkDate);
                    addTempMessage(message, networkDate);
                    // With a receiver id of 0 or less nothing is sent for a new request and the
                    // temporary entry stays in the list.
                    if (mRequest != null && !isNotInitRequest) {
                        final int receiverId = mRequest.getSingleReceiverNotMe();

                        if (receiverId > 0) {
                            // A first send is always isSecondTry 0, and a request created from
                            // this screen always uses idDefinedRequest 1.
                            createNewRequest(message, 0, networkDate, dateString, receiverId, 1, false);
                        }
                    } else {
                        sendNewMessage(message, 0, networkDate, dateString, false);
                    }
                }
            });

        }
    }

    /**
     * Enabled and clickable are set together so the button neither looks active nor takes clicks
     * while off.
     */
    private void setSendButtonActive(boolean setActive) {
        mSendButton.setEnabled(setActive);
        mSendButton.setClickable(setActive);
    }

    /**
     * Returns -1 whenever the activity is paused, the fragment is detached or no request is set,
     * so a request id is reported only while this chat is actually on screen.
     */
    public int getCurrentViewedRequestId() {
        if (!getSuperActivity().isPaused() && isAdded()) {
            if (mRequest != null) {
                return mRequest.getIdRequest();
            }
        }

        return -1;
    }

    /**
     * The wink and keyboard flags are stored under their own keys, so their order in the signature
     * does not matter for onCreate.
     */
    public static MessagesDetailFragment newInstance(Message message, boolean isNotInitRequest, boolean isWinkRequest, boolean forceKeyboardOpen) {
        MessagesDetailFragment myFragment = new MessagesDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_MESSAGE_REQUEST, message);
        args.putBoolean(BUNDLE_KEY_IS_NOT_INIT_REQUEST, isNotInitRequest);
        args.putBoolean(BUNDLE_KEY_IS_FORCE_KEYBOARD, forceKeyboardOpen);
        args.putBoolean(BUNDLE_KEY_IS_WINK_REQUEST, isWinkRequest);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * The wifi details are not read; any change that finds the network online drains the retry
     * queue at once.
     */
    public void wifiStateChanged(WifiInfo wifiInfo) {
        if (RequestManager.getInstance().isNetworkOnline()) {
            emptyErrorMsgQueue();
        }
    }

    /**
     * Whether a message belongs to this request while it is not yet created: it is of the same
     * kind and comes from me or from its receiver.
     */
    public boolean isMessageForNewRequest(Message message) {
        return message.getIdDefinedRequest() == mRequest.getIdDefinedRequest()
                && (message.getIdSender() == TeldeZoApplication.getActiveUserId() || message.getIdSender() == mRequest.getSingleReceiverNotMe());
    }

    /**
     * Ignored while the activity is paused or the fragment is detached. Otherwise the message
     * replaces its temporary twin, is sorted in, and the list scrolls to the newest. Receivers'
     * last active times are updated and the request is marked read on the server.
     */
    public void newMessageReceived(Message message) {

        if (message != null && !getSuperActivity().isPaused() && isAdded()) {
            // The incoming message carries the request id. For a request first created from this
            // screen, this is where mRequest learns it; MainActivity hands it only messages for
            // which isMessageForNewRequest holds.
            mRequest.setIdRequest(message.getIdRequest());
            mRequest.setMessageSentTime(message.getMessageSentTime());
            // init request delete option menu
            if (!isNotInitRequest) {
                // Invalidating the menu reruns onCreateOptionsMenu, which now shows the delete
                // item because the flag is true.
                isNotInitRequest = true;
                getSuperActivity().invalidateOptionsMenu();
            }
            if (mMessageList == null) {
                mMessageList = new ArrayList<>();
            }

            // Runs before the add so the sent message and its unsent twin are never listed
            // together.
            deleteTempMsgInList(message);

            mMessageList.add(message);

            Collections.sort(mMessageList);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mLayoutManager.scrollToPosition(0);

            // Only messages from other users vibrate; the echo of one's own message does not.
            if (message.getIdSender() != TeldeZoApplication.getActiveUserId()) {
                MultimediaHelper.makeVibration(mContext, getResources().getInteger(R.integer.chat_message_vibration_milli_short));
            }

            List<Message> list = new ArrayList<>();
            list.add(message);

            updateRequestDates(list);
            postMessageRead();
        }
    }


    /**
     * Removes the unsent temporary message of the current user with the same client sent time
     *
     * @param msg
     */
    private void deleteTempMsgInList(Message msg) {
        // Only an unsent entry of the active user whose client time equals the incoming one to the
        // millisecond matches; the first match is removed and the loop stops. Example: sent at
        // 10:00:06.000, echo with client time 10:00:06.000 removes it, while 10:00:06.001 leaves
        // it.
        if (mMessageList != null && !mMessageList.isEmpty() && msg != null && msg.getMessageSentTimeClient() != null) {

            long msg1Milli = msg.getMessageSentTimeClient().getTime();
            for (int i = 0; i < mMessageList.size(); i++) {
                Message msgInList = mMessageList.get(i);
                if (msgInList != null && msgInList.getMessageSentTimeClient() != null && msgInList.getIdSender() == TeldeZoApplication.getActiveUserId()) {
                    long msg2Milli = msgInList.getMessageSentTimeClient().getTime();

                    if (msg1Milli == msg2Milli && msgInList.isNotSent()) {
                        // throw tempMessage
                        mMessageList.remove(i);
                        return;
                    }
                }
            }

        }
    }

    /**
     * The entry carries the request's receivers, kind and id and is flagged unsent so the adapter
     * can tell it from delivered messages. It is inserted at 0 and then sorted, and the list
     * scrolls to the newest.
     */
    private void addTempMessage(final String message, Date sentTime) {

        if (!StringUtils.isEmpty(message) && mRequest != null) {
            final Message msg = new Message();
            msg.setMessageSentTime(sentTime);
            msg.setMessageSentTimeClient(sentTime);
            if (mRequest.getReceivers() != null) {
                msg.setReceivers(mRequest.getReceivers());
            }

            msg.setIsNotSent(true);
            msg.setSender(TeldeZoApplication.getActiveUser());
            msg.setIdRequest(mRequest.getIdRequest());
            msg.setIdDefinedRequest(mRequest.getIdDefinedRequest());
            msg.setIdSender(TeldeZoApplication.getActiveUserId());
            msg.setCustomMessage(message);
            if (mMessageList == null) {
                mMessageList = new ArrayList<>();
            }

            mMessageList.add(0, msg);
            Collections.sort(mMessageList);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mLayoutManager.scrollToPosition(0);
        }

    }

    /**
     * For each message with a sent time and a sender id above 0, the matching receiver's last
     * active time is raised to that sent time if later. A receiver without one first gets the
     * current time, so older messages do not replace it. Example: null last active, now 12:00,
     * message at 11:00 gives 12:00. The toolbar is then redrawn so the subtitle follows.
     */
    private void updateRequestDates(List<Message> list) {

        if (list != null && mRequest != null && mRequest.getReceivers() != null && !mRequest.getReceivers().isEmpty()) {

            for (final Message msg : list) {
                if (msg != null && msg.getMessageSentTime() != null && msg.getIdSender() > 0) {
                    int i = 0;
                    for (final User user : mRequest.getReceivers()) {

                        if (user.getLastActive() == null) {
                            user.setLastActive(new Date());
                        }

                        if (user != null && user.getIdUser() == msg.getIdSender() && msg.getMessageSentTime().getTime() > user.getLastActive().getTime()) {
                            user.setLastActive(msg.getMessageSentTime());
                        }
                        i++;
                    }
                }
            }
        }
        updateToolbarText();
    }

    /**
     * Does nothing offline. A Status reply with an unread count of 0 or more sets mIsRead and
     * passes the count to the host listener, and any Status reply turns the send button on; errors
     * change nothing.
     */
    private void postMessageRead() {
        if (RequestManager.getInstance().isNetworkOnline()) {
            final TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    if (!getSuperActivity().isPaused() && isAdded() && object instanceof Status) {
                        Status status = (Status) object;
                        if (status != null) {
                            int numberUnReadMessages = status.getNumberUnreadRequests();

                            if (numberUnReadMessages >= 0) {
                                mIsRead = 1;
                                mListener.onMessageDetailFragmentNumberUnreadRequestRefreshed(numberUnReadMessages);
                            }
                        }
                        setSendButtonActive(true);
                    } else if (!getSuperActivity().isPaused() && isAdded() && object == null) {
                        // don´t care
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    if (!getSuperActivity().isPaused() && isAdded() && messageWS != null) {
                        // go ahead
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        // go ahead
                    }
                }
            };
            RequestManager.getInstance().updateRequestRead(TeldeZoApplication.getClubId(), mRequest.getIdRequest(), response);
        }

    }

    /**
     * The old task and timer are cancelled before new ones are made, because a cancelled
     * java.util.Timer cannot schedule again and a second onResume must not leave two timers
     * running.
     */
    private void startErrorTimer() {
        if (mErrorTimerTask != null) {
            mErrorTimerTask.cancel();
            mErrorTimerTask = null;
        }

        if (mErrorTimer != null) {
            mErrorTimer.cancel();
            mErrorTimer = null;
        }

        mErrorTimer = new Timer();
        mErrorTimerTask = new TimerTask() {
            @Override
            public void run() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (RequestManager.getInstance().isNetworkOnline()) {
                            emptyErrorMsgQueue();
                        }
                    }
                });
            }
        };

        // The first drain runs after 4 s, then every mEmptyQueueIntervalSeconds; with 15 that is
        // 15 * 1000L = 15000 ms, computed as a long. java.util.Timer runs the task on its own
        // background thread, so the drain is handed to the main thread, which owns the views.
        mErrorTimer.schedule(mErrorTimerTask, 4000, mEmptyQueueIntervalSeconds * 1000L);
    }

    /**
     * Both references are cleared so the next startErrorTimer builds fresh ones.
     */
    private void stopErrorTimer() {
        if (mErrorTimerTask != null) {
            mErrorTimerTask.cancel();
            mErrorTimerTask = null;
        }

        if (mErrorTimer != null) {
            mErrorTimer.cancel();
            mErrorTimer = null;
        }
    }

    /**
     * The queue is built again on demand because onDestroy sets it to null.
     */
    private synchronized void addMessageToErrorList(final Message msgToAdd) {
        if (mErrorMessagesList == null) {
            mErrorMessagesList = new ArrayList<>();
        }
        if (msgToAdd != null) {
            mErrorMessagesList.add(msgToAdd);
        }
    }

    /**
     * mEmptyQueueLock makes a drain that is already running, started by the timer or by a wifi
     * change, skip any further call until it ends.
     */
    private void emptyErrorMsgQueue() {

        if (!mEmptyQueueLock && mErrorMessagesList != null && !mErrorMessagesList.isEmpty()) {
            mEmptyQueueLock = true;

            // Each queued message is resent once with isSecondTry 1 and no toasts. It leaves the
            // queue as soon as the request is issued, not when it succeeds. A non-200 reply or
            // being offline puts it back as a new entry; functional and HTTP errors do not. The
            // loop runs over a copy, since being offline adds to the queue while it runs.
            final Iterator<Message> iter = new ArrayList<>(mErrorMessagesList).iterator();
            while (iter.hasNext()) {
                final Message msg = iter.next();

                if (msg != null) {
                    // The branch follows the current state of the request, not how the message was
                    // first sent: once the request exists, queued messages go through
                    // sendNewMessage with mRequest's id.
                    if (isNotInitRequest) {
                        sendNewMessage(msg.getCustomMessage(), 1, msg.getMessageSentTimeClient(), DateHelper.getWSUTCDate(msg.getMessageSentTimeClient()), true);
                    } else {
                        // The receiver comes from the receivers that addNewErrorMsgInQueue copied
                        // from mRequest into the queued message.
                        createNewRequest(msg.getCustomMessage(), 1, msg.getMessageSentTimeClient(), DateHelper.getWSUTCDate(msg.getMessageSentTimeClient()), msg.getSingleReceiverNotMe(), msg.getIdDefinedRequest(), true);
                    }
                    mErrorMessagesList.remove(msg);
                }
            }
            mEmptyQueueLock = false;
        }
    }

    /**
     * The toolbar's own title and subtitle are blanked because custom text views show them. The
     * title falls back to the chat_messages string when the names section is empty, and an empty
     * subsection leaves the old subtitle in place.
     */
    private void updateToolbarText() {
        if (isAdded() && mToolbar != null) {
            mToolbar.setTitle("");
            mToolbar.setSubtitle("");

            String nameSection = mRequest.getMessagesNamesSection();
            String subSection = mRequest.getMessagesActiveSubSection(mContext);

            if (!StringUtils.isEmpty(nameSection)) {
                mTitleTextView.setText(mRequest.getMessagesNamesSection());
            } else {
                mTitleTextView.setText(getString(R.string.chat_messages));
            }

            if (!StringUtils.isEmpty(subSection)) {
                mSubTitleTextView.setText(subSection);
            }
        }
    }

    private void stopRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Delete sends a one-item id list, and block and report act on the single receiver other than
     * the active user; every case still returns the super result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                getSuperActivity().onBackPressed();
                break;

            case R.id.action_settings_delete:
                if (mRequest != null) {
                    ArrayList<Integer> newList = new ArrayList<Integer>();
                    newList.add(mRequest.getIdRequest());
                    callDeleteWS(newList);
                }

                break;

            case R.id.action_settings_block:
                if (mRequest != null) {
                    mDialogHelper.showBlockDialog(mContext, mRequest.getSingleReceiverNotMe());
                }

                break;

            case R.id.action_settings_report:
                if (mRequest != null) {
                    mDialogHelper.showReportDialog(mContext, mRequest.getSingleReceiverNotMe());
                }

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Offline only the snackbar is shown. The progress bar appears after the delete is issued. A
     * MessageWS reply toasts success on status 200 and an error otherwise, and in both cases
     * leaves the screen. Any other reply object shows an error dialog and stays.
     */
    private void callDeleteWS(final ArrayList<Integer> messagesToDelete) {
        if (RequestManager.getInstance().isNetworkOnline()) {

            if (messagesToDelete != null && !messagesToDelete.isEmpty()) {
                final TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                    @Override
                    public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                        if (!getSuperActivity().isPaused() && isAdded() && object instanceof MessageWS) {

                            MessageWS msg = (MessageWS) object;
                            if (msg != null && msg.getStatus() == 200) {
                                // all fine

                                if (messagesToDelete != null) {
                                    Toast.makeText(getActivity(), getString(R.string.message_delete_messages_success_singular), Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                // update failed
                                Toast.makeText(getActivity(), getString(R.string.message_delete_messages_error_singular), Toast.LENGTH_SHORT).show();

                            }
                            setProgressBarVisibility(false);
                            getSuperActivity().onBackPressed();

                        } else if (isAdded()) {
                            getSuperActivity().showDialog(getString(R.string.message_delete_messages_error_plural));
                            setProgressBarVisibility(false);
                        }
                    }

                    @Override
                    public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                        if (!getSuperActivity().isPaused() && isAdded() && messageWS != null) {
                            Toast.makeText(getActivity(), getString(R.string.message_delete_messages_error_plural), Toast.LENGTH_SHORT).show();
                            setProgressBarVisibility(false);
                        }
                    }

                    @Override
                    public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                        if (!getSuperActivity().isPaused() && isAdded()) {
                            getSuperActivity().showDialog(getString(R.string.error_webservice_not_available));
                            setProgressBarVisibility(false);
                        }
                    }
                };

                RequestManager.getInstance().deleteRequests(messagesToDelete, response);
                setProgressBarVisibility(true);
            }
        } else {
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        }
    }


    /**
     * Loads the messages if the network is online, otherwise shows the offline snackbar
     *
     * @param addNewToExisting
     */
    private void tryLoadingMessageData(Date date, boolean addNewToExisting, boolean suppressLoader) {
        // date is passed on as the from-date of the page; addNewToExisting appends instead of
        // replacing, and suppressLoader keeps the progress bar hidden. A second call while a load
        // runs does nothing.
        if (!mWSLoaderLocked) {

            // The lock stops overlapping loads from onResume, the swipe and the snackbar action.
            // When offline it is released at once; otherwise the callbacks in getMessagesList
            // release it. A request not yet created loads nothing, so it takes no lock.
            mWSLoaderLocked = isNotInitRequest;
            if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
                showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
                mWSLoaderLocked = false;
                stopRefreshing();
                updateToolbarText();
            } else {
                //show loading dialog
                if (isNotInitRequest) {
                    getMessagesList(date, addNewToExisting, suppressLoader);
                }
                // The snackbar is hidden on the online path even for a request not yet created,
                // where nothing is loaded.
                showSnackBar(false, null);

            }
        }
    }

    /**
     * The footer is hidden while the snackbar shows and shown again otherwise. Each visible call
     * makes a new indefinite snackbar whose action reloads the newest page, and mSnackbar then
     * points to that one.
     */
    private void showSnackBar(final boolean isVisible, final String textToShow) {
        mMessagesFooter.setVisibility(isVisible ? View.GONE : View.VISIBLE);


        if (isVisible) {

            mSnackbar = Snackbar.make(mRoot, textToShow, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryLoadingMessageData(DateHelper.getDateTomorrorow(), false, false);
                }
            }).show();

        } else if (!isVisible && mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
    }

    /**
     * A null page counts as empty. Append mode adds the page, and an empty page turns the swipe
     * loader off; replace mode clears the list first. After sorting, append mode scrolls to the
     * oldest entry so the view stays at the top where the page arrived, and replace mode scrolls
     * to the newest. The empty text shows only for an existing request with no messages.
     */
    private void setListViewAdapter(List<Message> messageList, boolean addNewToExisting) {

        if (messageList == null) {
            messageList = new ArrayList<Message>();
        }

        if (mMessageList == null) {
            mMessageList = new ArrayList<Message>();
        }

        if (addNewToExisting) {

            int countBefore = mMessageList.size();
            if (!messageList.isEmpty()) {
                mMessageList.addAll(messageList);
            } else {
                mSwipeRefreshLayout.setEnabled(false);
            }


        } else {
            mMessageList.clear();
            mMessageList.addAll(messageList);
        }

        Collections.sort(mMessageList);
        mAdapter.notifyDataSetChanged();

        if (addNewToExisting) {
            mLayoutManager.scrollToPosition(mMessageList.size() - 1);
        } else {
            mLayoutManager.scrollToPosition(0);
        }

        if (mMessageList == null || (mMessageList.isEmpty() && isNotInitRequest)) {
            mNoMessagesView.setVisibility(View.VISIBLE);
        } else {
            mNoMessagesView.setVisibility(View.GONE);
        }
    }

    /**
     * Every callback releases mWSLoaderLocked first, so a load that ends in any reply or error
     * never keeps the lock, even while paused. The empty text is hidden as soon as the request is
     * issued, and the progress bar shows unless suppressed.
     */
    private void getMessagesList(Date dateFrom, final boolean addNewToExisting, boolean suppressLoader) {

        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                mWSLoaderLocked = false;
                if (!getSuperActivity().isPaused() && isAdded() && object instanceof MessageList) {
                    MessageList msgList = (MessageList) object;

                    if (msgList != null && msgList.getMessageList() != null) {
                        setListViewAdapter(msgList.getMessageList(), addNewToExisting);

                        // Example with mLimit 60: a page of 42 marks the history as complete,
                        // while a full page of 60 keeps the swipe loader available for one more
                        // page.
                        if (msgList.getMessageList().size() < mLimit) {
                            mIsEndOfAllMessagesReached = true;
                        } else {
                            mIsEndOfAllMessagesReached = false;
                        }
                    } else {
                        setListViewAdapter(new ArrayList<Message>(), addNewToExisting);
                        mIsEndOfAllMessagesReached = true;
                    }
                    // mIsRead 0 means the request was unread when opened, or was opened from the
                    // picker or a profile, which do not know. The first successful load marks it
                    // read on the server, whose unread count then updates the host, once.
                    if (mIsRead == 0) {
                        mIsRead = 1;
                        postMessageRead();
                    }

                    updateRequestDates(msgList.getMessageList());
                    setProgressBarVisibility(false);

                    mWSLoaderLocked = false;
                    stopRefreshing();


                } else if (!getSuperActivity().isPaused() && isAdded() && object == null) {
                    stopRefreshing();
                    setProgressBarVisibility(false);
                    updateToolbarText();
                    mWSLoaderLocked = false;
                    showSnackBar(true, getString(R.string.error_standard_message_short));
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                mWSLoaderLocked = false;
                if (!getSuperActivity().isPaused() && isAdded() && messageWS != null) {

                    hideWSLoadingDialog();
                    setProgressBarVisibility(false);

                    updateToolbarText();
                    mWSLoaderLocked = false;
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    stopRefreshing();
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                mWSLoaderLocked = false;
                if (!getSuperActivity().isPaused() && isAdded()) {
                    hideWSLoadingDialog();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    mWSLoaderLocked = false;
                    updateToolbarText();
                    stopRefreshing();

                }
            }
        };


        RequestManager.getInstance().getMessagesForRequest(mRequest.getIdRequest(), mLimit, dateFrom, response);
        mNoMessagesView.setVisibility(View.GONE);

        if (!suppressLoader) {
            setProgressBarVisibility(true);
        }

    }



    /**
     * The queued entry keeps the original time as its client time, so a retry sends the same time
     * string and an echo can still match the temporary entry.
     */
    private void addNewErrorMsgInQueue(String message, Date sentTimeDate) {
        Message msg = new Message();
        msg.setCustomMessage(message);
        msg.setMessageSentTime(sentTimeDate);
        msg.setSender(TeldeZoApplication.getActiveUser());
        msg.setIdSender(TeldeZoApplication.getActiveUserId());
        ArrayList<User> userList = new ArrayList<User>();
        msg.setReceivers(mRequest.getReceivers());
        msg.setIdDefinedRequest(mRequest.getIdDefinedRequest());
        msg.setMessageSentTimeClient(sentTimeDate);
        addMessageToErrorList(msg);
    }

    /**
     * If sending failed, add message to errorlist, for second try
     *
     * @param message
     * @param isSecondTry
     * @param sentTimeDate
     * @param sentTime
     * @param suppressWarning
     */
    private void sendNewMessage(final String message, final int isSecondTry, final Date sentTimeDate, final String sentTime, final boolean suppressWarning) {
        if (mRequest != null) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    if (!getSuperActivity().isPaused() && isAdded() && object instanceof MessageWS) {
                        MessageWS msg = (MessageWS) object;

                        // On status 200 nothing changes here; the temporary entry stays marked
                        // unsent until newMessageReceived or a full reload replaces it.
                        if (msg != null && msg.getStatus() == 200) {
                            // all fine

                        } else {
                            if (!suppressWarning) {
                                Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_webservice_not_available), Toast.LENGTH_SHORT).show();
                            }
                            // Only a reply other than status 200 queues the message for retry.
                            addNewErrorMsgInQueue(message, sentTimeDate);
                        }
                        setProgressBarVisibility(false);
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // Functional and HTTP errors show the snackbar but do not queue the message.
                    if (!getSuperActivity().isPaused() && isAdded() && isAdded() && messageWS != null) {
                        if (!suppressWarning) {
                            Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_webservice_not_available), Toast.LENGTH_SHORT).show();
                        }
                        setProgressBarVisibility(false);
                        showSnackBar(true, getString(R.string.error_standard_message_short));
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        if (!suppressWarning) {
                            Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_webservice_not_available), Toast.LENGTH_SHORT).show();
                        }
                        setProgressBarVisibility(false);
                        showSnackBar(true, getString(R.string.error_standard_message_short));
                    }
                }
            };

            if (RequestManager.getInstance().isNetworkOnline()) {
                RequestManager.getInstance().sendNewMessage(TeldeZoApplication.getClubId(), isSecondTry, mRequest.getIdRequest(), mRequest.getIdDefinedRequest(), sentTime, message, null, response);

                mNoMessagesView.setVisibility(View.GONE);
            } else {
                // Offline the message goes straight into the retry queue, with a long toast
                // whatever suppressWarning says.
                Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();
                setProgressBarVisibility(false);
                addNewErrorMsgInQueue(message, sentTimeDate);
            }

        } else {
            // an request id is needed to send message, something went wrong
            if (getSuperActivity() != null && getSuperActivity().getFragmentManager() != null) {
                // Leaving the screen is preferred; the toast only shows when there is no fragment
                // manager to pop.
                getSuperActivity().getFragmentManager().popBackStack();
            } else {
                Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the request on the server with this first message for a single receiver. The retry
     * rules match sendNewMessage: a reply other than status 200 and the offline path queue the
     * message, and functional or HTTP errors only warn.
     */
    private void createNewRequest(final String message, final int isSecondTry, final Date sentTimeDate, final String sentTime,
                                  final int receiverId, final int idDefinedRequest, final boolean suppressWarning) {
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (!getSuperActivity().isPaused() && object instanceof MessageWS && isAdded()) {
                    MessageWS msgWS = (MessageWS) object;
                    if (msgWS != null && msgWS.getStatus() == 200) {
                        // all fine

                    } else {
                        if (!suppressWarning) {
                            Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_webservice_not_available), Toast.LENGTH_SHORT).show();
                        }
                        addNewErrorMsgInQueue(message, sentTimeDate);
                    }
                }
                // This runs outside the guard, so the progress bar is hidden on every reply, even
                // while paused.
                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                if (!getSuperActivity().isPaused() && messageWS != null && isAdded()) {
                    // call error
                    if (!suppressWarning) {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_webservice_not_available), Toast.LENGTH_SHORT).show();
                    }
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_standard_message_short));
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    // call error
                    if (!suppressWarning) {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_webservice_not_available), Toast.LENGTH_SHORT).show();
                    }
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_standard_message_short));
                }
            }
        };

        ArrayList<Integer> receivers = new ArrayList<>();
        receivers.add(receiverId);

        if (RequestManager.getInstance().isNetworkOnline()) {
            RequestManager.getInstance().sendNewRequest(TeldeZoApplication.getClubId(), isSecondTry, sentTime, receivers, message, idDefinedRequest, "", response);
        } else {
            Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();

            setProgressBarVisibility(false);
            addNewErrorMsgInQueue(message, sentTimeDate);
        }
    }

    /**
     * The bar shows only when asked for and present; every other call sets it to GONE.
     */
    private void setProgressBarVisibility(boolean isVisible) {
        if (isVisible && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageDetailProfileClicked(int userId) {
        if (mListener != null) {
            mListener.onMessageDetailFragmentOpenProfile(userId);
        }
    }

    /**
     * A report that worked leaves the chat, with a toast only when requested.
     */
    @Override
    public void reportMessageSuccess(boolean showNotification) {

        if (!getSuperActivity().isPaused() && isAdded()) {

            if (showNotification) {
                Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_report_success_feedback), Toast.LENGTH_SHORT).show();
            }
            getSuperActivity().onBackPressed();
        }
    }

    @Override
    public void reportMessageError(boolean showNotification) {
        if (!getSuperActivity().isPaused() && isAdded() && showNotification) {
            Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_report_error_feedback), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A block that worked also leaves the chat, since the conversation is no longer usable.
     */
    @Override
    public void blockMessageSuccess(boolean showNotification) {

        if (!getSuperActivity().isPaused() && isAdded()) {

            if (showNotification) {
                Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_block_success_feedback), Toast.LENGTH_SHORT).show();

            }
            getSuperActivity().onBackPressed();
        }

    }

    @Override
    public void blockMessageError(boolean showNotification) {
        if (!getSuperActivity().isPaused() && isAdded() && showNotification) {
            Toast.makeText(getSuperActivity(), getResources().getString(R.string.profile_block_error_feedback), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The cast fails fast at attach time with a message naming the activity, instead of failing
     * later at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MessageDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessageDetailFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The menu is cleared before inflating so items are not doubled when the menu is rebuilt.
     * Report and block show only for at most two receivers and a request kind other than 3;
     * example: three receivers hide both. Delete follows isNotInitRequest.
     */
    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {

        menu.clear();
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.menu_message_detail, menu);
        mMenu = menu;

        mReportItem = mMenu.findItem(R.id.action_settings_report);
        mBlockItem = mMenu.findItem(R.id.action_settings_block);
        mDeleteItem = mMenu.findItem(R.id.action_settings_delete);

        if (mRequest != null && mRequest.getReceivers() != null && !mRequest.getReceivers().isEmpty()) {
            // check if multi receiver or system message, disable report and block
            boolean isMoreThanTwoReceivers = false;
            if (mRequest.getReceivers().size() > 2) {
                isMoreThanTwoReceivers = true;
            }
            mReportItem.setVisible(!isMoreThanTwoReceivers && mRequest.getIdDefinedRequest() != 3);
            mBlockItem.setVisible(!(isMoreThanTwoReceivers || (mRequest.getIdDefinedRequest() == 3)));
        }


        mDeleteItem.setVisible(isNotInitRequest);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Callbacks to the host activity for the unread count, the decrement of that count and opening
     * a user's profile.
     */
    public interface MessageDetailFragmentListener {

        void onMessageDetailFragmentNumberUnreadRequestRefreshed(final int numberUnreadRequests);

        void onMessageDetailFragmentNumberDecrement();

        void onMessageDetailFragmentOpenProfile(final int userId);

    }
}
