package com.talnoria.ahd.hdpadapter.channel;

import com.talnoria.ahd.asn.AsnTypes;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.talnoria.ahd.asn.AsnTypes.IntBase2;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.MdcCodeFormatter;
import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.ConnectionFactory;
import com.talnoria.devicefire.R;
import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
* This class connects Android's Bluetooth Health (HDP) profile to the mOXP
* stack.
* <p>
* The health profile proxy is obtained in {@link #connect()} using
* getProfileProxy() method of the Bluetooth Adapter class. The
* onServiceConnected callback provides an instance of the Bluetooth Health
* Profile {@link #health}. On the first connection, a registration thread
* registers this application (acting as a Sink) for every specialization in
* {@link #specializations} that is not yet registered.
* <p>
* Since the stack is asynchronous, a latch pauses the thread until it is
* released in the health application status callback method. If registered,
* the registered app configuration is added to {@link #appConfigurations}.
* <p>
* When a health channel is connected, a {@link HealthNexus} is created for it
* and handed to the accepter. When it is disconnected, the nexuses of the
* device are stopped and disconnected.
* <p>
* When un-registration is performed, a similar latch is used to pause the
* thread until the unregistration status callback is signaled.
*
*/
public final class HealthAdapter implements Closeable {
	private static final String TAG = HealthAdapter.class.getName();

	/**
	 * Static, so every instance shares one proxy; set on service connect, cleared on disconnect,
	 * and handed to each new HdpChannel.
	 */
	private static BluetoothHealth health = null;
	private        boolean             isChannelConnected      = false;
    /**
     * Holds one pending register or unregister wait at a time; each operation replaces it, and it
     * is set to null once a batch finishes so channel callbacks skip it.
     */
    private        CountDownLatch      latch  = null;
    private 	   boolean 			   registrationPending 	= false;
    
	/**
	 * Set only by a service disconnect below API 17; the next registerMissing() unregisters
	 * everything before registering again.
	 */
	private boolean 					needsUnregister 	= false;

	/** The configurations currently registered with the BT stack */
	private List<BluetoothHealthAppConfiguration> appConfigurations = new CopyOnWriteArrayList<BluetoothHealthAppConfiguration>();

	/** The configurations to be registered with the BT stack */
	private static List<AsnTypes.Code> specializations = new ArrayList<AsnTypes.Code>(Arrays.asList(DeviceUnits.strengthFitness, DeviceUnits.sleepApnoeaTherapy, DeviceUnits.cardiometer, DeviceUnits.glucometer, DeviceUnits.bloodPressureCuff,
			DeviceUnits.weighScale, DeviceUnits.bodyCompositionAnalyzer, DeviceUnits.oneToThreeLeadEcg, DeviceUnits.thermometer, DeviceUnits.pulseOximeter, DeviceUnits.independentLivingHub, DeviceUnits.medicationMonitor));

	/**
	 * Counts HEALTH service connections since the last disconnect; only the first starts
	 * registration.
	 */
	private int       connectedCount = 0;
    /**
     * Kept in step with nexusByChannel: createNexus() adds a key to both, disconnectDevice()
     * removes it from both.
     */
    final private  HashMap<BluetoothDevice, HashSet<DeviceAppKey>>  channelsByDevice  = new HashMap<BluetoothDevice, HashSet<DeviceAppKey>>();
	final private  HashMap<DeviceAppKey, HealthNexus>  nexusByChannel  = new HashMap<DeviceAppKey, HealthNexus>();

	private final BluetoothAdapter adapter;

    private ConnectionFactory accepter;

    private final MessageHandler messageHandler;	
	private final Context context;	

    /**
     * Constructor to instantiate HealthAdapter. The context must implement
     * {@link MessageHandler}, otherwise an exception is raised.
     */
	public HealthAdapter(Context context){   
		Log.i(TAG, "Starting AndroidHDPAdpater.");

        this.context = context;
        
        if(context instanceof MessageHandler) {
        	messageHandler = (MessageHandler) context;
        } else {
        	// The context must implement MessageHandler, because status and error text is shown
        	// through it.
        	throw new RuntimeException(context.toString() + " must implement MessageHandler");
        }

        adapter = BluetoothUtil.getAdapter();
	}

    /**
     * Creates a nexus for a newly connected channel, or returns the one already created.
     * @return the nexus of the channel, or null if the accepter rejected it.
     */
    private final HealthNexus createNexus(BluetoothDevice device, int channel, ParcelFileDescriptor descriptor, BluetoothHealthAppConfiguration config) {
    	HealthNexus nexus;

    	Log.i(TAG, "device " + device + " added channel: " + channel);
    	
    	// A repeated connected callback for the same device, channel and configuration returns the
    	// existing nexus instead of opening a second one.
    	DeviceAppKey key = new DeviceAppKey(device, channel, config);
    	nexus = nexusByChannel.get(key);
    	if(nexus != null) {
    		Log.i(TAG, "nexus " + nexus + " already created for connection");
    	} else {
	    	HdpChannel reader = new HdpChannel(health);
	        nexus = new HealthNexus(reader, key, this);
	        // setAccepter() must have been called before any channel connects, since the accepter
	        // is used here without a check.
	        Connection sink = accepter.newConnection(nexus);
	        if(sink == null) {
	        	Log.i(TAG, "accepter rejected the new nexus");
	        	// The rejected key is not yet in the maps, so flush() disconnects only channels of
	        	// this device that were recorded earlier.
	        	nexus.flush();
	        	health.disconnectChannel(device, config, channel);
	        	try {
	        		descriptor.close();
	        	} catch (IOException ex) {
	        		Log.e(TAG, "closing the rejected channel descriptor failed: " + ex.getMessage());
	        	}
	        	nexus = null;
	        } else {
	            nexus.attachSink(sink);
	        	HashSet<DeviceAppKey> channels = channelsByDevice.get(device);
	        	if(channels == null) {
	        		channels = new HashSet<DeviceAppKey>();
	        		channelsByDevice.put(device, channels);
	        	}
	        	
	        	// Both maps are filled before the reader is opened on the descriptor.
	        	channels.add(key);
	        	nexusByChannel.put(key, nexus);
	        	// notify the channel
	        	reader.open(device, descriptor, nexus);
	        }
    	}
        
        return nexus;
    }

    private void unregisterConfiguration(BluetoothHealthAppConfiguration config) {
    	final String opThis = "Un-Registration Specialization " + BluetoothUtils.getHealthDeviceName(config.getDataType());
    	// Created before the request so a status callback that arrives before await() counts down
    	// this latch and not an earlier one.
    	latch = new CountDownLatch(1);

        if(health == null || !health.unregisterAppConfiguration(config)) {
    		Log.e(TAG, String.format(context.getString(R.string.lni_x_returned_false), opThis));
    		messageHandler.showMessage(String.format(context.getString(R.string.lni_x_returned_false), opThis));
    		
        } else { 
            try {
            	Log.i(TAG, "Trying to unregister: " + Integer.toString(config.getDataType()));
                // A timeout is only logged; the caller moves on to the next configuration.
                if (!latch.await(10, TimeUnit.SECONDS)) {
                	Log.e(TAG, opThis + " timed out.");
                }

            } catch (final InterruptedException ex) {
            	Log.i(TAG, "The InterrupedException is signaled on countDownEnd. Message: " + ex.getMessage());
            }
        }
    }

    private void registerSpecialization(AsnTypes.Code spec, ArrayList<String> errorList) {
    	latch = new CountDownLatch(1);
		final String deviceName = BluetoothUtils.getHealthDeviceName(spec.value);
		final String opThis = String.format(context.getString(R.string.lni_register_dev), deviceName);
    	// Every specialization registers under this same name; only the data type tells them
    	// apart.
    	final String regUUID = "Health@Home";

		Log.i(TAG, opThis);

		// A null proxy or a false return is recorded at once, without waiting for a callback.
		if(health == null || !health.registerSinkAppConfiguration(regUUID, spec.value, healthCallback)) {
			errorList.add(opThis + " returned failure");
			Log.e(TAG, opThis + " returned failure");
		} else {
			try {
				// A failure status also counts the latch down, so it shows only in the log and
				// adds nothing to errorList; only timeouts and interrupts are reported.
				if (!latch.await(10, TimeUnit.SECONDS)) {
					errorList.add(opThis + " timed out");
					Log.e(TAG, opThis + " timed out.");
				}
			} catch (final InterruptedException ex) {
				String err = "The InterrupedException is signaled on countDownEnd while " + opThis + ". Message: " + ex.getMessage();
				errorList.add(err);
				Log.i(TAG, err);
			}
		}
    }

    /**
     * Tears down every channel of the device, not just the one reported, and drops the device from
     * both maps.
     */
    private void disconnectDevice(BluetoothDevice device) {
    	HashSet<DeviceAppKey> channels = channelsByDevice.get(device);
    	if(channels == null) {
    		Log.i(TAG, "unknown device disconnected");
    	} else {
    		for(DeviceAppKey key : channels) {
    			HealthNexus nexus = nexusByChannel.remove(key);
    			if(nexus != null) {
    				try {
						// The reader is stopped before the sink is told of the disconnect.
						nexus.getReader().stop();
					} catch (InterruptedException ex) {
						Log.e(TAG, "Stopping Read thread threw an interrupted exception " + ex.getMessage());
						ex.printStackTrace();
					}
    				Log.i(TAG, "Signaling disconnect");
    				nexus.disconnectSink();
    			} else {
    				Log.e(TAG, "nexus for remote " + key + " missing!");
    			}
    		}
    		channelsByDevice.remove(device);
    	}
    }

	protected static BluetoothHealth getHealth() {
		return health;
	}

	private void releaseLatch() {
		CountDownLatch current = latch;
		if (current != null) {
			current.countDown();
		}
	}

	/**
	 * Built with the current thread's Looper, so error text posted from RegistrationThread is
	 * shown on the thread that constructed this adapter.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if(msg.obj != null) {
				messageHandler.showMessage((String)msg.obj);
			}

			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private void closeNexuses() throws IOException {
		Collection<HealthNexus> nexi = nexusByChannel.values();
		// flush() asks the stack to disconnect each nexus's device; the maps themselves are
		// emptied only by the later disconnect callbacks.
		for(HealthNexus nexus : nexi) {
			nexus.disconnectSink();
			nexus.flush();
		}
	}

	private List<String> registerMissing() {
		ArrayList<String> errorList = new ArrayList<String>();

		// Clears configurations left over from a pre-API-17 service disconnect before anything is
		// registered again.
		if(needsUnregister) {
			unregisterAll();
			needsUnregister = false;
		}

		for(AsnTypes.Code spec : specializations) {
			boolean alreadyRegistered = false;
			// The success callback adds the configuration before counting down, so a data type
			// listed twice is registered only once.
			if (appConfigurations != null && !appConfigurations.isEmpty()) {
				for (BluetoothHealthAppConfiguration config: appConfigurations) {
					if (config.getDataType() == spec.value) {
						alreadyRegistered = true;
						break;
					}
				}
			}

			if(alreadyRegistered) {
				Log.i(TAG, "Specialization " + BluetoothUtils.getHealthDeviceName(spec.value) + " already registered. Skipping.");
			} else {
				registerSpecialization(spec, errorList);
			}
		}

		Log.i(TAG, "Registrations completed");

		// From here on, channel-state callbacks find no latch to count down.
		latch = null;

		return errorList;
	}

	/**
	 * Returns the current list of Specializations to be registered
	 *
	 * @return  the current list
	 */
	public List<AsnTypes.Code> getSpecializations() {
		return specializations;
	}

	/**
	 * Replaces the old specialization list with the new one and, if the
	 * health profile is connected, registers any missing specializations.
	 *
	 * @param specializations  the replacement list
	 *
	 * @return a list of errors in processing, or null if the health profile is not connected
	 */
	public List<String> replaceSpecializations(List<AsnTypes.Code> specializations) {
		// Stores the caller's list itself in the static field, so it affects every instance.
		HealthAdapter.specializations = specializations;

		// Runs on the caller's thread and may block up to 10 s per missing specialization; with no
		// proxy the new list is registered on the next first connection.
		return health != null ? registerMissing() : null;
	}

	private class RegistrationThread extends Thread {

		public RegistrationThread() {
		}

		@Override
		public void run() {
			// Each registration can block for up to 10 s, so the batch runs on its own thread.
			List<String> errorList = registerMissing();
			if (!errorList.isEmpty()) {
				String msgStr = "";
				for (String err : errorList) {
					// Errors are joined one per line into a single message.
					msgStr = msgStr.concat(err + "\n");
				}
				Message msg = Message.obtain();
				msg.obj = msgStr;
				handler.sendMessage(msg);
			}
		}
	}

	public void disconnect(BluetoothDevice device) {
		// channelsByDevice is final and initialised, so in practice only a null device returns
		// here.
		if(device == null || channelsByDevice == null) {
			Log.e(TAG, "null device or nothing connected");
			return;
		}
		
		// Disconnect from each of the endpoints
		HashSet<DeviceAppKey> channels = channelsByDevice.get(device);
    	if(channels == null) {
    		Log.e(TAG, "attempt to disconnect an unknown device");
    	} else {
    		for(DeviceAppKey key : channels) {
    			HealthNexus nexus = nexusByChannel.get(key);
    			if(nexus != null) {
    				// Only requests the disconnect; maps and nexuses are cleaned up when the stack
    				// reports the channel DISCONNECTED.
    				health.disconnectChannel(device, key.config, key.appId);
    			} else {
    				Log.e(TAG, "nexus for remote " + key + " missing!");
    			}
    		}
    	}
	}

	public void setAccepter(ConnectionFactory accepter)  {
		if(accepter == null) {
			throw new IllegalArgumentException("provided ConnectionAccepter is null");
		}
		
		this.accepter = accepter;
	}

	/**
	 * The result only says whether the proxy request was accepted; registration starts later in
	 * onServiceConnected.
	 */
	public boolean connect() {
		// Establish connection to the proxy.
		return adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEALTH);
	}

    /**
     * Closes the Bluetooth Health profile proxy and the nexuses of all channels.
     */
	@Override
	public void close() throws IOException {
		if (adapter != null) {
			Log.i(TAG, "Terminating Bluetooth Health profile.");
			adapter.closeProfileProxy(BluetoothProfile.HEALTH, health);
		}

		closeNexuses();
    }

    public void unregisterAll() {
        if (appConfigurations == null || health == null) {
        	Log.e(TAG, "Health Application Configuration or BluetoothHealth object list is null. No registrations to clear.");
        } else {
        	// Clear all registered health applications
        	for (BluetoothHealthAppConfiguration config : appConfigurations) {
        		// Each unregistration waits up to 10 s; the list is cleared afterwards whatever
        		// the outcome.
        		unregisterConfiguration(config);
        	}

        	appConfigurations.clear();

        	Log.i(TAG, "Unregistrations completed");

        	latch = null;
         }
    }

	@Override
	public String toString() {
		return HealthAdapter.class.getName();
	}

	/** Receives the messages to be shown to the user. */
	public interface MessageHandler {
		void showMessage(String message);
	}

	/**
	 * This handles connection and disconnection of Bluetooth device on signals received from
	 * Bluetooth stack.
	 */
	private final BluetoothHealthCallback healthCallback = new BluetoothHealthCallback() {
		/**
		 * On registering application, this function is called. Indicates states such as
		 * BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE, APP_CONFIG_REGISTRATION_SUCCESS, APP_CONFIG_UNREGISTRATION_FAILURE,
		 * APP_CONFIG_UNREGISTRATION_SUCCESS.
		 *
		 * Since stack is asynchronous, the registration for next device type can happen
		 * only when the current registration is complete. Thus a latch is used to pause
		 * the application until the registration/un-registration is complete.
		 *
		 * A successfully registered configuration is added to {@link #appConfigurations}.
		 */
		@Override
		public void onHealthAppConfigurationStatusChange(	BluetoothHealthAppConfiguration config, int status) {
			String deviceName = BluetoothUtils.getHealthDeviceName(config.getDataType());
			String message = " of the Bluetooth Health Application for " + deviceName;

			if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE) {
				Log.e(TAG, "Registration" + message + " failed");

				// Counting down on failure lets the waiting registration continue with the next
				// specialization.
				releaseLatch();

			} else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS ) {

				Log.i(TAG, "Registration" + message + " is successful");
				// A repeated success for a known configuration does not count down, so the waiter
				// runs on to its timeout.
				if (!appConfigurations.contains(config)) {
					appConfigurations.add(config);

					releaseLatch();
				} else {
					Log.e(TAG, "Registration" + message + " has already been done!!");
				}

			} else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE) {
				Log.e(TAG, "Un-Registration" + message + " failed");
				releaseLatch();
			} else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS) {
				Log.i(TAG, "Un-Registration" + message + " successful");

				releaseLatch();
			}
		}

		/**
		 * This callback function is used to indicate connection status of a Bluetooth channel.
		 * The states can be any one from the below:
		 * STATE_CHANNEL_DISCONNECTED, STATE_CHANNEL_CONNECTING, STATE_CHANNEL_CONNECTED,
		 * STATE_CHANNEL_DISCONNECTING.
		 *
		 * Callbacks for a configuration not present in {@link #appConfigurations} are ignored.
		 * When a channel is connected, a nexus is created for it. When a channel changes from
		 * a connecting, connected or disconnecting state to STATE_CHANNEL_DISCONNECTED, the
		 * waiting latch is released and, unless the connecting attempt failed, the device is
		 * disconnected from the mOXP stack.
		 */

		@Override
		public void onHealthChannelStateChange(BluetoothHealthAppConfiguration config, BluetoothDevice device, int prevState, int newState,
				ParcelFileDescriptor fd, int channelId) {

			String message;

			Log.i(TAG, String.format("fromState %d ----------> toState %d on channelId %d specialization %d", prevState, newState, channelId, config.getDataType()));

			BluetoothHealthAppConfiguration handle = null;

			// Find the configuration applicable for this callback
			for (BluetoothHealthAppConfiguration i : appConfigurations) {
				if (config.equals(i)) {
					handle = config;
					break;
				}
			}

			if (handle == null) {
				Log.e(TAG, "Bluetooth Health callback signaled for an unregistered device type. Ignoring!");

			} else if ((prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED 
					&& newState == BluetoothHealth.STATE_CHANNEL_CONNECTING)) {

				Log.i(TAG, String.format("Connecting to Bluetooth channel id %d; Data type is %s", channelId, MdcCodeFormatter.format(DeviceUnits.kind8, new IntBase2(config.getDataType()))));

			} else if ( (prevState == BluetoothHealth.STATE_CHANNEL_CONNECTED || prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING
					|| prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTING) 
					&& (newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) ) {

				message = "The Bluetooth channel " + channelId + " has signaled disconnected.";
				Log.i(TAG, message);

				if (latch != null) {
					Log.i(TAG, "Callback signaled fail");
					isChannelConnected = false;
					latch.countDown();
				}

				// A failed connecting attempt never got a nexus, so there is nothing to tear down.
				if (prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING) {
					// The connecting attempt failed. Device may be paired but
					// not in range or there is some other error.
					message = "Connecting attempt failed. Device may be paired but out of range or there is an error.";
					Log.i(TAG, message);
				} else {
					// Disconnect the mOXP stack from the device if connected.
					Log.i(TAG, "Disconnect the mOXP stack from the device if connected");
					// All channels of the device are torn down here, not only channelId.
					disconnectDevice(device);
					if (health.getConnectionState(device) != BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {
						Log.e(TAG, "Android Error: Bluetooth channel is signaled disconnected (0) but API says it is " + health.getConnectionState(device) );
					}
				}

			} else if ( (prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING || prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) 
					&& (newState == BluetoothHealth.STATE_CHANNEL_CONNECTED) ) {

				// channel connected
				message = String.format("Connected to Bluetooth channel id %d; waiting for data.", channelId);
				Log.i(TAG, message);

				if (latch != null) {
					Log.i(TAG, "Callback signaled connected");
                    isChannelConnected = true;
					latch.countDown();
				}

				// Add file descriptor to reader
				createNexus(device, channelId, fd, config);

			} else if (newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {

                disconnectDevice(device);
			    Log.i(TAG, String.format("Disconnection of Bluetooth HDP channel %d successful.", channelId));
			}
		}
	};

	/**
	 * Bluetooth service connection / disconnection callback. Callback receives the instantiated
	 * Bluetooth health profile object. On the first connection, the specializations in
	 * {@link HealthAdapter#specializations} are registered on a separate thread.
	 */
	private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {

			if (profile == BluetoothProfile.HEALTH) {
				// Every HEALTH connection raises the count; later ones only log and show a
				// message.
				connectedCount++;

				String message;

				if (connectedCount == 1) {
					messageHandler.showMessage(context.getString(R.string.lni_hdp_service_connected));
					message = context.getString(R.string.lni_bluetooth_health_service_connected);
					Log.i(TAG, message);
				} else {
					message = String.format(context.getString(R.string.lni_bluetooth_skip_reg), connectedCount);
					Log.e(TAG, message);
					messageHandler.showMessage(message);
				}

				// Assigned before the thread starts, because registerMissing() reads it.
				health = (BluetoothHealth) proxy;		

				if (connectedCount == 1) {
					new RegistrationThread().start();
				}
			}
		}

		/**
		 * This function is called when the service disconnects. Handles only
		 * the Bluetooth Health profile.
		 */
		@Override
		public void onServiceDisconnected(int profile) {

			if (profile == BluetoothProfile.HEALTH) {
				// Reset so that the next connection registers again.
				connectedCount = 0;

				String message = "";

				// From API 17 the stack drops the configurations itself; on older releases they
				// are flagged for explicit unregistration on the next registerMissing().
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					message = "Bluetooth Service has disconnected. Android system has deleted configurations.";
					Log.i(TAG, message);
					appConfigurations.clear();
				} else {
					message = "Bluetooth Service has disconnected. Set flag to Unregister configurations before re-registering.";
					needsUnregister = true;
					Log.i(TAG, message);				
				}

				health = null;
			}
		}
	};
}
