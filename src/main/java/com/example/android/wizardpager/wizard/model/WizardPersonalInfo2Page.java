/*
 * Describes the wizard step for height, weight and stride length, each kept as a string in the
 * page's data bundle under its own key. The fragment writes these values and calls
 * notifyDataChanged; the review screen gets one row per value in that order, and the step is
 * complete only when all three strings are non-empty.
 */
package com.example.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.example.android.wizardpager.wizard.ui.WizardPersonalInfo2Fragment;

import java.util.ArrayList;

/**
 * A page asking for height, weight and stride length.
 */
public class WizardPersonalInfo2Page extends Page {
    public static final String HEIGHT_DATA_KEY = "height";
    public static final String WEIGHT_DATA_KEY = "weight";
    public static final String STRIDE_DATA_KEY = "stride";

    public WizardPersonalInfo2Page(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return WizardPersonalInfo2Fragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem("Your height", mData.getString(HEIGHT_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("Your weight", mData.getString(WEIGHT_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("Your stride lenght", mData.getString(STRIDE_DATA_KEY), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        // Null and empty strings both count as missing, since TextUtils.isEmpty accepts null.
        return !TextUtils.isEmpty(mData.getString(HEIGHT_DATA_KEY)) &&
                !TextUtils.isEmpty(mData.getString(WEIGHT_DATA_KEY)) &&
                !TextUtils.isEmpty(mData.getString(STRIDE_DATA_KEY));
    }
}
