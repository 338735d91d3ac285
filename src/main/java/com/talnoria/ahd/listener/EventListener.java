/*
 * Callback interface for text messages, per-address int status, SecureEnvelope frames, and
 * per-address data carrying two UUIDs with byte arrays.
 */
package com.talnoria.ahd.listener;

import com.talnoria.ahd.observation.SecureEnvelope;

import java.util.UUID;

public interface EventListener {
    public void onMessage(String message);
    public void onStatus(String bdAddr, int status);
    public void onFrame(SecureEnvelope envelope);
    public void onCharacteristic(String bdAddr,
        UUID serv, byte[] srvBits, byte[] srvVal,
        UUID chars, byte[] charsVal);
}
