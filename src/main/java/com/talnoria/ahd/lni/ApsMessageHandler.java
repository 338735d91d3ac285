package com.talnoria.ahd.lni;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelnevio.config.ApsMessageListener;
import com.talnoria.ahd.material.model.AppPreferences;

import java.sql.Timestamp;

/**
 * Class ApsMessageHandler
 *
 * Handles the commands received over MQTT and returns the responses to them.
 */
public class ApsMessageHandler implements ApsMessageListener {

    private static final String tag = ApsMessageHandler.class.getName();
    private int commandCount = 1;
    Context context = null;
    private final AppPreferences store;

    public ApsMessageHandler(Context context, final AppPreferences store) {
        this.context = context;
        this.store = store;
    }

    private byte[] handleEchoCommand(byte[] msg) {
        Log.i(tag, "Processing the APS-CDC-WAN command: " + new String(msg));

        byte[] retVal = null;

        // Determine if the byte array has the opcode for the ECHO request

        if (msg[0] == 1) { //ECHO_REQUEST
            // Notify a dialog that an Echo Command was received.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APS command").putExtra("APS message", "Received an APS-CDC-WAN Echo command"));

            Log.i(tag, "APS-CDC-WAN is the ECHO command");
            // Set the Op Code to indicate this is an ECHO response
            msg[0] = -127;

            Log.i(tag, "Responding to the ECHO command");

            String systemTime = new Timestamp(System.currentTimeMillis()).toString();
            byte[] buf = systemTime.getBytes();

            retVal = msg;
        }

        return retVal;
    }


    private byte[] handleLniCommand(byte[] msg){
        // The goal here is to dispatch command to a response builder



        if (msg.length < 128) {
            Log.e(tag, "The LNI command is shorter than its header");
            return null;
        }

        // copy the header for the response
        byte[] header = new byte[128];
        System.arraycopy(msg,0,header,0,128);


        // everything after the header is the CDCWAN body
        byte[] cdcWanBody = new byte[msg.length - 128];
        System.arraycopy(msg,128,cdcWanBody,0,msg.length - 128);

        // Convert the Msg to a String and parse it as json
        JsonValue payload;
        try {
            payload = Json.parse(new String(cdcWanBody));
        } catch (ParseException e) {
            Log.e(tag, "The LNI command body is not valid JSON", e);
            return null;
        }
        if (!payload.isObject()) {
            Log.e(tag, "The LNI command body is not a JSON object");
            return null;
        }

        // try to determine what kind of command it is
        int opCode = payload.asObject().getInt("operation", 1);
        CommandType ct = CommandType.fromCode(opCode);
        String output;

        if (ct != null)
            output = ct.toString();
        else
            output = "null";

        Log.i(tag, "Processing the LNI command: " + output);
        JsonValue operationPayload = payload.asObject().get("payload");

        // create a responder to run and provide the message back to the broker
        CommandResponder responder = new CommandResponder(context, header, opCode, operationPayload, store);

        // convert the payload to bytes and send off
        byte[] retVal = responder.toBytes();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APS command").putExtra("APS message", "Received LNI command: " + output + "\nNumber received so far: " + commandCount));
        commandCount++;

        return retVal;
    }


    @Override
    public void onConnectionLost() {
        Log.i(tag, "The MQTT connection is LOST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Display Message").putExtra("Dialog", "The MQTT connection has been LOST.\nRe-establish the APS in the Debug, Test, Send Options menu."));
    }

    @Override
    public byte[] handleCommand(String clientId, String cdcType, String topicCdc, byte[] msg) {
        Log.i(tag, "Received a published message over MQTT with TopicCDC " + topicCdc);

        byte[] retVal = null;

        // choose the command handler by the topic
        if (topicCdc.equals("APS-CDC-WAN")) {
            retVal = handleEchoCommand(msg);
        }
        else if (topicCdc.equals("LNI")){
            retVal = handleLniCommand(msg);
        }

        return (retVal);
    }
}
