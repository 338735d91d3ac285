/*
 * Declares a link that transmits APDUs, each with a grade, over a transport.
 */
package com.talnoria.ahd.transport;

public interface Connection {
    void disconnect();
    Transport getTransport();
    boolean isClosed();
    long transmit(byte[] apdu, Grade g);
    void close();  
}
