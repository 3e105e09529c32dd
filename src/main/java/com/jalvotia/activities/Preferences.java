/*
 * Opens the settings screen: calls WelmeTixApi's show with all-null arguments, then puts a
 * TWPreferenceFragment in place of the activity's content view.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.welmetix.welmetix.WelmeTixApi;

public  class Preferences extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelmeTixApi.getInstance(this).show(null, null, null); // InApp
        getFragmentManager().beginTransaction().replace(android.R.id.content, new TWPreferenceFragment()).commit();
    }
}
