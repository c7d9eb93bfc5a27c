package com.example.android.wizardpager.wizard.model;

/**
 * One line a page offers for a review: a title, the value to show, the page it came from and a
 * sort weight. This wizard shows no review, so nothing of it is kept.
 */
public class ReviewItem {
    /**
     * The arguments are accepted and dropped.
     */
    public ReviewItem(String title, String displayValue, String pageKey, int weight) {
    }
}
