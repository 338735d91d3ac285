/*
 * Records the outcome of one HTTP exchange, or of a failure to make one, as six strings in a
 * fixed-order list that the getters read by the index constants. Each set or read method first
 * calls reset to restore the six defaults, then overwrites the slots it knows, and returns the
 * live results list itself. Only readResponse stores a connection and a numeric response code; the
 * failure methods leave the code slot empty, which the default message reads as a send that never
 * started.
 */
package com.talnoria.ahd.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class HttpResponseHolder {
	
	/**
	 * Slot positions in the results list; reset always creates exactly six entries, so indexes 0
	 * to 5 are valid.
	 */
	public static int CODE_INDEX = 0;
	public static int MESSAGE_INDEX = 1;
	public static int DETAIL_INDEX = 2;
	public static int BODY_INDEX = 3;
	public static int URL_INDEX = 4;
	public static int CUSTOM_INDEX = 5;
	
	private ArrayList<String> results = new ArrayList<String>();
	/**
	 * Stays 0 unless readResponse got a status from the connection, so 0 from getResponseCode
	 * means no status was read.
	 */
	private Integer responseCode = 0;
	private String url = "";
	private HttpURLConnection connection = null;
	
	protected HttpResponseHolder(){
		reset();
	}
	
	protected List<String> setConnectionFailure(String why){
		reset();
		results.set(CODE_INDEX,"");
		results.set(MESSAGE_INDEX,"Connection setup error");
		results.set(DETAIL_INDEX,why);
		results.set(BODY_INDEX,"Connection could not be attempted.");
		return results;
	}
	
	protected List<String> setIoFailure(String reason, String url){
		reset();
		if(results.get(0).isEmpty()){
			results.set(CODE_INDEX,"");
			results.set(MESSAGE_INDEX,"IOException thrown. Message: "+reason);
			results.set(DETAIL_INDEX,url);
		}
		results.set(BODY_INDEX,"Check error code!");
		return results;		
	}
	
	protected List<String> setFailureWithCause(String exception, String reason, String url){
		reset();
		results.set(BODY_INDEX,"Cannot continue. Never connected");
		results.set(CODE_INDEX,"");
		results.set(MESSAGE_INDEX,exception+" thrown. Message "+reason);
		results.set(DETAIL_INDEX,url);
		return results;
	}
	
	/**
	 * Each lookup failure is written into its own slot as text instead of being thrown, so the
	 * list always comes back with six entries; for example an IOException from getResponseCode
	 * leaves responseCode at 0 while the code slot holds the reason.
	 */
	protected List<String> readResponse(HttpURLConnection connection, String id, boolean decodeBody){
		this.connection = connection;
		// reset clears url and the slots but not connection, so the assignment above survives.
		reset();
		url = connection.getURL().toString();
		this.connection = connection;
		results.set(URL_INDEX,url);
		results.set(DETAIL_INDEX,id);
		try {
				responseCode = connection.getResponseCode();
			results.set(CODE_INDEX,Integer.toString(responseCode));
		} catch (IOException e) {
			results.set(CODE_INDEX,"Attempting to get Response code gave an IOException. Reason: " + e.getMessage());
		}
		try {
				results.set(MESSAGE_INDEX,connection.getResponseMessage());
		} catch (IOException e) {
			results.set(MESSAGE_INDEX,"Attempting to get Response message gave an IOException. Reason: " + e.getMessage());
		}
		try {
			// The error stream is non-null when the server answered with an error status and sent
			// a body, so that body is read instead of the input stream.
			if(connection.getErrorStream() == null){
				results.set(BODY_INDEX,HttpUtil.readStream(connection.getInputStream(),decodeBody));
				connection.getInputStream().close();
			}
			else{
				results.set(BODY_INDEX,HttpUtil.readStream(connection.getErrorStream(),decodeBody));
				connection.getErrorStream().close();
			}
		} catch (InterruptedException e) {
			results.set(BODY_INDEX,"Attempting to get the Response itself gave an InterruptedException. Reason: " + e.getMessage());
		} catch (IOException e){
			results.set(BODY_INDEX,"Attempting to get the Response itself gave an IOException. Reason: " + e.getMessage());
		}
		return results;
	}
	
	protected void reset(){
		url = "";
		results.clear();
		responseCode = 0;
		results.add("");
		results.add("Empty code means unable to start the send");
		results.add("No description");
		results.add("No response");
		results.add("");
		results.add("No post analysis done");
	}

	public Integer getResponseCode(){
		return responseCode;
	}
	
	/**
	 * Removing and then reinserting at CUSTOM_INDEX keeps the list at six entries, with the new
	 * text in the last slot.
	 */
	protected void setCustom(String error){
		results.remove(CUSTOM_INDEX);
		results.add(CUSTOM_INDEX,error);		
	}

	public HttpURLConnection getConnection() {
		return connection;
	}
	
	public String getDetail(){
		return results.get(DETAIL_INDEX);
	}
	
	public String getCode(){
		return results.get(CODE_INDEX);
	}
	public String getMessage(){
		return results.get(MESSAGE_INDEX);
	}	
	public String getBody(){
		return results.get(BODY_INDEX);
	}	
	public String getCustom(){
		return results.get(CUSTOM_INDEX);
	}	

}
