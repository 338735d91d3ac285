/*
 * Supplies the TLS socket factory by passing the Application from its provider to
 * NetworkModule.provideSslSocketFactory. Each get call rebuilds it from the key and trust store
 * files, so a setup failure recurs on every call.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;

public final class SslSocketFactoryFactory implements Factory<SSLSocketFactory> {
  private final NetworkModule module;

  private final Provider<Application> applicationProvider;

  public SslSocketFactoryFactory(
      NetworkModule module,
      Provider<Application> applicationProvider) {  
    // Checked only when assertions are enabled; a null otherwise fails later in get.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public SSLSocketFactory get() {  
    // provideSslSocketFactory throws IllegalStateException when TLS setup fails, so a null
    // reaching this check is not expected.
    return Preconditions.checkNotNull(
        module.provideSslSocketFactory(
            applicationProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SSLSocketFactory> create(
      NetworkModule module,
      Provider<Application> applicationProvider) {  
    return new SslSocketFactoryFactory(
        module, applicationProvider);
  }
}
