/*
 * Provides the app's default SharedPreferences and wraps them, together with the Application, in
 * an AppPreferences settings object for SharedPreferencesFactory and SettingsFactory.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnoria.ahd.material.model.AppPreferences;

public class PreferencesModule {

    SharedPreferences provideSharedPreferences(Application context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    AppPreferences provideSettings(SharedPreferences prefs, Application context) {
        return new AppPreferences(prefs, context);
    }
}
