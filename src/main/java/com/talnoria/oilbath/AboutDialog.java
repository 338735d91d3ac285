/*
 * Fills an about screen with two pieces of text: the whole contents of a raw versions resource
 * shown in one view, and the device's network addresses appended to a second view.
 */
package com.talnoria.oilbath;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.talnoria.devicefire.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@Deprecated
public class AboutDialog extends Activity {

	/**
	 * The Activity onCreate method, called at Activity creation 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.about_dialog);
		TextView joxpView = (TextView)findViewById(R.id.joxp_version);
		
		try {
			// The value from available() is used as the resource length, so one read is expected
			// to fill the buffer. A missing resource or a read error shows a fixed message
			// instead.
			InputStream is = getResources().openRawResource(R.raw.versions);
			try {
				byte[] inputBuffer = new byte[is.available()];
				is.read(inputBuffer);
				joxpView.setText(new String(inputBuffer));
			} finally {
				is.close();
			}
		} catch (Resources.NotFoundException x) {
			joxpView.setText("Versions information not found");
		} catch (IOException x) {
			joxpView.setText("Versions information corrupt");
		}
		
		TextView ipAddressView = (TextView)findViewById(R.id.ip_address);
		ArrayList<String> addresses = NetworkUtils.listNetworkAddresses();
		// With no addresses, a single placeholder string from resources is listed, so the view
		// always gains at least one line.
		if (addresses.isEmpty()) {
			addresses.add(getString(R.string.ip_address_null));
		}
		
		// Each address is appended after the view's existing text, with a newline before it. Two
		// addresses therefore add two lines below whatever the layout already shows.
		for (String s : addresses){
			ipAddressView.setText(ipAddressView.getText()+"\n"+s);
		}
	}
}
