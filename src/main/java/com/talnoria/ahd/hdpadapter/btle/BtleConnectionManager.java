/*
 * Manages Bluetooth LE bonding and GATT connections. connect2() creates one BtleGattCallback per
 * BluetoothDevice and keeps it in the connections map, which the other connection methods read or
 * change under a lock on that map. pairDevice() starts bonding and blocks on bondLatch until one
 * of three things happens: the inner BondStateReceiver, registered in the constructor, reports
 * bonded or unpaired through bondResult, or 30 seconds pass. The receiver also drops a device's
 * callback when the device unpairs, and it can connect an LE device that becomes paired outside
 * pairDevice(). Feedback is posted as toasts through messageHandler, and shutdown() releases both
 * the connections and the receiver.
 */
package com.talnoria.ahd.hdpadapter.btle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.listener.EventListener;
import com.talnoria.devicefire.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the pairing and connection of Bluetooth LE devices.
 * 
 * This class is used together with BtleGattCallback, which handles each device's connection.
 */
@TargetApi(18)
public class BtleConnectionManager {

   private static final String logTag = BtleConnectionManager.class.getName();
   /**
    * Passed to each BtleGattCallback created in connect2(); null until the constructor sets it.
    */
   private EventListener listener = null;

   //GATT callbacks of the known devices
   private final HashMap<BluetoothDevice, BtleGattCallback> connections = new HashMap<BluetoothDevice, BtleGattCallback>();

   private Context context = null;
   /**
    * Non-null only while pairDevice() is running. The receiver counts it down to release the
    * waiting thread, and a non-null value makes another pairDevice() call refuse to start. It is
    * volatile because the pairing thread writes it and the receiver's thread reads it.
    */
   private volatile CountDownLatch bondLatch = null;
   /**
    * Outcome the receiver writes before releasing bondLatch: 1 means bonded and 2 means unpaired.
    * It is reset to 0 at the start of each pairing, so 0 means no result arrived, as after a
    * timeout.
    */
   private volatile int bondResult = 0;

   /**
    * Read only when the receiver connects a device that became paired outside pairDevice(); direct
    * connect2() callers pass their own flag.
    */
   private boolean autoConnect = false;

   private boolean connectAfterPairing = false;

   /**
    * Maps each device kind (kind1 of a DeviceUnits entry) to its drawable. For a kind that is not
    * listed, SparseIntArray.get() without a default returns 0, so the main screen's lookups give
    * the unknown device's drawable as their default.
    */
   public final static SparseIntArray deviceTypes = new SparseIntArray();
   static {
      deviceTypes.put(DeviceUnits.bloodPressureCuff.value, R.drawable.blood_pressure);
      deviceTypes.put(DeviceUnits.cardiometer.value, R.drawable.cardio);
      deviceTypes.put(DeviceUnits.glucometer.value, R.drawable.glucometer);
      deviceTypes.put(DeviceUnits.continuousGlucoseMeter.value, R.drawable.glucometer);
      deviceTypes.put(DeviceUnits.pulseOximeter.value, R.drawable.pulse_oximeter);
      deviceTypes.put(DeviceUnits.strengthFitness.value, R.drawable.strength_fitness);
      deviceTypes.put(DeviceUnits.thermometer.value, R.drawable.thermometer);
      deviceTypes.put(DeviceUnits.weighScale.value, R.drawable.weigh_scale);
      deviceTypes.put(DeviceUnits.medicationMonitor.value, R.drawable.med_monitor);
      deviceTypes.put(DeviceUnits.bodyCompositionAnalyzer.value, R.drawable.bca_image);
      deviceTypes.put(DeviceUnits.peakFlowMeter.value, R.drawable.peak_flow_meter);
      deviceTypes.put(DeviceUnits.respirationRateMonitor.value, R.drawable.respiration_rate);
      deviceTypes.put(DeviceUnits.oneToThreeLeadEcg.value, R.drawable.ecg);
      deviceTypes.put(DeviceUnits.inrMonitor.value, R.drawable.inr);
      deviceTypes.put(DeviceUnits.sleepApnoeaTherapy.value, R.drawable.sabte);
   }

   /** Pointer to the last BtleConnectionManager created. Used to quickly access adapter to do connections.
    */
   public static BtleConnectionManager instance = null;

   /**
    * Always true here, so every constructor registers the receiver.
    */
   private boolean receiverEnabled = true;
   private BluetoothManager bluetoothManager = null;
   /**
    * Set by registerReceiver() and cleared by unregisterReceiver(), so a second unregister does
    * nothing.
    */
   private BondStateReceiver bondReceiver = null;

   /**
    * Default constructor
    * @param context
    */
   public BtleConnectionManager(Context context, EventListener listener) {
      this.context = context;
      this.listener = listener;
      // bondReceiver is still null here because field initializers run before the constructor
      // body, so each instance registers exactly one receiver.
      if (receiverEnabled && bondReceiver==null) {
    	  registerReceiver();
      }
      // Each construction replaces this reference. An earlier instance keeps its receiver
      // registered until its own shutdown() runs.
      instance = this;
   }

   /**
    * Shows the text of posted messages as toasts.
    */
   private Handler messageHandler = new Handler(new Handler.Callback(){
     @Override
     public boolean handleMessage(Message msg) {
        // Handler(Callback) binds to the Looper of the thread that creates this manager, so the
        // toasts appear on that thread. That thread must have a Looper, or construction fails.
        if (msg.obj!=null) {
           String message = (String) msg.obj;
           Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        // Returning false lets Handler.handleMessage() run as well, which does nothing by default.
        return false;
     }
   });

   /**
    * Lets the receiver and other threads show a toast without calling Toast from a thread that
    * lacks a Looper.
    */
   private void showMessage(String message) {
	   Message m = Message.obtain();
       m.obj = message;
       messageHandler.sendMessage(m);
   }
   
   /**
    * Clean up all connected devices and unregisters broadcast listeners.
    */
   public void shutdown() {
      // unregisterReceiver() checks for null, so calling shutdown() a second time leaves the
      // receiver side unchanged.
      this.disconnectAll();
      this.unregisterReceiver();
   }
   
   /**
    * Disconnects the GATT connection of a BTLE device.
    * @param device
    */
   public void disconnect2(BluetoothDevice device) {
      // Only asks the GATT link to disconnect. The callback stays in the map, so a later
      // connect2() for the same device takes the reconnect path and calls connect() on the same
      // BluetoothGatt.
      synchronized(connections) {
         if (device != null) {
            if (connections.get(device) != null) {
               if (connections.get(device).getGatt() != null) {
                  connections.get(device).getGatt().disconnect();
               }
            }
         }
      }
   }

   /**
    * Sets the autoConnect flag used when connecting a device after it became paired.
    * @param autoConnect
    */
   public void setAutoConnect(boolean autoConnect) {
      this.autoConnect = autoConnect;
   }

   /**
    * Get the UUID of the BLE device of current connection.
    * @param device
    */
   public UUID getDeviceUuid(BluetoothDevice device) {
      // Stays null when the device is null or has no callback in the map. Otherwise it is the
      // callback's active service UUID, which may itself be null.
      UUID uuid = null;
      if (device != null) {
         synchronized(connections) {
            if (connections.get(device) != null) {
               uuid = connections.get(device).getActiveServiceUuid();
            }
         }
      }
      return uuid;
   }

   /**
    * Disconnect all BTLE devices
    */
   public void disconnectAll() {
      // Holding the lock for the whole loop keeps connect2() and removeDevice() from changing the
      // map during iteration, which would throw ConcurrentModificationException.
      synchronized(connections) {
         for (Map.Entry<BluetoothDevice, BtleGattCallback> entry : connections.entrySet()) {
            entry.getValue().cleanUp();
         }
         // After clearing, connect2() treats every device as new and creates a fresh callback for
         // it.
         connections.clear();
      }
   }
   /**
    * When set, a BTLE device is connected once it becomes paired outside of pairDevice().
    * @param flag
    */
   public void setConnectAfterPairing(boolean flag) {
      connectAfterPairing = flag;
   }


   /**
    * Unregisters the broadcast receiver for Bluetooth changes.
    */
   protected void unregisterReceiver() {
      if (bondReceiver != null) {
         Log.i(logTag, "Shutting down Broadcast Receiver");
         context.unregisterReceiver(bondReceiver);
         bondReceiver = null;
      }
   }

   /**
    * Cleans up and forgets the callback of one device; the receiver also calls this when a device
    * unpairs. A null device, or one not in the map, is ignored.
    */
   public void removeDevice(BluetoothDevice device) {
      if (device != null) {
         synchronized(connections) {
            if (connections.containsKey(device)) {
               Log.d(logTag, "Removing BTLE device from static map");
               connections.get(device).cleanUp();
               connections.remove(device);
            }
         }
      }
   }

   /**
    * Registers the broadcast receiver for Bluetooth bond state changes.
    */
   protected void registerReceiver() {
      // onReceive() acts only on ACTION_BOND_STATE_CHANGED, so intents matching the other actions
      // in this filter, such as pairing requests, reach it and are ignored.
      this.bondReceiver = new BondStateReceiver();
      IntentFilter intent = new IntentFilter();
      intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
      intent.addAction(BluetoothDevice.EXTRA_DEVICE);
      intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
      intent.addAction(BluetoothDevice.EXTRA_PAIRING_VARIANT);
      intent.addAction("android.bluetooth.device.extra.PAIRING_VARIANT_PIN");

      // Registered without a Handler, so onReceive() runs on the main thread.
      context.registerReceiver(bondReceiver, intent);
   }

   /**
    * Pairs with a device, using the hidden API (reflection) below API 19.
    * Returns when either a) bonding succeeds
    *                     b) bonding fails
    *                     c) bonding times out
    *                     d) device was already paired
    *                     e) device was already in the process of pairing
    * @param device
    * @returns true if the device became paired during this call, false otherwise
    */
   @SuppressLint("NewApi")
   public boolean pairDevice(BluetoothDevice device) {
      // Holds the createBond() result first, then is overwritten at the end with the bond outcome.
      boolean bondDisplayed = false;

      // A pairing already waiting keeps the latch non-null. This call then only posts a toast and
      // returns false, without touching bondResult.
      if (bondLatch!=null) {
         Message m = Message.obtain();
         m.obj = "Pairing or unpairing operation still in progress";
         messageHandler.sendMessage(m);
      }
      else {
         // The latch is created before createBond(), so a bonded broadcast that arrives right
         // after the call still finds a latch to count down.
         bondLatch = new CountDownLatch(1);
         bondResult = 0;
         // Only BOND_NONE starts a new bond. BOND_BONDING and BOND_BONDED leave bondDisplayed
         // false, so the latch is released at once and the call returns false.
         if (BluetoothDevice.BOND_NONE==device.getBondState()) {
            // From API 19 createBond() is public. Below that, the same method is looked up by name
            // and invoked through reflection, and any exception there counts as bonding not
            // started.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
               Log.i(logTag, "Calling createBond().");
               bondDisplayed = device.createBond();
            }
            else {
               Log.i(logTag, "Calling createBond() by Reflection");
               try{
                  final Method createBondMethod = device.getClass().getMethod("createBond", (Class[])null);
                  bondDisplayed = (Boolean)createBondMethod.invoke(device, (Object[])null);
               }
               catch (Exception e) {
                  Log.e(logTag, "Trying to pair threw an exception. Message "+e.getMessage());
                  bondDisplayed = false;
               }
            }
         }
         else if (BluetoothDevice.BOND_BONDING==device.getBondState()) {
            Log.i(logTag, "Device bonding.");
            bondDisplayed = false;
         }
         else if (BluetoothDevice.BOND_BONDED==device.getBondState()) {
            Log.i(logTag, "Device already bonded.");
            bondDisplayed = false;
         }

         if (bondDisplayed) {
            Log.i(logTag, "Awaiting Bond.");
            try {
               // Blocks the calling thread for up to 30 seconds. The receiver runs on the main
               // thread, so this must be called from another thread for the receiver to release
               // the latch before the timeout.
               if (!bondLatch.await(30, TimeUnit.SECONDS)) {
                  Log.e(logTag, "Bond process timed out. Cancelling. Using reflection to call 'cancelBondProcess'");
                  // On timeout the hidden cancelBondProcess() is invoked by reflection. Its result
                  // is discarded when bondDisplayed is recomputed below.
                  final Method cancelMethod = device.getClass().getMethod("cancelBondProcess", (Class[])null);
                  bondDisplayed = (Boolean)cancelMethod.invoke(device, (Object[])null);
               }
            } catch (InterruptedException e) {
               Log.e(logTag, "Countdown Latch threw an exception. Message "+e.getMessage());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         else {
            // Nothing waits on the latch in this case; it is released and then dropped below.
            bondLatch.countDown();
         }
         // Clearing the latch ends the pairing. A bonded broadcast that arrives after this is
         // handled as pairing done outside pairDevice().
         bondLatch = null;
         // Only an explicit bonded report counts: bondResult 1 gives true, while 2 (unpaired) or 0
         // (timeout, interrupt or no bond started) gives false. Example: for an already bonded
         // device createBond() is never called, bondResult stays 0 and the result is false.
         bondDisplayed = bondResult==1;
      }

      return bondDisplayed;
   }

   /**
    * Unpairs with a device by using the hidden API (reflection).
    * @param device
    * @returns the result of removeBond, false if the call failed
    */
   public boolean unpairDevice(BluetoothDevice device) {
      // Uses the hidden removeBond() through reflection on every API level, and any lookup or
      // invocation failure gives false. The bond change itself reaches the receiver later as a
      // broadcast.
      boolean unbondDisplayed = false;
      try {
         final Method createBondMethod = device.getClass().getMethod("removeBond", (Class[])null);
         unbondDisplayed = (Boolean)createBondMethod.invoke(device, (Object[])null);
      }
      catch (Exception e) {
         Log.e(logTag, "Trying to unpair threw an exception. Message "+e.getMessage());
         unbondDisplayed = false;
      }

      return unbondDisplayed;
   }

   /**
    * Connects to a device. 
    * @param device
    */
   public void connect2(BluetoothDevice device, boolean autoconnect) { 
      // A null device only produces a toast and a log entry. Toast is called directly here, so the
      // calling thread needs a Looper.
      if (device==null) {
         android.widget.Toast.makeText(context, "Requested device is null!", android.widget.Toast.LENGTH_LONG).show();
         Log.i(logTag, "Requested device is null!");
      }
      else {
    	 boolean found = false;
         synchronized(connections) {
            // An existing callback leads either to the early return while stage 2 is set, or to
            // the reconnect path below.
            if (connections.containsKey(device)) {
               found = true;
               Log.i(logTag, "Current stage of device "+device.getName()+" is "+connections.get(device).getConnectionStage());
               //Stage 2: still connecting
               if (connections.get(device).getConnectionStage()==2) {
                  Log.i(logTag, "Previous connection to device "+device.getName()+" is still waiting for connection");
                  android.widget.Toast.makeText(context, "Still waiting for connection", android.widget.Toast.LENGTH_LONG).show();
                  // Returns without starting another attempt while the previous one is still in
                  // stage 2.
                  return;
               }
            }
         }

         if (!found) {
            Log.i(logTag, "Connecting to a new BTLE device "+device.getName()+" There are "+connections.size()+" devices in the map.");
            BtleGattCallback callback = new BtleGattCallback(context, listener, autoconnect);

            android.bluetooth.BluetoothGatt gatt = null;
            // The new callback receives every GATT event for this device's connection.
            gatt = device.connectGatt(context, autoconnect, callback);
            // When connectGatt() returns null, the callback is not stored, so the next connect2()
            // treats the device as new again.
            if (gatt==null) {
               android.widget.Toast.makeText(context, "Failed to create the BluetoothGatt object! Connection failed.", android.widget.Toast.LENGTH_LONG).show();
            }
            else {
               synchronized(connections) {
                  connections.put(device, callback);
               }
            }

         }
         else {
            Log.i(logTag, "ReConnecting to a BTLE device "+device.getName()+" There are "+connections.size()+" devices in the map.");
            synchronized(connections) {
               // Stage 2 is set before connect(), so another connect2() sees the attempt as in
               // progress. It goes back to 0 when connect() refuses to start.
               if (connections.get(device).getGatt()!=null) {
                  if (!connections.get(device).isConnected()) {
                     //Stage 2: connecting, stage 0: idle
                     connections.get(device).setConnectionStage(2);
                     boolean connecting = connections.get(device).getGatt().connect();
                     if (!connecting)
                        connections.get(device).setConnectionStage(0);
                     Log.i(logTag, "Reconnection attempt to BTLE device "+device.getName()+" is "+connecting);
                  }
                  else {
                     Log.i(logTag, "Already connected to BTLE device "+device.getName());
                     android.widget.Toast.makeText(context, "Already connected to BTLE device "+device.getName(), android.widget.Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  //No BluetoothGatt object yet: connect again with the existing callback
                  Log.i(logTag, "Re-connecting to a BTLE device "+device.getName()+" that previously failed");
                  // The BluetoothGatt this returns is not kept here; the map keeps holding the
                  // same callback.
                  device.connectGatt(context, autoconnect, connections.get(device));
               }
            }
         }
      }
   }

   /**
    * Receives pairing notifications to give feedback on the pairing state.
    *
    */
   private class BondStateReceiver extends BroadcastReceiver {

      private final String logTag = BondStateReceiver.class.getName();
      /**
       * Last bond state seen per device address, used to ignore a repeated bonded broadcast; an
       * entry is removed when its device unpairs.
       */
      private final HashMap<String, Integer> bondStates = new HashMap<String, Integer>();

      /**
       * Handles bond state changes. A repeated "bonded" signal for the same device is ignored.
       */
      @Override
	  @SuppressLint("NewApi")
      public void onReceive(Context context, Intent intent) {
         BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


         if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            int mode = 0;
            int prevmode = 0;
            // Android's bond constants are BOND_NONE 10, BOND_BONDING 11 and BOND_BONDED 12. A
            // missing extra yields BluetoothDevice.ERROR.
            mode = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            prevmode = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            Log.i(logTag, "BT State Receiver called with notification device pairing state changed. Previous "+prevmode+" Current "+mode);
            // Example: states 11 then 12 are stored in turn. A second 12 for the same address
            // matches the stored 12, and the method returns before any toast or latch signal.
            synchronized(bondStates) {
               if (!bondStates.containsKey(device.getAddress())) {
                  bondStates.put(device.getAddress(), mode);
               }
               else if (bondStates.get(device.getAddress())==BluetoothDevice.BOND_BONDED && mode==BluetoothDevice.BOND_BONDED) {
                  Log.e(logTag, "Android BTLE API error; Bonding complete signaled again. Returning doing nothing.");
                  return;
               }
               else {
                  bondStates.put(device.getAddress(), mode);
               }
            }

            // Example: prevmode 12 with mode 10 is an unpairing. A failed bond going from 11 to 10
            // matches too, since prevmode is not 10.
            if (mode == BluetoothDevice.BOND_NONE && prevmode != BluetoothDevice.BOND_NONE) {
               Log.i(logTag, "Device became unpaired.");
               BtleConnectionManager.this.showMessage("Device became unpaired. Repairing is necessary to work with it.");
               synchronized(bondStates) {
                  if (bondStates.containsKey(device.getAddress())) {
                     Log.i(logTag, "Removing device from double-pairing signal workaround map since it has unpaired.");
                     bondStates.remove(device.getAddress());
                  }
               }
               // removeDevice() is called only on API 18 and up, the level this class targets for
               // LE connections.
               if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
                  BtleConnectionManager.this.removeDevice(device);
               }
               // Releases a waiting pairDevice() with result 2, so it returns false.
               if (bondLatch!=null) {
                  bondResult = 2;
                  bondLatch.countDown();
               }
            }
            if (mode == BluetoothDevice.BOND_BONDED) {
               Log.i(logTag, "Device became paired.");
               BtleConnectionManager.this.showMessage("Device became paired.");
               // bondLatch is read once into a local because pairDevice() may set it to null
               // between the check and countDown().
               CountDownLatch latch = bondLatch;
               if (latch!=null) {
                  bondResult = 1;
                  latch.countDown();
               }
               else {
                  //No pairing in progress here: connect the paired LE device if requested
                  if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 && device.getType()==BluetoothDevice.DEVICE_TYPE_LE && connectAfterPairing) {
                     // Reached only on API 18 and up, for an LE device with connectAfterPairing
                     // set; it connects using the flag from setAutoConnect().
                     BtleConnectionManager.this.connect2(device, autoConnect);
                  }
               }
            }
         }
      }
   }
}
