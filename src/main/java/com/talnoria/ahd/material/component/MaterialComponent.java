/*
 * Declares the injection entry points of the app's object graph. Each method takes an activity,
 * fragment or service that already exists and fills its injected members, so it must be called on
 * that instance before those members are read.
 */
package com.talnoria.ahd.material.component;

import com.talnoria.ahd.material.controller.MainActivity;
import com.talnoria.ahd.material.controller.ManualEntryFragment;
import com.talnoria.oilbath.AdvancedPreferencesFragment;
import com.talnoria.oilbath.BluetoothPanService;
import com.talnoria.oilbath.ConnectToBTDevice;
import com.talnoria.oilbath.MeasurementLogActivity;
import com.talnoria.oilbath.SelectOptions;
import com.talnoria.oilbath.SpecializationsActivity;

public interface MaterialComponent {
  void injectMainActivity(MainActivity mainActivity);
  
  /**
   * Takes the ManualEntryFragment, whose injector also needs the PersonResolver.
   */
  void injectController(ManualEntryFragment manualEntryFragment);
  
  void injectBluetoothPanService(BluetoothPanService bluetoothPanService);
  
  void injectConnectToBTDevice(ConnectToBTDevice connectToBTDevice);
  
  void injectMeasurementLogActivity(MeasurementLogActivity measurementLogActivity);
  
  void injectSelectOptions(SelectOptions selectOptions);
  
  void injectSpecializationsActivity(SpecializationsActivity specializationsActivity);
  
  void injectAdvancedPreferencesFragment(AdvancedPreferencesFragment advancedPreferencesFragment);
}
