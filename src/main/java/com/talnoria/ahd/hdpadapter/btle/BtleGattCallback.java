package com.talnoria.ahd.hdpadapter.btle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.d.a.b.pedometer.PedometerCommands;
import com.velraria.protocol.records.ParseException2;
import com.d.a.gatt.BleUuid;
import com.d.a.gatt.GattUuid;
import com.velraria.ble.parsing.BytePattern;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.observation.SecureEnvelope;
import com.talnoria.ahd.listener.EventListener;
import com.talnoria.ahd.hdpadapter.channel.BluetoothUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The BtleGattCallback class extends the Android Gatt Event Callback interface
 * for the Bluetooth Low Energy (BTLE) connection with the BTLE device.
 *
 * This class is only called when BTLE is supported and used.
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtleGattCallback extends BluetoothGattCallback {

    private static final String TAG = BtleGattCallback.class.getName();

    /**
     * Carries one message to the main thread for notifyUser.
     */
    private static class ToastRunnable implements Runnable {
        ToastRunnable(String message, Context context) {
            this.context = context;
            this.message = message;
        }
        String message;
        Context context;

        @Override
        public void run() {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This thread discovers the services in the proper order and handles the
     * services.  Any kind of work is done inside the thread.
     */
    class GattSetupThread extends Thread {

        private BluetoothGatt gatt = null;

        GattSetupThread(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        /**
         * Filled once per callback object, so a list from an earlier connection is kept. A kind
         * can appear twice, for example cardiometer for heart rate plus an activity monitor, or
         * pulse oximeter for both pulse ox services.
         */
        private void collectSupportedTypes(BluetoothGatt gatt) {
            if (!measurementTypes.isEmpty()) return;
            if (gatt.getService(UUID.fromString(GattUuid.HeartRate.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.oneToThreeLeadEcg.value);
                measurementTypes.add(DeviceUnits.cardiometer.value);
                measurementTypes.add(DeviceUnits.electrocardiogramHeartRate.value);
            }

            if (gatt.getService(UUID.fromString(GattUuid.Glucose.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.glucometer.value);
            }

            // A device that also has the IdtPe128 service is not counted as a blood pressure cuff.
            if (gatt.getService(UUID.fromString(GattUuid.BloodPressure.bleUuid.toString())) != null &&
                gatt.getService(UUID.fromString(GattUuid.IdtPe128Service.bleUuid.toString())) == null) {
                measurementTypes.add(DeviceUnits.bloodPressureCuff.value);
            }

            if (gatt.getService(UUID.fromString(GattUuid.HealthThermometer.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.thermometer.value);
            }

            if (gatt.getService(UUID.fromString(GattUuid.PulseOxService.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.pulseOximeter.value);
            }

            if (gatt.getService(UUID.fromString(GattUuid.NoninProprietaryPulseOx.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.pulseOximeter.value);
            }

            if (gatt.getService(UUID.fromString(GattUuid.KrakenAmmService.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.medicationMonitor.value);
            }

            if (gatt.getService(UUID.fromString(GattUuid.ContinuousGlucose.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.continuousGlucoseMeter.value);
            }

            if (gatt.getService(UUID.fromString(GattUuid.IdtPe128Service.bleUuid.toString())) != null ||
                gatt.getService(UUID.fromString(GattUuid.ActivityMonitorService.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.cardiometer.value);
            }

            /**
             * Body composition takes precedence over the weight scale services.
             */
            if (gatt.getService(UUID.fromString(GattUuid.BodyComposition.bleUuid.toString())) != null) {
                measurementTypes.add(DeviceUnits.bodyCompositionAnalyzer.value);
            }
            else if (gatt.getService(UUID.fromString(GattUuid.WeightScale.bleUuid.toString())) != null ||
                    gatt.getService(UUID.fromString("23434100-1fe4-1eff-80cb-00ff78297d8b")) != null) {
                // The service with this literal UUID counts as a weight scale too.
                measurementTypes.add(DeviceUnits.weighScale.value);
            }
        }



        /**
         * Write the given command to the IdtPe128 command characteristic and wait for the
         * response indication in the IdtPe128 Response characteristic.
         *
         * @param cmdCharacteristic The characteristic on which the command is written.
         * @param activeCommand The command to write. This become the value of the characteristic.
         * @param id The caption we use in the generated log records and error reports.
         */
         private void writeIdtCommand(BluetoothGattCharacteristic cmdCharacteristic, byte[] activeCommand, String id){

            // Writes the command, then waits for the matching indication. onCharacteristicChanged
            // routes it to indicationLatch while activeServiceUuid is the IdtPe128 service. A
            // missed indication costs 10 s, and the next command still goes out.
            cmdCharacteristic.setValue(activeCommand);
            if (writeCharacteristicAndWait(cmdCharacteristic, 10) && connected) {
                Log.i(TAG, "Waiting for IdtPe128 " + id +"  response indication.");
                // Created only once the write is confirmed. A response arriving earlier finds no
                // latch and takes the ordinary delivery path.
                indicationLatch = new CountDownLatch(1);
                try {
                    awaitingIdtIndication = true;
                    if (indicationLatch.await(10, TimeUnit.SECONDS)) {
                        Log.i(TAG, "IdtPe128 response indication for " + id + " received.");
                    } else {
                        Log.e(TAG, "IdtPe128 response indication for " + id + " did not complete after 10 seconds");
                    }
                    indicationLatch = null;
                } catch (InterruptedException ie) {
                    Log.e(TAG, "Countdown latch interrupted exception. Should not happen. Message: " + ie.getMessage());
                    ie.printStackTrace();
                }
            }  else {
                Log.e(TAG, "Sending " + id + " command on IdtPe128 command failed.");
            }
        }


        /**
         * Once initialized, the reader is reused across reconnects, and deviceInfo keeps the
         * system ID read earlier. An IllegalArgumentException leaves both as they were.
         */
        private void initDeviceInformation(BluetoothGattService svc) {

            try {
                if (deviceInfoReader != null && deviceInfoReader.isInitialized()) {
                    Log.i(TAG, "Device Information Service values already obtained. Do not need to re-read.");
                } else {
                    deviceInfoReader = new DeviceInformationReader(svc, 10, connected, this);
                    deviceInfo = deviceInfoReader.getSystemId();
                }
            } catch (IllegalArgumentException ex) {
                Log.i(TAG, "Device Information Service could not be initialized. Reason: " + ex.getMessage());
            }
        }

        private boolean readTimeCharacteristic(BluetoothGattCharacteristic timeCharacteristic) {
            /**
             * Just read the current time and use it.
             */
            if (!readCharacteristicAndWait(timeCharacteristic, 10)) {
                disconnectDevice("Reading time characteristic timed out");
                return false; // we are done!
            } else {
                sensorTimeBytes = timeCharacteristic.getValue();
                return true;
            }
        }


        /**
         * Returns true if the given device time varies too much from the hub's "authoritative" clock.
         *
         * @param deviceTime The characteristic with the device's reporting of the current time.
         * @param authoritativeTime The "authoritative" current time, which if null is obtained here.
         * @return True if the device's time is out of sync with the authoritative
         */
        private boolean isClockOffLimit(byte[] deviceTime, Calendar authoritativeTime) {

            /**
             * Make sure we have the current time for AHD to compare to the device's current
             * time or authoritative time.
             */
            if (authoritativeTime == null) {
                // A null authoritative time means now; syncDeviceTime uses that for its read-back
                // check.
                authoritativeTime = Calendar.getInstance();
            }

            // deviceTime must hold at least 7 bytes: year little-endian, month 1-12, day, hour,
            // minute, second. Example: 0xE8 0x07 gives 232 + 7 * 256 = 2024.
            Calendar deviceTimeCal = Calendar.getInstance();

            Log.i(TAG, "Time characteristic is writable; write the current date and time in it if needed.");
            /**
             * Clear all bytes of calendar in order to update individual fields.
             */
            deviceTimeCal.clear();
            /**
             * Set our Calendar object with the current time from the device time characteristic
             */
            deviceTimeCal.set((deviceTime[0] & 0xff) + ((deviceTime[1] << 8) & 0xff00), (deviceTime[2] & 0xff) - 1,  //month - 1 : in java.util.Calendar months are 0-11 !
                    deviceTime[3] & 0xff, deviceTime[4] & 0xff, deviceTime[5] & 0xff, deviceTime[6] & 0xff);

            /**
             * Get the difference in milliseconds of the AHD clock time and the current time of sensor
             */
            long milliseconds = deviceTimeCal.getTimeInMillis() - authoritativeTime.getTimeInMillis();
            Log.i(TAG, "Ahd time " + authoritativeTime.getTimeInMillis() + " differs from device time " + deviceTimeCal.getTimeInMillis() + " by " + milliseconds + " milliseconds");

            // More than 10 s apart in either direction. Exactly 10000 ms still counts as in sync.
            return milliseconds > 10000L || milliseconds < -10000L;
        }

        /**
         * Sync the device time clock with the hub's "authoritative" clock.
         *
         * @param timeCharacteristic The characteristic with the device's reporting of the current time.
         * @param curTime The time read as bytes from the device time characteristic.
         * @param dateTimeFormat This determines the format the device uses to represent the current time
         *                         1 means the 10 byte Current Time data format.
         *                         2 means the 7 byte DateTime characteristic data format.
         * @return          The most current time the device time clock was set to.
         */
        private byte[] syncDeviceTime(BluetoothGattCharacteristic timeCharacteristic, byte[] curTime, int dateTimeFormat) {

            Log.i(TAG, "Time characteristic properties are " + timeCharacteristic.getProperties());
            /**
             * Only write this characteristic if is writable.
             */
            if ((timeCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {

                /**
                 * Make sure we have the current time for AHD to compare to the device's current time.
                 */
                Calendar now = Calendar.getInstance();

                // Encoded from the same instant passed to isClockOffLimit, so the comparison and
                // the written value agree.
                byte[] currentTime = encodeCalendar(now, dateTimeFormat);

                /**
                 * Set the device time clock with the hub's "authoritative" clock if it is off too
                 * much.
                 */
                if (curTime != null && isClockOffLimit(curTime, now)) {

                    Log.i(TAG, "Setting time.");
                    Log.d(TAG, "Read time bytes: " + BluetoothUtils.formatBytes(curTime));
                    Log.d(TAG, "AHD time bytes: " + BluetoothUtils.formatBytes(currentTime));
                    timeCharacteristic.setValue(currentTime);

                    // A failed write keeps the time read from the device.
                    if (!writeCharacteristicAndWait(timeCharacteristic, 6)) {
                        Log.e(TAG, "Time characteristic write failed. Moving on.");
                    } else {
                        /**
                         * Is time set for the device?
                         */
                        Log.i(TAG, "Did time get set?");
                        // Read back to learn whether the device took the new time. A timeout
                        // disconnects, and the first read value is returned.
                        if (!readCharacteristicAndWait(timeCharacteristic, 10)) {
                            disconnectDevice("Reading time characteristic for set time check timed out");
                        } else if (!isClockOffLimit(timeCharacteristic.getValue(), null)) {
                            // Within 10 s of now, so the hub's encoding is reported rather than
                            // the re-read bytes.
                            curTime = currentTime;
                        } else {
                            /**
                             * The device kept its own time, so use what it reports.
                             */
                            Log.e(TAG, "Set time was done but device ignored it.");
                            curTime = timeCharacteristic.getValue();
                        }
                    }
                }
            }
            return curTime;
        }

        /**
         *
         * @param now  The current time represented by the given calendar will be encoded
         * @param dateTimeFormat 1 means the 10 byte Current Time data format
         *                       2 means the 7 byte DateTime characteristic data format
         * @return The encoded time
         */
        private byte[] encodeCalendar(Calendar now, int dateTimeFormat) {
            // Format 2 gives the 7-byte DateTime layout and any other value gives 10 bytes. Only
            // format 1 fills bytes 7 to 9, so other values leave them zero.
            int size = dateTimeFormat == 2? 7: 10;
            byte[] currentTime = new byte[size];
            // Year little-endian: 2024 is 0x07E8, written as 0xE8 then 0x07.
            currentTime[0] = (byte) (now.get(Calendar.YEAR) & 0xff);
            currentTime[1] = (byte) ((now.get(Calendar.YEAR) >> 8) & 0xff);
            // Calendar months run 0-11, while the wire uses 1-12.
            currentTime[2] = (byte) (now.get(Calendar.MONTH) + 1);
            currentTime[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
            currentTime[4] = (byte) now.get(Calendar.HOUR_OF_DAY);
            currentTime[5] = (byte) now.get(Calendar.MINUTE);
            currentTime[6] = (byte) now.get(Calendar.SECOND);

            if (dateTimeFormat == 1) {
                // Calendar counts Sunday=1 to Saturday=7, while the Current Time format counts
                // Monday=1 to Sunday=7. Sunday: (1+5)%7+1 = 7. Monday: (2+5)%7+1 = 1.
                currentTime[7] = (byte) ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
                // Fractions of a second in 1/256 units: 500 ms gives 128, and 999 ms gives 255.
                currentTime[8] = (byte) (now.get(Calendar.MILLISECOND) * 256 / 1000);
                // Adjust reason with no flags set.
                currentTime[9] = 0;
            }
            return currentTime;
        }



        /**
         * Sent once per started service, after the measurement record. It is tagged with the
         * battery service UUID rather than activeServiceUuid.
         */
        private void readBatteryLevel() {

            BluetoothGattService batterySvc = gatt.getService(UUID.fromString(GattUuid.BatteryService.bleUuid.toString()));
            if (batterySvc == null) {
                return;
            }
            Log.i(TAG, "Reading Battery characteristic.");
            BluetoothGattCharacteristic batteryLevelChar = batterySvc.getCharacteristic(UUID.fromString(GattUuid.BatteryCharacteristic.bleUuid.toString()));
            if (batteryLevelChar == null) {
                Log.e(TAG, "No Battery characteristic in the Battery service!!");
                return;
            }

            if (!readCharacteristicAndWait(batteryLevelChar, 10)) {
                Log.e(TAG, "Battery characteristic could not be read!!");
            }
            measurementListener.onCharacteristic(gatt.getDevice().getAddress(), batteryLevelChar.getUuid(), batteryLevelChar.getValue(), deviceInfo, batterySvc.getUuid(), null);
        }


        /**
         * Asks for all stored records through the Record Access Control Point. Indications on that
         * characteristic must already be on, so callers enable them first. A failed write only
         * informs the user, and the connection stays up.
         */
        private void requestAllRecords(BluetoothGattCharacteristic racpCharacteristic) {

            Log.i(TAG, "Invoke RACP transfer all data.");
            if (racpCharacteristic != null) {
                Log.i(TAG, "Set RACP transfer.");
                byte[] value = new byte[2];
                Arrays.fill(value, (byte) 0);
                // request transfer of all records
                value[0] = 0x01;
                // Byte 0 is the op code and byte 1 the operator in the Record Access Control Point
                // format.
                value[1] =0x01;
                racpCharacteristic.setValue(value);
                if (!writeCharacteristicAndWait(racpCharacteristic, responseTimeout)) {
                    notifyUser("Writing RACP transfer all data failed");
                }
            }
        }


        private void readCurrentTime(BluetoothGattService currentTimeSvc) {
            if (currentTimeSvc == null) {
                return;
            }
            Log.i(TAG, "Device supports a Current Time Service.");
            BluetoothGattCharacteristic currentTimeChar = currentTimeSvc.getCharacteristic(UUID.fromString(GattUuid.CurrentTime.bleUuid.toString()));
            if (currentTimeChar == null) {
                return;
            }

            // Format 1 is the 10-byte Current Time layout. A null result leaves currentTimeBytes
            // untouched.
            byte[] val = readAndSyncTime(currentTimeChar, 1);
            if (val == null) {
                return;
            }
            // Any length other than 10 is made exactly 10. A 7-byte value keeps its 7 bytes
            // followed by three zeros, and a 12-byte value loses its last two.
            if (val.length != 10) {
                Log.e(TAG, "Device returned a CurrentTime value of length " + val.length + ". Should be 10!");
                notifyUser("Device error! Returned a CurrentTime value of length " + val.length + ". Should be 10!");
                /**
                 * Fix the result for convenience to avoid null pointers
                 */
                int len = val.length;
                if (len > 10) len = 10;
                currentTimeBytes = new byte[10];
                /**
                 * Initially store all zeroes as a precaution
                 */
                Arrays.fill(currentTimeBytes, (byte) 0);
                System.arraycopy(val, 0, currentTimeBytes, 0, len);
            } else {
                currentTimeBytes = val;
            }
        }

        private boolean ensureServicesDiscovered() {

            /**
             * Start the service discovery process.
             * Block until callback signals completion.
             */
            if (!connected) {
                return false;
            }
            // Services found on an earlier connection are reused, and encryption is still awaited.
            if (!gatt.getServices().isEmpty()) {
                Log.i(TAG, "Services already discovered. No need to repeat.");
                checkEncryption();
                return true;
            }

            // The latch exists before discoverServices is called, so a fast callback is not
            // missed.
            serviceDiscoveryLatch = new CountDownLatch(1);
            String message = "";
            /**
             * Start assuming that the service discovery offering will succeed.
             * If it doesn't an update will be made.
             */
            serviceDiscoverySucceeded = true;

            if (gatt.discoverServices()) {
                try {
                    // onServicesDiscovered sets the flag. A result from another device or after
                    // disconnection does not count down, and the wait then ends after 20 s.
                    if (serviceDiscoveryLatch.await(20, TimeUnit.SECONDS)) {
                        serviceDiscoveryLatch = null;
                        if (serviceDiscoverySucceeded) {
                            checkEncryption();
                            return true;
                        }
                        message = "Service discovery callback reported a Gatt Error";
                    } else {
                        message = "Performing service discovery did not complete after 20 seconds";
                    }
                } catch (InterruptedException ie) {
                    message = "Countdown latch interrupted exception. Should not happen; disconnecting. Message: "+ie.getMessage();
                    ie.printStackTrace();
                }
            } else {
                message = "Service discovery method attempt failed. Disconnecting from device.";
            }

            // Every failure path disconnects, and run() then decides about reconnecting.
            disconnectDevice(message);
            serviceDiscoveryLatch = null;
            Log.e(TAG, message);
            notifyUser(message);
            return false;
        }

        /**
         * Common start for a measurement service, in this order: time read, status 4, measurement
         * record, CGM session data, battery level, then live delivery with the queue flushed.
         * False, when the time or CGM reads fail, stops the caller before any notification is
         * enabled.
         */
        private boolean startService(BluetoothGattService svc) {
            if (readDateTimeCharacteristic(svc)) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 4);
                // The Nonin proprietary service reports with an 8-byte all-zero deviceInfo,
                // replacing what initDeviceInformation read.
                if (svc.getUuid().toString().equalsIgnoreCase(GattUuid.NoninProprietaryPulseOx.bleUuid.toString())) {
                    deviceInfo = new byte[8];
                    Arrays.fill(deviceInfo, (byte) 0);
                }
                sendMeasurementRecord();
                if (readCgmSessionStart(svc)) {
                    readBatteryLevel();
                    deliveringLive = true;
                    // Flush any pending (queued) measurements
                    synchronized (pendingMeasurements) {
                        if (!pendingMeasurements.isEmpty()) {
                            Log.i(TAG, "Measurement Queue has " + pendingMeasurements.size() + " entries.");
                            for (GattCharacteristicValue entry : pendingMeasurements) {
                                measurementListener.onCharacteristic(entry.getGatt().getDevice().getAddress(), entry.getCharacteristic().getUuid(), entry.getCharacteristic().getValue(), deviceInfo, activeServiceUuid, entry.getValue());
                            }
                        }
                        pendingMeasurements.clear();
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         *
         * @param dateTimeCharacteristic    The characteristic where the time is read from
         * @param dateTimeFormat            1 means the 10 byte Current Time data format.
         *                                  2 means the 7 byte DateTime characteristic data format.
         * @return  The time read from the device, after the clock of the device is sync'ed
         *          with the authoritative hub clock.
         */
        private byte[] readAndSyncTime(BluetoothGattCharacteristic dateTimeCharacteristic, int dateTimeFormat) {
            // Stays null when the characteristic is not readable, and syncDeviceTime then gets
            // null as the device time.
            byte[] curTime = null;
            /**
             * No need to compare device time with AHD time if it is not readable.
             */
            if ((dateTimeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                if (!readCharacteristicAndWait(dateTimeCharacteristic, 10)) {
                    disconnectDevice("Reading time characteristic timed out");
                    return curTime;   // the result is null anyway, but nevertheless...
                } else {
                    curTime = dateTimeCharacteristic.getValue();
                }
            }
            return syncDeviceTime(dateTimeCharacteristic, curTime, dateTimeFormat);
        }


        @SuppressLint("NewApi")
        private void checkEncryption() {
            /**
             * On Lollipop or better check whether encryption is established.  Wait for it if needed.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only bonded links are polled, ten tries 100 ms apart, so about one second at
                // most. isEncrypted is reached through reflection. A reflection failure or running
                // out of tries just lets setup continue.
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    int tries = 10;
                    try {
                        Log.i(TAG, "Using reflection to check if encryption has been established.");
                        Method isEncrypted = gatt.getDevice().getClass().getMethod("isEncrypted", (Class<?>[]) null);
                        for (; tries > 0; tries--) {
                            Boolean encrypted = (Boolean) isEncrypted.invoke(gatt.getDevice(), (Object[]) null);
                            if (encrypted) {
                                Log.i(TAG, "Encryption has been established.");
                                return;
                            }
                            Log.i(TAG, "Workaround sleep for Encryption on version 5.");
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ie){
                        ie.printStackTrace();
                    } catch (Exception ex) {
                        Log.e(TAG, "Checking encryption by reflection threw an exception. Message: " + ex.getMessage());
                    }
                }
            }
        }

        /**
         * Applies only to the CGM service; other services pass. The status value must be at least
         * 5 bytes. The session start time is reported before the status, and both go ahead of any
         * live value.
         */
        private boolean readCgmSessionStart(BluetoothGattService svc) {
            if (svc.getUuid().toString().equalsIgnoreCase(GattUuid.ContinuousGlucose.bleUuid.toString())) {

                BluetoothGattCharacteristic cgmSessionStartChar = svc.getCharacteristic(UUID.fromString(GattUuid.CgmStatus.bleUuid.toString()));
                if (cgmSessionStartChar == null) {
                    Log.e(TAG, "CGM device is missing required CGM Status attribute thus current time cannot be obtained.");
                    return false;
                }
                if (!readCharacteristicAndWait(cgmSessionStartChar, 10)) {
                    disconnectDevice("Reading CgmStatus characteristic timed out");
                    return false; // we are done!
                }
                byte[] statusValue = cgmSessionStartChar.getValue();
                if (statusValue == null || statusValue.length < 5) {
                    Log.e(TAG, "CGM device returned no CgmStatus characteristic or it had an invalid length.");
                    return false;
                }
                if ((statusValue[3] & 0x01) == 0x01) {

                }
                BluetoothGattCharacteristic cgmSessionStartTimeChar = svc.getCharacteristic(UUID.fromString(GattUuid.CgmSessionStartTime.bleUuid.toString()));
                if (cgmSessionStartTimeChar == null) {
                    Log.e(TAG, "CGM device is missing required CGM Start Time attribute thus current time cannot be obtained.");
                    return false;
                }
                if (!readCharacteristicAndWait(cgmSessionStartTimeChar, 10)) {
                    disconnectDevice("Reading CgmSessionStartTime characteristic timed out");
                    return false; // we are done!
                }
                measurementListener.onCharacteristic(gatt.getDevice().getAddress(), cgmSessionStartTimeChar.getUuid(), cgmSessionStartTimeChar.getValue(), deviceInfo, svc.getUuid(), null);
                measurementListener.onCharacteristic(gatt.getDevice().getAddress(), cgmSessionStartChar.getUuid(), cgmSessionStartChar.getValue(), deviceInfo, svc.getUuid(), null);
            }
            return true;
        }

        /**
         * A DateTime characteristic in the service is read and synced in the 7-byte format.
         * Without one, a sensor current time characteristic is only read. Its result is not
         * checked here, and a timeout there has already disconnected.
         */
        private boolean readDateTimeCharacteristic(BluetoothGattService currentTimeSvc) {

            BluetoothGattCharacteristic omronSensorTimeCharacteristic = currentTimeSvc.getCharacteristic(UUID.fromString(GattUuid.DateTime.bleUuid.toString()));
            if (omronSensorTimeCharacteristic == null) {

                BluetoothGattCharacteristic sensorTimeCharacteristic = currentTimeSvc.getCharacteristic(UUID.fromString(GattUuid.SensorCurrentTimeChar.bleUuid.toString()));
                if (sensorTimeCharacteristic != null) {
                    readTimeCharacteristic(sensorTimeCharacteristic);
                }
            } else {
                Log.i(TAG, "Device has a DateTime characteristic in its service");
                dateTimeBytes = readAndSyncTime(omronSensorTimeCharacteristic, 2);
                // Null also comes back when the characteristic can be neither read nor written.
                if (dateTimeBytes == null) return false;  // done, if not able to read the time.
            }
            return true;
        }

        /**
         * Take action on the bootstrap services of the IdtPe128 device to get started.
         */
        private void enableIdtPe128(BluetoothGattService bootSvc) {

            // activeServiceUuid must name this service before any command goes out, because
            // onCharacteristicChanged uses it to route the responses.
            if (bootSvc == null) return;
            activeServiceUuid = bootSvc.getUuid();
            // First write to (i.e. enable) the response indication
            Log.i(TAG, "Enable IdtPe128 Response indication.");
            BluetoothGattCharacteristic responseChar = bootSvc.getCharacteristic(UUID.fromString(GattUuid.IdtPe128Response.bleUuid.toString()));
            if (responseChar != null) {
                // Responses come as indications. If the response characteristic is missing,
                // commands are still sent, but no indication can release the waits, so each one
                // costs its 10 s timeout.
                if (!enableNotifications(gatt, responseChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable IdtPe128Response descriptor failed");
                    return;
                }
            }

            Log.i(TAG, "Write command to get IdtPe128 current time.");
            BluetoothGattCharacteristic cmdChar = bootSvc.getCharacteristic(UUID.fromString(GattUuid.IdtPe128Command.bleUuid.toString()));
            byte[] activeCommand = PedometerCommands.getFrameE();
            cmdChar.setValue(activeCommand);
            writeIdtCommand(cmdChar, PedometerCommands.getFrameE(), "system time");
            writeIdtCommand(cmdChar, PedometerCommands.getFrameF(), "software version");
            // Sent after the time and version responses, so the record carries dateTimeBytes and
            // the software revision. Responses to the remaining commands then go to the listener
            // live.
            sendMeasurementRecord();
            deliveringLive = true;
            readBatteryLevel();
            writeIdtCommand(cmdChar, PedometerCommands.getFrameC(), "user profile");
            writeIdtCommand(cmdChar, PedometerCommands.getFrameD(), "daily target goals");
            writeIdtCommand(cmdChar, PedometerCommands.getFrameB(), "pedometer data");
        }

        /**
         * Does nothing without the service. An IllegalArgumentException from KrakenGattSession
         * leaves the cipher null, and onCharacteristicChanged then treats Kraken values like any
         * other.
         */
        private void initKrakenService(BluetoothGattService bootSvc) {
            byte deviceInfoBytes[] = null;
            if (bootSvc != null) {

                try {
                    if (deviceInfoReader != null) {
                        deviceInfoBytes = deviceInfoReader.getSerialNumber();
                    }
                    krakenService = new KrakenGattSession(gatt, bootSvc, measurementListener, this, deviceInfoBytes, 10);
                    activeServiceUuid = krakenService.getServiceUuid();
                    currentTimeBytes = krakenService.getCurrentTime();
                    krakenCipher = krakenService.getCipher();
                } catch (IllegalArgumentException ex) {
                    Log.i(TAG, "Kraken Service could not be initialized. Reason: " + ex.getMessage());
                }
            }
        }

        /**
         * Configure the Glucose device based on the Glucose Service instance.
         * Requires that the services have been discovered.
         */
        private void enableGlucose(BluetoothGattService glucoseSvc) {
            if (glucoseSvc == null || !startService(glucoseSvc)) return;
            activeServiceUuid = glucoseSvc.getUuid();
            // The feature bytes are read once and kept across reconnects. A timeout here releases
            // all waits and disconnects.
            if (glucoseFeatureBytes == null) {
                Log.i(TAG, "Get Glucose feature.");
                BluetoothGattCharacteristic featureChar = glucoseSvc.getCharacteristic(UUID.fromString(GattUuid.GlucoseFeature.bleUuid.toString()));
                if (featureChar != null) {
                    if (!readCharacteristicAndWait(featureChar, 10)) {
                        failAndDisconnect("Reading the GlucoseFeature characteristic timed out");
                        return;
                    }
                    glucoseFeatureBytes = featureChar.getValue();
                }
            }  else {
                Log.i(TAG, "Glucose feature already obtained.");
            }
            // now enable the measurement notifications
            Log.i(TAG, "Enable Glucose Measurement notifications.");
            BluetoothGattCharacteristic measurementChar = glucoseSvc.getCharacteristic(UUID.fromString(GattUuid.GlucoseMeasurement.bleUuid.toString()));
            if (measurementChar != null) {
                if (!enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the GlucoseMeasurement descriptor failed");
                    return;
                }
            }
            // now enable the measurement context notifications
            Log.i(TAG, "Enable Glucose Context Measurement notifications.");
            BluetoothGattCharacteristic measurementContextChar = glucoseSvc.getCharacteristic(UUID.fromString(GattUuid.GlucoseMeasurementContext.bleUuid.toString()));
            if (measurementContextChar != null) {
                if (!enableNotifications(gatt, measurementContextChar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the GlucoseMeasurementContext descriptor failed");
                    return;
                }
            }

            // Indications on the control point must be on before requestAllRecords writes the
            // request, because the device answers on that characteristic.
            Log.i(TAG, "Enable RACP indications.");
            BluetoothGattCharacteristic racpChar = glucoseSvc.getCharacteristic(UUID.fromString(GattUuid.RecordAccessControlPoint.bleUuid.toString()));
            if (racpChar != null) {
                if (!enableNotifications(gatt, racpChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Glucose meter RecordAccessControl point descriptor failed");
                    return;
                }
            }
            // Records are requested last, after every notification is on, so none of the
            // transferred values is missed.
            measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            requestAllRecords(racpChar);
        }

        /**
         * Configure the temperature device based on the IaMT Instantaneous service instance.
         * Requires that the services have been discovered.
         */
        private void enableTemperature(BluetoothGattService svc) {
            if (svc == null || !startService(svc)) return;
            activeServiceUuid = svc.getUuid();
            // now enable the measurement indications
            Log.i(TAG, "Enable temperature measurement indications.");
            BluetoothGattCharacteristic measurementChar = svc.getCharacteristic(UUID.fromString(GattUuid.TemperatureMeasurement.bleUuid.toString()));
            if (measurementChar != null && !enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                disconnectDevice("Trying to enable the TemperatureMeasurement descriptor failed");
            } else if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
        }

        /**
         * Configure the heart rate device based on the IaMT Instantaneous service instance.
         * Requires that the services have been discovered.
         */
        private void enableHeartRate(BluetoothGattService svc) {

           if (svc == null || !startService(svc)) return;
            activeServiceUuid = svc.getUuid();
            // now enable the measurement notifications
            Log.i(TAG, "Enable heart rate measurement notifications.");
            BluetoothGattCharacteristic measurementChar = svc.getCharacteristic(UUID.fromString(GattUuid.HeartRateMeasurement.bleUuid.toString()));
            if (measurementChar != null && !enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responseTimeout)) {
                disconnectDevice("Trying to enable the HeartRateMeasurement descriptor failed");
            } else if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
        }

        /**
         * Configure the blood pressure device based on the IaMT Instantaneous service instance.
         * Requires that the services have been discovered.
         */
        private void enableBloodPressure(BluetoothGattService bpSvc) {

            if (bpSvc == null || bpSvc.getUuid().equals(UUID.fromString(GattUuid.IdtPe128Service.bleUuid.toString()))) return;
            if (!startService(bpSvc)) return;
            activeServiceUuid = bpSvc.getUuid();
            Log.i(TAG, "Get Blood pressure feature.");
            BluetoothGattCharacteristic featureChar = bpSvc.getCharacteristic(UUID.fromString(GattUuid.BloodPressureFeature.bleUuid.toString()));
            if (featureChar != null) {
                // Read once. A failed read leaves the feature bytes null and setup goes on; the
                // weight, body composition and pulse ox handlers follow the same rule.
                if (bloodPressureFeatureBytes == null) {
                    if (readCharacteristicAndWait(featureChar, 10)) {
                        bloodPressureFeatureBytes = featureChar.getValue();
                    }
                }
            }
            // now enable the measurement indications
            Log.i(TAG, "Enable Blood pressure measurement indications.");

            BluetoothGattCharacteristic measurementChar = bpSvc.getCharacteristic(UUID.fromString(GattUuid.BloodPressureMeasurement.bleUuid.toString()));
            if (measurementChar != null && !enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                disconnectDevice("Trying to enable the BloodPressureMeasurement descriptor failed");
            } else if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
        }

        /**
         * Configure the weight scale device based on the IaMT Instantaneous service instance.
         * Requires that the services have been discovered.
         */
        private void enableWeightScale(BluetoothGattService wegweightSvc) {

            if (wegweightSvc == null || !startService(wegweightSvc)) return;
            activeServiceUuid = wegweightSvc.getUuid();
            Log.i(TAG, "Get Weight Scale feature.");
            BluetoothGattCharacteristic featureChar = wegweightSvc.getCharacteristic(UUID.fromString(GattUuid.WeightScaleFeature.bleUuid.toString()));
            if (featureChar != null) {
                if (weightScaleFeatureBytes == null) {
                    if (readCharacteristicAndWait(featureChar, 10)) {
                        weightScaleFeatureBytes = featureChar.getValue();
                    }
                }
            }
            // now enable the measurement indications
            Log.i(TAG, "Enable Weight Scale measurement indications.");
            BluetoothGattCharacteristic measurementChar = wegweightSvc.getCharacteristic(UUID.fromString(GattUuid.WeightMeasurement.bleUuid.toString()));
            if (measurementChar != null && !enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                disconnectDevice("Trying to enable the WeightMeasurement descriptor failed");
            } else if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
        }

        private void enableAdProprietaryWeightScale(BluetoothGattService wegweightSvc) {

            if (wegweightSvc == null || !startService(wegweightSvc)) return;
            activeServiceUuid = wegweightSvc.getUuid();
            Log.i(TAG, "Get Weight Scale feature.");
            BluetoothGattCharacteristic featureChar = wegweightSvc.getCharacteristic(UUID.fromString("23434102-1fe4-1eff-80cb-00ff78297d8b"));
            if (featureChar != null) {
                if (weightScaleFeatureBytes == null) {
                    if (readCharacteristicAndWait(featureChar, 10)) {
                        weightScaleFeatureBytes = featureChar.getValue();
                    }
                }
            }
            // now enable the measurement indications
            Log.i(TAG, "Enable Weight Scale measurement indications.");
            BluetoothGattCharacteristic measurementChar = wegweightSvc.getCharacteristic(UUID.fromString("23434101-1fe4-1eff-80cb-00ff78297d8b"));
            if (measurementChar != null && !enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                disconnectDevice("Trying to enable the A&D Proprietary Weight Measurement descriptor failed");
            } else if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
        }

        /**
         * Configure the Nonin Proprietary Pulse Ox.
         * Requires that the services have been discovered.
         */
        private void enableNoninPulseOx(BluetoothGattService noninPulseOxSvc) {

            // Skipped when the standard pulse oximeter service is present, which enablePulseOx
            // handles instead.
            if (noninPulseOxSvc == null || gatt.getService(UUID.fromString(GattUuid.PulseOxService.bleUuid.toString())) != null) return;
            if (!startService(noninPulseOxSvc)) return;
            activeServiceUuid = noninPulseOxSvc.getUuid();

            // now enable the measurement notifications
            Log.i(TAG, "Enable Nonin proprietary pulseOx measurement notifications.");
            BluetoothGattCharacteristic measurementChar = noninPulseOxSvc.getCharacteristic(UUID.fromString(GattUuid.NoninProprietaryPulseOxMeasurement.bleUuid.toString()));
            if (measurementChar != null && !enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responseTimeout)) {
                disconnectDevice("Trying to enable the Nonin Proprietary Pulseox Measurement descriptor failed");
            } else if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
        }

        /**
         * Configure the pulse ox service.  Requires that the service has been discovered.
         */
        private void enablePulseOx(BluetoothGattService pulseOxSvc) {

            if (pulseOxSvc == null || !startService(pulseOxSvc)) return;
            activeServiceUuid = pulseOxSvc.getUuid();
            Log.i(TAG, "Get Pulse ox feature.");
            BluetoothGattCharacteristic featureChar = pulseOxSvc.getCharacteristic(UUID.fromString(GattUuid.PulseOxFeature.bleUuid.toString()));
            if (featureChar != null) {
                if (pulseOxFeatureBytes == null) {
                    if (readCharacteristicAndWait(featureChar, 10)) {
                        pulseOxFeatureBytes = featureChar.getValue();
                    }
                }
            }
            // now enable the measurement notifications
            Log.i(TAG, "Enable pulseOx measurement notifications.");
            // A failed RACP enable keeps the connection and only skips the bulk request. A failure
            // on the spot or continuous measurement disconnects.
            boolean initialBulkRecordRequestSucceeded = true;

            BluetoothGattCharacteristic racpChar = pulseOxSvc.getCharacteristic(UUID.fromString(GattUuid.RecordAccessControlPoint.bleUuid.toString()));
            if (racpChar != null) {
                if (!enableNotifications(gatt, racpChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    notifyUser("Enabling Pulse ox RACP transfer failed");
                    initialBulkRecordRequestSucceeded = false;
                }
            }

            BluetoothGattCharacteristic pulseOxSpotChar = pulseOxSvc.getCharacteristic(UUID.fromString(GattUuid.PulseOxSpotMeasurement.bleUuid.toString()));
            if (pulseOxSpotChar != null) {
                if (!enableNotifications(gatt, pulseOxSpotChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Pulse Ox Spot Measurement descriptor failed");
                    return;
                }
            }

            BluetoothGattCharacteristic pulseOxContinuousChar = pulseOxSvc.getCharacteristic(UUID.fromString(GattUuid.PulseOxContinuousMeasurement.bleUuid.toString()));
            if (pulseOxContinuousChar != null) {
                if (!enableNotifications(gatt, pulseOxContinuousChar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Pulse Ox Continuous Measurement descriptor failed");
                    return;
                }
            }

            if (connected && initialBulkRecordRequestSucceeded) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
                requestAllRecords(racpChar);
            }
        }

        private void enableBodyComposition(BluetoothGattService bodyCompositionSvc) {

            if (bodyCompositionSvc == null || !startService(bodyCompositionSvc)) return;
            activeServiceUuid = bodyCompositionSvc.getUuid();
            Log.i(TAG, "Get Body Composition feature.");
            BluetoothGattCharacteristic featureChar = bodyCompositionSvc.getCharacteristic(UUID.fromString(GattUuid.BodyCompositionFeature.bleUuid.toString()));
            if (featureChar != null && bodyCompositionFeatureBytes == null && readCharacteristicAndWait(featureChar, 10)) {
                    bodyCompositionFeatureBytes = featureChar.getValue();
            }

            // Now enable the measurement indications
            Log.i(TAG, "Enable Body Composition measurement indications.");

            BluetoothGattCharacteristic measurementChar = bodyCompositionSvc.getCharacteristic(UUID.fromString(GattUuid.BodyCompositionMeasurement.bleUuid.toString()));
            if (measurementChar != null && !enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                disconnectDevice("Trying to enable the BodyCompositionMeasurement descriptor failed");
            } else if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
        }

        /**
         * Configure the Continuous Glucose Meter device based on the CGM service instance.
         * Requires that the services have been discovered.
         */
        private void enableCgm(BluetoothGattService cgmSvc) {

            if (cgmSvc == null || !startService(cgmSvc)) return;
            activeServiceUuid = cgmSvc.getUuid();
            if (cgmFeatureBytes == null) {
                Log.i(TAG, "Get Continuous Glucose Meter feature.");
                BluetoothGattCharacteristic featureChar = cgmSvc.getCharacteristic(UUID.fromString(GattUuid.CgmFeature.bleUuid.toString()));
                if (featureChar != null) {
                    if (!readCharacteristicAndWait(featureChar, 10)) {
                        failAndDisconnect("Trying to read the CgmFeature characteristic failed");
                        return;
                    }
                    cgmFeatureBytes = featureChar.getValue();
                }
            } else {
                Log.i(TAG, "Continuous Glucose Meter feature already obtained.");
            }
            // now enable the measurement notifications
            Log.i(TAG, "Enable CGM Measurement notifications.");
            BluetoothGattCharacteristic measurementChar = cgmSvc.getCharacteristic(UUID.fromString(GattUuid.CgmMeasurement.bleUuid.toString()));
            if (measurementChar != null) {
                if (!enableNotifications(gatt, measurementChar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the CgmMeasurement descriptor failed");
                    return;
                }
            }

            Log.i(TAG, "Enable Cgm Specific Ops Control Point indications.");
            BluetoothGattCharacteristic cgmSpecificOpsChar = cgmSvc.getCharacteristic(UUID.fromString(GattUuid.CgmSpecificOpsControlPoint.bleUuid.toString()));
            if (cgmSpecificOpsChar != null) {
                if (!enableNotifications(gatt, cgmSpecificOpsChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the CgmSpecificOps Control Point descriptor failed");
                    return;
                }
            }
            Log.i(TAG, "Enable RACP indications.");
            BluetoothGattCharacteristic racpChar = cgmSvc.getCharacteristic(UUID.fromString(GattUuid.RecordAccessControlPoint.bleUuid.toString()));
            if (racpChar != null) {
                if (!enableNotifications(gatt, racpChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Cgm Record Access Control Point descriptor failed");
                    return;
                }
            }

            // The record request goes out only after all three characteristics are enabled. A
            // failed write informs the user but keeps the connection.
            if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
                /**
                 * The following STARTS the CGM device!
                 */
                Log.i(TAG, "Invoke RACP transfer all data.");
                if (racpChar != null) {
                    Log.i(TAG, "Set RACP transfer.");
                    byte[] value = new byte[2];
                    Arrays.fill(value, (byte) 0);
                    // request transfer of all records
                    value[0] = 0x01;
                    value[1] = 0x01;
                    racpChar.setValue(value);
                    if (!writeCharacteristicAndWait(racpChar, responseTimeout)) {
                        notifyUser("Writing RACP transfer all data failed");
                    }
                }
            }
        }

        /**
         * Configure the Activity Monitor Service device based on the Activity Monitor Service instance.
         * Requires that the services have been discovered.
         */
        private void enableActivityMonitor(BluetoothGattService activitySvc) {

            if (activitySvc == null) return;
            activeServiceUuid = activitySvc.getUuid();
            // Configuration is read before startService, unlike in the other handlers, so
            // configurationBytes is in the measurement record it sends. The value is then reported
            // on its own after the record.
            BluetoothGattCharacteristic configChar = activitySvc.getCharacteristic(UUID.fromString(GattUuid.ConfigurationChar.bleUuid.toString()));
            if (configChar != null) {
                if (!readCharacteristicAndWait(configChar, 10)) {
                    disconnectDevice("Reading Configuration characteristic failed");
                    return;
                }
                configurationBytes = configChar.getValue();
            }
            if (!startService(activitySvc)) return;
            if (configChar != null && configChar.getValue() != null) {
                measurementListener.onCharacteristic(gatt.getDevice().getAddress(), UUID.fromString(GattUuid.ConfigurationChar.bleUuid.toString()), configurationBytes, deviceInfo, activitySvc.getUuid(), null);
            }
            activeServiceUuid = activitySvc.getUuid();

            // Now enable the measurement notifications
            Log.i(TAG, "Enable Activity Monitor Session indications.");
            BluetoothGattCharacteristic sessionMeasurementChar = activitySvc.getCharacteristic(UUID.fromString(GattUuid.SessionChar.bleUuid.toString()));
            if (sessionMeasurementChar != null) {
                if (!enableNotifications(gatt, sessionMeasurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Activity Monitor Session Measurement descriptor failed");
                    return;
                }
            }

            Log.i(TAG, "Enable Activity Monitor Counts indications.");
            BluetoothGattCharacteristic countsMeasurementChar = activitySvc.getCharacteristic(UUID.fromString(GattUuid.CountsChar.bleUuid.toString()));
            if (countsMeasurementChar != null) {
                if (!enableNotifications(gatt, countsMeasurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Activity Monitor Counts Measurement descriptor failed");
                    return;
                }
            }

            Log.i(TAG, "Enable Activity Monitor Rates indications.");
            BluetoothGattCharacteristic ratesMeasurementChar = activitySvc.getCharacteristic(UUID.fromString(GattUuid.RatesChar.bleUuid.toString()));
            if (ratesMeasurementChar != null) {
                if (!enableNotifications(gatt, ratesMeasurementChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Activity Monitor Rates Measurement descriptor failed");
                    return;
                }
            }

            // now enable the measurement notifications
            Log.i(TAG, "Enable Activity Monitor Acceleration notifications.");
            BluetoothGattCharacteristic accelerationMeasurementChar = activitySvc.getCharacteristic(UUID.fromString(GattUuid.AccelerationChar.bleUuid.toString()));
            if (accelerationMeasurementChar != null) {
                if (!enableNotifications(gatt, accelerationMeasurementChar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responseTimeout)) {
                    disconnectDevice("Trying to enable the Activity Monitor Acceleration Measurement descriptor failed");
                    return;
                }
            }

            if (connected) {
                measurementListener.onStatus(gatt.getDevice().getAddress(), 5);
            }
            /**
             * The following STARTS data transfer!
             */
            Log.i(TAG, "Toggling data transfer.");
            // A missing toggle characteristic is treated like a failed write and disconnects.
            BluetoothGattCharacteristic toggleChar = activitySvc.getCharacteristic(UUID.fromString(GattUuid.ToggleChar.bleUuid.toString()));
            if (toggleChar != null) {
                toggleChar.setValue(new byte[]{0x01});
                if (writeCharacteristicAndWait(toggleChar, 10)) {
                    return;
                }
            }
            /**
             *  When we get here, data transfer failed
             */
            disconnectDevice("Toggling transfer of data failed");
        }


        private void handleUserData(BluetoothGattService svc) {
        }


        void forwardRecord() {
            sendMeasurementRecord();
        }


        /**
         * Release all countdown latches and disconnect from the device
         *
         * @param reason	A message describing the reason which will be passed to the disconnect
         */
        void failAndDisconnect(String reason) {
            // Latches are released first, so a wait blocked elsewhere fails before the disconnect
            // clears connected.
            releaseLatches();
            disconnectDevice(reason);
        }

        /**
         * Enable notifications or indications of the given characteristic by writing its
         * client characteristic configuration descriptor, and wait for the callback to signal
         * the write is complete or for its countdown latch to time out.
         *
         * @param gatt The gatt client used for the write
         * @param ch The characteristic whose descriptor is written
         * @param descriptorConfig The value written to the descriptor
         * @param timeout The duration in seconds to wait for the callback to signal the write complete
         * @return True if the write is confirmed; otherwise the timeout has occurred, or the operation failed
         */
        boolean enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] descriptorConfig, int timeout) {
            // A missing characteristic or a lost connection counts as success so setup can go on.
            // Callers check connected themselves before their next step.
            if (ch == null || !connected) return true;
            String message = "";
            // Writing this Client Characteristic Configuration descriptor is what makes the device
            // send notifications or indications. setCharacteristicNotification only enables local
            // delivery.
            BluetoothGattDescriptor cd = ch.getDescriptor(UUID.fromString(GattUuid.ClientCharacteristicConfiguration.bleUuid.toString()));
            if (gatt.setCharacteristicNotification(ch, true)) {
                cd.setValue(descriptorConfig);
                // The flag and the latch are reset before the request, so a callback arriving
                // before await still counts and an earlier failure is not carried over.
                writeSucceeded = true;
                writeLatch = new CountDownLatch(1);
                if (gatt.writeDescriptor(cd)) {
                    Log.i(TAG, "Writing descriptor "+ GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString()))+ " was successfull. Waiting for callback");
                    try {
                        if (writeLatch.await(timeout, TimeUnit.SECONDS)) {
                            writeLatch = null;
                            if (writeSucceeded) {
                                Log.i(TAG, "Descriptor " + GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString())) + " written");
                                return true;
                            } else {
                                // Restores the default for the next wait. For a descriptor write,
                                // false can only have come from bondReceiver or releaseLatches.
                                writeSucceeded = true; // reset it
                                message = "Autobonding has likely failed";
                            }
                        } else {
                           message = "Writing descriptor did not complete after "+timeout+" seconds";
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    message = "The write descriptor method failed.";
                }
            } else {
                message = "The setCharacteristicNotification method failed.";
            }
            Log.e(TAG, message);
            notifyUser(message);
            return false;
        }

        /**
         * Initiate the reading of the given characteristic and wait for the callback to
         * signal the read is complete or for the countdown latch to time out.  If the read
         * is not successful or times out, then stop everything.  Otherwise, the caller is
         * responsible for handling all other callbacks through an alternate location (likely the
         * master callback).
         *
         * @param ch The characteristic to read
         * @param timeout The duration in seconds to wait for the callback to signal the read complete
         * @return True if the read is confirmed; otherwise the timeout has occurred, or the operation failed
         */
        boolean readCharacteristicAndWait(BluetoothGattCharacteristic ch, int timeout) {
            // Same rule as enableNotifications: with no characteristic or no connection nothing is
            // read and true is returned, so the caller gets no fresh value then.
            if (ch == null || !connected) return true;
            String message = "";
            readSucceeded = true;
            readLatch = new CountDownLatch(1);
            synchronized (characteristicReadLock) {
                // Kept for bondReceiver so the read can be repeated after bonding.
                pendingCharacteristicRead = ch;
            }
            if (gatt.readCharacteristic(ch)) {
                Log.i(TAG, "Reading characteristic "+ GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString()))+ " was successfull. Waiting for callback");
                try {
                    if (readLatch.await(timeout, TimeUnit.SECONDS)) {
                        if (readSucceeded) {
                            readLatch = null;
                            byte[] value = ch.getValue();
                            if (value != null) {
                                Log.i(TAG, "Characteristic "+GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString()))+ " has value 0x" +
                                        BluetoothUtils.toHexString(value) +
                                        " or as String " + new String(value));
                            }
                            return true;
                        } else {
                            message = "Reading characteristic "+ GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString())) + " reported error in callback";
                        }
                     } else {
                        message = "Reading characteristic "+ GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString())) + " did not complete after " + timeout + "seconds";
                     }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } else {
                message = "Reading characteristic "+ GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString()))+ " failed";
            }
            // Cleared on every failure path so callbacks and releaseLatches no longer touch this
            // wait.
            readLatch = null;
            Log.e(TAG, message);
            notifyUser(message);
            return false;
        }

        /**
         * Disconnect the device from the connection.
         * @param reason    A message describing the reason which will be passed to the disconnect
         */
        void disconnectDevice(String reason) {
            // Acts only once. connected is cleared right away, so every later connected check in
            // run() and in the enable methods stops setup, even before the disconnect callback
            // arrives.
            if (connected) {
                Log.i(TAG, "Disconnecting for reason: " + reason);
                gatt.disconnect();
                connected = false;
                activeServiceUuid = null;
                deliveringLive = false;
                if (gatt != null && gatt.getDevice() != null) {
                    measurementListener.onStatus(gatt.getDevice().getAddress(), 2);
                }
            } else {
                Log.i(TAG, "Disconnecting for reason: device already disconnected.");
            }
        }

        /**
         * Write the new characteristic set value and wait for the callback to signal the write
         * is complete or for its countdown latch to time out.  If the write is rejected in the
         * callback, then stop everything.  Otherwise, the caller is responsible for handling
         * all other callbacks through an alternate location (likely the master callback).
         *
         * @param ch The characteristic to write
         * @param timeout The duration in seconds to wait for the callback to signal the write complete
         * @return True if the write is confirmed; otherwise the timeout has occurred, or the operation failed
         */
        boolean writeCharacteristicAndWait(BluetoothGattCharacteristic ch, int timeout) {
            // Same rule as the read: nothing is written and true is returned when there is no
            // characteristic or no connection.
            if (ch == null || !connected) return true;
            String message = "";
            writeSucceeded = true;
            writeLatch = new CountDownLatch(1);
            synchronized (characteristicWriteLock) {
                // Kept for bondReceiver so the write can be repeated after bonding.
                pendingCharacteristicWrite = ch;
            }
            if (gatt.writeCharacteristic(ch)) {
                Log.i(TAG, "Writing characteristic "+ GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString()))+ " was successfull. Waiting for callback");
                try {
                    if (writeLatch.await(timeout, TimeUnit.SECONDS)) {
                        if (writeSucceeded) {
                            writeLatch = null;
                            Log.i(TAG, "Characteristic " + GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString())) + " was successfully written to.");
                            return true;
                        } else {
                            message = "Writing characteristic  " + GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString())) + " reported error in callback";
                            // if the pairing has begun, it must be completed before the write can be retried.
                            // the processing of this continues through the bond receiver.
                        }
                    } else {
                        message = "Writing characteristic did not complete after "+timeout+"seconds";
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } else {
                message = "Writing characteristic "+ GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString()))+ " failed";
            }
            writeLatch = null;
            Log.e(TAG, message);
            notifyUser(message);
            return false;
        }


        /**
         * The run method of the GattSetupThread discovers all gatt services and
         * sets up each supported service appropriately
         */
        @SuppressLint("NewApi")
        @Override
        public void run() {
            /**
             * To set up the GATT services we need to first discover the services
             */
            if (!ensureServicesDiscovered()) {
                /**
                 * Processing of connection is essentially complete.  Just handle reconnection
                 * attempt, if needed and return.
                 */
                if (connectionStage == CONNECTION && reconnectOnDisconnect) {
                    // Discovery failure has already disconnected. On the first connection, with
                    // reconnecting enabled, one more attempt starts, and the stage is marked so
                    // that no further attempt is made from here.
                    BtleGattCallback.this.gatt.connect();
                    connectionStage = AWAITING_RECONNECTION;
                }
                return;
            }

            /**
             * Report that services have been discovered and next we will enable them for
             * notifications and indications.
             */
            measurementListener.onStatus(gatt.getDevice().getAddress(), 3);
            /**
             * Timeout used below
             */
            responseTimeout = 10;
            /**
             * Use a longer timeout if we're not bonded.
             */
            if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                // Gives an unbonded device time to finish pairing, which
                // handleAuthenticationRequired may start while a write is waiting.
                responseTimeout = 20;
            }

            if (connected) {
                // Time and device information come before the service handlers, because
                // startService sends the measurement record that carries currentTimeBytes and the
                // device information.
                readCurrentTime(gatt.getService(UUID.fromString(GattUuid.CurrentTimeService.bleUuid.toString())));
            }

            if (connected) {
                initDeviceInformation(gatt.getService(UUID.fromString(GattUuid.DeviceInformation.bleUuid.toString())));
            }

            // An empty list means none of the known services exists, and the device is dropped.
            collectSupportedTypes(gatt);
            if (measurementTypes.size() == 0) {
                if (connected) {
                    disconnectDevice("This BTLE device is not supported");
                }
                notifyUser("This BTLE device is not supported. Exiting.");
            } else {
                /**
                 * Call each handler in priority order.
                 *
                 * Enable the IdtPe128 notifications first if it is found and we're connected
                */
                if (connected) {
                    // Every handler is guarded by connected, so the first one that disconnects
                    // ends setup. Several handlers can run for one device, and each sets
                    // activeServiceUuid, so the last one run decides how later notifications are
                    // routed.
                    enableIdtPe128(gatt.getService(UUID.fromString(GattUuid.IdtPe128Service.bleUuid.toString())));
                }
                /**
                 * Enable Kraken Service/s
                 */
                if (connected) {
                    // Needs the reader from initDeviceInformation for the serial number; without a
                    // reader the session gets null.
                    initKrakenService(gatt.getService(UUID.fromString(GattUuid.KrakenAmmService.bleUuid.toString())));
                }

                if (connected) {
                    enableGlucose(gatt.getService(UUID.fromString(GattUuid.Glucose.bleUuid.toString())));
                }

                if (connected) {
                    enableCgm(gatt.getService(UUID.fromString(GattUuid.ContinuousGlucose.bleUuid.toString())));
                }

                if (connected) {
                    enableTemperature(gatt.getService(UUID.fromString(GattUuid.HealthThermometer.bleUuid.toString())));
                }

                if (connected) {
                    enableHeartRate(gatt.getService(UUID.fromString(GattUuid.HeartRate.bleUuid.toString())));
                }

                if (connected) {
                    enableBloodPressure(gatt.getService(UUID.fromString(GattUuid.BloodPressure.bleUuid.toString())));
                }

                if (connected) {
                    enableWeightScale(gatt.getService(UUID.fromString(GattUuid.WeightScale.bleUuid.toString())));
                }

                if (connected) {
                    enableAdProprietaryWeightScale(gatt.getService(UUID.fromString(GattUuid.AndProprietaryWeightScale.bleUuid.toString())));
                }

                if (connected) {
                    enableBodyComposition(gatt.getService(UUID.fromString(GattUuid.BodyComposition.bleUuid.toString())));
                }

                if (connected) {
                    handleUserData(gatt.getService(UUID.fromString(GattUuid.UserDataService.bleUuid.toString())));
                }
                if (connected) {
                    enableNoninPulseOx(gatt.getService(UUID.fromString(GattUuid.NoninProprietaryPulseOx.bleUuid.toString())));
                }
                if (connected) {
                    enablePulseOx(gatt.getService(UUID.fromString(GattUuid.PulseOxService.bleUuid.toString())));
                }
                if (connected) {
                    enableActivityMonitor(gatt.getService(UUID.fromString(GattUuid.ActivityMonitorService.bleUuid.toString())));
                }
                Log.i(TAG, "All services handled. Waiting for data.");
            }
        }
    }

    /**
     * Toasts must be shown on the main thread. Callers here are the setup thread and GATT
     * callbacks, so the toast is posted to the main looper.
     */
    private void notifyUser(String message) {
        Log.i(TAG, "Message to GUI: " + message);
        Message msg = Message.obtain();
        msg.obj = message;
        mainHandler.post(new ToastRunnable(message, context));
    }

    /**
     * The BroadcastReceiver is needed when the BTLE device is bonding (i.e.
     * pairing) with the Android tablet.  If the connection for the ACTION
     * determined in the context of the action are ok, we complete the previous
     * action that required the authentication and encryption/privacy.
     */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            String bondAction = pendingBondTag != null ? pendingBondTag : "";

            Log.i(TAG, "Bond state changed for: "+device.getAddress()+" new state: "+state+" previous: "+prevState);
            // Bond broadcasts are system wide, so events for other devices are ignored.
            if (!device.getAddress().equals(gatt.getDevice().getAddress())) {
                Log.i(TAG, "This is not for the device of interest!");
                return;
            }

            // Only the BONDING to NONE transition counts as a failure. A waiting write is released
            // as failed so its caller does not sit out its timeout. Any other transition that is
            // not BONDED keeps the receiver registered.
            if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                /**
                 * The bonding (pairing) process failed
                 */
                notifyUser("Auto Bonding attempt failed");
                ctx.unregisterReceiver(this);
                /**
                 * Notify any waiting thread that the last action failed.
                 */
                if (writeLatch != null) {
                    writeSucceeded = false;
                    writeLatch.countDown();
                }
                return;
            }
            if (state == BluetoothDevice.BOND_BONDED) {
                // The case names equal the key fields declared below and the tags passed to
                // handleAuthenticationRequired. An action matching no case repeats nothing, and
                // the receiver is still unregistered.
                switch (bondAction) {
                    case "ServiceDiscovery":
                        Log.i(TAG, "Redoing service discovery");
                        gatt.discoverServices();
                        break;
                    case "DescriptorWrite":
                        Log.i(TAG, "Redoing descriptor write");
                        // The pending operation is read under its lock because a GATT callback on
                        // another thread stores it.
                        synchronized (descriptorWriteLock) {
                            gatt.writeDescriptor(pendingDescriptorWrite);
                        }
                        break;
                    case "DescriptorRead":
                        Log.i(TAG, "Redoing descriptor read");
                        synchronized (descriptorReadLock) {
                            gatt.readDescriptor(pendingDescriptorRead);
                        }
                        break;
                    case "CharacteristicWrite":
                        Log.i(TAG, "Redoing characteristic write");
                        synchronized (characteristicWriteLock) {
                            gatt.writeCharacteristic(pendingCharacteristicWrite);
                        }
                        break;
                    case "CharacteristicRead":
                        Log.i(TAG, "Redoing characteristic read");
                        synchronized (characteristicReadLock) {
                            if (pendingCharacteristicRead != null) {
                                gatt.readCharacteristic(pendingCharacteristicRead);
                            }
                        }
                        break;
                }
                /**
                 * Finished with the current action; stop listening for bond state changes.
                 */
                ctx.unregisterReceiver(this);
                return;
            }
        }
    };
    
    /**
     * These keys equal the case names in bondReceiver and the tags given to
     * handleAuthenticationRequired.
     */
    private final String serviceDiscoveryKey = "ServiceDiscovery";
    private final String descriptorWriteKey = "DescriptorWrite";
    private final String descriptorReadKey = "DescriptorRead";
    private final String characteristicWriteKey = "CharacteristicWrite";
    private final String characteristicReadKey = "CharacteristicRead";
    /**
     * Tag of the operation waiting for bonding, set by startBonding.
     */
    private String pendingBondTag = null;
    /**
     * Each pending operation is stored by the thread that issues or fails it and read by
     * bondReceiver, always under its own lock.
     */
    private final Object descriptorWriteLock = new Object();
    private BluetoothGattDescriptor pendingDescriptorWrite;
    private final Object descriptorReadLock = new Object();
    private BluetoothGattDescriptor pendingDescriptorRead;
    private final Object characteristicWriteLock = new Object();
    private BluetoothGattCharacteristic pendingCharacteristicWrite;
    private final Object characteristicReadLock = new Object();
    private BluetoothGattCharacteristic pendingCharacteristicRead;

    /**
     * One flag and one latch per kind of wait. A wait creates the latch and resets its flag before
     * issuing the request. Callbacks, bondReceiver and releaseLatches set the flag to false before
     * counting down. writeLatch is shared by descriptor and characteristic writes, so only one
     * write can be awaited at a time.
     */
    private CountDownLatch writeLatch = null;
    private boolean writeSucceeded = true;
    private CountDownLatch serviceDiscoveryLatch = null;
    private boolean serviceDiscoverySucceeded = true;
    private CountDownLatch readLatch = null;
    private boolean readSucceeded = true;
    /**
     * Exists only while writeIdtCommand waits. onCharacteristicChanged checks it to tell command
     * responses from ordinary values.
     */
    private CountDownLatch indicationLatch = null;
    private boolean awaitingIdtIndication = true;

    private Context context;
    private boolean connected = false;
    private static final int NO_CONNECTION = 0;
    private static final int CONNECTION = 1;
    private static final int AWAITING_RECONNECTION = 2;
    private static final int CONNECTION_COMPLETE = 3;
    private int connectionStage = NO_CONNECTION;
    private BluetoothGatt gatt = null;
    private byte[] deviceInfo = null;
    private DeviceInformationReader deviceInfoReader = null;

    private KrakenGattSession krakenService = null;
    private KrakenSecurityCipher krakenCipher = null;
    private SecureEnvelope recordBuilder = new SecureEnvelope();
    private byte[] currentTimeBytes = null;
    private byte[] dateTimeBytes = null;
    private byte[] sensorTimeBytes = null;
    private byte[] configurationBytes = null;
    private byte[] bloodPressureFeatureBytes = null;
    private byte[] glucoseFeatureBytes = null;
    private byte[] weightScaleFeatureBytes = null;
    private byte[] bodyCompositionFeatureBytes = null;
    private byte[] pulseOxFeatureBytes = null;
    private byte[] cgmFeatureBytes = null;
    /**
     * Set by each enable method. It decides which feature bytes go with each notification and is
     * sent with every value. disconnectDevice and cleanUp clear it.
     */
    private UUID activeServiceUuid = null;
    private ArrayList<Integer> measurementTypes = new ArrayList<Integer>();

    // The timeout in seconds (s)
    private int responseTimeout = 10;
    private EventListener measurementListener = null;
    /**
     * False until startService has sent the record; values arriving earlier are queued.
     */
    private boolean deliveringLive = false; // device responses that should be processed
    private boolean reconnectOnDisconnect = false;
    /**
     * Guarded by its own monitor. GATT callbacks fill it, and the setup thread and the disconnect
     * callback empty it.
     */
    private final ArrayList<GattCharacteristicValue> pendingMeasurements = new ArrayList<GattCharacteristicValue>();

    /**
     * Main-looper handler so notifyUser can show toasts from any thread.
     */
    private Handler mainHandler;
    /**
     * Constructor.
     * @param ctx	The context used for messages to the user and for the bond receiver
     */
    BtleGattCallback(Context ctx, EventListener measurementEventListener, boolean connectOnDisconnect) {
        context = ctx;
        measurementListener = measurementEventListener;
        deliveringLive = false;
        reconnectOnDisconnect = connectOnDisconnect;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Send/forward the assembled measurement record built from the device information,
     * the device address, the time values and the supported measurement types.
     */
    private void sendMeasurementRecord() {

        if (deviceInfoReader != null) {

            /**
             * If possible get other elements for the Device Information Service
             */
            recordBuilder.setStatus(deviceInfoReader.getFirmwareRevision());
            recordBuilder.setData(deviceInfoReader.getHardwareRevision());
            recordBuilder.setHeader(deviceInfo);
            recordBuilder.setChunk(deviceInfoReader.getSoftwareRevision());
            recordBuilder.setSignature(deviceInfoReader.getPnpId());
            recordBuilder.setKeyMaterial(deviceInfoReader.getRegulatoryCertData());
            recordBuilder.setAck(deviceInfoReader.getSerialNumber());
            recordBuilder.setTrailer(deviceInfoReader.getManufacturerName());
            recordBuilder.setBody(deviceInfoReader.getModelNumber());
        }

        recordBuilder.setName(gatt.getDevice().getAddress());

        // A ParseException2 skips the remaining time and configuration setters, but the record is
        // still sent.
        try {
            recordBuilder.setKey(currentTimeBytes);
            recordBuilder.setKeyId(dateTimeBytes);
            recordBuilder.setToken(sensorTimeBytes);
            recordBuilder.setTokenId(configurationBytes);
        } catch (ParseException2 gfe) {
            Log.e(TAG, "GattFormatException thrown. Message: "+gfe.getMessage());
            gfe.printStackTrace();
        }

        recordBuilder.setIds(measurementTypes);
        measurementListener.onFrame(recordBuilder);
    }


    /**
     * Delivers and clears the queue under its lock. Values go out with the current deviceInfo and
     * activeServiceUuid.
     */
    private void flushPendingMeasurements() {
        synchronized (pendingMeasurements) {
            if (!pendingMeasurements.isEmpty()) {
                Log.i(TAG, "Measurement Queue has " + pendingMeasurements.size() + " entries.");
                for (GattCharacteristicValue entry : pendingMeasurements) {
                    measurementListener.onCharacteristic(entry.getGatt().getDevice().getAddress(), entry.getCharacteristic().getUuid(),
                            entry.getCharacteristic().getValue(), deviceInfo, activeServiceUuid, entry.getValue());
                }
                pendingMeasurements.clear();
            }
        }
    }

    /**
     * Free all of the resources the gatt client, then remove and clean up the object
     * (the gatt client instance)
     */
    private void closeGatt() {
        // Afterwards gatt is null, so isSameDevice rejects every callback, and read or write
        // callbacks fail all pending waits.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }


    /**
     * Release any pending latches, marking the waited-for operations as failed.
     */
    private void releaseLatches() {
        /**
         * If there is a write in progress, release the latch and indicate the last write
         * for sure did not succeed.
         */
        if (writeLatch != null) {
            // Flags are set before countDown so the waiter sees the failure when await returns.
            writeSucceeded = false;
            writeLatch.countDown();
        }
        /**
         * If there is a discovery in progress, release the latch and indicate that
         * service discovery failed.
         */
        if (serviceDiscoveryLatch != null) {
            serviceDiscoverySucceeded = false;
            serviceDiscoveryLatch.countDown();
        }
        /**
         * If there is a read in progress, release the latch and indicate the last read
         * for sure did not succeed.
         */
        if (readLatch != null) {
            readSucceeded = false;
            readLatch.countDown();
        }
    }

    /**
     * Waits are failed before closing, so the setup thread is not left blocked. The disconnect is
     * reported only while connected is still true, because disconnectDevice and the disconnect
     * callback both report it and clear the flag.
     */
    void cleanUp() {

        releaseLatches();

        if (connected) {
            /**
             * Report the device as disconnected.
             */
            Log.i(TAG, "Clean up: Reporting as disconnected.");
            if (gatt != null && measurementListener != null) {
                    measurementListener.onStatus(gatt.getDevice().getAddress(), 2);
                    measurementListener.onMessage(gatt.getDevice().getAddress());
            }
            connected = false;
            activeServiceUuid = null;
        }

        try {
            context.unregisterReceiver(bondReceiver);
        } catch (IllegalArgumentException ex) {
            // Not registered; nothing to release.
        }

        closeGatt();
    }

    void setConnectionStage(int stage) {
        this.connectionStage = stage;
    }

    public boolean isConnected() {
        return connected;
    }

    int getConnectionStage() {
        return connectionStage;
    }

    UUID getActiveServiceUuid() {
        return activeServiceUuid;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Compare the device accompanied by the given gatt to the device known to
     * and accompanied by the instance-level gatt variable.
     *
     * @param otherGatt
     *            The gatt which accompanies the other device to compare
     * @return True if they are the same
     */
    private boolean isSameDevice(BluetoothGatt otherGatt) {
        // Devices are compared by address only.
        if (gatt == null) {
            Log.e(TAG, "BluetoothGatt Callback signaled before the connection event! Should not happen!");
        } else if (!gatt.getDevice().getAddress().equals(otherGatt.getDevice().getAddress())) {
            Log.e(TAG, "BluetoothGatt Callback signaled with the wrong device. Expected "+gatt.getDevice().getAddress()+" Got "+ otherGatt.getDevice().getAddress());
        } else {
            return true;
        }
        return false;
    }

    /**
     * Routes each notification by activeServiceUuid. IdtPe128 responses release writeIdtCommand,
     * Kraken frames are decrypted, and everything else is delivered live or queued together with
     * the feature bytes of the active service.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {

        Log.i(TAG, "onCharacteristicChanged signaled.");
        Log.i(TAG, "Characteristic is " + GattUuid.fromBleUuid(new BleUuid(ch.getUuid().toString())) + " with value "+BluetoothUtils.formatBytes(ch.getValue()));
        if (isSameDevice(gatt)) {

            // activeServiceUuid must be set before any notification arrives, and each enable
            // method sets it before switching notifications on. It selects the feature bytes that
            // go with the value.
            UUID activeUuid = activeServiceUuid;
            if (activeUuid == null) return;
            String s = activeUuid.toString();
            byte[] specifics = null;

            if (s.equalsIgnoreCase(GattUuid.BloodPressure.bleUuid.toString())) {
                specifics = bloodPressureFeatureBytes;
            } else if (s.equalsIgnoreCase(GattUuid.Glucose.bleUuid.toString())) {
                specifics = glucoseFeatureBytes;
            } else if (s.equalsIgnoreCase(GattUuid.PulseOxService.bleUuid.toString())) {
                specifics = pulseOxFeatureBytes;
            } else if (s.equalsIgnoreCase(GattUuid.WeightScale.bleUuid.toString())) {
                specifics = weightScaleFeatureBytes;
            } else if (s.equalsIgnoreCase(GattUuid.BodyComposition.bleUuid.toString())) {
                specifics = bodyCompositionFeatureBytes;
            } else if (s.equalsIgnoreCase(GattUuid.ContinuousGlucose.bleUuid.toString())) {
                specifics = cgmFeatureBytes;
            } else if (s.equalsIgnoreCase(GattUuid.IdtPe128Service.bleUuid.toString())) {
                /**
                 * A response indication to a command written on the IdtPe128 service.
                 */
                Log.i(TAG, "Response Indication from IdePe128 device received");
                // This branch applies only while writeIdtCommand waits. With no latch the value
                // falls through to the live or queued delivery below with no feature bytes.
                if (indicationLatch != null) {
                    // Until the first IdtPe128 responses have filled dateTimeBytes and, when a
                    // reader exists, its software revision, responses are parsed here. After that
                    // every response goes to the listener. This follows the command order in
                    // enableIdtPe128: system time, software version, then user profile, targets
                    // and pedometer data.
                    if (dateTimeBytes != null && (deviceInfoReader == null || deviceInfoReader.getSoftwareRevision() != null)) {
                        Log.i(TAG, "User data and target");
                        measurementListener.onCharacteristic(gatt.getDevice().getAddress(), ch.getUuid(), ch.getValue(), deviceInfo, activeServiceUuid, null);
                    } else {
                        Log.i(TAG, "Date time and SW revision");
                        handleDeviceResponse(ch.getValue());
                    }

                    /**
                     * Release the thread waiting for this response.
                     */
                    indicationLatch.countDown();
                    return;
                }
            } else if (s.equalsIgnoreCase(GattUuid.KrakenAmmService.bleUuid.toString()) && krakenCipher != null) {
                // Kraken frames go only through the cipher and never reach the live or queued
                // delivery below.
                byte[] kfoValue = krakenCipher.responseBuffer(ch.getValue());
                if (kfoValue != null) {
                    Log.i(TAG, "Decrypted Kraken Characteristic is " + BluetoothUtils.formatBytes(kfoValue));
                    measurementListener.onCharacteristic(gatt.getDevice().getAddress(), ch.getUuid(), kfoValue, deviceInfo, activeServiceUuid, null);
                }
                /**
                 * Either drop the frame or the decrypted/decoded kfo value has
                 * been reported, so we're done.
                 */
                return;
            }

            // Once live, anything still queued goes out before this value so the listener sees
            // values in arrival order.
            if (deliveringLive) {
                flushPendingMeasurements();
                measurementListener.onCharacteristic(gatt.getDevice().getAddress(), ch.getUuid(), ch.getValue(), deviceInfo, activeServiceUuid, specifics);
            } else {
                Log.i(TAG, "Adding Measurement to Queue.");
                synchronized (pendingMeasurements) {
                    // The feature bytes and a copy of the characteristic value are stored with the
                    // entry. deviceInfo and activeServiceUuid are taken only when the queue is flushed.
                    BluetoothGattCharacteristic snapshot = new BluetoothGattCharacteristic(ch.getUuid(), ch.getProperties(), ch.getPermissions());
                    snapshot.setValue(ch.getValue());
                    pendingMeasurements.add(new GattCharacteristicValue(this.gatt, snapshot, specifics));
                }
            }
        }
    }

    /**
     * Releases the wait started by readCharacteristicAndWait. Callbacks for another device or
     * after disconnection fail every pending wait through releaseLatches.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        Log.i(TAG, "onCharacteristicRead signaled.");
        if (isSameDevice(gatt) && connected) {
            // status 7 is treated like success
            if (status != BluetoothGatt.GATT_SUCCESS && status != 7) {
                // Returns without counting down. The wait ends with the callback of the read that
                // is repeated after bonding, or with its timeout.
                if (handleAuthenticationRequired(status, "CharacteristicRead")) {
                    notifyUser("Pairing required " + GattStatusMessages.getStatusMessage(status));
                    return;
                }
                // A failing status with a non-empty value still counts as a successful read,
                // because readSucceeded stays true.
                if (ch == null || ch.getValue() == null || ch.getValue().length == 0) {
                    /**
                     * If the read failed and the characteristic did not get a value, then the read failed.
                     */
                    notifyUser("Characteristic read returned error " + GattStatusMessages.getStatusMessage(status));
                    readSucceeded = false;
                } else {
                    /**
                     * A failed status was reported, but the characteristic has its data value.
                     */
                    Log.e(TAG, "onCharacteristicRead signaled a status failure but value appears okay.");
                }
            }
            /**
             * At this point it is indifferent whether the read errored or not:
             * report the status through the countdown
             */
            if (readLatch != null) {
                // readSucceeded is set before countDown, so the thread returning from await sees
                // it.
                readLatch.countDown();
            }
        }  else {
            /**
             * Get out of any waiting by releasing all latches.
             */
            releaseLatches();
        }
    }

    /**
     * Releases the wait of writeCharacteristicAndWait. A 128 status skips the error branch and
     * fails the write only when a wait is pending; with no waiter it is ignored. An authentication
     * failure fails the write at once, unlike a read, and bonding may still start.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        Log.i(TAG, "onCharacteristicWrite signaled.");
        // status 128 means no resources
        if (isSameDevice(gatt) && connected) {
            if (status != BluetoothGatt.GATT_SUCCESS && status != 128) {
               if (handleAuthenticationRequired(status, "CharacteristicWrite")) {
                   notifyUser("Pairing required "+ GattStatusMessages.getStatusMessage(status));
               } else {
                   notifyUser("Characteristic write returned error " + GattStatusMessages.getStatusMessage(status));
               }
                writeSucceeded = false;
            }
            /**
             * At this point it is indifferent whether the write errored or not:
             * report the status through the countdown
             */
            if (writeLatch != null) {
                if (status == 128) {
                    notifyUser("Characteristic write did not succeed because of no resources");
                    writeSucceeded = false;
                }
                writeLatch.countDown();
            }
        }  else {
            /**
             * Get out of any waiting by releasing all latches.
             */
            releaseLatches();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The first callback adopts its client. After that, callbacks for another device address
        // are ignored.
        if (this.gatt == null) {
            this.gatt = gatt;
        } else if (!isSameDevice(gatt)) {
            Log.e(TAG, "A connection indication from an incorrect device? This event should NOT happen.");
            return;
        }
        
        // An error status on anything but a disconnect is answered by disconnecting. The state
        // cleanup then runs from the STATE_DISCONNECTED branch below once that state is reported.
        if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTING && newState != BluetoothProfile.STATE_DISCONNECTED) {
            notifyUser("Connection State change indicates error "+GattStatusMessages.getStatusMessage(status)+"Connection stage "+connectionStage+" Connection state "+newState);
            gatt.disconnect();
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connection indication received from BTLE device.");
            if (connected) {
                Log.e(TAG, "A second connection indication? This event should NOT happen.");
            } else {
                connected = true;
                // The first connection moves NO_CONNECTION to CONNECTION. Any later one, including
                // the one that follows AWAITING_RECONNECTION, lands on CONNECTION_COMPLETE. The
                // disconnect branch below reconnects only from NO_CONNECTION or CONNECTION, so a
                // session gets at most one automatic reconnect unless setConnectionStage moves the
                // stage back.
                connectionStage = connectionStage == NO_CONNECTION ? CONNECTION : CONNECTION_COMPLETE;
                // Status codes go out in this order: 1 here, 3 after discovery, 4 when a service
                // starts, 5 once its notifications are on, and 2 on disconnect.
                measurementListener.onStatus(gatt.getDevice().getAddress(), 1);
                // Setup runs on its own thread because every step blocks on a latch that a later
                // callback on this object releases. It is given this.gatt, which the check above
                // has made the adopted client.
                GattSetupThread gst = new GattSetupThread(this.gatt);
                gst.start();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && isSameDevice(gatt)) {

            // Values queued before startService switched to live delivery would not reach the
            // listener otherwise. The record is sent first and the queue after it, the same
            // record-then-values order a completed setup gives.
            if (pendingMeasurements.size() > 0 && !deliveringLive) {
                Log.i(TAG, "Dumping queued data.");
                sendMeasurementRecord();
                flushPendingMeasurements();
            }
            connected = false;
            Log.i(TAG, "BTLE device has disconnected.");
            deliveringLive = false;
            if (reconnectOnDisconnect) {
                // Reconnect only from the first connection stage. From AWAITING_RECONNECTION or
                // CONNECTION_COMPLETE the stage is left as it is and no new attempt starts.
                if (connectionStage == CONNECTION || connectionStage == NO_CONNECTION) {
                    Log.i(TAG, "Invoking the re-connect attempt. Stage is "+ connectionStage);
                    this.gatt.connect();
                    connectionStage = AWAITING_RECONNECTION;
                }
            } else {
                connectionStage = NO_CONNECTION;
            }
            /**
             * In all cases report that the session has been disconnected.
             */
            measurementListener.onStatus(gatt.getDevice().getAddress(), 2);
            measurementListener.onMessage(gatt.getDevice().getAddress());
            // Released last so a setup thread still blocked in a read, write or discovery wait
            // fails at once instead of running out its timeout.
            releaseLatches();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorRead signaled.");
        // Only failures are handled, and no wait in this class is released by a descriptor read.
        // The failed descriptor is kept for the bond retry.
        if (isSameDevice(gatt) && connected && status != BluetoothGatt.GATT_SUCCESS) {
            synchronized (descriptorReadLock) {
                pendingDescriptorRead = descriptor;
            }
            if (!handleAuthenticationRequired(status, "DescriptorRead")) {
                notifyUser("Descriptor read returned error " + GattStatusMessages.getStatusMessage(status));
            }
        }
    }

    /**
     * Returns true only for GATT_INSUFFICIENT_AUTHENTICATION, so the caller skips its generic
     * error message. Bonding is started only from BOND_NONE; a device already bonding or bonded
     * gets no new attempt. The tag must be one of the case names in bondReceiver for the operation
     * to be repeated.
     */
    private boolean handleAuthenticationRequired(int status, String tag) {
        if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            notifyUser("Device requires Authentication.");
            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
               // createBond is public API only from KitKat. On earlier versions the user must pair
               // by hand, and a pending write wait is released so it does not run to its timeout.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    notifyUser("Pairing process started.");
                    startBonding(tag);
                } else {
                    notifyUser("Device requires PAIRING!! It will need to be done MANUALLY.");
                   if (writeLatch != null) {
                       writeSucceeded = false;
                       writeLatch.countDown();
                   }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A failed descriptor write leaves writeLatch up. It is released by the success callback of
     * the write repeated after bonding, by bondReceiver when bonding fails, or by the timeout in
     * enableNotifications.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gat, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorWrite signaled with status "+status);
        if (isSameDevice(gat) && connected) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Get the descriptor.");
                // Kept for bondReceiver, which repeats this write once the device is bonded.
                synchronized (descriptorWriteLock) {
                    pendingDescriptorWrite = descriptor;
                }
                Log.i(TAG, "Check if pairing is required.");
                if (!handleAuthenticationRequired(status, "DescriptorWrite")) {
                    notifyUser("Descriptor write returned error " + GattStatusMessages.getStatusMessage(status));
                }
            } else if (writeLatch != null) {
                /**
                 * The write succeeded: report it through the countdown
                 */
                writeLatch.countDown();
            }
        }
    }


    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.i(TAG, "onReadRemoteRssi signaled.");
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.i(TAG, "onReliableWriteCompleted signaled.");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A result for another device or after disconnection is dropped, leaving
        // ensureServicesDiscovered to time out after 20 s.
        if (isSameDevice(gatt) && connected) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Service discovery completed successfully.");
                serviceDiscoverySucceeded = true;
            } else {
                notifyUser("Service discovery returned error " + GattStatusMessages.getStatusMessage(status));
                serviceDiscoverySucceeded = false;
            }
            /**
             * At this point it is indifferent whether the discovery errored or not:
             * report the status through the countdown
             */
            if (serviceDiscoveryLatch != null) {
                serviceDiscoveryLatch.countDown();
            }
        }
    }


    /**
     * Process the response characteristic value differently based on the device indications received.
     *
     * @param value
     *            The value of the response indication
     */
    private void handleDeviceResponse(byte[] value) {

        /**
         * Check if the response is to the system time.
         *
         * Hex Response: AA 42 10 00 0B 02 00 01 01 D6 0C 04 04 0D 21 3B 06 55
         */
        byte[] dt = parseDateTimeResponse(value);
        // A value that is neither a time nor a version response is ignored.
        if (dt != null) {
            dateTimeBytes = dt;
        } else {
            /**
             *  Get the software version about the system.
             *
             *  Hex Response examples:
             *  AA 42 10 00 0E 01 07 50 45 31 32 31 2D 36 2D 38 3A 13 05 55
             *  				        P  E  1  2  1  -  6  -  8  :   1   3 => 12-13
             */
            byte[] version = parseVersionResponse(value);
            if (version != null) {
                // Without a reader the version is dropped, and onCharacteristicChanged then needs
                // only dateTimeBytes to switch to live responses.
                if (deviceInfoReader != null) {
                    deviceInfoReader.setSoftwareRevision(version);
                }
            }
        }
    }

    private static byte[] parseDateTimeResponse(byte[] value) {
        /**
         * Check if the response is to the system time.  If it is read the date/time from bytes 10-16.
         * The date/time bytes (see below) are in the array of return bytes beginning at array
         * index 9 (i.e. the 10th byte) and occupy 7 bytes in length.
         *
         * Hex Response: AA 42 10 00 0B 02 00 01 01 D6 0C 04 04 0D 21 3B 06 55
         *                                          y  y  m  d  h  m  s     => 9-15
         */
        BytePattern timePattern = new BytePattern("AA 42 10 00 0B 02 00 01 01 {7} 55");
        if (timePattern.matches(value)) {

            byte[] timeBytes = timePattern.getGroup(0);
            // The result keeps the 7-byte DateTime layout of encodeCalendar format 2: year
            // little-endian in bytes 0-1, then group bytes 1 to 5 in bytes 2 to 6. The last group
            // byte is not carried over.
            byte[] newValue = new byte[timeBytes.length];

            /**
             * Shift the time bytes one position to the right.
             */
            for (int i = 0; i < timeBytes.length-1; i++) {
                newValue[i+1] = timeBytes[i];
            }

            /**
             * Now compute the 2 year bytes in little endian order and put them at the left.
             * The sensor sends the 2 digits of the year; AHD needs all 4 to display.
             */
            int year = timeBytes[0] + 2000;
            // The year byte is added as a signed Java byte. 24 gives 2024, stored as 0xE8 0x07,
            // and values from 0x80 up come out below 2000.
            newValue[0] = (byte) (year & 0xFF);
            newValue[1] = (byte) ((year >> 8) & 0xFF);
            return newValue;
        }
        return null;
    }

    private static byte[] parseVersionResponse(byte[] value) {
        /**
         *  Gets the software version.
         *
         *  Hex response: AA 42 10 00 0E 01 07 50 45 31 32 31 2D 36 2D 38 3A 13 05 55
         *  				      P  E  1  2  1  -  6  -  8  :   1   3 => 12-13
         */
        BytePattern versionPattern = new BytePattern("AA 42 10 00 0E 01 07 50 45 31 32 31 2D 36 2D 38 3A {2} 55");
        if (versionPattern.matches(value)) {
            byte[] versionBytes = versionPattern.getGroup(0);
            // Two raw group bytes with a '.' between them, three bytes in all. The bytes are not
            // converted to digits.
            return new byte[] {versionBytes[0], '.', versionBytes[1]};
        }
        return null;
    }

    /**
     * Registers bondReceiver for bond state changes and for the tag as an extra action, then asks
     * the device to bond. The outcome arrives only through bondReceiver; the result of createBond
     * is not checked.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startBonding(String forId) {

        pendingBondTag = forId;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(forId);
        context.registerReceiver(bondReceiver, filter);

        gatt.getDevice().createBond();
    }
}
