/*
 * Applies one JSON configuration command: the constructor picks a handler by command name, and the
 * handler copies keys from the JSON object into AppPreferences, default SharedPreferences, the
 * default time zone, or static settings on NexusAgent and SamlTokenClient. Most keys fall back to
 * the current stored value, so a missing key leaves that setting unchanged. isConfigured turns
 * true only after a known command's handler returns; an unknown command changes nothing.
 */
package com.talnoria.ahd.lni;


import android.content.Context;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.SamlTokenClient;
import com.talnoria.oilbath.StringPair;
import com.talnoria.devicefire.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ConfigApplier {
    private Context  context = null;
    private boolean  configured = false;
    private JsonObject config = null;

    public boolean isConfigured() {
        return configured;
    }

    private final AppPreferences state;

    public ConfigApplier(Context context, String command, JsonObject config,
                         AppPreferences appPrefs)
    {
        this.state = appPrefs;

        this.context = context;
        this.config  = config;

        // The configuration may carry passwords and tokens, so its content is not logged
        Log.d("SetConfig", "SetConfig() called with: context = ["
            + context + "], subCommand = [" + command + "]");

        // A null command throws NullPointerException here; the default branch returns before
        // configured is set.
        switch (command) {
            case "AHD":             applyTimeZone();                break;
            case "ADVANCED":        applyMeasurementSettings();     break;
            case "AUTOPAIR":        applyDevices();                 break;
            case "BLUETOOTH":       applyBleSettings();             break;
            case "WHITELIST":       applyBluetoothDevices();        break;
            case "CAPABILITY_EXCHANGE":
                                    applyWanSettings();             break;
            case "OBSERVATION_UPLOAD":
                                    applyUploadSettings();          break;
            default:                return;
        }
        configured = true;
    }

    /**
     * Saves the config string for configKey under the resource-named preference key; when
     * configKey is absent it rewrites the stored value, or the defaultKey string if none is
     * stored. For example, no wanBaseUrl in the config and no stored URL saves the
     * hdata_url_default string. apply() writes asynchronously.
     */
    private void applyPreference(int preferenceKey, String configKey, int defaultKey)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        sp.edit().putString(
                context.getString(preferenceKey),
                config.getString(configKey,
                    sp.getString(
                        context.getString(preferenceKey),
                        context.getString(defaultKey))))
                 .apply();
    }

    // Applies the configured time zone as the default time zone
    private void applyTimeZone()
    {
        // A missing timeZone key keeps the current default ID; an unknown ID makes getTimeZone
        // return GMT. The change applies to the whole process.
        TimeZone.setDefault(TimeZone.getTimeZone(
            config.asObject().getString(
                "timeZone", TimeZone.getDefault().getID())));
    }

    private void applyMeasurementSettings()
    {
        // The keys are negated, so the default and the result are both inverted: a stored true
        // with no key gives a default of false and keeps true, while a key of true stores false.
        state.setGetStoredMeasurements(  !config.getBoolean("dontRetrieveStoredMeasurements", !state.isGetStoredMeasurements()) );
        state.setDeleteStoredMeasurements(  !config.getBoolean("dontDeleteStoredMeasurements", !state.isDeleteStoredMeasurements()) );

        NexusAgent.setVerboseLogging(state.isDeleteStoredMeasurements());
        NexusAgent.setStrictChecking(state.isDeleteStoredMeasurements());

        // Configuration id 401 is toggled by the pulse oximeter streaming option
        synchronized (state.getRejectedConfigurations()) {
            // The membership check means 401 is added only when absent and removed only when
            // present; an absent key defaults to the current membership and changes nothing.
            boolean rejectingPulseOx = state.getRejectedConfigurations().contains(401);
            if (config.getBoolean("stream11073PulseOxMeasurements", rejectingPulseOx) && !rejectingPulseOx) {
                state.getRejectedConfigurations().add(401);
            } else
            if (!config.getBoolean("stream11073PulseOxMeasurements", rejectingPulseOx) && rejectingPulseOx) {
                // The cast selects remove(Object), so on a List the value 401 is removed, not the
                // element at index 401.
                state.getRejectedConfigurations().remove((Integer) 401);
            }
        }
        state.saveRejectedConfigurations();
    }

    private void applyDevices()
    {
        // The autopair map is rebuilt from the devices array and replaces the old one rather than
        // merging into it.
        JsonArray devices = config.get("devices").asArray();

        Map<String, StringPair> autopairMap = new HashMap<>();
        for (JsonValue device : devices) {
            // Entries are keyed by address, so a repeated address keeps its last entry and all
            // entries without an Address share one key; a missing pin becomes 1234.
            String mac = device.asObject().getString("Address", "");
            StringPair secrets = new StringPair();
            secrets.setFirst(mac)
                   .setSecond(device.asObject().getString("pin", "1234"));

            autopairMap.put(mac, secrets);
        }
        state.setAutopairMap(autopairMap);
    }

    private void applyBleSettings()
    {
        state.setAutoconnectStaticRandom( config.getBoolean("connectToBleRandomAddressDevices", state.isAutoconnectStaticRandom()) );
        state.setAutopairingEnabled(      config.getBoolean("autoPairingEnabled", state.isAutopairingEnabled()) );
    }

    private void applyBluetoothDevices()
    {
        JsonArray devices = config.get("devices").asArray();

        // An empty devices array yields an empty whitelist; elements are read as bare strings, not
        // as objects the way applyDevices reads them.
        state.setWhitelistingEnabled( config.getBoolean("enabled", state.isWhitelistingEnabled() ));

        List<String> whitelist = new ArrayList<>();
        for (JsonValue device : devices) {
            whitelist.add(device.asString());
        }
        state.setWhitelist(whitelist);
    }

    private void applyWanSettings()
    {
        // Each value goes through applyPreference, so a missing key keeps the stored URL or
        // credential.
        applyPreference(
            R.string.hdata_url_key,
            "wanBaseUrl",
            R.string.hdata_url_default
        );

        applyPreference(
            R.string.hdata_oauth_user_key,
            "oauthUsername",
            R.string.hdata_oauth_user_default
        );

        applyPreference(
            R.string.hdata_oauth_pass_key,
            "oauthPassword",
            R.string.hdata_oauth_pass_default
        );
    }

    private void applyUploadSettings()
    {
        state.setSendToWan(  config.getBoolean("enabled", state.isSendToWan()) );
        // useEnteredUrls is inverted into the capability-exchange flag, so a value of true stores
        // false; missing keys keep their current values.
        state.setUseCapabilityExchangeUrls(  !config.getBoolean("useEnteredUrls", !state.isUseCapabilityExchangeUrls()) );

        applyPreference(
            R.string.wan_url_key,
            "uploadUrl",
            R.string.wan_url_default
        );

        applyPreference(
                R.string.wan_sts_url_key,
                "stsUrl",
                R.string.wan_sts_url_default
        );

        applyPreference(
                R.string.wan_sts_account_key,
                "stsUser",
                R.string.wan_sts_account_default
        );

        applyPreference(
                R.string.wan_sts_pass_key,
                "stsPassword",
                R.string.wan_sts_pass_default
        );

        applyPreference(
                R.string.wan_sts_claim_key,
                "stsClaim",
                R.string.wan_sts_claim_default
        );

        // The switch defaults to its current static value and stays on only when a non-empty
        // samlToken is supplied and written; otherwise it is turned off.
        boolean useOverrideToken = config.getBoolean("storedToken", SamlTokenClient.isUseOverrideToken());
        SamlTokenClient.setUseOverrideToken(useOverrideToken);

        if (useOverrideToken) {
            String overrideSamlToken = config.getString("samlToken", "");
            if (!overrideSamlToken.isEmpty()) {
                // The token is set in memory before the write, so it stays set even when the write
                // fails and the switch is cleared.
                SamlTokenClient.setOverrideSamlToken(overrideSamlToken);
                try {
                    // The file goes into the app's private files directory under a
                    // resource-defined name, replacing any earlier file; getBytes uses the
                    // platform default charset.
                    String samlTokenFile =
                        context.getFilesDir().getAbsolutePath()
                            + "/"
                            + context.getString(R.string.samltoken_filename);
                    FileOutputStream ofs = new FileOutputStream(samlTokenFile);
                    ofs.write(overrideSamlToken.getBytes());
                    ofs.close();
                } catch (IOException ioe) {
                    SamlTokenClient.setUseOverrideToken(false);
                    ioe.printStackTrace();
                }
            } else {
                SamlTokenClient.setUseOverrideToken(false);
            }
        }

        configured = true;
    }
}
