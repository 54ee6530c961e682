package com.ralvelor.sky.skysportstv.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail {

	private String uri = null;
		
	/**
	 * width and height are accepted but not stored.
	 */
	public Thumbnail(String uri, int width, int height) {
		this.uri = uri;
	}

	/*
	 * Prefers "androiduri" over "uri" unless it is empty or the text "null".
	 */
	public Thumbnail(JSONObject jsonObj) 
			throws NumberFormatException, JSONException 
	{
		// Both keys are required, because getString throws JSONException when either one is
		// missing.
		String uri = jsonObj.getString("uri");
		String androiduri = jsonObj.getString("androiduri");
		if (androiduri.length() > 0 && 0 != androiduri.compareTo("null")) { 
			this.uri = androiduri;
		} else {
			this.uri = uri;
		}
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}	

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Thumbnail [uri=" + uri + "]";
	}

	
}
