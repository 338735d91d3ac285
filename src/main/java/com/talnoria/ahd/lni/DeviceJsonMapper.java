package com.talnoria.ahd.lni;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import android.bluetooth.BluetoothDevice;

import com.talnoria.ahd.hdpadapter.channel.BluetoothUtils;
import com.talnoria.ahd.hdpadapter.btle.BtleConnectionManager;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.oilbath.DeviceDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Class DeviceJsonMapper
 *
 * A collection of methods that operate on the DeviceDetails and Json Object.
 *
 */

public abstract class DeviceJsonMapper {

    public static JsonObject devicesToJson (final AppPreferences store) {

        return devicesToJson2(store);

    }


    /**
     * Maps device details to json.
     */


    public static JsonObject deviceToJson (DeviceDetails dd){
        JsonObject retVal = new JsonObject();

        retVal.add("Address", dd.getName());
        retVal.add("name", dd.getAddress());
        retVal.add("transport", dd.getModel());

        retVal.add("serialNumber", dd.getSerial());
        retVal.add("hwRevision",dd.getFirmware());
        retVal.add("swRevision", dd.getManufacturer());
        retVal.add("fwRevision",dd.getVersion());
        retVal.add("manufacturer", dd.getHardwareId());
        retVal.add("modelNumber",dd.getLocale());
        retVal.add("systemId",dd.getTimezone());

        JsonArray tags = new JsonArray();

        for (String tag: dd.getTags()){
            tags.add(tag);
        }


        retVal.add("specializations", tags);
        retVal.add("lastConnected", dd.getTimestamp());

        return retVal;

    }

    /**
     * Converts a Json Object to Device Details.
     */
    public static DeviceDetails jsonToDevice (JsonObject dd){

        DeviceDetails retVal = new DeviceDetails();
        retVal.setName(dd.get("Address").asString());
        retVal.setAddress(getStringField(dd, "name"));
        retVal.setModel(getStringField(dd, "transport"));

        retVal.setSerial(getStringField(dd, "serialNumber"));
        retVal.setFirmware(getStringField(dd, "hwRevision"));
        retVal.setManufacturer(getStringField(dd, "swRevision"));
        retVal.setVersion(getStringField(dd, "fwRevision"));
        retVal.setHardwareId(getStringField(dd, "manufacturer"));
        retVal.setLocale(getStringField(dd, "modelNumber"));
        retVal.setTimezone(getStringField(dd, "systemId"));

        retVal.setTimestamp(dd.asObject().get("lastConnected").asLong());

        for (JsonValue spec : dd.get("specializations").asArray()){
            retVal.addTag(spec.asString());
        }

        return retVal;
    }

    /**
     * Purges the device details from the local persistance and unpairs bluetooth devices.
     * @param name - name of the device to purge (AKA device id
     * @param store - the app preferences holding the device list
     * @return - the removed device details, or null if nothing was removed
     */
    public static DeviceDetails unpairDevice(String name, AppPreferences store) {
        DeviceDetails retVal = null;

        List<DeviceDetails> devs = new ArrayList<>(store.getDeviceInformationList());
        BluetoothDevice[] pairedDevs = BluetoothUtils.getBondedDevices();

        // find the device in the application list
        for (DeviceDetails dd : devs){
            if (dd.getName().equalsIgnoreCase(name)){
                retVal = dd;
                break;
            }
        }


        if (retVal != null) {

            if (pairedDevs != null && retVal.getModel().contains("BLUETOOTH")){

                //
                // find the device in the paired list
                //
                for (BluetoothDevice d :pairedDevs ){
                    if (d.getAddress().equalsIgnoreCase(name)){
                        // first, unpair the device
                        BtleConnectionManager.instance.unpairDevice(d);


                        // unpair with the service
                        if (retVal.getModel().contains("LOW ENERGY") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            BtleConnectionManager.instance.removeDevice(d);
                            if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
                                BtleConnectionManager.instance.unpairDevice(d);
                            }
                        }

                        break;
                    }
                }
            }

            // remove from the application list and save the app preferences
            devs.remove(retVal);
            store.setDeviceInformationList(devs);


        }
        else {
            retVal = null;
        }

        return (retVal);
    }

    // returns null instead of the string value when the property is null
    private static String getStringField(JsonValue dd, String name) {
        return !dd.asObject().get(name).isNull() ? dd.asObject().get(name).asString() : null;
    }

    /**
     * Purges the device details named by the "Address" of the request.
     * @param dd - the request payload
     * @param store - the app preferences holding the device list
     * @return - whether or not the request was processed successfully
     */
    public static boolean unpairDeviceFromRequest(JsonValue dd, AppPreferences store) {
        boolean retVal = true;
        String name = dd.asObject().getString("Address", "");

        if (name != null && !name.isEmpty()) {
            unpairDevice(name, store);
        }
        else {
            retVal = false;
        }

        return retVal;
    }


    public static JsonObject devicesToJson2(final AppPreferences store) {
        JsonObject retVal = new JsonObject();
        JsonArray devs = new JsonArray();

        for (DeviceDetails dd : store.getDeviceInformationList()){
            JsonObject bogus = deviceToJson(dd);
            devs.add(bogus);
        }

        retVal.add("devices", devs);

        return retVal;
    }
}
