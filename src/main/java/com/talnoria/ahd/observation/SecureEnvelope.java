/*
 * A mutable holder for a name, a set of byte-array payloads, and id and UUID lists, with plain
 * setters and getters. Four setters also parse their bytes into protocol record objects kept
 * beside the raw arrays. Arrays and lists are stored and returned by reference, so a caller that
 * changes one after handing it over changes what the getters return.
 */
package com.talnoria.ahd.observation;

import com.velraria.protocol.records.ActivityMonitorConfiguration;
import com.velraria.protocol.records.ActivitySession;
import com.velraria.protocol.records.DateTime;
import com.velraria.protocol.records.ParseException2;
import com.velraria.protocol.records.SensorCurrentTime;
import com.velraria.protocol.records.StatusPacket;
import com.d.a.gatt.BleUuid;
import java.util.List;

public class SecureEnvelope {

    private String name = null;

    private List<Integer> ids = null;
    private List<BleUuid> items = null;

    /**
     * These payloads are never parsed: each setter stores the array as given, and its getter
     * returns that same array.
     */
    private byte[] body = null;
    private byte[] header = null;
    private byte[] trailer = null;
    private byte[] ack = null;
    private byte[] status = null;
    private byte[] data = null;
    private byte[] chunk = null;
    private byte[] signature = null;
    private byte[] keyMaterial = null;

    private byte[] key = null;          // StatusPacket
    private byte[] keyId = null;        // DateTime
    private byte[] token = null;        // SensorCurrentTime
    private byte[] tokenId = null;      // ActivityMonitorConfiguration

    private StatusPacket keyObject = null;;
    private DateTime keyIdObject = null;
    private SensorCurrentTime tokenObject = null;
    private ActivityMonitorConfiguration tokenIdObject = null;
    private ActivitySession activitySession = null;

    /* * * * * * * * * * * * * * * * * * *
     * Accessors / Mutators              *
     * * * * * * * * * * * * * * * * * * */

    public List<BleUuid> getItems () { return items; }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName () { return name; }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getHeader () { return header; }

    public byte[] getBody () { return body; }

    public void setTrailer(byte[] trailer) {
        this.trailer = trailer;
    }

    public void setBody(byte[] body) { this.body = body; }

    public void setAck(byte[] ack) {
        this.ack = ack;
    }

    public byte[] getTrailer () { return this.trailer; }

    public void setStatus(byte[] status) {
        this.status = status;
    }

    public byte[] getAck () { return ack; }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getStatus () { return status; }

    public void setChunk(byte[] chunk) {
        this.chunk = chunk;
    }

    public byte[] getData () { return data; }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getChunk () { return chunk; }

    public void setKeyMaterial(byte[] keyMaterial) {
        this.keyMaterial = keyMaterial;
    }

    public byte[] getSignature () { return signature; }

    /**
     * A null key is ignored entirely, keeping both the earlier bytes and the parsed object. The
     * bytes are stored before parsing, so a ParseException2 leaves the new bytes paired with the
     * previous keyObject.
     */
    public void setKey(byte[] key) throws ParseException2 {
        if (key != null) {
            this.key = key;
            this.keyObject = new StatusPacket(key);
        }
    }

    public StatusPacket getKeyObject () {
        return keyObject;
    }

    /**
     * Null clears the raw bytes but keeps any earlier parsed DateTime, so getKeyId and
     * getKeyIdObject can then describe different values. On a parse failure the new bytes are kept
     * and the object is not replaced.
     */
    public void setKeyId(byte[] id) throws ParseException2 {
        this.keyId = id;
        if (id != null) {
            this.keyIdObject = new DateTime(id);
        }
    }

    public byte[] getKey () {
        return key;
    }

    /**
     * Same pattern as setKeyId: the raw bytes are always stored first, and the SensorCurrentTime
     * is rebuilt only for non-null input that parses.
     */
    public void setToken(byte[] token) throws ParseException2 {
        this.token = token;
        if (token != null) {
            this.tokenObject = new SensorCurrentTime(token);
        }
    }

    public DateTime getKeyIdObject() {
        return keyIdObject;
    }

    /**
     * Same pattern again: null or unparsable input leaves the previous tokenIdObject in place,
     * while the raw bytes are always replaced.
     */
    public void setTokenId(byte[] tokenId) throws ParseException2 {
        this.tokenId = tokenId;
        if (tokenId != null) {
            this.tokenIdObject = new ActivityMonitorConfiguration(tokenId);
        }
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public SensorCurrentTime getTokenObject() {
        return tokenObject;
    }

    public ActivityMonitorConfiguration getTokenIdObject() {
        return tokenIdObject;
    }

    public List<Integer> getIds () {
        return ids;
    }
}
