/*
 * Builds a WanSenderThread by fetching the Application and AppPreferences from their providers and
 * passing them to NetworkModule.provideBackgroundTask. That method constructs and starts the
 * thread before returning it. A null result is rejected with a NullPointerException.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.oilbath.WanSenderThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BackgroundTaskFactory implements Factory<WanSenderThread> {
  private final NetworkModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<AppPreferences> settingsProvider;

  public BackgroundTaskFactory(
      NetworkModule module, 
      Provider<Application> applicationProvider,
      Provider<AppPreferences> settingsProvider) {  
    // These asserts are checked only when Java assertions are enabled; otherwise a null is stored
    // and fails later when get dereferences it.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public WanSenderThread get() {  
    // Nothing is cached here: each call creates and starts another WanSenderThread, so keeping a
    // single instance is up to whoever holds this factory.
    return Preconditions.checkNotNull(
        module.provideBackgroundTask(
            applicationProvider.get(), settingsProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WanSenderThread> create(
      NetworkModule module, 
      Provider<Application> applicationProvider,
      Provider<AppPreferences> settingsProvider) {  
    return new BackgroundTaskFactory(module, applicationProvider, settingsProvider);
  }
}
