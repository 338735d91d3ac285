/*
 * Holds the Application given at construction so ApplicationFactory can hand it out as a
 * dependency.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;

public class AppModule {
    Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    Application getApplication() {
        return application;
    }
}
