/*
 * Declares how a new connection is made for a given transport.
 */
package com.talnoria.ahd.transport;

public interface ConnectionFactory {
    Connection newConnection(Transport t);
}
