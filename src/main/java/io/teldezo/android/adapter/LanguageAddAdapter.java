/*
 * Shows languages as cards with checkboxes for picking new ones. Languages whose id is in the
 * already-added list are drawn greyed out and cannot be checked. The checkbox tag records whether
 * a row can be selected. Clicks on the card or the box read that tag before changing anything. A
 * running count of checked boxes lets the listener learn whether any box is checked, and
 * getSelectedLanguages collects the picks, clears them and resets the count.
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
import io.teldezo.android.model.ws.results.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageAddAdapter extends RecyclerView.Adapter<LanguageAddAdapter.ViewHolder>{

	private List<Language> stList;
	/**
	 * Holds the ids of languages that are already added; isLanguageAlreadyAdded compares each of
	 * them with a language's getIdLanguage.
	 */
	private List<Integer> stListAlreadyAdded;
	private LanguageClickListener mListener;

	/**
	 * Changes by one per click on an enabled box, so it stays correct only while each click is
	 * counted once; getSelectedLanguages sets it back to 0.
	 */
	private int mNumberOfChecks = 0;
	
	
	private Context mContext;


	public LanguageAddAdapter(List<Language> languageList, List<Integer> languagesAlreadyAdded, LanguageClickListener listener) {
		this.stList = languageList;
		this.stListAlreadyAdded = languagesAlreadyAdded;
		if (mListener != null) {
			mListener = null;
		}
		this.mListener = listener;
	}


	public void removeListener() {
		if (mListener != null) {
			mListener = null;
		}
	}


	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public Category category;
		public CardView rootView;
		public TextView tvLanguageName;
		public CheckBox chkSelected;

		public ViewHolder(View itemLayoutView)
		{
			super(itemLayoutView);
			rootView = (CardView) itemLayoutView.findViewById(R.id.item_language_add_cardview);
			tvLanguageName = (TextView) itemLayoutView.findViewById(R.id.item_language_add_name);
			chkSelected = (CheckBox) itemLayoutView.findViewById(R.id.item_language_add_checkbox);
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		mContext = parent.getContext();

		// create a new view from xml
		View itemLayoutView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_languages_add, parent, false);

		final LanguageAddAdapter.ViewHolder holder = new LanguageAddAdapter.ViewHolder(itemLayoutView);
		itemLayoutView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A TRUE tag marks a selectable row. On a disabled row the card click ends here;
				// otherwise performClick toggles the box and runs its click listener below.
				if(holder.chkSelected.getTag() instanceof Boolean){
					boolean isEnabled = ((boolean)holder.chkSelected.getTag() == true );
					if(!isEnabled) // language already added
						return;
					holder.chkSelected.performClick();
				}

			}
		});

		holder.chkSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION){
					CheckBox cb = (CheckBox) v;
					stList.get(pos).setSelected(cb.isChecked());
					if(holder.chkSelected.getTag() instanceof Boolean){
						boolean isEnabled = ((boolean)holder.chkSelected.getTag() == true );
						if(!isEnabled) // language already added
							return;
						// For example, checking two boxes and unchecking one leaves the count at
						// 1, so the listener is told true.
						if (cb.isChecked()) {
							
							mNumberOfChecks++;

						} else {
							
							mNumberOfChecks--;
						}

						// tell the listener whether any box is checked
						if (mListener != null) {
							mListener.onLanguageEditCheckBoxClicked((mNumberOfChecks == 0 ? false : true));
						}
					}

				}
			};
		});

		holder.chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			};
		});

		return holder;
	}


	/**
	 * Scans the whole id list linearly and returns false for a null language or a null or empty
	 * list.
	 */
	private boolean isLanguageAlreadyAdded(Language l){
		boolean isAdded = false;
		if(l !=null && stListAlreadyAdded!=null && !stListAlreadyAdded.isEmpty()){
			for (Integer key : stListAlreadyAdded) {
				if(key == l.getIdLanguage()){
					isAdded = true;
					break;
				}
			}
		}
		return isAdded;
	}



	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, final int position)
	{
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		if(stList != null && !stList.isEmpty() && position < stList.size()){
			viewHolder.tvLanguageName.setText(stList.get(position).getLanguageName());

		}

		
		
		// Every bind sets the tag, checked state, enabled state and background filter in both
		// branches. Holders are reused, so a row could otherwise keep a previous row's grey filter
		// or disabled box.
		if(position != RecyclerView.NO_POSITION){
			if(isLanguageAlreadyAdded(stList.get(position))){
				// A FALSE tag makes both click listeners return early for this row.
				viewHolder.chkSelected.setTag(Boolean.valueOf(false));
				viewHolder.chkSelected.setChecked(false);
				viewHolder.chkSelected.setEnabled(false);
				viewHolder.chkSelected.setClickable(false);

				// darken view
				viewHolder.rootView.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			}else{
				// The checkbox shows the language's own selected flag, so choices survive
				// scrolling and rebinding.
				viewHolder.chkSelected.setTag(Boolean.valueOf(true));
				viewHolder.chkSelected.setChecked(stList.get(position).isSelected());

				// lighten view
				viewHolder.chkSelected.setEnabled(true);
				viewHolder.chkSelected.setClickable(true);
				viewHolder.rootView.getBackground().clearColorFilter();  
			}
		}
	}


	@Override
	public int getItemCount() {
		return stList.size();
	}


	/**
	 * Returns selected languages in list order and clears their flags. For example, with the first
	 * and third of three selected, it returns those two and leaves all three unselected. The count
	 * drops to 0 so the next pick starts fresh.
	 */
	public List<Language> getSelectedLanguages(){
		List<Language> newList =  new ArrayList<Language>();
		mNumberOfChecks = 0;
		if(stList != null && !stList.isEmpty()){
			for (Language language : stList) {
				if(language.isSelected()){
					language.setSelected(false);
					newList.add(language);
				}
			}

		}
		return newList;
	}

	public interface LanguageClickListener {
		void onLanguageClicked(Hobby hobby);
		void onLanguageEditCheckBoxClicked(boolean isOneChecked);
	}

}
