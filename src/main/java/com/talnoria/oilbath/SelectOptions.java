/*
 * Options screen that shows stored settings as checkboxes and runs a few test and configuration
 * actions. onCreate injects settings, sets each checkbox from the stored value, and wires the
 * buttons to onClick. Each checkbox listener writes its flag back into settings and passes it to
 * NexusAgent or BtleConnectionManager. onCreate then binds BluetoothPanService, and onDestroy
 * unbinds it. onClick picks an action by view id and then calls finish(). The exceptions are the
 * two PromptDialog editors and a tap on redo APS before the service has connected, which return
 * without finishing.
 */
package com.talnoria.oilbath;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.hdpadapter.btle.BtleConnectionManager;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.OAuthTokenClient;
import com.talnoria.ahd.net.ServerDiscovery;
import com.talnoria.devicefire.R;

import java.util.List;

/**
 * Generic options select activity. Start a specific sender thread here or make option changes.
 */
@Deprecated
public class SelectOptions extends Activity implements View.OnClickListener {
	/**
	 * Replaced by a new sender on every canned-PCD click, so the field holds only the most recent
	 * one.
	 */
	WanSenderThread cannedSender;
	HdataSender hdataSender;
	/**
	 * Filled in by the app component in onCreate; every reader below runs after that injection.
	 */
	AppPreferences settings;
	/**
	 * Records that a bind was requested, so unbindPanService calls unbindService at most once per
	 * bindPanService call.
	 */
	private boolean bound = false;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; the only reader
	 * copies it into a local and checks it for null first.
	 */
	private BluetoothPanService panService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the binder handed back by BluetoothPanService to be its
			// LocalBinder.
			BluetoothPanService.LocalBinder binder = (BluetoothPanService.LocalBinder) service;
			panService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			panService = null;
		}
	};

	/**
	 * Builds one message from fixed segment text, with segments ended by \r. Only the PID segment
	 * varies: it is filled from four default shared-preference strings, each defaulting to "". For
	 * example, a pid of 123 and an assigning authority of X give
	 * "PID|||123^^^Android-AHD&X&ISO^PI||" followed by family^given^^^^^L.
	 */
	private String buildCannedPcdMessage() {
		// Preferences are read on every call, so edits made between clicks show up in the next
		// message.
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SelectOptions.this);
		String	cannedPcdData =
			"MSH|^~\\&|EXM TEST Example AHD^FEEDABEEDEADBEEF^EUI-64||||20120628145625-0500||ORU^R01^ORU_R01|00120120628145625720|P|2.6|||NE|AL|||||IHE PCD ORU-R012006^HL7^2.16.840.1.113883.9.n.m^HL7\r" +
			"UAC|EXM_AUTH|EXM-mOXP^text^VOICE^A^PASS: 99\r" +
			"PID|||" + defaultSharedPreferences.getString(getString(R.string.wan_pid_key), "") + "^^^Android-AHD&" + defaultSharedPreferences.getString(getString(R.string.wan_assigning_auth_key), "") + "&ISO^PI||" +
				defaultSharedPreferences.getString(getString(R.string.wan_familyname_key), "") + "^" + defaultSharedPreferences.getString(getString(R.string.wan_givenname_key), "") + "^^^^^L\r" +
			"OBR|1|JOXP-PCD^EXM Example AHD^FEEDABEEDEADBEEF^EUI-64|JOXP-PCD^EXM Example AHD^FEEDABEEDEADBEEF^EUI-64|182777000^monitoring of patient^SNOMED-CT|||20120628145623.905-0500|20120628145624.001-0500\r" +
			"OBX|1||531981^MDC_MOC_VMS_MDS_AHD^MDC|0|||||||X|||||||FEEDABEEDEADBEEF^^FEEDABEEDEADBEEF^EUI-64\r" +
			"OBX|2|CWE|68218^MDC_ATTR_REG_CERT_DATA_AUTH_BODY^MDC|0.0.0.1|2^auth-body-continua||||||R\r" +
				"OBX|3|ST|532352^MDC_REG_CERT_DATA_CONTINUA_VERSION^MDC|0.0.0.1.1|2.0||||||R\r" +
				"OBX|4|NM|532353^MDC_REG_CERT_DATA_CONTINUA_CERT_DEV_LIST^MDC|0.0.0.1.2|16391~8199||||||R\r" +
			"OBX|5|CWE|68218^MDC_ATTR_REG_CERT_DATA_AUTH_BODY^MDC|0.0.0.2|2^auth-body-continua||||||R\r" +
			"OBX|6|CWE|532354^MDC_REG_CERT_DATA_CONTINUA_REG_STATUS^MDC|0.0.0.2.1|1^unregulated(0)||||||R\r" +
			"OBX|7|CWE|68218^MDC_ATTR_REG_CERT_DATA_AUTH_BODY^MDC|0.0.0.3|2^auth-body-continua||||||R\r" +
			"OBX|8|CWE|532355^MDC_REG_CERT_DATA_CONTINUA_AHD_CERT_LIST^MDC|0.0.0.3.1|0^observation-upload-soap||||||R\r" +
			"OBX|9|CWE|68220^MDC_TIME_SYNC_PROTOCOL^MDC|0.0.0.4|532224^MDC_TIME_SYNC_NONE^MDC||||||R\r" +
			"OBX|10||528404^MDC_DEV_SPEC_PROFILE_BCA^MDC|1|||||||X|||||||0022D6014AFBD418^^0022D6014AFBD418^EUI-64~D6:01:4A:FB:D4:00^Bluetooth SIG^D6:01:4A:FB:D4:00^EUI-48\r" +
			"OBX|11|ST|531970^MDC_ID_MODEL_MANUFACTURER^MDC|1.0.0.1|ANDROID HEALTH LINK TEST DATA||||||R\r" +
			"OBX|12|ST|531969^MDC_ID_MODEL_NUMBER^MDC|1.0.0.2|Generic Mutt Agent||||||R\r" +
			"OBX|13|ST|531976^MDC_ID_PROD_SPEC_FW^MDC|1.0.0.3|Revision 14.5||||||R\r" +
			"OBX|14|ST|531972^MDC_ID_PROD_SPEC_SERIAL^MDC|1.0.0.4|1203ARF33342||||||R\r" +
			"OBX|15|CWE|68218^MDC_ATTR_REG_CERT_DATA_AUTH_BODY^MDC|1.0.0.5|2^auth-body-continua||||||R\r" +
			"OBX|16|ST|532352^MDC_REG_CERT_DATA_CONTINUA_VERSION^MDC|1.0.0.5.1|2.0||||||R\r" +
			"OBX|17|NM|532353^MDC_REG_CERT_DATA_CONTINUA_CERT_DEV_LIST^MDC|1.0.0.5.2|4~8196~16388~24580~7~8199~16391~24583~8~8200~16392~24584~15~8207~16399~24591~72~8264~16456~24648||||||R\r" +
			"OBX|18|CWE|68218^MDC_ATTR_REG_CERT_DATA_AUTH_BODY^MDC|1.0.0.6|2^auth-body-continua||||||R\r" +
			"OBX|19|CWE|532354^MDC_REG_CERT_DATA_CONTINUA_REG_STATUS^MDC|1.0.0.6.1|1^unregulated(0)||||||R\r" +
			"OBX|20|CWE|67925^MDC_ATTR_POWER_STAT^MDC|1.0.0.7|1^(0)||||||R\r" +
			"OBX|21|CWE|68219^MDC_TIME_CAP_STATE^MDC|1.0.0.8|1^(0)~1^(1)~1^(2)~1^(11)||||||R\r" +
			"OBX|22|CWE|68220^MDC_TIME_SYNC_PROTOCOL^MDC|1.0.0.9|532224^MDC_TIME_SYNC_NONE^MDC||||||R\r" +
			"OBX|23|NM|68221^MDC_TIME_SYNC_ACCURACY^MDC|1.0.0.10|536870911875|264339^MDC_DIM_MICRO_SEC^MDC|||||R\r" +
			"OBX|24|NM|68222^MDC_ATTR_TIME_RES_ABS^MDC|1.0.0.11|1000000|264339^MDC_DIM_MICRO_SEC^MDC|||||R\r" +
				"OBX|25|DTM|67975^MDC_ATTR_TIME_ABS^MDC|1.0.0.12|20120628145622.000||||||R|||20120628145623.905-0500\r" +
					"OBX|26|NM|188736^MDC_MASS_BODY_ACTUAL^MDC|1.0.0.13|70.7|263875^MDC_DIM_KILO_G^MDC|||||R|||20120628145624.000-0500\r" +
					"OBX|27|NM|188740^MDC_LEN_BODY_ACTUAL^MDC|1.0.0.14|167.5|263441^MDC_DIM_CENTI_M^MDC|||||R|||20120628145624.000-0500\r" +
					"OBX|28|NM|188752^MDC_RATIO_MASS_BODY_LEN_SQ^MDC|1.0.0.15|25.22|264096^MDC_DIM_KG_PER_M_SQ^MDC|||||R|||20120628145624.000-0500\r" +
					"OBX|29|ST|68167^MDC_ATTR_SOURCE_HANDLE_REF^MDC|1.0.0.15.1|1.0.0.13||||||R\r"; //The last one must have a \r!
		return cannedPcdData;
	}

	/**
	 * bound becomes true as soon as the bind is requested; panService is filled in later,
	 * asynchronously, by the connection callback.
	 */
	void bindPanService() {
		Intent serviceIntent = new Intent(this, BluetoothPanService.class);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	void unbindPanService() {
		// The guard makes repeated calls, or a call with no earlier bind, do nothing.
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

    @Override
    public void onClick(View v) {
		if (v.getId() == R.id.btnSendCannedPCD) {
			// The sender thread is started before the message is queued on it.
			cannedSender = new WanSenderThread(this, settings);
			cannedSender.start();
			cannedSender.addDocument(buildCannedPcdMessage());
		} else if (v.getId() == R.id.btn_send_hdata_doc) {
			// A new discovery object and a new token client are created for every send and handed
			// to the sender.
			ServerDiscovery restFinder = new ServerDiscovery();
			OAuthTokenClient tokenClient = new OAuthTokenClient();
			hdataSender = new HdataSender(this, "Health@Home", AttributeCodecs.createOuiAndManufacturerId(15523389, 336489295153L).bytes,
					restFinder, tokenClient, settings);
			// Set before start(), so the flag is already in place when the thread begins.
			hdataSender.setStopAfterSend(true);
			hdataSender.start();
			hdataSender.enqueueDocument(buildCannedPcdMessage()); //TODO: build full hdata transfer document
		} else if (v.getId() == R.id.btn_get_timeout) {
			// The prompt's initial value comes from NexusAgent.getBufferSize, and an accepted
			// entry is stored through NexusAgent.setBufferSize. Per the prompt text, a factor of 2
			// turns the 3-second timeout into 6 seconds.
			PromptDialog factorPrompt = new PromptDialog(this, "GET Request Timeout Extension",
					"This option extends the standard timeout (which is 3 seconds) on the GET request during configuration by the factor entered here. " +
					" The default is 2: thus 2x3 = 6 seconds. The number shall be some non zero positive value.",
					"Done", "", "", NexusAgent.getBufferSize()) {

				@Override
				public boolean onValueEntered(int updatedFactor) {
					// Zero and negative entries are logged and refused with false, leaving the
					// stored value unchanged.
					if (updatedFactor <= 0) {
						Log.d("SelectOptions", "onPosClicked() called with: updatedFactor = [" + updatedFactor + "]");
						return false;
					}
					NexusAgent.setBufferSize(updatedFactor);
					return true;
				}

				@Override
				public boolean onValuesEntered(List<Integer> updatedValues) {
					// This prompt works only with a single value, so the list callback always
					// refuses.
					return false;
				}
			};

			factorPrompt.show();
			// Returning here skips finish(), so the activity stays open behind the dialog.
			return;
		} else if (v.getId() == R.id.btn_configs_to_reject) {
			// The current list from settings is shown as the dialog's starting entries.
			final List<Integer> currentRejects = settings.getRejectedConfigurations();
			PromptDialog configsToRejectPrompt = new PromptDialog(this, "Configurations To Reject",
					"Enter configurations as decimal numbers or as HEX numbers (prefixed by 0x). " +
							"Separate each entry by a return!",
					"Done", "", "", currentRejects) {
				@Override
				public boolean onValueEntered(int updatedValue) {
					return false;
				}

				@Override
				public boolean onValuesEntered(List<Integer> updatedValues) {
					// Replaces the contents of the list returned by settings in place, keeping the
					// order and any duplicates of the entries. It then saves through a ConfigReset
					// built on the application context.
					settings.getRejectedConfigurations().clear();
					settings.getRejectedConfigurations().addAll(updatedValues);
					new ConfigReset(SelectOptions.this.getApplicationContext()).save();
					return true;
				}
			};
			configsToRejectPrompt.show();
			// Same as above: the activity must stay open while the dialog is showing.
			return;
		} else if (v.getId() == R.id.btn_redo_aps) {
			// Copied to a local so that a disconnect setting the field to null cannot affect the
			// worker thread, which keeps using this reference.
			final BluetoothPanService service = panService;
			if (service == null) {
				Log.d("SelectOptions", "APS/Hdata service not connected yet.");
				return;
			}
			// stop() and then establishAps() run off the UI thread; a failure is only logged.
			// finish() below runs without waiting for this thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					service.getDataManager().stop();
					if (!service.getDataManager().establishAps()) {
						Log.d("SelectOptions", "APS/Hdata failed to start.");
					}
				}
			}).start();
		}
		// Reached by the two send buttons and by redo APS once the service is connected.
		finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((HealthAtHomeApplication) getApplication()).getAppComponent().injectSelectOptions(this);
		// Must come before the findViewById calls, which look up views in this layout.
		setContentView(R.layout.options);
		setTitle(R.string.select_options);

        CheckBox chkSaveApdu = (CheckBox) findViewById(R.id.chkApdu);
        // Each checkbox starts from the stored setting, so the screen shows the current
        // configuration.
        chkSaveApdu.setChecked(settings.isSaveApduDumps());

        CheckBox chkSavePcd01 = (CheckBox) findViewById(R.id.chkPcd01);
        chkSavePcd01.setChecked(settings.isSavePcd01Dumps());

		CheckBox serializeConfiguration = (CheckBox) findViewById(R.id.chkSerializeCfg);
		serializeConfiguration.setChecked(settings.isSerializeConfig());

		CheckBox autoBtleConnect = (CheckBox) findViewById(R.id.chkAutoBtleConnect);
		autoBtleConnect.setChecked(settings.isAutoBtleConnect());

		CheckBox directBtleConnect = (CheckBox) findViewById(R.id.chkDirectBtleConnect);
		directBtleConnect.setChecked(settings.isDirectBtleConnect());

		Button sendCannedPcd = (Button) findViewById(R.id.btnSendCannedPCD);
		sendCannedPcd.setOnClickListener(this);

		Button sendHdata = (Button) findViewById(R.id.btn_send_hdata_doc);
		sendHdata.setOnClickListener(this);

		// Redo APS related data handling only if APS is supported
		Button redoAps = (Button) findViewById(R.id.btn_redo_aps);
		// When APS is not supported, the button is disabled and gets no listener, so onClick never
		// sees its id.
		if (settings.isSupportAps()) {
			redoAps.setOnClickListener(this);
		} else {
			redoAps.setEnabled(false);
		}

		Button getTimeoutFactor = (Button) findViewById(R.id.btn_get_timeout);
		getTimeoutFactor.setOnClickListener(this);

		Button configRejects = (Button) findViewById(R.id.btn_configs_to_reject);
		configRejects.setOnClickListener(this);

        chkSaveApdu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox theBox = (CheckBox) v;

                // When checked, the app files directory path is passed to NexusAgent.setLabel;
                // when unchecked, null is passed.
                if (theBox.isChecked()) {
                    settings.setSaveApduDumps(true);
                    NexusAgent.setLabel(getFilesDir().toString());
                } else {
                    settings.setSaveApduDumps(false);
                    NexusAgent.setLabel(null);
                }
            }
        });

        chkSavePcd01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox theBox = (CheckBox) v;

                settings.setSavePcd01Dumps(theBox.isChecked());
            }
        });

		serializeConfiguration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox theBox = (CheckBox) v;
				boolean isChecked = theBox.isChecked();
				// The stored flag and NexusAgent.setEnabled always receive the same value.
				settings.setSerializeConfig(isChecked);
				NexusAgent.setEnabled(isChecked);
			}
		});

		autoBtleConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox theBox = (CheckBox) v;
				// disconnectAll runs only when the stored flag actually changes. For example, if
				// the box becomes checked while the stored value is already true, nothing is
				// disconnected. After the update the stored value equals the box state, and that
				// value is passed to setAutoConnect.
				if (theBox.isChecked()) {
					if (!settings.isAutoBtleConnect()) {
						BtleConnectionManager.instance.disconnectAll();
					}
					settings.setAutoBtleConnect(true);
				} else {
					if (settings.isAutoBtleConnect()) {
						BtleConnectionManager.instance.disconnectAll();
					}
					settings.setAutoBtleConnect(false);
				}
				BtleConnectionManager.instance.setAutoConnect(settings.isAutoBtleConnect());
			}
		});

		directBtleConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox theBox = (CheckBox) v;
				boolean isChecked = theBox.isChecked();
				// The stored flag and BtleConnectionManager's connect-after-pairing setting
				// receive the same value.
				settings.setDirectBtleConnect(isChecked);
				BtleConnectionManager.instance.setConnectAfterPairing(isChecked);
			}
		});

		// Binding finishes asynchronously, so a redo APS tap right after the screen opens can
		// still find panService null.
		bindPanService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the bind made in onCreate; it is guarded by bound.
		unbindPanService();
	}
}
