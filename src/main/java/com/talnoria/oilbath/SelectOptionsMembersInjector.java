/*
 * Gives SelectOptions its dependency: injectMembers writes the provider's AppPreferences into the
 * instance's settings field. create is a static factory for the same injector.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.material.model.AppPreferences;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class SelectOptionsMembersInjector implements MembersInjector<SelectOptions> {
  private final Provider<AppPreferences> provider;

  public SelectOptionsMembersInjector(Provider<AppPreferences> provider) {
    assert provider != null;
    this.provider = provider;
  }

  public static MembersInjector<SelectOptions> create(Provider<AppPreferences> provider) {
      return new SelectOptionsMembersInjector(provider);
  }

  @Override
  public void injectMembers(SelectOptions instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // provider.get runs on every injection, so each instance gets whatever the provider returns at
    // that moment.
    instance.settings = provider.get();
  }
}
