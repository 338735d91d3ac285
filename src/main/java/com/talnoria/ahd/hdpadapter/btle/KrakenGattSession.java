package com.talnoria.ahd.hdpadapter.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.d.a.gatt.GattUuid;
import com.talnoria.ahd.listener.EventListener;

import java.util.UUID;

/**
 * The session with a Kraken medication manager: the device clock is read, the device record is
 * handed on, the block notifications are enabled and the stored blocks are asked for. The blocks
 * then arrive encrypted and go through the session's cipher.
 */
final class KrakenGattSession {
    private final BluetoothGattService service;
    private final byte[] currentTime;
    private final KrakenSecurityCipher cipher;

    /**
     * @throws IllegalArgumentException when the device has no serial number or a Kraken
     *         characteristic is missing or does not answer in time
     */
    KrakenGattSession(BluetoothGatt gatt, BluetoothGattService service, EventListener listener,
                      BtleGattCallback.GattSetupThread setup, byte[] serialNumber, int timeoutSec) {
        if (serialNumber == null || serialNumber.length == 0) {
            throw new IllegalArgumentException("the device has no serial number");
        }
        this.service = service;
        BluetoothGattCharacteristic clock = characteristic(GattUuid.KrakenClockChar);
        if (!setup.readCharacteristicAndWait(clock, timeoutSec)) {
            throw new IllegalArgumentException("reading the clock timed out");
        }
        currentTime = clock.getValue();
        cipher = new KrakenSecurityCipher(serialNumber);
        setup.forwardRecord();

        if (!setup.enableNotifications(gatt, characteristic(GattUuid.KrakenBlockChar),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, timeoutSec)) {
            throw new IllegalArgumentException("enabling the block notifications timed out");
        }
        BluetoothGattCharacteristic readBlocks = characteristic(GattUuid.KrakenReadBlocksFastChar);
        readBlocks.setValue(new byte[] {1});
        if (!setup.writeCharacteristicAndWait(readBlocks, timeoutSec)) {
            throw new IllegalArgumentException("asking for the stored blocks timed out");
        }
    }

    private BluetoothGattCharacteristic characteristic(GattUuid id) {
        BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(id.bleUuid.toString()));
        if (ch == null) {
            throw new IllegalArgumentException("the service has no " + id + " characteristic");
        }
        return ch;
    }

    UUID getServiceUuid() {
        return service.getUuid();
    }

    /** The device clock as read when the session started. */
    byte[] getCurrentTime() {
        return currentTime;
    }

    KrakenSecurityCipher getCipher() {
        return cipher;
    }
}
