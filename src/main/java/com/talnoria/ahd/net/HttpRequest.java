package com.talnoria.ahd.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP utilities
 * 
 * Provides base methods to manage a connection to a server. For GET, POST, and PUT operations,
 * the methods to execute these operations will return a HttpResponseHolder object that hold various
 * statuses and the response body when the executed request is completed.
 * 
 * The operation flow:
 * 
 * 1. Configure the connection values like the URL, SSL host verifier, and SSL SocketFactory object, then
 * 	call the mutator methods, then call the executeXXX method.
 * 2. After an executeXXX call the connection is closed and another HttpRequest must be created.
 * 3. If an executeXXX is performed without the matching httpMethod (i.e., POST, GET, PUT) being set,
 * 	the returned HttpResponseHolder holds the failure message.
 */
public class HttpRequest {
	private URL url = null;
	private HttpURLConnection connection = null;
	private HttpsURLConnection httpsConnection = null;
	private boolean opened = false;
	private HttpMethod method = HttpMethod.NONE;
	private boolean urlEncode = false;
	
	private SSLSocketFactory sslSocketFactory = null;
	private HostnameVerifier hostnameVerifier = null;
	
	public enum HttpMethod {NONE,POST,GET,PUT,DELETE}
	/**
	 * Prints the host name, then returns whatever the platform default verifier decides. The
	 * result is therefore never looser than the default.
	 */
	private class LoggingHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession sslsession) {
			System.out.println("Got notified to verify the server name: " + hostname);
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslsession);
		}

	}
	
	
	
	public HttpRequest(String httpUrl) throws MalformedURLException {
		url = new URL(httpUrl);
	}
	
	public HttpRequest(URL urlObj) {
		url = urlObj;
	}
	
	/**
	 * A null verifier is replaced by the logging verifier, so the https connection always gets a
	 * non-null verifier.
	 */
	public HttpRequest(HostnameVerifier hostNameVerifier, String httpsUrl, SSLSocketFactory socketFactory) throws MalformedURLException {
		hostnameVerifier = hostNameVerifier;
		if(hostnameVerifier == null) {
			System.out.println("Using default HostNameVerifier");
			hostnameVerifier = new LoggingHostnameVerifier();
		}
		url = new URL(httpsUrl);
		sslSocketFactory = socketFactory;
	}
	
	public HttpRequest(HostnameVerifier hostNameVerifier, URL httpsUrl, SSLSocketFactory socketFactory) throws IllegalArgumentException {
		hostnameVerifier = hostNameVerifier;
		if(hostnameVerifier == null) {
			System.out.println("Using default HostNameVerifier");
			hostnameVerifier = new LoggingHostnameVerifier();
		}
		if(httpsUrl == null) {
			throw new IllegalArgumentException("server URL is null");
		}
		url = httpsUrl;
		sslSocketFactory = socketFactory;
	}
	
	/**
	 * Runs at most once per instance. A non-null factory selects the https connection, so the URL
	 * must then be https or the cast fails. Afterwards exactly one of connection and
	 * httpsConnection is non-null.
	 */
	private void openConnection() throws IOException {
		if(!opened) {
			if(sslSocketFactory == null) {
				connection = (HttpURLConnection) url.openConnection();
			}
			else {
				httpsConnection = (HttpsURLConnection) url.openConnection();
				httpsConnection.setSSLSocketFactory(sslSocketFactory);
				httpsConnection.setHostnameVerifier(hostnameVerifier);
			}
			opened = true;
		}
	}
	
	/**
	 * With urlEncode the body is form-encoded as UTF-8, so "a b&c" is sent as "a+b%26c". The
	 * connection is disconnected in finally, whether or not the write succeeds.
	 */
	private HttpResponseHolder sendBody(String request) {
		HttpResponseHolder response = new HttpResponseHolder();
		OutputStream out;
		String body;
		try {
			if(connection != null) {
				if(urlEncode) {
					body = URLEncoder.encode(request, "UTF-8");
					connection.setRequestProperty("Content-Encoding", "UTF-8");
				}
				else {
					body = request;
				}
				connection.setRequestProperty("Content-Length", Integer.toString(body.length()));
				out = connection.getOutputStream();
			}
			else {
				if(urlEncode) {
					body = URLEncoder.encode(request, "UTF-8");
					httpsConnection.setRequestProperty("Content-Encoding", "UTF-8");
				}
				else {
					body = request;
				}
				httpsConnection.setRequestProperty("Content-Length", Integer.toString(body.length()));
				out = httpsConnection.getOutputStream();
			}
			out.write(body.getBytes());
			out.flush();
			out.close();
			if(httpsConnection != null) {
				response.readResponse(httpsConnection, "Response to " + method.toString() + " request.", urlEncode);
			}
			else {
				response.readResponse(connection, "Response to " + method.toString() + " request.", urlEncode);
			}
		} catch (IOException e) {
			// I/O errors are recorded in the holder instead of being thrown to the caller.
			response.setIoFailure(e.getMessage(), method.toString() + " operation failed.");
		}
		finally {
			if(connection != null)
				connection.disconnect();
			else if (httpsConnection != null) {
				httpsConnection.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * This opens the connection, so it must come before the execute call. POST and PUT enable
	 * output for the body. NONE is rejected with IllegalArgumentException.
	 */
	public HttpRequest setMethod(HttpMethod m) throws IllegalArgumentException, IOException {
		openConnection();
		if(httpsConnection != null) {
			switch(m) {
			case POST:
			case PUT:
				httpsConnection.setDoOutput(true);
				httpsConnection.setAllowUserInteraction(true);
				break;
			case GET:
			case DELETE:
				break;
			case NONE:
			default:
				throw new IllegalArgumentException("Http Method is not one of POST, PUT, GET, or DELETE");
			}
			
			//Configure the connection
			
			httpsConnection.setDoInput(true);
			// setRequestMethod fails once the connection is already connected, so set the method
			// before any execute call.
			httpsConnection.setRequestMethod(m.toString());
		}
		else {
			switch(m) {
			case POST:
			case PUT:
				connection.setDoOutput(true);
				break;
			case GET:
			case DELETE:
				break;
			case NONE:
			default:
				throw new IllegalArgumentException("Http Method is not one of POST, PUT, GET, or DELETE");
			}
			
			//Configure the connection
			
			connection.setDoInput(true);
			connection.setRequestMethod(m.toString());
		}
		// method is recorded only after configuration succeeds. After a failed call the execute
		// methods still reject the request.
		method = m;
		return this;
	}
	
	public HttpRequest setUserAgent(String ua) throws IOException {
		openConnection();
		if(httpsConnection != null) {
			httpsConnection.setRequestProperty("User-Agent", ua);
		}
		else {
			connection.setRequestProperty("User-Agent", ua);
		}
		return this;
	}
	
	public HttpRequest setHeader(String headerKey, String headerVal) throws IOException {
		openConnection();
		if(httpsConnection != null) {
			httpsConnection.setRequestProperty(headerKey, headerVal);
		}
		else {
			connection.setRequestProperty(headerKey, headerVal);
		}
		return this;
	}
	
	/**
	 * This does not open the connection. The flag affects body encoding and is passed to
	 * readResponse.
	 */
	public HttpRequest setUrlEncode(boolean encodeFlag) {
		urlEncode = encodeFlag;
		return this;
	}
	
	/**
	 * Once this method is called, the connection is closed and another one has to
	 * be instantiated.
	 */
	public HttpResponseHolder  executeGet() {
		HttpResponseHolder response = new HttpResponseHolder();
		// method equals GET only after setMethod opened a connection, so one of the two
		// connections is non-null in the else branch.
		if(!method.equals(HttpMethod.GET)) {
			response.setConnectionFailure("Connection is not set to GET! Call 'setHttpGET'.");
		}
		else {
			if(connection != null) {
				response.readResponse(connection, "Response to GET request.", urlEncode);
			}
			else {
				response.readResponse(httpsConnection, "Response to GET request.", urlEncode);
			}
			if(connection != null)
				connection.disconnect();
			else if (httpsConnection != null) {
				httpsConnection.disconnect();
			}
		}
		return response;
	}
	
	/*
	 * Need to call this before making requests through the connection
	 */
	public HttpRequest setAuthorization(String token) throws IOException {
		// A null or empty token adds no header. Any other token is sent verbatim as the
		// Authorization value.
		if(token != null && !token.isEmpty()) {
			openConnection();
			if(httpsConnection != null) {
				httpsConnection.setRequestProperty("Authorization", token);
			}
			else {
				connection.setRequestProperty("Authorization", token);
			}
		}
		return this;
	}
	
	/**
	 * Once this method is called, the connection is closed and another one has to
	 * be instantiated.
	 */
	public HttpResponseHolder executePost(String body) {
		HttpResponseHolder response = new HttpResponseHolder();
		if(!method.equals(HttpMethod.POST)) {
			response.setConnectionFailure("Connection is not set to POST! Call 'setHttpPOST'.");
		}
		else if(body == null) {
			// A null body is rejected before any output stream is opened.
			response.setConnectionFailure("POSTed document was null.");
		}
		else {
			response = sendBody(body);
		}
		return response;
	}
	
	/**
	 * Once this method is called, the connection is closed and another one has to
	 * be instantiated.
	 */
	public HttpResponseHolder executePut(String body) {
		HttpResponseHolder response = new HttpResponseHolder();
		if(!method.equals(HttpMethod.PUT)) {
			response.setConnectionFailure("Connection is not set to PUT! Call 'setHttpPUT'.");
		}
		else if(body == null) {
			response.setConnectionFailure("PUT document was null.");
		}
		else {
			response = sendBody(body);
		}
		return response;
	}
}
