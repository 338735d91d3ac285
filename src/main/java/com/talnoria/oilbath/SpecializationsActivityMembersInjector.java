/*
 * Gives SpecializationsActivity its dependency: injectMembers puts the provider's AppPreferences
 * into the activity's settings field. create is a static factory that builds the same injector.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.material.model.AppPreferences;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class SpecializationsActivityMembersInjector implements MembersInjector<SpecializationsActivity> {
  private final Provider<AppPreferences> provider;

  public SpecializationsActivityMembersInjector(Provider<AppPreferences> provider) {
    assert provider != null;
    this.provider = provider;
  }

  public static MembersInjector<SpecializationsActivity> create(Provider<AppPreferences> provider) {
      return new SpecializationsActivityMembersInjector(provider);
  }

  @Override
  public void injectMembers(SpecializationsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // provider.get is called on each injection, so every activity gets what the provider returns
    // at that time.
    instance.settings = provider.get();
  }
}
