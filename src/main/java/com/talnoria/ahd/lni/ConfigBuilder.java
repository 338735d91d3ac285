/*
 * Turns a config path name into a JSON object holding a "config" section, read from
 * AppPreferences, default SharedPreferences or static helpers, plus an empty "schema" object. All
 * work happens in the constructor, which dispatches on the exact path string to one add method
 * that writes into the shared cfg field; getConfig then hands back that field. A path with no
 * branch leaves cfg empty, so the result is {} rather than null.
 */
package com.talnoria.ahd.lni;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.SamlTokenClient;
import com.talnoria.oilbath.StringPair;
import com.talnoria.devicefire.R;

import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the config and schema json object for the requested config path.
 */
public class ConfigBuilder {
    private Context context = null;
    /**
     * Created up front so getConfig never returns null; for "PATIENTS" or an unknown path it stays
     * {}.
     */
    private JsonObject cfg = new JsonObject();
    private final AppPreferences store;

    public ConfigBuilder(Context context, String configName, final AppPreferences store) {
        // Both store and context are assigned before the switch because the add methods read them.
        this.store = store;
        // call the appropriate private method
        Log.d("GetConfig", "GetConfig() called with: context = [" + context + "], subCommand = [" + configName + "]");

        this.context = context;

        // Matching is exact and case-sensitive, so "ahd" falls to default; a null name throws
        // NullPointerException from the String switch.
        switch (configName) {
            case "AHD":
                addAhdConfig();
                break;
            case "ADVANCED":
                addAdvancedConfig();
                break;
            case "AUTOPAIR":
                addAutoPairConfig();
                break;
            // No add method, so this path yields the same empty object as an unknown one.
            case "PATIENTS":
                break;
            case "BLUETOOTH":
                addBluetoothConfig();
                break;
            case "WHITELIST":
                addWhitelistConfig();
                break;
            case "CAPABILITY_EXCHANGE":
                addCapabilityExchangeConfig();
                break;
            case "OBSERVATION_UPLOAD":
                addObservationUploadConfig();
                break;
            default:
                break;
        }
    }

    /**
     * Emits one entry per autopair map key, taking the pair's first value as "Address" and its
     * second as "pin"; the key itself is not written. Entry order follows the map's key iteration.
     */
    private void addAutoPairConfig() {
        // Add the config json
        JsonObject config = new JsonObject();
        JsonArray devices = new JsonArray();


        // populate with the auto pair device list
        Map<String, StringPair> m = store.getAutopairMap();

        for (String dev : m.keySet()){
            JsonObject device = new JsonObject();
            device.add("Address", m.get(dev).getFirst());
            device.add("pin", m.get(dev).getSecond());
            devices.add(device);
        }

        config.add("devices", devices);
        cfg.add("config", config);


        // Add the schema json
        cfg.add("schema", new JsonObject());
    }

    /**
     * Handles a request for the AHD config json objects
     */
    private void addAhdConfig() {

        JsonObject ahdConfig = new JsonObject();

        // Fixed false, not read from any store; timeZone is the default zone ID, such as "UTC".
        ahdConfig.add("emergencyLoginEnabled", false);
        ahdConfig.add("timeZone", TimeZone.getDefault().getID());

        cfg.add("config", ahdConfig);


        // add schema


        cfg.add("schema", new JsonObject());

    }

    private void addAdvancedConfig() {

        JsonObject advConfig = new JsonObject();

        // Implement the getConfig for the local preference things.
        advConfig.add("dontRetrieveStoredMeasurements", !store.isGetStoredMeasurements());
        advConfig.add("dontDeleteStoredMeasurements", !store.isDeleteStoredMeasurements());

        // Locks the returned collection so the contains check does not overlap other code
        // synchronized on that same object.
        synchronized (store.getRejectedConfigurations()) {
            // The literal 401 is autoboxed to Integer for contains, so this is true only when that
            // exact code is in the rejected set.
            advConfig.add("stream11073PulseOxMeasurements", store.getRejectedConfigurations().contains(401));
        }

        // Add the config json
        cfg.add("config", advConfig);

        // Add the schema json
        cfg.add("schema", new JsonObject());

    }

    private void addBluetoothConfig() {
        JsonObject bluetoothConfig = new JsonObject();

        bluetoothConfig.add("bluetoothAdapter", BluetoothUtil.getAddress());
        bluetoothConfig.add("connectToBleRandomAddressDevices", store.isAutoconnectStaticRandom());
        bluetoothConfig.add("autoPairingEnabled", store.isAutopairingEnabled());

        cfg.add("config", bluetoothConfig);

        cfg.add("schema", new JsonObject());
    }

    private void addWhitelistConfig() {
        JsonObject config = new JsonObject();
        JsonArray devices = new JsonArray();

        // Whitelist entries go into "devices" as plain strings in the store's iteration order.
        config.add("enabled", store.isWhitelistingEnabled());

        for (String wl : store.getWhitelist()) {
            devices.add(wl);
        }
        config.add("devices", devices);

        cfg.add("config", config);
        cfg.add("schema", new JsonObject());
    }

    private void addCapabilityExchangeConfig() {

        // Each value below is read by a key from string resources, falling back to the matching
        // resource default when the preference is unset; "enabled" is always true.
        SharedPreferences defaultValueStore= PreferenceManager.getDefaultSharedPreferences(context);

        JsonObject ceConfig = new JsonObject();

        ceConfig.add("enabled", true);
        ceConfig.add("wanBaseUrl",  defaultValueStore.getString(context.getString(R.string.hdata_url_key), context.getString(R.string.hdata_url_default)));

        ceConfig.add("oauthUsername", defaultValueStore.getString(context.getString(R.string.hdata_oauth_user_key), context.getString(R.string.hdata_oauth_user_default)));
        ceConfig.add("oauthPassword", defaultValueStore.getString(context.getString(R.string.hdata_oauth_pass_key), context.getString(R.string.hdata_oauth_pass_default)));

        cfg.add("config", ceConfig);


        cfg.add("schema", new JsonObject());
    }

    private void addObservationUploadConfig() {
        SharedPreferences defaultValueStore= PreferenceManager.getDefaultSharedPreferences(context);

        JsonObject cxConfig = new JsonObject();

        // useEnteredUrls is the negation of isUseCapabilityExchangeUrls().
        cxConfig.add("enabled", store.isSendToWan());
        cxConfig.add("useEnteredUrls", !store.isUseCapabilityExchangeUrls());
        cxConfig.add("uploadUrl",  defaultValueStore.getString(context.getString(R.string.wan_url_key), context.getString(R.string.wan_url_default)));

        cxConfig.add("stsUrl", defaultValueStore.getString(context.getString(R.string.wan_sts_url_key), context.getString(R.string.wan_sts_url_default)));
        cxConfig.add("stsUser", defaultValueStore.getString(context.getString(R.string.wan_sts_account_key), context.getString(R.string.wan_sts_account_default)));
        cxConfig.add("stsPassword", defaultValueStore.getString(context.getString(R.string.wan_sts_pass_key), context.getString(R.string.wan_sts_pass_default)));
        cxConfig.add("stsClaim", defaultValueStore.getString(context.getString(R.string.wan_sts_claim_key), context.getString(R.string.wan_sts_claim_default)));
        // The token fields come from static SamlTokenClient state, not from either preference
        // store.
        cxConfig.add("samlToken", SamlTokenClient.getOverrideSamlToken());
        cxConfig.add("storedToken", SamlTokenClient.isUseOverrideToken());

        cfg.add("config", cxConfig);


        cfg.add("schema", new JsonObject());
    }

    /**
     * Returns the config/schema json object
     */
    public JsonObject getConfig() {
        // Returns the field itself, not a copy, so edits by the caller change this builder's
        // result.
        return cfg;
    }
}
