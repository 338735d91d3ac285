/*
 * Lets the user pick which device specializations the Bluetooth health adapter supports. onCreate
 * ends the activity at once when there is no adapter. Otherwise it injects settings, keeps the
 * adapter's current specialization list, and shows a SpecializationsFragment. The update button
 * has settings fill that list, then clears and reloads the adapter's registrations, showing any
 * warnings. The exit button, and a stop that is not caused by a button or a configuration change,
 * call applySpecializations to reset the fragment's checkboxes from the adapter. The active flag
 * tells these two stop cases apart.
 */
package com.talnoria.oilbath;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.hdpadapter.channel.HealthAdapter;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.devicefire.R;

import java.util.List;

public class SpecializationsActivity extends PreferenceActivity implements View.OnClickListener {
	/**
	 * Read once when the activity object is constructed, before onCreate checks it for null.
	 */
	HealthAdapter bluetoothAdapter = BluetoothPanService.instance.getHdpAdapter();
	SpecializationsFragment fragment;
	/**
	 * The same list object is filled by collectEnabledMeasurements and then passed to
	 * replaceSpecializations.
	 */
	List<AsnTypes.Code> specializations;//List of currently active supported specializations
	AppPreferences settings;
	/**
	 * Set false by any button click and true again in onResume and onRestart; onStop acts only
	 * while it is true.
	 */
	boolean active = true;

    @Override
    public void onClick(View v) {
		// Clearing this before finish() stops onStop from calling applySpecializations a second
		// time.
		active = false;
		if (v.getId() == R.id.btn_update) {
			settings.collectEnabledMeasurements(specializations);
			if (BluetoothUtil.isEnabled()) {
				Toast.makeText(this, "Waiting for the clearing of the removed specializations to complete", Toast.LENGTH_SHORT).show();
				// All registrations are removed before the new list is loaded by
				// replaceSpecializations.
				bluetoothAdapter.unregisterAll();
				Toast.makeText(this, "Waiting for the loading of the updated specializations to complete", Toast.LENGTH_SHORT).show();
				List<String> warnings = bluetoothAdapter.replaceSpecializations(specializations);
				// A null or empty warning list shows nothing. Otherwise each warning is followed
				// by a newline, so warnings "A" and "B" give "A\nB\n" in one long toast.
				if (warnings != null && !warnings.isEmpty()) {
					String message = "";
					for (String warning : warnings) {
						message = message.concat(warning + "\n");
					}
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Bluetooth not on or supported at this time. Skipping", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btn_exit) {
			applySpecializations();
		}
		finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.specializations_layout);
		// With no adapter, the activity finishes before injection, the specialization read and the
		// fragment setup.
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.no_bt, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		((HealthAtHomeApplication) getApplication()).getAppComponent().injectSpecializationsActivity(this);
		specializations = bluetoothAdapter.getSpecializations();
		fragment = new SpecializationsFragment();
		getFragmentManager().beginTransaction().replace(R.id.specializations_layout, fragment).commit();

		Button updateButton = (Button) findViewById(R.id.btn_update);
		updateButton.setOnClickListener(this);

		Button exitButton = (Button) findViewById(R.id.btn_exit);
		exitButton.setOnClickListener(this);
	}

	private void applySpecializations() {
		// The list is read again from the adapter, shadowing the field, so checkboxes follow the
		// adapter's current state. Each call below pairs one preference key with its DeviceUnits
		// code, and a new specialization needs its own line here.
		List<AsnTypes.Code> specializations = bluetoothAdapter.getSpecializations();
		fragment.updateCheckbox(R.string.strength_key, DeviceUnits.strengthFitness, specializations);
		fragment.updateCheckbox(R.string.sabte_key, DeviceUnits.sleepApnoeaTherapy, specializations);
		fragment.updateCheckbox(R.string.cardio_key, DeviceUnits.cardiometer, specializations);
		fragment.updateCheckbox(R.string.glucose_key, DeviceUnits.glucometer, specializations);
		fragment.updateCheckbox(R.string.bp_key, DeviceUnits.bloodPressureCuff, specializations);
		fragment.updateCheckbox(R.string.pulse_ox_key, DeviceUnits.pulseOximeter, specializations);
		fragment.updateCheckbox(R.string.scale_key, DeviceUnits.weighScale, specializations);
		fragment.updateCheckbox(R.string.bca_key, DeviceUnits.bodyCompositionAnalyzer, specializations);
		fragment.updateCheckbox(R.string.ecg_key, DeviceUnits.oneToThreeLeadEcg, specializations);
		fragment.updateCheckbox(R.string.thermometer_key, DeviceUnits.thermometer, specializations);
		fragment.updateCheckbox(R.string.resp_rate_key, DeviceUnits.respirationRateMonitor, specializations);
		fragment.updateCheckbox(R.string.inr_key, DeviceUnits.inrMonitor, specializations);
		fragment.updateCheckbox(R.string.insulin_pump_key, DeviceUnits.insulinPump, specializations);
		fragment.updateCheckbox(R.string.act_hub_key, DeviceUnits.independentLivingHub, specializations);
		fragment.updateCheckbox(R.string.peak_flow_key, DeviceUnits.peakFlowMeter, specializations);
		fragment.updateCheckbox(R.string.amm_key, DeviceUnits.medicationMonitor, specializations);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		active = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	public void onStop() {
		// Skipped during configuration changes such as rotation, and after a button click has
		// already handled the exit.
		if (active && !isChangingConfigurations()) {
			applySpecializations();
		}

		super.onStop();
	}
}
