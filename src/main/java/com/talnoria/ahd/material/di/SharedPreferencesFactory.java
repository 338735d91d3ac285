/*
 * Supplies the application's default SharedPreferences by passing the Application from its
 * provider to PreferencesModule.provideSharedPreferences. A null from the module fails with a
 * NullPointerException carrying the message.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesFactory implements Factory<SharedPreferences> {
  private final PreferencesModule module;

  private final Provider<Application> applicationProvider;

  public SharedPreferencesFactory(
      PreferencesModule module,
      Provider<Application> applicationProvider) {  
    // Checked only when assertions are enabled; otherwise a null is caught later in get.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public SharedPreferences get() {  
    return Preconditions.checkNotNull(
        module.provideSharedPreferences(
            applicationProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferences> create(
      PreferencesModule module,
      Provider<Application> applicationProvider) {  
    return new SharedPreferencesFactory(
        module, applicationProvider);
  }
}
