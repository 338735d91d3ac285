package com.talnoria.oilbath;

import com.talnoria.ahd.material.model.AppPreferences;

public final class ConnectToBtMembersInjector implements a.a_2<ConnectToBTDevice> {
    private final b.a.a_2<AppPreferences> appSettings;

    public ConnectToBtMembersInjector(b.a.a_2<AppPreferences> appSettingsProvider) {
        assert appSettingsProvider != null;
        appSettings = appSettingsProvider;
    }

    public static a.a_2<ConnectToBTDevice> create(b.a.a_2<AppPreferences> appSettingsProvider) {
        return new ConnectToBtMembersInjector(appSettingsProvider);
    }

    @Override
    public void a(ConnectToBTDevice instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // The AppPreferences value goes into the field named appComponent; b() is called again
            // on every injection.
            instance.appComponent = appSettings.b();
        }
    }
}
