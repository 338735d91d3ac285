/*
 * Builds AppPreferences via PreferencesModule.provideSettings from the SharedPreferences and
 * Application that its two providers yield. Nothing is cached, so every get call wraps the
 * preferences in a fresh AppPreferences.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;
import android.content.SharedPreferences;

import com.talnoria.ahd.material.model.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SettingsFactory implements Factory<AppPreferences> {
  private final PreferencesModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<Application> applicationProvider;

  public SettingsFactory(
      PreferencesModule module, 
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Application> applicationProvider) {  
    // Checked only when assertions are enabled; a null otherwise fails later in get.
    assert module != null;
    this.module = module;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AppPreferences get() {  
    // The SharedPreferences provider is queried before the Application provider; with
    // SharedPreferencesFactory behind it, this yields the default preferences from
    // PreferenceManager.
    return Preconditions.checkNotNull(
        module.provideSettings(
            sharedPreferencesProvider.get(), applicationProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppPreferences> create(
      PreferencesModule module, 
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Application> applicationProvider) {  
    return new SettingsFactory(
        module, sharedPreferencesProvider, applicationProvider);
  }
}
