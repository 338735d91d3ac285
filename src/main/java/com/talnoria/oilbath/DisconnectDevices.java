/*
 * Lists the currently connected devices and disconnects the one the user taps. Classic
 * health-device names come first, followed on API 18 and up by the BTLE devices from
 * getConnectedHealthDevices. A list position below panDeviceCount therefore refers to deviceNames,
 * and any other position to connectedDevices. Disconnection goes through BluetoothPanService,
 * which is bound in onCreate and unbound in onDestroy. Empatica devices are the exception: for
 * them only a result flag goes back to the caller.
 */
package com.talnoria.oilbath;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.devicefire.R;

import java.util.List;

public class DisconnectDevices extends ListActivity {
	private static final String  TAG = DisconnectDevices.class.getName();
	String[] deviceNames = null; 
	String[] deviceTypes = null;
	String[] displayItems = null;
	List<BluetoothDevice> connectedDevices = null;
	 int panDeviceCount = 0;
	 int btleDeviceCount = 0;
	 private boolean empaticaStarted  = false;
	 /**
	  * Filled only when the asynchronous bind completes, so a tap before then finds it null.
	  */
	 private BluetoothPanService panService = null;

	 private void bindPanService() {
	     Intent intent = new Intent(this, BluetoothPanService.class);
	     bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	 }
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			BluetoothPanService.LocalBinder boundBinder = (BluetoothPanService.LocalBinder) binder;
			panService = boundBinder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			panService = null;
		}	
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindPanService();

		setContentView(R.layout.connect);
		setTitle(R.string.disconnect_dialog);
		TextView warningText = (TextView)findViewById(R.id.textWarning);
		warningText.setText("Connected devices");
				
		// Get the currently connected devices.
		deviceNames = com.talnoria.ahd.hdpadapter.channel.BluetoothUtils.getConnectedDeviceNames(false);
		deviceTypes = com.talnoria.ahd.hdpadapter.channel.BluetoothUtils.getConnectedDeviceTypes();
		if (Build.VERSION.SDK_INT >= 18) {
			connectedDevices = com.talnoria.ahd.hdpadapter.channel.BluetoothUtils.getConnectedHealthDevices(this);
			// On API 18 and up the starting intent is expected to carry extras, because the result
			// of getExtras() is used directly.
			empaticaStarted = getIntent().getExtras().getBoolean("EmpaticaServiceStarted");
		}
		
		// The placeholder entry counts as one PAN device. The list shows that one line, and
		// onListItemClick recognises it by its "No device" text.
		if (deviceNames == null && (connectedDevices == null || connectedDevices.isEmpty())) {
			deviceNames = new String[1];
			deviceNames[0] = "No devices connected so";	
			deviceTypes = new String[1];
			deviceTypes[0] = "is No device";
		} 
		
		if (deviceNames != null)
			panDeviceCount = deviceNames.length;
		if (connectedDevices != null)
			btleDeviceCount = connectedDevices.size();
		// Example: 2 named devices and 3 BTLE devices give 5 rows, and row 3 maps to
		// connectedDevices.get(1).
		displayItems = new String[panDeviceCount+btleDeviceCount];
		
		int i = 0;
		while(i < panDeviceCount) {
			displayItems[i] = deviceNames[i] + " Type: " + deviceTypes[i];
			i++;
		}
		i = 0; 
		while (i < btleDeviceCount) {
			displayItems[i+panDeviceCount] =  connectedDevices.get(i).getName() 
					+ " BTLE Address: " + connectedDevices.get(i).getAddress();
			i++;
		}	
			
		int textItem = android.R.layout.simple_list_item_1;
		setListAdapter(new ArrayAdapter<String>(this, textItem, displayItems));
	}

	@Override
	public void onDestroy() {
		 unbindService(serviceConnection);
		 super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// Only the first row is checked. When the placeholder appears it is the only row, so any
		// tap then just logs.
		if (displayItems[0].contains("No device")) {
			Log.i(TAG, "Device selected: "+displayItems[pos]+" so quitting.");
		} else {
			Log.i(TAG, "Device selected: "+displayItems[pos]);
			if (pos < panDeviceCount) {
				panService.getHdpAdapter().disconnect(
						com.talnoria.ahd.hdpadapter.channel.BluetoothUtils.findConnectedDeviceByName(deviceNames[pos]));
			} else {
				if (Build.VERSION.SDK_INT >= 18) {
					// Empatica devices are not disconnected through the service here. Instead the
					// result intent reports EmpaticaServiceStarted as false.
					if (connectedDevices.get(pos - panDeviceCount).getName() != null && connectedDevices.get(pos - panDeviceCount).getName().contains("Empatica")) {
						empaticaStarted = false;
						Intent intentBack = new Intent();
						intentBack.putExtra("EmpaticaServiceStarted", empaticaStarted );
						setResult(RESULT_OK, intentBack);
					} else {
						panService.getBtleAdapter().disconnect2(connectedDevices.get(pos - panDeviceCount));
					}
				}
			}
			Log.i(TAG, "Device selected: "+displayItems[pos]);
			finish();
		}
	}
}
