/*
 * Picks PatientInfoProvider, built from the Application context, as the PersonResolver that
 * RepositoryFactory hands out.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

import com.talnoria.ahd.material.model.RealmHelper.PatientInfoProvider;
import com.talnoria.ahd.observation.PersonResolver;

public class RepositoryModule {
    PersonResolver provideRepository(Application context) {
        return new PatientInfoProvider(context);
    }

}
