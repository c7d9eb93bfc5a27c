/*
 * Supplies the wizard's root page list according to device type. Base gets five pages and prime
 * six, with an extra introduction page; both end with Device, Profile and Complete, so the
 * activity's rules for the last three positions line up with them. Every page is marked not
 * required. Any other type yields null.
 */
package com.example.android.wizardpager;

import android.content.Context;

import com.example.android.wizardpager.wizard.model.AbstractWizardModel;
import com.example.android.wizardpager.wizard.model.CompleteWizardBaseInfoPage;
import com.example.android.wizardpager.wizard.model.CompleteWizardPrimeInfoPage;
import com.example.android.wizardpager.wizard.model.PageList;
import com.example.android.wizardpager.wizard.model.WelcomeWizardBaseInfoPage;
import com.example.android.wizardpager.wizard.model.WelcomeWizardPrimeInfoPage;
import com.example.android.wizardpager.wizard.model.WizardDeviceBaseIntroducePage2;
import com.example.android.wizardpager.wizard.model.WizardDeviceInfoPage;
import com.example.android.wizardpager.wizard.model.WizardDevicePrimeIntroducePage1;
import com.example.android.wizardpager.wizard.model.WizardDevicePrimeIntroducePage2;
import com.example.android.wizardpager.wizard.model.WizardProfileInfoPage;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;

public class SandwichWizardModel extends AbstractWizardModel {
    public SandwichWizardModel(Context context, int type) {
        super(context, type);
    }

    @Override
    protected PageList onNewRootPageList() {
        // mType, the type passed in through the constructor, selects the list.
        switch (this.mType) {
            case CommonAttributes.DEVICE_TYPE_BASE:
                return new PageList(new WelcomeWizardBaseInfoPage(this, "Welcome").setRequired(false), new WizardDeviceBaseIntroducePage2(this, "Introduce2").setRequired(false), new WizardDeviceInfoPage(this, "Device").setRequired(false), new WizardProfileInfoPage(this, "Profile").setRequired(false), new CompleteWizardBaseInfoPage(this, "Complete").setRequired(false));
            case CommonAttributes.DEVICE_TYPE_PRIME:
                // Unlike base, prime passes its type into the device page.
                return new PageList(new WelcomeWizardPrimeInfoPage(this, "Welcome").setRequired(false), new WizardDevicePrimeIntroducePage1(this, "Introduce1").setRequired(false), new WizardDevicePrimeIntroducePage2(this, "Introduce2").setRequired(false), new WizardDeviceInfoPage(this, "Device", this.mType).setRequired(false), new WizardProfileInfoPage(this, "Profile").setRequired(false), new CompleteWizardPrimeInfoPage(this, "Complete").setRequired(false));
            default:
                return null;
        }
    }
}
