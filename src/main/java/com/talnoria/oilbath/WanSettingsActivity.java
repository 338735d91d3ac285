/*
 * Activity that titles itself and fills its content area with the advanced preferences fragment.
 */
package com.talnoria.oilbath;

import android.app.Activity;
import android.os.Bundle;

import com.talnoria.devicefire.R;

/**
 * The advanced WAN settings page of the console menu.
 */
public class WanSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.advanced_settings);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AdvancedPreferencesFragment()).commit();
        }
    }
}
