/*
 * Shows a list of Category objects in a RecyclerView, one text row each, and reports taps to a
 * CategoryClickListener. onCreateViewHolder inflates each row holder and gives it a click handler
 * that looks up the holder's position when the tap happens. onBindViewHolder writes the category
 * name for the position being shown. After removeListener drops the listener, taps are ignored.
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

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private List<Category> stList;
    /**
     * Set to null by removeListener; the click handler checks it before every call.
     */
    private CategoryClickListener mListener;
    private Context mContext;

    public CategoryAdapter(List<Category> someCategories, CategoryClickListener listener) {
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
    public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        mContext = parent.getContext();
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);

        final ViewHolder holder = new ViewHolder(itemLayoutView);
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured when the holder is made, because
                // a holder is reused for different rows. NO_POSITION comes back while a row is
                // being removed or the data is waiting for a layout pass.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    if (stList != null && !stList.isEmpty() && pos < stList.size()) {
                        Category st = stList.get(pos);
                        if (st != null) {
                            if (mListener != null) {
                                // The position passed on equals the list index, because this
                                // adapter has no extra rows.
                                mListener.onCategoryClicked(st, pos);
                            }
                        }
                    }
                }

            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(CategoryAdapter.ViewHolder viewHolder, final int position) {
        if (stList != null && !stList.isEmpty()) {
            // A position past the list end is skipped, so get is never called out of range and the
            // holder keeps its old text.
            if (position < stList.size()) {
                viewHolder.tvCategoryName.setText(stList.get(position).getCategoryName());
            }
        }
    }

    @Override
    public int getItemCount() {
        return stList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Category category;
        public TextView tvCategoryName;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            tvCategoryName = itemLayoutView.findViewById(R.id.item_category_name);
        }
    }

    public interface CategoryClickListener {
        void onCategoryClicked(Category category, int position);
    }
}
