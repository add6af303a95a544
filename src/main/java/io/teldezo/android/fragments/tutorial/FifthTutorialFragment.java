/*
 * Shows the last tutorial page: it inflates the page layout, relabels its button from a string
 * resource, and makes both the button and the image close the hosting activity with a
 * rotate-and-fade exit animation.
 */
package io.teldezo.android.fragments.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import io.teldezo.android.R;

public final class FifthTutorialFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_fifth, container, false);
        
		Button nextStep = (Button)rootView.findViewById(R.id.trips_tutorial_useAppButton);
		
		ImageView tripsTutorialImageView = (ImageView)rootView.findViewById(R.id.trips_tutorial_ImageView);
		
		// The button text comes from a string resource at runtime, so it replaces any label set in
		// the layout.
		nextStep.setText(getActivity().getResources().getString(R.string.trips_tutorial_fifth_title));
		
        nextStep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickAction();
			}
		});
        
        // Tapping the image has the same effect as the button, so either one ends the tutorial.
        tripsTutorialImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickAction();
			}
		});

		return rootView;
	}

	private void clickAction() {
		getActivity().finish();
		
		 // This runs straight after finish() so the two animations apply to this activity closing
		 // and the screen it reveals.
		 getActivity().overridePendingTransition(R.anim.anim_activity_rotate_fade_in,R.anim.anim_activity_rotate_fade_out);
		
	}

}
