package com.talnoria.ahd.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import javax.net.ssl.SSLSocketFactory;

/**
 * Fetches an OAuth2 access token with the password grant. It keeps the inputs of the last call, so
 * a repeat call with the same values sends nothing and returns true. clientId and scope are
 * compared ignoring case, the other values exactly.
 */
public class OAuthTokenClient {
	private String password = "";
	private String username = "";
	private String clientId = "";
	private String clientSecret = "";
	private String scope = "";
	private String accessToken = "";
	private String refreshToken = "";
	private String expiresIn = "";
	private HttpResponseHolder response = null;
	private String tokenInfo = "";
	private String errorMessage = "";
	
	/**
	 * Empties every field and nulls the response, so no value from an earlier request carries over
	 * into a new one.
	 */
	private void clearState(){
		password = "";
		username = "";
		clientId = "";
		clientSecret = "";
		scope = "";
		accessToken = "";
		refreshToken = "";
		expiresIn = "";
		errorMessage = "";
		tokenInfo = "";
		response = null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Try to authorise this system based from a username and password. They must be the same values as what is used in the Resource Owner Credentials grant.
	 * If the client still has the same values then this is a no-op and true is returned.
	 * If the method returns false then it is possible that error message from getError will be useful information.
	 * @param clientId A string containing the trusted client's client ID.
	 * @param username A string containing the userid the requested token will be acting for.
	 * @param password A string containing the password a the OAuth2 end-point expects from the username/client id pair.
	 * @param scope A string containing the type of scope a valid token requires.
	 * @param clientSecret A string containing the secret key for this client.
	 * @return True if a valid token was retrieved. It can be found using getAccessToken.
	 */
	public boolean requestToken(String clientId, String username, String password, String scope, String clientSecret, SSLSocketFactory tlsSocketFactory){

		// requestSent stays false when any exception is caught below, which is how the code knows
		// response must not be read.
		boolean requestSent = false;
		boolean result = true;
		
		// Don't attempt a new token request if I already have one for the same input values
		if(!this.password.equals(password) ||
		   !this.username.equals(username)	||
		   !this.clientId.equalsIgnoreCase(clientId) ||
		   !this.clientSecret.equals(clientSecret) ||
		   !this.scope.equalsIgnoreCase(scope) ){
			
			// Otherwise clear the state and go again.
			clearState();

			this.scope = scope;

            // The inputs are stored before the request is sent, so they are the values the next
            // call compares against.
            try {
				this.password = password;
				this.username = username;
				this.clientId = clientId;
				this.scope = scope;
            	this.clientSecret = clientSecret;
        		
        		// The Basic header carries the Base64 of clientSecret alone; username, password
        		// and scope travel in the form body.
        		response = new HttpRequest(null, clientId, tlsSocketFactory)
        						.setMethod(HttpRequest.HttpMethod.POST)
    							.setHeader("Accept", "application/json")
								.setHeader("Content-Type", "application/x-www-form-urlencoded")
								.setHeader("Authorization", "Basic "+ new String(HttpUtil.base64Encode(clientSecret.getBytes())))
								.setUserAgent("Health@Home-mOXP")
								.executePost("grant_type=password&username="+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&scope="+URLEncoder.encode(scope, "UTF-8"));
        		requestSent = true;
        	}
        	catch (IllegalArgumentException iae) {
				errorMessage = "IllegalArguementException thrown: Message "+iae.getMessage();
				iae.printStackTrace();
        	}
        	catch (MalformedURLException mue) {
        		errorMessage = "MalformedUrlException thrown: Message "+mue.getMessage();
				mue.printStackTrace();
        	}
        	catch (IOException ioe) {
        		errorMessage = "IOException thrown: Message "+ioe.getMessage();
				ioe.printStackTrace();
        	}
            if(!requestSent){
            		result = false;
            }
            else{
        		// The holder reports 0 here when it could not read a status.
        		if (response.getResponseCode() == 200) {
        			String token = response.getBody();
                		// The body must name access_token, expires_in and a "token_type": key.
                		// Otherwise the call fails, and errorMessage stays empty after clearState.
                		if(token != null && !token.isEmpty() && token.contains("access_token") && token.contains("expires_in") && token.contains("\"token_type\":")){
                			// The JSON is read by splitting on commas and taking the text after
                			// the first colon of each pair; "refresh_token":"r1" gives r1 once the
                			// surrounding quotes are dropped.
                			String items[] = token.split("\\,");
        				String part = "";
        				for (int i=0 ; i<items.length ; i++) {
           					part = items[i];
           					String object = part.split("\\:")[1].trim();
           					if (i == items.length-1 && object.endsWith("}")){
           						object = object.substring(0, object.length()-1).trim();
           					}
           					if (object.charAt(0) == '"'){
           						object = object.substring(1, object.length()-1);
           					}
           					if(part.contains("access_token")){
           						accessToken = object;
           					}
           					else if(part.contains("refresh_token")){
            						refreshToken = object;
            					}
           					else if(part.contains("expires_in")){
           						expiresIn = object;
           					}
                				else if(part.contains("token_type") && !object.equalsIgnoreCase("Bearer")){
                					errorMessage = "Response to oAUTH token contained incorrect token type "+object+". Expected 'Bearer'";
                				}
           				}
        				tokenInfo = "Access Token: "+accessToken+" Refresh Token: "+refreshToken+" Expires in "+expiresIn+" seconds";
               		}
        			else{
        				result = false;
        			}
        		} else {
        			// A status other than 200 puts the status message and the response body into
        			// the error message.
        			errorMessage = "Response to oAUTH token request is "+ response.getMessage()+"\nMessage is "+response.getBody();
        			result = false;
        		}
            }
            // A failed request leaves no remembered inputs, so the same call asks again.
            if (!result) {
                this.clientId = "";
            }
		}
		return result;
	}

	/**
	 * If a token was required work then this should give some information on it.
	 * @return Details about the token if any was obtained.
	 */
	public String getTokenInfo() {
		return tokenInfo;
	}

	/**
	 * If an error occurred this property should explain it in more detail.
	 * @return Details about an error from a requestToken call.
	 */
	public String getError() {
		return errorMessage;
	}
}
