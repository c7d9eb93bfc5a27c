package com.example.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;

import com.example.android.wizardpager.wizard.ui.WizardTextFragment;
import com.lanratra.ibraceletplus.rtco.R;

/**
 * The last page for a base band: the set-up is done. It holds no data.
 */
public class CompleteWizardBaseInfoPage extends Page {
    public CompleteWizardBaseInfoPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        // Only the two string resource ids go to the fragment, so it keeps no reference to this
        // page.
        return WizardTextFragment.create(R.string.wizard_page_complete_title, R.string.wizard_page_complete_base);
    }
}
