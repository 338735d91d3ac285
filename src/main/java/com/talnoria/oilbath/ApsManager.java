package com.talnoria.oilbath;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelnevio.config.ApbXmlBuilder;
import com.pelnevio.config.ApsController;
import com.pelnevio.config.ApsLogger;
import com.talnoria.ahd.lni.ApsMessageHandler;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.net.OAuthTokenClient;
import com.talnoria.ahd.net.ServerDiscovery;
import com.talnoria.ahd.net.TlsSocketFactoryBuilder;
import com.talnoria.devicefire.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 *  This class builds and maintains the APS communication with the WAN network.
 * */
public class ApsManager implements Runnable {

	/**
	 * Instances start with the measurement-logging flag at false; the constructor keeps it when
	 * the preference is missing.
	 */
	private static final String LOG_TAG = ApsManager.class.getName();
	private ServerDiscovery  transportCapabilities = null;
	private OAuthTokenClient sessionFactory = null;
	private Map <String, String> capabilities;
	private ApsLogger apsLogger = new LogcatLogger();
	private ApsController apsSession = null;
    private SSLSocketFactory sslSocketFactory = null;
	private Context context = null;
	private String  hdataUrl;
	private String  hdataUrlKey;
	private boolean logMeasure = false;
	private HdataSender transportChecker = null;
    private final AppPreferences appSettings;
    private boolean running = false;
    private Thread senderThread = null;
    private final SharedPreferences preferences;
    
	public ApsManager(Context context, ServerDiscovery transport, OAuthTokenClient session,
            HdataSender transportChecker, AppPreferences pref) {
		
		transportCapabilities = transport;
		sessionFactory = session;
		this.transportChecker = transportChecker;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
		logMeasure = preferences.getBoolean(context.getString(R.string.oilbath_log_measure_key), logMeasure);
		hdataUrlKey = context.getString(R.string.hdata_url_key);
		this.context = context;
        appSettings = pref;
        
		/*
		 * Make sure the TLS socket factory for APS/MQTT is set up
		 */
		String sslDir = context.getFilesDir().getAbsolutePath()+"/";
		// If the key or trust store cannot be loaded, the error is only logged and
		// sslSocketFactory stays null, so construction still succeeds and that null factory is
		// what gets passed to ApsController.
		try {
			sslSocketFactory = new TlsSocketFactoryBuilder(
			        sslDir+context.getString(R.string.truststore_filename),
			        context.getString(R.string.truststore_password),  
					sslDir+context.getString(R.string.keystore_filename),
					context.getString(R.string.keystore_password), 
                    false).getSocketFactory();
		} catch (UnrecoverableKeyException | KeyManagementException
				| KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			Log.e(LOG_TAG,"Could not create the SSLSocketFactory object.",e);
		}

	}

	/**
	 * Delete all files in a directory. If any of the files to be deleted is a directory, recursively delete it.
	 */
	private void deleteRecursively(File dir){
		// Subdirectories are emptied before being deleted because File.delete only removes an
		// empty directory; dir itself is left in place.
		for( File file: dir.listFiles()){
			if (file.isDirectory()){
				deleteRecursively(file);
				file.delete();
			}
			else {
				Log.d(LOG_TAG,"Deleting file "+file.getAbsolutePath());
				file.delete();
			}
		}
	}


    /**
     * Stop and shut down the APS to the WAN network.
     */
    public void stop() {
        shutDownAps();
    }

	/**
	 * Establish the APS.
	 * @return 	false if APS support is off, the transport does not support an APS, no capabilities
	 * 			are known or setting up the session threw an exception; true otherwise.
	 */
	public synchronized boolean establishAps() {
		
		// Each of these checks returns false before apsSession is touched, so a refused call
		// leaves any running session as it was.
		if (!appSettings.isSupportAps()) {
			Log.i(LOG_TAG,"APS support is turned off.");
			return false;
		}
		
		if (! transportChecker.initialize()) {	// Make sure that the transport modes are set
			Log.e(LOG_TAG,"Initialization of transport features failed for requested modes.");
			return false;
		} else if (! (transportChecker.isTlsEnabled() && transportChecker.isCapabilityExchangeNeeded())) {
			Log.e(LOG_TAG,"Transport mode does not support an APS.");
			return false;
		}
		
		// Read again on every call, so a changed URL is used by the next session created, but not
		// by a session that is already up.
		hdataUrl = preferences.getString(hdataUrlKey, context.getString(R.string.hdata_url_default));
		
		this.capabilities = transportCapabilities.getProfiles();
		if (capabilities == null || capabilities.isEmpty()) {
			Log.e(LOG_TAG,"APS capabilities map is null or empty.");
			return false;
		}

		// An existing session is reused, so repeated calls never open a second controller; call
		// shutDownAps or resetAps first to force a new one.
		if (apsSession !=null) {
			Log.i(LOG_TAG,"APS is up. No need to initialize.");
			return true;
		} else try {
			
			// Does the directory for storing APS data exist? If not, create one
			final String APS_DIR = context.getFilesDir().getAbsolutePath()+"/APS";
			// The mkdir result is ignored; it returns false when the directory already exists.
			new File(APS_DIR).mkdir();

			// When APSFile.xml is present the session is rebuilt from it. Otherwise a new APB
			// document is built, and the controller is given the same file path.
			if (ApsController.fileExists(APS_DIR+"/APSFile.xml")){
				Log.i(LOG_TAG,"APS info saved to file "+APS_DIR+"/APSFile.xml. Reconnecting to MQTT server.");
				apsSession = new ApsController(capabilities, hdataUrl,sslSocketFactory,
						APS_DIR+"/APSFile.xml",APS_DIR, new ApsMessageHandler(context, appSettings),
						apsLogger, sessionFactory.getAccessToken());

			} else {
				Log.i(LOG_TAG,"No APS data saved to file. Starting APS establishment from scratch");
				// Build the APB xml header for a fresh APS establishment
				ArrayList<String> supperMechs = new ArrayList<>();
				supperMechs.add("APS-CDC-WAN");
				supperMechs.add("LNI");
				ApbXmlBuilder apb = new ApbXmlBuilder();
				apb.setSmsEnabled(true);
				apb.setSmsParameters("32145546", "32767", "9876");
				apb.setSupportedMechanisms(supperMechs);
				
				apsSession = new ApsController(APS_DIR+"/APSFile.xml",
						capabilities, hdataUrl,sslSocketFactory, apb.toXml(), APS_DIR,
						new ApsMessageHandler(context, appSettings),
						apsLogger, sessionFactory.getAccessToken());
			}
			/*
			 * There are several possible error situations at this point. 
			 * At best, the constructors threw no exception but apsSession.isInitialized() will indicate a problem.
			 * At worst, one of the exceptions below will be thrown
			 */
			if (!apsSession.isInitialized()) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APS command").putExtra("APS message", "Unable to establish APS session, reason: "+apsSession.getLastError()));
				Log.e(LOG_TAG,"Unable to establish APS session. APS and/or MQTT server likely down.");
				resetAps();
			} else {
				Log.i(LOG_TAG,"APS successfully established. Health@Home is ready to receive commands.");
				
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APS command").putExtra("APS message", "APS successfully established. Health@Home is ready to receive commands."));
			}			
			return true;


		} catch (KeyManagementException e) {
			Log.e(LOG_TAG,"KeyManagementException message: "+e.getMessage());
			e.printStackTrace();
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG,"MalformedURLException message: "+e.getMessage());
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG,"NoSuchAlgorithmException message: "+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG,"IOException message: "+e.getMessage());
			e.printStackTrace();
		}
		
		
		return false;
    }

	/**
	 * Shut down the APS to the WAN network.
	 */
	public synchronized void shutDownAps(){
		if (apsSession!=null) {
			apsSession.shutdown();
			apsSession = null;
			Log.i(LOG_TAG,"APS shut down.");
		}
	}

	/**
	 * Reset the APS by removing all established configuration information.
	 */
	public synchronized void resetAps(){
		hdataUrl = preferences.getString(hdataUrlKey,null);
		if (hdataUrl == null || hdataUrl.isEmpty()){
			hdataUrl = context.getString(R.string.hdata_url_default);
		}
		if (apsSession != null) { // APS exists. Shut it down and restart from scratch.
			Log.d(LOG_TAG,"Resetting the APS; deleting all information for a restart from scratch");
			apsSession.shutdown();
			deleteRecursively(new File(context.getFilesDir().getAbsolutePath()+"/APS"));
			apsSession = null;
		}
	}

    /**
     * Create the named thread that establishes the APS.
     */
    public void startSender() {
        // run() performs the establishment on this thread.
        senderThread = new Thread(this);
        senderThread.setName("APS-Sender");
        senderThread.start();
    }

    /**
     * The session is shut down without deleting saved files, so the next establishment reconnects
     * from APSFile.xml if it exists.
     */
    public void restart() {
        stop();
	    startSender();
    }

    @Override
    public void run() {
        establishAps();
    }

    /**
     * Unknown levels, including negative ones, are logged at debug rather than dropped.
     */
    private class LogcatLogger implements ApsLogger{
		/* The log levels used in the APS libraries: 0 = error, 1 = info, anything else = debug */
		@Override
		public void log(int level, String tag, String message) {
		    switch(level){
		    case 0:
		        Log.e(tag,message);
		        break;
		    case 1:
		        Log.i(tag,message);
		        break;
		    default:
		        Log.d(tag,message);
		    }
		}
	}

}
