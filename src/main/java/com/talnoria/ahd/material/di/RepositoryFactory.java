/*
 * Supplies a PersonResolver by handing the Application from its provider to
 * RepositoryModule.provideRepository, which returns a PatientInfoProvider. A new instance is built
 * on every get call, and a null result is rejected with a NullPointerException.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import com.talnoria.ahd.observation.PersonResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryFactory implements Factory<PersonResolver> {
  private final RepositoryModule repositoryModule;

  private final Provider<Application> applicationProvider;

  public RepositoryFactory(
      RepositoryModule repositoryModule, 
      Provider<Application> applicationProvider) {  
    // Checked only when assertions are enabled; a null otherwise shows up later in get.
    assert repositoryModule != null;
    this.repositoryModule = repositoryModule;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public PersonResolver get() {  
    return Preconditions.checkNotNull(
        repositoryModule.provideRepository(
            applicationProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PersonResolver> create(
      RepositoryModule repositoryModule, 
      Provider<Application> applicationProvider) {  
    return new RepositoryFactory(repositoryModule, applicationProvider);
  }
}
