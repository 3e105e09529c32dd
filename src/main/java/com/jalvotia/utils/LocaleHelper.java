/*
 * Builds a context whose configuration carries either the Hindi or the English locale. It starts
 * from a copy of the given context's current configuration, so its other settings are kept.
 */
package com.jalvotia.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives contexts whose resources are in English or Hindi. The user's choice itself stays where
 * the screens keep it, in the "selectedLocale" preference ("Hindi" or "English"); this class only
 * applies a language. "hi" or "Hindi" selects Hindi; anything else, including null, English.
 */
public class LocaleHelper {

    /**
     * Used by the application's attachBaseContext with the language chosen from the preference.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, defaultLanguage);
    }

    /**
     * Returns a context over the same resources with the given language in its configuration.
     */
    public static Context setLocale(Context context, String language) {
        Locale locale = getLocale(language);
        // Copying leaves the passed context's configuration untouched; only the returned context
        // sees the change.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Layout direction follows the locale, and both choices are left-to-right.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    private static Locale getLocale(String language) {
        // Case is ignored, so "HI" or "hindi" also select Hindi.
        if ("hi".equalsIgnoreCase(language) || "Hindi".equalsIgnoreCase(language)) {
            return new Locale("hi");
        }
        return new Locale("en");
    }
}
