/*
 * Turns Empatica wristband broadcasts into calls on a MeasurementListener. A DEV_INFO message
 * records the device identity and reports it with onRecord, between two onStatus calls. Every
 * other type is ignored until that has happened. After that, samples of each type build up in
 * their own list and go to the listener in fixed-size batches, and the list is cleared after each
 * batch. IBI values go out one at a time. The batch lists are fields, so a partial batch carries
 * over between broadcasts.
 */
package com.talnoria.oilbath;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talnoria.ahd.listener.MeasurementListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EmpaticaBroadcastReceiver extends BroadcastReceiver {
	/** The local broadcast that carries an Empatica wristband's values. */
	public static final String ACTION = "empaticaInfo";

	/**
	 * Stays false until the first DEV_INFO. From then on, vitals are forwarded.
	 */
	private boolean headerReceived;
	private MeasurementListener dataSink;
	private String type;
	private double agentTime;
	private Long timestamp;
	private byte[] rawData;
	private String address;
	private String manufacturer;
	private String model;
	private String serialNumber;
	private Calendar calendar;
	private List<Double> bvpValues = new ArrayList<Double>();
	private List<Double> gsrValues = new ArrayList<Double>();
	private List<Double> tempValues = new ArrayList<Double>();
	private List<Double> ibiValues = new ArrayList<Double>();
	private List<Double> accelX = new ArrayList<Double>();
	private List<Double> accelY = new ArrayList<Double>();
	private List<Double> accelZ = new ArrayList<Double>();

	public EmpaticaBroadcastReceiver(MeasurementListener dataSink) {
		this.dataSink = dataSink;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 1) Get the type
		type = intent.getStringExtra("TYPE");
		// The same fixed timestamp is set on every broadcast and passed with each batch.
		timestamp = -1152921504606846976L;
		agentTime = intent.getDoubleExtra("AGENT_CURRENT_TIME", 1448041372);
		// 2) Now use a switch on type to parse the data
		if (type.equalsIgnoreCase("DEV_INFO")) {
			Log.d("EmpaticaBroadcastReceiver", "=========================> MDS info received");
			// The address from the latest DEV_INFO is attached to every batch sent after it.
			address = intent.getStringExtra("BT_ADDRESS");
			dataSink.onStatus(address, 4);
			
			manufacturer = intent.getStringExtra("MANUFACTURER_NAME");
			model = intent.getStringExtra("MODEL_NUMBER");
			serialNumber = intent.getStringExtra("SERIAL_NUMBER");
			calendar = Calendar.getInstance();
			dataSink.onRecord(address, rawData, manufacturer, model, serialNumber, agentTime, calendar);	
			headerReceived = true;
			
			dataSink.onStatus(address, 5);
		} else if (headerReceived) {	// Send the vitals data
			if (type.equalsIgnoreCase("ACCEL")) {
			     // A missing axis extra is recorded as the default integer rather than skipped.
			     int valueX = intent.getIntExtra("VALUE_X", 0xFFFFFF01);
			     int valueY = intent.getIntExtra("VALUE_Y", 0xFFFFFF01);
			     int valueZ = intent.getIntExtra("VALUE_Z", 0xFFFFFF01);
			     accelX.add((double)valueX);
			     accelY.add((double)valueY);
			     accelZ.add((double)valueZ);	
			     // Send the buffered samples as a waveform
			     if (accelX.size() >= 8*4) {
				     // Example: the 32nd buffered ACCEL sample triggers one waveform of 32 points
				     // per axis. The three lists are then cleared together, so their sizes stay
				     // equal.
				     dataSink.onWaveform(address, accelX, accelY, accelZ, 8*4, timestamp);
				     accelX.clear();
				     accelY.clear();
				     accelZ.clear();
			     }
			} else {
				float value = intent.getFloatExtra("VALUE", -1.0F);	
				// Each batch holds one second of samples, so its size is the rate handed on; an
				// IBI value is one interval, at the rate it gives.
				switch(type.toUpperCase(Locale.US)) {
					case "GSR":
						gsrValues.add((double) value);
						// GSR and TEMP flush every 4 samples, and BVP every 64. The size passed
						// equals the batch length.
						if (gsrValues.size() >= 4) {
							dataSink.onReading(address, 196372, gsrValues, 4, timestamp);
							gsrValues.clear();
						}
						break;
					case "BVP":
						bvpValues.add((double) value);
						if (bvpValues.size() >= 8*8) {
							dataSink.onReading(address, 150452, bvpValues, 8*8, timestamp);
							bvpValues.clear();
						}
						break;
					case "TEMP":
						tempValues.add((double) value);
						if (tempValues.size() >= 4) {
							dataSink.onReading(address, 150364, tempValues, 4, timestamp);
							tempValues.clear();
						}
						break;
					case "IBI":
						ibiValues.add((double) value);
						// The rate passed is the reciprocal of the interval; for example, a value
						// of 0.8 gives 1.25.
						dataSink.onReading(address, 147240, ibiValues, 1 / value, timestamp);
						ibiValues.clear();
						break;
					// Battery messages are accepted and dropped.
					case "BAT":
						break;
					default:
						Log.e("EmpaticaBroadcastReceiver", "Unrecognized value type received:"+type);
						break;
				}
			}
		}
	}
}
