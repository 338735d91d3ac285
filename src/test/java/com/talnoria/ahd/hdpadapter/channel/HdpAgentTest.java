/*
 * Drives a BloodPressureAgent's reading through an emulated HDP channel into the running app and
 * on to the StandInServer. The HealthProfile shadow stores each sink registration by data type and
 * keeps the app's callback, so the test can wait for the registration and then raise channel
 * events itself. channel() gives the app a descriptor whose first use reads the agent's output
 * pipe and whose later uses write to the agent's input pipe. The shadow state is static, so
 * connected is set before the connect event and cleared after the disconnect.
 */
package com.talnoria.ahd.hdpadapter.channel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelFileDescriptor;

import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.material.controller.PatientJourneyTest;
import com.talnoria.oilbath.ServiceDeliveryTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import device.BloodPressureAgent;
import server.StandInServer;

/**
 * Readings over Bluetooth HDP. Android 15 keeps BluetoothHealth only as a dead stub, so the radio hands
 * out the profile and the shadows here answer registration and channel state the way Android 9
 * did; two named pipes stand in for the channel's file descriptor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HdpAgentTest.HealthProfile.class, HdpAgentTest.HealthConfiguration.class})
public class HdpAgentTest {
    /** A registration, with the data type it was made for. */
    @Implements(BluetoothHealthAppConfiguration.class)
    public static class HealthConfiguration {
        /**
         * Set by registerSinkAppConfiguration right after the object is built, because the
         * reflective constructor call cannot take the type.
         */
        int dataType;

        @Implementation
        protected int getDataType() {
            return dataType;
        }
    }

    /** The health profile: sink registrations succeed, and a channel is connected while it is open. */
    @Implements(BluetoothHealth.class)
    public static class HealthProfile {
        /**
         * Keyed by data type, so a second registration of the same type replaces the first. It is
         * concurrent because the test polls it while the app may register from another thread.
         */
        static final Map<Integer, BluetoothHealthAppConfiguration> registered = new ConcurrentHashMap<>();
        /**
         * The callback from the latest registration. Unregistering and the test's channel events
         * both go to it, so it must be set before either one runs.
         */
        static BluetoothHealthCallback callback;
        static BluetoothDevice connected;

        @Implementation
        protected boolean registerSinkAppConfiguration(String name, int dataType, BluetoothHealthCallback callback) {
            // Builds the configuration through its non-public constructor, then stores the data
            // type in its shadow so that getDataType reports it.
            BluetoothHealthAppConfiguration configuration = ReflectionHelpers.callConstructor(BluetoothHealthAppConfiguration.class);
            ((HealthConfiguration) Shadow.extract(configuration)).dataType = dataType;
            registered.put(dataType, configuration);
            HealthProfile.callback = callback;
            // Reports success synchronously, before returning true, so the app sees its
            // registration finish inside its own call.
            callback.onHealthAppConfigurationStatusChange(configuration, BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS);
            return true;
        }

        @Implementation
        protected boolean unregisterAppConfiguration(BluetoothHealthAppConfiguration configuration) {
            // Removes the entry whose value is this configuration and leaves the other data types
            // registered.
            registered.values().remove(configuration);
            callback.onHealthAppConfigurationStatusChange(configuration, BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS);
            return true;
        }

        @Implementation
        protected int getConnectionState(BluetoothDevice device) {
            // Calls equals on the argument, so a null device throws. Any device other than
            // connected counts as disconnected.
            return device.equals(connected) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        }

        @Implementation
        protected List<BluetoothDevice> getConnectedDevices() {
            return connected == null ? Collections.emptyList() : Collections.singletonList(connected);
        }
    }

    /**
     * The channel's descriptor: the app reads the agent's pipe through the first descriptor it
     * takes, and each later one writes to the agent's pipe (the app closes each after one APDU).
     */
    static ParcelFileDescriptor channel(File toManager, File toAgent) throws IOException {
        // The wrapped descriptor only gives ParcelFileDescriptor a real file to hold. The app's
        // reads and writes go to the pipes opened below.
        File placeholder = File.createTempFile("hdp", ".fd");
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE)) {
            private boolean readerTaken;

            @Override
            public FileDescriptor getFileDescriptor() {
                try {
                    // Example: the first call opens to-manager, which the app reads from. The
                    // second and third calls each open a new RandomAccessFile on to-agent.
                    File pipe = readerTaken ? toAgent : toManager;
                    readerTaken = true;
                    return new RandomAccessFile(pipe, "rw").getFD();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private StandInServer server;

    @After
    public void stop() {
        // Destroys the service that firstPatient started before stopping the server it uploads to.
        new PatientJourneyTest().stopService();
        server.stop();
    }

    @Test
    public void hdpAgentAssociatesReportsAndReleases() throws Exception {
        server = ServiceDeliveryTest.startServer();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
        // The HEALTH profile proxy is a real BluetoothHealth from its hidden constructor, so the
        // HealthProfile shadow answers its calls.
        shadowOf(BluetoothUtil.getAdapter()).setProfileProxy(BluetoothProfile.HEALTH,
                ReflectionHelpers.callConstructor(BluetoothHealth.class));
        PatientJourneyTest.firstPatient();
        // Polls up to 100 times at 50 ms, about five seconds, and stops as soon as the app's
        // registration for 0x1007 appears.
        for (int i = 0; i < 100 && !HealthProfile.registered.containsKey(0x1007); i++) {
            Thread.sleep(50);
        }

        File toManager = new File(RuntimeEnvironment.getApplication().getCacheDir(), "to-manager");
        File toAgent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "to-agent");
        // waitFor makes sure both named pipes exist before either one is opened.
        new ProcessBuilder("mkfifo", toManager.getPath(), toAgent.getPath()).start().waitFor();
        RandomAccessFile agentOut = new RandomAccessFile(toManager, "rw");
        RandomAccessFile agentIn = new RandomAccessFile(toAgent, "rw");
        // The agent writes into to-manager and reads from to-agent, mirroring the descriptors that
        // channel() hands the app.
        BloodPressureAgent agent = new BloodPressureAgent(new FileInputStream(agentIn.getFD()), new FileOutputStream(agentOut.getFD()));

        // Set before the event, so getConnectionState and getConnectedDevices already report the
        // device while the app handles the connect.
        HealthProfile.connected = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:AA");
        HealthProfile.callback.onHealthChannelStateChange(HealthProfile.registered.get(0x1007), HealthProfile.connected,
                BluetoothHealth.STATE_CHANNEL_DISCONNECTED, BluetoothHealth.STATE_CHANNEL_CONNECTED, channel(toManager, toAgent), 1);
        agent.measure();
        agent.release();
        // The disconnect event carries no descriptor. connected is cleared only afterwards, so the
        // app still sees the device while it handles the event.
        HealthProfile.callback.onHealthChannelStateChange(HealthProfile.registered.get(0x1007), HealthProfile.connected,
                BluetoothHealth.STATE_CHANNEL_CONNECTED, BluetoothHealth.STATE_CHANNEL_DISCONNECTED, null, 1);
        HealthProfile.connected = null;

        // Waits until the StandInServer has collected uploaded documents, then looks for the
        // agent's value in the first one.
        ServiceDeliveryTest.await(server.hdataDocuments);
        assertTrue(server.hdataDocuments.get(0).contains("1122334455667788"));
    }
}
