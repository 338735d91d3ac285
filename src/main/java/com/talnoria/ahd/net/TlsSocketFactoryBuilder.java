/*
 * Builds one SSLSocketFactory at construction: it can load a trust store and a client key store
 * from files, then initialises a TLS SSLContext whose trust decisions are made by the inner
 * CompositeTrustManager. That manager accepts a server chain if the platform default trust
 * managers or those built from the loaded trust store accept it, so a loaded store adds to the
 * default roots rather than replacing them. Client keys come from the key store file; without one,
 * the key managers are left to the installed provider.
 */
package com.talnoria.ahd.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactoryBuilder {
	
	private SSLContext sslContext = null;
	private SSLSocketFactory socketFactory = null;
	/**
	 * Both stay null when the matching file argument is null; initContext and the trust manager
	 * accept that.
	 */
	protected KeyStore keyStore = null;
	protected KeyStore trustStore = null;
	protected KeyManagerFactory kmf = null;
	
	public TlsSocketFactoryBuilder(String trustStoreFile, String trustStorePassword, String keyStoreFile, String keystorePassword, boolean debugSsl) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
		loadStores(trustStoreFile, trustStorePassword, keyStoreFile, keystorePassword, debugSsl);
	}
	
	/**
	 * Only default trust applies here, since trustStore and kmf are never set on this path.
	 */
	public TlsSocketFactoryBuilder(boolean debugSsl) throws KeyManagementException, NoSuchAlgorithmException {
		if(debugSsl){
			// javax.net.debug is a JVM-wide system property, so this setting is not limited to
			// this factory.
			System.setProperty("javax.net.debug", "SSL");
		}
		initContext();
	}
	
	private void loadStores(String trustStoreFile, String trustStorePassword, String keyStoreFile, String keystorePassword, boolean debugSsl) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
		FileInputStream instream;
		if(debugSsl){
			System.setProperty("javax.net.debug", "SSL");
		}
		if(trustStoreFile != null){
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			System.out.println("Type of truststore: "+trustStore.getType());
			instream = new FileInputStream(trustStoreFile);
			try {
				// A password is required whenever the file is given; a null one fails on
				// toCharArray.
				trustStore.load(instream, trustStorePassword.toCharArray());
			} finally {
				instream.close();
			}
		}		
		if(keyStoreFile != null){
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			System.out.println("Type of keystore: "+keyStore.getType());
			instream = new FileInputStream(keyStoreFile);
			try {
				keyStore.load(instream, keystorePassword.toCharArray());
			} finally {
				instream.close();
			}
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key store password also unlocks the private keys, so every key entry must use
			// the same password.
			kmf.init(keyStore, keystorePassword.toCharArray());
		}
		initContext();
	}
	
	private void initContext() throws NoSuchAlgorithmException, KeyManagementException {
		sslContext = SSLContext.getInstance("TLS");
		KeyManager[] keyManagers = null;
		if(kmf != null){
			keyManagers = kmf.getKeyManagers();
		}
		// trustStore may be null here; the varargs call then passes one null store, which
		// TrustManagerFactory.init treats as the platform default, so the composite holds the
		// default managers twice.
		TrustManager[] trustManagers = { new CompositeTrustManager(trustStore) };
		// A null SecureRandom lets SSLContext choose its default source.
		SecureRandom secureRandom = null;
		sslContext.init(keyManagers, trustManagers, secureRandom);
		socketFactory = sslContext.getSocketFactory();		
	}

	public SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}
	
	/**
	 * Trusts a server certificate if the platform default trust managers or any of the given trust stores accept it.
	 */
	protected class CompositeTrustManager implements X509TrustManager {
		 
		protected ArrayList<X509TrustManager> trustManagers;
		 
		/**
		 * The default factory is always added first, which checkClientTrusted relies on; any
		 * failure creating or initialising a factory is rethrown unchecked, so building the socket
		 * factory fails.
		 */
		protected CompositeTrustManager(KeyStore... trustStores) {
			trustManagers = new ArrayList<X509TrustManager>();
			List<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
			try {
				TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				original.init((KeyStore) null);
				factories.add(original);
				if(trustStores != null){
					for (KeyStore keyStore : trustStores) {
						TrustManagerFactory additional = TrustManagerFactory.getInstance(
							TrustManagerFactory.getDefaultAlgorithm());
						additional.init(keyStore);
						factories.add(additional);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}		 
			for (TrustManagerFactory tmf : factories)
				for (TrustManager tm : tmf.getTrustManagers())
					if (tm instanceof X509TrustManager)
						trustManagers.add((X509TrustManager)tm);		 
			if (trustManagers.size()==0)
				throw new RuntimeException("Couldn't find any X509TrustManagers");
		}		 
		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			// Client chains are judged only by the first manager, the platform default, and not by
			// the loaded trust store.
			trustManagers.get(0).checkClientTrusted(chain,authType);
		}		 
		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			System.out.println("Checking that server's certificate is trusted");
			// Managers are tried in order and the first one that accepts wins; each rejection is
			// swallowed, and only when all reject is a CertificateException without a message
			// thrown.
			for (X509TrustManager tm : trustManagers) {
				try {
					tm.checkServerTrusted(chain,authType);
					System.out.println("Server's certificate is OK");
					return;
				} catch (CertificateException e) {
					// This one wasn't it.
				}
			}
			System.out.println("Server's certificate rejected");	
			throw new CertificateException();
		}		 
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// The issuers of all managers are concatenated, so a root present in both the default
			// and the loaded store appears twice.
			ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
			for (X509TrustManager tm : trustManagers)
				list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
			return list.toArray(new X509Certificate[list.size()]);
		}		 
	}

}
