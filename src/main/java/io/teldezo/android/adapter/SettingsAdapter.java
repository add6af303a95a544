/*
 * Lists one settings label per row and, on a tap, calls the listener with the row's position and
 * briefly flashes the row's card. The label list is read once in the constructor, so a change of
 * login type needs a new adapter. removeData empties the adapter by nulling the list, after which
 * getItemCount returns 0 and no rows are bound.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;

import java.util.Arrays;
import java.util.List;

/**
 * Shows the strings of R.array.settings_content_local (settings_content_facebook, without the
 * password row, for a Facebook login) and reports taps by position.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    public interface SettingsClickListener {
         void onSettingsClicked(int position);
    }

    private SettingsClickListener mListener;
    private Context mContext;
    private List<String> stList;

    /**
     * Arrays.asList wraps the resource array in a fixed-size list, so items cannot be added or
     * removed later; only removeData replaces it.
     */
    public SettingsAdapter(Context context, SettingsClickListener listener) {
        mListener = listener;
        mContext = context;
        stList = Arrays.asList(mContext.getResources().getStringArray(TeldeZoApplication.isFacebookLogin() ? R.array.settings_content_facebook : R.array.settings_content_local));

    }
    public void removeData() {
        stList = null;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSettingsView;
        public CardView cardView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            tvSettingsView = (TextView) itemLayoutView.findViewById(R.id.item_settings_name);
            cardView = (CardView) itemLayoutView.findViewById(R.id.item_settings_cardview);
        }
    }

    /**
     * This method also replaces mContext with the parent's context, which the flash colours below
     * are resolved from.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        mContext = parent.getContext();
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_settings, parent, false);

        // create ViewHolder
        final ViewHolder holder = new ViewHolder(itemLayoutView);
        //add here the listener for the change
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = holder.getAdapterPosition();
                // -1 means the holder has no adapter position, so nothing is reported or flashed.
                if(pos != -1) {
                    if (mListener != null) {
                        mListener.onSettingsClicked(pos);
                    }
                    // The listener runs before the flash starts; the card turns grey_bright now
                    // and is set to grey_brightXXX 70 ms later.
                    holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.grey_bright));
                    // new Handler() binds to the looper of the calling thread, here the thread
                    // that delivers the click, so the colour reset runs on that same thread.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.grey_brightXXX));
                        }
                    }, 70);
                }
            }
        });
        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Guards against the list having been nulled by removeData or being shorter than the
        // requested position.
        if (stList != null && !stList.isEmpty() && position < stList.size()) {
            viewHolder.tvSettingsView.setText(stList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return stList == null ? 0 : stList.size();
    }
}
