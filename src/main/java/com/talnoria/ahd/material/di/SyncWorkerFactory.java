/*
 * Builds an HdataSender from the Application, OAuthTokenClient, ServerDiscovery and AppPreferences
 * its providers yield, via NetworkModule.provideSyncWorker. That method starts the worker before
 * returning it. No instance is cached, so every get call starts another worker.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.OAuthTokenClient;
import com.talnoria.ahd.net.ServerDiscovery;
import com.talnoria.oilbath.HdataSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SyncWorkerFactory implements Factory<HdataSender> {
  private final NetworkModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<OAuthTokenClient> eventBusProvider;

  private final Provider<ServerDiscovery> storageProvider;

  private final Provider<AppPreferences> settingsProvider;

  public SyncWorkerFactory(
      NetworkModule module, 
      Provider<Application> applicationProvider, 
      Provider<OAuthTokenClient> eventBusProvider, 
      Provider<ServerDiscovery> storageProvider,
      Provider<AppPreferences> settingsProvider) {  
    // Checked only when assertions are enabled; a null otherwise fails later in get.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert storageProvider != null;
    this.storageProvider = storageProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public HdataSender get() {  
    // Values follow provideSyncWorker's parameter order, with the token client before discovery.
    // This is the reverse of provideSyncService's storage-first order, so keep each factory
    // matched to its own module method when editing.
    return Preconditions.checkNotNull(
        module.provideSyncWorker(
            applicationProvider.get(), eventBusProvider.get(), storageProvider.get(), 
            settingsProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HdataSender> create(
      NetworkModule module, 
      Provider<Application> applicationProvider, 
      Provider<OAuthTokenClient> eventBusProvider, 
      Provider<ServerDiscovery> storageProvider,
      Provider<AppPreferences> settingsProvider) {  
    return new SyncWorkerFactory(
        module, applicationProvider, eventBusProvider, storageProvider, settingsProvider);
  }
}
