/*
 * Saves an outgoing message, and optionally the reply to it, as app-private files named with one
 * shared timestamp, and reduces the reply to a status string. Nothing happens unless printToFile
 * is true. In that case the constructor writes the message and then calls parseResponse, which
 * needs the timestamp already set. parseResponse extracts the HL7 text from the reply, rewrites
 * its XML escapes and reads the MSA acknowledgement code.
 */
package com.talnoria.oilbath;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PcdRequest {
    private static final String TAG = PcdRequest.class.getName();
    /**
     * Set only in the constructor before parseResponse runs; parseResponse reuses it, so the
     * request and response file names match.
     */
    private Date timestamp = null;
    private Context context;
    private String response;

    public PcdRequest(String mddsMessage, Context context, String wanResponse, boolean printToFile) {
        this.context = context;
        if (printToFile) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss", Locale.US);
                timestamp = new Date();
                FileOutputStream outputStream = context.openFileOutput("Pcd_" + dateFormat.format(timestamp) + ".pcd01",
                        Context.MODE_PRIVATE);
                outputStream.write(mddsMessage.getBytes());
                outputStream.close();

                if (wanResponse != null) {
                    // parseResponse stores the extracted message in response, but the status it
                    // returns then replaces that value. As a result getResponse yields "Success",
                    // "Failure" or "No WAN response received", and the log below runs only for the
                    // first two.
                    response = parseResponse(wanResponse, printToFile);
                    if (!response.startsWith("No WAN response"))
                        Log.wtf(TAG, "PCD01 RESPONSE RECEIVED, ALL SYSTEMS GO GO GO (probably)");
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not create a file for writing PCD request. Message: " + e.getMessage());
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    private String parseResponse(String wanResponse, boolean fileLog) {
        String successStatus = "No WAN response";
        response = successStatus;
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss", Locale.US);

        final String iheAttr = "\"urn:ihe:pcd:dec:2010\"";
        // The attribute is searched with its surrounding quotes, so only a quoted attribute value
        // matches.
        int rcvrIndex = wanResponse.indexOf(iheAttr, 0);
        if (rcvrIndex < 0) {
            // Without the attribute, the raw reply is wrapped in a synthetic MSH/MSA message that
            // carries AR.
            response = "MSH|No WAN message received|Actual Received message:\rMSA|AR|" + wanResponse + "\r";
            successStatus = "No WAN response received";
        } else {
            // the receiver's response message is the element text that follows the IHE attribute
            int valStartIndex = wanResponse.indexOf(">", rcvrIndex);
            // A '>' and a later "</" must follow the attribute, and the text between them must start
            // with "MSH". Otherwise the reply is treated as carrying no PCD-01 response.
            int valEndIndex = wanResponse.indexOf("</", valStartIndex + 1);
            response = valEndIndex < 0 ? "" : wanResponse.substring(valStartIndex + 1, valEndIndex);
            if (response.startsWith("MSH")) {
                // handle XML vs HL7 "\r" representations
                response = response.replace("&#xd;", "\r");
                // "&amp;" is decoded last so an escaped "&amp;#xd;" doesn't turn into a carriage
                // return.
                response = response.replace("&amp;", "&");
                int msaIndex = response.indexOf("\rMSA", 0);
                // "\rMSA|" is five characters long, so the two characters after it are the
                // acknowledgement code. Example: "...\rMSA|AA|7" gives "AA" and "Success", while
                // "AE" or "AR" gives "Failure".
                successStatus = response.substring(msaIndex + 5, msaIndex + 7).equals("AA") ? "Success" : "Failure";
            } else {
                response = "MSH|WAN receiver sent no PCD-01 response|Actual Received message:\rMSA|AR|" + wanResponse + "\r";
                successStatus = "No WAN response received";
            }
        }
        if (fileLog) {
            try {
                // Uses the timestamp set in the constructor, with the same format as the request
                // file name.
                String filename = "Pcd_response" + dateFormat.format(timestamp) + ".pcd01";
                FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(response.getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not create a file for writing PCD response. Message: " + e.getMessage());
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }

        return successStatus;
    }

    /**
     * Null until the constructor parses a non-null reply with printToFile set.
     */
    public String getResponse() {
        return response;
    }
}
