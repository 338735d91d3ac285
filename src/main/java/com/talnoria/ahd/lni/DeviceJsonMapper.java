package com.talnoria.ahd.lni;

import android.bluetooth.BluetoothDevice;

import com.talnoria.ahd.hdpadapter.channel.BluetoothUtils;
import com.talnoria.ahd.hdpadapter.btle.BtleConnectionManager;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.oilbath.DeviceDetails;

import java.util.List;

/**
 * Class DeviceJsonMapper
 *
 * A collection of methods that operate on the DeviceDetails and Json Object.
 *
 */

public abstract class DeviceJsonMapper {

    public static com.b.a.e devicesToJson (final AppPreferences store) {

        return devicesToJson2(store);

    }


    /**
     * Maps device details to json.
     */


    public static com.b.a.e deviceToJson (DeviceDetails dd){
        com.b.a.e retVal = new com.b.a.e();

        retVal.a("Address", dd.getName());
        retVal.a("name", dd.getAddress());
        retVal.a("transport", dd.getModel());

        retVal.a("serialNumber", dd.getSerial());
        retVal.a("hwRevision",dd.getFirmware());
        retVal.a("swRevision", dd.getManufacturer());
        retVal.a("fwRevision",dd.getVersion());
        retVal.a("manufacturer", dd.getHardwareId());
        retVal.a("modelNumber",dd.getLocale());
        retVal.a("systemId",dd.getTimezone());

        com.b.a.b_2 tags = new com.b.a.b_2();

        for (String tag: dd.getTags()){
            tags.a(tag);
        }


        retVal.a("specializations", tags);
        retVal.a("lastConnected", dd.getTimestamp());

        return retVal;

    }

    /**
     * Converts a Json Object to Device Details.
     */
    public static DeviceDetails jsonToDevice (com.b.a.e dd){

        DeviceDetails retVal = new DeviceDetails();
        retVal.setName(dd.a("Address").g());
        retVal.setAddress(getStringField(dd, "name"));
        retVal.setModel(getStringField(dd, "transport"));

        retVal.setSerial(getStringField(dd, "serialNumber"));
        retVal.setFirmware(getStringField(dd, "hwRevision"));
        retVal.setManufacturer(getStringField(dd, "swRevision"));
        retVal.setVersion(getStringField(dd, "fwRevision"));
        retVal.setHardwareId(getStringField(dd, "manufacturer"));
        retVal.setLocale(getStringField(dd, "modelNumber"));
        retVal.setTimezone(getStringField(dd, "systemId"));

        retVal.setTimestamp(dd.f().a("lastConnected").e());

        for (com.b.a.h spec : dd.a("specializations").a()){
            retVal.addTag(spec.g());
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

        List<DeviceDetails> devs = store.getDeviceInformationList();
        BluetoothDevice[] pairedDevs = BluetoothUtils.getBondedDevices();

        // find the device in the application list
        for (DeviceDetails dd : devs){
            if (dd.getName().equalsIgnoreCase(name)){
                retVal = dd;
                break;
            }
        }


        if (retVal != null && pairedDevs != null) {

            if (retVal.getModel().contains("BLUETOOTH")){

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
    private static String getStringField(com.b.a.h dd, String name) {
        return !dd.f().a(name).b() ? dd.f().a(name).g() : null;
    }

    /**
     * Purges the device details named by the "Address" of the request.
     * @param dd - the request payload
     * @param store - the app preferences holding the device list
     * @return - whether or not the request was processed successfully
     */
    public static boolean unpairDeviceFromRequest(com.b.a.h dd, AppPreferences store) {
        boolean retVal = true;
        String name = dd.f().b("Address", "");

        if (name != null && !name.isEmpty()) {
            unpairDevice(name, store);
        }
        else {
            retVal = false;
        }

        return retVal;
    }


    public static com.b.a.e devicesToJson2(final AppPreferences store) {
        com.b.a.e retVal = new com.b.a.e();
        com.b.a.b_2 devs = new com.b.a.b_2();

        for (DeviceDetails dd : store.getDeviceInformationList()){
            com.b.a.e bogus = deviceToJson(dd);
            devs.a(bogus);
        }

        retVal.a("devices", devs);

        return retVal;
    }
}
