package com.example.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;

import com.example.android.wizardpager.wizard.ui.WizardRegisterFragment;

/**
 * A page asking for an e-mail and a password to register. It keeps no page data.
 */
public class WizardRegisterPage extends Page {
    public WizardRegisterPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        // Only the page key is handed over, not the page itself.
        return WizardRegisterFragment.create(getKey());
    }
}
