package com.example.android.wizardpager.wizard.model;

/**
 * Callback interface connecting {@link Page}, {@link AbstractWizardModel}, and anything that
 * listens to the model (the wizard activity).
 */
public interface ModelCallbacks {
    /**
     * A page fires this when its data bundle changes; the model passes it on to every registered
     * listener.
     */
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
