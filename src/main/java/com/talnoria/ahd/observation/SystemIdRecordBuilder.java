/*
 * Fills a DeviceInfoImpl from the fields of a BTLE envelope and publishes it in the shared person
 * map, locking the map for each change. The constructor does all the work: it creates the record
 * and derives the system Id from the header bytes. It then marks the time as unknown and copies
 * identifiers, model and product specs. Finally it builds the time formatter and registers the
 * record.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;
import java.util.Calendar;

/**
 * Builds a device record from a BTLE packet and registers it in the person map
 * under the system Id taken from the packet header.
 */

public class SystemIdRecordBuilder {

    boolean evictPrevious = false;

    Long systemId = 0L;
    DeviceInfoImpl deviceInfo = null;

    public SystemIdRecordBuilder(SecureEnvelope btlePacket, Calendar startTime){

        // Must come before setSystemId, which writes the Id into this record.
        deviceInfo = new DeviceInfoImpl(startTime);

        if (!evictPrevious) {
            synchronized (PcdMessageGenerator.getPersonMap()) {
                PcdMessageGenerator.getPersonMap().remove(systemId);
            }
        }

        setSystemId(btlePacket.getHeader());
        deviceInfo.setTimeUnknown(true);
        // Requires at least one id in the packet; only the first one is used.
        deviceInfo.addSpecProfile(btlePacket.getIds().get(0));
        deviceInfo.setDeviceId(btlePacket.getName());
        deviceInfo.setModelInfo(
                MdcCodeUtils.printableAscii(btlePacket.getTrailer()),
                MdcCodeUtils.printableAscii(btlePacket.getBody())
        );

        // Each product spec is stored without a label key, under the slot numbers shown.
        deviceInfo.setProductSpec(5, MdcCodeUtils.printableAscii(btlePacket.getStatus()), null);
        deviceInfo.setProductSpec(3, MdcCodeUtils.printableAscii(btlePacket.getData()), null);
        deviceInfo.setProductSpec(4, MdcCodeUtils.printableAscii(btlePacket.getChunk()), null);
        deviceInfo.setProductSpec(1, MdcCodeUtils.printableAscii(btlePacket.getAck()), null);

        deviceInfo.setCertData(btlePacket.getSignature());

        deviceInfo.buildTimeFormatter(false);

        if (systemId != null) {
            synchronized (PcdMessageGenerator.getPersonMap()) {
                PcdMessageGenerator.getPersonMap().put(systemId, deviceInfo);
            }
        }
    }

    /**
     * Load System Id routine. The last byte of the address is the most significant one.
     */
    private void setSystemId(byte[] addressBytes) {

        if(addressBytes != null) {
            systemId = 0L;
            int setBytes = addressBytes.length;
            while(setBytes > 0) {
                // Reads the bytes from the end backward, so {0x01, 0x02} gives 0x0201, or 513.
                // With more than eight bytes, the bytes at the end of the array are shifted out of
                // the 64 bits.
                systemId = (systemId << 8) + (addressBytes[setBytes - 1] & 0xFF);
                setBytes--;
            }
        } else {
            // A null header keeps the initial 0 and only logs it.
            NexusAgent.logger.log(
                    Logger.LogLevel.Debug,
                    Logger.Component.mOxpInternal,
                    "Provided system Id from BTLE device was null. Setting to 0"
            );
        }

        deviceInfo.setSystemId(systemId);
    }

}
