/*
 * Injects MainActivity's preferences field from a SharedPreferences provider. injectMembers asks
 * the provider on every call and rejects a null activity with NullPointerException.
 */
package com.talnoria.ahd.material.controller;

import android.content.SharedPreferences;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {

   private final Provider<SharedPreferences> preferencesProvider;

   public MainActivityMembersInjector(Provider<SharedPreferences> preferencesProvider) {
      // Checked only when Java assertions are enabled.
      assert preferencesProvider != null;
      this.preferencesProvider = preferencesProvider;
   }

   public static MembersInjector<MainActivity> create(
         Provider<SharedPreferences> preferencesProvider) {
      return new MainActivityMembersInjector(preferencesProvider);
   }

   @Override
   public void injectMembers(MainActivity instance) {
      if (instance == null) {
         throw new NullPointerException("Cannot inject members into a null reference");
      }
      instance.preferences = preferencesProvider.get();
   }
}
