package com.ralvelor.sky.skysportstv.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Watches the system's HDMI plug broadcast and tells the listener whether an HDMI display is
 * plugged (1) or not (0).
 */
public class HDMIOutControl {

	private static final String TAG = "HDMIOutControl";

	public interface HDMIOutStateChangedListener {
		void onHDMIOutStateChanged(int status);
	}

	private Context context;
	private HDMIOutStateChangedListener listener;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0);
			Log.d(TAG, "HDMI plug state: " + state);
			if (listener != null) {
				listener.onHDMIOutStateChanged(state == 1 ? 1 : 0);
			}
		}
	};

	public HDMIOutControl(Context context) {
		this.context = context;
	}

	/**
	 * Registers for the HDMI plug broadcast; the sticky last state is delivered at once.
	 */
	public void startMonitoring(HDMIOutStateChangedListener listener) {
		stopMonitoring();
		this.listener = listener;
		context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
	}

	public void stopMonitoring() {
		if (listener != null) {
			listener = null;
			context.unregisterReceiver(receiver);
		}
	}
}
