/*
 * Adapts a UsbTransport to the Transport interface. send writes through the reader, the read
 * thread pushes incoming bytes through deliverData to the Connection, and flush asks the monitor
 * to disconnect. One lock serializes outgoing writes with incoming deliveries.
 */
package com.talnoria.ahd.usb;

import android.hardware.usb.UsbDevice;

import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.Grade;
import com.talnoria.ahd.transport.Transport;

import java.io.IOException;

final class UsbNexusLink implements Transport {
    private final UsbDevice device;
    private UsbTransport reader = null;
    private UsbHealthDeviceMonitor manager = null;
    private Connection dataSink = null;
    private Object lock = new Object();

    UsbNexusLink(UsbDevice device, UsbTransport reader, UsbHealthDeviceMonitor monitor) {
        this.device = device;
        this.manager = monitor;
        this.reader = reader;
    }

    void close() {
        if (dataSink != null) {
            dataSink.disconnect();
            dataSink = null;
        }
    }

    /**
     * Accepts one sink only; a second call throws IllegalStateException unless close has cleared
     * the first.
     */
    void setSink(Connection sink) {
        if (dataSink != null) {
            throw new IllegalStateException(toString() + " already connected to sink " + dataSink.toString());
        } else {
            dataSink = sink;
        }
    }

    void deliverData(byte[] data, Grade grade) {
        // Reads the field once so a concurrent close cannot null it between the check and the
        // call; with no sink, the data is dropped.
        Connection sink = dataSink;
        if (sink != null) {
            synchronized (lock) {
                sink.transmit(data, grade);
            }
        }
    }

    @Override
    public void send(byte[] data, Grade grade, long maxDelayUSec) throws IOException {
        synchronized (lock) {
            reader.write(data);
        }
    }

    @Override
    public void flush() {
        manager.disconnect(device);
    }

    @Override
    public String getDescription() {
        return "" + device.getProductId() + "-" + device.getVendorId();
    }

    @Override
    public String toString() {
        return "USB Nexus Pid-Vid: " + getDescription();
    }
}
