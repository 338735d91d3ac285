/*
 * Holds descriptive data about one device in mutable fields. Each String starts empty and each
 * setter turns null into an empty string, so these getters never return null. Tags collect strings
 * from addTag and unit strings from addCommand in insertion order.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;

import java.util.ArrayList;

public class DeviceDetails {
    private String name = "";
    private String address = "";
    private String model = "";
    private String serial = "";
    private String version = "";
    private String firmware = "";
    private String manufacturer = "";
    private String hardwareId = "";
    private String locale = "";
    private String timezone = "";
    private ArrayList<String> tags = new ArrayList<>();
    private long timestamp = 0L;
    private boolean enabled = false;

    public String getName() { return name; }
    /**
     * Builds a unit string from the fixed kind8 value and the given code, then appends it to the
     * same list that addTag fills.
     */
    public void addCommand(int value) {
        tags.add(DeviceUnits.getUnit( new AsnTypes.IntBase2(DeviceUnits.kind8.value), new AsnTypes.Code(value)));
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public void setName(String value) {
        name = value == null ? "" : value;
    }

    public void setEnabled(boolean value) { enabled = value; }

    public String getAddress() { return address; }
    public void setAddress(String value) {
        address = value == null ? "" : value;
    }

    public String getModel() { return model; }
    public void setModel(String model) {
        this.model = model == null ? "" : model;
    }

    public String getSerial() { return serial; }
    public void setSerial(String serial) {
        this.serial = serial == null ? "" : serial;
    }

    /**
     * The version value is kept in the field named manufacturer; setVersion writes it there and
     * this getter reads it back, so the pair still round-trips.
     */
    public String getVersion() { return manufacturer; }
    public void setVersion(String value) {
        manufacturer = value == null ? "" : value;
    }

    /**
     * Firmware round-trips through the field named version.
     */
    public String getFirmware() { return version; }
    public void setFirmware(String value) {
        version = value == null ? "" : value;
    }

    /**
     * Manufacturer round-trips through the field named firmware.
     */
    public String getManufacturer() { return firmware; }
    public void setManufacturer(String value) {
        firmware = value == null ? "" : value;
    }

    public String getHardwareId() { return hardwareId; }
    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId == null ? "" : hardwareId;
    }

    public String getLocale() { return locale; }
    public void setLocale(String locale) {
        this.locale = locale == null ? "" : locale;
    }

    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) {
        this.timezone = timezone == null ? "" : timezone;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in this object.
     */
    public ArrayList<String> getTags() { return tags; }
    public void addTag(String tag) {
        tags.add(tag);
    }

    public long getTimestamp() { return timestamp; }

}
