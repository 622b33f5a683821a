package com.hp.apmagent.adapters;

/**
 * One row of the help and support list: a title and the line under it.
 */
public class HelpSupportRowItem {
    private final String mTitle;
    private final String mDescription;

    public HelpSupportRowItem(String title, String description) {
        this.mTitle = title;
        this.mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
