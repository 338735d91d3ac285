package com.talnoria.ahd.lni;

import android.content.Context;
import android.content.res.Resources;

import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.oilbath.NetworkUtils;
import com.talnoria.ahd.usb.UsbHealthDeviceMonitor;
import com.talnoria.devicefire.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SystemInfoBuilder {
    Context context = null;

    public SystemInfoBuilder(Context context) {
        this.context = context;
    }

    private String interfaceType(String mac) {
        String retVal = "UNKNOWN";

        if(mac.startsWith("wlan"))
            retVal = "WLAN";
        else if(mac.startsWith("lo"))
            retVal = "LOOPBACK";
        else if(mac.startsWith("rmnet") || mac.startsWith("ppp"))
            retVal = "CELLULAR";
        else if(mac.startsWith("rev_rmnet"))
            retVal = "REVISED CELLULAR";
        else if(mac.startsWith("p2p"))
            retVal = "ANDROID ACCESS POINT";
        else if(mac.startsWith("sit") || mac.startsWith("ip6tn"))     // sit is ipv6 tunneled over ipv4., ip6tn is it's successor
            retVal = "IPV6 OVER IPV4 TUNNEL";

        return retVal;
    }

    private com.b.a.e buildSystemInfo() {
        com.b.a.e systemInfo = new com.b.a.e();

        // Generate a system id for this device
        String systemId = "";

        systemId = Integer.toHexString(15523389) + Long.toHexString(336489295153L);
        systemInfo.a("systemId", systemId);

        // get the instance id
        systemInfo.a("instanceId", "Android_" + android.os.Build.VERSION.SDK_INT + "_" + android.os.Build.MANUFACTURER + "_" + BluetoothUtil.getAddress());

        // read the versions.txt file and return the value as a string.
        systemInfo.a("applicationVersion", readVersions());

        systemInfo.a("kernelVersion", System.getProperty("os.version"));
        systemInfo.a("ssid", "Android does not have a wireless access point");

        systemInfo.a("ipInterfaces", ipInterfaces());
        systemInfo.a("panInterfaces", panInterfaces());

        return systemInfo;
    }

    private String readVersions() {
        String retVal = null;

        // create an Input stream to hold the versions file
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.versions);
        byte [] allTheBytes = null;

        try {
            allTheBytes = new byte[inputStream.available()];
            inputStream.read(allTheBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (allTheBytes != null)
            retVal = new String(allTheBytes);
        else
            retVal = "unknown";
        return retVal;
    }

    private com.b.a.b_2 ipInterfaces() {
        com.b.a.b_2 arrayList = new com.b.a.b_2();
        List<String> devs = NetworkUtils.listNetworkAddresses();

        com.b.a.e entry = null;

        for (String s : devs) {
            // parse this string by the ':'
            // everything after the ':' is a value we want to put into the json
            String value = s.substring(s.indexOf(":") + 1);

            if ( s.contains("Name:")){
                //
                // new device
                if ( entry != null){
                    // from the old device...add it
                    arrayList.a(entry);
                }

                entry = new com.b.a.e();
                entry.a("name", value);

                // determine the type of the network interface
                String type = interfaceType(value.trim());
                entry.a("type", type);
            }

            // now pick out the values in the app
            else if (s.contains("State:")){
                entry.a("up", value.contains("Active"));
            }

            else if (s.contains("ipv6:")) {
                entry.a("ipv6", value);
            }

            else if (s.contains("ipv4:")) {
                entry.a("ipv4", value);
            }
        }

        // add the last device
        if (entry != null) {
            arrayList.a(entry);
        }

        return (arrayList);
    }

    private com.b.a.b_2 panInterfaces() {
        // create an Array List
        com.b.a.b_2 arrayList = new com.b.a.b_2();

        //
        // Add to the array list a new Json Object, include Bluetooth addresses
        //

        if (BluetoothUtil.isAvailable()) {
            com.b.a.e bluetooth = new com.b.a.e();
            String ble = BluetoothUtil.isLowEnergySupported(context) ? "BTLE" : "";

            bluetooth.a("protocol", "BLUETOOTH HDP " + ble);

            bluetooth.a("hardwareAddress", BluetoothUtil.getAddress());

            arrayList.a(bluetooth);
        }

        //
        // USB Health Device Profile
        //

        if(UsbHealthDeviceMonitor.hasUsbHostFeature(context)) {
            com.b.a.e usbHdpEntry = new com.b.a.e();
            usbHdpEntry.a("protocol", "USB PHDC");
            usbHdpEntry.a("hardwareAddress", "PID and VID values unknown");

            arrayList.a(usbHdpEntry);
        }

        //
        // Add the virtual TCP link local connection for the personal area network solution
        //

        com.b.a.e jsonObject2 = new com.b.a.e();

        List<String> devs = NetworkUtils.listNetworkAddresses();
        String hardwareAddress = "Unknown";
        boolean searchTouched = false;

        // take the first ipv4 address found from the first wlan entry on
        for (String s : devs){
            if (s.contains("wlan") || searchTouched) {
                searchTouched = true;

                if (s.contains("ipv4")) {
                    // get the value
                    String value = s.substring(s.indexOf(":") + 1);

                    // add the static port number
                    hardwareAddress = value.trim() + ":6024";
                    break;
                }
            }
        }
        jsonObject2.a("protocol", "TCP");
        jsonObject2.a("hardwareAddress", hardwareAddress);

        arrayList.a(jsonObject2);

        return (arrayList);
    }

    public com.b.a.e getSystemInfo() {
        return buildSystemInfo();
    }
}
