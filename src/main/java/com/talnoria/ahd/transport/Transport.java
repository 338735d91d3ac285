/*
 * Declares sending an APDU with a grade and a timeout, flushing, and a description.
 */
package com.talnoria.ahd.transport;

import java.io.IOException;

public interface Transport {
    
    void send(byte[] apdu, Grade g, long timeout) throws IOException;
    
    void flush();
    
    String getDescription();
}
