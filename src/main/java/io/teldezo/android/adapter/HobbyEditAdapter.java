package io.teldezo.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.model.ws.results.Hobby;

import java.util.List;

/**
 * Edits a list of hobbies in place: level with a rating bar, frequency with a spinner, a
 * description, and an optional delete checkbox. The listener is told whether any box is checked.
 */
public class HobbyEditAdapter extends RecyclerView.Adapter<HobbyEditAdapter.ViewHolder>{

	private List<Hobby> stList;
	private boolean mShowDeleteCheckBoxes = false;
	private HobbyEditItemListener mListener;
	private String[] mHobbyStarArray;
	private String[] mFrequencyArray;

	private Context mContext;

	private int mNumberOfChecks;

	public HobbyEditAdapter(Context context, List<Hobby> hobbyList, boolean showDeleteCheckBoxes, HobbyEditItemListener listener) {
		mContext = context;
		mShowDeleteCheckBoxes = showDeleteCheckBoxes;
		mHobbyStarArray = context.getResources().getStringArray(R.array.hobby_level_array);
		mFrequencyArray = context.getResources().getStringArray(R.array.hobby_frequency_array);
		if (mListener != null) {
			mListener = null;
		}
		this.stList = hobbyList;
		this.mListener = listener;

		this.mNumberOfChecks = 0;
	}
	
	/**
	 * Shows or hides the delete checkboxes and rebinds every row.
	 */
	public void refresh(boolean showIt){
		mShowDeleteCheckBoxes = showIt;
		mNumberOfChecks = 0;
		for (Hobby h : stList) {
			if (h != null && h.isSelected()) {
				mNumberOfChecks++;
			}
		}
		notifyDataSetChanged();
	}
	
	
	public void removeListener() {
		mListener = null;
		mNumberOfChecks = 0; // reset check mechanism
	}


	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public Hobby hobby;
		public TextView tvHobbyName;
		public TextView tvLevel;
		public TextView tvFrequency;
		public EditText etDescription;
		public CheckBox chkSelected;
		public RatingBar rbLevel;
		public Spinner spFrequency;

		public ViewHolder(View itemLayoutView)
		{
			super(itemLayoutView);
			Integer.valueOf(1);
			tvHobbyName = (TextView) itemLayoutView.findViewById(R.id.item_hobby_edit_hobbyname);
			tvHobbyName.setTag("bold");
			TeldeZoApplication.applyCustomFont(tvHobbyName);
			tvLevel = (TextView) itemLayoutView.findViewById(R.id.item_hobby_edit_spinner_level_title);
			tvFrequency = (TextView) itemLayoutView.findViewById(R.id.item_hobby_edit_spinner_frequency_title);
			etDescription = (EditText) itemLayoutView.findViewById(R.id.item_hobby_edit_description);
			chkSelected = (CheckBox) itemLayoutView.findViewById(R.id.item_hobby_edit_hobbylevel_delete);
			rbLevel = (RatingBar) itemLayoutView.findViewById(R.id.item_hobby_edit_hobbylevel_ratingbar);
			spFrequency = (Spinner) itemLayoutView.findViewById(R.id.item_hobby_edit_hobbylevel_spinner_frequency);
			// The spinner reports its first selection after the first layout, which comes from
			// binding; its listener clears this tag then. The level and description tags are set
			// around the bind calls in onBindViewHolder.
			spFrequency.setTag(Boolean.TRUE);
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hobby_edit, null);

		final HobbyEditAdapter.ViewHolder holder = new HobbyEditAdapter.ViewHolder(itemLayoutView);

		holder.spFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int posSpinner, long id) {
				// NO_POSITION means the holder is no longer tied to a row in the data set, so
				// there is nothing to update.
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION){
					if(stList != null && !stList.isEmpty() && pos < stList.size()){
						if(stList.get(pos)==null)
							return;

						// The spinner index is zero-based and the stored frequency is one higher,
						// so index 2 becomes frequency 3. This matches setSelection(frequency - 1)
						// in onBindViewHolder.
						int frequencyOld = stList.get(pos).getHobbyFrequency();
						stList.get(pos).setHobbyFrequency(posSpinner+1);

						// only mark the hobby as changed if it's not triggered by onBindViewHolder
						if(holder.spFrequency.getTag() instanceof Boolean && ((boolean)holder.spFrequency.getTag()== true)){
							// not changed by user
							holder.spFrequency.setTag(Boolean.FALSE); // reset to not from bind
						}else if(frequencyOld != posSpinner+1){
							stList.get(pos).setChanged(true);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		holder.rbLevel.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION){
					if(stList != null && !stList.isEmpty() && pos < stList.size()){
						if(stList.get(pos)==null)
							return;

						// This reverses the bind mapping. A stored level of 3 is shown as rating
						// 2, and rating 2 is stored back as 3.
						// only store and mark the hobby as changed if it's not triggered by onBindViewHolder
						if(holder.rbLevel.getTag() instanceof Boolean && ((boolean)holder.rbLevel.getTag()== true)){
							// not changed by user
							holder.rbLevel.setTag(Boolean.FALSE); // reset to not from bind
						}else{
							stList.get(pos).setHobbyLevel((int)rating+1);
							stList.get(pos).setChanged(true);
						}
					}
				}

			}

		});

		holder.etDescription.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { 

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void afterTextChanged(Editable s) { 
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION){
					String descript = s.toString();

					if(stList != null && !stList.isEmpty() && pos < stList.size()){
						if(stList.get(pos)==null)
							return;
						String descriptionOld = stList.get(pos).getHobbyDescription();

						// Writing back only on a real difference means setText in onBindViewHolder
						// with the stored text neither updates nor flags the hobby.
						if(!descript.equals(descriptionOld)){

							stList.get(pos).setHobbyDescription(descript);

							// only mark the hobby as changed if it's not triggered by onBindViewHolder
							if(holder.etDescription.getTag() instanceof Boolean && ((boolean)holder.etDescription.getTag()== true)){
								// not changed by user
								holder.etDescription.setTag(Boolean.FALSE); // reset to not from bind
							}else{
								stList.get(pos).setChanged(true);
							}
						}
					}

				}
			}
		});
		
		holder.chkSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION){
					CheckBox cb = (CheckBox) v;

					stList.get(pos).setSelected(cb.isChecked());
					if (cb.isChecked()) {
						// The count goes up or down once per click, and the listener only learns
						// whether it is non-zero. refresh recounts it from the selected flags and
						// removeListener resets it to 0.
						mNumberOfChecks++;

					} else {
						mNumberOfChecks--;
					}
					// tell the listener whether any box is checked
					if (mListener != null) {
						mListener.onHobbyEditCheckBoxClicked((mNumberOfChecks == 0 ? false : true));
					}
				}
			};
		});

		// Left empty so setChecked in onBindViewHolder never touches mNumberOfChecks. Only user
		// clicks, handled in the click listener above, are counted.
		holder.chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
			viewHolder.tvHobbyName.setText(stList.get(position).getHobbyName());
			viewHolder.chkSelected.setChecked(stList.get(position).isSelected());


			viewHolder.etDescription.setTag(Boolean.TRUE);
			viewHolder.etDescription.setText(stList.get(position).getHobbyDescription());
			viewHolder.etDescription.setTag(Boolean.FALSE);

			
			if(mShowDeleteCheckBoxes){
				viewHolder.chkSelected.setVisibility(View.VISIBLE);
			}else{

				viewHolder.chkSelected.setVisibility(View.GONE);
			}

			//set level rating
			int leveltmp = stList.get(position).getHobbyLevel();
			// Only levels 0 to 6 are pushed to the bar. Any other value leaves the rating the
			// holder already shows.
			viewHolder.rbLevel.setTag(Boolean.TRUE);
			if(leveltmp >=0 && leveltmp <= 6 )
				viewHolder.rbLevel.setRating(leveltmp-1);
			viewHolder.rbLevel.setTag(Boolean.FALSE);
			
			// set frequency
			if(viewHolder.spFrequency.getAdapter()==null){ 

				// The spinner adapter is created once per holder and kept when the holder is
				// rebound to another row.
				MyHobbyFrequencySpinnerAdapter adapter = new MyHobbyFrequencySpinnerAdapter(mContext,
						R.layout.spinner_hobby_frequency_custom, mFrequencyArray);

				// Apply the adapter to the spinner
				viewHolder.spFrequency.setAdapter(adapter);
				
			}
			

			// select corresponding item
			int frequencytmp = stList.get(position).getHobbyFrequency();
			if(frequencytmp >=0 && frequencytmp <= 6 )
				viewHolder.spFrequency.setSelection(frequencytmp -1);


		}

	}

	public class MyHobbyFrequencySpinnerAdapter extends ArrayAdapter<String> {
		private Context context;
		public MyHobbyFrequencySpinnerAdapter(Context ctx, int txtViewResourceId, String[] objects) {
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
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every call inflates a new row; convertView is not reused.
			View mySpinner = inflater.inflate(R.layout.spinner_hobby_frequency_custom, parent, false);
			View colorView = mySpinner.findViewById(R.id.spinner_hobby_freq_starview);
			// Positions 0 to 5 each get their own scale color, and any later position reuses the
			// sixth.
			switch (position) {
			case 0:
				colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.scale_val_1));
				break;
			case 1:colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.scale_val_2));	
			break;
			case 2:colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.scale_val_3));
			break;
			case 3:colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.scale_val_4));
			break;
			case 4:colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.scale_val_5));
			break;
			case 5:colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.scale_val_6));
			break;

			default:colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.scale_val_6));
			break;

			}

			TextView itemDescription = (TextView) mySpinner.findViewById(R.id.spinner_hobby_freq_description);
			itemDescription.setText(mFrequencyArray[position]); // frequency label

			return mySpinner;
		}
	}
	
	@Override
	public int getItemCount() {
		return stList.size();
	}

	/**
	 * Returns the adapter's own list, so the caller sees the selected, changed, level, frequency
	 * and description values edited in the rows.
	 */
	public List<Hobby> getHobbyCheckBoxList(){
		return this.stList;
	}



	public interface HobbyEditItemListener {
		void onHobbyEditCheckBoxClicked(boolean isOneChecked);
	}

}
