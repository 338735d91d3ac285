/*
 * Reads the Device Information Service of one connected BLE device into raw byte arrays. The
 * constructor accepts only that service. When readOnInit is set, it reads each characteristic in
 * turn through the setup thread's blocking readCharacteristicAndWait() and keeps the bytes for the
 * protected getters. A characteristic the service lacks leaves its field null. The first failed
 * read disconnects the device through the setup thread and leaves isInitialized() false.
 */
package com.talnoria.ahd.hdpadapter.btle;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.d.a.gatt.GattUuid;

import java.util.UUID;

/**
 * Reads the characteristics of the Device Information Service of a BTLE device.
 *
 */
@TargetApi(18)
public class DeviceInformationReader {

   BluetoothGattService service = null;
   BtleGattCallback.GattSetupThread setupThread = null;
   boolean readOnInit = false;
   /**
    * Passed with every read to readCharacteristicAndWait().
    */
   int connectionId = 0;
   
   /**
    * Each array holds the value exactly as read, with no decoding, and stays null when it is not
    * read.
    */
   private byte[] systemId = null;
   private byte[] manufacturerName = null;
   private byte[] modelNumber = null;
   private byte[] serialNumber = null;
   private byte[] firmwareRevision = null;
   private byte[] softwareRevision = null;
   private byte[] hardwareRevision = null;
   private byte[] regulatoryCertData = null;
   private byte[] pnpId = null;  
   
   /**
    * True after all reads finish, or at once when readOnInit is false; stays false after a failed
    * read.
    */
   boolean initialized = false;
   
   /**
    * @param service
    * @param setupThread
    * @throws IllegalArgumentException
    */
   protected DeviceInformationReader(BluetoothGattService service, int connectionId, boolean readOnInit, BtleGattCallback.GattSetupThread setupThread) throws IllegalArgumentException {
	   // A null service or setup thread throws before any field is set.
	   if (service == null || setupThread == null) {
		   throw new IllegalArgumentException("The input parameter 'service' and/or 'initializeThread' is null");
	   }
	   else if (service.getUuid().equals(UUID.fromString(GattUuid.DeviceInformation.bleUuid.toString()))) {
		   // Fields are set before initialize() because it reads them. The constructor blocks
		   // until every read has finished.
		   this.service = service;
		   this.setupThread = setupThread;
		   this.readOnInit = readOnInit;
		   this.connectionId = connectionId;
		   initialize();
	   }
	   else {
		   // Any other service UUID is rejected.
		   throw new IllegalArgumentException("The input service is not the Device Information Service");
	   }
   }
  
   /**
    * Reads each characteristic the service offers, when readOnInit is set.
    * On the first failed read the device is disconnected and reading stops.
    */
   private void initialize() {
	   // Reads run one at a time in a fixed order: system ID, firmware, software and hardware
	   // revisions, PnP ID, manufacturer, serial, model and regulatory data. Each step is skipped
	   // when its field already holds a value or readOnInit is false.
	   if (systemId==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.SystemId.bleUuid.toString()));
		   // A null characteristic means the service does not offer it. The field stays null and
		   // reading continues with the next one.
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   // Stores the array that getValue() returns right after the read completed.
				   systemId = characteristic.getValue();
			   }
			   else {
				   // Returning here skips every remaining read and leaves initialized false.
				   this.setupThread.disconnectDevice("Reading System Id characteristic failed");
				   return;
			   }
		   }
	   }
	   if (firmwareRevision==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.FirmwareRevisionString.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   firmwareRevision = characteristic.getValue();
			   }
			   else {
				   this.setupThread.disconnectDevice("Reading FirmwareRevision characteristic failed");
				   return;
			   }
		   }
	   }
	   if (softwareRevision==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.SoftwareRevisionString.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   softwareRevision = characteristic.getValue();
			   }
			   else {
				   this.setupThread.disconnectDevice("Reading SoftwareRevision characteristic failed");
				   return;
			   }
		   }
	   }
	   if (hardwareRevision==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.HardwareRevisionString.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   hardwareRevision = characteristic.getValue();
			   }
			   else {
				   this.setupThread.disconnectDevice("Reading HardRevision characteristic failed");
				   return;
			   }
		   }
	   }
	   if (pnpId==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.PnpId.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   pnpId = characteristic.getValue();
			   }
			   else {
				   this.setupThread.disconnectDevice("Reading Pnp characteristic failed");
				   return;
			   }
		   }
	   }
	   if (manufacturerName==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.ManufacturerNameString.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   manufacturerName = characteristic.getValue();
			   }
           else {
				   this.setupThread.disconnectDevice("Reading ManufacturerName characteristic failed");
				   return;
			   }
		   }
	   }
	   if (serialNumber==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.SerialNumberString.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   serialNumber = characteristic.getValue();
			   }
			   else {
				   this.setupThread.disconnectDevice("Reading SerialNumber characteristic failed");
				   return;
			   }
		   }
	   }	   
	   if (modelNumber==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.ModelNumberString.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   modelNumber = characteristic.getValue();
			   }
			   else {
				   this.setupThread.disconnectDevice("Reading ModelNumber characteristic failed");
				   return;
			   }
		   }
	   }
	   if (regulatoryCertData==null && this.readOnInit) {
		   BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(UUID.fromString(GattUuid.RegulatoryCertificationDataList.bleUuid.toString()));
		   if (characteristic!=null) {
			   if (this.setupThread.readCharacteristicAndWait(characteristic, connectionId)) {
				   regulatoryCertData = characteristic.getValue();
			   }
			   else {
				   this.setupThread.disconnectDevice("Reading RegCertDataList characteristic failed");
				   return;
			   }
		   }
	   }
	   // Also reached with readOnInit false, when no field was read.
	   this.initialized = true;
   }
 
   /**
    * Replaces the software revision bytes, whether or not they were read.
    */
   protected void setSoftwareRevision(byte value[]) {
 	  this.softwareRevision = value;
   }
   
   protected byte[] getSystemId() {
      return this.systemId;
   }

   protected byte[] getManufacturerName() {
      return this.manufacturerName;
   }

   protected byte[] getModelNumber() {
      return this.modelNumber;
   }

   protected byte[] getSerialNumber() {
      return this.serialNumber;
   }

   protected byte[] getFirmwareRevision() {
      return this.firmwareRevision;
   }

   protected byte[] getHardwareRevision() {
      return this.hardwareRevision;
   }

   protected byte[] getSoftwareRevision() {
      return softwareRevision;
   }

   protected byte[] getRegulatoryCertData() {
      return regulatoryCertData;
   }

   protected byte[] getPnpId() {
      return pnpId;
   }

   protected boolean isInitialized() {
	   return initialized;
   }
}
