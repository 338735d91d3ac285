package com.talnoria.ahd.lni;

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
    private com.b.a.e cfg = new com.b.a.e();
    private final AppPreferences store;

    public ConfigBuilder(Context context, String configName, final AppPreferences store) {
        this.store = store;
        // call the appropriate private method
        Log.d("GetConfig", "GetConfig() called with: context = [" + context + "], subCommand = [" + configName + "]");

        this.context = context;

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

    private void addAutoPairConfig() {
        // Add the config json
        com.b.a.e config = new com.b.a.e();
        com.b.a.b_2 devices = new com.b.a.b_2();


        // populate with the auto pair device list
        Map<String, StringPair> m = store.getAutopairMap();

        for (String dev : m.keySet()){
            com.b.a.e device = new com.b.a.e();
            device.a("Address", m.get(dev).getFirst());
            device.a("pin", m.get(dev).getSecond());
            devices.a(device);
        }

        config.a("devices", devices);
        cfg.a("config", config);


        // Add the schema json
        cfg.a("schema", new com.b.a.e());
    }

    /**
     * Handles a request for the AHD config json objects
     */
    private void addAhdConfig() {

        com.b.a.e ahdConfig = new com.b.a.e();

        ahdConfig.a("emergencyLoginEnabled", false);
        ahdConfig.a("timeZone", TimeZone.getDefault().getID());

        cfg.a("config", ahdConfig);


        // add schema


        cfg.a("schema", new com.b.a.e());

    }

    private void addAdvancedConfig() {

        com.b.a.e advConfig = new com.b.a.e();

        // Implement the getConfig for the local preference things.
        advConfig.a("dontRetrieveStoredMeasurements", !store.isGetStoredMeasurements());
        advConfig.a("dontDeleteStoredMeasurements", !store.isDeleteStoredMeasurements());

        synchronized (store.getRejectedConfigurations()) {
            advConfig.a("stream11073PulseOxMeasurements", store.getRejectedConfigurations().contains(401));
        }

        // Add the config json
        cfg.a("config", advConfig);

        // Add the schema json
        cfg.a("schema", new com.b.a.e());

    }

    private void addBluetoothConfig() {
        com.b.a.e bluetoothConfig = new com.b.a.e();

        bluetoothConfig.a("bluetoothAdapter", BluetoothUtil.getAddress());
        bluetoothConfig.a("connectToBleRandomAddressDevices", store.isAutoconnectStaticRandom());
        bluetoothConfig.a("autoPairingEnabled", store.isAutopairingEnabled());

        cfg.a("config", bluetoothConfig);

        cfg.a("schema", new com.b.a.e());
    }

    private void addWhitelistConfig() {
        com.b.a.e config = new com.b.a.e();
        com.b.a.b_2 devices = new com.b.a.b_2();

        config.a("enabled", store.isWhitelistingEnabled());

        for (String wl : store.getWhitelist()) {
            devices.a(wl);
        }
        config.a("devices", devices);

        cfg.a("config", config);
        cfg.a("schema", new com.b.a.e());
    }

    private void addCapabilityExchangeConfig() {

        SharedPreferences defaultValueStore= PreferenceManager.getDefaultSharedPreferences(context);

        com.b.a.e ceConfig = new com.b.a.e();

        ceConfig.a("enabled", true);
        ceConfig.a("wanBaseUrl",  defaultValueStore.getString(context.getString(R.string.hdata_url_key), context.getString(R.string.hdata_url_default)));

        ceConfig.a("oauthUsername", defaultValueStore.getString(context.getString(R.string.hdata_oauth_user_key), context.getString(R.string.hdata_oauth_user_default)));
        ceConfig.a("oauthPassword", defaultValueStore.getString(context.getString(R.string.hdata_oauth_pass_key), context.getString(R.string.hdata_oauth_pass_default)));

        cfg.a("config", ceConfig);


        cfg.a("schema", new com.b.a.e());
    }

    private void addObservationUploadConfig() {
        SharedPreferences defaultValueStore= PreferenceManager.getDefaultSharedPreferences(context);

        com.b.a.e cxConfig = new com.b.a.e();

        cxConfig.a("enabled", store.isSendToWan());
        cxConfig.a("useEnteredUrls", !store.isUseCapabilityExchangeUrls());
        cxConfig.a("uploadUrl",  defaultValueStore.getString(context.getString(R.string.wan_url_key), context.getString(R.string.wan_url_default)));

        cxConfig.a("stsUrl", defaultValueStore.getString(context.getString(R.string.wan_sts_url_key), context.getString(R.string.wan_sts_url_default)));
        cxConfig.a("stsUser", defaultValueStore.getString(context.getString(R.string.wan_sts_account_key), context.getString(R.string.wan_sts_account_default)));
        cxConfig.a("stsPassword", defaultValueStore.getString(context.getString(R.string.wan_sts_pass_key), context.getString(R.string.wan_sts_pass_default)));
        cxConfig.a("stsClaim", defaultValueStore.getString(context.getString(R.string.wan_sts_claim_key), context.getString(R.string.wan_sts_claim_default)));
        cxConfig.a("samlToken", SamlTokenClient.getOverrideSamlToken());
        cxConfig.a("storedToken", SamlTokenClient.isUseOverrideToken());

        cfg.a("config", cxConfig);


        cfg.a("schema", new com.b.a.e());
    }

    /**
     * Returns the config/schema json object
     */
    public com.b.a.e getConfig() {
        return cfg;
    }
}
