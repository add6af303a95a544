/*
 * Shows a fixed header row followed by one row per Category in a single RecyclerView, and sends
 * taps on either kind to a CategoryClickListener. getItemViewType makes adapter position 0 the
 * header and every later position an item. getItemCount adds one for that header, so the list
 * index is always the adapter position minus one. onCreateViewHolder inflates a different layout
 * and attaches a different click handler for each view type, and onBindViewHolder fills only item
 * rows. After removeListener nulls the listener, all taps are ignored.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.model.ws.results.Category;

import java.util.List;

public class CategoryAdapterHeader extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns only these two values, and onCreateViewHolder inflates a layout only
     * for them.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<Category> stList;
    private CategoryClickListener mListener;
    private Context mContext;

    public CategoryAdapterHeader(List<Category> someCategories, CategoryClickListener listener) {
        stList = someCategories;
        if (mListener != null) {
            mListener = null;
        }
        mListener = listener;
    }

    public void removeListener() {
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        mContext = parent.getContext();
        RecyclerView.ViewHolder res = null;
        if (viewType == TYPE_ITEM) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category, parent, false);

            final ViewHolder holder = new ViewHolder(itemLayoutView);
            res = holder;
            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position in the list, shifted by the header row
                    int pos = holder.getAdapterPosition() - 1;
                    // Example: a tap on adapter position 3 gives pos 2, the third category. The
                    // header's own position gives 0 - 1 = -1, and NO_POSITION (-1) gives -2, so
                    // this check rejects both.
                    if (pos >= 0) {
                        if (stList != null && !stList.isEmpty() && pos < stList.size()) {
                            Category st = stList.get(pos);
                            if (st != null) {
                                if (mListener != null) {
                                    // The listener receives the list index, not the adapter
                                    // position.
                                    mListener.onCategoryClicked(st, pos);
                                }
                            }
                        }
                    }

                }
            });
        } else if (viewType == TYPE_HEADER) {
            View itemLayoutViewHeader = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category_header, parent, false);

            final HeaderViewHolder holderHeader = new HeaderViewHolder(itemLayoutViewHeader);
            res = holderHeader;
            itemLayoutViewHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holderHeader.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (mListener != null) {
                            // The header carries no Category, so its callback has no arguments.
                            mListener.onCategoryImportOwnProfilesClicked();
                        }
                    }

                }
            });
        }
        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aRVHolder, final int position) {
        // Example: adapter position 1 maps to list index 0. For the header at position 0, realPos
        // is -1, but it is never used because the header branch does nothing.
        int realPos = position - 1;
        if (aRVHolder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) aRVHolder;
            if (stList != null && !stList.isEmpty()) {
                if (realPos < stList.size()) {
                    viewHolder.tvCategoryName.setText(stList.get(realPos).getCategoryName());
                }
            }
        } else if (aRVHolder instanceof HeaderViewHolder) {

        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the header, which is shown even when the list is empty.
        return stList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Category category;
        public TextView tvCategoryName;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            tvCategoryName = itemLayoutView.findViewById(R.id.item_category_name);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tvImportOwnHobbiews;

        public HeaderViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            tvImportOwnHobbiews = itemLayoutView.findViewById(R.id.item_category_header_tv);
        }
    }

    public interface CategoryClickListener {
        void onCategoryClicked(Category category, int position);
        void onCategoryImportOwnProfilesClicked();
    }
}
