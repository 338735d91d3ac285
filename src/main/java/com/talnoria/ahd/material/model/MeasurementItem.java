/*
 * Holds one measurement reading as a Realm record: a key, a unit, an integer value and a
 * glanceable flag.
 */
package com.talnoria.ahd.material.model;

import io.realm.MeasurementItemRealmProxyInterface;
import io.realm.RealmObject;

public class MeasurementItem extends RealmObject implements MeasurementItemRealmProxyInterface {
   private String key;
   private String unit;
   private int value;
   private boolean glanceable;

   /**
    * The public accessors go through the realmGet$ and realmSet$ methods instead of the fields,
    * because Realm's managed proxy overrides those methods to read and write the database.
    * Touching the fields directly would bypass a managed object's stored data.
    */
   public String getKey() {
      return this.realmGet$key();
   }

   public String getUnit() {
      return this.realmGet$unit();
   }

   public int getValue() {
      return this.realmGet$value();
   }

   public boolean isGlanceable() {
      return this.realmGet$glanceable();
   }

   public void setGlanceable(boolean glanceable) {
      this.realmSet$glanceable(glanceable);
   }

   public void setKey(String key) {
      this.realmSet$key(key);
   }

   public void setUnit(String unit) {
      this.realmSet$unit(unit);
   }

   public void setValue(int value) {
      this.realmSet$value(value);
   }

   /**
    * On an unmanaged instance, these plain field accessors are what the getters and setters reach.
    */
   @Override
   public boolean realmGet$glanceable() {
      return this.glanceable;
   }

   @Override
   public String realmGet$key() {
      return this.key;
   }

   @Override
   public String realmGet$unit() {
      return this.unit;
   }

   @Override
   public int realmGet$value() {
      return this.value;
   }

   @Override
   public void realmSet$glanceable(boolean glanceable) {
      this.glanceable = glanceable;
   }

   @Override
   public void realmSet$key(String key) {
      this.key = key;
   }

   @Override
   public void realmSet$unit(String unit) {
      this.unit = unit;
   }

   @Override
   public void realmSet$value(int value) {
      this.value = value;
   }
}
