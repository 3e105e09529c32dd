package com.jalvotia.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jalvotia.controllers.R;

/**
 * Preference screen from R.xml.preferences, stored in the "JalvotiaPref" file rather than the
 * default preferences.
 */
public class TWPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("JalvotiaPref");
        addPreferencesFromResource(R.xml.preferences);
    }
}
