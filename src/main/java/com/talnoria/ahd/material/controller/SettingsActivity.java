package com.talnoria.ahd.material.controller;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.MenuItem;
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
     * Base of the settings pages: once a page's preferences are in place, each one that holds text
     * shows its value as its summary, and the up button goes back to the list of pages.
     */
    public static class BasePreferenceFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            bindSummaries(getPreferenceScreen());
        }

        private static void bindSummaries(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    bindSummaries((PreferenceGroup) preference);
                } else if (!(preference instanceof TwoStatePreference) && preference.getKey() != null) {
                    preference.setOnPreferenceChangeListener(summaryChangeListener);
                    summaryChangeListener.onPreferenceChange(preference, PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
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
