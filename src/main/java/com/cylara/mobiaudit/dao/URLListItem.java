package com.cylara.mobiaudit.dao;

/**
 * One server a profile can be pointed at, as offered in the profile form's URL spinner.
 */
public class URLListItem {

    private String name;

    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null for the spinner's prompt entry.
     */
    public String getUrl() {
        return url;
    }

    /**
     * The spinner shows the name.
     */
    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
