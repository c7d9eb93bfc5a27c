/*
 * Keeps the wizard's pages in the order they were passed in and finds one by key with a linear
 * scan: the first match wins, and null is returned if none matches.
 */
package com.example.android.wizardpager.wizard.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The wizard's pages, in order.
 */
public class PageList extends ArrayList<Page> {
    public PageList(Page... pages) {
        super(Arrays.asList(pages));
    }

    public Page findByKey(String key) {
        for (Page page : this) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }
}
