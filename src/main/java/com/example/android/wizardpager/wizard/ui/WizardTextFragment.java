/*
 * Builds a fragment that shows a title and a body text. Both are passed as string resource ids in
 * the fragment's arguments bundle and set into the text page layout when the view is created.
 * Keeping the ids in the arguments, not in fields, lets the framework recreate the fragment with
 * the same text.
 */
package com.example.android.wizardpager.wizard.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.R;

/**
 * Shows a title and a line of text; serves the welcome, introduce and complete pages.
 */
public class WizardTextFragment extends Fragment {
	private static final String ARG_TITLE = "title";
	private static final String ARG_TEXT = "text";

	public static WizardTextFragment create(int titleId, int textId) {
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleId);
		args.putInt(ARG_TEXT, textId);

		WizardTextFragment fragment = new WizardTextFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the container adds the returned view itself.
		View rootView = inflater.inflate(R.layout.wizard_page_text, container, false);
		((TextView) rootView.findViewById(R.id.wizard_page_title)).setText(getArguments().getInt(ARG_TITLE));
		((TextView) rootView.findViewById(R.id.wizard_page_text)).setText(getArguments().getInt(ARG_TEXT));
		return rootView;
	}
}
