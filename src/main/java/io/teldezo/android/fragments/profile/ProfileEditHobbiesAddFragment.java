/*
 * Lets the user browse the club's hobby categories, open subcategories or search every hobby, tick
 * hobbies, post them to the server and then pass them to the host activity. One RecyclerView
 * switches between three adapters: the categories, the hobbies of one leaf category, and the full
 * club hobby list used while searching. mLevel and mSearchFragmentActive together decide which
 * adapter is shown and what back and up do. Every list is loaded through RequestManager callbacks,
 * and each callback does nothing to the screen when the activity is paused or the fragment is
 * detached.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.adapter.CategoryAdapter;
import io.teldezo.android.adapter.HobbyAddAdapter;
import io.teldezo.android.fragments.AbstractFragment;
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
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.utils.interfaces.DialogHelperInterface;

import java.util.ArrayList;
import java.util.List;

public class ProfileEditHobbiesAddFragment extends AbstractFragment implements SearchView.OnQueryTextListener, CategoryAdapter.CategoryClickListener, HobbyAddAdapter.HobbyClickListener, AbstractFragment.OnBackPressedListener {

    /**
     * Returned by getListenerTag to name this fragment as a back-press listener.
     */
    public static final String TAG = "ProfileEditHobbiesAddFragment";

    /**
     * Host activity, cast in onAttach and cleared in onDetach. It receives the hobbies only after
     * the server accepts them.
     */
    private ProfileAddHobbiesFragmentListener mListener;

    /**
     * Application context, used for the layout manager and the suggest-hobby dialog.
     */
    private Context mContext;

    /**
     * Backing list of mAdapterCategory. It is cleared and refilled, never reassigned while the
     * view is alive, because it is the list handed to the adapter.
     */
    private List<Category> mCategoryList;
    /**
     * Top-level categories from the last getCategories response. The level 1 view is rebuilt from
     * this list.
     */
    private List<Category> mCategoryListFirstLevel;
    /**
     * Subcategories of the last parent category clicked. Null means no subcategory branch is open,
     * which is how level 2 tells a hobby view from a subcategory view.
     */
    private List<Category> mCategoryListSecondLevel;
    private CategoryAdapter mAdapterCategory;

    /**
     * Every hobby of the club, fetched with category id 0. It backs mAdapterHobbyAll for the
     * search view.
     */
    private List<Hobby> mAllHobbyList;
    private HobbyAddAdapter mAdapterHobbyAll;

    /**
     * Hobbies of mLastCategoryId, backing mAdapterHobby.
     */
    private List<Hobby> mHobbyList;
    private HobbyAddAdapter mAdapterHobby;

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private DialogHelper mDialoghelper;

    private Toolbar mToolbar;

    private Button mAddHobbiesButton;
    private String mCategoryName;
    /**
     * Hobby ids passed to newInstance. Both hobby adapters get this list, and it stays null when
     * no arguments were given.
     */
    private List<Integer> mAlreadyAddedHobbyList;

    /**
     * Makes onResume load data only once per fragment instance. Later resumes keep the lists
     * already loaded.
     */
    private boolean mFlagWSCalled = false;

    private RelativeLayout mRoot;
    private Snackbar mSnackbar;

    private SearchView mSearchView;
    /**
     * True after the search icon is clicked. It selects which adapter the add button reads and
     * makes back or up leave the search first.
     */
    private boolean mSearchFragmentActive = false;
    /**
     * Mirrors the greyed look of the add button. Clicks are ignored while it is true.
     */
    private boolean mAddButtonDisabled = true;

    /**
     * Leaf category whose hobbies are shown. tryLoadingData reuses it when it retries.
     */
    private int mLastCategoryId;

    /**
     * Blocks a second id-0 request while one is pending. Each of the three callbacks resets it.
     */
    private boolean mAllHobbiesWSCallBusy = false;

    /**
     * 1 shows the top categories. 2 shows the subcategories, or the hobbies of a top-level leaf
     * when mCategoryListSecondLevel is null. 3 shows the hobbies of a subcategory.
     */
    private int mLevel = 1;

    /**
     * Implemented by the host activity, as onAttach enforces.
     */
    public interface ProfileAddHobbiesFragmentListener {
        void onProfileAddHobbiesNewHobbiesSelected(List<Hobby> newHobbyList);
    }

    /**
     * Stores the already added ids under the key that onCreate reads back.
     */
    public static ProfileEditHobbiesAddFragment newInstance(ArrayList<Integer> alreadyAddedHobbyList) {

        ProfileEditHobbiesAddFragment myFragment = new ProfileEditHobbiesAddFragment();

        Bundle args = new Bundle();
        args.putIntegerArrayList("bundle.key.hobby.list", alreadyAddedHobbyList);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // The arguments are optional. Without them mAlreadyAddedHobbyList stays null and null is
        // what both hobby adapters receive.
        if (extras != null && extras.containsKey("bundle.key.hobby.list")) {
            mAlreadyAddedHobbyList = extras.getIntegerArrayList("bundle.key.hobby.list");
        }

        mContext = (Context) getActivity().getApplicationContext();
        // Only the report outcomes give feedback, as short toasts. The block outcomes are ignored
        // on this screen.
        mDialoghelper = new DialogHelper(this, new DialogHelperInterface() {
            @Override
            public void blockMessageSuccess(boolean showError) {

            }

            @Override
            public void blockMessageError(boolean showError) {

            }

            @Override
            public void reportMessageSuccess(boolean showError) {
                Toast.makeText(getActivity(), getString(R.string.profile_edit_hobbies_missing_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void reportMessageError(boolean showError) {
                Toast.makeText(getActivity(), getString(R.string.profile_edit_hobbies_missing_error), Toast.LENGTH_SHORT).show();
            }
        });
        mCategoryList = new ArrayList<>();
        mCategoryListFirstLevel = new ArrayList<>();
        mHobbyList = new ArrayList<>();
        mAllHobbyList = new ArrayList<>();
        // The all-hobbies adapter is built before getHobbies(0), because that response calls
        // notifyDataSetChanged on it.
        mAdapterHobbyAll = new HobbyAddAdapter(mAllHobbyList, mAlreadyAddedHobbyList, this);
        // fetch ALL the hobbies in the club
        getHobbies(0);
        mAdapterCategory = new CategoryAdapter(mCategoryList, this);
        mAdapterHobby = new HobbyAddAdapter(mHobbyList, mAlreadyAddedHobbyList, this);
    }


    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        View view = paramLayoutInflater.inflate(R.layout.fragment_profile_edit_add_hobbies, paramViewGroup, false);

        mRoot = (RelativeLayout) view.findViewById(R.id.profile_edit_show_categories_root);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.profile_edit_add_categories_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_edit_add_categories_progressbar);
        mAddHobbiesButton = (Button) view.findViewById(R.id.profile_edit_add_hobbys_button);
        mAddHobbiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retrieve the values of the checkboxes in the list
                if (!mAddButtonDisabled && ((mAdapterHobby != null && !mSearchFragmentActive) || (mAdapterHobbyAll != null && mSearchFragmentActive)) && mListener != null) {
                    // get the selected hobbies form the adapter
                    //retrieve the correct adapter
                    List<Hobby> hobbiesToAdd = null;
                    if (mSearchFragmentActive) {
                        hobbiesToAdd = mAdapterHobbyAll.getSelectedHobbies();
                    } else {
                        hobbiesToAdd = mAdapterHobby.getSelectedHobbies();
                    }
                    // An empty selection sends no request.
                    if (hobbiesToAdd != null && !hobbiesToAdd.isEmpty()) {
                        addHobbies(hobbiesToAdd);
                    }
                }

            }
        });
        mRecyclerView.setAdapter(mAdapterCategory);
        mToolbar = (Toolbar) view.findViewById(R.id.profile_edit_choose_category_toolbar);
        mToolbar.setTitle(getString(R.string.profile_choose_category_title));

        // The toolbar becomes the action bar. Its up arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSuperActivity().setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapterCategory);


        return view;

    }


    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getSuperActivity()).addOnBackPressedListener(this);
        // The first resume picks categories or hobbies from mLevel, which is 1 at that point, so
        // it loads the categories.
        if (!mFlagWSCalled) {
            tryLoadingData();
            mFlagWSCalled = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaves search mode when the fragment stops, so returning shows the category or hobby
        // view rather than the search results.
        resetToPreviousState();
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the lists and detaches the adapters' listeners, so the adapters stop calling back
        // into this fragment.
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
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so only the search item from menu_add_hobbies appears.
        menu.clear();
        inflater.inflate(R.menu.menu_add_hobbies, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSuperActivity().getSystemService(Context.SEARCH_SERVICE);

        MenuItem item = menu.findItem(R.id.search_hobby);
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);

        mSearchView.setQueryHint(getString(R.string.profile_edit_hobbies_search));
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getSuperActivity().getComponentName()));

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search mode swaps in the all-hobbies adapter. The list is fetched again only if
                // it is still empty, for example after an earlier failed fetch.
                mSearchFragmentActive = true;
                // if the mAllHobbyList is empty get it
                if (mAllHobbyList == null || mAllHobbyList.isEmpty()) {
                    getHobbies(0);
                }
                mRecyclerView.setAdapter(mAdapterHobbyAll);
                // The button is shown greyed until a checkbox callback enables it.
                showAddButonButDisabled();
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView carry out its own close as well.
                final boolean NOT_CONSUMED = false;
                if (mAdapterHobbyAll != null) {
                    // flushFilter drops the query filter before the normal view comes back.
                    mAdapterHobbyAll.flushFilter();
                }
                resetToPreviousState();
                return NOT_CONSUMED;
            }
        });

        mSearchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Does nothing outside search mode. Example: at level 2 with mCategoryListSecondLevel null,
     * the hobby adapter and the add button come back, while at level 1 the category adapter
     * returns and the button is hidden.
     */
    private void resetToPreviousState() {
        // leave the search and restore the view shown before it
        if (mSearchFragmentActive) {
            mSearchFragmentActive = false;
            if (mRecyclerView != null) {
                if (mLevel == 3 || (mLevel == 2 && mCategoryListSecondLevel == null)) {
                    mAddHobbiesButton.setVisibility(View.VISIBLE);
                    mRecyclerView.setAdapter(mAdapterHobby);
                } else {
                    // we are in the category view so no add button
                    mAddHobbiesButton.setVisibility(View.GONE);
                    mRecyclerView.setAdapter(mAdapterCategory);
                }
                // Collapses the search widget if it is still expanded, for exits that did not come
                // from its own close button.
                if (mSearchView != null && !mSearchView.isIconified()) {
                    mSearchView.setIconified(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow follows the same rules as the back key in doBack.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mSearchFragmentActive) {
                    resetToPreviousState();
                } else {
                    chooseLevel();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Offline, shows a toast and an indefinite snackbar whose action calls this method again.
     * Online, reloads by level; for example, at level 3 a retry refetches the hobbies of
     * mLastCategoryId, while at level 1 it refetches the categories.
     */
    private void tryLoadingData() {
        // The offline branch is taken only while the fragment is added. Otherwise the online
        // branch runs even without a network.
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        } else {
            if (mLevel == 3 || (mLevel == 2 && mCategoryListSecondLevel == null)) {
                getHobbies(mLastCategoryId);
            } else {
                getCategories();
            }
            showSnackBar(false, null);
        }
    }


    /**
     * Level 1 leaves the fragment. Level 3 goes back to the subcategory list. Level 2 drops the
     * subcategory branch and goes back to the top categories.
     */
    private void chooseLevel() {
        switch (mLevel) {
            case 1:
                setOnBackNullAndGoBack();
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
     * Rebuilds a category view from the cached lists, resets the title and hides the add button.
     */
    private void setChooseCategory(int level) {
        // reload the data without any HTTP ws call
        mToolbar.setTitle(getString(R.string.profile_choose_category_title));
        mRecyclerView.setAdapter(mAdapterCategory);
        mLevel = level;
        // With no subcategory list cached, level 1 is forced. Example: setChooseCategory(2) from
        // level 3 stays at 2 only while mCategoryListSecondLevel holds entries.
        if (mCategoryListSecondLevel == null || mCategoryListSecondLevel.isEmpty()) {
            mLevel = 1;
        }
        showSnackBar(false, null);
        mAddHobbiesButton.setVisibility(View.GONE);
        mCategoryList.clear();
        if (mLevel == 1) {
            updateCategoryAdapter(mCategoryListFirstLevel);
        } else {
            updateCategoryAdapter(mCategoryListSecondLevel);
        }
    }

    /**
     * true creates an indefinite snackbar with a retry action on mRoot. false dismisses the
     * current snackbar only if it is shown. Nothing happens while the fragment is not added.
     */
    private void showSnackBar(boolean show, final String text) {
        if (isAdded()) {
            if (show && mRoot != null) {
                mSnackbar = Snackbar.make(mRoot, text, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // call the webservice again
                        tryLoadingData();
                    }
                }).show();
            } else if (!show && mSnackbar != null && mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }
        }
    }

    /**
     * Appends to mCategoryList, so each caller clears it first.
     */
    private void updateCategoryAdapter(List<Category> categoryList) {
        mCategoryList.addAll(categoryList);
        mAdapterCategory.notifyDataSetChanged();
    }

    private void setProgressBarVisibility(boolean visible) {
        if (isAdded()) {
            if (visible && mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Requests the club's top categories. The response replaces mCategoryListFirstLevel and
     * refreshes the adapter. The progress bar shown here is hidden by every callback that passes
     * its guard.
     */
    private void getCategories() {
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    // The cached list is emptied first, so a failed or empty response leaves the
                    // top level empty instead of showing old entries.
                    if (mCategoryListFirstLevel != null) {
                        mCategoryListFirstLevel.clear();
                    }
                    if (mCategoryListFirstLevel == null) {
                        mCategoryListFirstLevel = new ArrayList<>();
                    }
                    mCategoryList.clear();
                    if (!getSuperActivity().isPaused() && object instanceof CategoryList) {
                        CategoryList categoryResult = (CategoryList) object;
                        if (categoryResult.getCategoryList() != null && !categoryResult.getCategoryList().isEmpty()) {
                            // The response's own list becomes the cache. An empty result leaves
                            // the cleared list in place.
                            mCategoryListFirstLevel = categoryResult.getCategoryList();
                        }
                    } else {
                        // A response of an unexpected type shows the retry snackbar but still
                        // refreshes the adapter, which then shows an empty list.
                        showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    }
                    updateCategoryAdapter(mCategoryListFirstLevel);
                    setProgressBarVisibility(false);
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                // A functional error is shown only when a message object came with it.
                if (!getSuperActivity().isPaused() && messageWS != null && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }

            @Override
            public void onErrorHTTP(VolleyError error, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_webservice_not_available), Toast.LENGTH_LONG).show();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }

                }
        };

        // Create underlying webservice call
        RequestManager.getInstance().getCategoryList(TeldeZoApplication.getClubId(), response);
        // The snackbar is dismissed and the progress bar shown after the request is queued.
        showSnackBar(false, null);
        setProgressBarVisibility(true);
    }

    /**
     * Id 0 fills mAllHobbyList for search without a progress bar or error feedback. Any other id
     * fills mHobbyList with a progress bar and shows the retry snackbar on failure. Example:
     * getHobbies(0) while an id-0 call is pending sends nothing, but two category calls can both
     * run.
     */
    private void getHobbies(final int idCategory) {
        // Reduces to skipping only when the id is 0 and an id-0 call is already pending.
        if (idCategory != 0 || (idCategory == 0 && !mAllHobbiesWSCallBusy)) {
            // prevent the ws call when one is running
            if (idCategory == 0) {
                mAllHobbiesWSCallBusy = true;
            }
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    if (idCategory == 0) {
                        // Reset before the pause check, so a response that arrives while paused
                        // still allows a later retry from the search icon.
                        mAllHobbiesWSCallBusy = false;
                    }
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        if (idCategory == 0) {
                            if (mAllHobbyList == null) {
                                mAllHobbyList = new ArrayList<>();
                            }
                            // Cleared in place because mAdapterHobbyAll was built on this list.
                            mAllHobbyList.clear();
                            if (!getSuperActivity().isPaused() && object instanceof HobbyList) {
                                // got back all the hobbies
                                HobbyList hobbyResult = (HobbyList) object;
                                if (hobbyResult.getHobbyList() != null && !hobbyResult.getHobbyList().isEmpty()) {
                                    // add the whole list to the Adapter
                                    mAllHobbyList.addAll(hobbyResult.getHobbyList());
                                    mAdapterHobbyAll.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // Cleared and refilled in place, since mAdapterHobby holds this list.
                            if (mHobbyList != null) {
                                mHobbyList.clear();
                            }
                            if (mHobbyList == null) {
                                mHobbyList = new ArrayList<>();
                            }
                            if (!getSuperActivity().isPaused() && object instanceof HobbyList) {
                                HobbyList hobbyResult = (HobbyList) object;
                                if (hobbyResult.getHobbyList() != null && !hobbyResult.getHobbyList().isEmpty()) {
                                    mHobbyList.addAll(hobbyResult.getHobbyList());
                                }
                                // set the snackbar off
                                showSnackBar(false, null);
                            } else {
                                // An unexpected response type empties the view and offers the
                                // retry snackbar.
                                mHobbyList.clear();
                                showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                            }
                            // The adapter is refreshed after the list is filled or emptied.
                            mAdapterHobby.notifyDataSetChanged();
                            setProgressBarVisibility(false);

                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    if (idCategory == 0) {
                        mAllHobbiesWSCallBusy = false;
                    }
                    if (!getSuperActivity().isPaused() && messageWS != null && isAdded()) {
                        // Failures of the id-0 fetch change nothing on screen. Clicking the search
                        // icon retries while the list is empty.
                        if (idCategory != 0) {
                            mHobbyList.clear();
                            mAdapterHobby.notifyDataSetChanged();
                            setProgressBarVisibility(false);
                            showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                        }
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError error, JacksonJsonRequest request) {
                    if (idCategory == 0) {
                        mAllHobbiesWSCallBusy = false;
                    }
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        if (idCategory != 0) {
                            mHobbyList.clear();
                            mAdapterHobby.notifyDataSetChanged();
                            setProgressBarVisibility(false);
                            showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                        }

                    }
                }
            };
            // Create underlying webservice call
            RequestManager.getInstance().getHobbiesForCategory(TeldeZoApplication.getClubId(), idCategory, response);
            // Only category fetches show the progress bar, because the id-0 fetch runs in the
            // background.
            if (idCategory != 0) {
                setProgressBarVisibility(true);
            }
        }
    }



    /**
     * A gray multiply filter and grey text make the button look disabled, and the flag blocks its
     * clicks. onHobbyEditCheckBoxClicked reverses both.
     */
    private void showAddButonButDisabled() {
        mAddHobbiesButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        mAddHobbiesButton.setTextColor(getResources().getColor(R.color.grey_medium));
        mAddButtonDisabled = true;
        mAddHobbiesButton.setVisibility(View.VISIBLE);
    }


    // from the interface CategoryClickListener
    @Override
    public void onCategoryClicked(Category category, int position) {
        mCategoryName = category.getCategoryName();
        if (category.getSubCategories() == null || category.getSubCategories().isEmpty()) {
            mLevel++;
            // Set before the network check, so the snackbar's retry in tryLoadingData fetches this
            // category.
            mLastCategoryId = category.getIdCategory();

            showAddButonButDisabled();
            mRecyclerView.setAdapter(mAdapterHobby);
            // Offline, the hobby list is emptied and the retry snackbar is shown instead of a
            // request being made.
            if (RequestManager.getInstance().isNetworkOnline() && isAdded()) {
                getHobbies(category.getIdCategory());
            } else {
                mHobbyList.clear();
                mAdapterHobby.notifyDataSetChanged();
                setProgressBarVisibility(false);
                Toast.makeText(getActivity(), getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();
                showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
            }
            // Uses the category name in the title when there is one, and the generic title
            // otherwise.
            if (!StringUtils.isEmpty(mCategoryName)) {
                mToolbar.setTitle(String.format(getString(R.string.profile_add_hobbies_cat_title), mCategoryName));
            } else {
                mToolbar.setTitle(getString(R.string.profile_add_hobbies_title));
            }

        } else if (category != null && category.getSubCategories() != null && !category.getSubCategories().isEmpty()) {
            // this is a new level of category
            if (mCategoryListSecondLevel == null) {
                mCategoryListSecondLevel = new ArrayList<>();
            }
            // The subcategories become the second level. mLevel is set to 2 directly, not
            // incremented, and the title and button are left as they are.
            mCategoryListSecondLevel = category.getSubCategories();
            mLevel = 2;
            mCategoryList.clear();
            updateCategoryAdapter(mCategoryListSecondLevel);
        }

    }

    /**
     * Hobbies on this screen are only ticked, so a tap on a row is ignored.
     */
    @Override
    public void onHobbyClicked(Hobby hobby) {
        // do nothing here because no intent to a hobby detail is required
    }

    @Override
    public void onHobbyEditCheckBoxClicked(boolean atLeastOneChecked) {
        if (atLeastOneChecked && mAddButtonDisabled) {

            mAddHobbiesButton.getBackground().clearColorFilter();
            mAddHobbiesButton.setTextColor(getResources().getColor(R.color.white));
            mAddButtonDisabled = false;
        } else if (!atLeastOneChecked && !mAddButtonDisabled) {
            mAddHobbiesButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mAddHobbiesButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mAddButtonDisabled = true;
        }
    }

    @Override
    public void onHobbySubmitNew() {
        if (!getSuperActivity().isPaused() && isAdded() && mDialoghelper != null) {
            mDialoghelper.showSuggestHobbyDialog(mContext, TeldeZoApplication.getClubId());
        }
    }

    @Override
    public void doBack() {
        if (isAdded()) {
            if (mSearchFragmentActive) {
                resetToPreviousState();
            } else {
                chooseLevel();
            }
        }
    }

    @Override
    public String getListenerTag() {
        return TAG;
    }

    /**
     * The listener is removed first, so the activity handles this back press without this fragment
     * registered.
     */
    private void setOnBackNullAndGoBack() {
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
        getSuperActivity().onBackPressed();
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapterHobbyAll != null) {
            mAdapterHobbyAll.setFilter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapterHobbyAll != null) {
            mAdapterHobbyAll.setFilter(newText);
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ProfileAddHobbiesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnProfileFragmentListener");
        }
    }

    private void fillFieldsWithUserData(User user) {


    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Posts the selected hobbies for the club user. Only a MessageWS with status 200 counts as
     * success: a toast confirms it, the back listener is removed, and the hobbies go to mListener.
     * Callers never pass an empty list, which the single-hobby toast relies on.
     */
    private void addHobbies(final List<Hobby> hobbiesAdd) {
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (!getSuperActivity().isPaused() && object instanceof MessageWS && isAdded()) {
                    MessageWS msgWSResult = (MessageWS) object;
                    if (msgWSResult != null && msgWSResult.getStatus() == 200) {
                        if (mListener != null) {
                            // Example: with 3 hobbies the toast starts with "3"; with 1 it starts
                            // with that hobby's name.
                            if (hobbiesAdd.size() > 1) {
                                Toast.makeText(getActivity(), Integer.toString(hobbiesAdd.size()) + " " + getString(R.string.profile_edit_hobbies_add_multiple_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), hobbiesAdd.get(0).getHobbyName() + " " + getString(R.string.profile_edit_hobbies_add_single_success), Toast.LENGTH_SHORT).show();
                            }
                            ((MainActivity) getSuperActivity()).removeOnBackPressedListener(ProfileEditHobbiesAddFragment.this);
                            // Called only after the back listener is removed, so this fragment no
                            // longer handles back presses once the host takes over.
                            mListener.onProfileAddHobbiesNewHobbiesSelected(hobbiesAdd);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                    }
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                }
                // The progress bar is hidden in every outcome, whatever the response type.
                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                if (!getSuperActivity().isPaused() && messageWS != null && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                }
                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorHTTP(VolleyError error, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                }
                setProgressBarVisibility(false);
            }
        };
        RequestManager.getInstance().postClubUserHobbies(TeldeZoApplication.getClubId(), hobbiesAdd, null, response);
        // Shown after the request is queued, and hidden again by each callback.
        setProgressBarVisibility(true);
    }

}
