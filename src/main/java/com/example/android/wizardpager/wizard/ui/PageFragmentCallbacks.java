package com.example.android.wizardpager.wizard.ui;

import com.example.android.wizardpager.wizard.model.Page;

/**
 * Implemented by the activity hosting the page fragments: gives a fragment its page by key.
 */
public interface PageFragmentCallbacks {
	/**
	 * The key is a page title, as Page.getKey returns it.
	 */
	Page onGetPage(String key);
}
