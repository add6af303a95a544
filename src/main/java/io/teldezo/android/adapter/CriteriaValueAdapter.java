/*
 * Shows a list of numeric CriteriaItem values as cards and keeps one of them selected. A tap moves
 * the checked flag from the selected item to the tapped one, records the new position and redraws
 * every row. onBindViewHolder colours each card from its item's checked flag. The caller reads the
 * result through getSelectedPosition and getSelectedValue. The selection is held both in
 * positionSelected and in the items' flags, so the starting position passed in must point at the
 * item already checked; otherwise that item is never unchecked.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.model.intern.CriteriaItem;
import io.teldezo.android.model.ws.results.Hobby;

import java.util.List;

public class CriteriaValueAdapter extends RecyclerView.Adapter<CriteriaValueAdapter.ViewHolder> {

    private List<CriteriaItem> stList;
    private Context mContext;
    /**
     * Index into stList of the selected item. It must lie inside the list whenever the list is
     * non-empty, because getSelectedValue and the click handler both index with it.
     */
    private int positionSelected;
    private int mNumberOfChecks = 0;

    public CriteriaValueAdapter(List<CriteriaItem> someCategories, int aSelectedPos) {
        positionSelected = aSelectedPos;
        stList = someCategories;
    }
    public int getSelectedValue() {
        // Returned as -1 when the list is null or empty.
        int res = -1;
        if (stList != null && !stList.isEmpty()) {
            CriteriaItem item = stList.get(positionSelected);
            res = item.getValue();
        }
        return res;
    }
    public int getSelectedPosition() {
        return positionSelected;
    }

    @Override
    public CriteriaValueAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // Kept here because onBindViewHolder reads colours through it, and RecyclerView always
        // creates a holder before binding it.
        mContext = parent.getContext();
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_criteria_value, parent, false);

        final ViewHolder holder = new ViewHolder(itemLayoutView);
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Tapping the card that is already selected does nothing, so a selection can move
                // but never be cleared.
                if (position != RecyclerView.NO_POSITION && position != positionSelected) {
                    CriteriaItem item = stList.get(positionSelected);
                    item.setIsChecked(false);
                    item = stList.get(position);
                    item.setIsChecked(true);
                    positionSelected = position;
                    // A full refresh is used because two rows change colour: the old selection and
                    // the new one.
                    notifyDataSetChanged();
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(CriteriaValueAdapter.ViewHolder viewHolder, final int position) {

        if (stList != null && !stList.isEmpty()) {
            if (position < stList.size()) {
                // Example: an item whose value is 5 shows the text "5".
                viewHolder.tvCriteriaView.setText(Integer.toString(stList.get(position).getValue()));
                // Both branches set both the card colour and the text colour, so a recycled card
                // never keeps the look of the other state.
                if (stList.get(position).isChecked()) {
                    viewHolder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.grey_brightXX));
                    viewHolder.tvCriteriaView.setTextColor(mContext.getResources().getColor(R.color.grey_mediumXX));
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
                    viewHolder.tvCriteriaView.setTextColor(mContext.getResources().getColor(R.color.black));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return stList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvCriteriaView;
        public CardView cardView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            tvCriteriaView = itemLayoutView.findViewById(R.id.item_critieria_value_view);
            cardView = itemLayoutView.findViewById(R.id.item_criteria_root);
        }
    }
    public interface HobbyClickListener {
        void onHobbyClicked(Hobby st);
        void onHobbyEditCheckBoxClicked(boolean isEditMode);
    }
}
