package com.cylara.mobiaudit.util.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

// Returns the same empty drawable for every image source.
public class PlaceholderImageGetter implements Html.ImageGetter {

    /**
     * ColorDrawable(0) is fully transparent with no intrinsic size, so images take no space.
     */
    private static final Drawable placeholder = new ColorDrawable(0);

    @Override
    public Drawable getDrawable(String source) {
        return placeholder;
    }

}
