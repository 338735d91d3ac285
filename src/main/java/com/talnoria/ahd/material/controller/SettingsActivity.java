package com.talnoria.ahd.material.controller;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;

import com.talnoria.ahd.material.boilerplate.AppCompatPreferenceActivity;
import com.talnoria.devicefire.R;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    private static Preference.OnPreferenceChangeListener summaryChangeListener = new SettingsPreferenceChangeListener();

    /**
     * Shows the up arrow only when an action bar is present.
     */
    @Override
    protected void enableHomeAsUp() {
        ActionBar actionBar = getSupportActionBar2();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these six fragment classes may be loaded by this activity. A new settings fragment
        // must be added here, or PreferenceActivity refuses to instantiate it.
        return BasicSettingsFragment.class.getName().equals(fragmentName) ||
                DebugSettingsFragment.class.getName().equals(fragmentName) ||
                SoapSettingsFragment.class.getName().equals(fragmentName) ||
                FhirSettingsFragment.class.getName().equals(fragmentName) ||
                HdataSettingsFragment.class.getName().equals(fragmentName) ||
                MiscSettingsFragment.class.getName().equals(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Every fragment named in the header XML must pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This fragment shows debug preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DebugSettingsFragment extends BasePreferenceFragment {
        /**
         * Each fragment inflates a single preference file. The options menu is enabled so the
         * fragment receives menu callbacks.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_debug);
            setHasOptionsMenu(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class BasicSettingsFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_basic);
            setHasOptionsMenu(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MiscSettingsFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_misc);
            setHasOptionsMenu(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HdataSettingsFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_hdata);
            setHasOptionsMenu(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class FhirSettingsFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fhir);
            setHasOptionsMenu(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SoapSettingsFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_soap);
            setHasOptionsMenu(true);
        }
    }
}
