/*
 * Lists hobbies in a RecyclerView, each with a checkbox, so the user can pick hobbies to add to a
 * filter. Hobbies whose id appears in the already-added id list are drawn darkened and cannot be
 * toggled. Each checkbox click writes the selected flag back onto the Hobby in the backing list,
 * and getSelectedHobbies later collects those flags. A running count of checks is reported to the
 * listener through onHobbyEditCheckBoxClicked, telling it whether any checks remain.
 */
package io.teldezo.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.model.ws.results.Category;
import io.teldezo.android.model.ws.results.Hobby;

import java.util.ArrayList;
import java.util.List;

public class FilterHobbiesAddAdapter extends RecyclerView.Adapter<FilterHobbiesAddAdapter.ViewHolder> {

    private List<Hobby> stList;
    private HobbyClickListener mListener;
    /**
     * Ids of hobbies already in the filter; rows whose hobby id matches one of these are bound as
     * not selectable.
     */
    private List<Integer> stListAlreadyAdded;
    private Context mContext;
    /**
     * Net number of checks minus unchecks made by clicks on selectable rows. It starts at zero and
     * only moves on clicks, so hobbies that arrive already flagged selected are not counted.
     */
    private int mNumberOfChecks = 0;

    public FilterHobbiesAddAdapter(List<Hobby> hobbies, List<Integer> alreadyAddedHobbies, HobbyClickListener listener) {
        this.stList = hobbies;
        this.stListAlreadyAdded = alreadyAddedHobbies;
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

    public interface HobbyClickListener {
        void onHobbyClicked(Hobby hobby);
        void onHobbyEditCheckBoxClicked(boolean hobbyDeleteVisible);
    }

    /**
     * Builds a new list of the hobbies flagged selected, in backing-list order. It returns an
     * empty list when the backing list is null or empty, and it leaves the flags set.
     */
    public List<Hobby> getSelectedHobbies() {
        List<Hobby> newList = new ArrayList<>();
        if (stList != null && !stList.isEmpty()) {
            for (Hobby hobby: stList) {
                if (hobby.isSelected()) {
                    newList.add(hobby);
                }
            }
        }
        return newList;
    }

    /**
     * Linear scan of the already-added ids that stops at the first one equal to the hobby's id. A
     * null hobby, or a null or empty id list, gives false.
     */
    private boolean isHobbyAlreadyAdded(Hobby hobby) {
        boolean isAdded = false;

        if (hobby != null && stListAlreadyAdded != null && !stListAlreadyAdded.isEmpty()) {
            for (Integer key: stListAlreadyAdded) {
                if (key == hobby.getIdHobby()) {
                    isAdded = true;
                    break;
                }
            }
        }
        return isAdded;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        mContext = parent.getContext();

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hobby_add, parent, false);

        final ViewHolder holder = new ViewHolder(itemLayoutView);

        // performClick on the checkbox toggles it and then runs the checkbox click listener below,
        // so a row tap and a direct tap share one path for the model update and counting. Before
        // the first bind the tag is null, so a row tap does nothing.
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicking the row toggles the checkbox if it is selectable
                if (holder.chkSelected.getTag() instanceof Boolean && (boolean)holder.chkSelected.getTag()) {
                    holder.chkSelected.performClick();
                }
            }
        });

        holder.chkSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder has no
                // current position, for example while it is being removed; the click is then
                // ignored.
                int pos = holder.getAdapterPosition();
                if (pos != -1) {
                    CheckBox cb = (CheckBox) v;
                    stList.get(pos).setSelected(cb.isChecked());

                    // Only rows tagged selectable move the counter. Example: checking two rows and
                    // then unchecking one leaves 1, so the listener gets true; unchecking the last
                    // one gives 0 and false.
                    if (holder.chkSelected.getTag() instanceof Boolean && (boolean)holder.chkSelected.getTag()) {
                        if (cb.isChecked()) {
                            mNumberOfChecks++;
                        } else {
                            mNumberOfChecks--;
                        }

                        if (mListener != null) {
                            mListener.onHobbyEditCheckBoxClicked(mNumberOfChecks != 0);
                        }
                    }
                }
            }
        });

        holder.chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        if (stList != null && !stList.isEmpty() && position < stList.size()) {
            viewHolder.tvHobbyName.setText(stList.get(position).getHobbyName());
        }

        int pos = position;
        if (pos != -1) {
            // The checked state is reset from the model on every bind because a recycled holder
            // would otherwise keep the previous row's state.
            viewHolder.chkSelected.setChecked(stList.get(pos).isSelected());

            if (isHobbyAlreadyAdded(stList.get(pos))) {

                // A false tag stops row taps from toggling, while setEnabled and setClickable stop
                // direct taps. MULTIPLY with gray darkens the card background.
                viewHolder.chkSelected.setTag(false);
                viewHolder.chkSelected.setEnabled(false);
                viewHolder.chkSelected.setClickable(false);
                viewHolder.rootView.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            else {
                // This branch undoes every change of the disabled branch, including the color
                // filter, because a recycled holder may last have shown an already-added hobby.
                viewHolder.chkSelected.setTag(true);
                viewHolder.chkSelected.setEnabled(true);
                viewHolder.chkSelected.setClickable(true);
                viewHolder.rootView.getBackground().clearColorFilter();
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The list has no header or footer, so the count is the backing list size.
        return stList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvHobbyName;
        public CheckBox chkSelected;
        public Category category;
        public CardView rootView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            rootView = (CardView) itemLayoutView.findViewById(R.id.item_hobby_add_cardview);
            tvHobbyName = (TextView) itemLayoutView.findViewById(R.id.item_hobby_add_name);
            chkSelected = (CheckBox) itemLayoutView.findViewById(R.id.item_hobby_add_checkbox);
        }
    }
}
