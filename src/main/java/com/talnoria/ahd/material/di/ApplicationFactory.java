/*
 * Supplies the Application held by an AppModule on each get call. If the module holds null, it
 * fails with a NullPointerException carrying the given message.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationFactory implements Factory<Application> {
  private final AppModule module;

  public ApplicationFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Application get() {  
    return Preconditions.checkNotNull(
        module.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(AppModule module) {  
    return new ApplicationFactory(module);
  }
}
