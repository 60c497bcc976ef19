package com.cylara.mobiaudit.javascript;

import android.os.Build;
import android.webkit.WebView;

/**
 * Runs JavaScript in a WebView.
 */
public class JavascriptExecutor {
    /**
     * Executes JavaScript. Will use the evaluateJavascript API if available.
     *
     * @param view       The WebView to run the script on
     * @param jsCallback The JavaScript in a string to be evaluated
     */
    public static void runScript(WebView view, String jsCallback) {
        // A null script is ignored.
        if (jsCallback != null) {
            // evaluateJavascript exists from KitKat on; older versions run the script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(jsCallback, null);
            } else {
                view.loadUrl("javascript:" + jsCallback);
            }
        }
    }
}
