/*
 * Fills six dependency fields of a BluetoothPanService, each from its own Provider held since
 * construction. create() is a static factory over the constructor; injectMembers() checks the
 * target, then reads each provider in a fixed order and assigns the result. Several providers go
 * into fields with other names: WanSenderThread into soapSender, ApsManager into dataManager and
 * FhirUploader into sessionExporter.
 */
package com.talnoria.oilbath;

import dagger.MembersInjector;
import javax.inject.Provider;
import android.content.SharedPreferences;

import com.talnoria.ahd.material.fhir.FhirUploader;
import com.talnoria.ahd.material.model.AppPreferences;

public final class PanServiceMembersInjector implements MembersInjector<BluetoothPanService> {
    private final Provider<AppPreferences> appSettings;
    /**
     * Provides the SharedPreferences instance assigned to the service's preferences field.
     */
    private final Provider<SharedPreferences> preferences;
    /**
     * Provides the WanSenderThread that injectMembers assigns to soapSender.
     */
    private final Provider<WanSenderThread> dataStore;
    private final Provider<HdataSender> transportModes;
    /**
     * Provides the ApsManager assigned to the field dataManager.
     */
    private final Provider<ApsManager> apsManager;
    /**
     * Provides the FhirUploader assigned to the field sessionExporter.
     */
    private final Provider<FhirUploader> profileStore;

    public PanServiceMembersInjector(Provider<AppPreferences> appSettingsProvider,
                                     Provider<SharedPreferences> preferencesProvider,
                                     Provider<WanSenderThread> dataStoreProvider,
                                     Provider<HdataSender> transportModesProvider,
                                     Provider<ApsManager> apsManagerProvider,
                                     Provider<FhirUploader> profileStoreProvider) {
        // The asserts only run when assertions are enabled. Otherwise a null argument is stored,
        // and the failure appears later, when a() calls get() on it.
        assert appSettingsProvider != null;
        appSettings = appSettingsProvider;
        assert preferencesProvider != null;
        preferences = preferencesProvider;
        assert dataStoreProvider != null;
        dataStore = dataStoreProvider;
        assert transportModesProvider != null;
        transportModes = transportModesProvider;
        assert apsManagerProvider != null;
        apsManager = apsManagerProvider;
        assert profileStoreProvider != null;
        profileStore = profileStoreProvider;
    }

    /**
     * Returns a new injector on each call; the arguments map one to one onto the constructor
     * parameters in the same order.
     */
    public static MembersInjector<BluetoothPanService> create(Provider<AppPreferences> appSettingsProvider,
                                                    Provider<SharedPreferences> preferencesProvider,
                                                    Provider<WanSenderThread> dataStoreProvider,
                                                    Provider<HdataSender> transportModesProvider,
                                                    Provider<ApsManager> apsManagerProvider,
                                                    Provider<FhirUploader> profileStoreProvider) {
        return new PanServiceMembersInjector(appSettingsProvider, preferencesProvider,
                dataStoreProvider, transportModesProvider, apsManagerProvider, profileStoreProvider);
    }

    @Override
    public void injectMembers(BluetoothPanService instance) {
        // A null instance is rejected before any get() call, so no field value is requested for it.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // get() is called once per field on every injection, and each field receives whatever
            // that object returns at that moment.
            instance.settings = appSettings.get();
            // The fields are set one after another: if a get() throws, fields assigned above keep
            // their new values and the ones below keep whatever they held.
            instance.preferences = preferences.get();
            instance.soapSender = dataStore.get();
            instance.hdataSender = transportModes.get();
            instance.dataManager = apsManager.get();
            instance.sessionExporter = profileStore.get();
        }
    }
}
