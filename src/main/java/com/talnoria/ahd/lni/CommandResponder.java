package com.talnoria.ahd.lni;

import android.content.Context;

import com.talnoria.ahd.material.model.AppPreferences;

public class CommandResponder {
    private Context context;
    private CommandType commandType;
    private com.b.a.h commandPayload;
    private byte[] header = null;
    private com.b.a.e payload = null;
    private com.b.a.e cdcWanResponse = null;
    private CommandResult status = null;
    private final AppPreferences store;

    public CommandResponder(Context context, byte[] header, int commandType, com.b.a.h payload, final AppPreferences store) {
        this.context = context;
        this.commandType = CommandType.fromCode(commandType);
        this.header = header;
        this.commandPayload = payload;
        this.store = store;

        // assemble the response
        this.execute();
        this.cdcWanResponse = new com.b.a.e();
        this.cdcWanResponse.a("status", status.ordinal());
        this.cdcWanResponse.a("payload", this.payload);
    }


    private CommandResult toStatus(com.b.a.e object) {
        CommandResult retVal = CommandResult.INTERNAL_ERROR;

        if (object != null) {
            retVal = CommandResult.SUCCESS;
        }

        return retVal;
    }



    private void execute() {
        // Dispatch to one of our handlers
        if (CommandType.GET_SYSTEM_INFO.equals(commandType)) {
            payload = new SystemInfoBuilder(context).getSystemInfo();
            status = toStatus(payload);
        } else if (CommandType.GET_PAIRED_DEVICES.equals(commandType)) {
            payload = DeviceJsonMapper.devicesToJson(store);
            status = toStatus(payload);
        } else if (CommandType.UNPAIR_DEVICE.equals(commandType)) {
            payload = new com.b.a.e();
            if (DeviceJsonMapper.unpairDeviceFromRequest(this.commandPayload, store)) {
                // Successfully unpaired the device
                status = CommandResult.SUCCESS;
            }
            else{
                status = CommandResult.INVALID_COMMAND;
            }
        } else if (CommandType.GET_CONFIG.equals(commandType)) {
            String configName = commandPayload.f().b("path", "");

            // Handle the Config Type
            ConfigBuilder config = new ConfigBuilder(context, configName, store);
            payload = config.getConfig();
            status = toStatus(payload);
        } else if (CommandType.SET_CONFIG.equals(commandType)) {
            payload = new com.b.a.e(); // set config does not return data

            String configName = commandPayload.f().b("path", "");
            com.b.a.e cfg = commandPayload.f().a("config").f();

            ConfigApplier ca = new ConfigApplier(context, configName, cfg, store);
            // turn the boolean in the config applier to a status
            status = ca.isConfigured() ? CommandResult.SUCCESS : CommandResult.INVALID_COMMAND;
        }
        else  {
            payload = new com.b.a.e();
            status = CommandResult.UNKNOWN_COMMAND;
        }
    }


    /**
     * Returns the APS message in byte form.
     * @return - the command result as an array of bytes
     */
    public byte[] toBytes(){

        // get the response as a byte array
        byte[] response = this.cdcWanResponse.toString().getBytes();

        // create a new byte array big enough to hold the response
        byte[] full = new byte[response.length + 128];

        // copy over the header
        System.arraycopy(this.header,0,full,0,128);

        // copy the returned payload
        System.arraycopy(response,0,full,128,response.length);

        return full;
    }
}
