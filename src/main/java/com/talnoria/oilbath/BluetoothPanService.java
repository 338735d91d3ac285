/*
 * Runs as a foreground Android service that accepts personal health devices over Bluetooth classic
 * HDP, Bluetooth low energy, USB and TCP, and turns what they send into displayed measurements,
 * device records and outgoing documents. The HDP, USB and TCP adapters hand each new transport to
 * connectionAcceptor, which opens a session in connectionManager. That agent reports back through
 * the visitor, storage and association callbacks built below, while BLE and wristband events go
 * through BtleEventHandler instead. Both paths share the maps systemIds, states and
 * measurementSpecs, the pending-observation cache, and sendPcd01, which exports a device's data
 * when it disconnects or when enough observations are pending. onCreate must install files and run
 * injection before settings, preferences and the senders are used, and only then start the
 * adapters.
 */
package com.talnoria.oilbath;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velraria.protocol.records.ParseException2;
import com.talnoria.ahd.asn.NodeVisitor;
import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.ByteTransformer;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.asn.ValueEncoder;
import com.talnoria.ahd.association.AssociationState;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.ConnectionFactory;
import com.talnoria.ahd.transport.Transport;
import com.talnoria.ahd.observation.BiometricEnvelope;
import com.talnoria.ahd.observation.BtleMetricTranslator;
import com.talnoria.ahd.observation.DeviceInfo;
import com.talnoria.ahd.observation.FhirBundleExporter;
import com.talnoria.ahd.observation.Observation2;
import com.talnoria.ahd.observation.ObservationBuilder4;
import com.talnoria.ahd.observation.ObservationBuilder;
import com.talnoria.ahd.observation.ObservationFactory;
import com.talnoria.ahd.observation.PcdMessageGenerator;
import com.talnoria.ahd.observation.RecordBuilder;
import com.talnoria.ahd.observation.SecureEnvelope;
import com.talnoria.ahd.listener.EventListener;
import com.talnoria.ahd.listener.MeasurementListener;
import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.hdpadapter.channel.BluetoothUtils;
import com.talnoria.ahd.hdpadapter.channel.HealthAdapter;
import com.talnoria.ahd.hdpadapter.btle.BtleConnectionManager;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.controller.MainActivity;
import com.talnoria.ahd.material.fhir.FhirUploader;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.material.model.RealmHelper.PatientInfoProvider;
import com.talnoria.ahd.usb.UsbHealthDeviceMonitor;
import com.talnoria.devicefire.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class BluetoothPanService extends Service implements HealthAdapter.MessageHandler {
    /**
     * Also serves as the notification channel id in buildForegroundNotification.
     */
    private static final String TAG="BluetoothPanService";
    private LocalBroadcastManager broadcastManager;
    /**
     * Maps a device address string to its 64-bit system id. BLE measurements and wristband records
     * write it, and onMessage reads it so it knows which device's data to send on disconnect.
     * Every access locks on the map itself.
     */
    private final HashMap<String, Long> systemIds = new HashMap<String, Long>();
    /**
     * Association state for each device, exposed through getStates. BLE devices are keyed by the
     * hashCode of their address string and HDP/USB/TCP sessions by the Connection's hashCode, so
     * both kinds share one Integer key space.
     */
    private final TreeMap<Integer, AssociationState> states =
            new TreeMap<Integer, AssociationState>();
    /**
     * Display specifications per device handle, keyed the same way as states.
     * removeDialogsForHandle uses each array's length to work out which dialog ids, handle to
     * handle+length-1, must be removed.
     */
    private final TreeMap<Integer, Reading[]> measurementSpecs =
            new TreeMap<Integer, Reading[]>();

    /**
     * Set by requestDatabaseReset, which onCreate calls once. It is consumed by the next BLE
     * disconnect of a device with a known system id, or by the next agent transition out of
     * UNASSOCIATED, and either one clears patientDatabase and resets the flag.
     */
    private boolean resetPending=false;

    /* bluetooth HDP devices -- classic and low energy */
    private HealthAdapter hdpAdapter = null;
    /**
     * Stays null unless the API level is 18 or higher and the hardware supports low energy;
     * connectBondedBtleDevices and the stop methods check for that.
     */
    private BtleConnectionManager btleAdapter = null;

    /* USB HDP devices */
    private UsbHealthDeviceMonitor usbAdapter = null;

    /* TCP HDP devices */
    private TcpAdapter.Server tcpAdapter = null;

    /**
     * Supplies patient context to both exporters in sendPcd01.
     */
    private final PatientInfoProvider patientDatabase =
            new PatientInfoProvider(this);

    /* tcp www sender */
    WanSenderThread soapSender;

    /* Hdata sender */
    HdataSender hdataSender;

    /* APS data manager */
    ApsManager dataManager;

    /**
     * Registered on the local broadcast manager for "measurementInfo". It relays the "pcdMsg"
     * string array to forwardPcdMessages, so documents produced elsewhere in the app go through
     * the same sender filtering. Intents without that extra are ignored.
     */
    private final BroadcastReceiver measurementReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            if(intent.hasExtra("pcdMsg")) {
                Log.d(TAG, "onReceive() called with: context = [" + c + "], intent = [" + intent + "]");
                List<String> docs = Arrays.asList(intent.getStringArrayExtra("pcdMsg"));
                forwardPcdMessages(docs);
            }
        }
    };

    /**
     * Backs the storage callback, keyed by the checksum computed there, and is closed in
     * onDestroy.
     */
    private final ConfigurationDatabase dataStore = new ConfigurationDatabase(this);

    private final BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver();

    /**
     * Returns the service object itself, so clients binding within the same process call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothPanService getService() {
            return BluetoothPanService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A single instance (btleListener) serves both the BLE connection manager and the wristband
     * receiver. The deviceAddress field holds the last address passed to onMessage, onStatus or
     * onRecord, and onFrame depends on one of those calls having set it first.
     */
    private class BtleEventHandler implements MeasurementListener {

        private String deviceAddress;

        /**
         * Records the system id for the address, shows the observations, and then either sends the
         * device's data once enough observations are pending for streaming, or discards the
         * pending ones when no export is enabled. The address hashCode passed for display is the
         * same key storeDefaultSpecs uses for this device's specs.
         */
        private void handleMeasurements(String deviceAddress, List<Observation2> readings, long systemId) {

            // Stored before anything else so that a later disconnect through onMessage finds this
            // device's id and sends its data.
            synchronized (systemIds) {
                systemIds.put(deviceAddress, systemId);
            }
            List<Observation2> observations = readings;
            Log.v(TAG, "There are " + observations.size() + " measurements to plot");
            if(!observations.isEmpty()) {

                List<Integer> specProfiles;
                int pendingObsCnt;
                // Spec profiles and pending count are read under the person object's lock so the
                // two values belong to the same moment; a missing pending list counts as 0.
                synchronized(measurementCache.getPerson(systemId)) {
                    specProfiles = measurementCache.getPerson(systemId).getSpecProfiles();
                    pendingObsCnt = measurementCache.getPending(systemId) != null ?
                            measurementCache.getPending(systemId).size() : 0;
                }
                MeasurementDisplayHelper.displayMeasurements(observations,
                        specProfiles, deviceAddress.hashCode(),
                        BluetoothPanService.this);

                // For example, with a stream rate of 5 and 5 pending observations, the data is
                // sent but the patient context is kept (false), so the person stays cached for
                // later readings.
                if(settings.isStreamWanData() && pendingObsCnt >= settings.getStreamRate()) {
                    sendPcd01(systemIds.get(deviceAddress), false);
                } else if (!settings.isSendToWan() && !settings.isSendFhir() && !settings.isSendPcd01()) {
                    // When no sender or exporter would ever take these observations, they are
                    // dropped here so the pending list does not keep growing.
                    measurementCache.removePending(systemId);
                }
            }
        }

        /**
         * Handles a device-information frame. It stores the default display specs for the profiles
         * the frame lists, builds a DeviceInfo stamped with the current time, and updates the
         * saved device record. A NullPointerException from missing fields is only logged, so the
         * specs stay stored even when the record cannot be built.
         */
        @Override
        public void onFrame(SecureEnvelope in) {

            Log.v(TAG, "Obtaining the BTLE DIS and time information. Creating the MDS map");
            Calendar systemInfoTime = Calendar.getInstance();
            systemInfoTime.setTime(new Date());

                /* create the standard measurements */
            storeDefaultSpecs(deviceAddress, in.getIds());

                /* reset milliseconds to 0 */
            systemInfoTime.set(Calendar.MILLISECOND, 0);

            // The base time has its milliseconds zeroed above; that time becomes the record's
            // timestamp in updateDeviceRecord.
            try {
                RecordBuilder build = new RecordBuilder(in, systemInfoTime);
                DeviceInfo deviceData = build.getReading();
                updateDeviceRecord(deviceAddress, deviceData , "BLUETOOTH LOW ENERGY");
            } catch (NullPointerException e ) {
                Log.e(TAG, "Can't handle the MDS translation. A critical parameter is null. Message: " + e.getMessage());
            }
        }

        /**
         * Acts on a BTLE disconnect indication. Only an address whose system id is already known
         * gets its data sent, with the patient context removed. A pending database reset runs
         * first, all while the systemIds lock is held.
         */
        @Override
        public void onMessage(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            // Used only in the log line when no id has been recorded for this address.
            String systemId = "System Id has not yet been obtained";
            synchronized (systemIds) {
                if(systemIds.containsKey(deviceAddress)) {
                    systemId = Long.toHexString(systemIds.get(deviceAddress));

                    if(resetPending) {
                        Log.v(TAG, "Reset the Patient Database");
                        patientDatabase.clear();
                        resetPending=false;
                    }
                    sendPcd01(systemIds.get(deviceAddress), true);
                }
            }
            Log.v(TAG, "Disconnect indication received from a BTLE device with address "
                    + deviceAddress + " and system Id 0x" + systemId);
        }

        /**
         * Maps the BLE status codes to association states: 1 means connected and becomes
         * UNASSOCIATED, 2 means disconnected and becomes DISCONNECTED, and 3 to 5 become
         * CONFIGURING, OPERATING and WAITING_BOTH. Codes 1 and 2 also broadcast a text status. Any
         * other code returns before the state map or the generic broadcast is touched.
         */
        @Override
        public void onStatus(String deviceAddress, int status) {
            this.deviceAddress = deviceAddress;

            AssociationState newState;
            switch (status) {
                case 1:
                    newState = AssociationState.UNASSOCIATED;
                    broadcastStatus("Device connected");
                    break;
                case 2:
                    newState = AssociationState.DISCONNECTED;
                    broadcastStatus("Device disconnected");
                    synchronized (measurementSpecs) {
                        // Dialogs are removed only when specs were stored for this address;
                        // removeDialogsForHandle needs the entry to exist.
                        if(deviceAddress!=null && measurementSpecs.containsKey(deviceAddress.hashCode()))
                            removeDialogsForHandle(deviceAddress.hashCode());
                    }
                    break;
                case 3:
                    newState = AssociationState.CONFIGURING;
                    break;
                case 4:
                    newState = AssociationState.OPERATING;
                    break;
                case 5:
                    newState = AssociationState.WAITING_BOTH;
                    break;
                default:
                    // unknown status codes trigger no status broadcast
                    return;
            }
            synchronized (states) {
                // Keyed by the address hashCode, the same key storeDefaultSpecs and the display
                // helper use for this device.
                states.put(deviceAddress.hashCode(), newState);
            }
            broadcastStatus(null);
        }

        /**
         * Turns one raw characteristic value into observations through the BTLE translator and
         * passes them to handleMeasurements together with the assembled system id.
         */
        @Override
        public void onCharacteristic(String device,
                                     UUID uuid,
                                     byte[] msg,
                                     byte[] systemIdBytes,
                                     UUID measuredProperty,
                                     byte[] typeAndValueIds) {

            long systemId = 0;

            // the system id bytes are little-endian; a device without device information keeps 0
            for(int i = systemIdBytes == null ? 0 : systemIdBytes.length ; i>0 ; i--) {
                // The loop starts at the last byte, so that byte ends up most significant: bytes
                // {0x01, 0x02} give 0x02, then 0x0201. With more than eight bytes the first ones
                // are shifted out. The & 0xFF keeps a byte such as 0x80 from being sign-extended
                // to -128.
                systemId = (systemId << 8) + (systemIdBytes[i-1] & 0xFF);
            }

            Log.v(TAG, "Received a measurement from a BTLE device with address " + device
                    + " and system Id 0x" + Long.toHexString(systemId));
            // Only the translator's parse failure and bad-argument errors are caught here; any
            // other exception propagates to the caller.
            try {
                // This may throw a MalformedMessageException if the message is corrupt.
                List<Observation2> readings = new BtleMetricTranslator(
                        uuid,
                        msg,
                        systemIdBytes,
                        typeAndValueIds
                ).getMeasurements();

                handleMeasurements(device,readings,systemId);

            } catch (ParseException2 parseException) {
                Log.e(TAG, "Received a measurement from device with address " + device
                        + " and system Id 0x" + Long.toHexString(systemId) + " that is corrupt. "
                        + "Error message " + parseException.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Sending message to Metric BTLE Translator had bad parameters "
                        + "or is not properly set up. Error message: " + e.getMessage());
            }
        }

        /**
         * An Empatica wristband's device information, from EmpaticaBroadcastReceiver, becomes a
         * device record as a BTLE device's information does, that of a cardiovascular fitness and
         * activity monitor (11073-10441). It carries no system id, so one is made from the
         * Bluetooth address (OUI, FFFE, the rest), little-endian as BTLE sends it.
         */
        @Override
        public void onRecord(String bdAddr, byte[] handle, String agent, String device, String json,
                             double soc, Calendar timestamp) {
            String mac = bdAddr.replace(":", "");
            // For example, "12:34:56:78:9A:BC" becomes "123456789ABC" and then "123456" + "FFFE" +
            // "789ABC", which is 0x123456FFFE789ABC. parseUnsignedLong accepts values whose top
            // bit is set, and an address with fewer than six hex digits makes substring throw.
            long systemId = Long.parseUnsignedLong(mac.substring(0, 6) + "FFFE" + mac.substring(6), 16);
            SecureEnvelope envelope = new SecureEnvelope();
            envelope.setIds(Arrays.asList(DeviceUnits.cardiometer.value));
            envelope.setName(bdAddr);
            // Writes the id as eight bytes, least significant first, which is the same
            // little-endian order onCharacteristic decodes from BTLE system id bytes.
            envelope.setHeader(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(systemId).array());
            // The body, trailer and acknowledgement carry the device, agent and JSON strings,
            // encoded with the platform default charset.
            envelope.setBody(device.getBytes());
            envelope.setTrailer(agent.getBytes());
            envelope.setAck(json.getBytes());
            // Must be set before onFrame, which reads deviceAddress to key the default specs and
            // the device record.
            this.deviceAddress = bdAddr;
            onFrame(envelope);
            // Recorded after the frame so that later samples from this address, through
            // handleSamples, find their system id.
            synchronized (systemIds) {
                systemIds.put(bdAddr, systemId);
            }
        }

        /**
         * Each list of values becomes one sample array of the type given, sampled at sampleFreqHz,
         * that is shown, stored and sent.
         */
        @SuppressWarnings("unchecked")
        private void handleSamples(String deviceMac, int type, double sampleFreqHz, List<Double>... values) {
            Long systemId;
            synchronized (systemIds) {
                // This is the id that onRecord stored for the same address.
                systemId = systemIds.get(deviceMac);
            }
            List<Observation2> readings = new ArrayList<Observation2>();
            // Each list becomes its own observation numbered i + 1, sharing one type and one
            // timestamp source. The sample period is given in microseconds: 64 Hz gives 1000000 /
            // 64 = 15625.
            for (int i = 0; i < values.length; i++) {
                readings.add(ObservationFactory.createSampleArrayObservation(systemId, type, values[i], i + 1,
                        (long) (1000000 / sampleFreqHz), Calendar.getInstance()));
            }
            handleMeasurements(deviceMac, readings, systemId);
        }

        @Override
        public void onReading(String deviceMac, int agentId, List<Double> values,
                              double sampleFreqHz, Long lastSequenceNumber) {
            handleSamples(deviceMac, agentId, sampleFreqHz, values);
        }

        /** The three axes of an acceleration, typed as the BTLE translator types its accelerometer. */
        @Override
        public void onWaveform(String deviceMac, List<Double> waveXVals, List<Double> waveYVals,
                               List<Double> waveZVals, double fs, Long lastSequenceNumber) {
            // The partition value sits in the upper 16 bits and the code in the lower 16. The X, Y
            // and Z lists become observations 1, 2 and 3.
            handleSamples(deviceMac, (DeviceUnits.kind129.value << 16) + 2013, fs, waveXVals, waveYVals, waveZVals);
        }
    }

    /**
     * Shared by the BTLE connection manager (created in initBluetooth) and the wristband receiver
     * below.
     */
    private final MeasurementListener btleListener = new BtleEventHandler();

    /**
     * Registered in onCreate on the local broadcast manager and unregistered in onDestroy.
     */
    private final EmpaticaBroadcastReceiver empaticaReceiver = new EmpaticaBroadcastReceiver(btleListener);

    /**
     * One acceptor serves the HDP, USB and TCP adapters, so every new transport becomes a session
     * in connectionManager whatever link it came from.
     */
    private final ConnectionFactory connectionAcceptor = new ConnectionFactory() {

        @Override
        public Connection newConnection(final Transport newTransport) {

            Log.v(TAG, "Accepting a connection from device with address " + newTransport.getDescription());
            return connectionManager.newConnection(newTransport);
        }
    };

    /**
     * Returns 4 to reject a scanner when the call does not come from the data flow and the session
     * already holds an object under the same handle; otherwise it returns 0.
     */
    private int checkScannerDuplicate (Connection handler, ElementSupplier eList, boolean calledFromDataFlow) {

        if (!calledFromDataFlow && 
        	connectionManager.getSessionObjects(handler).containsKey(eList.getElement().getHeader()))
        {
            Log.v(TAG, "Rejecting scanner with handle " + eList.getElement().getHeader()
                            + " since it has duplicate objects.");
            return 4;
        }

        return 0;
    }

    /**
     * Loaded from preferences in onCreate, where it decides whether the agent logger stays
     * enabled.
     */
    private boolean logMoxp=false;

    /**
     * For a handle H with three specs, broadcasts ids H, H+1 and H+2 under "Remove Dialogs" and
     * then drops the entry. The entry must exist, and both callers check containsKey while holding
     * the measurementSpecs lock.
     */
    private void removeDialogsForHandle(int handle) {
        int[] handles = new int[measurementSpecs.get(handle).length];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = handle+i;
        }

        Intent intent = new Intent("Remove Dialogs").putExtra("Dialogs to remove", handles);
        broadcastManager.sendBroadcast(intent);
        measurementSpecs.remove(handle);
    }

    /**
     * Keyed by system id. It holds each person's spec profiles and pending observations, and it
     * builds the PCD-01 documents in sendPcd01.
     */
    private PcdMessageGenerator measurementCache =
            new PcdMessageGenerator(1);

    /**
     * Builds the FHIR bundle strings that sessionExporter uploads.
     */
    private FhirBundleExporter pcdBuilder =
            new FhirBundleExporter();

    /**
     * The agent is built during field initialization with the three callbacks below. Those
     * callbacks only read settings, measurementCache and the other injected fields when they are
     * invoked, which happens after onCreate has run.
     */
    private final NexusAgent<Void> connectionManager =
            new NexusAgent<Void>(
                    15523389,
                    336489295153L,
                    "Health@Home",
                    this.createObservationListener(),
                    this.createStorageCallback(),
                    this.createAssociationPolicy());

    /**
     * Exports FHIR bundles if that is enabled, then PCD-01 documents if WAN or HDATA sending is
     * enabled. After that it removes the pending observations for the system id every time, and
     * evicts the person only when the flag is set. Both exports run before the cleanup so they can
     * see the pending data. Streaming calls pass false; disconnect and disassociation calls pass
     * true.
     */
    private void sendPcd01(long systemId, boolean removePatientContextOnDisassociation) {
        //save the session as FHIR bundles
        Log.i(TAG, "Build PCD01");
        if(settings.isSendFhir()) {
            List<String> output = pcdBuilder.exportBundles(
                    patientDatabase,
                    systemId,
                    settings.getFhirBaseUrl());
            sessionExporter.enqueue(output);
        }
        //Now send PCD-01 to the WAN and HDATA senders
        if(settings.isSendToWan() || settings.isSendToHdata()) {

            // The authorization header is set on the generator before any documents are generated
            // in this call.
            if(settings.isIncludeUac()) {
                measurementCache.setAuthHeader(BiometricEnvelope.MediaType.text,
                        BiometricEnvelope.BiometricKind.NONE,
                        BiometricEnvelope.Encoding.A,
                        true,
                        0);
            }

            // The same removal flag reaches the generator, together with the setting for reduced
            // WAN data.
            List<String> docs = measurementCache.generateMessages(
                    patientDatabase,
                    systemId,
                    removePatientContextOnDisassociation,
                    settings.isReduceWanData());
            // forwardPcdMessages applies its own per-sender checks, so a document generated
            // because HDATA is enabled still reaches that sender only if PCD-01 sending is enabled
            // too.
            forwardPcdMessages(docs);
        }
        //clean up pending messages
        measurementCache.removePending(systemId);
        if (removePatientContextOnDisassociation)
            measurementCache.evictPerson(systemId);
    }

    //this method stores the measurement specifications of the RT-SA objects and the
    // SpO2, pulse rate and pulsatile quality metrics found in a GET response
    private void storeMeasurementSpecs(Connection session, ItemList list) {
        //determine number of measurement types to set the size of the array.
        SegmentList<?> seg = list.iterator().next().get();

        // Reads only the first segment list of the GET response's first item. Records of kind9 are
        // always kept; kind6 records are kept only when their type code is one of the listed ones
        // and they have no attribute2657. If nothing matches, no entry is written and any earlier
        // one for the session stays in place.
        List<Reading> buf = new ArrayList<Reading>();
        int count = 0;
        for(Object o : seg) {
            Record<?> r = (Record<?>)o;
            if(r.getFooter() == DeviceUnits.kind9) {
                buf.add(new Reading(r));
                Log.v(TAG, "RTSA Handle "+ r.getHeader().value);
                count++;
            } else if(r.getFooter() == DeviceUnits.kind6) {
                Record<?> spec = r;
                AsnTypes.CodePair type = spec.getBody(AttributeCodecs.typeCodec);
                // Type codes are compared only on the code's second value, so a matching code from
                // any partition is accepted.
                if(type.second.value == 19384 && spec.getBody(AttributeCodecs.attribute2657Codec) == null) {
                    //SpO2 Metric Spec
                    buf.add(new Reading(spec.getHeader().value, 1, 1000.0f, 90.0, 100.0, 5, "SpO2", "%", 60, true));
                    count++;
                } else if(type.second.value == 18458 && spec.getBody(AttributeCodecs.attribute2657Codec) == null) {
                    //Pulse Rate Metric Spec
                    buf.add(new Reading(spec.getHeader().value, 1, 1000.0f, 30.0, 110.0, 10, "Pulse Rate", "bpm", 60, true));
                    count++;
                } else if((type.second.value == 19248 || type.second.value == 19376 )
                        && spec.getBody(AttributeCodecs.attribute2657Codec) == null) { //Quality or Confidence Spec
                    buf.add(new Reading(spec.getHeader().value, 1, 1000.0f, 0.0, 10.0, 5, "Pulsatile Quality", "%", 60, true));
                    count++;
                }
            }
        }
        //now copy the collected specs into an array
        if(count  > 0) {

            // The array keeps the order the records arrived in, and removeDialogsForHandle relies
            // on that order when it maps positions to handle+i.
            Reading[] arr = new Reading[count];
            for(int i=0 ; i<count ; i++) {
                arr[i] = buf.get(i);
            }

            // Keyed by the session hashCode, which visitFlags uses for display and visitOrdering
            // uses for removal.
            measurementSpecs.put(session.hashCode(), arr);
        }
    }

    /**
     * Finds the saved entry whose name matches the address, ignoring case; if several match, the
     * last one wins, and if none does a blank entry is used. Details are filled in only when the
     * entry has no timestamp yet. The timestamp is updated every time, and the list is written
     * back with the entry added if it was not already there.
     */
    private void updateDeviceRecord(String address, DeviceInfo mdsRecord, String type) {

        List<DeviceDetails> settingsList = settings.getDeviceInformationList();
        DeviceDetails temp = new DeviceDetails();
        List<DeviceDetails> newSettingsList = new ArrayList<DeviceDetails>();;
        for (DeviceDetails d : settingsList) {
            if(d.getName().equalsIgnoreCase(address))
                temp = d;
        }
        //fill in the details of a device that has no timestamp yet
        if(temp.getTimestamp() == 0) {
            // The type strings come from the callers: "BLUETOOTH LOW ENERGY" from onFrame, and
            // "BLUETOOTH HDP", "TCP" or "USB PHDC" from visitFlags.
            if (type.contains("BLUETOOTH")) {
                // The else below belongs to this if, because the for loop is its whole body.
                // Low-energy names are looked up among the connected health devices, and classic
                // ones by address.
                if (type.contains("LOW"))
                    for(BluetoothDevice device : BluetoothUtils.getConnectedHealthDevices(this)) {
                        if(device.getAddress().equals(address))
                            temp.setAddress(device.getName());
                    }
                else
                    temp.setAddress(BluetoothUtils.findDeviceByAddress(address).getName());
            } else if (type.contains("USB"))
                temp.setAddress("USB_" + mdsRecord.getManufacturer());
            else
                temp.setAddress("TCP_" + mdsRecord.getManufacturer());

            temp.setFirmware(mdsRecord.getHardwareVersion());
            temp.setManufacturer(mdsRecord.getSoftwareVersion());
            temp.setVersion(mdsRecord.getFirmwareVersion());
            temp.setHardwareId(mdsRecord.getManufacturer());
            temp.setLocale(mdsRecord.getModelNumber());
            temp.setSerial(mdsRecord.getSerialNumber());
            temp.setTimezone(mdsRecord.getSystemIdHex());
            temp.setName(address);
            temp.setModel(type);
            // Tags are cleared before the profile commands are added, so a refill never keeps
            // stale entries.
            temp.getTags().clear();

            //update list of measurements
            for (Integer i : mdsRecord.getSpecProfiles()) {
                temp.addCommand(i);
            }
        }
        // Once the base time is set, the timestamp is nonzero, so later calls for this device skip
        // the detail refill above.
        temp.setTimestamp(mdsRecord.getBaseTime().getTimeInMillis());
        newSettingsList.addAll(settingsList);
        // If the entry came from the saved list it is already present, so it is not appended a
        // second time.
        if (!newSettingsList.contains(temp))
            newSettingsList.add(temp);
        settings.setDeviceInformationList(newSettingsList);
    }

    /**
     * Gives BLE devices fixed specs keyed by the address hashCode. An oximeter gets handles 1 to
     * 3, while an ECG gets handle 4 and only when there is no oximeter profile, because the
     * oximeter branch wins. Any other profile stores nothing.
     */
    private void storeDefaultSpecs( String address, List<Integer> specProfiles) {
        ArrayList<Reading> buf = new ArrayList<Reading>();
        int count = 0;
        if(specProfiles.contains(DeviceUnits.pulseOximeter.value)) {

            //oximeter
            buf.add(new Reading(1,1,1000.0f,90.0,100.0,5,"SpO2","%",60, true));
            buf.add(new Reading(2,1,1000.0f,30.0,110.0,20,"Pulse Rate","bpm",60, true));
            buf.add(new Reading(3,1,1000.0f,0.0,10.0,5,"Pulsatile Quality","%",60, true));
            count += 3;
        }
        else if(specProfiles.contains(DeviceUnits.oneToThreeLeadEcg.value)) {

            //ecg
            buf.add(new Reading(4,1,1000.0f,30.0,110.0,20,"Heart Rate","bpm",60, true));
            count += 1;

        }

        if(count  > 0) {

            Reading[] arr = new Reading[count];
            for(int i=0 ; i<count ; i++) {
                arr[i] = buf.get(i);
            }

            synchronized (measurementSpecs) {
                measurementSpecs.put(address.hashCode(), arr);
            }
        }
    }

    /**
     * Builds the agent's report visitor. visitFlags treats a list without items as a scan report,
     * which it displays, caches and may stream, and a list with items as a GET response, which
     * supplies specs and the device record. Every exception is logged and 0 is returned in all
     * cases.
     */
    private NodeVisitor createObservationListener() {
        return new NodeVisitor() {
            @Override
            public int visitFlags(Connection connection, ItemList list) {
                try {
                    if (!list.hasItems()) {
                        Log.v(TAG, "Scan received");
                        // The session id serves as the person key, the same system-id key the BLE
                        // path uses in measurementCache.
                        Long personKey = connectionManager.getSessionId(connection);
                        ObservationBuilder builder = new ObservationBuilder(
                                connection,
                                list,
                                personKey);

                        List<Observation2> observations = builder.getObservations();
                        Log.v(TAG, "There are " + observations.size() + " measurements to display");
                        if(!observations.isEmpty()) {
                            List<Integer> specs = measurementCache.getPerson(personKey).getSpecProfiles();
                            MeasurementDisplayHelper.displayMeasurements(observations,specs,
                                    connection.hashCode(), BluetoothPanService.this);

                            // Uses the same streaming rule as the BLE path: once the pending count
                            // reaches the stream rate, the data is sent and the patient context is
                            // kept.
                            if(settings.isStreamWanData() &&
                                    (measurementCache.getPending(personKey).size() >= settings.getStreamRate()) ) {
                                sendPcd01(connectionManager.getSessionId(connection), false);
                            } else if (!settings.isSendToWan() && !settings.isSendFhir() && !settings.isSendPcd01()) {
                                measurementCache.removePending(personKey);
                            }
                        }

                    } else {
                        Log.v(TAG, "GET response received");
                        // Specs are stored before the device record is built, so display dialogs
                        // can find them when the first scan report arrives.
                        storeMeasurementSpecs(connection, list);

                        Calendar sysTime = Calendar.getInstance();
                        sysTime.setTime(new Date());

                        DeviceInfo mdsRecord = new ObservationBuilder4(list, sysTime)
                                .setName(connection.getTransport().getDescription())
                                .getRecord();
                        // The link type is guessed from the transport description: a colon means a
                        // Bluetooth address, otherwise a dot means a network host such as an IPv4
                        // address, and anything else is treated as USB.
                        String device = connection.getTransport().getDescription().contains(":") ?
                                "BLUETOOTH HDP" : (connection.getTransport().getDescription().contains(".") ?
                                "TCP" : "USB PHDC");
                        updateDeviceRecord(connection.getTransport().getDescription(), mdsRecord, device);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown in receiveObservation: ", e);
                }
                return 0;
            }

            @Override
            public int visitElement(Connection session, ElementSupplier list) {

                Log.v(TAG, "ConnectDataFlow");
                checkScannerDuplicate(session, list, true);
                return 0;
            }

            // Handles each agent state change in this order: text status, pending database reset,
            // dialog removal, state record, generic broadcast, and export. The export runs with
            // patient-context removal on entering UNASSOCIATED or DISCONNECTED, except when coming
            // from DISCONNECTED. For example, OPERATING to UNASSOCIATED exports, but DISCONNECTED
            // to UNASSOCIATED (a new connection) does not.
            @Override
            public void visitOrdering(Connection session, AssociationState from, AssociationState to) {

                Log.v(TAG, "State changed from " + from + " to " + to);

                //Display Device connected or disconnected notification
                if (from == AssociationState.DISCONNECTED && to == AssociationState.UNASSOCIATED)
                    broadcastStatus("Device connected");
                if (from != AssociationState.DISCONNECTED && to == AssociationState.DISCONNECTED)
                    broadcastStatus("Device disconnected");

                // The reset runs before the export at the end of this call, so that export works
                // with the cleared database.
                if (from == AssociationState.UNASSOCIATED && resetPending) {
                    Log.i(TAG, "Reset the Patient Database");

                    patientDatabase.clear();
                    resetPending=false;
                }
                synchronized (measurementSpecs) {
                    if ((to == AssociationState.DISCONNECTED || to == AssociationState.UNASSOCIATED)
                            && measurementSpecs.containsKey(session.hashCode()))
                        removeDialogsForHandle(session.hashCode());
                }
                synchronized (states) {
                    states.put(session.hashCode(), to);
                }

                broadcastStatus(null);

                //send the data and remove the patient context
                if ((to == AssociationState.UNASSOCIATED || to == AssociationState.DISCONNECTED)
                        && from != AssociationState.DISCONNECTED)
                    sendPcd01(connectionManager.getSessionId(session), true);
            }
        };
    }

    /**
     * Turns the agent's stored-configuration requests into dataStore slots. The slot id is the
     * seed plus the signed sum of the key bytes: key {1, 2, -1} with seed 10 gives slot 12.
     */
    private ByteTransformer createStorageCallback() {
        return new ByteTransformer() {
            private int checksum(byte[] in, int seed) {

                // Bytes are signed, so a 0xFF byte adds -1.
                for(byte b : in)
                    seed += b;
                return seed;
            }
            @Override
            public void transformInto(byte[] key, int seed, byte[] msg) {

                Log.v(TAG, "storing");
                dataStore.saveConfiguration(checksum(key, seed), msg);
            }
            @Override
            public byte[] transform(byte[] key, int seed) {
                Log.v(TAG, "retrieving");
                return dataStore.loadConfiguration(checksum(key, seed));
            }
        };
    }

    /**
     * Builds the agent's association policy. Going by its logs, 0 authorizes and 1 rejects: every
     * association request is authorized, and a configuration is rejected only when its MDS lacks
     * attribute2628 or that value is in the rejected list.
     */
    private ValueEncoder createAssociationPolicy() {
        return new ValueEncoder() {
            @Override
            public int encodeSeeded(Connection session, int value, long systemId) {
                Log.v(TAG, "authorizing an AARQ");
                return 0;
            }
            @Override
            public int encodeSequence(Connection session, SegmentList<? extends Record<?>> list) {
                // Looks up the record with handle 0; when there is none, the configuration is
                // still authorized.
                Record<?> config = list.pick(new AsnTypes.IntBase(0));
                if(config == null) {
                    Log.e(TAG, "who configures without an MDS?");
                    return 0;
                }

                AsnTypes.IntOnly options = config.getBody(AttributeCodecs.attribute2628Codec);
                if(options == null) {
                    Log.v(TAG, "config is null");
                    return 1;
                }

                if(settings.getRejectedConfigurations().contains(options.value)) {
                    Log.v(TAG, "Rejecting config "+options.value);
                    return 1;
                }
                else {
                    Log.v(TAG, "authorizing a DIM");
                    return 0;
                }
            }
        };
    }

    /* BEGIN SERVICE FUNCTIONS AND DATA EXPORTS */

    public HealthAdapter getHdpAdapter() {
        return hdpAdapter;
    }

    /**
     * Handles messages from the HDP adapter and is used by this class. It depends on
     * broadcastManager, which onCreate sets before any adapter is initialized.
     */
    @Override
    public void showMessage(String msg) {

        Intent toast = new Intent("Display Message").putExtra("Toast", msg);
        broadcastManager.sendBroadcast(toast);
    }

    private void broadcastStatus(String status) {

        // Every status broadcast carries the "State Changed" flag; the text is added only when one
        // is given, so a null status just tells the UI to refresh.
        Intent i = new Intent("Display Status").putExtra("State Changed", true);
        if(status != null)
            i.putExtra("Device status", status);
        broadcastManager.sendBroadcast(i);

    }

    /**
     * A null list is ignored. HDATA gets each document only when both HDATA sending and PCD-01
     * sending are enabled, and WAN only needs its own setting.
     */
    public void forwardPcdMessages(List<String> msgs) {

        if (msgs != null) {
            if (settings.isSendToHdata() && settings.isSendPcd01()) {
                Log.v(TAG, "Queueing PCD-01 to HDATA sender");
                for (String s : msgs) {
                    hdataSender.enqueueDocument(s);
                }
            }

            if (settings.isSendToWan()) {
                Log.v(TAG, "Queueing PCD-01 to SOAP sender");
                for (String s : msgs) {
                    soapSender.addDocument(s);
                }
            }
        }
    }

    private void connectBondedBtleDevices() {

        if(settings.isAutoBtleConnect() && btleAdapter != null) {
            for (BluetoothDevice d : BluetoothUtil.getAdapter().getBondedDevices()) {
                // Only LE-only devices match; dual-mode devices report a different type and are
                // not auto-connected here.
                if (d.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                    btleAdapter.connect2(d, true);
            }
        }
    }

    /**
     * The HDP adapter is created whenever Bluetooth hardware exists, even if Bluetooth is switched
     * off. BLE support is set up before HDP connects, and the acceptor is attached only when the
     * HDP connect succeeds.
     */
    private void initBluetooth() {

        Log.v(TAG, "Initializing Bluetooth 20601 PAN...");
        if (!BluetoothUtil.isAvailable()) {
            showMessage(getString(R.string.no_bt));
        } else {
            hdpAdapter = new HealthAdapter(this);
            if (!BluetoothUtil.isEnabled())
                showMessage(getString(R.string.bt_disabled));

            // initialize BTLE support
            if (Build.VERSION.SDK_INT >= 18) {
                // API level 18 is where Android's Bluetooth low energy APIs begin.
                if (!BluetoothUtil.isLowEnergySupported(this)) {
                    showMessage(getString(R.string.no_btle));

                } else {
                    btleAdapter = new BtleConnectionManager(this, btleListener);
                    btleAdapter.setAutoConnect(settings.isAutoBtleConnect());
                    btleAdapter.setConnectAfterPairing(settings.isDirectBtleConnect());
                    showMessage(getString(R.string.btle_started));
                    BluetoothUtils.setBtleManager(btleAdapter);
                }
            }
            // Settings record which measurement specializations the HDP adapter supports.
            settings.collectEnabledMeasurements(hdpAdapter.getSpecializations());

            // connect the Personal Health Device Adapter (PHDA)
            if (!hdpAdapter.connect()) {
                showMessage(getString(R.string.bt_HDP_not_available));
            }
            else {
                showMessage(getString(R.string.bt_hdp_started));
                hdpAdapter.setAccepter(connectionAcceptor);
            }
        }
    }

    private void initUsb() {

        Log.v(TAG, "Initializing USB 20601 PHDC adapter ...");
        //now initialize USB Adapter
        if(UsbHealthDeviceMonitor.hasUsbHostFeature(this)) {
            showMessage(getString(R.string.usb_started));
            usbAdapter = new UsbHealthDeviceMonitor(this);
            usbAdapter.setDataSink(connectionAcceptor);
        } else {
            showMessage(getString(R.string.no_usb));
        }
    }

    private void initTcp() {

        Log.v(TAG, "Initializing TCP 20601 PAN test interface ...");
        //now initialize TCP Adapter
        tcpAdapter = new TcpAdapter.Server(connectionAcceptor, 6024);
        // The TCP server is started regardless of network state; a missing address only produces a
        // warning.
        showMessage(getString(R.string.tcp_started));
        if(NetworkUtils.listNetworkAddresses().isEmpty()) {
            showMessage("No TCP/IP Address; please configure Wireless settings!");
        }
    }

    /**
     * Rebuilds the device list from the bonded Bluetooth devices alone, reusing a saved entry
     * whose name matches the device's address, so entries for unbonded devices are dropped from
     * the saved list. If the bonded list is null, nothing changes. getType needs API 18, which
     * explains the version check and the lint suppression.
     */
    @SuppressLint("NewApi")
	private void refreshPairedDevices() {

        BluetoothDevice devices[] =  BluetoothUtils.getBondedDevices();

        if (devices != null) {

            List<DeviceDetails> old = settings.getDeviceInformationList();
            List<DeviceDetails> _new = new ArrayList<DeviceDetails>();
            DeviceDetails temp;

            for(BluetoothDevice d : devices) {

                temp = new DeviceDetails();
                for (DeviceDetails dd : old) {
                    if(dd.getName().equalsIgnoreCase(d.getAddress()))
                        temp = dd;
                }

                temp.setEnabled(true);
                temp.setAddress(d.getName());

                temp.setModel("BLUETOOTH " +
                        (Build.VERSION.SDK_INT >= 18 ?
                                (d.getType() == BluetoothDevice.DEVICE_TYPE_LE ? "LOW ENERGY" : "HDP") : "HDP"));
                _new.add(temp);
            }
            settings.setDeviceInformationList(_new);
        }
    }

    /**
     * The field is cleared only when close succeeds; after an IOException it stays non-null.
     */
    public void stopHdpAdapter() {

        //now stop Bluetooth HDP Adapter
        if(hdpAdapter != null) {

            try {
                hdpAdapter.unregisterAll();
                hdpAdapter.close();
                hdpAdapter=null;
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    public BtleConnectionManager getBtleAdapter() {
        return btleAdapter;
    }

    public void stopBtleAdapter() {

        if(btleAdapter != null) {

            // The shared manager reference is cleared before shutdown.
            BluetoothUtils.setBtleManager(null);
            btleAdapter.shutdown();
            btleAdapter=null;
        }
    }

    public void requestDatabaseReset() {
        resetPending=true;
    }

    /**
     * Returns the live map, not a copy; the service's own writers synchronize on it.
     */
    public TreeMap<Integer, Reading[]> getMeasurementSpecs() {
        return measurementSpecs;
    }

    public TreeMap<Integer, AssociationState> getStates() {
        return states;
    }

    public ApsManager getDataManager() {
        return dataManager;
    }

    public void refreshData() {
        dataManager.restart();
    }

    /**
     * Set at the end of onCreate, once setup has finished.
     */
    public static BluetoothPanService instance;
    /**
     * These package-private fields, and the senders and data manager above, are filled by the
     * injection in onCreate and are null before it runs.
     */
    AppPreferences settings;
    SharedPreferences preferences;
    FhirUploader sessionExporter;


    /**
     * The channel id and the builder's channel are both TAG. On API 26 and above the channel is
     * created at low importance before the notification is shown. Tapping the notification opens
     * MainActivity on top of its parent back stack, and the pending intent is immutable.
     */
    Notification buildForegroundNotification() {
        NotificationCompat.Builder b=new NotificationCompat.Builder(this, TAG);

        b.setSmallIcon(R.mipmap.pcha)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Running in the background.");

        Intent notificationIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);

        b.setContentIntent(stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        return b.build();
    }

    /**
     * Synchronized, like onDestroy, so creation and teardown of the service's state never overlap.
     */
    @Override
    public synchronized void onCreate() {
        super.onCreate();
        Log.v(TAG, "BluetoothPanService on Create called.");

        // installed before injection, whose senders load these files
        // install the root.xml file
        Log.v(TAG, "Loading AHD's root.xml file");
        AppPreferences.installRootFile(this);

        //install ssl truststore & keystore
        Log.v(TAG, "Loading Truststore and keystore files");
        AppPreferences.installTrustStoreFiles(this);

        //install external SAML token
        Log.v(TAG, "Loading External SAML token");
        AppPreferences.installSamlToken(this);

        ((HealthAtHomeApplication)getApplication()).getAppComponent().injectBluetoothPanService(this);
        // preferences is only usable after the injection on the line above.
        logMoxp = preferences.getBoolean(getString(R.string.log_moxp_key), logMoxp);

        //initialize the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Enabled for the setup steps that follow, then set to logMoxp once the agent is
        // configured.
        NexusAgent.logger.setEnabled(true);

        broadcastManager.registerReceiver(measurementReceiver, new IntentFilter("measurementInfo"));
        // Adapter state changes are system broadcasts, so this receiver is registered on the
        // context rather than the local manager; onDestroy unregisters it the same way.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        broadcastManager.registerReceiver(empaticaReceiver, new IntentFilter(EmpaticaBroadcastReceiver.ACTION));


        Log.v(TAG, "Loading AHD Obxes");
        // The device's Android id is passed to settings to set up encryption before anything reads
        // the encrypted settings.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        settings.initEncryption(androidId);

        Log.v(TAG,"Updating Patient database");
        // Requests a one-time clear of the patient database, which happens at the first
        // disassociation or BLE disconnect.
        requestDatabaseReset();


        NexusAgent.setTraceEnabled(true);
        NexusAgent.setLogDecoded(settings.isLogMessages());
        NexusAgent.setLogEncoded(settings.isLogMessages());

        NexusAgent.setEnabled(true);
        NexusAgent.logger.setEnabled(logMoxp);

        //initialize BT MDS Adapter
        Log.v(TAG, "Initializing adapters");
        // The adapters start only after settings, logging and the receivers are ready, because
        // they report back through showMessage and the listeners.
        initBluetooth();

        //initialize USB Adapter
        initUsb();

        //initialize TCP Adapter
        initTcp();

        // update device monitor with paired bluetooth devices information
        Log.v(TAG, "Updating device information with paired device info");
        // The device list is refreshed before auto-connect so the bonded devices have entries
        // before any connection reports come in.
        refreshPairedDevices();
        connectBondedBtleDevices();

        Log.v(TAG, "BluetoothPanService setup completed");
        instance = this;

        // Promotes the service to the foreground with notification id 1.
        startForeground(1, buildForegroundNotification());
    }

    @Override
    public synchronized void onDestroy() {

        // Teardown unregisters each receiver from the manager it was registered with, then stops
        // every transport, then shuts down the senders, the exporter and the configuration store.
        stopForeground(true);
        broadcastManager.unregisterReceiver(measurementReceiver);
        unregisterReceiver(bluetoothStateReceiver);
        broadcastManager.unregisterReceiver(empaticaReceiver);
        showMessage(getString(R.string.bt_stopped));

        if(btleAdapter != null) {
            btleAdapter.shutdown();
        }

        try {
            if (hdpAdapter != null) {
                hdpAdapter.unregisterAll();
                hdpAdapter.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        if(tcpAdapter != null) {
            tcpAdapter.stop();
        }

        if(usbAdapter != null) {
            usbAdapter.stop();
        }

        Log.v(TAG, "Tranports halted.  Goodbye");
        soapSender.unregister();
        hdataSender.shutdown();
        dataManager.shutDownAps();
        sessionExporter.stop();
        dataStore.close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        super.onStartCommand(intent, flag, startId);
        Log.v(TAG, "BluetoothPanService on start called.");

        // START_STICKY asks the system to recreate the service after it is killed, and it may then
        // call onStartCommand with a null intent.
        return START_STICKY;
    }
}
