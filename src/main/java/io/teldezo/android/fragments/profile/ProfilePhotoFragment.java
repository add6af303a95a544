/*
 * Shows a user's photos full screen in a swipeable pager and, when that user is the signed-in one,
 * lets them edit a photo's description and main-photo flag or delete the photo on the server.
 * onCreate filters the user's photos into mPhotoUrls with resolved URLs, and onCreateView builds
 * the views and the pager. Each page change goes through newPageSelected, which records
 * mCurrentPhotoId and fills the description and checkbox. The save menu item and the delete button
 * send requests through RequestManager; on a 200 status the listeners set mDataChanged and go
 * back, and onStop reports that flag to the host activity for the user's own profile.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.animations.ZoomOutPageTransformer;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fullscreen profile photo fragment.
 */
public class ProfilePhotoFragment extends AbstractFragment {

	public static final String TAG = "ProfilePhotoFragment";

	private User mUser;
	private RelativeLayout mRoot;
	/** Snackbar for messages. */
	private Snackbar mSnackbar;

	private ViewPager mViewPager;
	/** Adapter for photo view pager: {@link FullScreenPagerAdapter} */
	private FullScreenPagerAdapter mProfilePagerAdapter;
	/**
	 * Starting page index read from the arguments; it drives the first toolbar title, the first
	 * newPageSelected call and setCurrentItem.
	 */
	private int mPosition;
	/**
	 * Holds only photos with a non-empty URL and file type whose resolved URL is also non-empty.
	 * It is shared with the pager adapter and is an empty array when none qualify.
	 */
	private Photo[] mPhotoUrls;
	/** Views: {@link TextView} fullscreen photo description(it is set visible if other user's profile) */
	private TextView descriptionNotOwnProfileTV;
	/** Views: {@link TextView} fullscreen photo description(it is set visible if own user's profile) */
	private TextView descriptionOwnProfileTV;
	private EditText descriptionET;
	private ImageView deleteImageButton;
	private CheckBox checkbox;
	private Context mContext;
	private AppBarLayout appBarLayout;
	private RelativeLayout rootBar;
	private CoordinatorLayout mCoordinatorLayout;
	/** Own user's toolbar, if other user not visible. */
	private Toolbar mToolbar;
	private Menu mMenu;
	private MenuItem mEditItem;
	private MenuItem mSaveItem;
	/**
	 * Id of the photo on the shown page, or -1 when there is none. Delete requires it to be above
	 * 0, and update requires it too unless the photo is marked main.
	 */
	private int mCurrentPhotoId = -1;
	/**
	 * Set whenever the user's id matches the active user, even without photos; it only gates the
	 * onStop callback.
	 */
	private boolean mIsOwnProfile = false;
	/** If true - data changed, if not - not. */
	private boolean mDataChanged = false;

	/**
	 * Required empty public constructor
	 */
	public ProfilePhotoFragment() {
	}

	/**
	 * Stores the user and position under the keys that onCreate reads back.
	 */
	public static ProfilePhotoFragment newInstance(final User user, final int pos) {
		ProfilePhotoFragment myFragment = new ProfilePhotoFragment();
		Bundle args = new Bundle();
		args.putParcelable("bundle.key.user", user);
		args.putInt("bundle.key.position", pos);
		myFragment.setArguments(args);
		return myFragment;
	}

	/**
	 * Unlike mIsOwnProfile, this is set only when the user also has photos. It controls the
	 * options menu, the toolbar and the edit views.
	 */
	private boolean isOwnProfile = false;

	// ============================================================
	// OVERRIDE SUPER CLASS METHODS
	// ============================================================

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The menu is cleared first so that only this fragment's items show. It exists only
		// because onCreate calls setHasOptionsMenu(true) for the user's own profile.
		menu.clear();
		inflater.inflate(R.menu.menu_photo_edit, menu);
		mMenu = menu;
		mEditItem = mMenu.findItem(R.id.action_photo_fragment_edit_photo);
		mSaveItem = mMenu.findItem(R.id.action_photo_fragment_save);
		// Starts in view mode, with edit shown, save hidden and the edit views hidden.
		if (isOwnProfile) {
			if(mEditItem != null) {
				mEditItem.setVisible(true);
			}
			if(mSaveItem != null) {
				mSaveItem.setVisible(false);
			}
			showOwnProfileViewsInEditMode(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pager, adapter, photo and user references when the fragment is destroyed.
		mViewPager = null;
		mProfilePagerAdapter = null;
		mPhotoUrls = null;
		mUser = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				getSuperActivity().onBackPressed();
				break;
			// Save first returns to view mode and then reads the edited values from the EditText
			// and checkbox.
			case R.id.action_photo_fragment_save: {
				if(mEditItem != null) {
					mEditItem.setVisible(true);
				}
				if(mSaveItem != null) {
					mSaveItem.setVisible(false);
				}
				showOwnProfileViewsInEditMode(false);
				String description = getCurrentDescription();
				int isMainPhoto = getCurrentIsMainPhoto();
				// The description is null only when descriptionET was never bound; it is sent as
				// an empty string then.
				if (description == null) {
					description = ""; //because this parameter especially is mandatory ;-)
				}
				// Because description is non-null here, the test reduces to two cases: the
				// checkbox is checked, or it is unchecked and mCurrentPhotoId > 0. For example,
				// unchecked with id -1 sends nothing, and a missing checkbox (-1) also sends
				// nothing.
				if ((description != null && isMainPhoto == 1) || (isMainPhoto ==0 && mCurrentPhotoId > 0)) {
					//update only if: main photo == true or photoId > 0 -> avoid update exception
					if(!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
						getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
					} else {
						updatePhoto(description, isMainPhoto, mCurrentPhotoId);
					}
				}
				break;
			}
			// Edit swaps the menu items and shows the EditText and the delete button.
			case R.id.action_photo_fragment_edit_photo:
				if(mEditItem != null) {
					mEditItem.setVisible(false);
				}
				if(mSaveItem != null) {
					mSaveItem.setVisible(true);
				}
				showOwnProfileViewsInEditMode(true);
				break;
			default:
				break;
		}
		// The super result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows own user profile views: delete, checkbox, editText,...
	 */
	private void showOwnProfileViewsInEditMode(boolean isVisibleInEdit) {
		// In both modes the other-user text view is hidden and the bar is forced visible. The
		// checkbox stays visible but is enabled and clickable only in edit mode, while the
		// EditText replaces the read-only description text.
		descriptionNotOwnProfileTV.setVisibility(View.GONE);
		descriptionOwnProfileTV.setVisibility(isVisibleInEdit ? View.GONE : View.VISIBLE);
		descriptionET.setVisibility(isVisibleInEdit ? View.VISIBLE : View.GONE);
		deleteImageButton.setVisibility(isVisibleInEdit ? View.VISIBLE : View.GONE);
		checkbox.setEnabled(isVisibleInEdit);
		checkbox.setClickable(isVisibleInEdit);
		rootBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for URL resolution and for the adapter's inflater, so
		// neither holds the activity.
		mContext = getActivity().getApplicationContext();

		Bundle args = getArguments();
		if (args != null && args.containsKey("bundle.key.user")) {
			mUser = args.getParcelable("bundle.key.user");
			// The plain id comparison is repeated below for isOwnProfile, which additionally
			// requires photos.
			if(mUser != null && mUser.getIdUser() == TeldeZoApplication.getActiveUserId()) {
				mIsOwnProfile = true;
			}
			mPosition = args.getInt("bundle.key.position");

			// With no photos the fragment pops itself off the back stack, and mPhotoUrls and the
			// adapter stay null.
			if (mUser != null && mUser.getPhotos() != null && !mUser.getPhotos().isEmpty()) {
				if (mUser.getIdUser() == TeldeZoApplication.getActiveUserId()) {
					isOwnProfile = true;
					setHasOptionsMenu(true);
				}

				List<Photo> newList = new ArrayList<Photo>();
				for (Photo p : mUser.getPhotos()) {
					if (p != null) {
						if (!StringUtils.isEmpty(p.getPhotoUrl()) && !StringUtils.isEmpty(p.getFileType())) {
							// setPhotoUrl is called on the Photo taken from the user's list, so
							// the resolved URL replaces its earlier value. The photo is kept only
							// if the result is non-empty.
							String photoOGUrl = ImageHelper.getPhotoUrl(mContext, p.getPhotoUrl(), p.getFileType(), 1);
							p.setPhotoUrl(photoOGUrl);
							if (!StringUtils.isEmpty(photoOGUrl)) {
								newList.add(p);
							}
						}
					}
				}

				// newList is never null here, so only the empty check matters.
				if (newList == null || newList.isEmpty()) {
					mPhotoUrls = new Photo[0];
				} else {
					mPhotoUrls = newList.toArray(new Photo[newList.size()]);
				}

				mProfilePagerAdapter = new FullScreenPagerAdapter(mContext);
			} else {
				getActivity().getSupportFragmentManager().popBackStack();

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sets pager position to toolbar.
	 *
	 * @param position pager position
	 */
	private void setToolBarTitle(int position) {
		// The title needs both the toolbar, which exists only for the user's own profile, and the
		// array. For position 1 of 5 photos it ends in "2/5".
		if (mToolbar != null && mPhotoUrls != null) {
			String posString = Integer.toString(position + 1) + "/" + Integer.toString(mPhotoUrls.length);
			mToolbar.setTitle(getString(R.string.profile_photo_title) + " " + posString);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.fragment_profile_photo, container, false);
		// For the user's own profile the layout's toolbar becomes the action bar. Otherwise the up
		// arrow on the next line goes to the activity's existing bar.
		if(isOwnProfile) {
			mToolbar = (Toolbar) view.findViewById(R.id.profile_photo_toolbar);
			setToolBarTitle(mPosition);
			getSuperActivity().setSupportActionBar(mToolbar);
		}
		getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		rootBar = (RelativeLayout) view.findViewById(R.id.item_photo_fullscreen_bar);
		appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar_profile_photo);
		// For other users the app bar is hidden and its height set to 0, so it takes no space in
		// the coordinator layout.
		if (!isOwnProfile) {
			appBarLayout.setVisibility(View.GONE);
			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
			lp.height = 0;
			appBarLayout.setLayoutParams(lp);
		} else {
			appBarLayout.setVisibility(View.VISIBLE);
		}
		mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.profile_photo_coordinatorlayout);
		descriptionNotOwnProfileTV = (TextView) view.findViewById(R.id.item_photo_fullscreen_description_textview);
		descriptionOwnProfileTV = (TextView) view.findViewById(R.id.item_photo_fullscreen_description_edit_textview);
		mViewPager = (ViewPager) view.findViewById(R.id.profile_photo_viewpager);
		descriptionET = (EditText) view.findViewById(R.id.item_photo_fullscreen_description_edittext);
		deleteImageButton = (ImageView) view.findViewById(R.id.item_photo_fullscreen_delete);
		checkbox = (CheckBox) view.findViewById(R.id.item_photo_ismain_checkbox);
		// Fills the bar for the starting page before the adapter is set; the listener added below
		// handles later swipes.
		newPageSelected(mPosition);
		if (isOwnProfile) {
			// Own profile gets a light background and the read-only description; others get a dark
			// one.
			mCoordinatorLayout.setBackgroundColor(getResources().getColor(R.color.grey_brightX));
			descriptionOwnProfileTV.setVisibility(View.VISIBLE);
		} else {
			mCoordinatorLayout.setBackgroundResource(R.color.black_medium);
		}
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Every swipe updates mCurrentPhotoId, so save and delete act on the visible
				// photo.
				newPageSelected(position);
			}
		});

		// Passing true draws pages in reverse order while the zoom-out transform runs.
		mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

		mRoot = (RelativeLayout) view.findViewById(R.id.profile_photo_root);

		// Sets the initial visibility by ownership, after newPageSelected has already run, so
		// these values win for the first page.
		descriptionNotOwnProfileTV.setVisibility(isOwnProfile ? View.GONE : View.VISIBLE);
		descriptionET.setVisibility(isOwnProfile ? View.VISIBLE : View.GONE);
		deleteImageButton.setVisibility(isOwnProfile ? View.VISIBLE : View.GONE);
		deleteImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete works only on a real photo id. When offline and attached it shows a
				// toast; otherwise it asks for confirmation first.
				if (mCurrentPhotoId > 0) {
					if(!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
						Toast.makeText(getActivity(), getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();
					} else {
						showAlertDialogDeletePhoto();
					}
				}
			}
		});
		// The adapter is null when the user had no photos, which leaves the pager empty.
		mViewPager.setAdapter(mProfilePagerAdapter);
		mViewPager.setCurrentItem(mPosition);

		return view;
	}

	/**
	 * The position must be a valid index into mPhotoUrls. The id is reset to -1 before the lookup,
	 * so a null slot leaves no stale id from the previous page.
	 */
	private void newPageSelected(int position) {
		if (mPhotoUrls != null && mPhotoUrls.length > 0) {
			Photo photo = mPhotoUrls[position];
			mCurrentPhotoId = -1;
			if (photo != null) {
				mCurrentPhotoId = photo.getIdPhoto();
				setToolBarTitle(position);
				if (isOwnProfile) {
					// An empty description clears both fields, so text from the previous page does
					// not carry over.
					if (!StringUtils.isEmpty(photo.getDescription())) {
						descriptionOwnProfileTV.setText(photo.getDescription());
						descriptionET.setText(photo.getDescription());
					} else {
						descriptionOwnProfileTV.setText("");
						descriptionET.setText("");
					}
					if (photo.getIsMainPhoto() == 1) {
						checkbox.setChecked(true);
					} else {
						checkbox.setChecked(false);
					}
				} else {
					// For other users the whole bar is hidden when the page has no description;
					// otherwise only the read-only text view shows.
					if (StringUtils.isEmpty(photo.getDescription())) {
						rootBar.setVisibility(View.GONE);
					} else {
						rootBar.setVisibility(View.VISIBLE);
						descriptionNotOwnProfileTV.setVisibility(View.VISIBLE);
						descriptionET.setVisibility(View.GONE);
						checkbox.setVisibility(View.GONE);
						descriptionOwnProfileTV.setVisibility(View.GONE);
						deleteImageButton.setVisibility(View.GONE);
						descriptionNotOwnProfileTV.setText(photo.getDescription());
					}
				}
			}
		}
	}

	/**
	 * Display snack bar at the bottom of the screen.
	 * 
	 * @param isVisible
	 *            - If set to true, snack bar is displayed. If false - no.
	 * @param textToShow
	 *            - Text to appear on snack bar.
	 */
	private void showSnackBar(final boolean isVisible, final String textToShow) {
		// Does nothing unless attached. Hiding dismisses only a snackbar that is still shown;
		// showing uses an indefinite snackbar whose action does nothing.
		if (isAdded()) {
			if (isVisible) {
				mSnackbar = Snackbar.make(mRoot, textToShow, Snackbar.LENGTH_INDEFINITE);
				mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {

					@Override
					public void onClick(View v) { // No op
					}
				}).show();
			} else if (!isVisible && mSnackbar != null) {
				if (mSnackbar.isShown()) {
					mSnackbar.dismiss();
				}
			}
		}
	}

	// ============================================================
	// INNER CLASSES
	// ============================================================
	class FullScreenPagerAdapter extends PagerAdapter {
		LayoutInflater mLayoutInflater;
		Context mContext;

		public FullScreenPagerAdapter(Context context) {
			this.mContext = context;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports 0 pages when there are no photos.
			return mPhotoUrls == null ? 0 : mPhotoUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's root is a RelativeLayout, so the key object returned by instantiateItem
			// is the view itself.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflate view
			View itemView = mLayoutInflater.inflate(R.layout.item_photo_fullscreen_viewpager, container, false);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.item_photo_fullscreen_imageview);
			// A null photo still returns its view but does not add it to the container.
			Photo photo = mPhotoUrls[position];
			if (photo != null) {
				// Each instantiation starts a new download; nothing is cached, so swiping back to
				// a destroyed page downloads it again.
				new LoadImage(imageView).execute(photo.getPhotoUrl());
				container.addView(itemView);
			}
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added.
			container.removeView((RelativeLayout) object);
		}
	}

	/**
	 * Downloads a bitmap from the given URL on a background thread and sets it on the image view
	 * on the UI thread.
	 */
	private class LoadImage extends AsyncTask<String, String, Bitmap> {
		ImageView img = null;

		public LoadImage(ImageView img) {
			this.img = img;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bitmap = null;
			try {
				// Only the first argument is read. The stream is closed in the finally block even
				// if decoding fails.
				InputStream in = (InputStream) new URL(args[0]).getContent();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// On an IOException the bitmap stays null, and the image view keeps whatever it
				// showed before.
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			// A failed download or decode leaves the view unchanged.
			if (image != null && img != null) {
				img.setImageBitmap(image);
			}
		}
	}

	/**
	 * Returns current text from description edit field. This can be changed from user.
	 * 
	 * @return Current selected decription.
	 */
	private String getCurrentDescription() {
		// Returns null only when the EditText was never bound; otherwise it returns its current
		// text, possibly empty.
		String description = null;
		if (descriptionET != null) {
			description = descriptionET.getText().toString();
		}
		return description;
	}

	/**
	 * Return info if current photo is main photo. this can be changed from user.
	 * 
	 * @return 1 if current is main photo, 0 if not, -1 if there is no checkbox.
	 */
	private int getCurrentIsMainPhoto() {
		// Returns -1 until the checkbox is bound, which makes the save branch skip the request.
		int isMainPhoto = -1;
		if (checkbox != null) {
			isMainPhoto = checkbox.isChecked() ? 1 : 0;
		}
		return isMainPhoto;
	}

	/**
	 * Method update photo on server.
	 * 
	 * @param idPhoto
	 *            id photo to update
	 */
	private void updatePhoto(String decription, int isMainPhoto, int idPhoto) {
		// On a 200 MessageWS it sets mDataChanged, shows a toast and goes back; any other response
		// shows the standard error while attached. The loading dialog is hidden at the end of this
		// callback in every case.
		TeldeZoResponseListener listener = new TeldeZoResponseListener(getSuperActivity()) {
			@Override
			public void onResponseHTTP(final JacksonJsonRequest request, final Object object) {
				if (!getSuperActivity().isPaused() && object instanceof MessageWS && isAdded()) {
					MessageWS ws = (MessageWS) object;
					if (ws != null && ws.getStatus() == 200) {
						mDataChanged = true; // Take into account, that data changed.
						Toast.makeText(getActivity(), getString(R.string.profile_photo_update_success), Toast.LENGTH_SHORT)
								.show();
						getSuperActivity().onBackPressed();
					} else {
						getSuperActivity().showDialog(getString(R.string.error_standard_message));
					}
				} else {
					if (isAdded()) {
						getSuperActivity().showDialog(getString(R.string.error_standard_message));
					}
				}
				getSuperActivity().hideWSLoadingDialog();
			}

			@Override
			public void onErrorFunctional(final JacksonJsonRequest request, final MessageWS messageWS) {
				if (!getSuperActivity().isPaused() && messageWS != null && isAdded()) {
					getSuperActivity().showDialog(getString(R.string.error_standard_message));
					getSuperActivity().hideWSLoadingDialog();
				}
			}

			@Override
			public void onErrorHTTP(final VolleyError volleyError, final JacksonJsonRequest request) {
				if (!getSuperActivity().isPaused() && isAdded()) {
					getSuperActivity().showDialog(getString(R.string.error_standard_message));
					getSuperActivity().hideWSLoadingDialog();
				}
			}
		};
		// The club id comes from the application and the photo id from mCurrentPhotoId. The
		// loading dialog opens after the request is queued.
		RequestManager.getInstance().updatePhoto(TeldeZoApplication.getClubId(), idPhoto, decription, isMainPhoto, listener);
		getSuperActivity().displayWSLoadingDialog(getString(R.string.profile_photo_update_dialog));

	}

	/**
	 * Method delete photo from server.
	 * 
	 * @param idPhoto
	 *            id photo to deletion
	 */
	private void deletePhoto(int idPhoto) {
		// Same outcome rules as the update listener, except that the loading dialog is hidden
		// before going back and only in the branches that show a result.
		TeldeZoResponseListener listener = new TeldeZoResponseListener(getSuperActivity()) {
			@Override
			public void onResponseHTTP(final JacksonJsonRequest request, final Object object) {
				if (!getSuperActivity().isPaused() && object instanceof MessageWS && isAdded()) {
					MessageWS ws = (MessageWS) object;
					if (ws != null && ws.getStatus() == 200) {
						mDataChanged = true; // Take into account, that data changed.
						Toast.makeText(getActivity(), getString(R.string.profile_photo_delete_success), Toast.LENGTH_SHORT).show();
						getSuperActivity().hideWSLoadingDialog();
						getSuperActivity().onBackPressed();
					} else {
						getSuperActivity().showDialog(getString(R.string.error_standard_message));
						getSuperActivity().hideWSLoadingDialog();
					}
				} else if (isAdded()) {
					getSuperActivity().showDialog(getString(R.string.error_standard_message));
					getSuperActivity().hideWSLoadingDialog();
				}

			}

			@Override
			public void onErrorFunctional(final JacksonJsonRequest request, final MessageWS messageWS) {
				if (!getSuperActivity().isPaused() && messageWS != null && isAdded()) {
					getSuperActivity().showDialog(getString(R.string.error_standard_message));
					getSuperActivity().hideWSLoadingDialog();
				}
			}

			@Override
			public void onErrorHTTP(final VolleyError volleyError, final JacksonJsonRequest request) {
				if (!getSuperActivity().isPaused() && isAdded()) {
					getSuperActivity().showDialog(getString(R.string.error_standard_message));
					getSuperActivity().hideWSLoadingDialog();
				}
			}
		};
		RequestManager.getInstance().deletePhoto(TeldeZoApplication.getClubId(), idPhoto, listener);
		// Uses the same loading text as the update request.
		getSuperActivity().displayWSLoadingDialog(getString(R.string.profile_photo_update_dialog));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Tells the host whether a save or delete succeeded, and only for the signed-in user's own
		// profile. mListener is null after detach.
		if (mListener != null && mIsOwnProfile) {
			mListener.onProfilePhotoOnStopCalled(mDataChanged);
		}
	}

	// ============================================================
	// CALLBACK SECTION
	// ============================================================

	/**
	 * A callback interface that all activities containing this fragment must implement.
	 */
	public interface ProfilePhotoFragmentListener {

		/**
		 * Called when the fragment is stopped.
		 * 
		 * @param dataChanged
		 *            - If set true, data has been changed, if not - no.
		 */
		public void onProfilePhotoOnStopCalled(final boolean dataChanged);
	}

	/** {@link ProfilePhotoFragment.ProfilePhotoFragmentListener} */
	private ProfilePhotoFragmentListener mListener;

	/**
	 * The host activity must implement ProfilePhotoFragmentListener; otherwise attaching throws a
	 * ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ProfilePhotoFragmentListener so we can send events to the host
			mListener = (ProfilePhotoFragmentListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnProfileFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Releases the host reference so callbacks stop after detach.
		mListener = null;
	}

	/**
	 * The negative button carries the "yes" label and runs deletePhoto with the id read at click
	 * time. The positive button carries "no" and only dismisses.
	 */
	private void showAlertDialogDeletePhoto() {

		new AlertDialog.Builder(getSuperActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getString(R.string.profile_photo_delete_question_dialog))
				.setNegativeButton(getString(R.string.profile_photo_delete_question_dialog_yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePhoto(mCurrentPhotoId);
					}

				})
				.setPositiveButton(getString(R.string.profile_photo_delete_question_dialog_no), null)
				.show();
	}
}
