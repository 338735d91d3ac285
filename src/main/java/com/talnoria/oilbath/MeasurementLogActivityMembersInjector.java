/*
 * Dagger members injector that fills MeasurementLogActivity's settings field from an
 * AppPreferences provider; create() wraps a provider in a new injector.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.material.model.AppPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MeasurementLogActivityMembersInjector implements MembersInjector<MeasurementLogActivity> {
  private final Provider<AppPreferences> appComponentProvider;

  public MeasurementLogActivityMembersInjector(Provider<AppPreferences> appComponentProvider) {
    assert appComponentProvider != null;
    this.appComponentProvider = appComponentProvider;
  }

  public static MembersInjector<MeasurementLogActivity> create(Provider<AppPreferences> appComponentProvider) {
    return new MeasurementLogActivityMembersInjector(appComponentProvider);
  }

  @Override
  public void injectMembers(MeasurementLogActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on each injection, so whether activities share one instance depends on
    // the provider.
    instance.settings = appComponentProvider.get();
  }
}
