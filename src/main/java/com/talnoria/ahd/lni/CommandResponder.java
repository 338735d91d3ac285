package com.talnoria.ahd.lni;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import android.content.Context;

import com.talnoria.ahd.material.model.AppPreferences;

public class CommandResponder {
    private Context context;
    private CommandType commandType;
    private JsonValue commandPayload;
    private byte[] header = null;
    private JsonObject payload = null;
    private JsonObject cdcWanResponse = null;
    private CommandResult status = null;
    private final AppPreferences store;

    public CommandResponder(Context context, byte[] header, int commandType, JsonValue payload, final AppPreferences store) {
        this.context = context;
        this.commandType = CommandType.fromCode(commandType);
        this.header = header;
        this.commandPayload = payload;
        this.store = store;

        // assemble the response
        this.execute();
        this.cdcWanResponse = new JsonObject();
        this.cdcWanResponse.add("status", status.ordinal());
        this.cdcWanResponse.add("payload", this.payload);
    }


    private CommandResult toStatus(JsonObject object) {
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
            payload = new JsonObject();
            if (DeviceJsonMapper.unpairDeviceFromRequest(this.commandPayload, store)) {
                // Successfully unpaired the device
                status = CommandResult.SUCCESS;
            }
            else{
                status = CommandResult.INVALID_COMMAND;
            }
        } else if (CommandType.GET_CONFIG.equals(commandType)) {
            if (commandPayload == null) {
                payload = new JsonObject();
                status = CommandResult.INVALID_COMMAND;
                return;
            }
            String configName = commandPayload.asObject().getString("path", "");

            // Handle the Config Type
            ConfigBuilder config = new ConfigBuilder(context, configName, store);
            payload = config.getConfig();
            status = toStatus(payload);
        } else if (CommandType.SET_CONFIG.equals(commandType)) {
            payload = new JsonObject(); // set config does not return data
            if (commandPayload == null || commandPayload.asObject().get("config") == null) {
                status = CommandResult.INVALID_COMMAND;
                return;
            }

            String configName = commandPayload.asObject().getString("path", "");
            JsonObject cfg = commandPayload.asObject().get("config").asObject();

            ConfigApplier ca = new ConfigApplier(context, configName, cfg, store);
            // turn the boolean in the config applier to a status
            status = ca.isConfigured() ? CommandResult.SUCCESS : CommandResult.INVALID_COMMAND;
        }
        else  {
            payload = new JsonObject();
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
