package com.example.android.wizardpager.wizard.ui;

import com.example.android.wizardpager.wizard.model.AbstractWizardModel;

/**
 * This wizard has no review page; only the host callbacks are used.
 */
public class ReviewFragment {
	/**
	 * Only this nested interface is used; the outer class has no members of its own.
	 */
	public interface Callbacks {
		AbstractWizardModel onGetModel();

		void onEditScreenAfterReview(String pageKey);
	}
}
