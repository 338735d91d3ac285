/*
 * Shows the web page named by a string resource in a WebView with JavaScript enabled, and keeps
 * every link the page follows inside that same view. getCurrentSsid reads the active network and
 * the Wi-Fi connection, and stores both in fields as a side effect.
 */
package com.talnoria.oilbath;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnoria.devicefire.R;

public class HleWebActivity extends Activity {
	
	private WebView webView;
	private NetworkInfo networkInfo = null;
	private WifiInfo wifiInfo = null;
	
	/** 
	 * Get the current wifi ssid used by the tablet
	 * @param context - context parameter
	 * @return - the ssid or null if no wifi connection
	 */
	public String getCurrentSsid(Context context) {
		
		networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	
		// Returns null when there is no active network, the network is not connected, or the Wi-Fi
		// SSID is empty. Otherwise it returns the SSID string as WifiManager reports it.
		if (networkInfo != null && networkInfo.isConnected()) {
			wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			if(wifiInfo != null)  {
				
				if (!TextUtils.isEmpty(wifiInfo.getSSID()))  {
					return wifiInfo.getSSID();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The Activity onCreate method, called at Activity creation / recreation 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hle_webview);
		
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = getCurrentSsid(this);
	    wc.preSharedKey  = "YOUR_WIFI_PASSPHRASE";
	    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	
	    webView = (WebView)findViewById(R.id.hleWebView);
	    // The anonymous subclass adds certificate-error handling to HleWebViewClient, so the link
	    // handling defined below still applies.
	    webView.setWebViewClient(new HleWebViewClient(){
	    	@Override
	    	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {	
	    		// Only untrusted-certificate errors are let through; any other error cancels the load
	    		if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
	    			Log.i("Hle","Untrusted certificate");
	    			handler.proceed();
	    		} else {
	    			handler.cancel();
	    		}
	    	}
	    });
	    
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    // The start address comes from resources, so changing the server needs no code change.
	    String hleServerUrl = getString(R.string.hle_url_default);
	    webView.loadUrl(hleServerUrl);
	}
	
	class HleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			      // Loading the URL into the same view and returning true keeps navigation in this
			      // WebView rather than handing it to another app.
			      view.loadUrl(url);
			      return true;
		}
	}
	
}
