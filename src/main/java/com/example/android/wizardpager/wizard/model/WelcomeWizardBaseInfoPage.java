/*
 * Supplies the base band's welcome step, a page with no data shown by a title-and-text fragment.
 * It inherits Page's defaults, so it reports itself completed and adds no review items.
 */
package com.example.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;

import com.example.android.wizardpager.wizard.ui.WizardTextFragment;
import com.lanratra.ibraceletplus.rtco.R;

/**
 * The welcome page for a base band. It holds no data.
 */
public class WelcomeWizardBaseInfoPage extends Page {
    public WelcomeWizardBaseInfoPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return WizardTextFragment.create(R.string.wizard_page_welcome_title, R.string.wizard_page_welcome_base);
    }
}
