/*
 * Shows a settings screen built from the preferences XML resource, which holds the calSync switch
 * the tests toggle.
 */
package com.drasanix.ninnaolumeinda;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class UserSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
