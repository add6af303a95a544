/*
 * Shows a list of favourite users as rows with a name, an info line, an online indicator and a
 * round profile picture, and reports a tapped row's User to a listener. The items list, listener
 * and context come in through the constructor. onCreateViewHolder inflates each row and attaches a
 * click handler that looks up the row's current position in the list at tap time. onBindViewHolder
 * fills a holder from the User at that position. The info text arrives through a callback from the
 * User rather than being set directly.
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

public class MessagesFavouritesAdapter extends RecyclerView.Adapter<MessagesFavouritesAdapter.ViewHolder>  {

    /**
     * Receives the User behind a tapped row; it is called from the click handler set up in
     * onCreateViewHolder.
     */
    public interface MessagesFavouriteClickListener {
         void onMessagesFavouriteClicked(User favouriteUser);
    }

    /**
     * Held weakly so the adapter does not by itself keep the activity reachable; removeListener
     * sets the reference itself to null, so anything reading it must check both the field and the
     * referent.
     */
    protected WeakReference<AbstractActivity> mCurrentActivityWeak;

    private Context mContext;

    /**
     * The caller's list is kept by reference, so changes the caller makes show up on screen only
     * after refresh or another notify call.
     */
    private List<User> mItems;

    private MessagesFavouriteClickListener mListener;

    /**
     * Rebinds every visible row, since notifyDataSetChanged tells RecyclerView nothing about which
     * items changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public MessagesFavouritesAdapter(Context context, AbstractActivity currentActivity, List<User> itemsList, MessagesFavouriteClickListener mListener) {
        mCurrentActivityWeak = new WeakReference<AbstractActivity>(currentActivity);
        mContext = context;
        mItems = itemsList;
        if (this.mListener != null) {
            this.mListener = null;
        }
        this.mListener =  mListener;
    }

    /**
     * After this call taps are ignored, because the click handler checks mListener for null before
     * calling it.
     */
    public void removeListener() {
        if (mListener != null)
            mListener = null;
        mCurrentActivityWeak = null;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rootLayout;
        public ImageView imgThumbnail;
        public LinearLayout liFavouriteOnline;
        public TextView tvFavouriteName;
        public TextView tvFavouriteInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.item_messages_favourite_root);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.item_messages_favourite_image);
            liFavouriteOnline = (LinearLayout)itemView.findViewById(R.id.messages_favourite_fragment_active_root);
            tvFavouriteName = (TextView) itemView.findViewById(R.id.item_messages_favourite_name);
            tvFavouriteInfo = (TextView) itemView.findViewById(R.id.item_messages_favourite_info);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_messages_favourite, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, since one
                // holder is reused for many rows; -1 means the holder currently has no adapter
                // position, for example while its item is being removed.
                final int pos = viewHolder.getAdapterPosition();
                if (pos != -1) {
                    // The list may have shrunk since the row was bound, so the position is checked
                    // against its current size before get.
                    if (mItems != null && !mItems.isEmpty() && pos < mItems.size()) {
                        User current = mItems.get(pos);
                        if (current != null && mListener != null) {
                            mListener.onMessagesFavouriteClicked(current);
                        }
                    }
                }
            }
        });
        return viewHolder;
    }

    /*
        DO NOT ADD HEAVY LOGIC OR DO NOT PERFORM ANY TIME CONSUMING ACTIVITIES IN THIS METHOD!!!!
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // A position past the end leaves the holder showing whatever it was last bound to.
        if (mItems != null && !mItems.isEmpty() && position < mItems.size()) {

            final User current =  mItems.get(position);
            final String name = current.getFullUserName();

            //load the favourite info section
            current.getFavouriteInfoSection(mContext, new FavouriteInfoInterface() {
                @Override
                public void onFavouriteInfoLoaded(String infoSectionValue) {
                    // An empty or null value falls back to the no-information string, so the field
                    // is overwritten either way when the callback fires.
                    if (!StringUtils.isEmpty(infoSectionValue)) {
                        viewHolder.tvFavouriteInfo.setText(infoSectionValue);
                    } else {
                        viewHolder.tvFavouriteInfo.setText(mContext.getString(R.string.profile_location_no_information));
                    }
                }
            });


            /*
                This is for the name of the user;
             */
            if (!StringUtils.isEmpty(name)) {
                viewHolder.tvFavouriteName.setText(name);
            } else {
                // Set to empty rather than skipped, so a recycled holder does not keep the
                // previous user's name.
                viewHolder.tvFavouriteName.setText("");
            }

            /*
                This is for the online/offline indicator
             */

            if (current.isUserOnline()) {
                viewHolder.liFavouriteOnline.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the indicator takes no space when the user is
                // offline.
                viewHolder.liFavouriteOnline.setVisibility(View.GONE);
            }



            /*
                profile picture, assign ic_face_black
                and load the photo
             */

            Photo mainPhoto = current.getMainPhoto();
            // Clearing first cancels any Glide load still pending for this recycled ImageView, so
            // a slow earlier request cannot replace this user's picture.
            Glide.with(mContext).clear(viewHolder.imgThumbnail);
            // This placeholder stays when there is no main photo, no URL or file type, or
            // ImageHelper returns an empty URL.
            viewHolder.imgThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_face_black));
            if (mainPhoto != null && !StringUtils.isEmpty(mainPhoto.getPhotoUrl()) && !StringUtils.isEmpty(mainPhoto.getFileType())) {
                final String photoUrl = ImageHelper.getPhotoUrl(mContext, mainPhoto.getPhotoUrl(), mainPhoto.getFileType(), 125);
                if (!StringUtils.isEmpty(photoUrl)) {
                     // The loaded picture is cropped to a circle by circleCropTransform and
                     // replaces the placeholder when it arrives.
                     Glide.with(mContext)
                            .load(photoUrl)
                            .apply(RequestOptions.circleCropTransform())
                            .into(viewHolder.imgThumbnail);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counted from the same shared list that the bind and click code index into.
        return mItems.size();
    }
}
