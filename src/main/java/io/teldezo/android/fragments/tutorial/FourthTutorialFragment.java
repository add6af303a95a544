package io.teldezo.android.fragments.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.teldezo.android.R;

/**
 * Fourth tutorial page: a picture, a title and a short text.
 */
public final class FourthTutorialFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tutorial_fourth, container, false);
	}

}
