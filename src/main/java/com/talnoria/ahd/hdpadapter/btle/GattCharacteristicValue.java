package com.talnoria.ahd.hdpadapter.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds a GATT connection, one of its characteristics and a value.
 */
public class GattCharacteristicValue {
   
   /**
    * The array is stored and returned as given, without a copy, so changes made by the caller show
    * through getValue().
    */
   private BluetoothGatt gatt;
   private BluetoothGattCharacteristic characteristic;
   private byte[] value;

   /**
    * Default Constructor
    * @param gatt
    * @param characteristic
    * @param value
    */
   public GattCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
      this.gatt = gatt;
      this.characteristic = characteristic;
      this.value = value;
   }
   
   public BluetoothGatt getGatt() {
      return this.gatt;
   }

   public BluetoothGattCharacteristic getCharacteristic() {
      return this.characteristic;
   }

   public byte[] getValue() {
      return this.value;
   }
}
