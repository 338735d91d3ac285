package com.talnoria.oilbath;

import android.content.SharedPreferences;

import com.talnoria.ahd.material.fhir.FhirUploader;
import com.talnoria.ahd.material.model.AppPreferences;

/**
 * Fills six fields of a BluetoothPanService. Field names differ on the two sides, e.g. dataStore
 * feeds soapSender and apsManager feeds dataManager, so follow the assignments in a() and not the
 * names.
 */
public final class PanServiceMembersInjector implements a.a_2<BluetoothPanService> {
    private final b.a.a_2<AppPreferences> appSettings;
    private final b.a.a_2<SharedPreferences> preferences;
    private final b.a.a_2<WanSenderThread> dataStore;
    private final b.a.a_2<HdataSender> transportModes;
    private final b.a.a_2<ApsManager> apsManager;
    private final b.a.a_2<FhirUploader> profileStore;

    public PanServiceMembersInjector(b.a.a_2<AppPreferences> appSettingsProvider,
                                     b.a.a_2<SharedPreferences> preferencesProvider,
                                     b.a.a_2<WanSenderThread> dataStoreProvider,
                                     b.a.a_2<HdataSender> transportModesProvider,
                                     b.a.a_2<ApsManager> apsManagerProvider,
                                     b.a.a_2<FhirUploader> profileStoreProvider) {
        // The asserts only run when assertions are enabled. Otherwise a null argument is stored,
        // and the failure appears later, when a() calls b() on it.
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

    public static a.a_2<BluetoothPanService> create(b.a.a_2<AppPreferences> appSettingsProvider,
                                                    b.a.a_2<SharedPreferences> preferencesProvider,
                                                    b.a.a_2<WanSenderThread> dataStoreProvider,
                                                    b.a.a_2<HdataSender> transportModesProvider,
                                                    b.a.a_2<ApsManager> apsManagerProvider,
                                                    b.a.a_2<FhirUploader> profileStoreProvider) {
        return new PanServiceMembersInjector(appSettingsProvider, preferencesProvider,
                dataStoreProvider, transportModesProvider, apsManagerProvider, profileStoreProvider);
    }

    @Override
    public void a(BluetoothPanService instance) {
        // A null instance is rejected before any b() call, so no field value is requested for it.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // b() is called once per field on every injection, and each field receives whatever
            // that object returns at that moment.
            instance.settings = appSettings.b();
            instance.preferences = preferences.b();
            instance.soapSender = dataStore.b();
            instance.hdataSender = transportModes.b();
            instance.dataManager = apsManager.b();
            instance.sessionExporter = profileStore.b();
        }
    }
}
