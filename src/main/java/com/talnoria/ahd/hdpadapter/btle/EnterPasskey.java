/*
 * Shows a passkey entry screen for the device named in the launching intent. When the done button
 * is tapped, the typed text is sent to that device as its pairing PIN and the screen closes.
 */
package com.talnoria.ahd.hdpadapter.btle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import com.talnoria.devicefire.R;

public class EnterPasskey extends Activity {
	
	EditText passkeyInput;
	Button doneButton;
	/**
	 * Set in onCreate from the intent's EXTRA_DEVICE and read later by the click handler.
	 */
	BluetoothDevice device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lni_enterpasskey);
		
		device = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		
		passkeyInput = (EditText)findViewById(R.id.enter_passkey);
		doneButton = (Button)findViewById(R.id.passkey_done_id);
		doneButton.setOnClickListener(new View.OnClickListener(){


			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				String passkeytext = passkeyInput.getText().toString();
				int apiLevel = Build.VERSION.SDK_INT;
				// setPin is called only on API level 19 or higher; on lower levels the screen
				// still closes, but no PIN is sent.
				if(apiLevel >= 19) {
					device.setPin(passkeytext.getBytes());
				}
				
				finish();
			}});
	}
}
