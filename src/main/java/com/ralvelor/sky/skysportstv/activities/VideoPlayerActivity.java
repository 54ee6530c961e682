/*
 * Plays a channel's stream in a player held by the application object, and runs this screen's
 * overlay controls, volume bar and display mode around it. The lifecycle drives the flow: onCreate
 * wires the views and receivers, then onResume starts HDMI monitoring and calls
 * checkExternalDisplay. That method either blocks playback with a dialog or calls initMediaPlayer,
 * which surfaceCreated also calls. initMediaPlayer attaches the listeners and the surface and
 * calls prepareAsync once per isPrepared cycle. onPrepared then starts playback, and
 * stopMediaPlayer resets the player and clears isPrepared. The shared flags cookiesExpired and
 * externalDisplayOn gate playbackAllowed, and overlayHandler runs hideOverlayTask to fade the
 * controls 5 seconds after the last interaction.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.analytics.Omniture;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.util.HDMIOutControl;
import com.telvanex.voplayer.VOPlayer;
import com.telvanex.voplayer.VOSurfaceView;

/**
 * VideoPlayerActivity is responsible for the configuration of the player, and
 * displaying/controlling the video stream within that player.
 * 
 */
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Animation.AnimationListener,
        SurfaceHolder.Callback, VOPlayer.OnInfoListener, VOPlayer.OnErrorListener, VOPlayer.OnPreparedListener, VOPlayer.OnBufferingUpdateListener,
        HDMIOutControl.HDMIOutStateChangedListener {

    private final static String TAG = "VideoPlayerActivity";
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog; both dialogs are non-cancelable
     * and finish the activity when OK is pressed.
     */
    private final static int DIALOG_DEFAULT_ERROR = 1;
    private final static int DIALOG_NETWORK_ERROR = 2;

    private RelativeLayout topLayer;
    private LinearLayout controlsLayer;
    private TextView bufferingTxt;
    private ProgressBar loadingBar;
    private ImageButton playPauseBtn;
    private ImageButton restartBtn; // Only visible in the background when
                                    // SSTV_IS_ANY_COOKIE_EXPIRED callback is
                                    // received from LVMediaPlayer
    private ImageButton expandBtn;
    /**
     * Full-area view whose clicks go through onClick to toggleUI, showing or hiding the overlay.
     */
    private View touchLayer;
    /**
     * Mirrors the music stream volume. Its max is set to the stream's max in onCreate, and user
     * drags write back through onProgressChanged.
     */
    private SeekBar volumeSeek;

    /**
     * Handed to the player in initMediaPlayer; its holder callback calls initMediaPlayer again
     * once the surface exists.
     */
    private VOSurfaceView videoSurface;

    /**
     * Shared fade animations. onAnimationEnd reads controlsLayer's visibility to decide whether a
     * fade hid or showed the overlay, so both layers are always animated together.
     */
    private Animation fadeOutAnim;
    private Animation fadeInAnim;

    private Channel channel;

    /**
     * Main-thread handler for hideOverlayTask; resetHideOverlayTask removes any pending run before
     * posting, so it leaves only one pending run.
     */
    private Handler overlayHandler;

    /**
     * Set once prepareAsync has been called and cleared only by stopMediaPlayer, so repeated
     * initMediaPlayer calls (resume, surface creation, unlock, HDMI change) don't prepare the
     * player twice.
     */
    private boolean isPrepared = false;

    /**
     * Last mode accepted by changeDisplayMode; initMediaPlayer reapplies it so the choice survives
     * player resets.
     */
    private VideoDisplay displayMode = VideoDisplay.FULLSCREEN_FIT;

    /**
     * changeDisplayMode maps FIT, STRETCHED and CROPPED to player values 0, 1 and 2, and cycles
     * through them in that order when no mode is given.
     */
    private enum VideoDisplay {
        FULLSCREEN_FIT, FULLSCREEN_STRETCHED, FULLSCREEN_CROPPED
    }

    /**
     * Result of getNetworkType; only NO_NETWORK changes behaviour, by stopping initMediaPlayer and
     * showing the network dialog.
     */
    private enum NetworkType {
        NETWORK_WIFI, NETWORK_MOBILE, NO_NETWORK
    };

    private AudioManager audioManager;

    /**
     * The hardware volume keys and the on-screen seek bar both act on the music stream, so they
     * always move the same volume.
     */
    private final int VOLUME_TYPE = AudioManager.STREAM_MUSIC;

    /** Defines if the User is present or not */
    private boolean userPresent = true;
    /**
     * Set from the player after network info events 4001/4002 and by onCookiesExpired, and cleared
     * by a successful channel setup event. While it is true, playbackAllowed refuses playback and
     * toggleUI ignores taps.
     */
    private boolean cookiesExpired = false;

    /** Flag indicating wether HDMI connection is detected */
    private boolean externalDisplayOn = false;
    /** Dialog box displayed when external display is detected */
    private Dialog externalDisplayDetectedDialog;
    /** HDMI detector **/
    private HDMIOutControl hdmiOutController = null;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_player_layout);

        // Get the channel ID from intent
        if (getIntent().getExtras() != null) {
            // The extra is cast to Integer, so it must have been stored as an int. With no extras,
            // channel keeps its default null.
            channel = getChannelById((Integer) getIntent().getExtras().get("channelId"));
        }
        // Get references to all the layers
        touchLayer = findViewById(R.id.touch_layer);
        topLayer = (RelativeLayout) findViewById(R.id.top_bar);
        controlsLayer = (LinearLayout) findViewById(R.id.controls);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        bufferingTxt = (TextView) findViewById(R.id.buffering);
        // The restart button is the view with id play_btn, which onClick routes to startChannel.
        restartBtn = (ImageButton) findViewById(R.id.play_btn);
        expandBtn = (ImageButton) findViewById(R.id.expand_btn);
        playPauseBtn = (ImageButton) findViewById(R.id.play_pause_btn);
        volumeSeek = (SeekBar) findViewById(R.id.volume);
        volumeSeek.setOnSeekBarChangeListener(this);

        // add some click listeners
        touchLayer.setOnClickListener(this);
        playPauseBtn.setOnClickListener(this);
        expandBtn.setOnClickListener(this);

        restartBtn.setOnClickListener(this);

        // Load animations for later
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // Fill-after keeps the layers transparent once fade-out ends, until onAnimationEnd
        // switches their visibility.
        fadeOutAnim.setFillAfter(true);
        // Both fades report back so onAnimationEnd can flip the visibility and input state of the
        // controls.
        fadeOutAnim.setAnimationListener(this);
        fadeInAnim.setAnimationListener(this);

        // Set the volume control to be used for the audio stream
        setVolumeControlStream(VOLUME_TYPE);

        // retrieve the AudioManager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // essentially this adjusts the sound volume of device itself
        volumeSeek.setMax(audioManager.getStreamMaxVolume(VOLUME_TYPE));
        // The bar starts at the current system volume so it matches what the volume keys will
        // change.
        volumeSeek.setProgress(audioManager.getStreamVolume(VOLUME_TYPE));
        Log.d(TAG, "onCreate- Initialising volume to: + " + audioManager.getStreamVolume(VOLUME_TYPE));

        videoSurface = (VOSurfaceView) findViewById(R.id.lv_video_surface);
        // With this callback registered, surfaceCreated calls initMediaPlayer once the surface
        // exists, which can happen after onResume has already tried.
        videoSurface.getHolder().addCallback(this);

        overlayHandler = new Handler();

        // Player was just opened so show the loading progress bar on top
        controlsLayer.setVisibility(View.VISIBLE);
        topLayer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        // register screen off / on listener
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off is tracked for the whole activity lifetime: registered here and
        // unregistered in onDestroy, unlike intentReceiver, which follows onResume/onPause.
        registerReceiver(persistentIntentReceiver, filter, null, null);

        /**
         * Create the external display (HDMI monitoring) objects required for
         * OnCreate
         */
        hdmiOutController = new HDMIOutControl(getApplicationContext());
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // userPresent is true while the activity is started and false after onStop; the broadcast
        // receivers also update it in between.
        userPresent = true;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // register for events
        application.registerOnSSTVEventListener(this);

        // register user present / phone state listener
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Registered for each resume and unregistered in onPause, so unlock and call-state
        // broadcasts are handled only while the activity is in the foreground.
        registerReceiver(intentReceiver, filter, null, null);

        // Monitoring reports changes through onHDMIOutStateChanged; the explicit check afterwards
        // decides on playback right away, using the last known HDMI flag.
        hdmiOutController.startMonitoring(this);
        checkExternalDisplay();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // onPause tears down what onResume set up: the pending hide, the receiver, the player, the
        // event listener, HDMI monitoring and the HDMI dialog.
        overlayHandler.removeCallbacks(hideOverlayTask); // ensure we dont do
                                                         // any unwanted UI
                                                         // operations
        unregisterReceiver(intentReceiver);
        // no hassle, just remove all circumstantial dialogs (loading dialog)
        try {
            // dismissDialog throws if that id was never shown through showDialog, so the exception
            // is deliberately ignored.
            dismissDialog(27);
        } catch (Exception e) {
        }
        // Resetting here means every resume starts from an unprepared player, with isPrepared
        // false.
        stopMediaPlayer();
        application.unregisterOnSSTVEventListener(this);
        hdmiOutController.stopMonitoring();
        // Dismissed directly because this dialog is cached in a field and reused by onCreateDialog
        // for id 19.
        if (externalDisplayDetectedDialog != null) {
            externalDisplayDetectedDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        userPresent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set the global channel to null (for notifications)
        application.setRequestedChannel(null);
        // Matches the registration in onCreate; unregisterReceiver throws if the receiver isn't
        // registered.
        unregisterReceiver(persistentIntentReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so the seek bar can follow the stream's actual new level and
        // the overlay can be shown; all other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                audioManager.adjustStreamVolume(VOLUME_TYPE, AudioManager.ADJUST_RAISE, 0);
                // Reading the volume back keeps the bar in step with the system's clamped value,
                // e.g. pressing up at maximum leaves both the stream and the bar at maximum.
                volumeSeek.setProgress(audioManager.getStreamVolume(VOLUME_TYPE));

                // Fades in only when hidden, because onAnimationEnd treats an animation that ends
                // on a visible controlsLayer as a hide.
                if (controlsLayer.getVisibility() == View.INVISIBLE) {
                    controlsLayer.startAnimation(fadeInAnim);
                    topLayer.startAnimation(fadeInAnim);
                }
                resetHideOverlayTask();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                audioManager.adjustStreamVolume(VOLUME_TYPE, AudioManager.ADJUST_LOWER, 0);

                volumeSeek.setProgress(audioManager.getStreamVolume(VOLUME_TYPE));

                if (controlsLayer.getVisibility() == View.INVISIBLE) {
                    controlsLayer.startAnimation(fadeInAnim);
                    topLayer.startAnimation(fadeInAnim);
                }
                resetHideOverlayTask();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restarts the 5000 ms countdown: with the old run removed, each interaction gives the overlay
     * a fresh 5 seconds before hideOverlayTask fades it.
     */
    private void resetHideOverlayTask() {
        overlayHandler.removeCallbacks(hideOverlayTask);
        overlayHandler.postDelayed(hideOverlayTask, 5000);
    }

    /** Initialize the media player and setup connection with remote */
    private void initMediaPlayer() {

        // The guards run in order: surface, playbackAllowed, then player existence. Each failure
        // returns before any UI or player change.
        Log.i(TAG, "initMediaPlayer");

        // Cannot play if there is no SurfaceHolder
        if (videoSurface == null) {
            Log.e(TAG, "initMediaPlayer - surface view is null");
            return;
        }

        if (false == playbackAllowed()) {
            Log.e(TAG, "initMediaPlayer - playback is currently forbidden");
            return;
        }

        if (application.getMediaPlayer() == null) {
            Log.e(TAG, "initMediaPlayer - media player has not been created");
            return;
        }

        Log.d(TAG, "initMediaPlayer - media player is already created");

        try {
            // Native setup runs only if the player isn't instantiated yet. An already playing
            // player ends the method so the listeners and preparation aren't applied twice.
            // Exceptions here are printed and setup carries on.
            if (false == application.getMediaPlayer().isMediaPlayerInstanciated()) {
                application.getMediaPlayer().doNativeSetup();
            } else {
                if (true == application.getMediaPlayer().isPlaying()) {
                    Log.w(TAG, "initMediaPlayer - media player is already playing");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Non-null SurfaceHolder could only be assigned once, so just assign it
        // to VOPLayer
        controlsLayer.setVisibility(View.VISIBLE);
        topLayer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        // Listeners are reattached on each call so this activity gets the info, error, prepared
        // and buffering callbacks from the application's shared player.
        application.getMediaPlayer().setOnInfoListener(this);
        application.getMediaPlayer().setOnErrorListener(this);
        application.getMediaPlayer().setOnPreparedListener(this);
        application.getMediaPlayer().setOnBufferingUpdateListener(this);
        application.getMediaPlayer().setUserAgent("BSKYB Sports TV works");
        application.getMediaPlayer().setScreenOnWhilePlaying(true);

        Log.v(TAG, "initMediaPlayer - sending video view to mediaplayer");
        // The surface is handed to the player before the network check and before prepareAsync.
        application.getMediaPlayer().setVideoView(videoSurface);

        // Check for network. Show an error dialog if none is available.
        if (getNetworkType() == NetworkType.NO_NETWORK) {
            // On failure the network dialog is shown, and its OK finishes the activity. isPrepared
            // and the play/pause button are left as they were.
            Log.e(TAG, "initMediaPlayer - No network available");
            showDialog(DIALOG_NETWORK_ERROR);
            return;
        }

        // Ensure that chosen display mode is enforced by the player
        changeDisplayMode(displayMode);

        // prepareAsync runs at most once until stopMediaPlayer clears isPrepared. The flag is set
        // only after the call returns, so a throw leaves it false and a later call retries.
        // Playback itself starts in onPrepared.
        try {
            // now call prepareAsync
            if (false == isPrepared) {
                Log.i(TAG, "***** Is not prepared yet, call prepareAsync");
                application.getMediaPlayer().forceMultithreadDecoding(false);
                application.getMediaPlayer().prepareAsync();
                isPrepared = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "initMediaPlayer - PrepareAsync failed: " + e.getMessage());
        }

        // Reached only when no earlier check returned. It re-enables the button that
        // togglePlayPause disabled, including when preparation was skipped because it had already
        // begun.
        if (playPauseBtn.isEnabled() == false) // now we can safely enable and
                                               // make clickable the
                                               // play/pause button that was
                                               // disabled before
            playPauseBtn.setEnabled(true);
    }

    /**
     * This is where playback is allowed or blocked by an external display. With one attached, it
     * shows dialog 19 and stops the player; otherwise it drops that dialog and tries
     * initMediaPlayer. It is called from onResume, the unlock broadcast and HDMI state changes.
     */
    private void checkExternalDisplay() {

        Log.i(TAG, "Check external display");

        if (externalDisplayOn) {
            Log.w(TAG, "External display detected!");
            // Show a dialog box to notify that external display is forbidden
            // during playback
            showDialog(19);
            stopMediaPlayer();
        } else {
            // Remove the dialog if it's displayed
            try {
                dismissDialog(19);
            } catch (Exception e) {
            }

            // Now can play the content
            initMediaPlayer();
        }
    }

    /** Reset the mediaplayer. */
    private void stopMediaPlayer() {

        Log.i(TAG, "stopMediaPlayer");

        // Cleared first so the next initMediaPlayer calls prepareAsync again after the reset.
        isPrepared = false;

        // we're FINISHING video, not pausing it
        // so remove the loading dialog
        try {
            dismissDialog(27);
        } catch (Exception e) {
        }

        // The reset happens only if the application holds a player; either way the button switches
        // to play and the stop is tracked.
        if (application.getMediaPlayer() != null) {
            application.getMediaPlayer().reset();
        }

        playPauseBtn.setImageResource(R.drawable.btn_play);

        // Tell Omniture that playback has ended
        try {
            // The tracking name is the channel name, "/", then the first programme listed for the
            // channel id; e.g. channel "X" whose first entry is "P" gives "X/P". An empty listing
            // throws IndexOutOfBoundsException, which skips tracking.
            String channelname = channel.getName() + "/"
                    + String.valueOf(programmeListings.get(Integer.valueOf(channel.getId())).get(0));
            Omniture.getInstance(getApplication()).trackMediaStop(channelname);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id: expand cycles the display mode, restart requests the channel
        // again, play/pause toggles playback, and the touch layer toggles the overlay.
        switch (v.getId()) {
        case R.id.expand_btn:
            Log.v(TAG, "onClick : expand_btn");
            resetHideOverlayTask();
            changeDisplayMode(null);
            break;
        case R.id.play_btn:
            Log.v(TAG, "onClick : play_btn");
            restartBtn.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            // A successful channel setup event (5000) in onSSTVEvent is what clears cookiesExpired
            // and calls initMediaPlayer again.
            startChannel(channel, false);
            break;
        case R.id.play_pause_btn:
            Log.v(TAG, "onClick : play_pause_btn");
            togglePlayPause();
            break;
        case R.id.touch_layer:
            Log.v(TAG, "onClick : touch_layer");
            toggleUI();
            break;
        }
    }

    /**
     * The play path disables the button and calls initMediaPlayer, which re-enables it once past
     * its checks; onPrepared enables it too. The stop path clears the loading indicators and
     * resets the player. Any exception, including one from isPlaying, is logged, and the hide
     * timer restarts either way.
     */
    private void togglePlayPause() {
        try {
            if (application.getMediaPlayer().isPlaying() == false) {
                playPauseBtn.setImageResource(R.drawable.btn_pause);

                // disable the play/pause button to prevent user to click if
                // several times
                playPauseBtn.setEnabled(false);

                initMediaPlayer();
            } else {
                playPauseBtn.setImageResource(R.drawable.btn_play);
                loadingBar.setVisibility(View.GONE);
                bufferingTxt.setText("");

                stopMediaPlayer();
            }
        } catch (Exception e) {
            Log.e(TAG, "togglePlayPause - LVMediaPLayer.isMediaPlayerInstanciated failed");
        }
        resetHideOverlayTask();
    }

    /**
     * Tries to change the current display mode of the SurfaceView. Changes to a
     * new mode if specified, otherwise switch to next mode in the default
     * sequence: FULLSCREEN_FIT -> FULLSCREEN_STRETCHED -> FULLSCREEN_CROPPED
     * -> FULLSCREEN_FIT ...
     * 
     * @param newMode
     *            the new VideoDisplay mode, or null for the next one in sequence
     * @return true if the mode has changed successfully
     */
    private boolean changeDisplayMode(VideoDisplay newMode) {

        Log.d(TAG, "changeDisplayMode - new mode: " + newMode);

        int mode; // player display mode value corresponding to newMode

        // Nothing changes and false is returned unless the player reports it is instantiated,
        // including when that check throws.
        try {
            if (!application.getMediaPlayer().isMediaPlayerInstanciated()) {
                Log.w(TAG, "changeDisplayMode - no media player, cannot change display mode");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "changeDisplayMode - LVMediaPlayer.isMediaPlayerInstanciated() failed");
            return false;
        }

        // Example: with displayMode FULLSCREEN_STRETCHED and null passed in, newMode becomes
        // FULLSCREEN_CROPPED and the player is sent 2.
        if (newMode == null) { // newMode = null means switch to the next mode
                               // in sequence
            switch (displayMode) {
            case FULLSCREEN_FIT:
                newMode = VideoDisplay.FULLSCREEN_STRETCHED;
                break;
            case FULLSCREEN_STRETCHED:
                newMode = VideoDisplay.FULLSCREEN_CROPPED;
                break;
            case FULLSCREEN_CROPPED:
                newMode = VideoDisplay.FULLSCREEN_FIT;
                break;
            default:
                Log.e(TAG, "changeDisplayMode - unexpected video display mode : " + displayMode);
                return false;
            }
        }

        switch (newMode) {
        case FULLSCREEN_FIT:
            mode = 0;
            break;
        case FULLSCREEN_STRETCHED:
            mode = 1;
            break;
        case FULLSCREEN_CROPPED:
            mode = 2;
            break;
        default:
            Log.e(TAG, "changeDisplayMode - unexpected video display mode : " + newMode);
            return false;
        }

        // displayMode is updated only after the value has been passed to the player, so it always
        // holds the last mode actually sent.
        application.getMediaPlayer().changeDisplayMode(mode);
        displayMode = newMode;

        return true;
    }

    /**
     * Broadcast receiver to determine if User is present
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "intentReceiver$onReceive" + intent.getAction());
            String action = intent.getAction();

            // An unlock sets the user present and re-runs checkExternalDisplay, which restarts
            // playback unless an external display is on.
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                Log.d(TAG, "ACTION_USER_PRESENT");
                userPresent = true;
                checkExternalDisplay();

            }
            // if During a phone call, set as present
            else if (action.equals((TelephonyManager.ACTION_PHONE_STATE_CHANGED))) {
                String stateStr = intent.getStringExtra("state");
                Log.d(TAG, "PhoneStateReceiver**Call State=" + stateStr);
                // Only the idle call state marks the user present; other states leave the flag
                // unchanged.
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    Log.d(TAG, "PhoneStateReceiver**Idle");
                    userPresent = true;
                }
            }
        }
    };

    /**
     * Broadcast receiver to determine if screen is off
     */
    private final BroadcastReceiver persistentIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These broadcasts only update userPresent and never start or stop playback
            // themselves.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG, "ACTION_SCREEN_OFF");
                userPresent = false;

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "ACTION_SCREEN_ON");
                userPresent = true;
            }
        }
    };

    /**
     * Are we allowed to play the stream, checks the current state of the
     * device.
     */
    private boolean playbackAllowed() {

        Log.d(TAG, "playbackAllowed - userPresent:" + userPresent + " cookiesExpired:" + cookiesExpired + " Constants.externalDisplayOn:"
                + externalDisplayOn + " CancelPlayer = " + application.isCancelPlayer());

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        km.inKeyguardRestrictedInputMode();

        /**
         * These all need to be valid in order for playback to start.
         */
        if (cookiesExpired || externalDisplayOn)
            return false;

        return true;
    }

    /**
     * Show or hide the video play screen overlays.
     */
    private void toggleUI() {
        // Taps do nothing while cookies are expired, because onCookiesExpired hides the layers and
        // leaves the restart button as the only control. Only the fade-in path restarts the hide
        // timer.
        if (!cookiesExpired) {
            if (controlsLayer.getVisibility() == View.VISIBLE) {
                controlsLayer.startAnimation(fadeOutAnim);
                topLayer.startAnimation(fadeOutAnim);
            } else {
                controlsLayer.startAnimation(fadeInAnim);
                topLayer.startAnimation(fadeInAnim);
                resetHideOverlayTask();
            }
        }
    }

    /**
     * Posted by resetHideOverlayTask. It fades out whichever layer is still visible; the
     * fade-out's end handler then hides both layers and removes any further pending run.
     */
    protected Runnable hideOverlayTask = new Runnable() {

        public void run() {

            Log.v(TAG, "Running mOverlayTask");

            if (controlsLayer.getVisibility() == View.VISIBLE) {
                controlsLayer.startAnimation(fadeOutAnim);
            }

            if (topLayer.getVisibility() == View.VISIBLE) {
                topLayer.startAnimation(fadeOutAnim);
            }
        }
    };

    @Override
    public void onAnimationEnd(Animation animation) {
        // One handler serves both fades, so the direction comes from controlsLayer. Visible means
        // a fade-out has ended, so both layers go invisible and their controls stop taking input.
        // Otherwise a fade-in has ended, and both layers and their controls are restored.
        if (controlsLayer.getVisibility() == View.VISIBLE) {
            controlsLayer.setVisibility(View.INVISIBLE);
            topLayer.setVisibility(View.INVISIBLE);
            expandBtn.setClickable(false);
            playPauseBtn.setClickable(false);
            volumeSeek.setEnabled(false);

            overlayHandler.removeCallbacks(hideOverlayTask);
        } else {
            controlsLayer.setVisibility(View.VISIBLE);
            topLayer.setVisibility(View.VISIBLE);
            expandBtn.setClickable(true);
            playPauseBtn.setClickable(true);
            volumeSeek.setEnabled(true);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags write the volume. setProgress calls from the volume keys arrive with
        // fromUser false, so they don't feed back into the stream.
        if (seekBar.equals(volumeSeek) && fromUser) {
            audioManager.setStreamVolume(VOLUME_TYPE, volumeSeek.getProgress(), 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated - " + holder.getSurface());
        // The view is looked up again and initMediaPlayer retried now that a surface exists; its
        // own checks stop it if playback isn't allowed.
        videoSurface = (VOSurfaceView) findViewById(R.id.lv_video_surface);
        initMediaPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.d(TAG, "surfaceChanged - " + holder.getSurface() + " & " + format + " & " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // No player action here; onPause already resets the player.
        Log.d(TAG, "surfaceDestroyed - " + holder.getSurface());
    }

    /** Get the network connection details */
    private NetworkType getNetworkType() {

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi takes precedence when both are up. Mobile data that is available but neither
        // connected nor connecting counts as no network.
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi and mobile each count when available and connected or connecting.
        if (wifiInfo.isAvailable() && wifiInfo.isConnectedOrConnecting()) {
            Log.i(TAG, "getNetworkType - WIFI AVAILABLE");
            return NetworkType.NETWORK_WIFI;
        } else if (mobileInfo.isAvailable()) {
            if (mobileInfo.isConnectedOrConnecting()) {
                Log.i(TAG, "getNetworkType - 3G AVAILABLE");
                return NetworkType.NETWORK_MOBILE;
            } else {
                Log.i(TAG, "getNetworkType - 3G NOT CONNECTED");
                return NetworkType.NO_NETWORK;
            }
        } else {
            Log.i(TAG, "getNetworkType - NO NETWORK");
            return NetworkType.NO_NETWORK;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds dialogs for showDialog ids. Id 19 returns the cached HDMI dialog, creating it
        // first if needed, and any other unlisted id returns null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Dialog dialog = null;
        switch (id) {
        case DIALOG_NETWORK_ERROR:
            builder.setTitle(getResources().getString(R.string.network_fail_title));
            builder.setMessage(getResources().getString(R.string.network_fail_content)).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            VideoPlayerActivity.this.finish();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_DEFAULT_ERROR:
            builder.setTitle(getResources().getString(R.string.default_sdk_err_title));
            builder.setMessage(getResources().getString(R.string.default_sdk_err_content)).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            VideoPlayerActivity.this.finish();
                        }
                    });
            dialog = builder.create();
            break;
        case 19: // external display detected
            if (externalDisplayDetectedDialog == null) {
                createExternalDisplayDetectedDialog();
            }
            dialog = externalDisplayDetectedDialog;
            break;
        }
        return dialog;
    }

    private void onAlternateChanged() {
        // An audio-only alternate puts a background image on the surface; any other alternate
        // clears it with resource 0.
        if (true == application.getMediaPlayer().isHttpStreamingAlternateAudioOnly()) {
            Log.v(TAG, "handleAlternateChange - audio-only alternate");
            videoSurface.setBackgroundResource(R.drawable.bg_audio_only);
        } else {
            videoSurface.setBackgroundResource(0);
        }
    }

    private void onCookiesExpired() {
        // The flag is set first so playbackAllowed and toggleUI block playback and the overlay.
        // The player is then stopped, and only the restart button stays visible; clicking it
        // requests the channel again.
        cookiesExpired = true;
        videoSurface.setBackgroundResource(R.color.player_background);
        controlsLayer.setVisibility(View.GONE);
        topLayer.setVisibility(View.GONE);
        stopMediaPlayer();
        loadingBar.setVisibility(View.GONE);
        bufferingTxt.setVisibility(View.GONE);
        restartBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onInfo(VOPlayer mediaPlayer, int msg, int extra) {

        // Only msg 1000 with extra 1002, and msg 4000 with extra 4001 or 4002, have an effect;
        // every message is reported as consumed.
        Log.v(TAG, "onInfo (msg=" + msg + ") (extra=" + extra + ")");

        boolean consumed = true;
        switch (msg) {
        case 1000: // alternate change
            switch (extra) {
            case 1002: // alternate changed
                onAlternateChanged();
                break;
            }
            break;

        case 4000: // network error
            switch (extra) {
            // check all cases causing SSTV_IS_ANY_COOKIE_EXPIRED event
            case 4001:
            case 4002:
                // The player is asked whether any cookie has expired. If the query throws,
                // cookiesExpired keeps its previous value.
                if (application.getMediaPlayer() != null) {
                    try {
                        Log.i(TAG, "Playback was interrupted, checking cookies expiration...");
                        cookiesExpired = application.getMediaPlayer().sstv_isAnyCookieExpired();
                    } catch (Exception e) {
                        Log.e(TAG, "SSTV_IsAnyCookieExpired failed");
                    }

                    if (cookiesExpired == true) {
                        Log.i(TAG, "Cookies have expired");
                        onCookiesExpired();
                    }
                }
            }
            break;
        }
        return consumed;
    }

    @Override
    public boolean onError(VOPlayer mediaPlayer, int msg, int extra) {

        Log.e(TAG, "onError (msg=" + msg + ") (extra=" + extra + ")");

        // Extras 4001–4002 and 4004–4015 show the network dialog and any other extra shows the
        // default dialog; both finish the activity on OK. Exceptions from showDialog are
        // swallowed, and the error is always reported as handled.
        loadingBar.setVisibility(View.GONE);

        try {
            switch (extra) {
            // network related errors
            case 4001:
            case 4002:
            case 4004:
            case 4005:
            case 4006:
            case 4007:
            case 4008:
            case 4009:
            case 4010:
            case 4011:
            case 4012:
            case 4013:
            case 4014:
            case 4015:
                showDialog(DIALOG_NETWORK_ERROR);
                break;

            default:
                showDialog(DIALOG_DEFAULT_ERROR);
                break;
            }
        } catch (Exception ex) {

        }

        return true;
    }

    @Override
    public void onPrepared(VOPlayer mediaPlayer) {
        Log.v(TAG, "onPrepared");

        // Called after the prepareAsync in initMediaPlayer completes; the UI switches to the
        // playing state before start is called.
        loadingBar.setVisibility(View.GONE);
        playPauseBtn.setImageResource(R.drawable.btn_pause);

        playPauseBtn.setEnabled(true);

        // Tell Omniture that playback has started
        try {
            String channelname = channel.getName() + "/"
                    + String.valueOf(programmeListings.get(Integer.valueOf(channel.getId())).get(0));
            Omniture.getInstance(getApplication()).trackMediaPlay(channelname);
        } catch (IndexOutOfBoundsException e) {
        }

        // Set the user controls to disappear after a certain time
        resetHideOverlayTask();

        // Playback begins here, after analytics and the hide timer have been handled.
        application.getMediaPlayer().start();
    }

    @Override
    public void onBufferingUpdate(VOPlayer mp, int percent) {

        // Indicators stay visible for any value below 100, e.g. 40 shows "40%" with the spinner,
        // and both are hidden at exactly 100.
        bufferingTxt.setText(percent + "%");

        if (100 == percent) {
            loadingBar.setVisibility(View.GONE);
            bufferingTxt.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.VISIBLE);
            bufferingTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles SSTV events; the channel setup event (5000) is handled here.
     * 
     * @param event
     *            event code
     * @param status
     *            200 for success.
     * @return true the event is consumed and should NOT be handled by parent
     *         class.
     */
    @Override
    public boolean onSSTVEvent(int event, int status) {
        boolean consumed = true;

        switch (event) {
        case 5000: // channel setup
            try {
                dismissDialog(27);
            } catch (Exception e) {
            }

            // Success clears cookiesExpired before initMediaPlayer so playbackAllowed passes
            // again; the button is enabled even if initMediaPlayer returned early.
            if (status == 200) {
                cookiesExpired = false;
                initMediaPlayer();
                playPauseBtn.setEnabled(true);
            } else { // There was a problem setting up the channel - show
                     // connection error
                Log.e(TAG, "SetupChannel failed with error: " + status);
                showDialog(DIALOG_DEFAULT_ERROR);
            }
            break;
        default:
            // Other events go to the base class, and its result is returned.
            consumed = super.onSSTVEvent(event, status);
        }

        return consumed;
    }

    /**
     * Handle the HDMI out event
     * 
     * @param status
     *            0: launch video player; 1: block launching
     */
    @Override
    public void onHDMIOutStateChanged(int status) {
        Log.w(TAG, "onHDMIOutEvent - connected: " + status);
        // Only status 1 counts as an external display; any other value clears the flag.
        // checkExternalDisplay then blocks or starts playback to match.
        if (1 == status) {
            externalDisplayOn = true;
        } else {
            externalDisplayOn = false;
        }
        checkExternalDisplay();
    }

    /** create a dialog to notify the user that external display is detected */
    protected void createExternalDisplayDetectedDialog() {
        try {
            // The dialog can't be cancelled, so its exit button, which finishes the activity, is
            // the only way out. If building fails, the field stays null and onCreateDialog returns
            // null for id 19.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.hdmi_title));
            builder.setMessage(getResources().getString(R.string.hdmi_content));
            builder.setCancelable(false);
            builder.setNeutralButton(getResources().getString(R.string.exit_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    VideoPlayerActivity.this.finish();
                }
            });
            externalDisplayDetectedDialog = builder.create();
        } catch (Exception e) {
            Log.w(TAG, "Exception in createExternalDisplayDetectedDialog: " + e);
        }
    }
}
