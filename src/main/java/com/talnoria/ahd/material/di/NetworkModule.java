/*
 * Constructs the networking objects: server discovery, the OAuth token client, the FHIR uploader,
 * the HdataSender worker, the ApsManager built over it, the WanSenderThread, and a TLS socket
 * factory built from key and trust stores in app-private storage. Dependencies arrive as
 * parameters, so the caller decides which instances are shared. Three methods start what they
 * build before returning it, so each call to them launches another running instance.
 */
package com.talnoria.ahd.material.di;

import android.app.Application;
import android.util.Log;

import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.material.fhir.FhirUploader;
import com.talnoria.ahd.net.OAuthTokenClient;
import com.talnoria.ahd.net.ServerDiscovery;
import com.talnoria.ahd.net.TlsSocketFactoryBuilder;
import com.talnoria.oilbath.ApsManager;
import com.talnoria.oilbath.HdataSender;
import com.talnoria.oilbath.WanSenderThread;
import com.talnoria.devicefire.R;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;

public class NetworkModule {

    ServerDiscovery provideStorage(Application context) {
        return new ServerDiscovery();
    }

    OAuthTokenClient provideEventBus() {
        return new OAuthTokenClient();
    }

    FhirUploader provideRemoteRepository(AppPreferences settings, OAuthTokenClient eventBus,
                                         SSLSocketFactory sslSocketFactory,
                                         Application context) {
        return new FhirUploader(settings, eventBus, sslSocketFactory, context);
    }

    ApsManager provideSyncService(Application context, ServerDiscovery storage,
                                   OAuthTokenClient eventBus, HdataSender syncWorker,
                                   AppPreferences settings) {
        // startSender runs before the manager is returned, so callers always receive a manager
        // whose sender is already going.
        ApsManager apsManager = new ApsManager(context, storage, eventBus, syncWorker, settings);
        apsManager.startSender();
        return apsManager;
    }

    HdataSender provideSyncWorker(Application context, OAuthTokenClient eventBus,
                                  ServerDiscovery storage, AppPreferences settings) {
        // Both numbers go to AttributeCodecs.createOuiAndManufacturerId and only the resulting
        // bytes are kept; those bytes and the name string are handed to HdataSender.
        byte[] ourOui =
                AttributeCodecs.createOuiAndManufacturerId(15523389, 336489295153L).bytes;
        HdataSender syncWorker = new HdataSender(context, "Health@Home", ourOui,
                storage, eventBus, settings);
        // The worker is started here, so it is already running by the time any caller, such as
        // provideSyncService, receives it.
        syncWorker.start();
        return syncWorker;
    }

    WanSenderThread provideBackgroundTask(Application context, AppPreferences settings) {
        WanSenderThread task = new WanSenderThread(context, settings);
        task.start();
        return task;
    }

    SSLSocketFactory provideSslSocketFactory(Application context) {
        // Each caught exception is logged and rethrown as an IllegalStateException carrying it
        // as the cause.
        SSLSocketFactory result = null;
        try {
            // Both store files are read from the app's private files directory; the trailing slash
            // lets a resource file name such as X be appended directly, giving <filesDir>/X.
            String staticFilesPath =
                    context.getFilesDir().getAbsolutePath() + "/";

            // File names and passwords for both stores come from string resources, the truststore
            // pair first and then the keystore pair.
            TlsSocketFactoryBuilder tbuilder = new TlsSocketFactoryBuilder(staticFilesPath + context.getString(R.string.truststore_filename),
                    context.getString(R.string.truststore_password), staticFilesPath + context.getString(R.string.keystore_filename),
                    context.getString(R.string.keystore_password), false);
            result = tbuilder.getSocketFactory();
        } catch (UnrecoverableKeyException ukex) {
            Log.e("NetworkModule", "Could not create the SSLSocketFactory object. " +
                    "UnrecoverableKeyException " + ukex.getMessage());
            ukex.printStackTrace();
            throw new IllegalStateException("Could not create the SSLSocketFactory object", ukex);
        } catch (KeyManagementException kmex) {
            Log.e("NetworkModule", "Could not create the SSLSocketFactory object. " +
                    "KeyManagementException " + kmex.getMessage());
            kmex.printStackTrace();
            throw new IllegalStateException("Could not create the SSLSocketFactory object", kmex);
        } catch (KeyStoreException ksex) {
            Log.e("NetworkModule", "Could not create the SSLSocketFactory object. " +
                    "KeyStoreException " + ksex.getMessage());
            ksex.printStackTrace();
            throw new IllegalStateException("Could not create the SSLSocketFactory object", ksex);
        } catch (NoSuchAlgorithmException nsaex) {
            Log.e("NetworkModule", "Could not create the SSLSocketFactory object. " +
                    "NoSuchAlgorithmException " + nsaex.getMessage());
            nsaex.printStackTrace();
            throw new IllegalStateException("Could not create the SSLSocketFactory object", nsaex);
        } catch (CertificateException cex) {
            Log.e("NetworkModule", "Could not create the SSLSocketFactory object. " +
                    "CertificationException " + cex.getMessage());
            cex.printStackTrace();
            throw new IllegalStateException("Could not create the SSLSocketFactory object", cex);
        } catch (IOException ioex) {
            Log.e("NetworkModule", "Could not create the SSLSocketFactory object. " +
                    "IOException " + ioex.getMessage());
            ioex.printStackTrace();
            throw new IllegalStateException("Could not create the SSLSocketFactory object", ioex);
        }
        // Reached only on success, since every catch rethrows, so result is null here only if
        // getSocketFactory itself returned null.
        return result;
    }
}
