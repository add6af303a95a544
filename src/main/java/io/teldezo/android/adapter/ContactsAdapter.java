/*
 * Shows a grid of users, each with a thumbnail, a name-and-age label and an online marker, and
 * reports a tap by passing the tapped User. The constructor stores an optional cell width, which
 * onCreateViewHolder applies to the thumbnail and label of every new holder. onBindViewHolder then
 * fills the label, starts a Glide image load and shows or hides the online marker. All holders
 * share one online-marker drawable. It is loaded in the constructor, dropped by removeListener and
 * loaded again on demand in onBindViewHolder.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.teldezo.android.R;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.utils.StringUtils;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    private UserClickListener mListener;
    private Context mContext;
    private List<User> mItems;
    /**
     * Side length of the square thumbnail and width of the label. Zero or less keeps the sizes
     * from the item layout.
     */
    private int mButtonWidth = 0;
    /**
     * The same instance is set as the marker background on every online row.
     */
    private Drawable mGreenOnlineDrawable;
    public ContactsAdapter(Context context, List<User> someItems, UserClickListener listener, int buttonWidth) {
        mButtonWidth = buttonWidth;
        mGreenOnlineDrawable = context.getResources().getDrawable(R.drawable.shape_circle_small_profile_photo_green);
        mContext = context;
        mItems = someItems;
        if (mListener != null) {
            mListener = null;
        }
        mListener = listener;
    }

    public void removeListener() {
        if (mListener != null) {
            mListener = null;
        }
        mGreenOnlineDrawable = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_contacts_grid, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        if (mButtonWidth > 0) {
            // The thumbnail becomes a square of mButtonWidth, centred horizontally; for example,
            // 200 gives a 200 by 200 image.
            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
                    mButtonWidth, mButtonWidth);
            imageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            viewHolder.imgThumbnail.setLayoutParams(imageViewLayoutParams);

            int height = (int)mContext.getResources().getDimension(R.dimen.contacts_grid_text_height);
            int margin = (int)mContext.getResources().getDimension(R.dimen.contacts_grid_margin);
            RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(
                    mButtonWidth, height);

            textViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The label takes the same width and the height from the dimension resource. Its
            // bottom edge lines up with the thumbnail's bottom edge, so it sits over the lower
            // part of the image.
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.img_thumbnail);
            viewHolder.labelLinear.setLayoutParams(textViewLayoutParams);
        }
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because holders are reused. Taps during removal
                // give NO_POSITION and are ignored.
                int pos = viewHolder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    if (mItems != null && !mItems.isEmpty() && pos < mItems.size()) {
                        User st = mItems.get(pos);
                        if (st != null) {
                            if (mListener != null) {
                                // The listener gets the User object itself, not its position.
                                mListener.onUserClicked(st);
                            }
                        }
                    }
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        // The index is used as given, so the list must not change size without the adapter being
        // notified.
        User user = mItems.get(i);
        String name = user.getName();
        String age = user.getAge();
        // Example: name "Anna" with age "27" shows "Anna, 27"; an empty age leaves just the name.
        if (!StringUtils.isEmpty(age)) {
            name += ", " + age;
        }
        if (!StringUtils.isEmpty(name)) {
            viewHolder.tvName.setText(name);
        } else {
            viewHolder.tvName.setText("");
        }

        Photo photo = user.getMainPhoto();
        // Any earlier load is cleared and the placeholder is set before any load, so a recycled
        // holder does not show the previous user's photo. It stays when the photo, its URL or its
        // file type is missing.
        Glide.with(mContext).clear(viewHolder.imgThumbnail);
        viewHolder.imgThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_face_black_full_frame));
        if (photo != null && !StringUtils.isEmpty(photo.getPhotoUrl()) && !StringUtils.isEmpty(photo.getFileType())) {
            // ImageHelper builds the address from the photo's URL, its file type and the size
            // argument 125. An empty result keeps the placeholder.
            String url =  ImageHelper.getPhotoUrl(mContext, photo.getPhotoUrl(), photo.getFileType(), 125);
            if (!StringUtils.isEmpty(url)) {
                Glide.with(mContext).load(url).into(viewHolder.imgThumbnail);
            }
        }

        if (user.isUserOnline()) {
            // removeListener may have set the shared drawable to null, so it is loaded again here
            // before use.
            if (mGreenOnlineDrawable == null) {
                mGreenOnlineDrawable = mContext.getResources().getDrawable(R.drawable.shape_circle_small_profile_photo_green);
            }
            viewHolder.imgActive.setBackgroundDrawable(mGreenOnlineDrawable);
            viewHolder.imgActive.setVisibility(View.VISIBLE);
        } else {
            // Hiding with GONE also resets a recycled holder that showed the marker for an earlier
            // online user.
            viewHolder.imgActive.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public ImageView imgActive;
        public ImageView imgThumbnail;
        public TextView tvName;
        public LinearLayout labelLinear;

        public ViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.top_layout);
            labelLinear = itemView.findViewById(R.id.label_linear);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            tvName = itemView.findViewById(R.id.tv_species);
            imgActive = itemView.findViewById(R.id.item_contacts_online_info);


        }
    }

    public interface UserClickListener {
        void onUserClicked(User someUser);
    }
}
