/*
 * Uploads queued documents over HTTP on two worker threads. run() sends PCD-01 XML documents from
 * documentQueue and starts FhirSenderTask, which sends FHIR JSON bundles from fhirQueue. Each loop
 * blocks for one document, drains the rest of its queue into a local batch and calls initialize().
 * initialize() rereads the preferences, checks that the server is reachable, may run capability
 * exchange and fetch an OAuth token, and then the loop posts each document with the options chosen
 * by the transportMode bits. Both threads read fields that initialize() writes (transportMode,
 * uploadUrl, fhirUrl, oauthToken), initialize() runs under AppPreferences.lock, and shutdown()
 * stops both loops.
 */
package com.talnoria.oilbath;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.HttpRequest;
import com.talnoria.ahd.net.HttpResponseHolder;
import com.talnoria.ahd.net.OAuthTokenClient;
import com.talnoria.ahd.net.ServerDiscovery;
import com.talnoria.ahd.net.TlsSocketFactoryBuilder;
import com.talnoria.devicefire.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends hData documents and the FHIR documents on separate asynchronous threads.
 */
public class HdataSender extends Thread {
    private static final String TAG = HdataSender.class.getName();
    private final SharedPreferences preferences;
    private final AppPreferences appComponent;
    private final String securityKey;
    /**
     * Filled by enqueueDocument and consumed only by run(); fhirQueue is consumed only by
     * FhirSenderTask.
     */
    private final BlockingQueue<String> documentQueue = new LinkedBlockingQueue<String>();
    private final BlockingQueue<String> fhirQueue = new LinkedBlockingQueue<String>();
    /**
     * Volatile so that the run() loop sees a shutdown() made on another thread; fhirRunning plays
     * the same role for FhirSenderTask.
     */
    private volatile boolean hdataRunning = true;
    private final String urlKey;
    private String oauthUrlKey;
    private String lastUrl;
    private int initState = -1;  // -1 means ready to initialize, 1 means in-progress

    private Context context;
    private String serverUrl;
    /**
     * Bit flags set by readSecurityMode: 1 selects capability exchange, 2 sends an OAuth bearer
     * token, and 4 uses TLS through sslSocketFactory. The starting value 7 enables all three until
     * initialize() rereads the preference.
     */
    private int transportMode = 7;
    private String username;
    private String password;
    private String oauthUrl;
    private String tokenPrefix = "ahd:";
    private boolean capabilityDone = false;
    private volatile boolean fhirRunning = true;
    /**
     * Read and cleared by whichever sender loop checks it first after finishing a pass; that loop
     * then ends.
     */
    private boolean stopAfterSend = false;
    private String uploadUrl;
    private String oauthToken = null;
    private String fhirUrl = ""; //Url for sending fhir bundles
    /**
     * Stays null if the constructor cannot build it from the key stores.
     */
    private SSLSocketFactory sslSocketFactory = null;
    /**
     * Volatile so that shutdown() sees the reference that run() stores before it starts the
     * thread.
     */
    private volatile Thread fhirThread = null;
    private boolean logMeasurements = false;

    /**
     * Used by initialize(); after a successful discovery, its OAuth, hData and FHIR urls replace
     * the configured ones.
     */
    ServerDiscovery capabilityExchange = null;
    OAuthTokenClient oauthClient = null;

    /**
     * Consumer for fhirQueue, run on its own thread started by run(). It blocks for one bundle,
     * drains whatever else is queued, re-initializes once and posts each bundle. It ends when
     * fhirRunning is false, the server url is empty, an IllegalArgumentException escapes, or
     * stopAfterSend is seen.
     */
    private class FhirSenderTask implements Runnable {
        @Override
        public void run() {
            // Documents are removed only after their post returns, so any left after an
            // IOException are retried with the next batch.
            LinkedList<String> docList = new LinkedList<String>();
            while(fhirRunning) {
                try {
                    String hl7FhirDoc = fhirQueue.take();
                    docList.add(hl7FhirDoc);
                    // Only checks that a server url is configured; the bundles themselves go to
                    // fhirUrl, which initialize() sets.
                    String serverUrl = preferences.getString(urlKey, null);
                    if (serverUrl == null || serverUrl.isEmpty()) {
                        Log.e(TAG, " The server url is not defined; skipping attempt to send HDATA document.");
                        break;
                    }

                    Log.d(TAG, " HDATA Thread has " + docList.size() + " FHIR Bundles to send.");

                    // Gathers everything queued since take(), so one initialize() call covers the
                    // whole batch.
                    fhirQueue.drainTo(docList);

                    // The result is ignored: the batch is posted even when initialization returns
                    // false, using the urls and token left from earlier calls.
                    initialize();
                    Iterator<String> iterator = docList.iterator();
                    while (iterator.hasNext()) {
                        Log.i(TAG, "Now sending the FHIR document shown below to " + fhirUrl);
                        String document = iterator.next();

                        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.WanSender, document);
                        // The logger receives the unmodified document; only the posted copy has
                        // its percent signs escaped as %25.
                        String temp = document.replace("%", "%25");
                        HttpResponseHolder response = null;

                        // If nothing has set fhirUrl yet, falls back to the configured hData
                        // server url.
                        if (fhirUrl == null || fhirUrl.isEmpty()) {
                            fhirUrl = preferences.getString(context.getString(R.string.hdata_url_key), context.getString(R.string.hdata_url_default));
                        }

                        // Bit 2 is checked before bit 4. With OAuth, the request uses
                        // sslSocketFactory and a bearer header; with TLS alone, it uses the
                        // factory without the header; otherwise it is a plain request. Example:
                        // mode 5 (HdataSecureNoOauth) has bit 2 clear and bit 4 set, so it takes
                        // the middle branch.
                        if ((transportMode & 2) == 2) {
                            response = new HttpRequest(null, fhirUrl, sslSocketFactory)
                                    .setMethod(HttpRequest.HttpMethod.POST)
                                    .setUserAgent("Health@Home-mOXP")
                                    .setHeader("Content-Type", "application/json")
                                    .setAuthorization("Bearer " + oauthToken)
                                    .executePost(temp);

                        } else {
                            if ((transportMode & 4) == 4) {
                                response = new HttpRequest(null, fhirUrl, sslSocketFactory)
                                        .setMethod(HttpRequest.HttpMethod.POST)
                                        .setUserAgent("Health@Home-mOXP")
                                        .setHeader("Content-Type", "application/json")
                                        .executePost(temp);

                            } else {
                                response = new HttpRequest(fhirUrl)
                                        .setMethod(HttpRequest.HttpMethod.POST)
                                        .setUserAgent("Health@Home-mOXP")
                                        .setHeader("Content-Type", "application/json")
                                        .executePost(temp);
                            }
                        }
                        iterator.remove(); //Prune the sent document from the list.

                        Log.i(TAG, "Response to send action is " +  response.getBody() );

                        String message = "FHIR Response indicates: " + response.getCode() + "\n" +  response.getBody();
                        // Any status outside 200 to 299 counts as an error, so 201 is a success
                        // while 404 or 500 is an error; the flag is only logged.
                        boolean errorFlag = ( response.getResponseCode() < 200 || response.getResponseCode() >= 300 );
                        Log.d(TAG, "FhirThread() called with: fail = [" + errorFlag + "], str = [" + message + "]");
                    } // loop through the documents
                } catch (InterruptedException e) {
                    // just wake up and search for work.
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "IllegalArguementException message: " + ex.getMessage());
                    break;
                } catch (IOException io) {
                    Log.e(TAG, "IOExceptionException message: " + io.getMessage());
                    // Unsent documents stay in docList and go with the next batch.
                }
                // Checked only after a whole batch, so the documents already drained are attempted
                // before the loop stops.
                if(stopAfterSend) {
                    stopAfterSend = false;
                    break;
                }
            } //end of while fhirRunning
            // Set on every way out of the loop, including the break for an empty url.
            fhirRunning = false;

        }
    }

    /**
     * Reads the preference keys and the current server url. It then builds a TLS socket factory
     * from the trust store and key store files in the app's files directory. Any key store failure
     * is logged and leaves sslSocketFactory null.
     */
    public HdataSender(Context context, String urlKey, byte[] hdata_security_testing_key, ServerDiscovery capabilityExchange, OAuthTokenClient oauthClient, AppPreferences appComponent){
        this.capabilityExchange = capabilityExchange;
        this.oauthClient = oauthClient;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        logMeasurements = preferences.getBoolean(context.getString(R.string.oilbath_log_measure_key), logMeasurements);

        this.urlKey = context.getString(R.string.hdata_url_key);
        this.oauthUrlKey = context.getString(R.string.hdata_oauthurl_key);
        this.securityKey = context.getString(R.string.hdata_security_key);
        // Seeds lastUrl, which initialize() compares against to detect a changed server url and
        // redo capability exchange.
        this.lastUrl = preferences.getString(context.getString(R.string.hdata_url_key), context.getString(R.string.hdata_url_default));
        this.context = context;
        this.appComponent = appComponent;

        String path = context.getFilesDir().getAbsolutePath() + '/' ;

        try {
            sslSocketFactory = new TlsSocketFactoryBuilder(
                    path + context.getString(R.string.truststore_filename),
                    context.getString(R.string.truststore_password),
                    path + context.getString(R.string.keystore_filename),
                    context.getString(R.string.keystore_password),
                    false
            ).getSocketFactory();
        } catch (UnrecoverableKeyException e) {
            Log.e(TAG, "Could not create the SSLSocketFactory object. UnrecoverableKeyException " + e.getMessage() );
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e(TAG, "Could not create the SSLSocketFactory object. KeyManagementException " + e.getMessage() );
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(TAG, "Could not create the SSLSocketFactory object. KeyStoreException " + e.getMessage() );
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Could not create the SSLSocketFactory object. NoSuchAlgorithmException " + e.getMessage() );
            e.printStackTrace();
        } catch (CertificateException e) {
            Log.e(TAG, "Could not create the SSLSocketFactory object. CertificationException " + e.getMessage() );
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Could not create the SSLSocketFactory object. IOException "+ e.getMessage() );
            e.printStackTrace();
        }
    }


    /**
     * Marks an error when there is no response, when the body is empty, or when the status is
     * outside 200 to 299. For example, a 204 with an empty body is an error, and its text becomes
     * "No response received". The server text goes to PcdRequest together with the document, and
     * the combined message and flag are only logged.
     */
    private void handleResponse2(String document, HttpResponseHolder response) {
        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.WanSender, document);
        String serverResponse = (response != null && !response.getBody().isEmpty())  ? response.getBody() : "No response received";
        boolean errorFlag = false;
        if (response == null || response.getBody().isEmpty()) {
            errorFlag = true;
        }
        if ( response != null && ( response.getResponseCode() < 200 || response.getResponseCode() >= 300 ) ) {
            errorFlag = true;
        }
        String responseBody = serverResponse +" Hdata WAN Response indicates: " + new PcdRequest(document, context, serverResponse, appComponent.isSavePcd01Dumps()).getResponse();
        Log.d(TAG, "handleResponse() called with: error = [" + errorFlag + "], msg = [" + responseBody + "]");
    }

    /**
     * Logs the resolved settings with the password masked, then resets initState to -1 so that the
     * next initialize() is not reported as overlapping.
     */
    private void logConfiguration(){
        Log.i(TAG, "    Transport Mode: " + transportMode +
                "\n    Server url as entered by user: " + serverUrl +
                "\n    username: " + username +
                " password: " + (password != null ? "********" : null) +
                "\n    oAuth url: " + oauthUrl +
                "\n    Upload hdata or fhir url: " + uploadUrl);
        Log.i(TAG, "------>Initialization ended.");
        initState = -1;

    }

    /**
     * Maps the security preference name to transportMode bits, and an unrecognized name gives 0:
     * no TLS, no OAuth and no capability exchange. Example: HdataSecureNoCapsExchange gives 6 = 4
     * | 2, which is TLS plus OAuth without discovery.
     */
    private int readSecurityMode(){
        String defaultStringSecurityMode = preferences.getString("hdata_security_default", "HdataSecure");
        String strSecurityMode = preferences.getString(securityKey,defaultStringSecurityMode);
        int intSecurityMode = 0;
        intSecurityMode = strSecurityMode.equals("HdataSecure")  ? 7 : intSecurityMode;
        intSecurityMode = strSecurityMode.equals("HdataSecureNoOauth")  ? 5 : intSecurityMode;
        intSecurityMode = strSecurityMode.equals("HdataSecureNoCapsExchange")  ? 6 : intSecurityMode;
        intSecurityMode = strSecurityMode.equals("HdataSecureNoOauthNoCapsExchange")  ? 4 : intSecurityMode;
        intSecurityMode = strSecurityMode.equals("HdataUnsecureNoOauth")  ? 1 : intSecurityMode;
        return intSecurityMode;
    }

    void enqueueDocument(String str) {
        documentQueue.add(str);
    }

    public void setStopAfterSend(boolean b) {
        stopAfterSend = b;
    }

    /**
     * Returns false when there is no network or the server is unreachable, when capability
     * exchange fails, or when the token request fails; otherwise it returns true. Holding
     * AppPreferences.lock keeps the two sender threads from interleaving their writes to the
     * shared url, mode and token fields.
     */
    public boolean initialize(){
        synchronized (AppPreferences.lock) { // Only one outstanding init at a time
            // initState only chooses the log message; an overlapping call still goes on to
            // reinitialize.
            if( initState == -1 ){
                Log.i(TAG, "------>Initialization started.");
                initState = 1;
            }
            else {
                Log.e(TAG, "------>Initialization started but another one is not finished!");
            }

            transportMode = readSecurityMode();
            serverUrl = preferences.getString(urlKey, context.getString(R.string.hdata_url_default));
            oauthUrl = preferences.getString(oauthUrlKey, context.getString(R.string.hdata_oauthurl_default));

            //redo the capability exchange, etc.
            if (!serverUrl.equals(lastUrl)) {
                capabilityDone = false;
                lastUrl = serverUrl;
            }

            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(! NetworkUtils.isUrlReachable(serverUrl, cm )){
                Log.i(TAG, "No external connections or destination not reachable. Skipping hData initialization services.");
                // Forces discovery to run again once the server can be reached.
                capabilityDone = false;
                return false;
            }

            if ((transportMode & 1) == 1) {
                Log.i(TAG, "Capability Exchange Needed and it has NOT been done");
                SSLSocketFactory factory = sslSocketFactory;
                // Discovery uses TLS only when bit 4 is set; mode 1 (HdataUnsecureNoOauth)
                // discovers over a plain connection.
                if ((transportMode & 4) != 4)  {
                    Log.i(TAG, "Not using TLS");
                    factory = null;
                }
                // A successful discovery is reused until the url changes or the server becomes
                // unreachable.
                if (capabilityDone == false) {
                    capabilityDone = capabilityExchange.discover(serverUrl, factory);
                }
                if (capabilityDone == true) {
                    Log.i(TAG, "Capability Exchange completed successfully");
                    // An empty discovered OAuth url keeps the configured one; a null hData or FHIR
                    // url falls back to the server url.
                    oauthUrl = (!capabilityExchange.getOauthUrl().isEmpty()) ? capabilityExchange.getOauthUrl() : oauthUrl;

                    if (capabilityExchange.getHDataUrl() != null) {
                        uploadUrl = capabilityExchange.getHDataUrl();
                    } else {
                        uploadUrl = serverUrl;
                    }
                    if (capabilityExchange.getFhirUrl() != null) {
                        fhirUrl = capabilityExchange.getFhirUrl();
                    } else {
                        fhirUrl = serverUrl;
                    }

                } else {
                    Log.d(TAG, "Capability exchange failed");
                    logConfiguration();

                    return false; // FAIL to start
                }
            }

            // Without capability exchange, both kinds of upload go directly to the configured
            // server url.
            if ((transportMode & 1) == 0) {
                uploadUrl = serverUrl;
                fhirUrl = serverUrl;
            }

            // A token is requested on every call with bit 2 set, even when an earlier token is
            // held.
            if ((transportMode & 2) == 2) {
                String defaultStringUsername = preferences.getString("hdata_oauth_user_key_default", "test.user@server.example");
                username = preferences.getString(context.getString(R.string.hdata_oauth_user_key), defaultStringUsername);
                String defaultStringPassword = preferences.getString("hdata_oauth_pass_key_default", "YOUR_PASSWORD");
                password = preferences.getString(context.getString(R.string.hdata_oauth_pass_key), defaultStringPassword);

                if (oauthClient.requestToken(oauthUrl, username, password, "default", tokenPrefix, sslSocketFactory)) {
                    oauthToken = oauthClient.getAccessToken();
                    Log.i(TAG, oauthClient.getTokenInfo());
                    logConfiguration();
                    return true;
                } else {
                    Log.d(TAG, "initializeHdataServices: " + oauthClient.getError());
                    logConfiguration();
                    return false;
                }
            } else {
                logConfiguration();
                return true;
            }
        }
    }

    public boolean isTlsEnabled(){
        return ((transportMode & 4) == 4) ? true : false;
    }

    public boolean isCapabilityExchangeNeeded(){
        return ((transportMode & 1) == 1) ? true : false;
    }

    /**
     * Clears both running flags and drops any queued documents. It then interrupts both threads,
     * so a blocked take() throws InterruptedException and each loop exits at its next flag check.
     */
    void shutdown() {
        hdataRunning = false;
        documentQueue.clear();
        fhirRunning = false;
        fhirQueue.clear();
        interrupt();
        // Copied to a local because fhirThread is null until run() has created the FHIR thread.
        Thread fhirSender = fhirThread;
        if (fhirSender != null) {
            fhirSender.interrupt();
        }
        Log.i(TAG, "Hdata thread and Fhir thread unregisterBroadcastReceiver.");
    }

    /**
     * Initializes once, starts the FHIR thread, and then loops over documentQueue the same way
     * FhirSenderTask does. In addition, it broadcasts a status message for each batch and passes
     * each response to handleResponse2.
     */
    @Override
    public void run() {
        LinkedList<String> docList = new LinkedList<String>();
        initialize();
        Thread fhirSender = new Thread(new FhirSenderTask());
        fhirThread = fhirSender;
        fhirSender.start();

        while(hdataRunning) {
            try {
                String hdataDoc = documentQueue.take();
                docList.add(hdataDoc);
                serverUrl = preferences.getString(urlKey, null);
                if (serverUrl == null || serverUrl.isEmpty()) {
                    Log.e(TAG, " The server url is not defined; skipping attempt to send HDATA document.");
                    // This break ends only this loop; the FHIR thread makes its own url check.
                    break;
                }
                // The count is taken before drainTo, so it covers the documents left from earlier
                // batches plus the one just taken, not the ones about to be drained.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APS command")
                        .putExtra("APS message", "Sending " + docList.size() + " PCD-01 hData documents."));
                Log.d(TAG, " HDATA Thread has " + docList.size() + " PCD documents to send.");
                documentQueue.drainTo(docList);
                // re-initialize before every send
                initialize();

                // fall back to the configured server url
                if (uploadUrl==null) {
                    uploadUrl = preferences.getString(context.getString(R.string.hdata_url_key), context.getString(R.string.hdata_url_default));
                }

                Iterator<String> iterator = docList.iterator();
                while (iterator.hasNext()) {
                    Log.i(TAG, "Now sending the PCD-01 document shown below to " + uploadUrl );
                    String document = iterator.next();

                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.WanSender, document);

                    String temp = document.replace("\r", "&#xD;"); // carriage returns are sent as character references
                    HttpResponseHolder response = null;

                    if ((transportMode & 2) == 2) {
                        // Same branch order as in FhirSenderTask, but with an XML content type.
                        response = new HttpRequest(null, uploadUrl, sslSocketFactory)
                                .setMethod(HttpRequest.HttpMethod.POST)
                                .setUserAgent("Health@Home-mOXP")
                                .setHeader("Content-Type", "application/xml")
                                .setAuthorization("Bearer " + oauthToken)
                                .executePost(temp);

                    } else {
                        if ((transportMode & 4) == 4) {
                            response = new HttpRequest(null, uploadUrl, sslSocketFactory)
                                    .setMethod(HttpRequest.HttpMethod.POST)
                                    .setUserAgent("Health@Home-mOXP")
                                    .setHeader("Content-Type", "application/xml")
                                    .executePost(temp);

                        } else {
                            response = new HttpRequest(uploadUrl)
                                    .setMethod(HttpRequest.HttpMethod.POST)
                                    .setUserAgent("Health@Home-mOXP")
                                    .setHeader("Content-Type", "application/xml")
                                    .executePost(temp);
                        }
                    }
                    iterator.remove(); //Prune the sent document from the list.

                    // Called only for posts that returned; an exception skips it and leaves the
                    // document in docList.
                    handleResponse2(document, response);
                }
            } catch (InterruptedException e) {
                // just wake up and search for work.
            } catch (MalformedURLException ex) {
                // Caught before IOException, which it extends, so a bad url ends the loop instead
                // of being retried.
                Log.e(TAG, "MalformedURLExceptionException message: " + ex.getMessage());
                break;
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "IllegalArguementException message: " + ex.getMessage());
                break;
            } catch (IOException io) {
                Log.e(TAG, "IOExceptionException message: " + io.getMessage());
                // Unsent documents stay in docList and go with the next batch.
            }
            if(stopAfterSend) {
                stopAfterSend = false;
                break;
            }
        } //end of while hdataRunning
        // Set on every way out of the loop, including the breaks.
        hdataRunning = false;
    }
}
