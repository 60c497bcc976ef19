/*
 * Carries the onboarding part of the inbox details: a status, a URL and HTML content, plus
 * versionAtSync.
 */
package com.cylara.mobiaudit.dao;

public class OnboardingResponse {

    /**
     * Status values to compare against getStatus. setStatus accepts any string, and nothing here
     * limits the status to these four values.
     */
    public static final String STATUS_NONE = "none";

    public static final String STATUS_ONBOARDING = "onboarding";

    public static final String STATUS_VERSION_ERROR = "versionError";
    public static final String STATUS_VERSION_WARNING = "versionWarning";

    private String HTMLContent;
    private String status;
    private String url;
    /**
     * Public and also exposed through getVersionAtSync and setVersionAtSync, so it can be written
     * either way.
     */
    public int    versionAtSync; // version at sync time

    public String getHTMLContent() {
        return HTMLContent;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionAtSync() {
        return versionAtSync;
    }

    public void setHTMLContent( String hTMLContent ) {
        HTMLContent = hTMLContent;
    }

    public void setStatus( String status ) {
        this.status = status;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public void setVersionAtSync( int versionAtSync ) {
        this.versionAtSync = versionAtSync;
    }
}
