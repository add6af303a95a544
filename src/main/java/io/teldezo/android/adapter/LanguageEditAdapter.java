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
import io.teldezo.android.model.ws.results.Language;

import java.util.List;

/**
 * Shows languages with a level spinner and optional delete checkboxes. The listener is told
 * whether any box is checked.
 */
public class LanguageEditAdapter extends RecyclerView.Adapter<LanguageEditAdapter.ViewHolder>{

	private List<Language> stList;
	private boolean mShowDeleteCheckBoxes = false;
	private LanguageEditItemListener mListener;
	
	private Context mContext;

	private int mNumberOfChecks;

	public LanguageEditAdapter(List<Language> languages, boolean showDeleteCheckBoxes, LanguageEditItemListener listener) {
		mShowDeleteCheckBoxes = showDeleteCheckBoxes;
		if (mListener != null) {
			mListener = null;
		}
		this.stList = languages;
		this.mListener = listener;

		this.mNumberOfChecks = 0;
	}
	
	public void refresh(boolean showIt){
		mShowDeleteCheckBoxes = showIt;
		mNumberOfChecks = 0;
		notifyDataSetChanged();
	}
	
	
	public void removeListener() {
		mListener = null;
		mNumberOfChecks = 0; // reset check mechanism
	}
	
	

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public Hobby hobby;
		public TextView tvLanguageName;
		public CheckBox chkSelected;
		public Spinner spLevel;

		public ViewHolder(View itemLayoutView)
		{
			super(itemLayoutView);
			Integer.valueOf(1);
			tvLanguageName = (TextView) itemLayoutView.findViewById(R.id.item_language_edit_languagename);
			chkSelected = (CheckBox) itemLayoutView.findViewById(R.id.item_language_edit_languagelevel_delete);
			spLevel = (Spinner) itemLayoutView.findViewById(R.id.item_language_edit_languagelevel_spinner_level);
			// The tag stays TRUE until the first selection callback, which is taken as coming from
			// binding and does not mark the language changed. Every later callback does.
			spLevel.setTag(Boolean.TRUE);
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		mContext = parent.getContext();
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_languages_edit, null);

		final LanguageEditAdapter.ViewHolder holder = new LanguageEditAdapter.ViewHolder(itemLayoutView);

		holder.spLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int posSpinner, long id) {
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION){
					if(stList != null && !stList.isEmpty() && pos < stList.size()){
						if(stList.get(pos)==null)
							return;

						// Spinner index 1 becomes level 2, the inverse of setSelection(level - 1)
						// in onBindViewHolder.
						int levelOld = stList.get(pos).getLanguageLevel();
						stList.get(pos).setLanguageLevel(posSpinner+1);

						// only mark the language as changed if it's not triggered by onBindViewHolder
						if(holder.spLevel.getTag() instanceof Boolean && ((boolean)holder.spLevel.getTag()== true)){
							// not changed by user
							holder.spLevel.setTag(Boolean.FALSE); // reset to not from bind
						}else if(levelOld != posSpinner+1){
							stList.get(pos).setChanged(true);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		holder.chkSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION){
					CheckBox cb = (CheckBox) v;

					// Stores the box state on the language, so getLanguageCheckBoxList reports
					// which rows are checked.
					stList.get(pos).setSelected(cb.isChecked());
				}
			};
		});


		// This runs on every checked-state change, not only on clicks. Changes made by setChecked in
		// onBindViewHolder are marked with a TRUE tag and are not counted.
		holder.chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (Boolean.TRUE.equals(buttonView.getTag())) {
					return;
				}
				if (isChecked) {
					mNumberOfChecks++;

				} else {
					mNumberOfChecks--;
				}
				// tell the listener whether any box is checked
				if (mListener != null) {
					mListener.onLanguageEditCheckBoxClicked((mNumberOfChecks == 0 ? false : true));
				}

			};
		});

		return holder;
	}


	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, final int position)
	{
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		if(stList != null && !stList.isEmpty() && position < stList.size()){
			viewHolder.tvLanguageName.setText(stList.get(position).getLanguageName());
			viewHolder.chkSelected.setTag(Boolean.TRUE);
			viewHolder.chkSelected.setChecked(stList.get(position).isSelected());
			viewHolder.chkSelected.setTag(Boolean.FALSE);

			if(mShowDeleteCheckBoxes){
				viewHolder.chkSelected.setVisibility(View.VISIBLE);
			}else{

				viewHolder.chkSelected.setVisibility(View.GONE);
			}

			
			// set language level
			if(viewHolder.spLevel.getAdapter()==null){ 
				
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
						R.array.language_level_array, android.R.layout.simple_spinner_item);

				// Specify the layout to use when the list of choices appears
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Apply the adapter to the spinner
				viewHolder.spLevel.setAdapter(adapter);
			}

			// The stored level is applied on every bind, for levels 1 to 4.
			int leveltmp = stList.get(position).getLanguageLevel();
			if(leveltmp >=1 && leveltmp <= 4 )
				viewHolder.spLevel.setSelection(leveltmp-1);

			
		}

	}

	
	
	@Override
	public int getItemCount() {
		return stList.size();
	}




	public List<Language> getLanguageCheckBoxList(){
		return this.stList;
	}



	public interface LanguageEditItemListener {
		void onLanguageEditCheckBoxClicked(boolean isOneChecked);
	}

}
