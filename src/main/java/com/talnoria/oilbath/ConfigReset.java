package com.talnoria.oilbath;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talnoria.ahd.material.model.AppPreferences;

/**
 * Stores the list of configurations that the manager rejects, as the settings hold it.
 */
class ConfigReset {
    private final Context context;

    ConfigReset(Context context) {
        this.context = context;
    }

    void save() {
        new AppPreferences(PreferenceManager.getDefaultSharedPreferences(context), context).saveRejectedConfigurations();
    }
}
