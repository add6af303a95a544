/*
 * Binds Message objects to RecyclerView rows for a conversation overview. getItemViewType picks a
 * banner or content row per position, onCreateViewHolder builds the view and wires click handlers
 * once per holder, and onBindViewHolder fills content rows from the Message at that position.
 * Handlers look up the current adapter position at click time and read the Message from mItems,
 * which is the caller's list held by reference. Selection ticks are stored on each Message,
 * refresh toggles checkbox visibility, and results reach the hosting screen through
 * MessageClickListener until removeListener detaches it.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.AbstractActivity;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.model.ws.results.Message;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter for the conversation list. Items flagged as ad slots become banner rows when ads are
 * enabled, and all other items inflate item_message. It counts ticked items so the listener can
 * learn whether any message is selected.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder>
{
    /**
     * Same list object the constructor received; getMessageCheckBoxList hands this reference back,
     * so the selected flags written by the checkbox handler can be read from it.
     */
    private List<Message> mItems;
    private Context mContext;
    private MessageClickListener mListener;
    /**
     * Recounted from scratch on each checkbox click, so it equals the number of Messages whose
     * isSelected is set at that moment; the constructor and removeListener set it to 0.
     */
    private int mNumberOfChecks;
    /**
     * Held weakly so the adapter does not keep the activity alive; onCreateViewHolder needs the
     * activity itself to construct an AdView, and removeListener nulls this field.
     */
    protected WeakReference<AbstractActivity> mCurrentActivityWeak;

    /**
     * View type codes returned by getItemViewType and compared again in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int AD_TYPE = 1;
    private final int CONTENT_TYPE = 2;
    private boolean mShowDeleteCheckBoxes;

    /**
     * showDeleteCheckBoxes sets the initial checkbox visibility for every row until refresh
     * changes it.
     */
    public MessagesAdapter(Context context, AbstractActivity currentActivity, List<Message> userList, boolean showDeleteCheckBoxes, MessageClickListener listener)
    {
        this.mShowDeleteCheckBoxes = false;
        this.mShowDeleteCheckBoxes = showDeleteCheckBoxes;
        this.mCurrentActivityWeak = new WeakReference<>(currentActivity);
        this.mContext = context;
        this.mItems = userList;
        if (mListener != null)
        {
            mListener = null;
        }
        this.mNumberOfChecks = 0;
        this.mListener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every row, which is what makes onBindViewHolder reapply the new
     * checkbox visibility to rows already on screen.
     */
    public void refresh(boolean showIt)
    {
        this.mShowDeleteCheckBoxes = showIt;
        this.notifyDataSetChanged();
    }

    /**
     * Click handlers keep running after this, but each checks mListener for null, so no callback
     * is made.
     */
    public void removeListener()
    {
        if (mListener != null)
        {
            mListener = null;
        }
        this.mNumberOfChecks = 0;
        this.mCurrentActivityWeak = null;
    }

    @Override
    public int getItemViewType(int position)
    {
        // A row becomes an ad only when its Message is flagged as an ad slot and showAd allows ads
        // for this context; with ads off, the same Message is shown with the content layout.
        return mItems.get(position).isAddMobType() && TeldeZoApplication.showAd(mContext) ? AD_TYPE : CONTENT_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        ViewHolder viewHolder;
        // If the activity has been collected, an AD_TYPE request falls to the else branch and gets
        // an item_message view; onBindViewHolder then skips that row because its view type is
        // still not CONTENT_TYPE.
        if (viewType == AD_TYPE && mCurrentActivityWeak.get() != null)
        {
            AdView adview = new AdView(mCurrentActivityWeak.get());
            adview.setAdSize(AdSize.BANNER);
            adview.setAdUnitId(mContext.getString(R.string.banner_ad_unit_id_MessagesBanner));

            float density = mCurrentActivityWeak.get().getResources().getDisplayMetrics().density; //Gets the displays density.
            // BANNER height is given in dp; at density 2.0 the 50 dp banner becomes 100 px, and
            // Math.round covers fractional densities such as 1.5, which gives 75.
            int adHeight = Math.round(AdSize.BANNER.getHeight() * density);  //Gets the actual ad height in pixels.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, adHeight);

            adview.setLayoutParams(params);

            AdRequest adRequest;
            adRequest = new AdRequest.Builder().build();

            // The ad loads once when the holder is created, not on each bind, so a recycled ad row
            // keeps its loaded banner.
            adview.loadAd(adRequest);

            viewHolder = new ViewHolder(adview);
        }
        else
        {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only so the layout's own params are applied.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message, viewGroup, false);
            viewHolder = new ViewHolder(v);

            // capture events when an item is clicked
            final ViewHolder holder = viewHolder;
            // Handlers are attached once per holder and read getAdapterPosition at click time, so
            // a recycled holder reports the Message it currently shows; NO_POSITION occurs while
            // the item is removed or a full refresh is pending.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();

                    if (pos != RecyclerView.NO_POSITION)
                    {
                        // The size check guards against the list having shrunk since the position
                        // was computed.
                        if (mItems != null && !mItems.isEmpty() && pos < mItems.size())
                        {
                            Message msg = mItems.get(pos);
                            if (msg != null)
                            {
                                if (mListener != null)
                                {
                                    mListener.onMessageClicked(msg);
                                }
                            }
                        }
                    }
                }
            });

            // capture events when the contact pic is clicked
            viewHolder.imgThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();

                    if (pos != RecyclerView.NO_POSITION)
                    {
                        if (mItems != null && !mItems.isEmpty() && pos < mItems.size())
                        {
                            Message msg = mItems.get(pos);
                            if (msg != null)
                            {
                                // A thumbnail tap on a message sent by the active user does
                                // nothing; for other messages, only a positive id from
                                // getFirstUserIdButNotMe reaches the listener.
                                if (mListener != null && msg.getIdSender() != TeldeZoApplication.getActiveUserId())
                                {
                                    int userId = msg.getFirstUserIdButNotMe();
                                    if (userId > 0)
                                    {
                                        mListener.onMessageProfileClicked(userId);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // capture events of checkboxes
            viewHolder.chkSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();

                    if (pos != RecyclerView.NO_POSITION) {
                        CheckBox cb = (CheckBox) v;
                        Message item = mItems.get(pos);
                        // The checked state is written onto the Message, not the view, so it
                        // survives recycling and onBindViewHolder restores it.
                        item.setSelected(cb.isChecked());
                        // The count of ticked items decides whether at least one is ticked.
                        mNumberOfChecks = 0;
                        // Example: three Messages with two selected give a count of 2 and the
                        // listener receives true; after both are unticked the count is 0 and it
                        // receives false.
                        for (Message message : mItems)
                        {
                            if (message.isSelected())
                            {
                                mNumberOfChecks++;
                            }
                        }

                        if (mListener != null)
                        {
                            mListener.onMessageEditCheckBoxClicked((mNumberOfChecks != 0));
                        }
                    }
                }
            });
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        if (mItems != null && !mItems.isEmpty() && position < mItems.size())
        {
            // Ad rows need no binding because their AdView was set up and loaded when the holder
            // was created.
            if (viewHolder.getItemViewType() == CONTENT_TYPE)
            {
                Message msg = mItems.get(position);

                // Set on every bind because a recycled holder still shows the tick of the Message
                // it was last bound to.
                viewHolder.chkSelected.setChecked(mItems.get(position).isSelected());
                if (mShowDeleteCheckBoxes) {
                    viewHolder.chkSelected.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.chkSelected.setVisibility(View.GONE);
                }

                // Only a read flag equal to 1 counts as read; 0 or any other value shows the
                // message in the unread style.
                boolean msgIsUnread = true;
                if (msg.getRequestIsRead() == 1)
                {
                    msgIsUnread = false;
                }

                String name = msg.getMessagesNamesSection();
                String msgText = msg.getMessageTextSection(mContext);
                String date = msg.getDateOfMessageSection(mContext);

                // An empty name or date leaves that view with the text and style of its previous
                // bind; only the message text is cleared before it is set.
                if (!StringUtils.isEmpty(name))
                {
                    viewHolder.tvChatName.setText(name);
                    if (msgIsUnread)
                    {
                        viewHolder.tvChatName.setTypeface(null, Typeface.BOLD);
                        viewHolder.tvChatName.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    }
                    else
                    {
                        viewHolder.tvChatName.setTypeface(null, Typeface.NORMAL);
                        viewHolder.tvChatName.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    }
                }

                viewHolder.tvChatMsg.setText("");
                if (!StringUtils.isEmpty(msgText))
                {
                    viewHolder.tvChatMsg.setText(msgText);
                    if (msgIsUnread)
                    {
                        viewHolder.tvChatMsg.setTypeface(null, Typeface.BOLD);
                        viewHolder.tvChatMsg.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    }
                    else
                    {
                        viewHolder.tvChatMsg.setTypeface(null, Typeface.NORMAL);
                        viewHolder.tvChatMsg.setTextColor(ContextCompat.getColor(mContext, R.color.grey_mediumXX));
                    }
                }

                if (!StringUtils.isEmpty(date))
                {
                    viewHolder.tvChatDate.setText(date);
                    if (msgIsUnread)
                    {
                        viewHolder.tvChatDate.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                    }
                    else
                    {
                        viewHolder.tvChatDate.setTextColor(ContextCompat.getColor(mContext, R.color.grey_medium));
                    }
                }

                // The online indicator is shown when at least one receiver is online, and hidden
                // otherwise so a recycled row does not keep it.
                boolean isOnline = msg.isAtLeastOneReceiverOnline();
                if (isOnline)
                {
                    viewHolder.liChatOnline.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.liChatOnline.setVisibility(View.GONE);
                }

                Photo photo = msg.getPhotoSection();
                // Clearing first cancels a load started for this holder's previous Message, so an
                // old picture cannot land on this row after the placeholder is set.
                Glide.with(mContext).clear(viewHolder.imgThumbnail);
                viewHolder.imgThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_face_black));
                if (photo != null && !StringUtils.isEmpty(photo.getPhotoUrl()) && !StringUtils.isEmpty(photo.getFileType()))
                {
                    // load the picture
                    String photo125Url = ImageHelper.getPhotoUrl(mContext, photo.getPhotoUrl(), photo.getFileType(), 125);
                    if (!StringUtils.isEmpty(photo125Url))
                    {
                        Glide.with(mContext)
                                .load(photo125Url)
                                .apply(RequestOptions.circleCropTransform())
                                .into(viewHolder.imgThumbnail);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() { return mItems.size(); }

    /**
     * Returns the backing list itself, whose Messages carry the selected flags set by the checkbox
     * handler.
     */
    public List<Message> getMessageCheckBoxList()
    {
        return mItems;
    }

    // Provide a reference to the type of views you're using
    class ViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout rootLayout;
        public ImageView imgThumbnail;
        public LinearLayout liChatOnline;
        public TextView tvChatName;
        public CheckBox chkSelected;
        public TextView tvChatMsg;
        public TextView tvChatDate;

        /**
         * Looks up the item_message views by id; for an AdView row these ids are not found, and
         * the fields go unused because binding skips ad rows.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.item_chat_root);
            imgThumbnail = itemView.findViewById(R.id.item_chat_image);
            liChatOnline = itemView.findViewById(R.id.profile_fragment_active_root);
            tvChatName = itemView.findViewById(R.id.item_chat_name);
            chkSelected = itemView.findViewById(R.id.item_message_delete);
            tvChatMsg = itemView.findViewById(R.id.item_chat_msg);
            tvChatDate = itemView.findViewById(R.id.item_chat_date);
        }
    }

    /**
     * A row tap passes the Message, a thumbnail tap passes the other user's id, and a checkbox tap
     * passes whether any Message is now selected.
     */
    public interface MessageClickListener
    {
        void onMessageClicked(Message message);
        void onMessageProfileClicked(int userId);
        void onMessageEditCheckBoxClicked(boolean atLeastOneChecked);
    }
}
