/*
 * Reacts to Bluetooth adapter state broadcasts. When the radio comes on it binds to
 * BluetoothPanService, and when the radio starts turning off it shuts the service's adapters down
 * and unbinds. The binding is held in panService, which serviceConnection fills once the bind
 * completes. The context of the latest broadcast is kept for binding and unbinding. Other states,
 * and a missing state extra, fall through the switch with no action.
 */
package com.talnoria.oilbath;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class BluetoothStateReceiver extends BroadcastReceiver {
	private static final String TAG = BluetoothStateReceiver.class.getName();
	/**
	 * Null until a bind made by this receiver object connects. It also keeps the receiver from
	 * binding twice, and from tearing down when nothing is bound.
	 */
	BluetoothPanService panService = null;
	Context context = null;

	@Override
	public void onReceive(Context context, Intent intent) {
	this.context = context;
	String action =  intent.getAction();
	
	/**
	 * The following codes tell if the bluetooth device is turning on, or off
	 * android.bluetooth.adapter.extra.STATE: BluetoothAdapter.STATE_ON (12), BluetoothAdapter.STATE_TURNING_OFF (13)
	 */

	if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
		switch (intent
				.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
		
			case BluetoothAdapter.STATE_TURNING_OFF:
				// BTLE links are dropped before the adapters are stopped, and the service is
				// unbound last. panService is then cleared so that a later STATE_ON can bind
				// again.
				if(panService != null) {
					Log.i(TAG, "Bluetooth State Receiver called with notification TURNING OFF");
					panService.getBtleAdapter().disconnectAll();
					panService.stopHdpAdapter();
					panService.stopBtleAdapter();
					context.unbindService(serviceConnection);
					panService = null;
				}
			break;
			
			case BluetoothAdapter.STATE_ON:
				Log.i(TAG, "Bluetooth State Receiver called with notification TURNING ON");
				// Binds only when the service already has a running instance and this receiver
				// holds no binding.
				if(BluetoothPanService.instance != null && panService == null) {
					Intent bindIntent = new Intent(context, BluetoothPanService.class);
					context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			break;
		} //  end switch
	} // end if action
	} // end onReceive
	
    ServiceConnection serviceConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder binder) {
    		Log.i(TAG, "Bluetooth State Receiver connected to BTPanService");
    		BluetoothPanService.LocalBinder boundBinder = (BluetoothPanService.LocalBinder) binder;
    		panService = boundBinder.getService();
    	}
    	@Override
    	public void onServiceDisconnected(ComponentName className) {
    		panService = null;
    	} 	
    };

}
