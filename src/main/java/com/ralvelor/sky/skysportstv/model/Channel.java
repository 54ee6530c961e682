/*
 * Holds one channel read from the service's JSON, plus the names of its now and next programmes
 * and a streaming flag, which stay null, null and false until other code sets them through the
 * setters.
 */
package com.ralvelor.sky.skysportstv.model;

import org.json.JSONObject;

/**
 * A channel of the service, with the names of its current and next programmes once the listings
 * are loaded.
 */
public class Channel {

	private int id;
	private String name;
	private Thumbnail thumbnail;
	private String nowProgram;
	private String nextProgram;
	private boolean allowedForStreaming = false;

	/**
	 * Reads "id", "name" and "thumbnail"/"androidImage" of a channel object of the service.
	 */
	public Channel(JSONObject json) {
		// A missing or non-numeric "id" gives 0, and a missing "name" leaves name null rather than
		// empty.
		id = json.optInt("id");
		name = json.optString("name", null);
		JSONObject thumb = json.optJSONObject("thumbnail");
		// Without a "thumbnail" object the channel has no Thumbnail; with one, it gets only the
		// "androidImage" path, which is null when that key is absent, and two zeros.
		if (thumb != null) {
			thumbnail = new Thumbnail(thumb.optString("androidImage", null), 0, 0);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Thumbnail thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getNowProgram() {
		return nowProgram;
	}

	public void setNowProgram(String nowProgram) {
		this.nowProgram = nowProgram;
	}

	public String getNextProgram() {
		return nextProgram;
	}

	public void setNextProgram(String nextProgram) {
		this.nextProgram = nextProgram;
	}

	public boolean isAllowedForStreaming() {
		return allowedForStreaming;
	}

	public void setAllowedForStreaming(boolean allowedForStreaming) {
		this.allowedForStreaming = allowedForStreaming;
	}

	@Override
	public String toString() {
		return "Channel [id=" + id + ", name=" + name + ", now=" + nowProgram + ", next=" + nextProgram + "]";
	}
}
