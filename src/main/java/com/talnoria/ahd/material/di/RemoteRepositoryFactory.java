/*
 * Builds a FhirUploader by pulling settings, an OAuthTokenClient, an SSLSocketFactory and the
 * Application from their providers and passing them to NetworkModule.provideRemoteRepository. Each
 * get call constructs a new uploader, and a null result fails with a NullPointerException carrying
 * the message.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.material.fhir.FhirUploader;
import com.talnoria.ahd.net.OAuthTokenClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;

public final class RemoteRepositoryFactory implements Factory<FhirUploader> {
  private final NetworkModule module;

  private final Provider<AppPreferences> settingsProvider;

  private final Provider<OAuthTokenClient> eventBusProvider;

  private final Provider<SSLSocketFactory> sslSocketFactoryProvider;

  private final Provider<Application> applicationProvider;

  public RemoteRepositoryFactory(
      NetworkModule module, 
      Provider<AppPreferences> settingsProvider, 
      Provider<OAuthTokenClient> eventBusProvider, 
      Provider<SSLSocketFactory> sslSocketFactoryProvider,
      Provider<Application> applicationProvider) {  
    // These asserts run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails later when get dereferences it.
    assert module != null;
    this.module = module;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert sslSocketFactoryProvider != null;
    this.sslSocketFactoryProvider = sslSocketFactoryProvider;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public FhirUploader get() {  
    // Providers are read left to right before the uploader is built; if the SSLSocketFactory
    // provider is SslSocketFactoryFactory, a TLS setup failure surfaces here as an
    // IllegalStateException and no uploader is created.
    return Preconditions.checkNotNull(
        module.provideRemoteRepository(
            settingsProvider.get(), eventBusProvider.get(), sslSocketFactoryProvider.get(), 
            applicationProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FhirUploader> create(
      NetworkModule module, 
      Provider<AppPreferences> settingsProvider, 
      Provider<OAuthTokenClient> eventBusProvider, 
      Provider<SSLSocketFactory> sslSocketFactoryProvider,
      Provider<Application> applicationProvider) {  
    return new RemoteRepositoryFactory(
        module, settingsProvider, eventBusProvider, sslSocketFactoryProvider, applicationProvider);
  }
}
