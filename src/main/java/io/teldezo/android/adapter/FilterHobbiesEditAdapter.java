package io.teldezo.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.views.StarViewEdit;

import java.util.List;

public class FilterHobbiesEditAdapter extends RecyclerView.Adapter<FilterHobbiesEditAdapter.ViewHolder> {

    private List<Hobby> stList;
    private Context mContext;
    /**
     * Labels for the level spinners, loaded from the hobby_level_array resource; index i stands
     * for level i + 1.
     */
    private String[] mHobbyStarArray;

    private FilterHobbyEditItemListener mListener;

    /**
     * When true, bound rows show the delete checkbox. Only the constructor and refresh change it.
     */
    private boolean mShowDeleteCheckBoxes = false;
    /**
     * Net checks minus unchecks since construction or since the last removeListener.
     */
    private int mNumberOfChecks;

    public FilterHobbiesEditAdapter(Context context, List<Hobby> students, boolean showDeleteCheckBoxes, FilterHobbyEditItemListener listener) {
        this.mContext = context;
        this.mHobbyStarArray = context.getResources().getStringArray(R.array.hobby_level_array);
        this.mShowDeleteCheckBoxes = showDeleteCheckBoxes;

        if (mListener != null) { mListener = null; }
        this.stList = students;
        this.mListener = listener;
        this.mNumberOfChecks = 0;
    }

    /**
     * Switches delete mode and rebinds every row, so each checkbox's visibility follows the new
     * value and its checked state is reloaded from the hobby's selected flag.
     */
    public void refresh(boolean showIt) {
        mShowDeleteCheckBoxes = showIt;
        this.notifyDataSetChanged();
    }

    /**
     * Besides dropping the listener, this resets the check counter to zero; the hobbies' selected
     * flags are left as they are.
     */
    public void removeListener() {
        mListener = null;
        mNumberOfChecks = 0;
    }

    public interface FilterHobbyEditItemListener {
        void onFilterHobbyEditCheckBoxClicked(boolean hobbyDeleteVisible);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter_hobby_edit, null);
        final ViewHolder holder = new ViewHolder(itemLayoutView);

        holder.spLevelTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posSpinner, long id) {
                // The row position is read when the callback runs, not captured at creation,
                // because the holder is reused for other rows. A position of -1 or one out of
                // range makes the callback do nothing.
                int pos = holder.getAdapterPosition();
                if (pos != -1 && stList != null && !stList.isEmpty() && pos < stList.size() && stList.get(pos) != null) {

                    // Spinner indexes start at 0 while levels start at 1, so index 2 stores level
                    // 3.
                    int levelset = posSpinner + 1;
                    stList.get(pos).setHobbyLevelTo(levelset);

                    // the first selection after binding is not a user change
                    if (holder.spLevelTo.getTag() instanceof Boolean && (boolean)holder.spLevelTo.getTag()) {
                        // Clearing the tag uses up the single programmatic callback, so the next
                        // selection counts as a user change and sets the changed flag.
                        holder.spLevelTo.setTag(false);
                    }
                    else {
                        stList.get(pos).setChanged(true);
                    }

                    // Keeps from at or below to. Example: from is 4 and the user picks to index 1
                    // (level 2). Because 2 < 4, the from spinner moves to index 1. Its callback
                    // stores level 2 and, with no tag set, also marks the hobby changed. Its own
                    // check, 2 > 2, fails, so the cascade stops.
                    if (levelset < stList.get(pos).getHobbyLevel()) {
                        holder.spLevelFrom.setSelection(posSpinner);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.spLevelFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posSpinner, long id) {
                int pos = holder.getAdapterPosition();
                if (pos != -1 && stList != null && !stList.isEmpty() && pos < stList.size() && stList.get(pos) != null) {

                    int levelset = posSpinner + 1;
                    // Mirrors the to-spinner callback: the index is stored as level index + 1, and
                    // a tagged callback clears the tag instead of marking the hobby changed.
                    stList.get(pos).setHobbyLevel(levelset);

                    if (holder.spLevelFrom.getTag() instanceof Boolean && (boolean)holder.spLevelFrom.getTag()) {
                        holder.spLevelFrom.setTag(false);
                    }
                    else {
                        stList.get(pos).setChanged(true);
                    }

                    // Example: to is 3 and the user picks from index 4 (level 5). Because 5 > 3,
                    // the to spinner moves to index 4, and its callback then stores level 5.
                    if (levelset > stList.get(pos).getHobbyLevelTo()) {
                        holder.spLevelTo.setSelection(posSpinner);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.chkSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != -1) {
                    CheckBox cb = (CheckBox) v;
                    // Every click moves the counter, and the listener gets true while at least one
                    // net check remains.
                    stList.get(pos).setSelected(cb.isChecked());

                    if (cb.isChecked()) {
                        mNumberOfChecks++;
                    }
                    else {
                        mNumberOfChecks--;
                    }
                    if (mListener != null) {
                        mListener.onFilterHobbyEditCheckBoxClicked(mNumberOfChecks != 0);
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
            viewHolder.chkSelected.setChecked(stList.get(position).isSelected());

            // GONE, unlike INVISIBLE, also removes the checkbox from the row's layout.
            if (mShowDeleteCheckBoxes) {
                viewHolder.chkSelected.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.chkSelected.setVisibility(View.GONE);
            }

            // Each holder gets its spinner adapters once; when a holder is rebound it keeps them
            // and only its selections change.
            if (viewHolder.spLevelFrom.getAdapter() == null) {
                MyHobbySpinnerAdapter adapter = new MyHobbySpinnerAdapter(mContext, R.layout.spinner_hobby_level_custom, mHobbyStarArray);
                viewHolder.spLevelFrom.setAdapter(adapter);
            }

            int levelFrom = stList.get(position).getHobbyLevel();
            // Levels 1 to 6 map to indexes 0 to 5. A stored level outside 1 to 6 leaves the
            // spinner on its current selection. A rebound holder's selection callback (only when
            // the index moves) is not a user change either.
            if (levelFrom >= 1 && levelFrom <= 6) {
                if (viewHolder.spLevelFrom.getSelectedItemPosition() != levelFrom - 1) viewHolder.spLevelFrom.setTag(true);
                viewHolder.spLevelFrom.setSelection(levelFrom - 1);
            }

            if (viewHolder.spLevelTo.getAdapter() == null) {
                MyHobbySpinnerAdapter adapter = new MyHobbySpinnerAdapter(mContext, R.layout.spinner_hobby_level_custom, mHobbyStarArray);
                viewHolder.spLevelTo.setAdapter(adapter);
                viewHolder.spLevelTo.setAdapter(adapter);
            }

            int levelTo = stList.get(position).getHobbyLevelTo();
            if (levelTo >= 1 && levelTo <= 6) {
                if (viewHolder.spLevelTo.getSelectedItemPosition() != levelTo - 1) viewHolder.spLevelTo.setTag(true);
                viewHolder.spLevelTo.setSelection(levelTo - 1);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Rows map one to one onto the backing list, so the count is its size.
        return stList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvHobbyName;
        public CheckBox chkSelected;
        public Spinner spLevelFrom;
        public Spinner spLevelTo;
        public Hobby hobby;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            int levelvalue = 1;

            tvHobbyName = (TextView) itemLayoutView.findViewById(R.id.item_filter_hobby_edit_hobbyname);
            chkSelected = (CheckBox) itemLayoutView.findViewById(R.id.item_filter_hobby_edit_hobbylevel_delete);
            spLevelFrom = (Spinner) itemLayoutView.findViewById(R.id.item_filter_hobby_edit_hobbylevel_from_spinner_level);
            spLevelTo = (Spinner) itemLayoutView.findViewById(R.id.item_filter_hobby_edit_hobbylevel_to_spinner_level);

            // Starting with the tag set covers the callback a Spinner sends for its first
            // selection after it gets an adapter. Bind does not set the tag when the stored level
            // is already at index 0.
            spLevelFrom.setTag(true);
            spLevelTo.setTag(true);
        }
    }

    /**
     * Returns the backing list itself, carrying the levels and the selected and changed flags
     * written by the row callbacks.
     */
    public List<Hobby> getHobbyCheckBoxList() {
        return stList;
    }

    /**
     * An inner class rather than a static one, so getCustomView can read the outer
     * mHobbyStarArray.
     */
    public class MyHobbySpinnerAdapter extends ArrayAdapter<String> {

        private Context context;

        public MyHobbySpinnerAdapter(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
            context = ctx;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * Serves both the closed spinner and each dropdown row. It inflates a new layout on every
         * call without reusing convertView, sets the star view to position + 1, and sets the label
         * to the array entry at position.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mySpinner = inflater.inflate(R.layout.spinner_hobby_level_custom, parent, false);

            StarViewEdit starView = (StarViewEdit) mySpinner.findViewById(R.id.spinner_hobby_starview);
            starView.setHobbyLevel(position + 1);

            TextView itemDescription = (TextView) mySpinner.findViewById(R.id.spinner_hobby_description);
            itemDescription.setText(mHobbyStarArray[position]);

            return mySpinner;
        }
    }
}
