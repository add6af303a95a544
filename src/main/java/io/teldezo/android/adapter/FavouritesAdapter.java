/*
 * Lists favourite users, each with a round photo, full name, an info line the User supplies
 * through a callback, an online marker and an optional delete icon, and reports taps by user id.
 * mShowDeleteCheckBoxes shows or hides the delete icons for all rows at once; refresh changes it
 * and then rebinds every row. onCreateViewHolder attaches two click handlers to each holder, one
 * on the whole row and one on the delete icon. onBindViewHolder fills each row from the User at
 * its position. removeListener drops both the listener and the activity reference.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.teldezo.android.R;
import io.teldezo.android.activities.AbstractActivity;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.utils.interfaces.FavouriteInfoInterface;

import java.lang.ref.WeakReference;
import java.util.List;

public class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.ViewHolder> {
    private FavouriteClickListener mListener;
    private Context mContext;
    private List<User> mItems;
    private boolean mShowDeleteCheckBoxes = false;
    /**
     * Held weakly, so this reference alone does not keep the activity from being
     * garbage-collected. removeListener sets it to null.
     */
    protected WeakReference<AbstractActivity> mCurrentActivityWeak;

    public FavouritesAdapter(Context context,
                             AbstractActivity currentActivity,
                             List<User> someItems,
                             boolean showDeleteCheckBoxes,
                             FavouriteClickListener listener) {
        mShowDeleteCheckBoxes = showDeleteCheckBoxes;
        mCurrentActivityWeak = new WeakReference<AbstractActivity>(currentActivity);
        mContext = context;
        mItems = someItems;
        if (mListener != null) {
            mListener = null;
        }
        mListener = listener;


    }

    public void refresh(boolean showIt) {
        mShowDeleteCheckBoxes = showIt;
        // Every row is rebound so that each one picks up the new icon visibility.
        notifyDataSetChanged();

    }
    public void removeListener() {
        if (mListener != null) {
            mListener = null;
        }
        mCurrentActivityWeak = null;
    }

    @Override
    public FavouritesAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_favourite, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewHolder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    if (mItems != null && !mItems.isEmpty() && pos < mItems.size()) {
                        User st = mItems.get(pos);
                        if (st != null) {
                            if (mListener != null) {
                                // A row tap passes the user's id, not the User or its position.
                                mListener.onFavouriteClicked(st.getIdUser());
                            }
                        }
                    }
                }
            }
        });
        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both handlers read the position at tap time because a holder is reused across
                // rows. A tap during removal gives NO_POSITION and is ignored.
                int pos = viewHolder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    if (mListener != null) {
                        if (mItems.get(pos) != null) {
                            // This handler only reports the id. It does not change mItems or
                            // notify the adapter, so the row stays until someone changes the list
                            // and tells the adapter.
                            mListener.onFavouriteDeleteClicked(mItems.get(pos).getIdUser());
                        }
                    }
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // When the list is null or empty, or i is past its end, the holder is left as it was.
        if (mItems != null && !mItems.isEmpty() && i < mItems.size()) {
            User user = mItems.get(i);
            if (mShowDeleteCheckBoxes) {
                viewHolder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivDelete.setVisibility(View.GONE);
            }
            String name = user.getFullUserName();
            // The info line is set inside the callback. An empty result shows the no-information
            // string instead of leaving the field blank.
            user.getFavouriteInfoSection(mContext, new FavouriteInfoInterface() {
                @Override
                public void onFavouriteInfoLoaded(String favouriteInfo) {
                    if (!StringUtils.isEmpty(favouriteInfo)) {
                        viewHolder.tvFavouriteInfo.setText(favouriteInfo);
                    } else {
                        viewHolder.tvFavouriteInfo.setText(mContext.getString(R.string.profile_location_no_information));
                    }

                }
            });

            if (!StringUtils.isEmpty(name)) {
                viewHolder.tvFavouriteName.setText(name);
            } else {
                viewHolder.tvFavouriteName.setText("");
            }
            if (user.isUserOnline()) {
                viewHolder.liFavouriteOnline.setVisibility(View.VISIBLE);
            } else {
                viewHolder.liFavouriteOnline.setVisibility(View.GONE);
            }

            Photo photo = user.getMainPhoto();
            // Any earlier load is cleared and the placeholder set first, so a recycled holder
            // never shows the previous user's photo. The placeholder stays when the photo, its URL
            // or its file type is missing, or when the built address is empty.
            Glide.with(mContext).clear(viewHolder.imgThumbnail);
            viewHolder.imgThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_face_black));
            if (photo != null && !StringUtils.isEmpty(photo.getPhotoUrl())
                    && !StringUtils.isEmpty(photo.getFileType())) {
                String url =  ImageHelper.getPhotoUrl(mContext, photo.getPhotoUrl(), photo.getFileType(), 125);
                if (!StringUtils.isEmpty(url)) {
                    // Only the loaded image is cropped to a circle; the placeholder drawable is
                    // shown as it is.
                    RequestOptions options = RequestOptions.circleCropTransform();
                    Glide.with(mContext)
                            .load(url)
                            .apply(options)
                            .into(viewHolder.imgThumbnail);
                }
            }


        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout liFavouriteOnline;
        public LinearLayout rootLayout;
        public ImageView imgThumbnail;
        public TextView tvFavouriteName;
        public ImageView ivDelete;
        public TextView tvFavouriteInfo;

        public ViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.item_favourite_root);
            imgThumbnail = itemView.findViewById(R.id.item_favourite_image);
            liFavouriteOnline = itemView.findViewById(R.id.favourite_fragment_active_root);
            tvFavouriteName = itemView.findViewById(R.id.item_favourite_name);
            ivDelete = itemView.findViewById(R.id.item_favourite_delete);
            tvFavouriteInfo = itemView.findViewById(R.id.item_favourite_info);
        }
    }

    public interface FavouriteClickListener {
        void onFavouriteClicked(int userId);
        void onFavouriteDeleteClicked(int userId);
    }
}
