/*
 * Holds the configuration and healthcare interface that findHealthInterface picked; the
 * configuration stays null when the interface was found without going through a configuration.
 */
package com.talnoria.ahd.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbInterface;

public class InterfaceSelection {
    private UsbConfiguration configuration = null;
    private UsbInterface iface = null;

    public UsbConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(UsbConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setInterface(UsbInterface iface) {
        this.iface = iface;
    }

    public UsbInterface getInterface() {
        return iface;
    }
}
