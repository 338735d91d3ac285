/*
 * Lists the known Bluetooth Low Energy devices and starts a connection to the one the user taps.
 * onCreate reads parallel name, type and address arrays from BluetoothUtils and keeps only the
 * entries whose name carries the BTLE prefix. It then builds one display line for each kept
 * device. onListItemClick uses the tapped position to pick the matching address. An
 * AppCompatDelegate supplies the toolbar because the activity extends ListActivity.
 */
package com.talnoria.oilbath;

import android.app.ListActivity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.hdpadapter.channel.BluetoothUtils;
import com.talnoria.ahd.hdpadapter.btle.BtleConnectionManager;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.devicefire.R;

import java.util.ArrayList;
import java.util.List;

public class ConnectToBTDevice extends ListActivity implements AppCompatCallback {
	/**
	 * Set by the application's component injection in onCreate; it supplies the auto-connect
	 * preference used when connecting.
	 */
	AppPreferences appComponent;

	String[] deviceNames = null; 
	String[] deviceTypes = null;
	String[] displayItems = null;
	String[] deviceAddresses = null;
	
	/**
	 * Hands each row through unchanged from ArrayAdapter.
	 */
	public class DeviceListAdapter extends ArrayAdapter<String> {
		public DeviceListAdapter(Context context, int resource, String[] strings) {
			super(context, resource, strings);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View peekAtIt = super.getView(position, convertView, parent);
			return peekAtIt;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HealthAtHomeApplication ahdApplication = (HealthAtHomeApplication) getApplication();
		ahdApplication.getAppComponent().injectConnectToBTDevice(this);

		// finish() only marks the activity to end; the rest of onCreate still runs.
		if (!BluetoothUtil.isAvailable() || !BluetoothUtil.isEnabled() || !BluetoothUtil.isLowEnergySupported(this)){
			finish();
		}

		AppCompatDelegate delegate = AppCompatDelegate.create(this, this);
		delegate.onCreate(savedInstanceState);
		delegate.setContentView(R.layout.connect);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		delegate.setSupportActionBar(toolbar);	
		
		findViewById(R.id.textWarning).setVisibility(View.GONE);
		
		// Get the devices currently known about.
		String[] knownNames = BluetoothUtils.getDeviceNames();
		String[] knownTypes = BluetoothUtils.getDeviceTypeNames();
		String[] knownAddresses = BluetoothUtils.getDeviceAddresses();
		
		
		// If any source array is missing, one-entry placeholders are used instead. The placeholder
		// name lacks the BTLE prefix, so the filter below drops it and the list shows no rows.
		if (knownNames == null || knownTypes == null || knownAddresses == null) {
			knownNames = new String[1];
			knownNames[0] = "No device Found so";	
			knownTypes = new String[1];
			knownTypes[0] = "is No device";
			knownAddresses = new String[1];
			knownAddresses[0] = "with no address";
		} 
		// Now keep only the BTLE devices
		List<Boolean> deviceFilter = new ArrayList<Boolean>();
		int newSize = 0;
		
		// Works in two passes. The first counts the prefixed names to size the result arrays, and
		// the second copies them. The three source arrays are read at the same index, so types and
		// addresses must line up with names. Example: names {"BTLE: Scale", "Cuff"} give newSize 1
		// and deviceNames {"Scale"}.
		for (String deviceName : knownNames) {
			Boolean add = false;
			if (deviceName.startsWith("BTLE: ")) {
				add = true;
				newSize++;
			}			
			deviceFilter.add(add);
		}
		deviceNames = new String[newSize];
		deviceTypes = new String[newSize];
		deviceAddresses = new String[newSize];
		int insertPoint = 0;
		for (int index = 0; index < knownNames.length ; index++) {
			if (deviceFilter.get(index)) {
				// Copy without the BTLE prefix
				deviceNames[insertPoint] = knownNames[index].substring("BTLE: ".length());
				deviceTypes[insertPoint] = knownTypes[index];
				deviceAddresses[insertPoint] = knownAddresses[index];
				insertPoint++;
			}	
		}	
				
		displayItems = new String[deviceNames.length];
		
		if (deviceAddresses != null) {
			for (int i = 0; i < deviceNames.length; ++i) {
				// Each line reads "<name>: <type> Address: <address>". Lines keep the order of
				// deviceAddresses, so one list position indexes both.
				displayItems[i] = String.format("%s: %s Address: %s", deviceNames[i], deviceTypes[i], deviceAddresses[i]);
			}
		}
		
		int textItem = android.R.layout.simple_list_item_1;
		setListAdapter(new DeviceListAdapter(this, textItem, displayItems));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		if (deviceNames[0].contains("No Device")) {
			Log.i("ConnectToBTDevice", "Device selected: "+displayItems[pos]+" so quitting.");
			} else { 	
			Log.i("ConnectToBTDevice", "Device selected: "+displayItems[pos]);
			// Below API 18 a tap only logs, and the activity stays open. Otherwise the device is
			// looked up by the tapped address, connected with the stored auto-connect setting, and
			// the activity closes.
			if (Build.VERSION.SDK_INT >= 18) {				
				BtleConnectionManager.instance.connect2(BluetoothUtils.findDeviceByAddress(deviceAddresses[pos]), appComponent.isAutoBtleConnect());			
				finish();
			}
		}
	}
	@Override
	public void onSupportActionModeFinished(ActionMode mode) {

	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {

	}

	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		// Returning null leaves the creation of the action mode to the delegate.
		return null;
	}
}
