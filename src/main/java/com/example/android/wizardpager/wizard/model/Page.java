/*
 * Holds one wizard step's data bundle, its title (which doubles as its key) and a required flag,
 * and builds the fragment that shows the step. Any data change goes back through the model
 * callbacks, so the model can pass it on to its listeners.
 */
package com.example.android.wizardpager.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One page of the wizard. Its title is also its key.
 */
public abstract class Page {
    protected ModelCallbacks mCallbacks;

    /**
     * Current wizard values/selections.
     */
    protected Bundle mData = new Bundle();
    protected String mTitle;
    protected boolean mRequired = false;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        return mData;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public String getKey() {
        return mTitle;
    }

    public abstract Fragment createFragment();

    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }

    public boolean isCompleted() {
        return true;
    }

    /**
     * Replaces the bundle rather than merging into it, then reports the change. The model's load
     * uses this to restore saved values.
     */
    public void resetData(Bundle data) {
        mData = data;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }
}
