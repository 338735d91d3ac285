/*
 * Bundles a USB device with its healthcare interface and the bulk endpoints chosen by
 * buildDeviceInfo, which creates it only when both endpoints exist; UsbTransport reads the packet
 * sizes and endpoints from it.
 */
package com.talnoria.ahd.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbDeviceInfo {
    private UsbDevice device = null;
    private UsbConfiguration configuration = null;
    private UsbInterface iface = null;
    private UsbEndpoint outEndpoint = null;
    private UsbEndpoint inEndpoint = null;

    /**
     * Note the argument order: the OUT endpoint comes before the IN endpoint.
     */
    public UsbDeviceInfo(UsbDevice usbDevice, UsbConfiguration conf, UsbInterface intf, UsbEndpoint out, UsbEndpoint in) {
        device = usbDevice;
        configuration = conf;
        iface = intf;
        outEndpoint = out;
        inEndpoint = in;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public UsbInterface getInterface() {
        return iface;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }
}
