/*
 * Turns text keys into strings from the app's resources in one language, using English when the
 * stored language is empty or unsupported. reload takes the language from LanguageStore, drops the
 * localized Resources and empties ModelCache. getString then reads ModelCache first and, only on a
 * miss, builds the localized Resources and looks the name up. LanguageStore.setLanguage calls
 * reload, so a language change reaches every later lookup.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.Translations.ModelCache;

import java.util.Locale;

/**
 * Resolves text keys to the app's string resources in the current language. A key comes either
 * as "R.string.name" or as the bare "name"; a key without a string resource is returned as it is.
 */
public class LocalizationManager {

    /**
     * Holds one language code, such as "en", which getResources turns into a Locale.
     */
    public static class Language {
        private final String code;

        Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String KEY_PREFIX = "R.string.";

    private static LocalizationManager instance;

    private Language currentLanguage = new Language(DEFAULT_LANGUAGE);
    private Resources resources;

    public static synchronized LocalizationManager getInstance() {
        if (instance == null) {
            instance = new LocalizationManager();
        }
        return instance;
    }

    public void initialize() {
        reload();
    }

    /**
     * Takes the language that LanguageStore holds, when the app supports it, and forgets the
     * texts looked up so far.
     */
    public synchronized void reload() {
        // Example: an empty stored language, or "xx" when it is not in
        // AppConfig.supportedLanguages, both end up as "en".
        String code = LanguageStore.getInstance().getLanguage();
        if (code == null || !AppConfig.supportedLanguages.contains(code)) {
            code = DEFAULT_LANGUAGE;
        }
        currentLanguage = new Language(code);
        // Cleared so the next getResources call builds Resources for the new locale instead of
        // reusing the old one.
        resources = null;
        // Without this, texts cached in the previous language would keep being returned.
        ModelCache.getInstance().initialize();
    }

    public Language getCurrentLanguage() {
        return currentLanguage;
    }

    public String getString(String key) {
        if (key == null) {
            return null;
        }
        // Example: "R.string.message_loading" and "message_loading" both look up the name
        // "message_loading" and share one cache entry.
        String name = key.startsWith(KEY_PREFIX) ? key.substring(KEY_PREFIX.length()) : key;
        String text = ModelCache.getInstance().get(name);
        if (text == null) {
            Resources res = getResources();
            int id = res.getIdentifier(name, "string", MobiAuditApplication.getAppContext().getPackageName());
            // getIdentifier gives 0 when no string of that name exists. The key is then returned
            // as passed and cached like a real text, so the miss is not looked up again.
            text = id != 0 ? res.getString(id) : key;
            ModelCache.getInstance().put(name, text);
        }
        return text;
    }

    /**
     * Same result as getString; getTranslation below is a second alias.
     */
    public String translate(String key) {
        return getString(key);
    }

    public String getTranslation(String key) {
        return getString(key);
    }

    /**
     * Copies the app's configuration before setting the locale, so the app's own Resources stay
     * untouched. The result is kept until reload clears it.
     */
    private synchronized Resources getResources() {
        if (resources == null) {
            Context context = MobiAuditApplication.getAppContext();
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(new Locale(currentLanguage.getCode()));
            resources = context.createConfigurationContext(configuration).getResources();
        }
        return resources;
    }
}
