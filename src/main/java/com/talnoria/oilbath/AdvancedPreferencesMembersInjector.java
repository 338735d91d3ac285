/*
 * Dagger members injector that sets the fragment's settings field from an AppPreferences provider,
 * calling get on each injectMembers. A null fragment throws NullPointerException, and a null
 * provider trips the constructor assertion only when assertions are enabled.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.material.model.AppPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdvancedPreferencesMembersInjector implements MembersInjector<AdvancedPreferencesFragment> {
  private final Provider<AppPreferences> delegate;

  public AdvancedPreferencesMembersInjector(Provider<AppPreferences> delegate) {
    assert delegate != null;
    this.delegate = delegate;
  }

  public static MembersInjector<AdvancedPreferencesFragment> create(
      Provider<AppPreferences> delegate) {
    return new AdvancedPreferencesMembersInjector(delegate);
  }

  @Override
  public void injectMembers(AdvancedPreferencesFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.settings = delegate.get();
  }
}
