/*
 * Supplies a new OAuthTokenClient from NetworkModule.provideEventBus on every get call, with no
 * other dependencies; a null result fails with a NullPointerException.
 */
package com.talnoria.ahd.material.di;

import com.talnoria.ahd.net.OAuthTokenClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventBusFactory implements Factory<OAuthTokenClient> {
  private final NetworkModule module;

  public EventBusFactory(NetworkModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public OAuthTokenClient get() {  
    return Preconditions.checkNotNull(
        module.provideEventBus(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OAuthTokenClient> create(NetworkModule module) {  
    return new EventBusFactory(module);
  }
}
