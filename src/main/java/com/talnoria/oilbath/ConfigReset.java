package com.talnoria.oilbath;

import android.content.Context;
import android.preference.PreferenceManager;

import com.eclipsesource.json.JsonArray;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.devicefire.R;

/**
 * Stores the list of configurations that the manager rejects, as the settings hold it.
 */
class ConfigReset {
    private final Context context;

    ConfigReset(Context context) {
        this.context = context;
    }

    void save() {
        AppPreferences settings = new AppPreferences(PreferenceManager.getDefaultSharedPreferences(context), context);
        JsonArray rejected = new JsonArray();
        synchronized (settings.getRejectedConfigurations()) {
            for (Integer id : settings.getRejectedConfigurations()) {
                rejected.add(id);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.lni_pref_key_configurations_to_reject), rejected.toString()).commit();
    }
}
