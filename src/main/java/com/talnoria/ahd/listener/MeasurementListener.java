/*
 * Extends EventListener with callbacks for value lists with a sample frequency, three waveform
 * lists, and JSON records tagged with a handle, soc and Calendar; the reading and waveform
 * callbacks take a boxed Long sequence number.
 */
package com.talnoria.ahd.listener;

import java.util.Calendar;
import java.util.List;

public interface MeasurementListener extends EventListener {
    public void onReading(String deviceMac, int agentId, List<Double> values,
                          double sampleFreqHz, Long   lastSequenceNumber);

    public void onWaveform(String deviceMac, List<Double> waveXVals, List<Double> waveYVals,
                           List<Double> waveZVals, double fs, Long lastSequenceNumber);

    public void onRecord(String bdAddr, byte[] handle, String agent, String device, String json,
                         double soc, Calendar timestamp);
}
