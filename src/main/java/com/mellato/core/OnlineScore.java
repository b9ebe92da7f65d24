/*
 * Runs the game's network requests on a background thread and reports each outcome through public
 * fields on a shared singleton. An entry point sets the request type and URL, clears ready and
 * starts a new Thread on this same object. For a score-server action, the parameters are
 * Base64-encoded into the URL path; otherwise a plain URL or an image URL is fetched. run then
 * fills responseString and lastErrorCode, writes 0 or 1 into the game's statusAfterWaitComplete
 * and sets ready last, so callers poll ready before reading results.
 */
package com.mellato.core;

import com.mellato.GameMain;
import com.mellato.core.Wrappers.TrantorImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class OnlineScore implements Runnable{
	/**
	 * Alphabet table built in the constructor: indices 0..63 map to 'A'-'Z', 'a'-'z', '0'-'9', '+'
	 * and '/'.
	 */
	private char[] base64Chars = new char[64];
	/**
	 * Reverse lookup indexed by character code, with -1 for characters outside the alphabet;
	 * decoding a character above 127 throws and yields an empty result.
	 */
	private byte[] base64Values = new byte[128];
	
	private static final String BASE_URL = "https://score-server.example/score/";
	
	public static final String PASSWORD_STAR_STUB = "*******";
	public static final String DEFAULT_USER_PROFILE_NAME = "DEFAULTUSER";
	public static final String DEFAULT_USER_PROFILE_PASSWORD = "DEFAULTUSER_PASSWORD";
	
	// central object
	private GameMain gameMainRef;
	
	// static variables
	private static OnlineScore onlineScoreRef;
	
	// no successfull autorization
	public boolean isPreAutorized = false;
	
	//is autorized
	public boolean isAutorized = false;
	
	// used in network operations to define data item which has been transfering
	// last userlogin and userPass
	public String userLogin = DEFAULT_USER_PROFILE_NAME;
	public String userPassword = DEFAULT_USER_PROFILE_PASSWORD;
	
	// data of last success registration or autorization 
	public String lastSuccessUserLogin = DEFAULT_USER_PROFILE_NAME;
	
	
	// action last id
	public static final int ACTION_NO_ACTION = -1;
	public static final int ACTION_LOGIN_USER = 0;
	public static final int ACTION_REGISTER_USER = 1;
	public static final int ACTION_GET_SCORES = 2;
	public static final int ACTION_UPLOAD_SCORES = 3;
	/**
	 * Set by doHTTPAction before the thread starts; run itself never reads them.
	 */
	public int lastActionId;
	public int lastActionParamId;
	
	// errors 
	public static final int ERROR_CANT_CONNECT_TO_SERVER = 0;
	public static final int ERROR_AUTH_WRONG_LOGIN = 1;
	public static final int ERROR_AUTH_WRONG_PASSWORD = 2;
	public static final int ERROR_AUTH_CANT_CREATE_ACCOUNT = 3;
	public static final int ERROR_AUTH_LOGIN_EXISTS = 4;	
	public static final int ERROR_SCORE_CANT_INSERT_NEW_ROW = 5;
	public static final int ERROR_LOCAL_EMPTY_LOGIN = 6;
	public static final int ERROR_LOCAL_EMPTY_PASSWORD = 7;
	public static final int ERROR_LOCAL_SHORT_LOGIN = 8;
	public static final int ERROR_LOCAL_SHORT_PASSWORD = 9;
	public static final int ERROR_NO_ERROR = -1;
	
	/**
	 * Holds ERROR_NO_ERROR after a successful run. A server reply of 'E' plus a digit stores that
	 * digit, so server codes share the numbering of the constants above.
	 */
	public int lastErrorCode;
	
	// request type
	public static final int REQUEST_TYPE_SCORE_API = 0;
	public static final int REQUEST_TYPE_FREE_REQUEST = 1;
	public static final int REQUEST_TYPE_GET_HTTP_IMAGE = 2;
	public int currentRequestType;
	
	// control execution status
	public boolean ready;
	
	// response
	public String responseString;
	
	// (in case of REQUEST_TYPE_GET_HTTP_IMAGE request) 
	public TrantorImage imageHTTP;
	
	
	// url of the current request
	private String requestURL;
	
	/**
	 * Private so that getInstance is the only way to obtain one; caches the game object and builds
	 * both Base64 tables.
	 */
	private OnlineScore(){ 
		gameMainRef = GameMain.getInstance();
		
		 char c = 0;
         int i = 0;
	     for (c = 'A'; c <= 'Z'; c++) base64Chars[i++] = c;
	     for (c = 'a'; c <= 'z'; c++) base64Chars[i++] = c;
	     for (c = '0'; c <= '9'; c++) base64Chars[i++] = c;
	     base64Chars[i++] = '+'; base64Chars[i++] = '/';

	     for(i=0; i<base64Values.length; i++) base64Values[i]=-1;
	     // Example: base64Chars[26] is 'a', so base64Values[97] becomes 26.
	     for(i=0; i<64; i++) base64Values[base64Chars[i]]=(byte)i;
	}
	
	public static OnlineScore getInstance(){
		if (onlineScoreRef == null){
			onlineScoreRef = new OnlineScore();
		}
		return onlineScoreRef;
	}
	
	/**
	 * The next getInstance builds a fresh object with the default login fields; a request thread
	 * already running keeps the old one.
	 */
	public static void killInstance(){
		onlineScoreRef = null;
	}
	
	/**
	 * Builds 'a=<action>&uid=<login>&pwd=<password>&<extra>' and appends its Base64 form to the
	 * server URL, which the system property score.server.url can override. ACTION_NO_ACTION only
	 * sets the request type and returns, with no thread and ready unchanged.
	 */
	public void doHTTPAction(int actionId, int paramId, final String methodParametersString){
		// start a new request //
		currentRequestType = REQUEST_TYPE_SCORE_API;
		
		// no action 
		if (actionId == ACTION_NO_ACTION){
			return;
		}
		
		lastActionId = actionId;
		lastActionParamId = paramId;
		
		// generate parameters 
		final String methodParamString = "a=" + actionId + "&uid=" + userLogin + "&pwd=" + userPassword + "&" + methodParametersString;
		
		responseString = "";	
		requestURL = System.getProperty("score.server.url", BASE_URL) + base64encode(methodParamString);
	
		// create new thread and start
		Thread myThread = new Thread(this);
		// Cleared before start so a poller never sees the true left by the previous request.
		ready = false;
		myThread.start();
	}
	
	/**
	 * Fetches the URL as given, with no encoding or credential checks; success means a non-empty
	 * body in responseString.
	 */
	public void doHTTPREquest(final String requestString){
		currentRequestType = REQUEST_TYPE_FREE_REQUEST;
		requestURL = requestString;		
		responseString = "";	

		// create new thread and start
		Thread myThread = new Thread(this);
		ready = false;
		myThread.start();
	}
	
	//download HTTP image
	public void getHTTPImage(final String requestString){
		// Cleared first so a failed download leaves null rather than the previous picture.
		imageHTTP = null;
		currentRequestType = REQUEST_TYPE_GET_HTTP_IMAGE;
		requestURL = requestString;	
		
		// create new thread and start
		Thread myThread = new Thread(this);
		ready = false;
		myThread.start();
	}
	
	
	/**
	 * Runs for every request type. Score actions first validate the stored credentials locally and
	 * skip the network if they fail; otherwise the Base64 reply is decoded, where 'OK' means
	 * success, 'E' plus a digit is a server error, and anything else counts as a connection
	 * failure.
	 */
	public void run(){
		lastErrorCode = ERROR_NO_ERROR;
		
		if (currentRequestType == REQUEST_TYPE_SCORE_API){
			// Check order decides which error wins. A 3-character login with the default password
			// reports ERROR_LOCAL_EMPTY_PASSWORD, because the length checks come last.
			if ((userLogin == null) || (userLogin.length() == 0) || (userLogin.equals(DEFAULT_USER_PROFILE_NAME))){
				lastErrorCode = ERROR_LOCAL_EMPTY_LOGIN; 
			}else if ((userPassword == null) || (userPassword.length() == 0)  || (userPassword.equals(DEFAULT_USER_PROFILE_NAME)) || (userPassword.equals(DEFAULT_USER_PROFILE_PASSWORD))){
				lastErrorCode = ERROR_LOCAL_EMPTY_PASSWORD;
			}else if (userLogin.length() < 4){
				lastErrorCode = ERROR_LOCAL_SHORT_LOGIN;
			}else if (userPassword.length() < 4){
				lastErrorCode = ERROR_LOCAL_SHORT_PASSWORD;
			}else {
				responseString = getViaHttpConnection(requestURL);
				
				responseString = base64decode(responseString);				
				
				// A network failure returns "", which decodes to "" and lands in the else branch.
				// A reply of 'E4' gives lastErrorCode 4, ERROR_AUTH_LOGIN_EXISTS.
				if (responseString.length() > 0){
					if ((responseString.charAt(0) == 'O') && (responseString.charAt(1) == 'K')){
						// request succeeded
						gameMainRef.statusAfterWaitComplete = 0;
					}else if (responseString.charAt(0) == 'E'){
						// error code sent by the server
						lastErrorCode = responseString.charAt(1)-48; // 48 - '0'
					}else {
						// probably wrong translation base64decode
						lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
					}
				}else {
					// the response is empty
					lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
				}
			}
		}else if (currentRequestType == REQUEST_TYPE_FREE_REQUEST){
			responseString = getViaHttpConnection(requestURL);
			
			if (responseString.length() > 0){
				// request succeeded
				gameMainRef.statusAfterWaitComplete = 0;
			}else {
				lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
			}
		}else if (currentRequestType == REQUEST_TYPE_GET_HTTP_IMAGE){
			// For images, getViaHttpConnection returns "OK" once imageHTTP is built, or "" if
			// image creation fails.
			responseString = getViaHttpConnection(requestURL);
			
			if (responseString.length() > 0){
				// request succeeded
				gameMainRef.statusAfterWaitComplete = 0;
			}else {
				lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
			}
		}
		
		// Any local or remote error overrides the status to 1; the success paths above set 0.
		if (lastErrorCode != ERROR_NO_ERROR){
			// request failed
			gameMainRef.statusAfterWaitComplete = 1;
		}
		
		// Set after every result field, so a poller that sees true can read them.
		ready = true;
	}
	
	// prepare connection and get inputstream
	private String getViaHttpConnection(String address) {
		InputStream inputStream = null;
		// Reads the whole body into memory in 4096-byte chunks. Any exception sets
		// ERROR_CANT_CONNECT_TO_SERVER and returns "", which every caller treats as failure.
		try {
			URL url = new URL(address) ;
			URLConnection connection = url.openConnection() ;		
			connection.connect() ;
			inputStream = new BufferedInputStream(url.openStream()) ;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[4096];
			byte[] data =null;
			while ((read = inputStream.read(buffer)) > 0) {
	           baos.write(buffer, 0, read);
	        }
		    data = baos.toByteArray();
		    baos.close();
			inputStream.close();
			
			if (currentRequestType == REQUEST_TYPE_GET_HTTP_IMAGE && data != null){
				try {
					imageHTTP = TrantorImage.createImage(data,0,data.length);
					// Images narrower than half the screen width are doubled in both directions.
					// On a 480-pixel screen, a 200-pixel image becomes 400 wide, while a 240-pixel
					// one stays as is.
					if (imageHTTP.getWidth() < gameMainRef.deviceScreenWidth/2){
						imageHTTP.scaleImage(2f, 2f);
					}
					return "OK";
				}catch(Exception e){
					data = null;
					imageHTTP = null;
					return "";
				}
			}
			
			if (data != null && data.length > 0){
				// Bytes are turned into text with the platform default charset.
				return new String(data);
			}else {
				return "";
			}
		}catch(Exception e){
			lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER ;
			try { if (inputStream != null) inputStream.close(); } catch (Exception closeError) {}
			return "";
		}
	}
	
	/**
	 * Turns each group of three chars into four alphabet chars, padding the last group with '='.
	 * Each char keeps only its low 8 bits. Example: "a=2" encodes to "YT0y".
	 */
	public String base64encode(String stringToEncode){
		  String outString = "";
		  try{
		      char[] in = stringToEncode.toCharArray();
		      int iLen = in.length;
		      // For two input chars, oDataLen = (8+2)/3 = 3 and oLen = 4, so the fourth output
		      // char becomes '='.
		      int oDataLen = (iLen*4+2)/3;       // output length without padding
		      int oLen = ((iLen+2)/3)*4;         // output length including padding
		      char[] out = new char[oLen];
		      int ip = 0;
		      int op = 0;
		      while (ip < iLen) {
		          int i0 = in[ip++] & 0xff;
		          int i1 = ip < iLen ? in[ip++] & 0xff : 0;
		          int i2 = ip < iLen ? in[ip++] & 0xff : 0;
		          int o0 = i0 >>> 2;
		          int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
		          int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
		          int o3 = i2 & 0x3f;
		          out[op++] = base64Chars[o0];
		          out[op++] = base64Chars[o1];
		          // Padding is decided by the output position against oDataLen, not by how many
		          // input chars remained.
		          out[op] = op < oDataLen ? base64Chars[o2] : '=';
		          op++;
		          out[op] = op < oDataLen ? base64Chars[o3] : '=';
		          op++;
		      }
		      for(int i=0; i<out.length; i++){
		    	  outString += String.valueOf(out[i]);
		      }
		  }catch(Exception e){}
		  return outString;
	}


	/**
	 * Strips trailing '=', then rebuilds up to three bytes from each four chars, writing no more
	 * than oLen = iLen*3/4. Example: "T0s=" trims to 3 chars, so oLen = 2 and the result is "OK".
	 */
	public String base64decode(String stringToDecode){
		  String outString = "";
		  try{
			      char[] in = stringToDecode.toCharArray();
			      int iLen = in.length;
			      while (iLen > 0 && in[iLen-1] == '=') {
			            iLen--;
			      }
			      int oLen = (iLen*3) / 4;
			      byte[] out = new byte[oLen];
			      int ip = 0;
			      int op = 0;
			      while (ip < iLen) {
				            int i0 = in[ip++];
				            int i1 = in[ip++];
				            // A missing third or fourth char counts as 'A', value 0, so a final
				            // partial group decodes without padding.
				            int i2 = ip < iLen ? in[ip++] : 'A';
				            int i3 = ip < iLen ? in[ip++] : 'A';
				            int b0 = base64Values[i0];
				            int b1 = base64Values[i1];
				            int b2 = base64Values[i2];
				            int b3 = base64Values[i3];
				            int o0 = ( b0 <<2) | (b1>>>4);
				            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
				            int o2 = ((b2 & 3)<<6) | b3;
				            out[op++] = (byte)o0;
				            if (op<oLen) out[op++] = (byte)o1;
				            if (op<oLen) out[op++] = (byte)o2;
				      }
				      outString = new String(out);
		  }catch(Exception e){}
		  return outString;
	}

}
