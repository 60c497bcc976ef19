package com.cylara.mobiaudit.model;

import java.util.HashMap;

/**
 * Holds the translations that LocalizationManager has already looked up.
 */
public class Translations {

    /**
     * The translated texts of the current language, by key. Emptied whenever the language may
     * have changed, so the next lookup reads the resources again.
     */
    public static class ModelCache {

        private static ModelCache instance;

        /**
         * Keys are the bare resource names, without the "R.string." prefix.
         */
        private final HashMap<String, String> texts = new HashMap<>();

        public static synchronized ModelCache getInstance() {
            if (instance == null) {
                instance = new ModelCache();
            }
            return instance;
        }

        public synchronized void initialize() {
            // Called by LocalizationManager.reload whenever the language is set again.
            texts.clear();
        }

        synchronized String get(String key) {
            return texts.get(key);
        }

        synchronized void put(String key, String text) {
            texts.put(key, text);
        }
    }
}
