package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.URLListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * How the profile form offers the server URL. This build ships no list of servers (no asset or
 * setting supplies one), so ProfileUrlBinder falls back to the build's fixed URL and hides the
 * URL field; the URL is therefore not user-editable either.
 */
public final class ServerConfig {

    private static ServerConfig instance;

    /**
     * Nothing in this class adds to the list, so hasUrlList always returns false.
     */
    private final List<URLListItem> urlList = new ArrayList<URLListItem>();

    /**
     * Final and false, so isUrlEditable always returns false.
     */
    private final boolean urlEditable = false;

    private ServerConfig() {
    }

    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    /**
     * Whether the user types the URL; AddProfileFragment then lets Enter in the URL field submit,
     * otherwise Enter in the password field does.
     */
    public boolean isUrlEditable() {
        return urlEditable;
    }

    public boolean hasUrlList() {
        return !urlList.isEmpty();
    }

    /**
     * Read-only; callers copy it before adding their prompt entry.
     */
    public Collection<? extends URLListItem> getUrlList() {
        // Adding to the returned list throws UnsupportedOperationException.
        return Collections.unmodifiableList(urlList);
    }
}
