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
    protected Context mContext;
    protected int mType;

    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
    private PageList mRootPageList;

    public AbstractWizardModel(Context context, int type) {
        mContext = context;
        mType = type;
        mRootPageList = onNewRootPageList();
        // An unknown type gives no page list: the wizard then has no pages.
        if (mRootPageList == null) {
            mRootPageList = new PageList();
        }
    }

    /**
     * Override this to define a new wizard model; null when the type has no pages.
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
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageTreeChanged();
        }
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    public void load(Bundle savedValues) {
        for (String key : savedValues.keySet()) {
            mRootPageList.findByKey(key).resetData(savedValues.getBundle(key));
        }
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public Bundle save() {
        Bundle bundle = new Bundle();
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public List<Page> getCurrentPageSequence() {
        return new ArrayList<Page>(mRootPageList);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }
}
