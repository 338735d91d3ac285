/*
 * Supplies a ServerDiscovery through NetworkModule.provideStorage, taking the Application from its
 * provider each time. Every get call returns a new instance, and a null result fails with a
 * NullPointerException.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import com.talnoria.ahd.net.ServerDiscovery;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StorageFactory implements Factory<ServerDiscovery> {
  private final NetworkModule module;

  private final Provider<Application> applicationProvider;

  public StorageFactory(
      NetworkModule module,
      Provider<Application> applicationProvider) {  
    // Checked only when assertions are enabled; a null otherwise fails later in get.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ServerDiscovery get() {  
    return Preconditions.checkNotNull(
        module.provideStorage(
            applicationProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ServerDiscovery> create(
      NetworkModule module,
      Provider<Application> applicationProvider) {  
    return new StorageFactory(
        module, applicationProvider);
  }
}
