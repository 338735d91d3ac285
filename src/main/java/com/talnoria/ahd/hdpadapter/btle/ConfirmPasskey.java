/*
 * Shows the passkey-confirmation screen and reads the pairing key and target device from the
 * launching intent.
 */
package com.talnoria.ahd.hdpadapter.btle;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import com.talnoria.devicefire.R;

public class ConfirmPasskey extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lni_confirmpasskey);
		
		int pairingKey = getIntent().getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, BluetoothDevice.ERROR);
		// A missing key extra falls back to BluetoothDevice.ERROR, which becomes a null passkey
		// instead of its decimal text.
		String passkey = pairingKey == BluetoothDevice.ERROR ? null : String.valueOf(pairingKey);
		BluetoothDevice device = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	}

	
}
