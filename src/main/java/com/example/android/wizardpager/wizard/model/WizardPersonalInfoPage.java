/*
 * Describes the wizard step for name, measure unit, gender and birthday, stored as strings in the
 * page's data bundle. Its fragment is created from the page key alone; the review screen lists the
 * four values with measure unit second; and the step counts as complete as soon as the name is
 * non-empty, so the other three may stay blank.
 */
package com.example.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.example.android.wizardpager.wizard.ui.WizardPersonalInfoFragment;

import java.util.ArrayList;

/**
 * A page asking for name, measure unit, gender and birthday.
 */
public class WizardPersonalInfoPage extends Page {
    public static final String NAME_DATA_KEY = "name";
    public static final String GENDER_DATA_KEY = "gender";
    public static final String BIRTHDAY_DATA_KEY = "birthday";
    public static final String MEASURE_UNIT_DATA_KEY = "measure_unit";

    public WizardPersonalInfoPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return WizardPersonalInfoFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Rows are appended in this fixed order after whatever rows dest already holds.
        dest.add(new ReviewItem("Your name", mData.getString(NAME_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("Your measure unit", mData.getString(MEASURE_UNIT_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("Your gender", mData.getString(GENDER_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("Your birthday", mData.getString(BIRTHDAY_DATA_KEY), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(NAME_DATA_KEY));
    }
}
