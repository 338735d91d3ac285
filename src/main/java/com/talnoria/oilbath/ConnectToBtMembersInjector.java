/*
 * Sets the AppPreferences dependency on a ConnectToBTDevice from a Provider; create() is a static
 * factory over the constructor, and injectMembers() does the single field assignment.
 */
package com.talnoria.oilbath;

import dagger.MembersInjector;
import javax.inject.Provider;
import com.talnoria.ahd.material.model.AppPreferences;

public final class ConnectToBtMembersInjector implements MembersInjector<ConnectToBTDevice> {
    private final Provider<AppPreferences> appSettings;

    public ConnectToBtMembersInjector(Provider<AppPreferences> appSettingsProvider) {
        // With assertions off, a null provider passes this check and surfaces as a
        // NullPointerException at the first injection.
        assert appSettingsProvider != null;
        appSettings = appSettingsProvider;
    }

    public static MembersInjector<ConnectToBTDevice> create(Provider<AppPreferences> appSettingsProvider) {
        return new ConnectToBtMembersInjector(appSettingsProvider);
    }

    @Override
    public void injectMembers(ConnectToBTDevice instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // The AppPreferences value goes into the field named appComponent; get() is called again
            // on every injection.
            instance.appComponent = appSettings.get();
        }
    }
}
