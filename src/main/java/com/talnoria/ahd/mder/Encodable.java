package com.talnoria.ahd.mder;

/**
 * An object that can be encoded to a {@link com.talnoria.ahd.mder.MderWriter MderWriter}.
 */
public interface Encodable {
    /**
     * Writes this object to the supplied instance of a MDER writer.
     *  
     * @param w the writer
     * @throws OverflowException 
     */
    void encode(MderWriter w) throws OverflowException;
}
