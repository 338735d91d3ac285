/*
 * Shows the advanced settings screen and reacts to edits by attaching one of four change listeners
 * to its preferences, which refresh the summary, normalise or reject the value, or push it into
 * the injected AppPreferences and other components. onCreate needs settings injected before the
 * screen is built. It then binds listeners and runs each one once on the stored value so summaries
 * start filled, and finally binds BluetoothPanService. Edits to the hData URL, OAuth credentials
 * or APS support only raise apsUpdatePending; onStop then asks the bound service to refresh, and
 * onDestroy unbinds it.
 */
package com.talnoria.oilbath;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;

import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.observation.PcdMessageGenerator;
import com.talnoria.devicefire.R;

/**
 * This fragment shows advanced preferences only.
 */
public class AdvancedPreferencesFragment extends PreferenceFragment {
    private static final String TAG = AdvancedPreferencesFragment.class.getName();
    /**
     * Last known hData URL and OAuth user and password, used as baselines so that only a real
     * change raises apsUpdatePending.
     */
    private String hdataUrl;
    private String hdataOauthUser;
    private String hdataOauthPass;

    /**
     * Read in onStop to decide whether the service must reload its data. It is cleared only when
     * APS support is switched off.
     */
    private boolean apsUpdatePending = false;

    /**
     * Package-visible so AdvancedPreferencesMembersInjector can set it during onCreate. The
     * listeners read and write it, so it must be set before they run.
     */
    AppPreferences settings;

    /**
     * Kept so the stream-rate branch can write the clamped value back into the field itself.
     */
    private EditTextPreference streamRatePreference;

    /**
     * Lets unbindPanService skip unbinding when bindPanService was never called.
     */
    private boolean serviceBound = false;

    /**
     * Stays null until the connection delivers the binder, and becomes null again after a
     * disconnect. While it is null, the listeners and onStop skip all service work, so disabling
     * APS before the bind completes does not stop the data manager.
     */
    private BluetoothPanService panService = null;
    private ServiceConnection panServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds for a same-process bind, where the service hands back its
            // LocalBinder.
            BluetoothPanService.LocalBinder binder = (BluetoothPanService.LocalBinder) service;
            panService = binder.getService();
            Log.i(TAG, "BluetoothPanService is bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            panService = null;
        }
    };


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener urlChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            Log.i(TAG, "Preferences being updated.");
            String stringValue = value.toString();
            Uri uri = Uri.parse(stringValue);

            // VALIDATE THE EDIT TEXT PREFERENCES AND VALUES AS THEY ARE CHANGED
            EditTextPreference editTextPreference = (EditTextPreference) preference;

            String mScheme = uri.getScheme();
            if (mScheme == null) {
                uri = Uri.parse("http://" + stringValue);
                stringValue = uri.toString();
                value = stringValue;
                editTextPreference.setText(stringValue);
            } else if (!"http".equals(mScheme) && !"https".equals(mScheme)) {
                Log.e(TAG, "Value set is in error.");
                return false;
            }

            // NOT A URL/URI VALIDATION TEST, JUST MAKING SURE THE SUMMARY DOESN'T OVERFLOW
            // IT'S OK TO LET THE URI BE LONGER THAN THIS, IT'S JUST NOT A PERFECT URI CHECK
            if (stringValue.length() > 30)
                preference.setSummary(stringValue.substring(0, 30) + "\u2026");
            else
                preference.setSummary(stringValue);

            // Only the hData URL tracks changes for the APS refresh; the WAN and STS URLs just get
            // their summary updated.
            if (preference.getKey().equals(getString(R.string.hdata_url_key))) {
                if (!hdataUrl.equals(value)) {
                    hdataUrl = (String) value;
                    apsUpdatePending = true;
                }
            }
            // A rebuilt value has already been stored through setText, so the raw input is not saved.
            return mScheme != null;
        }
    };


    /**
     * A preference value change listener that handles boolean elements and
     * the hData OAuth credentials.
     */
    private Preference.OnPreferenceChangeListener checkBoxChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value is ignored and accepted. Keys are matched against resource strings, so
            // this listener also serves the stream-rate and OAuth text fields that onCreate routes
            // here.
            if (value != null) {
                if (preference.getKey().equals(getString(R.string.support_aps_key))) {
                    // Only an actual flip counts. Enabling marks a refresh pending, while
                    // disabling clears the flag and stops the service's data manager immediately.
                    // With no service bound, nothing is recorded.
                    if (settings.isSupportAps() != (Boolean) value) {
                        if (panService != null) {
                            if ((Boolean) value) {
                                apsUpdatePending = true;
                            } else {
                                apsUpdatePending = false;
                                if (panService.getDataManager() != null)
                                    panService.getDataManager().stop();
                            }
                        }
                    }
                } else if (preference.getKey().equals(getString(R.string.stream_rate_key))) {
                    // Rates below 1 are raised to 1, so "0" or "-5" become 1, and non-numeric text
                    // throws NumberFormatException. The clamped value is stored and displayed by
                    // hand, and false is returned so the raw input does not overwrite it.
                    int rate = Math.max(1, Integer.valueOf((String) value));
                    settings.setStreamRate(rate);
                    preference.setSummary(String.valueOf(rate));
                    streamRatePreference.setText(String.valueOf(rate));
                    return false;
                } else if (preference.getKey().equals(getString(R.string.reduce_wandata_key))) {
                    boolean val = (Boolean) value;
                    settings.setReduceWanData(val);
                    // Stores the flag in settings and also passes it to
                    // PcdMessageGenerator.configure.
                    PcdMessageGenerator.configure(Integer.toHexString(15523389) + Long.toHexString(336489295153L), val);
                } else if (preference.getKey().equals(getString(R.string.hdata_oauth_user_key))) {
                    // The null check covers a field with no stored text yet, since the baseline
                    // comes from getText in onCreate.
                    if (hdataOauthUser == null || !hdataOauthUser.equals(value)) {
                        hdataOauthUser = (String) value;
                        apsUpdatePending = true;
                    }
                } else if (preference.getKey().equals(getString(R.string.hdata_oauth_pass_key))) {
                    if (hdataOauthPass == null || !hdataOauthPass.equals(value)) {
                        hdataOauthPass = (String) value;
                        apsUpdatePending = true;
                    }
                } else if (preference.getKey().equals(getString(R.string.log_moxp_key)))
                    NexusAgent.logger.setEnabled((Boolean) value);
            }
            return true;
        }
    };


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value. Example: EditTextPreferences
     */
    private Preference.OnPreferenceChangeListener textChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (value == null)
                preference.setSummary("(no value set)");
            else {
                // Password keys show a fixed text so the secret never appears in the summary.
                if (preference.getKey().equals("STSPassword") || preference.getKey().equals("oAuthPassword"))
                    preference.setSummary("A password is entered");
                else
                    preference.setSummary(value.toString());

                // The WAN identity settings have to be handled again when one of these values changes.
                if(preference.getKey().equals("WanPid") || preference.getKey().equals("WanAssigningAuth")
                        || preference.getKey().equals("WanAssigningAuthType") || preference.getKey().equals("WanUser"))
                    if (BluetoothPanService.instance != null) BluetoothPanService.instance.requestDatabaseReset();
            }
            return true;
        }
    };


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value. Example: ListPreferences
     */
    private Preference.OnPreferenceChangeListener listChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // During binding this receives the displayed entry label, while later edits pass the
            // selected entry value, so the summary may change from label to value after the first
            // edit.
            if (value == null)
                preference.setSummary("(no value set)");
            else
                preference.setSummary(value.toString());

            return true;
        }
    };


    /**
     * A convenience method to bind all elements of this object to the appropriate listener method.
     *
     * @param preference PreferenceGroup to recursively bind.
     */
    private void bindPreferenceListeners(PreferenceGroup preference) {

        // Walks the children depth-first and recurses into nested groups such as categories; other
        // preference types get no listener. Each bound listener is called once with the current
        // value to fill the summary, and its boolean result is ignored.
        for (int i = 0; i < preference.getPreferenceCount(); i++) {
            Preference p = preference.getPreference(i);

            if (p instanceof PreferenceGroup)
                bindPreferenceListeners((PreferenceGroup) p);
            else if (p instanceof EditTextPreference) {
                p.setOnPreferenceChangeListener(textChangeListener);
                textChangeListener.onPreferenceChange(p, ((EditTextPreference) p).getText());
            } else if (p instanceof ListPreference) {
                p.setOnPreferenceChangeListener(listChangeListener);
                listChangeListener.onPreferenceChange(p, ((ListPreference) p).getEntry());
            } else if (p instanceof CheckBoxPreference) {
                p.setOnPreferenceChangeListener(checkBoxChangeListener);
                checkBoxChangeListener.onPreferenceChange(p, ((CheckBoxPreference) p).isChecked());
            }
        }
    }


    /**
     * Makes sure that the BluetoothPanService is bound to the
     * activity.
     */
    void bindPanService() {
        // BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set right
        // after the call so unbindPanService can undo it.
        Intent intent = new Intent(getActivity().getApplicationContext(), BluetoothPanService.class);
        getActivity().bindService(intent, panServiceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Unbinds the BluetoothPanService if it is bound.
     */
    void unbindPanService() {
        if (serviceBound) {
            getActivity().unbindService(panServiceConnection);
            serviceBound = false;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inject app preferences
        HealthAtHomeApplication app = (HealthAtHomeApplication) getActivity().getApplication();
        // Must come before bindPreferenceListeners, because the check-box listener it triggers may
        // read settings.
        app.getAppComponent().injectAdvancedPreferencesFragment(this);

        addPreferencesFromResource(R.xml.pref_advanced);

        // Recursively bind preferences as they need to be bound within each
        // preference category.
        bindPreferenceListeners(getPreferenceScreen());

        // Each URL field replaces the text listener attached during binding and is run once on its
        // stored text to normalise it and set the summary.
        EditTextPreference pref = (EditTextPreference) findPreference(getString(R.string.wan_url_key));
        pref.setOnPreferenceChangeListener(urlChangeListener);
        String val = pref.getText();
        urlChangeListener.onPreferenceChange(pref, val);

        pref = (EditTextPreference) findPreference(getString(R.string.wan_sts_url_key));
        pref.setOnPreferenceChangeListener(urlChangeListener);
        val = pref.getText();
        urlChangeListener.onPreferenceChange(pref, val);

        pref = (EditTextPreference) findPreference(getString(R.string.hdata_url_key));
        pref.setOnPreferenceChangeListener(urlChangeListener);
        // hdataUrl is set before the call so the listener sees no change and does not raise
        // apsUpdatePending at startup.
        hdataUrl = pref.getText();
        urlChangeListener.onPreferenceChange(pref, hdataUrl);

        pref = (EditTextPreference) findPreference(getString(R.string.hdata_oauth_user_key));
        // The OAuth fields keep the summary from the text-listener pass but now report edits
        // through the check-box listener. Their stored text becomes the baseline for change
        // detection.
        pref.setOnPreferenceChangeListener(checkBoxChangeListener);
        hdataOauthUser = pref.getText();

        pref = (EditTextPreference) findPreference(getString(R.string.hdata_oauth_pass_key));
        pref.setOnPreferenceChangeListener(checkBoxChangeListener);
        hdataOauthPass = pref.getText();

        streamRatePreference = (EditTextPreference) findPreference(getString(R.string.stream_rate_key));
        // Routed to the check-box listener, whose stream-rate branch clamps the value and rejects
        // the raw input.
        streamRatePreference.setOnPreferenceChangeListener(checkBoxChangeListener);

        CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(getString(R.string.log_moxp_key));
        checkBoxPref.setOnPreferenceChangeListener(checkBoxChangeListener);

        // Bound last, so a disable made before onServiceConnected finds panService still null.
        bindPanService();
    }

    @Override
    public void onDestroy() {
        // Paired with the bind in onCreate, which keeps the binding alive for the fragment's whole
        // lifetime.
        unbindPanService();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The refresh runs once when the screen is left rather than on each edit. The flag is not
        // reset here, so later stops refresh again.
        if (apsUpdatePending && panService != null) {
            Log.i(TAG, "Updating APS");
            panService.refreshData();
        }
        super.onStop();
    }
}
