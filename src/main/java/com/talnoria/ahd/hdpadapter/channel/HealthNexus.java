/*
 * Ties one Bluetooth health channel to a transport Connection: send writes outgoing APDUs through
 * the HdpChannel for the key's device and appId, while forwardData passes incoming data to the
 * attached sink. A sink can be attached once; after disconnectSink clears it, forwarded data is
 * dropped.
 */
package com.talnoria.ahd.hdpadapter.channel;

import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.Grade;
import com.talnoria.ahd.transport.Transport;

import java.io.IOException;

final class HealthNexus implements Transport {
	
	final private DeviceAppKey channel;
	
	private Connection sink;
	private HealthAdapter owner;
	private final HdpChannel healthReader;
	
	HealthNexus(HdpChannel reader, DeviceAppKey channel, HealthAdapter owner) {
		this.owner = owner;
        this.healthReader = reader;
        this.channel = channel;
	}
	
	void disconnectSink() {
		if(sink != null) {
			sink.disconnect();
			sink = null;
		}
	}
	
	void attachSink(Connection sink) {
		if(this.sink != null) {
			throw new IllegalStateException(this.toString() + " already connected to sink " + this.sink);
		}
		
		this.sink = sink;
	}
	
	void forwardData(byte[] apdu, Grade grade) {
		if(sink != null) sink.transmit(apdu, grade);
	}

	@Override
	public void send(byte[] message, Grade grade, long delay)
			throws IOException {
		// The grade and delay are not used; the message goes straight to the channel.
		healthReader.sendApdu(channel.device, channel.appId, message);
	}

	@Override
	public void flush()  {
		// Asks the owning adapter to disconnect every channel of this device, not only this one.
		if(owner != null) {
			owner.disconnect(channel.device);
		}
	}

	public HdpChannel getReader() {
		return healthReader;
	}

	@Override
    public String getDescription() {
        return channel.device.getAddress();
    }

	@Override
	public String toString() {
		return "BT Nexus: " + channel;
	}
}
