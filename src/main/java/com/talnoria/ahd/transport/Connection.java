package com.talnoria.ahd.transport;

public interface Connection {
    void open();
    Transport getTransport();
    boolean isOpen();
    /**
     * The grade is passed along with each APDU handed to transmit.
     */
    long transmit(byte[] apdu, Grade g);
    void close();  
}
