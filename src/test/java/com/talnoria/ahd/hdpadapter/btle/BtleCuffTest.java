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
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talnoria.ahd.material.controller.MainActivity;
import com.talnoria.ahd.material.controller.PatientJourneyTest;
import com.talnoria.devicefire.R;
import com.talnoria.oilbath.ServiceDeliveryTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import server.StandInServer;

/** J6, J7: a Bluetooth LE blood pressure cuff, played on Robolectric's GATT shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtleCuffTest.CuffGatt.class)
public class BtleCuffTest {
    /** The cuff's side of a read: it answers with the characteristic's value. */
    @Implements(BluetoothGatt.class)
    public static class CuffGatt extends ShadowBluetoothGatt {
        @RealObject BluetoothGatt gatt;

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            return true;
        }
    }

    private StandInServer server;

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    @After
    public void stop() {
        new PatientJourneyTest().stopService();
        server.stop();
    }

    @Test
    public void cuffReadingIsShownAndDelivered() throws Exception {
        server = new StandInServer("stubs/server/localhost.p12", "ahd-user", "ahd-password");
        ServiceDeliveryTest.pointAt(server);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = PatientJourneyTest.firstPatient();

        BluetoothGattService bp = new BluetoothGattService(uuid16(0x1810), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid16(0x2A35),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        bp.addCharacteristic(measurement);
        BluetoothGattService information = new BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic systemId = new BluetoothGattCharacteristic(uuid16(0x2A23),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        systemId.setValue(new byte[] {0x55, 0x44, 0x33, (byte) 0xFE, (byte) 0xFF, 0x22, 0x11, 0x00});
        information.addCharacteristic(systemId);
        BluetoothDevice cuff = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(cuff).setName("BP cuff");
        shadowOf(cuff).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(information);
            shadowOf(gatt).addDiscoverableService(bp);
            shadowOf(gatt).allowCharacteristicNotification(measurement);
        });

        BtleConnectionManager.instance.connect2(cuff, false);
        BluetoothGatt gatt = shadowOf(cuff).getBluetoothGatts().get(0);
        shadowOf(cuff).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        for (int i = 0; i < 200 && measurement.getDescriptor(uuid16(0x2902)).getValue() == null; i++) {
            Thread.sleep(50);
        }
        measurement.setValue(new byte[] {0x06, 0x78, 0, 0x50, 0, 0x5D, 0, (byte) 0xE9, 0x07, 3, 14, 10, 30, 0, 0x48, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        shadowOf(cuff).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        ServiceDeliveryTest.await(server.hdataDocuments);
        assertTrue(server.hdataDocuments.get(0).contains("150021^MDC_PRESS_BLD_NONINV_SYS^MDC"));
        RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(R.id.recycler_view_container)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
