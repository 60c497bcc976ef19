package com.cylara.mobiaudit.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.MobiAuditApplication;

/**
 * Keeps the language that the server's inbox gives, across restarts. An empty language means
 * none is chosen, and the app's own default applies.
 */
public class LanguageStore {

    private static final String PREF_LANGUAGE = "PREF_INBOX_LANGUAGE";

    private static LanguageStore instance;

    private String language = "";

    public static synchronized LanguageStore getInstance() {
        if (instance == null) {
            instance = new LanguageStore();
        }
        return instance;
    }

    public void initialize() {
        // This must run before LocalizationManager.initialize, which reads getLanguage; until then
        // the language is empty and English is used.
        language = preferences().getString(PREF_LANGUAGE, "");
        apply();
    }

    public String getLanguage() {
        return language;
    }

    /** A language the app does not support is stored as none. */
    public void setLanguage(String language) {
        this.language = language != null && AppConfig.supportedLanguages.contains(language) ? language : "";
        // commit writes synchronously, so the choice is on disk before the texts reload.
        preferences().edit().putString(PREF_LANGUAGE, this.language).commit();
        apply();
        // Runs after the field is set because reload reads it back through getLanguage.
        LocalizationManager.getInstance().reload();
    }

    private void apply() {
        MobiAuditApplication app = MobiAuditApplication.getInstance();
        app.setLocaleTag(language);
        app.applyStoredLocale();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
    }
}
