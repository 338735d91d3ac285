/*
 * Checks that ConfigurationDatabase keeps a configuration blob under an int id, returns null for
 * an id never saved, keeps the data across close and a new instance, and that clearConfigurations
 * removes it.
 */
package com.talnoria.oilbath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored agent configurations: saved, loaded by hash and cleared. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationDatabaseTest {
    @Test
    public void configurationIsSavedLoadedAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationDatabase db = new ConfigurationDatabase(app);
        byte[] blob = {0x40, 0x00, 0x01, 0x02};
        db.saveConfiguration(0x4000, blob);
        assertArrayEquals(blob, db.loadConfiguration(0x4000));
        assertNull(db.loadConfiguration(0x4001));

        db.close();
        // A fresh instance still finds the blob, so the data lives in storage rather than in the
        // object.
        assertArrayEquals(blob, new ConfigurationDatabase(app).loadConfiguration(0x4000));

        db.clearConfigurations();
        assertNull(db.loadConfiguration(0x4000));
    }
}
