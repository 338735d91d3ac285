/*
 * Builds an ApsManager via NetworkModule.provideSyncService from the Application, ServerDiscovery,
 * OAuthTokenClient, HdataSender and AppPreferences its five providers yield. That method starts
 * the manager's sender before returning it. Each get call creates and starts a new manager and
 * also asks the HdataSender provider for a worker. If that provider is SyncWorkerFactory, another
 * worker is started as well.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.OAuthTokenClient;
import com.talnoria.ahd.net.ServerDiscovery;
import com.talnoria.oilbath.ApsManager;
import com.talnoria.oilbath.HdataSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SyncServiceFactory implements Factory<ApsManager> {
  private final NetworkModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<ServerDiscovery> storageProvider;

  private final Provider<OAuthTokenClient> eventBusProvider;

  /**
   * Whatever this provider returns decides whether managers share one worker or each get a newly
   * started one.
   */
  private final Provider<HdataSender> syncWorkerProvider;

  private final Provider<AppPreferences> settingsProvider;

  public SyncServiceFactory(
      NetworkModule module, 
      Provider<Application> applicationProvider, 
      Provider<ServerDiscovery> storageProvider, 
      Provider<OAuthTokenClient> eventBusProvider, 
      Provider<HdataSender> syncWorkerProvider,
      Provider<AppPreferences> settingsProvider) {  
    // Checked only when assertions are enabled; otherwise a null provider is stored and fails
    // later in get.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert storageProvider != null;
    this.storageProvider = storageProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert syncWorkerProvider != null;
    this.syncWorkerProvider = syncWorkerProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ApsManager get() {  
    // Arguments are fetched left to right before provideSyncService runs, so an exception from any
    // provider aborts before a manager exists or is started.
    return Preconditions.checkNotNull(
        module.provideSyncService(
            applicationProvider.get(), storageProvider.get(), eventBusProvider.get(), 
            syncWorkerProvider.get(), settingsProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ApsManager> create(
      NetworkModule module, 
      Provider<Application> applicationProvider, 
      Provider<ServerDiscovery> storageProvider, 
      Provider<OAuthTokenClient> eventBusProvider, 
      Provider<HdataSender> syncWorkerProvider,
      Provider<AppPreferences> settingsProvider) {  
    return new SyncServiceFactory(
        module, applicationProvider, storageProvider, eventBusProvider, syncWorkerProvider, 
        settingsProvider);
  }
}
