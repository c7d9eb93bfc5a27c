package com.example.android.wizardpager.wizard.model;

import java.util.ArrayList;

/**
 * The wizard's pages, in order.
 */
public class PageList extends ArrayList<Page> {
    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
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
