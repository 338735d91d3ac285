/*
 * Holds the identifying strings of a device and a display label encoded through PersonName, which
 * toString returns. The full constructor turns null given name, serial, model, manufacturer and
 * version into empty fields but passes the raw arguments to PersonName.
 */
package com.talnoria.ahd.observation;

public class DeviceIdentity {
	@Override
	public String toString() {
		return label;
	}
	
	public String label;
	private String name = "";
/**
 * Gets the given name.
 */
	public String getName() {
		return name;
	}
/**
 * Gets the family name.
 */
	public String getFamily() {
		return family;
	}
/**
 * Gets the serial number.
 */
	public String getSerial() {
		return serial;
	}
	private String family = "";
	private String serial = "";
	private String model = "";
	private String manufacturer = "";
	private String version = "";
	public DeviceIdentity() {
		label = new PersonName().encode();
	}
	public DeviceIdentity(String family, String name, String serial, String model, String manufacturer, String version) {
		this.name = name == null? "": name;
		this.serial = serial == null? "": serial;
		this.model = model == null? "": model;
		this.manufacturer = manufacturer == null? "": manufacturer;
		this.version = version == null? "": version;
		// Family is stored as given; a null family throws IllegalArgumentException only after
		// every field and the label have already been assigned.
		this.family = family;
		label = new PersonName(name, family, serial, model, manufacturer, version).encode();	
		if(family == null)
			throw new IllegalArgumentException("family name null. Will be empty.");
	}
}
