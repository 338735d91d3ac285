package com.pelnevio.config;

/**
 * ApsController passes full HTTP response bodies and received message payloads at level 2.
 */
public interface ApsLogger 
{
    /**
     * Record a log message.
     * 
     * @param level    The log level of the message: 0 for errors, 1 for
     *                 information and 2 for details.
     * @param tag      The tag to prefix the log message.
     * @param message  The message to log.
     */
    public void log(int level, String tag, String message);
}
