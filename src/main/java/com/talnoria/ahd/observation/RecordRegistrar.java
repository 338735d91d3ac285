package com.talnoria.ahd.observation;

import java.util.ArrayList;

/**
 * Turns a measurement set into an observation record and adds it to the pending
 * observations of the device registered under the system Id.
 */
public class RecordRegistrar {

    protected ArrayList<Observation2> results = new ArrayList<>();

    /**
     * Never reassigned, so the person-map lookup and the pending-map entry both use key 0.
     */
    private Long systemId = 0L;

    private TimeConverter context = null;

    private DeviceInfo deviceInfo = null;

    public RecordRegistrar(MeasurementSet measurements) throws IllegalArgumentException {

        this.deviceInfo = PcdMessageGenerator.getPersonMap().get(systemId);

        // Without a registered device, no record is built and register is never reached.
        if (deviceInfo != null) {

            this.context = deviceInfo.getTimeFormatter();

            ObservationRecord record = new ObservationRecord(
                                                measurements.getMinValue(),
                                                measurements.getMaxValue(),
                                                context
                                            );

            // Several values make a repeating record holding all values and ids. A single value is
            // added alone and the ids are dropped. With no values, the record is still registered
            // without one.
            if (measurements.getValues().size() > 1) {
                record.setRepeating(true);
                record.getValueList().addAll(measurements.getValues());
                record.getIndexList().addAll(measurements.getIds());
            } else if (measurements.getValues().size() == 1) {
                record.addItemOnly(measurements.getValues().get(0));
            }
            // The sequence number becomes the sub-Id.
            record.addSubId(measurements.getSequenceNumber());

            // Time stamp
            record.setStartTime(measurements.getTimestamp(), false);

            //track all inbound data
            results.add(record);

        } else {
            throw new IllegalArgumentException("No MDSIntermediary associated with this system Id.");
        }

        register();
    }

    /**
     * Appends this instance's results to the pending list, creating the list on first use. All map
     * access holds the map's lock.
     */
    private void register(){

        // Add all observations to corresponding ArrayList in PendingMap
        PcdMessageGenerator.addPending(systemId, results);
    }
}
