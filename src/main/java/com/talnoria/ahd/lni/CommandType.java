/*
 * Numeric operation codes of LNI commands, each constant bound to one wire value.
 */
package com.talnoria.ahd.lni;

public enum CommandType {
    GET_SYSTEM_INFO(1),
    GET_LOG_LIST(10),
    GET_LOG(11),
    GET_PAIRED_DEVICES(20),
    UNPAIR_DEVICE(21),
    GET_CONFIG_LIST(30),
    GET_CONFIG(31),
    SET_CONFIG(32),
    RESTART(40),
    REBOOT(41),
    UPDATE_APPLICATION(50),
    GET_MEASUREMENT_STATS(60),
    SEND_OBSERVATION_MESSAGE(70),
    GET_DATA_LIST(80),
    INSTALL_DATA(81);

    private final int code;

    CommandType(int code) {
        this.code = code;
    }

    /**
     * Linear scan over values(); fromCode(31) gives GET_CONFIG, while an unlisted code like 2
     * gives null, so callers must check.
     */
    public static CommandType fromCode(int code) {
        for(CommandType ct : CommandType.values()) {
            if(ct.code == code)
                return ct;
        }

        return null;
    }
}
