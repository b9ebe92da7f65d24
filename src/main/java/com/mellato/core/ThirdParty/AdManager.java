/*
 * Builds a banner-ad request URL from a content title, distribution channel and banner size, then
 * pulls the ad's status, client id, click URL and image URL out of the XML reply by plain string
 * searches. getRequestURL copies the constructor values into the request fields and formats the
 * query. getBannerImageURL must run on a reply before getClickURL returns anything. Until then
 * getClickURL returns null.
 */
package com.mellato.core.ThirdParty;

import android.net.Uri;

public class AdManager {
	private String appName;
	private String contentName;
	private int width;
	private int height;
	private int portal;
	private int distChannel;
	private String cid;
	private String destinationURL;

	public AdManager(String contentTitle, int distributionChannel, int width, int height) {
		appName = contentTitle;
		this.width = width;
		this.height = height;
		distChannel = distributionChannel;
	}
	
	public String getClickURL() {
		return destinationURL;
	}

	/**
	 * Copies the stored title and channel into the request fields before building. The cid comes
	 * from getCID, which always gives "-1".
	 */
	public String getRequestURL() {
		contentName = appName;
		portal = distChannel;
		cid = getCID(contentName);

		return buildM2MRequest();
	}
	
	public String getBannerImageURL(String xml){
		String imageURL = "";
		String urlStartCode = "<tns:URL>";
		String urlEndCode = "</tns:URL>";
		String imageStartCode = "<tns:Image>";
		String imageEndCode = "</tns:Image>";
		String errorAttribute = "Error=";
		String clientIdAttribute = "Client Id=";
		
		// Skip the attribute name and its opening quote
		int currentPosition = xml.indexOf(errorAttribute) + errorAttribute.length() + 1;
		String errorPart = xml.substring(currentPosition);
		int errorEndIndex = errorPart.indexOf("\"");
		String statusCode = errorPart.substring(0, errorEndIndex);
		currentPosition = xml.indexOf(clientIdAttribute) + clientIdAttribute.length() + 1;
		String clientPart = xml.substring(currentPosition);
		int cidEndIndex = clientPart.indexOf("\"");
		String receivedCID = clientPart.substring(0, cidEndIndex);
		
		setCID(receivedCID);
		
		// A substring match, so any status containing "OK" or "House Ad" counts as a served ad.
		if(statusCode.indexOf("OK") != -1 || statusCode.indexOf("House Ad") != -1){
			int urlIndex = xml.indexOf(urlStartCode) + urlStartCode.length();
			int urlLastIndex = xml.indexOf(urlEndCode);
			destinationURL = xml.substring(urlIndex, urlLastIndex);
			
			int imageIndex = xml.indexOf(imageStartCode) + imageStartCode.length();
			int imageLastIndex = xml.indexOf(imageEndCode);
			imageURL = xml.substring(imageIndex, imageLastIndex);
			
			// Replace any occurrences of "amp;" with "" for Image URL
			while(imageURL.indexOf("amp;") != -1){
				// Each pass removes the first "amp;", so "a&amp;b" becomes "a&b".
				String beforeAmp = imageURL.substring(0, imageURL.indexOf("amp;"));
				String afterAmp = imageURL.substring(imageURL.indexOf("amp;")+4);
				imageURL = beforeAmp+afterAmp;
			}
			
			// Replace any occurrences of "amp;" with "" for Destination URL
			while(destinationURL.indexOf("amp;") != -1){
				String beforeAmp = destinationURL.substring(0, destinationURL.indexOf("amp;"));
				String afterAmp = destinationURL.substring(destinationURL.indexOf("amp;")+4);
				destinationURL = beforeAmp+afterAmp;
			}
		}
		
		// Returns "" when the status did not match. In that case destinationURL keeps whatever an
		// earlier reply set.
		return imageURL;
	}

	private String getCID(String cName) {
		return "-1";
	}

	private void setCID(String receivedCID) {
		// Currently a dummy function
	}

	private String buildM2MRequest() {
		String request = "http://m2m1.inner-active.com/simpleM2M/clientRequestAd?";
		// Percent-encodes the title so spaces and symbols stay valid in the query.
		request += "aid=" + Uri.encode(contentName);
		// The double 1.5 prints as "1.5", giving the parameter "v=Sm2m-1.5.3".
		request += "&v=S" + "m2m" + "-" + 1.5 + "." + 3;
		request += "&cid=" + cid;
		request += "&po=" + portal;
		request += "&h=" + height;
		request += "&w=" + width;

		return request;
	}
}
