/*
 * Shows the messages of one conversation as chat bubbles. Messages from other users appear on the
 * left with name and thumbnail, and messages from the active user appear on the right. The list is
 * in descending order, so index position+1 holds the earlier message and position-1 the later one.
 * isSameUserBefore hides the name when the earlier message has the same sender, and
 * isDifferentUserAfter shows the date and thumbnail only when the later message is from someone
 * else or does not exist. Senders missing from a Message are looked up by id in receivers, whose
 * order also indexes mThumbArray, a bitmap cache read before falling back to Glide.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.model.ws.results.Message;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class MessagesDetailAdapter extends RecyclerView.Adapter<MessagesDetailAdapter.ViewHolder>
{
    private List<Message> mItems;

    private Context mContext;
    private MessageDetailClickListener mListener;
    /**
     * Participants of the conversation; both the sender lookup by id and the thumbnail cache index
     * depend on their order in this list.
     */
    private List<User> receivers;
    /**
     * One slot per receiver; a slot stays null until a LoadImage finishes for that index, and
     * removeListener drops the whole array.
     */
    private Bitmap[] mThumbArray;

    public MessagesDetailAdapter(Context context, List<Message> userList, List<User> receivers, MessageDetailClickListener listener)
    {
        // receivers must be non-null here, because its size fixes the cache length for the life of
        // the adapter.
        this.mThumbArray = new Bitmap[receivers.size()];
        this.receivers = receivers;
        this.mContext = context;
        this.mItems = userList;
        if (mListener != null)
        {
            mListener = null;
        }
        this.mListener = listener;
    }

    public void removeListener()
    {
        if (mListener != null)
        {
            mListener = null;
        }
        mThumbArray = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message_detail, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(v);

        // capture events when the contact pic is clicked
        viewHolder.imgThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewHolder.getAdapterPosition();

                if (pos != RecyclerView.NO_POSITION)
                {
                    if (mItems != null && !mItems.isEmpty() && pos < mItems.size())
                    {
                        Message msg = mItems.get(pos);
                        if (msg != null)
                        {
                            // Tapping the thumbnail of one's own message opens nothing; for
                            // others, the sender id from the Message is passed on.
                            if (mListener != null && msg.getIdSender() != TeldeZoApplication.getActiveUserId())
                            {
                                mListener.onMessageDetailProfileClicked(msg.getIdSender());
                            }
                        }
                    }
                }
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // The sender comes from the Message first and from receivers second; if neither has it,
        // the row keeps everything from its previous bind.
        Message msg = mItems.get(position);
        User sender = msg.getSender();
        if (sender == null)
        {
            sender = getSender(msg.getIdSender());
        }
        if (sender != null)
        {
            String msgText = msg.getCustomMessage();
            String date = msg.getDateOfMessageSection(mContext);

            if (!StringUtils.isEmpty(msgText))
            {
                viewHolder.tvChatMsg.setText(msgText);
            }
            else
            {
                // Cleared explicitly so a recycled bubble does not show the previous message's
                // text; the date, in contrast, is only overwritten when non-empty.
                viewHolder.tvChatMsg.setText("");
            }

            if (!StringUtils.isEmpty(date))
            {
                viewHolder.tvChatDate.setText(date);
            }

            // Example with index 0 newest: index 0 from X, 1 from Y, 2 from Y. At position 1, the
            // earlier index 2 is Y, so the name is hidden, and the later index 0 is X, so the date
            // and thumbnail are shown. At position 2, there is no index 3, so the name is shown,
            // and index 1 is Y, so the date is hidden and the thumbnail is invisible.
            boolean isSameUserBefore = isSameUserBefore(position, msg, sender);
            boolean isDifferentUserAfter = isDifferentUserAfter(position, msg, sender);

            // root_params is handed to msgRoot by reference, so the gravity assigned further down
            // ends up in the params that view holds.
            LinearLayout.LayoutParams root_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams msg_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // A message from anyone other than the active user is drawn as incoming.
            if (msg.getIdSender() != TeldeZoApplication.getActiveUserId())
            {
                String name = sender.getName();
                if (!StringUtils.isEmpty(name))
                {
                    viewHolder.tvChatName.setText(name);
                }
                else
                {
                    viewHolder.tvChatName.setText("");
                }

                viewHolder.tvChatMsg.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                msg_params.gravity = Gravity.LEFT;
                viewHolder.tvChatDate.setLayoutParams(msg_params);

                // show other values for received messages
                viewHolder.imgThumbnail.setVisibility((isDifferentUserAfter ? View.VISIBLE : View.INVISIBLE));
                viewHolder.tvChatDate.setVisibility((isDifferentUserAfter ? View.VISIBLE : View.GONE));
                viewHolder.tvChatName.setVisibility(isSameUserBefore ? View.GONE : View.VISIBLE);

                viewHolder.msgRoot.setLayoutParams(root_params);
                viewHolder.msgRoot.setBackgroundResource(R.drawable.chat_incoming);

                if (isDifferentUserAfter)
                {
                    root_params.gravity = Gravity.LEFT;

                    // load the picture
                    Photo photo = sender.getMainPhoto();

                    // The index is the sender's place in receivers; -1 means the sender is not
                    // listed there, so the cache is skipped and the image comes from Glide.
                    int positionInArray = positionOfUserInArray(sender.getIdUser());
                    if (positionInArray >= 0 && positionInArray < mThumbArray.length && mThumbArray[positionInArray] != null)
                    {
                        viewHolder.imgThumbnail.setImageBitmap(ImageHelper.getRoundedShape(mThumbArray[positionInArray]));
                    }
                    else
                    {
                        // Cancels any load still pending for this holder before showing the
                        // placeholder, so a previous sender's picture cannot replace it.
                        Glide.with(mContext).clear(viewHolder.imgThumbnail);
                        viewHolder.imgThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_face_black));
                        if (photo != null && !StringUtils.isEmpty(photo.getPhotoUrl()) && !StringUtils.isEmpty(photo.getFileType()))
                        {
                            String photo125Url = ImageHelper.getPhotoUrl(mContext, photo.getPhotoUrl(), photo.getFileType(), 125);
                            if (!StringUtils.isEmpty(photo125Url))
                            {
                                if (positionInArray >= 0 && positionInArray > mThumbArray.length - 1)
                                {

                                }
                                Glide.with(mContext)
                                        .load(photo125Url)
                                        .apply(RequestOptions.circleCropTransform())
                                        .into(viewHolder.imgThumbnail);
                            }
                        }
                    }
                }
            }
            else
            {
                // show other values for sent messages
                msg_params.gravity = Gravity.RIGHT;
                viewHolder.tvChatDate.setLayoutParams(msg_params);

                viewHolder.tvChatDate.setVisibility((isDifferentUserAfter ? View.VISIBLE : View.GONE));
                viewHolder.tvChatName.setVisibility(View.GONE);
                viewHolder.imgThumbnail.setVisibility(View.GONE);

                viewHolder.msgRoot.setLayoutParams(root_params);
                // Unsent outgoing messages get their own background and a lighter text colour so
                // they stand out from delivered ones.
                if (msg.isNotSent())
                {
                    viewHolder.msgRoot.setBackgroundResource(R.drawable.chat_outgoing_not_send);
                    viewHolder.tvChatMsg.setTextColor(ContextCompat.getColor(mContext, R.color.grey_bright));
                }
                else
                {
                    viewHolder.msgRoot.setBackgroundResource(R.drawable.chat_outgoing);
                    viewHolder.tvChatMsg.setTextColor(ContextCompat.getColor(mContext, R.color.black_medium));
                }

                root_params.gravity = Gravity.RIGHT;
            }
        }
    }

    /**
     * A sender id of zero or less is replaced by the id of a receiver found for it, when there is
     * one. The oldest message has no earlier neighbour and returns false, so its name is shown.
     */
    private boolean isSameUserBefore(int position, Message msg, User sender)
    {
        // the list is in descending order, so the message
        // before the current one is at the next index
        int indexBefore = position + 1;
        if (indexBefore >= 0 && indexBefore < mItems.size())
        {
            Message msgBefore = mItems.get(indexBefore);
            if (msgBefore != null)
            {
                int userBefore = msgBefore.getIdSender();
                if (userBefore <= 0 && getSender(msgBefore.getIdSender()) != null)
                {
                    userBefore = getSender(msgBefore.getIdSender()).getIdUser();
                }
                return (userBefore == sender.getIdUser());
            }
        }

        return false;
    }

    /**
     * Resolves the later neighbour's sender the same way as isSameUserBefore. The newest message
     * at index 0 has no later neighbour and returns true, so it shows its date and thumbnail.
     */
    private boolean isDifferentUserAfter(int position, Message msg, User sender)
    {
        // the list is in descending order, so the message
        // after the current one is at the previous index
        int indexAfter = position - 1;
        if (indexAfter >= 0 && indexAfter < mItems.size())
        {
            Message msgAfter = mItems.get(indexAfter);
            if (msgAfter != null)
            {
                int userAfter = msgAfter.getIdSender();
                if (userAfter <= 0 && getSender(msgAfter.getIdSender()) != null)
                {
                    userAfter = getSender(msgAfter.getIdSender()).getIdUser();
                }
                return (!(userAfter == sender.getIdUser()));
            }
        }

        return true;
    }

    /**
     * Counts null entries too, so the returned index matches the slot in mThumbArray; returns the
     * first match, or -1 when no receiver has this id.
     */
    private int positionOfUserInArray(int userId)
    {
        int count = 0;
        for (User user : receivers)
        {
            if (user != null && user.getIdUser() == userId)
            {
                return count;
            }
            count++;
        }
        return -1;
    }

    /**
     * Returns the first receiver with a matching id, skipping null entries; null means this sender
     * is not in receivers.
     */
    private User getSender(int senderId)
    {
        for (User sender : receivers)
        {
            if (sender != null && sender.getIdUser() == senderId)
            {
                return sender;
            }
        }
        return null;
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    // Provide a reference to the type of views you're using
    class ViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout rootLayout;
        public LinearLayout msgRoot;
        public ImageView imgThumbnail;
        public TextView tvChatName;
        public TextView tvChatMsg;
        public TextView tvChatDate;

        /**
         * Looks up the bubble parts of item_message_detail by id once, so binding does not search
         * the view tree again.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.item_message_detail_root);
            msgRoot = itemView.findViewById(R.id.item_message_detail_message_root);
            imgThumbnail = itemView.findViewById(R.id.item_message_detail_thumbnail);
            tvChatName = itemView.findViewById(R.id.item_message_detail_sender);
            tvChatMsg = itemView.findViewById(R.id.item_message_view);
            tvChatDate = itemView.findViewById(R.id.item_message_detail_date);
        }
    }

    public interface MessageDetailClickListener
    {
        void onMessageDetailProfileClicked(int userId);
    }

    /**
     * Downloads the URL given as the first execute argument on a background thread. On the main
     * thread it then stores a rounded copy in mThumbArray at arrayIndex and shows it in the given
     * ImageView.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap>
    {
        ImageView img = null;
        int arrayIndex = 0;

        public LoadImage(ImageView img, int arrayIndex)
        {
            this.img = img;
            this.arrayIndex = arrayIndex;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args)
        {
            Bitmap bitmap = null;
            try
            {
                // Any IOException is printed and yields a null bitmap, which onPostExecute
                // ignores.
                bitmap = BitmapFactory.decodeStream((InputStream) new URL(args[0]).getContent());

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image)
        {
            // Runs on the main thread after the download; nothing changes when decoding returned
            // null or no ImageView was given.
            if(image != null && img != null)
            {
                mThumbArray[arrayIndex] = ImageHelper.getRoundedShape(image);
                img.setImageBitmap(ImageHelper.getRoundedShape(mThumbArray[arrayIndex]));
            }
        }
    }
}
