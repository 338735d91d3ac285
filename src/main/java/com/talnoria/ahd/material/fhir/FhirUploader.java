/*
 * Takes JSON documents handed to enqueue and uploads them one at a time on a single worker thread,
 * which the constructor starts. For each document the worker reads the current FHIR settings, so
 * setting changes apply from the next document on. It sends the document either as a POST with a
 * bearer token (OAuth), as a POST through the given SSL socket factory for https URLs, or as a
 * plain POST. After each response it sends an in-process broadcast carrying the response code.
 * stop interrupts the worker; an interrupt while it waits for work ends the loop.
 */
package com.talnoria.ahd.material.fhir;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.HttpRequest;
import com.talnoria.ahd.net.HttpResponseHolder;
import com.talnoria.ahd.net.OAuthTokenClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocketFactory;

/**
 * Uploads queued FHIR documents on a single background thread.
 */
public final class FhirUploader {

    /**
     * Unbounded queue shared between callers of enqueue and the worker thread, which blocks in
     * take until a document arrives; documents leave in arrival order.
     */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    private final AppPreferences settings;

    private final OAuthTokenClient tokenProvider;

    private final SSLSocketFactory sslSocketFactory;

    private final LocalBroadcastManager broadcastManager;

    /**
     * Loops over processQueue until it returns false, which happens only when an
     * InterruptedException is caught.
     */
    private Thread uploadThread = new Thread("FhirUploadThread") {
        @Override
        public void run() {
            super.run();
            while (processQueue()) {
                // Process until interrupted
            }
        }
    };

    public FhirUploader(AppPreferences settings,
                        OAuthTokenClient tokenProvider,
                        SSLSocketFactory sslSocketFactory,
                        Context appContext) {
        this.settings = settings;
        this.tokenProvider = tokenProvider;
        this.sslSocketFactory = sslSocketFactory;
        broadcastManager = LocalBroadcastManager.getInstance(appContext);
        // The fields the worker reads are assigned before start, so the new thread sees them;
        // uploading can begin as soon as the constructor returns.
        uploadThread.start();
    }

    /**
     * Receivers registered on the same LocalBroadcastManager get the delivery type and response
     * code, but not the document itself.
     */
    private void broadcastResponse(String measurement, HttpResponseHolder response) {
        Log.v("FhirService","Handle FHIR response. Code: "+response.getCode());
        Intent deliveryNotification = new Intent("ActionMeasurementDeliveryNotification").
                putExtra("DeliveryType", "TypeFhir").
                putExtra("ResponseCode", response.getResponseCode());
        broadcastManager.sendBroadcast(deliveryNotification);
    }

    /**
     * @return false if the operation should be interrupted.
     */
    private boolean processQueue() {
        try {
            // The document is removed from the queue here, so each early return below (no URL,
            // capability exchange, no token) discards it without retrying.
            String measurement = queue.take();
            String fhirUrl = this.settings.getFhirBaseUrl();
            if (fhirUrl == null) {
                Log.e("FhirService","FHIR URL is not defined. Can't upload the measurement.");
                return true;
            }
            // Strip a trailing slash
            if (fhirUrl.endsWith("/")) {
                // Only one trailing slash is removed: a base ending in /fhir/ becomes /fhir, but
                // one ending in // keeps a single slash.
                fhirUrl = fhirUrl.substring(0,fhirUrl.length()-1);
            }

            boolean usesOAuth = settings.isFhirOauthEnabled();
            // Case-sensitive prefix test on the scheme; it selects the SSL branch only when OAuth
            // is off.
            boolean usesSSL = fhirUrl.startsWith("https");

            HttpResponseHolder response;
            // Capability exchange is checked first and wins over OAuth and SSL; when it is on,
            // every document is logged and dropped.
            if (settings.isFhirCapabilityExchangeEnabled()) {
                Log.e("FhirService","FHIR Capability Exchange is not supported yet.");
                return true;
            } else if (usesOAuth) {
                // A new token is requested for every document, since none is cached between
                // uploads.
                String token = fetchToken();
                if (token == null) {
                    return true;
                }

                // The OAuth branch passes the SSL socket factory whatever the URL scheme is.
                response = new HttpRequest(null, fhirUrl, sslSocketFactory).
                        setMethod(HttpRequest.HttpMethod.POST).
                        setUserAgent("Health@Home-mOXP").
                        setHeader("Content-Type","application/json").
                        setAuthorization("Bearer "+token).
                        executePost(measurement);
            } else if (usesSSL) {

                response = new HttpRequest(null, fhirUrl, sslSocketFactory).
                        setMethod(HttpRequest.HttpMethod.POST).
                        setUserAgent("Health@Home-mOXP").
                        setHeader("Content-Type","application/json").
                        executePost(measurement);
            } else {
                // Plain branch builds the request from the URL alone, with no socket factory.
                response = new HttpRequest(fhirUrl).
                        setMethod(HttpRequest.HttpMethod.POST).
                        setUserAgent("Health@Home-mOXP").
                        setHeader("Content-Type","application/json").
                        executePost(measurement);
            }

            broadcastResponse(measurement, response);

            Log.i("FhirService", "Uploaded FHIR document");
            Log.i("FhirService", "Upload to FHIR URL: " + fhirUrl);
            Log.i("FhirService", "Response code: " + response.getResponseCode());
            return true;
        } catch (InterruptedException ex) {
            // Returning false stops the run loop, so the worker thread ends.
            return false;
        } catch (IOException ex) {

            Log.e("FhirService", "Failed to send a fhir document", ex);
            // A failed send is logged and the document is not requeued; returning true keeps the
            // worker taking the next one.
            return true;
        }
    }

    /**
     * Returns null when the OAuth URL, user or password setting is missing or the token request
     * reports failure; otherwise returns the access token the client now holds.
     */
    private String fetchToken() {
        String url = settings.getFhirOauthUrl();
        String username = settings.getFhirOauthUser();
        String password = settings.getFhirOauthPass();
        if (url == null || username == null || password == null) {
            return null;
        }

        if (tokenProvider.requestToken(url, username, password, "default", "ahd:", sslSocketFactory)) {
            return tokenProvider.getAccessToken();
        }
        return null;
    }

    public void stop() {
        // If the worker is blocked in take, the interrupt ends it via processQueue returning
        // false.
        uploadThread.interrupt();
    }

    public void enqueue(List<String> tasks) {
        // Appends every element in list order, and the worker wakes to upload them.
        queue.addAll(tasks);
    }
}
