package com.pelnevio.config;

/**
 * The callbacks of the ApsController.
 * 
 * handleCommand() is called with parts of the topic of a received command
 * message and its payload. The byte array returned is the message response
 * payload to send back to the WAN Server. 
 * 
 * onConnectionLost() is called when the connection to the MQTT server
 * is lost.
 */
public interface ApsMessageListener
{
    /**
     * Called on its own thread for each accepted message. The returned array is published at QoS 2
     * as the response.
     */
    public byte[] handleCommand(String ahd, String wan, String command, byte[] message);
    /**
     * Runs on its own thread, after connected has already been cleared.
     */
    public void onConnectionLost();
}
