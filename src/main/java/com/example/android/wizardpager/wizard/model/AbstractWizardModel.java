package com.example.android.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a wizard model, including the pages/steps in the wizard and the listeners notified
 * of page changes. The type (band kind) is set before the page list is built, so that
 * {@link #onNewRootPageList()} can choose the pages by it.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected int mType;

    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
    private PageList mRootPageList;

    public AbstractWizardModel(Context context, int type) {
        mType = type;
        // onNewRootPageList runs from this constructor, so mType must already be set; a subclass's
        // own field initializers have not run yet at that point.
        mRootPageList = onNewRootPageList();
    }

    /**
     * Override this to define a new wizard model.
     */
    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    /**
     * Every key in savedValues must be a page key of the root list. Each page's data is replaced,
     * not merged, and listeners are notified.
     */
    public void load(Bundle savedValues) {
        for (String key : savedValues.keySet()) {
            mRootPageList.findByKey(key).resetData(savedValues.getBundle(key));
        }
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    /**
     * One entry per page, keyed by page key; load reads back the same shape.
     */
    public Bundle save() {
        Bundle bundle = new Bundle();
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    /**
     * Returns the live root list itself, not a copy.
     */
    public List<Page> getCurrentPageSequence() {
        return mRootPageList;
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }
}
