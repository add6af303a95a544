/*
 * Lists hobbies for the user to pick, with a text filter and a footer row for submitting a new
 * hobby. The filter builds visibleObjects from the full stList by case-insensitive substring
 * match. Binding and checkbox clicks index visibleObjects, but it holds the same Hobby objects, so
 * selected flags written there are seen when getSelectedHobbies scans stList. Hobbies whose id is
 * in the already-added list are shown disabled. One footer row follows the visible hobbies, and
 * its button calls onHobbySubmitNew on the listener.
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
import io.teldezo.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class HobbyAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the footer; normal rows use 0, the default returned by super.getItemViewType.
     */
    private static final int FOOTER_VIEW = 1;

    private List<Hobby> stList;
    private HobbyClickListener mListener;
    private List<Integer> stListAlreadyAdded;
    private Context mContext;
    private int mNumberOfChecks = 0;

    /**
     * Rows currently shown. It starts as the very list object passed in as stList and is replaced
     * by a new list on each filter or flush.
     */
    private List<Hobby> visibleObjects;

    public HobbyAddAdapter(List<Hobby> hobbies, List<Integer> alreadyAddedHobbies, HobbyClickListener listener) {
        this.stList = hobbies;
        this.visibleObjects = hobbies;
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

    /**
     * Example: the query "Ball" becomes "ball" and keeps "Football" and "Basketball" but not
     * "Tennis". Each call filters the full stList, not the previous result, and null entries are
     * skipped. An empty query shows all hobbies again.
     */
    public void setFilter(String queryText){

        if (!StringUtils.isEmpty(queryText)) {
            queryText = queryText.toLowerCase();
            visibleObjects = new ArrayList<>();
            for (Hobby hobby : stList){
                if (hobby != null) {
                    final String text = hobby.getHobbyName().toLowerCase();
                    if (text.contains(queryText)) {
                        visibleObjects.add(hobby);
                    }
                }
            }
        } else {
            flushFilter();
        }

        notifyDataSetChanged();
    }

    /**
     * Copies every hobby reference of stList into a fresh list, so later filtering never alters
     * stList. A null stList gives an empty list, which leaves only the footer.
     */
    public void flushFilter() {
        visibleObjects = new ArrayList<Hobby>();
        if (stList != null) {
            visibleObjects.addAll(stList);
        }
        notifyDataSetChanged();
    }

    public interface HobbyClickListener {
        void onHobbyClicked(Hobby hobby);

        void onHobbyEditCheckBoxClicked(boolean hobbyDeleteVisible);

        void onHobbySubmitNew();
    }

    /**
     * Each collected hobby has its selected flag cleared, so a second call returns an empty list
     * until new checks are made. Checkboxes already on screen stay drawn as checked until rebound.
     */
    public List<Hobby> getSelectedHobbies() {
        List<Hobby> newList = new ArrayList<>();
        if (stList != null && !stList.isEmpty()) {
            for (Hobby hobby: stList) {
                if (hobby.isSelected()) {
                    hobby.setSelected(false);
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        mContext = parent.getContext();
        RecyclerView.ViewHolder viewHolder;

        // getItemViewType decides the type. The footer only needs the submit listener, while hobby
        // rows get the row and checkbox click handling.
        if (viewType == FOOTER_VIEW) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hobby_footer, parent, false);
            final FooterViewHolder holder = new FooterViewHolder(v);
            viewHolder = holder;

            holder.tvSubmitHobby.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The submit call is skipped when the footer has no adapter position or no
                    // listener is attached.
                    int pos = holder.getAdapterPosition();
                    if (pos != -1) {
                        if (mListener != null) {
                            mListener.onHobbySubmitNew();
                        }
                    }
                }
            });
        }
        else {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hobby_add, parent, false);

            final ViewHolder holder = new ViewHolder(itemLayoutView);
            viewHolder = holder;

            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clicking the row toggles the checkbox if it is selectable
                    if (holder.chkSelected.getTag() instanceof Boolean && (boolean) holder.chkSelected.getTag()) {
                        // performClick toggles the checkbox and runs its click listener, so row
                        // taps and checkbox taps share one counting path.
                        holder.chkSelected.performClick();
                    }
                }
            });

            holder.chkSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != -1) {
                        CheckBox cb = (CheckBox) v;
                        // Positions refer to filtered rows, so this indexes visibleObjects.
                        // Example: with two matches shown, a click at position 1 flags the second
                        // match, and that same Hobby object inside stList.
                        visibleObjects.get(pos).setSelected(cb.isChecked());

                        // Only rows tagged selectable move the counter, and the listener learns
                        // whether the net number of checks is nonzero.
                        if (holder.chkSelected.getTag() instanceof Boolean && (boolean) holder.chkSelected.getTag()) {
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
        }

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Any exception during binding is printed and swallowed, so the row keeps what it showed
        // before instead of crashing the list.
        try {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                bindNormalViewHolder(viewHolder, position);
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder viewHolder = (FooterViewHolder) holder;
                bindFooterViewHolder(viewHolder, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The footer has no data to bind; its click listener is attached once in onCreateViewHolder.
     */
    private void bindFooterViewHolder(FooterViewHolder viewHolder, int position) {
    }

    private void bindNormalViewHolder(final ViewHolder viewHolder, int position) {
        if (visibleObjects != null && !visibleObjects.isEmpty() && position < visibleObjects.size()) {
            viewHolder.tvHobbyName.setText(visibleObjects.get(position).getHobbyName());
        }

        int pos = position;
        if (pos != -1) {
            // The checked state comes from the model because recycled holders would otherwise keep
            // an earlier row's state.
            viewHolder.chkSelected.setChecked(visibleObjects.get(pos).isSelected());

            if (isHobbyAlreadyAdded(visibleObjects.get(pos))) {

                viewHolder.chkSelected.setTag(false);
                viewHolder.chkSelected.setEnabled(false);
                viewHolder.chkSelected.setClickable(false);
            } else {
                viewHolder.chkSelected.setTag(true);
                viewHolder.chkSelected.setEnabled(true);
                viewHolder.chkSelected.setClickable(true);
                // Multiplying by white leaves every color of the card background unchanged.
                viewHolder.rootView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // one extra item for the footer at the end of the list
        return (visibleObjects == null) ? 0 : (visibleObjects.size() == 0) ? 1 : visibleObjects.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 visible hobbies, getItemCount gives 4 and position 3 equals
        // visibleObjects.size(), so that position is the footer. With no visible hobbies, the
        // count is 1 and position 0 is the footer.
        if (position == visibleObjects.size()) {
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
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

    /**
     * Footer row with the button to submit a new hobby.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSubmitHobby;
        public CardView rootView;

        public FooterViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            rootView = (CardView) itemLayoutView.findViewById(R.id.item_hobby_footer_cardview);
            tvSubmitHobby = (TextView) itemLayoutView.findViewById(R.id.item_hobby_footer_submit_hobby);
        }
    }
}
