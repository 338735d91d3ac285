package com.talnoria.ahd.lni;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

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

    private JsonObject buildSystemInfo() {
        JsonObject systemInfo = new JsonObject();

        // Generate a system id for this device
        String systemId = "";

        systemId = Integer.toHexString(15523389) + Long.toHexString(336489295153L);
        systemInfo.add("systemId", systemId);

        // get the instance id
        systemInfo.add("instanceId", "Android_" + android.os.Build.VERSION.SDK_INT + "_" + android.os.Build.MANUFACTURER + "_" + BluetoothUtil.getAddress());

        // read the versions.txt file and return the value as a string.
        systemInfo.add("applicationVersion", readVersions());

        systemInfo.add("kernelVersion", System.getProperty("os.version"));
        systemInfo.add("ssid", "Android does not have a wireless access point");

        systemInfo.add("ipInterfaces", ipInterfaces());
        systemInfo.add("panInterfaces", panInterfaces());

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
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (allTheBytes != null)
            retVal = new String(allTheBytes);
        else
            retVal = "unknown";
        return retVal;
    }

    private JsonArray ipInterfaces() {
        JsonArray arrayList = new JsonArray();
        List<String> devs = NetworkUtils.listNetworkAddresses();

        JsonObject entry = null;

        for (String s : devs) {
            // parse this string by the ':'
            // everything after the ':' is a value we want to put into the json
            String value = s.substring(s.indexOf(":") + 1);

            if ( s.contains("Name:")){
                //
                // new device
                if ( entry != null){
                    // from the old device...add it
                    arrayList.add(entry);
                }

                entry = new JsonObject();
                entry.add("name", value);

                // determine the type of the network interface
                String type = interfaceType(value.trim());
                entry.add("type", type);
            }

            // now pick out the values in the app
            else if (s.contains("State:")){
                entry.add("up", value.contains("Active"));
            }

            else if (s.contains("ipv6:")) {
                entry.add("ipv6", value);
            }

            else if (s.contains("ipv4:")) {
                entry.add("ipv4", value);
            }
        }

        // add the last device
        if (entry != null) {
            arrayList.add(entry);
        }

        return (arrayList);
    }

    private JsonArray panInterfaces() {
        // create an Array List
        JsonArray arrayList = new JsonArray();

        //
        // Add to the array list a new Json Object, include Bluetooth addresses
        //

        if (BluetoothUtil.isAvailable()) {
            JsonObject bluetooth = new JsonObject();
            String ble = BluetoothUtil.isLowEnergySupported(context) ? "BTLE" : "";

            bluetooth.add("protocol", "BLUETOOTH HDP " + ble);

            bluetooth.add("hardwareAddress", BluetoothUtil.getAddress());

            arrayList.add(bluetooth);
        }

        //
        // USB Health Device Profile
        //

        if(UsbHealthDeviceMonitor.hasUsbHostFeature(context)) {
            JsonObject usbHdpEntry = new JsonObject();
            usbHdpEntry.add("protocol", "USB PHDC");
            usbHdpEntry.add("hardwareAddress", "PID and VID values unknown");

            arrayList.add(usbHdpEntry);
        }

        //
        // Add the virtual TCP link local connection for the personal area network solution
        //

        JsonObject jsonObject2 = new JsonObject();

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
        jsonObject2.add("protocol", "TCP");
        jsonObject2.add("hardwareAddress", hardwareAddress);

        arrayList.add(jsonObject2);

        return (arrayList);
    }

    public JsonObject getSystemInfo() {
        return buildSystemInfo();
    }
}
