/*
 * Tests the app's Bluetooth LE device handling end to end on Robolectric's Bluetooth shadows.
 * Helpers build fake devices from GATT services. A device-information service with a system id
 * comes with every device, and a connection interceptor installs the services on each GATT
 * connection the app opens. Each test starts the server and the first patient, connects a device
 * through BtleConnectionManager or the scan screen, pushes characteristic values through the GATT
 * callback and disconnects. It then waits for the documents the server received and checks what
 * Realm and the main screen show. The server field is set by startWithBluetoothLe and stopped in
 * stop after each test.
 */
package com.talnoria.ahd.hdpadapter.btle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.material.controller.MainActivity;
import com.talnoria.ahd.material.model.Observation2;
import io.realm.Realm;
import com.talnoria.ahd.material.controller.PatientJourneyTest;
import com.talnoria.devicefire.R;
import com.talnoria.oilbath.ServiceDeliveryTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import server.StandInServer;

/** A Bluetooth LE blood pressure cuff, played on Robolectric's GATT shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtleCuffTest.CuffGatt.class)
public class BtleCuffTest {
    /** The cuff's side of a read: it answers with the characteristic's value. */
    @Implements(BluetoothGatt.class)
    public static class CuffGatt extends ShadowBluetoothGatt {
        /**
         * The real BluetoothGatt behind this shadow, passed back to the app's callback as the gatt
         * it read from.
         */
        @RealObject BluetoothGatt gatt;

        /**
         * Answers every read at once, on the calling thread, with the characteristic's current
         * value and GATT_SUCCESS. That is why tests set a value before connecting, as for the
         * system id, CGM status or clock.
         */
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            return true;
        }
    }

    /**
     * Set by startWithBluetoothLe and stopped in stop, so every test must call
     * startWithBluetoothLe first.
     */
    private StandInServer server;

    /**
     * Places a 16-bit id into the Bluetooth base UUID; for example, 0x2A35 gives
     * 00002a35-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * An indicating characteristic with a writable 0x2902 client configuration descriptor. connect
     * polls that descriptor to tell when the app has enabled indications.
     */
    static BluetoothGattCharacteristic indicated(int uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid16(uuid),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** A device with device information (its system id) and one measurement service. */
    static BluetoothDevice device(String address, String name, int service, BluetoothGattCharacteristic... measurements) {
        // Collects the measurement characteristics into one primary service under the given 16-bit
        // UUID.
        BluetoothGattService measuring = new BluetoothGattService(uuid16(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic measurement : measurements) {
            measuring.addCharacteristic(measurement);
        }
        return device(address, name, measuring);
    }

    /** A device with device information (its system id and the given values) and the measurement service. */
    static BluetoothDevice device(String address, String name, BluetoothGattService measuring, BluetoothGattCharacteristic... information) {
        // Every device gets a device information service (0x180A) with a readable system id
        // (0x2A23), plus any extra characteristics, such as the serial number in the Kraken test.
        BluetoothGattService deviceInformation = new BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic systemId = new BluetoothGattCharacteristic(uuid16(0x2A23),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The last system id byte is the low byte of the service UUID's top 32 bits. For 0x1808,
        // the most significant bits are 0x0000180800001000; shifting right by 32 gives 0x1808, and
        // the cast keeps 0x08. Devices with different services thus get different system ids.
        systemId.setValue(new byte[] {0x55, 0x44, 0x33, (byte) 0xFE, (byte) 0xFF, 0x22, 0x11, (byte) (measuring.getUuid().getMostSignificantBits() >>> 32)});
        deviceInformation.addCharacteristic(systemId);
        for (BluetoothGattCharacteristic value : information) {
            deviceInformation.addCharacteristic(value);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Runs on every GATT connection the app opens. It installs both services and allows
        // notifications on each measurement characteristic.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(deviceInformation);
            shadowOf(gatt).addDiscoverableService(measuring);
            for (BluetoothGattCharacteristic measurement : measuring.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(measurement);
            }
        });
        return device;
    }

    /** Connects the device once the app has asked for it, sends one value and disconnects. */
    static void measure(BluetoothDevice device, BluetoothGattCharacteristic measurement, int... value) throws Exception {
        // Connects first, so that send finds a GATT, then sends the value and finally disconnects,
        // which some flows use to send their data on.
        connect(device, measurement);
        send(device, measurement, value);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Connects the device and waits until the app has enabled the last characteristic it enables. */
    static void connect(BluetoothDevice device, BluetoothGattCharacteristic last) throws InterruptedException {
        // Waits at most 200 × 50 ms = 10 s for the descriptor value to appear. A timeout ends the
        // loop without failing; the test's later checks catch that case.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        for (int i = 0; i < 200 && last.getDescriptor(uuid16(0x2902)).getValue() == null; i++) {
            Thread.sleep(50);
        }
    }

    static void send(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int... value) {
        // Uses the first GATT the app opened for this device, so the device must already be
        // connected.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            // Each int is narrowed to its low byte, so 0xE9 becomes the byte 0xE9 (-23 as a Java
            // byte).
            bytes[i] = (byte) value[i];
        }
        characteristic.setValue(bytes);
        // Delivers the change directly to the app's callback, as an incoming notification or
        // indication.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** Starts the servers, gives the phone Bluetooth LE and sets up the first patient. */
    private MainActivity startWithBluetoothLe() throws Exception {
        // The server must be running before the patient journey starts, and stop depends on this
        // field being set.
        server = ServiceDeliveryTest.startServer();
        // Sets the Bluetooth LE system feature on the package manager before firstPatient runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return PatientJourneyTest.firstPatient();
    }

    @Test
    public void glucoseRecordsComeOverRecordAccessAndAMalformedValueIsRefused() throws Exception {
        startWithBluetoothLe();

        BluetoothGattCharacteristic glucose = indicated(0x2A18);
        BluetoothGattCharacteristic context = indicated(0x2A34);
        BluetoothGattCharacteristic recordAccess = indicated(0x2A52);
        // The meter exposes glucose measurement, glucose context and record access on the 0x1808
        // service.
        BluetoothDevice meter = device("00:11:22:33:44:99", "Glucose meter", 0x1808, glucose, context, recordAccess);
        BtleConnectionManager.instance.connect2(meter, false);
        // Waits for the app to enable the record access characteristic.
        connect(meter, recordAccess);
        // record 1: 95 mg/dL (95 x 10^-5 kg/L), capillary whole blood from a finger, at 2025-03-14 10:30:00
        // with a time offset of 5 minutes
        send(meter, glucose, 0x13, 0x01, 0x00, 0xE9, 0x07, 3, 14, 10, 30, 0, 0x05, 0x00, 0x5F, 0xB0, 0x11);
        // its context: taken before a meal
        send(meter, context, 0x02, 0x01, 0x00, 0x01);
        // a record cut short
        send(meter, glucose, 0x02, 0x02);
        // all records reported
        send(meter, recordAccess, 0x06, 0x00, 0x01, 0x01);
        shadowOf(meter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        ServiceDeliveryTest.await(server.hdataDocuments);
        String sent = server.hdataDocuments.get(0);
        // 10:30:00 plus the 5-minute offset gives 10:35:00, which is the time the document must
        // carry.
        assertTrue(sent, sent.contains("|||20250314103500"));
        String shown = shown();
        assertTrue(shown, shown.contains("Glucose whole blood: 95 mg/㎗"));
        assertTrue(shown, shown.contains("Glucose meal time: Pre meal"));
        // The record appears once: its first and last positions match. The cut-short record
        // therefore added no second glucose entry.
        assertEquals(shown, shown.indexOf("Glucose whole blood"), shown.lastIndexOf("Glucose whole blood"));
    }

    /** A continuous glucose monitor's reading, timed from its session start, shows on the main screen and is sent on. */
    @Test
    public void cgmReadingIsShownAndDelivered() throws Exception {
        MainActivity main = startWithBluetoothLe();

        BluetoothGattCharacteristic measurement = indicated(0x2AA7);
        BluetoothGattCharacteristic status = indicated(0x2AA9);
        // Five zero bytes of status, which the GATT shadow returns whenever the app reads it.
        status.setValue(new byte[5]);
        BluetoothGattCharacteristic start = indicated(0x2AAA);
        // session started 2025-03-14 10:00:00, UTC, no daylight saving
        start.setValue(new byte[] {(byte) 0xE9, 0x07, 3, 14, 10, 0, 0, 0, 0});
        BluetoothGattCharacteristic recordAccess = indicated(0x2A52);
        BluetoothDevice monitor = device("00:11:22:33:44:AA", "CGM", 0x181F, measurement, status, start, recordAccess);
        BtleConnectionManager.instance.connect2(monitor, false);
        // 110 mg/dL, 15 minutes into the session
        measure(monitor, measurement, 6, 0x00, 0x6E, 0x00, 0x0F, 0x00);

        ServiceDeliveryTest.await(server.hdataDocuments);
        // 10:00:00 session start plus 15 minutes gives the 20250314101500 time in the document.
        assertTrue(server.hdataDocuments.get(0).contains("160212^MDC_CONC_GLU_ISF^MDC|1.0.0.4|110|264274^MDC_DIM_MILLI_G_PER_DL^MDC|||||R|||20250314101500"));
        assertTrue(shown().contains("Glucose interstitial fluid (ISF): 110 mg/㎗"));
        // Runs pending main-thread work so that the list shows the new card before it is counted.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(R.id.recycler_view_container)).getChildAt(0);
        assertEquals(1, list.getChildCount());
    }

    /** A Kraken medication manager's stored blocks carry their times, on their cards too, and are sent on at disconnect. */
    @Test
    public void krakenBlocksAreTimedAndSent() throws Exception {
        MainActivity main = startWithBluetoothLe();

        // The service takes its UUID from kraken id 0, and the clock (id 1), block (id 4) and
        // write (id 2) characteristics are added to it.
        BluetoothGattService service = new BluetoothGattService(kraken(0, 0).getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic clock = kraken(1, BluetoothGattCharacteristic.PROPERTY_READ);
        // 2025-03-14 10:30:00, a Friday
        clock.setValue(new byte[] {(byte) 0xE9, 0x07, 3, 14, 10, 30, 0, 5, 0, 0});
        service.addCharacteristic(clock);
        BluetoothGattCharacteristic block = kraken(4, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // Only the block characteristic gets a client configuration descriptor, so connect waits
        // on it.
        block.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(block);
        service.addCharacteristic(kraken(2, BluetoothGattCharacteristic.PROPERTY_WRITE));
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(uuid16(0x2A25),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        serial.setValue("KR-0001".getBytes());
        // The second device overload adds the serial number to device information, next to the
        // system id.
        BluetoothDevice manager = device("00:11:22:33:44:BB", "Kraken", service, serial);
        BtleConnectionManager.instance.connect2(manager, false);
        connect(manager, block);
        // two doses: 1 at 1741948200 s (2025-03-14 10:30:00 UTC), 2 an hour later
        byte[] doses = {0x28, 0x05, (byte) 0xD4, 0x67, 1, 0, 0, 0, 0x38, 0x13, (byte) 0xD4, 0x67, 2, 0, 0, 0};
        // The key is the first 16 bytes of the SHA-256 digest of the serial "KR-0001". ECB without
        // padding needs whole 16-byte blocks, and the two 8-byte dose records fill exactly one
        // block.
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.util.Arrays.copyOf(
                java.security.MessageDigest.getInstance("SHA-256").digest("KR-0001".getBytes()), 16), "AES"));
        block.setValue(aes.doFinal(doses));
        BluetoothGatt gatt = shadowOf(manager).getBluetoothGatts().get(0);
        // The block is delivered as a notification on the device's first GATT, without going
        // through send.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, block);
        shadowOf(manager).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        ServiceDeliveryTest.await(server.hdataDocuments);
        // The document must have one entry per dose, at 10:30 and 11:30, matching the two dose
        // times.
        assertTrue(server.hdataDocuments.get(0).contains("Kraken Mediciation Manager|1.0.0.5|1||||||R|||20250314103000"));
        assertTrue(server.hdataDocuments.get(0).contains("Kraken Mediciation Manager|1.0.0.6|2||||||R|||20250314113000"));
        ServiceDeliveryTest.await(server.fhirBundles);
        assertTrue(server.fhirBundles.get(0).toString().contains("\"effectiveDateTime\":\"2025-03-14T10:30:00"));
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(R.id.recycler_view_container)).getChildAt(0);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView taken = list.getChildAt(i).findViewById(R.id.measurement_taken_date);
            // Each card's taken date must be set, not the "-" shown when there is none.
            assertNotEquals("-", taken.getText().toString());
        }
    }

    /**
     * Builds a Kraken UUID by appending id to the first group, so id must be a single digit to
     * keep the UUID well formed.
     */
    private static BluetoothGattCharacteristic kraken(int id, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString("bfd036d" + id + "-9193-11e2-9e96-0800200c9a66"), properties, 0);
    }

    /** What the main screen shows of each stored measurement. */
    public static String shown() {
        // Joins the getString text of every Observation2 in the default Realm, one per line, so
        // tests can search it and show it in failure messages.
        StringBuilder all = new StringBuilder();
        for (Observation2 o : Realm.getDefaultInstance().where(Observation2.class).findAll()) {
            all.append(o.getString()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void thermometerScaleAndOximeterGiveTheirMeasurements() throws Exception {
        // Turns the adapter on before the three devices connect in turn.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startWithBluetoothLe();

        BluetoothGattCharacteristic temperature = indicated(0x2A1C);
        BluetoothDevice thermometer = device("00:11:22:33:44:66", "Thermometer", 0x1809, temperature);
        BtleConnectionManager.instance.connect2(thermometer, false);
        // 37.5 degrees Celsius as FLOAT (375 x 10^-1)
        measure(thermometer, temperature, 0x00, 0x77, 0x01, 0x00, 0xFF);
        BluetoothGattCharacteristic weight = indicated(0x2A9D);
        BluetoothDevice scale = device("00:11:22:33:44:77", "Scale", 0x181D, weight);
        BtleConnectionManager.instance.connect2(scale, false);
        // 75.5 kg in units of 5 g
        measure(scale, weight, 0x00, 0xFC, 0x3A);
        BluetoothGattCharacteristic spot = indicated(0x2A5E);
        // PLX features: none supported; the reading then carries no measurement status
        BluetoothGattCharacteristic features = indicated(0x2A60);
        // Two zero bytes of features, returned when the app reads them.
        features.setValue(new byte[2]);
        BluetoothDevice oximeter = device("00:11:22:33:44:88", "Oximeter", 0x1822, spot, features);
        BtleConnectionManager.instance.connect2(oximeter, false);
        // SpO2 97 %, pulse 64 bpm as SFLOAT
        measure(oximeter, spot, 0x00, 0x61, 0x00, 0x40, 0x00);

        // Polls for up to 100 × 50 ms, idling the main looper each time, until the server holds
        // three documents. It does not fail on a timeout; the assertions below do.
        for (int i = 0; i < 100 && server.hdataDocuments.size() < 3; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        String shown = shown();
        assertTrue(shown, shown.contains("Body temp: 37.5 ℃"));
        assertTrue(shown, shown.contains("Body mass: 75.500 ㎏"));
        assertTrue(shown, shown.contains("Spot: 97 %"));
        // The oximeter's one spot reading yields two shown entries, SpO2 and pulse.
        assertTrue(shown, shown.contains("Spot: 64 bpm"));
    }

    /** An advertisement: flags, the one 16-bit service UUID, the device's name. */
    static ScanResult advertisement(BluetoothDevice device, int service) {
        // Builds three AD structures in order: flags (length 2, type 1, value 6), the complete
        // 16-bit UUID list (length 3, type 3, low byte first) and the complete local name (type
        // 9). For "BP cuff", with 7 name bytes, the record is 9 + 7 = 16 bytes, and the name's
        // length byte is 8 because it counts the type byte.
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[7 + 2 + name.length];
        System.arraycopy(new byte[] {2, 1, 6, 3, 3, (byte) service, (byte) (service >> 8), (byte) (name.length + 1), 9}, 0, record, 0, 9);
        System.arraycopy(name, 0, record, 9, name.length);
        // The result has an RSSI of -60 and a timestamp of 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
    }

    @After
    public void stop() {
        // Stops the app's service before the server.
        new PatientJourneyTest().stopService();
        server.stop();
    }

    @Test
    public void cuffReadingIsShownAndDelivered() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both adapter handles are enabled, because the app's scan runs through
        // BluetoothUtil.getAdapter().
        shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
        MainActivity main = startWithBluetoothLe();

        BluetoothGattCharacteristic measurement = indicated(0x2A35);
        BluetoothDevice cuff = device("00:11:22:33:44:55", "BP cuff", 0x1810, measurement);

        // The thermometer has only a name and no GATT services; it is only a second scan result.
        BluetoothDevice thermometer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(thermometer).setName("Thermometer");

        main.findViewById(R.id.fam_add_btle_device).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        // Skips other activities the click started until it reaches the ScanForBtleDevices intent.
        while (scan.getComponent() == null || !scan.getComponent().getClassName().equals(ScanForBtleDevices.class.getName())) {
            scan = shadowOf(main).getNextStartedActivity();
        }
        ScanForBtleDevices scanner = Robolectric.buildActivity(ScanForBtleDevices.class, scan).setup().get();
        scanner.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
        // Gives each registered scan callback both advertisements, the cuff's under 0x1810 and the
        // thermometer's under 0x1809.
        for (ScanCallback callback : shadowOf(BluetoothUtil.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(cuff, 0x1810));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(thermometer, 0x1809));
        }
        ShadowLooper.idleMainLooper();
        ListView devices = scanner.getListView();
        assertEquals(2, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        // Row 0 is the cuff, and its services text must name the blood pressure service.
        assertTrue(((TextView) row.findViewById(R.id.services)).getText().toString().contains("Blood"));
        row.findViewById(R.id.connect_btn).performClick();
        // Connects through the row's button, then sends one blood pressure reading and
        // disconnects.
        measure(cuff, measurement, 0x06, 0x78, 0, 0x50, 0, 0x5D, 0, 0xE9, 0x07, 3, 14, 10, 30, 0, 0x48, 0);

        ServiceDeliveryTest.await(server.hdataDocuments);
        assertTrue(server.hdataDocuments.get(0).contains("150021^MDC_PRESS_BLD_NONINV_SYS^MDC"));
        RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(R.id.recycler_view_container)).getChildAt(0);
        // One reading from one cuff gives one card in the main list.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
