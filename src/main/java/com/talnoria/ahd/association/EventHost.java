/*
 * Connection extended with hooks to record time, abort with a number, dispatch a choice acceptor,
 * and schedule or cancel timeout Runnables.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.transport.Connection;

interface EventHost extends Connection {
    void recordTime();
    void abortWith(AsnTypes.NumberValue number);
    void dispatchApdu(AsnTypes.TagChoice.Acceptor choice);
    void cancelTimeout(Runnable runnable);
    void scheduleTimeout(Runnable runnable, long timeout);
}
