package com.ralvelor.sky.skysportstv.model;

import android.text.format.DateUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One programme of a channel's listing. start is in epoch ms, duration in minutes; live is set by
 * the EPG update from the server's clock.
 */
public class Programme {

	private String id;
	private String name;
	private String description;
	private long start;
	private int duration;
	private Channel channel;
	private boolean live = false;

	/**
	 * Reads "id", "name", "description", "start" and "duration" of a listing entry.
	 */
	public Programme(JSONObject json, Channel channel) {
		id = json.optString("id");
		name = json.optString("name");
		description = json.optString("description");
		start = json.optLong("start");
		duration = json.optInt("duration");
		this.channel = channel;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getStart() {
		return start;
	}

	/**
	 * End of the programme in epoch ms.
	 */
	public long getEnd() {
		return start + duration * DateUtils.MINUTE_IN_MILLIS;
	}

	public int getDuration() {
		return duration;
	}

	public Channel getChannel() {
		return channel;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	/**
	 * Weekday name of the start, e.g. "Monday".
	 */
	public String getDay() {
		return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(start));
	}

	/**
	 * Start time as "HH:mm".
	 */
	public String getStartTime() {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(start));
	}

	@Override
	public String toString() {
		return name;
	}
}
