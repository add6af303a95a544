/*
 * Lets the user pick hobbies to add to a filter, then submits them and hands them back to the host
 * activity. It browses up to two levels of categories, shows the hobbies of a chosen leaf
 * category, and can also search all hobbies or list the active user's own hobbies. mMode (NORMAL,
 * SEARCH, OWNHOBBIES) and mLevel (1 top categories, 2 subcategories, 3 hobbies of a leaf) together
 * decide which of four adapters the single RecyclerView shows, which header widgets are visible,
 * and where back leads. onCreate builds the lists and adapters and prefetches all hobbies.
 * onResume loads the categories once and registers for back presses. The add button sends the
 * current adapter's selection through addHobbies, which reports success through
 * FilterHobbiesAddFragmentListener.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.adapter.CategoryAdapterHeader;
import io.teldezo.android.adapter.HobbyAddAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.helpers.DialogHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Category;
import io.teldezo.android.model.ws.results.CategoryList;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.model.ws.results.HobbyList;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.interfaces.DialogHelperInterface;

import java.util.ArrayList;
import java.util.List;

public class FilterHobbiesAddFragment extends AbstractFragment implements CategoryAdapterHeader.CategoryClickListener, HobbyAddAdapter.HobbyClickListener, AbstractFragment.OnBackPressedListener {

    /**
     * Returned by getListenerTag, so the activity can identify this fragment among its back-press
     * listeners.
     */
    public static final String TAG = "FilterHobbiesAddFragment";

    /**
     * Selects the adapter on screen and the header widgets: NORMAL browses categories or a leaf
     * category's hobbies, SEARCH filters the list of all hobbies, and OWNHOBBIES lists the active
     * user's hobbies.
     */
    private enum Mode {NORMAL, SEARCH, OWNHOBBIES}

    private FilterHobbiesAddFragmentListener mListener;
    /**
     * Hobby ids passed through newInstance and handed to all three hobby adapters; stays null when
     * the argument is absent.
     */
    private List<Integer> mAlreadyAddedHobbyList;
    /**
     * Hobbies of the last clicked leaf category and the backing list of mAdapterHobby; responses
     * clear and refill it in place, so the adapter keeps seeing the same list.
     */
    private List<Hobby> mHobbyList;
    /**
     * Result of the category-0 request (all hobbies), backing mAdapterHobbyAll for search mode.
     */
    private List<Hobby> mAllHobbyList;
    private List<Hobby> mOwnHobbyList;
    /**
     * The list mAdapterCategory actually displays; it is cleared and refilled from the first-level
     * or second-level list whenever the level changes.
     */
    private List<Category> mCategoryList;
    private List<Category> mCategoryListFirstLevel;
    /**
     * Subcategories of the clicked first-level category; while null or empty, setChooseCategory
     * treats level 2 as unavailable and falls back to level 1.
     */
    private List<Category> mCategoryListSecondLevel;
    private CategoryAdapterHeader mAdapterCategory;
    private HobbyAddAdapter mAdapterHobby;
    private HobbyAddAdapter mAdapterHobbyAll;
    private HobbyAddAdapter mAdapterHobbyOwn;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ImageView mCloseIv;
    private TextView mHeaderTextView;
    private ImageView mBackIv;
    private ImageView mSearchInactiveIv;
    private LinearLayout mSearchLinearLayout;
    private ImageView mSearchActiveIv;
    private ImageView mCancelIv;
    private TextView mOwnInterestsTv;
    private EditText mSearchEt;
    private LinearLayout mBottomRoot;
    /**
     * 1 = top categories, 2 = subcategories, 3 = hobbies of a leaf category; stays 0 until the
     * category response calls updateCategoryAdapter with 1.
     */
    private int mLevel;
    private Button mAddHobbiesButton;
    private DialogHelper mDialoghelper;
    private Context mContext;
    private RelativeLayout mRoot;
    private Snackbar mSnackbar;
    private Mode mMode = Mode.NORMAL;
    /**
     * Mirrors the greyed look of the add button; starts true because nothing is selected, and the
     * click handler ignores clicks while it is set.
     */
    private boolean mAddButtonDisabled = true;
    /**
     * Set once the categories request is issued, so later onResume calls do not repeat it; it
     * stays false while offline, so each resume retries.
     */
    private boolean mFlagWSCalled = false;

    /**
     * Stores the already-added ids under the key that onCreate reads back, so they survive
     * fragment re-creation through the arguments bundle.
     */
    public static FilterHobbiesAddFragment newInstance(ArrayList<Integer> addedList) {
        FilterHobbiesAddFragment myFragment = new FilterHobbiesAddFragment();

        Bundle args = new Bundle();
        args.putIntegerArrayList("bundle.key.hobby.list", addedList);

        myFragment.setArguments(args);
        return myFragment;
    }

    public FilterHobbiesAddFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, or without the key, mAlreadyAddedHobbyList stays null and is handed
        // to the adapters as null.
        if (args != null) {
            if (args.containsKey("bundle.key.hobby.list")) {
                mAlreadyAddedHobbyList = args.getIntegerArrayList("bundle.key.hobby.list");
            }
        }

        // The application context is used for colours, the layout manager and the suggestion
        // dialog, so these do not hold on to the activity.
        mContext = getActivity().getApplicationContext();
        // Only the report callbacks show anything: a short toast for the result of a hobby
        // suggestion. The block callbacks do nothing in this fragment.
        mDialoghelper = new DialogHelper(this, new DialogHelperInterface() {
            @Override
            public void reportMessageSuccess(boolean showToast) {
                Toast.makeText(getActivity(), getString(R.string.profile_edit_hobbies_missing_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void reportMessageError(boolean showToast) {
                Toast.makeText(getActivity(), getString(R.string.profile_edit_hobbies_missing_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void blockMessageSuccess(boolean b) {

            }

            @Override
            public void blockMessageError(boolean b) {

            }
        });

        // The lists must exist before the adapters, because each adapter is built over these
        // instances and later code mutates them in place instead of replacing them.
        mCategoryList = new ArrayList<>();
        mCategoryListFirstLevel = new ArrayList<>();
        mCategoryListSecondLevel = new ArrayList<Category>();
        mHobbyList = new ArrayList<>();
        mAllHobbyList = new ArrayList<>();
        mOwnHobbyList = new ArrayList<>();

        mAdapterCategory = new CategoryAdapterHeader(mCategoryList, this);
        mAdapterHobby = new HobbyAddAdapter(mHobbyList, mAlreadyAddedHobbyList, this);
        mAdapterHobbyAll = new HobbyAddAdapter(mAllHobbyList, mAlreadyAddedHobbyList, this);
        mAdapterHobbyOwn = new HobbyAddAdapter(mOwnHobbyList, mAlreadyAddedHobbyList, this);

        // Prefetches all hobbies (category 0) so search has data. This runs before the view
        // exists, which is why getHobbies never touches the progress bar for id 0.
        getHobbies(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_filter_hobbies_add, container, false);

        mBottomRoot = (LinearLayout) view.findViewById(R.id.filter_detail_add_bottom_layout);
        mRoot = (RelativeLayout) view.findViewById(R.id.filter_hobbies_add_layout_root);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.filter_hobbies_add_recycler_view);
        mBackIv = (ImageView) view.findViewById(R.id.filter_hobbies_add_back);
        mCloseIv = (ImageView) view.findViewById(R.id.filter_hobbies_add_close_tv);
        // The close icon leaves the fragment directly, whatever the current mode or level.
        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeListenerAndGoBack();
            }
        });

        mHeaderTextView = (TextView) view.findViewById(R.id.filter_hobbies_add_header);
        mSearchLinearLayout = (LinearLayout) view.findViewById(R.id.filter_hobbies_add_search_linearlayout);
        mSearchActiveIv = (ImageView) view.findViewById(R.id.filter_hobbies_add_search_iv);
        mCancelIv = (ImageView) view.findViewById(R.id.filter_hobbies_add_search_cancel_iv);
        mOwnInterestsTv = (TextView) view.findViewById(R.id.filter_hobbies_own_interests);
        mSearchInactiveIv = (ImageView) view.findViewById(R.id.filter_hobbies_add_search);
        mSearchEt = (EditText) view.findViewById(R.id.filter_hobbies_add_search_et);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_filter_hobbies_progressbar);
        mAddHobbiesButton = (Button) view.findViewById(R.id.filter_hobbies_add_button);
        // The adapter whose selection is sent depends on mMode: mAdapterHobby in NORMAL,
        // mAdapterHobbyAll in SEARCH, mAdapterHobbyOwn in OWNHOBBIES. A null or empty selection
        // sends nothing, as does a missing host listener.
        mAddHobbiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mAddButtonDisabled && mAdapterHobby != null && mListener != null) {
                    if (mAdapterHobby != null && mMode == Mode.NORMAL) {
                        List<Hobby> list = mAdapterHobby.getSelectedHobbies();
                        if (list != null && !list.isEmpty()) {
                            addHobbies(list);
                        }
                    } else if (mAdapterHobbyAll != null && mMode == Mode.SEARCH) {
                        List<Hobby> list = mAdapterHobbyAll.getSelectedHobbies();
                        if (list != null && !list.isEmpty()) {
                            addHobbies(list);
                        }
                    } else if (mAdapterHobbyOwn != null && mMode == Mode.OWNHOBBIES) {
                        List<Hobby> list = mAdapterHobbyOwn.getSelectedHobbies();
                        if (list != null && !list.isEmpty()) {
                            addHobbies(list);
                        }
                    }
                }
            }
        });

        // The view starts on the category adapter; its list stays empty until the getCategories
        // response fills it.
        mRecyclerView.setAdapter(mAdapterCategory);
        mHeaderTextView.setText(getString(R.string.profile_choose_category_title));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapterHobbyAll != null) {
                    mAdapterHobbyAll.flushFilter();
                }
            }
        });

        // The icons inside the active search bar get a brighter tint than the header icons.
        mSearchActiveIv.setColorFilter(ContextCompat.getColor(mContext, R.color.grey_brightX));
        mCancelIv.setColorFilter(ContextCompat.getColor(mContext, R.color.grey_brightX));
        mSearchInactiveIv.setColorFilter(ContextCompat.getColor(mContext, R.color.grey_medium));
        mBackIv.setColorFilter(ContextCompat.getColor(mContext, R.color.grey_medium));

        // The inactive search icon switches to SEARCH mode over the list of all hobbies.
        mSearchInactiveIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch(Mode.SEARCH);
            }
        });

        // Cancel and the back arrow both behave like the system back button, so every way out goes
        // through onBackPressedCalled.
        mCancelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressedCalled();
            }
        });

        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressedCalled();
            }
        });

        // Each edit re-filters the all-hobbies adapter with the whole current text. showSearch
        // clears the text with setText(""), which also fires this watcher and applies an empty
        // filter.
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mAdapterHobbyAll != null) {
                    mAdapterHobbyAll.setFilter(mSearchEt.getText().toString());
                }
            }
        });

        // The keyboard's search action also enters SEARCH mode. Returning true consumes only that
        // action; other actions return false and keep their default handling.
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(Mode.SEARCH);
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getSuperActivity()).addOnBackPressedListener(this);

        // handle webservice call
        if (!mFlagWSCalled) {
            // Skipped once the categories request has been issued, so returning from another
            // screen keeps the loaded categories.
            tryLoadingData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);

        // Hides the keyboard and the indefinite snackbar so neither stays on screen after the
        // fragment stops.
        if (mSearchEt != null) {
            DeviceHelper.closeKeyboard(getSuperActivity(), mSearchEt);
        }

        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }

    }

    /**
     * SEARCH shows the all-hobbies adapter and refetches all hobbies if the prefetch left the list
     * empty. OWNHOBBIES copies the active user's hobbies into mOwnHobbyList and shows
     * mAdapterHobbyOwn. Both then show the add button in its greyed state.
     */
    private void performSearch(Mode mode) {
        if (mode == Mode.SEARCH) {
            // Focus is cleared first; showSearch then requests focus on the edit text and opens
            // the keyboard.
            mSearchEt.clearFocus();
            // Covers a failed or empty prefetch. Because the adapter is shown right away, the list
            // fills in when the response arrives.
            if (mAllHobbyList == null || mAllHobbyList.isEmpty()) {
                getHobbies(0);
            }
            mRecyclerView.setAdapter(mAdapterHobbyAll);
            mAdapterHobbyAll.notifyDataSetChanged();
            showSearch(Mode.SEARCH);
            showAddButtonButDisabled();
        } else if (mode == Mode.OWNHOBBIES) {
            mRecyclerView.setAdapter(mAdapterHobbyOwn);
            if (TeldeZoApplication.getActiveUser() != null && TeldeZoApplication.getActiveUser().getHobbies() != null && !TeldeZoApplication.getActiveUser().getHobbies().isEmpty()) {
                mOwnHobbyList.clear();
                mOwnHobbyList.addAll(TeldeZoApplication.getActiveUser().getHobbies());
                mAdapterHobbyAll.notifyDataSetChanged();
            } else {
                mOwnHobbyList = new ArrayList<>();
            }
            mAdapterHobbyOwn.notifyDataSetChanged();
            showSearch(Mode.OWNHOBBIES);
            showAddButtonButDisabled();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu keeps the activity's option items off this screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets mMode first, because the visibility rules below read it. OWNHOBBIES shows the back
     * arrow and the own-interests label and hides the header and search bar. The other modes
     * compute visibility from mMode and mLevel and open or close the keyboard.
     */
    private void showSearch(Mode mode) {
        mMode = mode;

        if (mode == Mode.OWNHOBBIES) {
            mBackIv.setVisibility(View.VISIBLE);
            mHeaderTextView.setVisibility(View.GONE);
            mSearchLinearLayout.setVisibility(View.GONE);
            mSearchInactiveIv.setVisibility(View.GONE);
            mRecyclerView.requestFocus();
            // Clearing the text resets the all-hobbies filter through the TextWatcher.
            mSearchEt.setText("");
            mOwnInterestsTv.setVisibility(View.VISIBLE);
            DeviceHelper.closeKeyboard(getSuperActivity(), mSearchEt);
        } else {

            // The back arrow is hidden in NORMAL mode only at level 1; at levels 2 and 3, and at 0
            // before categories arrive, it is shown.
            boolean backVisible = false;

            if (mLevel != 1) {
                backVisible = true;

            }

            mOwnInterestsTv.setVisibility(View.GONE);
            // Example: NORMAL at level 1 gives GONE, NORMAL at level 2 or 3 gives VISIBLE, and
            // SEARCH gives VISIBLE at any level.
            mBackIv.setVisibility(mMode == Mode.SEARCH ? View.VISIBLE : (backVisible ? View.VISIBLE : View.GONE));
            mHeaderTextView.setVisibility(mMode == Mode.SEARCH ? View.GONE : View.VISIBLE);
            mSearchLinearLayout.setVisibility(mMode == Mode.SEARCH ? View.VISIBLE : View.GONE);
            mSearchInactiveIv.setVisibility(mMode != Mode.SEARCH ? View.VISIBLE : View.GONE);

            if (mMode == Mode.SEARCH) {
                // The bottom bar holds the add button, so it must be visible while searching.
                mBottomRoot.setVisibility(View.VISIBLE);
                mSearchEt.requestFocus();
                DeviceHelper.showKeyboard(getSuperActivity());
            } else {
                mRecyclerView.requestFocus();
                mSearchEt.setText("");
                DeviceHelper.closeKeyboard(getSuperActivity(), mSearchEt);
            }
        }
    }


    /**
     * isAdded guards against callbacks that arrive after the fragment left its activity. Search
     * and own-hobbies modes first return to browsing; in NORMAL mode back moves up one level.
     */
    private void onBackPressedCalled() {
        if (isAdded()) {
            if (mMode == Mode.SEARCH || mMode == Mode.OWNHOBBIES) {
                // The filter is flushed before leaving search so the all-hobbies list is
                // unfiltered on the next search.
                mAdapterHobbyAll.flushFilter();
                resetToPreviousState();
            } else {
                chooseLevel();
            }
        }
    }

    /**
     * Level 1 leaves the fragment. Level 3 asks for level 2, and setChooseCategory drops to 1 if
     * there is no second-level list. Any other level (2, or 0 before categories load) forgets the
     * subcategories and shows level 1. Example: a leaf clicked directly at level 1 leaves
     * mCategoryListSecondLevel empty, so back from level 3 lands on level 1.
     */
    private void chooseLevel() {
        switch (mLevel) {
            case 1:
                removeListenerAndGoBack();
                break;
            case 3:
                setChooseCategory(2);
                break;
            default:
                mCategoryListSecondLevel = null;
                setChooseCategory(1);
                break;
        }
    }

    /**
     * Puts the category adapter back on screen for the requested level, downgraded to 1 when no
     * second-level list exists, and hides the bottom bar because categories cannot be selected.
     */
    private void setChooseCategory(int level) {
        if (mMode == Mode.SEARCH) {
            mAdapterHobbyAll.flushFilter();
        }

        mRecyclerView.setAdapter(mAdapterCategory);
        mLevel = level;

        if (mCategoryListSecondLevel == null || mCategoryListSecondLevel.isEmpty()) {
            // adjust back level
            mLevel = 1;
        }

        showSnackBar(false, null);

        // updateCategoryAdapter appends, so the display list must be emptied first or both levels
        // would show together.
        mCategoryList.clear();
        if (mLevel == 1) {
            mBottomRoot.setVisibility(View.GONE);
            mHeaderTextView.setText(getString(R.string.profile_choose_category_title));
            updateCategoryAdapter(mCategoryListFirstLevel, 1);
        } else {
            mBottomRoot.setVisibility(View.GONE);
            mHeaderTextView.setText(getString(R.string.profile_choose_category_title));
            updateCategoryAdapter(mCategoryListSecondLevel, 2);
        }
    }

    @Override
    public void doBack() {
        onBackPressedCalled();
    }

    @Override
    public String getListenerTag() {
        return TAG;
    }


    /**
     * Leaves SEARCH or OWNHOBBIES for NORMAL and restores what was shown before. At level 3, or at
     * level 2 with no second-level list, it returns to the leaf category's hobbies and still holds
     * mHobbyList's content. Otherwise it returns to the category list with the bottom bar hidden.
     */
    private void resetToPreviousState() {
        if (mMode == Mode.SEARCH || mMode == Mode.OWNHOBBIES) {
            showSearch(Mode.NORMAL);

            if (mRecyclerView != null) {
                if (mLevel == 3 || (mLevel == 2 && mCategoryListSecondLevel == null)) {
                    mBottomRoot.setVisibility(View.VISIBLE);
                    mRecyclerView.setAdapter(mAdapterHobby);
                } else {
                    mHeaderTextView.setText(getString(R.string.profile_choose_category_title));
                    mBottomRoot.setVisibility(View.GONE);
                    mRecyclerView.setAdapter(mAdapterCategory);
                }
            }
            DeviceHelper.closeKeyboard(getSuperActivity(), mSearchEt);
        }
    }

    /**
     * Unregisters before notifying the host, so back presses that follow the host's navigation no
     * longer reach this fragment.
     */
    private void removeListenerAndGoBack() {
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);

        if (mListener != null) {
            mListener.onFilterHobbiesAddOnBack();
        }
    }

    private void fillFieldsWithUserData(final User user) {

    }

    /**
     * Offline while attached shows a long toast and an indefinite snackbar whose action calls this
     * method again. mFlagWSCalled stays false, so the next onResume retries too. Otherwise the
     * flag is set before the categories request.
     */
    private void tryLoadingData() {
        if (!RequestManager.getInstance().isNetworkOnline() && this.isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        } else {
            showSnackBar(false, null);
            mFlagWSCalled = true;
            getCategories();
        }
    }

    /**
     * Showing needs mRoot, so nothing appears before onCreateView. Hiding dismisses only a
     * snackbar that is currently shown, and the text is ignored when hiding.
     */
    private void showSnackBar(boolean show, String text) {
        if (show && mRoot != null) {
            mSnackbar = Snackbar.make(mRoot, text, Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryLoadingData();
                }
            });
            mSnackbar.show();
        } else if (!show && mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Callers must clear mCategoryList first, because the list is appended. The back arrow is set
     * here, and showSearch(Mode.NORMAL) then applies the same rule from the mLevel set just above.
     * Only levels 1 and 2 reach this method in this class.
     */
    private void updateCategoryAdapter(List<Category> list, int level) {
        mLevel = level;

        switch (level) {
            case 1:
                mBackIv.setVisibility(View.GONE);
                showSearch(Mode.NORMAL);
                break;
            case 2:
                mBackIv.setVisibility(View.VISIBLE);
                showSearch(Mode.NORMAL);
                break;
            default:
                break;
        }

        mCategoryList.addAll(list);
        mAdapterCategory.notifyDataSetChanged();
    }

    /**
     * Does nothing once the fragment is detached; any call that is not a show request hides the
     * bar.
     */
    private void setProgressBarVisibility(boolean visible) {
        if (this.isAdded()) {
            if (visible && mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    // rest calls
    private void getCategories() {
        // Clears the first-level and display lists before checking the result, so a paused
        // activity or an unexpected response type leaves an empty list and a snackbar instead of
        // stale categories.
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (FilterHobbiesAddFragment.this.isAdded()) {
                    if (mCategoryListFirstLevel != null) {
                        mCategoryListFirstLevel.clear();
                    }

                    if (mCategoryListFirstLevel == null) {
                        mCategoryListFirstLevel = new ArrayList<>();
                    }

                    mCategoryList.clear();

                    if (getSuperActivity().isPaused() || !(object instanceof CategoryList)) {
                        showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    } else {
                        CategoryList response = (CategoryList) object;
                        if (response != null && response.getCategoryList() != null && !response.getCategoryList().isEmpty()) {
                            // The field now holds the response's list; an empty or missing list in
                            // the response leaves the cleared one in place.
                            mCategoryListFirstLevel = response.getCategoryList();
                        }
                    }

                    // Runs whether or not the response was usable, so the screen always ends at
                    // level 1 with the progress bar hidden.
                    updateCategoryAdapter(mCategoryListFirstLevel, 1);
                    setProgressBarVisibility(false);
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                // Errors are reported only while the activity is not paused and the fragment is
                // attached; a functional error also needs a non-null message.
                if (!getSuperActivity().isPaused() && messageWS != null && FilterHobbiesAddFragment.this.isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_webservice_not_available), Toast.LENGTH_LONG).show();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && FilterHobbiesAddFragment.this.isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_webservice_not_available), Toast.LENGTH_LONG).show();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }
        };

        // The request is issued first; the snackbar is then hidden and the progress bar shown for
        // the pending response.
        RequestManager.getInstance().getCategoryList(TeldeZoApplication.getClubId(), response);
        showSnackBar(false, null);
        setProgressBarVisibility(true);
    }

    /**
     * Set when a category-0 request starts and cleared in both error callbacks of that request.
     */
    private boolean mAllHobbiesWSCallBusy = false;

    /**
     * Category 0 loads all hobbies into mAllHobbyList without a progress bar or error messages.
     * Any other id loads that category's hobbies into mHobbyList, with a progress bar and error
     * toasts.
     */
    private void getHobbies(final int idCategory) {
        // if first time coming or update request with categoryId
        if (idCategory != 0 || (idCategory == 0 && !mAllHobbiesWSCallBusy)) {
            // idCategory 0 is request for all hobbies
            if (idCategory == 0) {
                mAllHobbiesWSCallBusy = true;
            }
        }

        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                // Responses that arrive after detaching or while the activity is paused are
                // dropped.
                if (FilterHobbiesAddFragment.this.isAdded() && !FilterHobbiesAddFragment.this.getSuperActivity().isPaused()) {
                    if (idCategory != 0) {
                        // Clearing in place keeps the list that mAdapterHobby was built over; the
                        // null branch below only runs after onDestroy has nulled the field.
                        if (mHobbyList != null) {
                            mHobbyList.clear();
                        }

                        if (mHobbyList == null) {
                            mHobbyList = new ArrayList<>();
                        }

                        if (object instanceof HobbyList) {
                            HobbyList response = (HobbyList) object;
                            if (response != null && response.getHobbyList() != null && !response.getHobbyList().isEmpty()) {
                                mHobbyList.addAll(response.getHobbyList());
                            }
                        } else {
                            // An unexpected response type leaves the hobby list empty and offers a
                            // retry through the snackbar.
                            mHobbyList.clear();
                            showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                        }
                        mAdapterHobby.notifyDataSetChanged();
                        setProgressBarVisibility(false);
                    } else {
                        if (mAllHobbyList == null) {
                            mAllHobbyList = new ArrayList<>();
                        }

                        // The all-hobbies list is refreshed only when the response carries
                        // hobbies; otherwise it stays empty and performSearch refetches on the
                        // next search.
                        mAllHobbyList.clear();

                        if (!getSuperActivity().isPaused() && object instanceof HobbyList) {
                            HobbyList response = (HobbyList) object;
                            if (response != null && response.getHobbyList() != null && !response.getHobbyList().isEmpty()) {
                                mAllHobbyList.addAll(response.getHobbyList());
                                mAdapterHobbyAll.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                if (idCategory == 0) {
                    mAllHobbiesWSCallBusy = false;
                }

                // Only category requests report failures; a failed category-0 request stays silent
                // and is retried by performSearch when the list is empty.
                if (!FilterHobbiesAddFragment.this.getSuperActivity().isPaused() && messageWS != null && FilterHobbiesAddFragment.this.isAdded() && idCategory != 0) {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                    mHobbyList.clear();
                    mAdapterHobby.notifyDataSetChanged();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if (idCategory == 0) {
                    mAllHobbiesWSCallBusy = false;
                }
                if (!FilterHobbiesAddFragment.this.getSuperActivity().isPaused() && FilterHobbiesAddFragment.this.isAdded() && idCategory != 0) {
                    Toast.makeText(getActivity(), getString(R.string.error_webservice_not_available), Toast.LENGTH_LONG).show();
                    mHobbyList.clear();
                    mAdapterHobby.notifyDataSetChanged();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }
        };

        // The progress bar is shown only for category requests, because the category-0 prefetch
        // runs from onCreate before mProgressBar is assigned.
        RequestManager.getInstance().getHobbiesForCategory(TeldeZoApplication.getClubId(), idCategory, response);
        if (idCategory != 0) {
            setProgressBarVisibility(true);
        }
    }

    // interface
    public interface FilterHobbiesAddFragmentListener {
        /**
         * Called when the user leaves without adding anything, through the close icon or back at
         * level 1.
         */
        public void onFilterHobbiesAddOnBack();

        /**
         * Called after the server answered status 200, with the same list that was submitted.
         */
        public void onFilterHobbiesAddNewHobbiesSelected(List<Hobby> singleList);

    }

    /**
     * Greys the button and sets mAddButtonDisabled. The button stays clickable, but its handler
     * ignores clicks until onHobbyEditCheckBoxClicked clears the flag.
     */
    private void showAddButtonButDisabled() {
        mBottomRoot.setVisibility(View.VISIBLE);
        mAddHobbiesButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        mAddHobbiesButton.setTextColor(getResources().getColor(R.color.grey_medium));
        mAddButtonDisabled = true;
        mAddHobbiesButton.setVisibility(View.VISIBLE);
    }

    // adapter listener callback
    @Override
    public void onCategoryClicked(Category category, int pos) {
        // A category without subcategories is a leaf, so its hobbies are loaded and shown at level
        // 3. Otherwise its subcategories are shown at level 2.
        if (category.getSubCategories() == null || category.getSubCategories().isEmpty()) {
            mLastCategoryId = category.getIdCategory();

            showAddButtonButDisabled();
            mRecyclerView.setAdapter(mAdapterHobby);
            mLevel = 3;
            // With mLevel already 3, NORMAL mode shows the back arrow and the header, which is
            // then set to the category name.
            showSearch(Mode.NORMAL);
            getHobbies(category.getIdCategory());
            mHeaderTextView.setText(category.getCategoryName());
            mBottomRoot.setVisibility(View.VISIBLE);

        } else {
            if (category != null && category.getSubCategories() != null && !category.getSubCategories().isEmpty()) {
                if (mCategoryListSecondLevel == null) {
                    mCategoryListSecondLevel = new ArrayList<>();
                }

                // Keeps the clicked category's own sublist, so back from level 3 can redisplay it
                // through setChooseCategory(2).
                mCategoryListSecondLevel = category.getSubCategories();
                // Cleared because updateCategoryAdapter appends to the displayed list.
                mCategoryList.clear();
                updateCategoryAdapter(mCategoryListSecondLevel, 2);
            }
        }
    }

    private int mLastCategoryId;

    /**
     * Switches to OWNHOBBIES only when the active user has at least one hobby; otherwise a toast
     * tells the user there is nothing to import.
     */
    @Override
    public void onCategoryImportOwnProfilesClicked() {
        boolean hobbiesAvailable = false;

        if (TeldeZoApplication.getActiveUser() != null && TeldeZoApplication.getActiveUser().getHobbies() != null && !TeldeZoApplication.getActiveUser().getHobbies().isEmpty()) {
            hobbiesAvailable = true;
            performSearch(Mode.OWNHOBBIES);
        }

        if (!hobbiesAvailable) {
            Toast.makeText(getActivity(), getString(R.string.filter_hobbies_text_import_no_hobbies_available), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onHobbyClicked(Hobby hobby) {
        // no use

    }

    @Override
    public void onHobbyEditCheckBoxClicked(boolean atLeastOneCheckBoxActive) {
        // Changes the button only when its state actually changes. Example: ticking the first box
        // (true while disabled) enables it; a second tick (true while enabled) does nothing;
        // unticking the last box (false while enabled) greys it again.
        if (atLeastOneCheckBoxActive && mAddButtonDisabled) {
            mAddHobbiesButton.getBackground().clearColorFilter();
            mAddHobbiesButton.setTextColor(getResources().getColor(R.color.white));
            mAddButtonDisabled = false;
        } else if (!atLeastOneCheckBoxActive && !mAddButtonDisabled) {
            mAddHobbiesButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mAddHobbiesButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mAddButtonDisabled = true;
        }
    }

    @Override
    public void onHobbySubmitNew() {
        // The suggestion dialog opens only while the activity is active and the fragment attached.
        if (!getSuperActivity().isPaused() && this.isAdded()) {
            if (mDialoghelper != null) {
                mDialoghelper.showSuggestHobbyDialog(mContext, TeldeZoApplication.getClubId());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement FilterHobbiesAddFragmentListener; otherwise attaching
        // fails with a ClassCastException. onDetach clears the reference again.
        try {
            mListener = (FilterHobbiesAddFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnProfileFragmentListener");
        }
    }

    /**
     * Drops the list references and calls removeListener on each of the four adapters when the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAlreadyAddedHobbyList != null) {
            mAlreadyAddedHobbyList = null;
        }

        if (mHobbyList != null) {
            mHobbyList = null;
        }

        if (mCategoryList != null) {
            mCategoryList = null;
        }

        if (mCategoryListFirstLevel != null) {
            mCategoryListFirstLevel = null;
        }

        if (mCategoryListSecondLevel != null) {
            mCategoryListSecondLevel = null;
        }

        if (mAdapterCategory != null) {
            mAdapterCategory.removeListener();
        }

        if (mAdapterHobby != null) {
            mAdapterHobby.removeListener();
        }

        if (mAdapterHobbyAll != null) {
            mAdapterHobbyAll.removeListener();
        }

        if (mAdapterHobbyOwn != null) {
            mAdapterHobbyOwn.removeListener();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sends the selected hobbies through updateFilterHobbies. On status 200 it shows a success
     * toast, unregisters from back presses and hands the list to the host; other outcomes show an
     * error toast. The progress bar is hidden in every callback.
     */
    private void addHobbies(final List<Hobby> hobbiesAdd) {
        TeldeZoResponseListener responseListener = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (!getSuperActivity().isPaused() && object instanceof MessageWS && FilterHobbiesAddFragment.this.isAdded()) {
                    MessageWS messageWS = (MessageWS) object;
                    if (messageWS != null && messageWS.getStatus() == 200) {
                        if (mListener != null) {
                            // show success msg
                            if (hobbiesAdd.size() > 1) {
                                Toast.makeText(getActivity(), Integer.toString(hobbiesAdd.size()) + " " + getString(R.string.profile_edit_hobbies_add_multiple_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), hobbiesAdd.get(0).getHobbyName() + " " + getString(R.string.profile_edit_hobbies_add_single_success), Toast.LENGTH_SHORT).show();
                            }

                            // remove listener and return back
                            ((MainActivity) getSuperActivity()).removeOnBackPressedListener(FilterHobbiesAddFragment.this);
                            mListener.onFilterHobbiesAddNewHobbiesSelected(hobbiesAdd);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                    }
                } else if (FilterHobbiesAddFragment.this.isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                }

                // Runs on success and failure alike; setProgressBarVisibility itself skips the
                // work after detaching.
                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                if (!getSuperActivity().isPaused() && messageWS != null && FilterHobbiesAddFragment.this.isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                }

                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && FilterHobbiesAddFragment.this.isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_webservice_not_available), Toast.LENGTH_LONG).show();
                }

                setProgressBarVisibility(false);
            }
        };

        int adding = 0;

        RequestManager.getInstance().updateFilterHobbies(adding, TeldeZoApplication.getClubId(), hobbiesAdd, null, responseListener);
        // The progress bar is shown after the request is issued and hidden by whichever callback
        // answers it.
        setProgressBarVisibility(true);
    }

}
