package com.talnoria.oilbath;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.HttpResponseHolder;
import com.talnoria.ahd.net.PcdClient;
import com.talnoria.ahd.net.SamlTokenClient;
import com.talnoria.ahd.net.TlsSocketFactoryBuilder;
import com.talnoria.devicefire.R;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocketFactory;

/**
 * A single consumer thread drains messageQueue, so all network sends happen off the callers'
 * threads and one at a time.
 */
public class WanSenderThread extends Thread {
    private static final String TAG = WanSenderThread.class.getName();

    private static class WanMessage {
        static final WanMessage STOP = new WanMessage(null);
        private final String document;

        private WanMessage(String document) {
            this.document = document;
        }

        /**
         * Stop is recognised by a null document, not by identity, so any message built from a null
         * document also ends the run loop.
         */
        boolean isStop(){
            return (null == document);
        }

        String getDocument(){
            return document;
        }
    }

    private final BlockingQueue<WanMessage> messageQueue = new LinkedBlockingQueue<>();

    private final ConnectivityManager connectivityManager;
    private final LocalBroadcastManager broadcastManager;
    private final Context context;
    private final AppPreferences settings;
    /**
     * The last* fields start empty, so the first endpoint and claim comparisons always report a
     * change.
     */
    private String lastUrl = "";
    private String lastStsUrl = "";
    private String lastClaim = "";
    private String lastSecondary = "";
    private String lastTertiary = "";
    private boolean tokenValid = false;
    private SamlTokenClient stsClient = null;
    /**
     * Stays null if the key or trust store cannot be loaded. The thread still starts, and
     * unsecured sends do not use this factory.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * Guards the unregistered flag together with enqueueing, so no document can be queued behind
     * STOP.
     */
    private final Object lock = new Object();
    private boolean unregistered = false;

    /**
     * Construct a WanSenderThread. This thread will wait for a
     * pcd01 Document as a String (XML), then send it via HTTP(S)
     *
     * @param context Application context
     * @param settings Application settings
     */
    public WanSenderThread(Context context, AppPreferences settings) {
        super("WanThread");
        this.context = context;
        this.settings = settings;
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        broadcastManager = LocalBroadcastManager.getInstance(context);

        try {
            String localPath = context.getFilesDir().getAbsolutePath() + "/";

            TlsSocketFactoryBuilder sfb = new TlsSocketFactoryBuilder(
                    localPath + context.getString(R.string.truststore_filename),
                    context.getString(R.string.truststore_password),
                    localPath + context.getString(R.string.keystore_filename),
                    context.getString(R.string.keystore_password),
                    false);
            sslSocketFactory = sfb.getSocketFactory();
        } catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException |
                NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, "Could not create the SSLSocketFactory object.", e);
        }
    }

    private void handleResponse(final String document, final HttpResponseHolder response) {
        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.WanSender, document);

        Intent i = new Intent("ActionMeasurementDeliveryNotification")
                .putExtra("DeliveryType", "TypeSoap")
                .putExtra("ResponseCode", response.getResponseCode());
        broadcastManager.sendBroadcast(i);

        String body = response.getBody().isEmpty() ? "No response received" : response.getBody();

        PcdRequest pcdRequest = new PcdRequest(document, context, body, settings.isSavePcd01Dumps());

        String logEntry = body + " WAN Response indicates: " + pcdRequest.getResponse();

        if (!settings.isStreamWanData()) {
            Log.d(TAG, "handleResponse: " + logEntry);
        }

        Log.i(TAG, "Response to send action is " + response.getCode());
        Log.v(TAG, "Response details are " + response.getBody() );
    }


    /**
     * Obtain a SAML token from the STS.
     *
     * @param stsUrl The STS URL.
     * @param client The client that fetches the token.
     * @return a boolean if the token fetch was a success
     */
    private boolean obtainSamlToken(String stsUrl, SamlTokenClient client) throws IllegalArgumentException, IOException {

        if (!NetworkUtils.isUrlReachable(stsUrl, connectivityManager)) {
            Log.d(TAG, "The destination " + stsUrl + " is unreachable or there are no external communications");
            return false;
        }

        // Fetch token from STS server
        Log.d(TAG, "Obtaining SAML token at URL " + stsUrl);
        final HttpResponseHolder response = client.fetchSamlToken();

        // Only HTTP 200 marks the token valid. This method runs only while tokenValid is false, so
        // any other code leaves it false.
        if (response.getResponseCode() == 200) {
            tokenValid = true;
        } else {
            Log.d(TAG, "Response to send action to URL " + stsUrl + " is\n"  +
                    response.getCode() + "\n" + response.getMessage() + "\n" + response.getDetail() + "\n" + response.getBody() +
                    "\n" + response.getCustom() + "\n"
                    + "Check that the token provider address, user name, password, or extra parameter is correct."
            );
            return false;
        }

        return true;
    }

    /**
     * Send an unsecured string.
     *
     * @param document The xml string to send.
     * @param wanUrl The URL of the WAN Consumer.
     * @return Was the send successful.
     * @throws IOException
     */
    private boolean sendUnsecure(final String document, final String wanUrl) throws IOException {

        if (!NetworkUtils.isUrlReachable(wanUrl, connectivityManager)) {
            Log.d(TAG, "Destination not reachable or no connection; skipping attempt to send WAN document.");
            return false;
        }

        PcdClient pcdClient = new PcdClient(new URL(wanUrl));

        Log.i(TAG, "Now sending the PCD-01 document shown below to " + wanUrl);
        HttpResponseHolder response = pcdClient.sendPcd(document);
        handleResponse(document, response);

        return true;
    }

    /**
     * Send secure data.
     *
     * @param document The xml string to send.
     * @param wanUrl The WAN Consumer URL.
     * @param wanStsUrl The STS URL.
     * @param stsClaim The security mode of the send.
     * @return Was the send successful.
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private boolean sendSecure(final String document, final String wanUrl, final String wanStsUrl,
                               final String stsClaim) throws KeyManagementException, NoSuchAlgorithmException, IOException {

        // Plain http URLs are refused for every secure mode. The test is a substring match, not a
        // prefix match.
        if (! wanUrl.contains("https:")) {
            Log.i(TAG, "URL does not contain 'https:' which is inconsistent with a secure send");
            return false;
        }

        // The request flags are static on SamlTokenClient, so they are reset from the current
        // claim on every send.
        configureTrust(stsClaim);

        // stsClaimChanged also pushes the current claim, username and password to SamlTokenClient,
        // which must happen before any token fetch below.
        if (stsClaimChanged())
            tokenValid = false;

        // A URL change replaces the client and invalidates the token. The STS endpoint is passed
        // only for a non-empty https URL; otherwise it is null.
        if (endpointChanged(wanUrl, wanStsUrl)) {
            lastUrl = "";
            URL stsEndpoint = null;
            if (!wanStsUrl.isEmpty() && wanStsUrl.contains("https://"))
                stsEndpoint = new URL(wanStsUrl);

            stsClient = new SamlTokenClient(new URL(wanUrl), stsEndpoint, null, sslSocketFactory);
            tokenValid = false;
            lastUrl = wanUrl;
        }

        if (stsClaim.equals("SecureWithSAML")) {
            Log.d(TAG, " Secure Using SAML.");

            if (tokenValid && stsClient.isSamlExpired()) {
                Log.d(TAG, " SAML token has expired. Recalling the STS service.");
                tokenValid = false;
            }

            if (!tokenValid) {
                boolean newToken = obtainSamlToken(wanStsUrl, stsClient);
                if (!newToken) {
                    return false;
                }
            }
        }

        // Reachability is checked only after any token fetch, so a token can be obtained even when
        // the consumer turns out to be unreachable.
        if (!NetworkUtils.isUrlReachable(wanUrl, connectivityManager)) {
            Log.d(TAG, "The destination " + wanUrl + " is unreachable or there are no external communications");
            return false;
        }

        Log.i(TAG, "Now sending the PCD-01 document shown below to " + wanUrl);
        // stsClient is non-null here: wanUrl contains "https:" so it is never empty, and the first
        // comparison against "" therefore always builds a client.
        final HttpResponseHolder response = stsClient.sendPcdMessage(document);
        handleResponse(document, response);

        return true;
    }

    private boolean stsClaimChanged(){
        String claim = settings.getWanStsClaim();
        String secondary = settings.getWanStsUsername();
        String tertiary = settings.getWanStsPass();

        SamlTokenClient.setStsUsername(claim);
        SamlTokenClient.setStsKeyAlias(secondary);
        SamlTokenClient.setStsNetwork(tertiary);

        Log.d(TAG, "StsClaim: " + claim);

        // A change in any one of the three values counts as a change, and the new values become
        // the baseline for the next call.
        if (lastClaim.equals(claim) && lastSecondary.equals(secondary) && lastTertiary.equals(tertiary))
            return false;
        else {
            lastClaim = claim;
            lastSecondary = secondary;
            lastTertiary = tertiary;
            return true;
        }
    }


    /**
     * Private method for actually performing the send action.
     *
     * @return true if the observation was actually handled and sent... false otherwise.
     */
    private boolean sendDocument(String document) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        if (!NetworkUtils.hasNetworkConnection(connectivityManager)) {
            Log.d(TAG, "External communications are not running; skipping attempt to send WAN document.");
            return false;
        }

        final String wanUrl = settings.getWanUrl();
        final String wanStsUrl = settings.getWanStsUrl();
        final String stsClaim = settings.getSecurityKey();

        Log.v(TAG, "Sending PCD01 document: ");
        Log.v(TAG, document);

        // Any security key other than exactly "Unsecure" takes the secure path, including
        // "SecureWithSAML" and the time variants.
        if (stsClaim.equals("Unsecure"))
            return sendUnsecure(document, wanUrl);
        else
            return sendSecure(document, wanUrl, wanStsUrl, stsClaim);
    }

    /**
     * Records the new pair as a side effect, so a second call with the same URLs returns false.
     */
    private boolean endpointChanged(String url, String stsUrl) {
        if (lastUrl.equals(url) && lastStsUrl.equals(stsUrl))
            return false;
        else {
                lastUrl = url;
                lastStsUrl = stsUrl;
                return true;
        }
    }

    private void configureTrust(String stsClaim) {       // Update trust depending upon claim
        // Both flags start at true on each call so an earlier claim cannot carry over; the default
        // case, including "SecureWithSAML", keeps both true.
        SamlTokenClient.setServerRequestFlag( true);
        SamlTokenClient.setStsRequestFlag(true);

        switch (stsClaim) {
            case "SecureSTSTime":
                SamlTokenClient.setServerRequestFlag(false);
                break;
            case "SecurePCDTime":
                SamlTokenClient.setStsRequestFlag(false);
                break;
            case "SecureNoTime":
                SamlTokenClient.setServerRequestFlag(false);
                SamlTokenClient.setStsRequestFlag(false);
                break;
            default:
                break;
        }
    }

    /**
     * Stop the thread once the documents already queued have been handled.
     * @return An empty list.
     */
    List<String> unregister() {
        // Documents queued before STOP are still sent before the loop ends. The returned list is
        // always empty.
        List<String> leftoverDocuments;
        synchronized (lock) {
            unregistered = true;
            messageQueue.add(WanMessage.STOP);
            leftoverDocuments = new ArrayList<>();
            Log.i(TAG, "Wan thread unregisterBroadcastReceiver.");
        }
        return leftoverDocuments;
    }

    /**
     * Add a document to the WAN Sender queue to be sent. This method will only
     * accept a document to be sent if the thread has not yet been unregistered
     * via unregister(). Note that a document that was accepted for sending may
     * or may not have been actually sent out over the network.
     *
     * @param document The data item to be sent.
     * @return true if the document was successfully added to the queue and the
     * queue has not been uregistered yet, false otherwise.
     */
    boolean addDocument(String document) {
        synchronized (lock) {
            if (unregistered)
                return false;
            else {
                if (null == document) {
                    Log.e(TAG, "addDocument: Received null document ");
                    return false;
                }
                // A null document is logged and not queued, since a null document is read as STOP
                // by the run loop.
                messageQueue.add(new WanMessage(document));
            }
        }
        return true;
    }

    /**
     * Primary loop to take items from the message queue and if an
     * observation, actually attempt to send to the WAN.
     */
    @Override
    public void run() {
        WanMessage message;

        while (true) {

            try {
                message = messageQueue.take();

                if (message.isStop())
                    break;

                sendDocument(message.getDocument());
            } catch (InterruptedException e){
                continue;
            } catch (IOException wre) {
                wre.printStackTrace();
            } catch (KeyManagementException e) {
                Log.e(TAG, "KeyManagementException message: " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArguementException message: " + e.getMessage());
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "NoSuchAlgorithmException message: " + e.getMessage());
                e.printStackTrace();
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException message: " + e.getMessage(), e);
            }
        }
        Log.i(TAG, "Wan thread stopped");
    }
}
