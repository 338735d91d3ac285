package com.talnoria.oilbath;

import java.io.IOException;

/**
 * An interface for components that can be started.
 */
public interface Startable {

    /**
     * A failed start is reported through IOException, which callers must handle.
     */
    void start() throws IOException;
}
