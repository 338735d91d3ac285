/*
 * Fills a ManualEntryFragment's two injected fields. create wraps an AppPreferences provider and a
 * PersonResolver provider, and injectMembers takes one value from each on every call, assigning
 * sessionStore and pcdSender directly. That direct assignment is why those fields are not private.
 */
package com.talnoria.ahd.material.controller;

import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.observation.PersonResolver;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ManualEntryFragment_MembersInjector
    implements MembersInjector<ManualEntryFragment> {
  private final Provider<AppPreferences> repositoryProvider;

  private final Provider<PersonResolver> pcdSenderProvider;

  public ManualEntryFragment_MembersInjector(
      Provider<AppPreferences> repositoryProvider, Provider<PersonResolver> pcdSenderProvider) {
    // These asserts only run when Java assertions are enabled.
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
    assert pcdSenderProvider != null;
    this.pcdSenderProvider = pcdSenderProvider;
  }

  public static MembersInjector<ManualEntryFragment> create(
      Provider<AppPreferences> repositoryProvider, Provider<PersonResolver> pcdSenderProvider) {
    return new ManualEntryFragment_MembersInjector(repositoryProvider, pcdSenderProvider);
  }

  @Override
  public void injectMembers(ManualEntryFragment instance) {
    // A null target fails at once with this message instead of at the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.sessionStore = repositoryProvider.get();
    instance.pcdSender = pcdSenderProvider.get();
  }
}
