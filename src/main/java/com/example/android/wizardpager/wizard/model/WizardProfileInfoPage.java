package com.example.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;

import com.example.android.wizardpager.wizard.ui.WizardProfileInfoFragment;

/**
 * A page asking for birthday, gender, units, height, weight and stride. The values go to the
 * running data, not to the page data.
 */
public class WizardProfileInfoPage extends Page {
    public WizardProfileInfoPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        // Only the page key is handed over, not the page, so the key must stay findable in the
        // model.
        return WizardProfileInfoFragment.create(getKey());
    }
}
