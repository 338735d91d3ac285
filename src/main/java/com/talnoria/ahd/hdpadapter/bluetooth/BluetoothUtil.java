package com.talnoria.ahd.hdpadapter.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Pure-static utility class for some bluetooth operations
 *
 */
public abstract class BluetoothUtil {
	/**
	 * Read once when the class loads; it stays null on a device without a Bluetooth radio, which
	 * is what isAvailable() reports.
	 */
	private static final BluetoothAdapter adapter;
	
	static {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static BluetoothAdapter getAdapter() {
		return adapter;
	}
	
	/** Returns true if Low Energy is supported by this internal radio */
	@SuppressLint("InlinedApi")
	public static boolean isLowEnergySupported(Context context) {
		// The API level is checked first so the feature query only runs from API 18 on; a null
		// package manager yields false.
		return android.os.Build.VERSION.SDK_INT >= 18 && 
			   context.getPackageManager() != null &&
			   context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isAvailable() {
		return adapter != null;
	}
	
	public static boolean isEnabled() {
		return adapter != null && adapter.isEnabled();
	}
	
	/** 
	 * Android 6+ has removed access to getting bluetooth address,
	 * so the hardware address of wlan0 is returned there instead.
	 **/
	@SuppressWarnings("deprecation")
	public static String getAddress() {
	    //if device is android 6.0 (api level 23) or higher
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {  
	        try {
	            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	            for (NetworkInterface nif : all) {
	                if (nif.getName().equalsIgnoreCase("wlan0")) {
	                    byte[] macBytes = nif.getHardwareAddress();
	                    if (macBytes == null) {
	                        return "";
	                    }
	                    StringBuilder res1 = new StringBuilder();
	                    for (byte b : macBytes) {
	                        // Each byte becomes two upper-case hex digits and a colon, e.g. bytes
	                        // 0x0A, 0xFF give "0A:FF:" before the trailing colon is trimmed.
	                        res1.append(String.format("%02X:",b));
	                    }
	                    // A zero-length address leaves nothing to trim and returns "".
	                    if (res1.length() > 0) {
	                        res1.deleteCharAt(res1.length() - 1);
	                    }
	                    return res1.toString();
	                }
	            }
	        } catch (Exception ex) {
	          ex.printStackTrace();
	        }
	        // Reached when no interface is named wlan0 or enumeration threw; callers get "" rather
	        // than null.
	        return "";
	    } else {
	    	return adapter != null ? adapter.getAddress() : "";
	    }
	}
}
