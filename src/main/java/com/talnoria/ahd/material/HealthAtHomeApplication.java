package com.talnoria.ahd.material;

import android.app.Application;

import com.talnoria.ahd.material.component.MaterialComponent;
import com.talnoria.ahd.material.component.MaterialComponentImpl;
import com.talnoria.ahd.material.di.AppModule;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: it opens the patient database and holds the component that injects the
 * activities, fragments and the service.
 */
public class HealthAtHomeApplication extends Application {
    private MaterialComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("health_at_home.realm").build());
        appComponent = MaterialComponentImpl.builder().appModule(new AppModule(this)).build();
    }

    public MaterialComponent getAppComponent() {
        return appComponent;
    }
}
