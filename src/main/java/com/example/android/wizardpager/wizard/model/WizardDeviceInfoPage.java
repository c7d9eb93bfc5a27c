/*
 * Describes one wizard step whose answers, a device name and address, live in the page's data
 * bundle under two keys. The step's fragment is built from the page key and an integer type, the
 * review screen gets one row per value, and the step counts as done once the address is non-empty,
 * whatever the name holds.
 */
package com.example.android.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.example.android.wizardpager.wizard.ui.WizardDeviceInfoFragment;

import java.util.ArrayList;

/**
 * A page asking for a device name and address.
 */
public class WizardDeviceInfoPage extends Page {
    public static final String DEVICE_NAME_DATA_KEY = "device_name";
    public static final String DEVICE_ADDRESS_DATA_KEY = "device_address";

	/**
	 * Passed unchanged to the fragment; stays 0 when the two-argument constructor is used.
	 */
	private int mType = 0;

    public WizardDeviceInfoPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    public WizardDeviceInfoPage(ModelCallbacks callbacks, String title, int type) {
        super(callbacks, title);
		mType = type;
    }

    @Override
    public Fragment createFragment() {
        return WizardDeviceInfoFragment.create(getKey(), mType);
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem("Your device name", mData.getString(DEVICE_NAME_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("Your device address", mData.getString(DEVICE_ADDRESS_DATA_KEY), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(DEVICE_ADDRESS_DATA_KEY));
    }
}
