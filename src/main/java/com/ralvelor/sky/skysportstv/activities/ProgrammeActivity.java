/*
 * Shows the details of one programme from a channel's listing, lets the user step through
 * neighbouring programmes, and starts live playback. The intent's channelId and position select
 * the entry in programmeListings. From then on, position is the cursor that the arrow buttons move
 * and that setupButtons and populateProgrammeFields read. Pressing watch live sets launchingPlayer
 * and disables the button until enableClicks runs again, which happens from onPause, from some
 * activity results, or from a streaming exception. A returning result of 100 restarts the
 * requested channel, and events 40001, 40000 and 11000 re-filter the authorized channels.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.analytics.Omniture;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.model.Programme;
import com.ralvelor.sky.skysportstv.util.ImageLoader;

public class ProgrammeActivity extends BaseActivity implements View.OnClickListener {

    private TextView channelName;
    private TextView nameTxt;
    private TextView durationTxt;
    private TextView programmeDayTxt;
    private TextView programmeTimeTxt;
    private TextView descriptionTxt;
    private TextView watchNowTxt;
    private ImageButton watchLiveBtn;
    private ImageButton downBtn;
    private ImageButton upBtn;
    private ImageView channelThumbnailImg;
    private LinearLayout textLayout;
    private Animation fadeOutAnim;
    private Animation fadeInAnim;
    private RelativeLayout watchLiveLayer;
    private ProgressBar watchLiveProgress;

    private String thumbnailUrl;
    private Programme programme;
    private int position;
    private int channelId;
    private Channel channel;
    /**
     * Guards against a second playback start while one is pending; it is set in onClick and
     * cleared by enableClicks.
     */
    private boolean launchingPlayer = false;

    private static final String TAG = "ProgrammeActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programme_info_layout);

        // Without extras, channelId and position keep their default 0, so the lookup below reads
        // the first programme of listing 0.
        if (getIntent().getExtras() != null) {
            position = getIntent().getExtras().getInt("position");
            channelId = getIntent().getExtras().getInt("channelId");
            channel = getChannelById(channelId);
            // The thumbnail URI serves as the key into ImageLoader's cache below.
            thumbnailUrl = channel.getThumbnail().getUri();
        }

        programme = programmeListings.get(channelId).get(position);

        channelThumbnailImg = (ImageView) findViewById(R.id.channel_thumb);
        textLayout = (LinearLayout) findViewById(R.id.text_layer);
        programmeTimeTxt = (TextView) findViewById(R.id.programme_time);
        programmeDayTxt = (TextView) findViewById(R.id.programme_day);
        nameTxt = (TextView) findViewById(R.id.name);
        durationTxt = (TextView) findViewById(R.id.duration);
        descriptionTxt = (TextView) findViewById(R.id.description);

        watchLiveLayer = (RelativeLayout) findViewById(R.id.watch_live_layer);
        watchLiveProgress = (ProgressBar) findViewById(R.id.watch_live_progress);
        watchLiveBtn = (ImageButton) findViewById(R.id.watch_live);
        watchNowTxt = (TextView) findViewById(R.id.watch_now);

        upBtn = (ImageButton) findViewById(R.id.up_arrow);
        downBtn = (ImageButton) findViewById(R.id.down_arrow);
        channelName = (TextView) findViewById(R.id.channel_name);

        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // When a fade-out finishes, the fields are filled again from the current programme and
            // the text fades back in.
            @Override
            public void onAnimationEnd(Animation animation) {
                populateProgrammeFields();
                textLayout.startAnimation(fadeInAnim);
            }
        });

        // setFillBefore(true) applies each animation's starting state before it runs, so the text
        // does not flash at full opacity first.
        fadeInAnim.setFillBefore(true);
        fadeOutAnim.setFillBefore(true);

        // Only a cache hit sets the image; on a miss the view keeps whatever the layout defines.
        if (ImageLoader.cache.containsKey(thumbnailUrl)) {
            Log.v(TAG, "Got a cache hit for: " + thumbnailUrl);
            channelThumbnailImg.setImageBitmap((ImageLoader.cache.get(thumbnailUrl)));
        }

        watchLiveBtn.setOnClickListener(this);
        upBtn.setOnClickListener(this);
        downBtn.setOnClickListener(this);

        setupButtons();
        populateProgrammeFields();

        textLayout.startAnimation(fadeInAnim);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Omniture.getInstance(getApplication()).trackProgrammeDetailsView(programme.getName(),
                String.valueOf(programme.getId()), channel.getName(),
                application.getNativeState() == SSTVApplication.State.LOGGED_IN);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Clears any earlier cancel request so that a new playback start is not aborted straight
        // away.
        application.setCancelPlayer(false);

        // Re-register for SSTV callbacks
        application.registerOnSSTVEventListener(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // dismiss the live play dialog
        try {
            // Dialog 27 is the live play dialog; dismissing it throws if it was never shown, so
            // the exception is ignored.
            dismissDialog(27);
        } catch (Exception e) {
        }
        // Re-enabling here ensures the watch button is usable again when the user returns to this
        // screen.
        enableClicks();

         // Unregister from SSTV callbacks
        application.unregisterOnSSTVEventListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    private void populateProgrammeFields() {
        // Both typefaces are loaded from assets again on every call, including each arrow step.
        Typeface titleFont = Typeface.createFromAsset(getAssets(), "SkyFinalBold.otf");
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "SkyFinalMedium.otf");

        channelName.setTypeface(titleFont);
        nameTxt.setTypeface(titleFont);
        durationTxt.setTypeface(normalFont);
        descriptionTxt.setTypeface(normalFont);
        watchNowTxt.setTypeface(normalFont);

        channelName.setText(channel.getName());

        // The watch controls appear only for a live programme. A live programme on a channel not
        // allowed for streaming keeps the controls but greys the text.
        if (programme.isLive()) {
            watchLiveLayer.setVisibility(RelativeLayout.VISIBLE);
            watchNowTxt.setVisibility(RelativeLayout.VISIBLE);

            if (!channel.isAllowedForStreaming()) {
                watchNowTxt.setTextColor(getResources().getColor(R.color.gray_background));
            }
        } else {
            watchLiveLayer.setVisibility(RelativeLayout.GONE);
            watchNowTxt.setVisibility(RelativeLayout.GONE);
        }

        // This formats today's date as a weekday name only. The "today" label is used when
        // programme.getDay() holds the same text, ignoring case, for example "Monday" against
        // "monday".
        String formattedToday = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY);

        if (formattedToday.equalsIgnoreCase(programme.getDay()))
            programmeDayTxt.setText(R.string.today);
        else
            programmeDayTxt.setText(programme.getDay());

        programmeTimeTxt.setText(programme.getStartTime());
        nameTxt.setText(programme.getName());
        // A duration of 90 displays as "90 minutes".
        durationTxt.setText(String.valueOf(programme.getDuration()) + " minutes");
        descriptionTxt.setText(programme.getDescription());
    }

    /**
     * Position 0 disables the up arrow and the last position the down arrow; an arrow that leads
     * somewhere is enabled. Alpha 50 dims an arrow and 255 makes it fully opaque.
     */
    private void setupButtons() {
        if (position == 0) {
            upBtn.setEnabled(false);
            upBtn.setAlpha(50);
        } else {
            upBtn.setEnabled(true);
            upBtn.setAlpha(255);
        }
        // For a listing of 5, position 4 disables the down arrow; a listing of 1 disables both
        // arrows.
        if (position == programmeListings.get(channelId).size() - 1) {
            downBtn.setAlpha(50);
            downBtn.setEnabled(false);
        } else {
            downBtn.setEnabled(true);
            downBtn.setAlpha(255);
        }
    }

    /**
     * Re-enables (should be called only from UI thread ...)
     */
    @Override
    public void enableClicks() {
        Log.i(TAG, "Enable clicks");
        watchLiveBtn.setClickable(true);
        watchLiveBtn.setEnabled(true);
        watchLiveProgress.setVisibility(View.GONE);
        watchLiveBtn.setAlpha(255);
        // Resetting the flag here lets the next watch live click start playback again.
        launchingPlayer = false;
    }

    /**
     * Disable the button and assimilated controls, in order to make sure user
     * can not break or perturb ongoing processing
     */
    @Override
    public void disableClicks() {
        Log.i(TAG, "Disable clicks");
        watchLiveBtn.setClickable(false);
        watchLiveBtn.setEnabled(false);
        watchLiveProgress.setVisibility(View.VISIBLE);
        // Unlike enableClicks, this leaves launchingPlayer alone; onClick sets that flag itself.
        watchLiveBtn.setAlpha(50);
    }

    /**
     * A failed stream start returns the watch button to its usable state.
     */
    protected void onStreamingException() {
        enableClicks();
    }

    @Override
    protected void onActivityResult(int requestCodeParameter, int resultCodeParameter,
            Intent intentParameter) {
        super.onActivityResult(requestCodeParameter, resultCodeParameter, intentParameter);

        switch (requestCodeParameter) {
        case 3:
            enableClicks();
            break;
        case 8:
            enableClicks();
            break;
        case 5:
            // LoginActivity returns 201 when the requested channel is not among the user's
            // entitled channels; here that result shows dialog 9.
            if (resultCodeParameter == 201) {
                showDialog(9);
            }
            break;
        }

        // restart the requested channel for this result code
        if (resultCodeParameter == 100) {
            startChannel(application.getRequestedChannel(), false);
            showDialog(27);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.watch_live:
                if (!launchingPlayer) {
                    try {
                        // The flag is set before any work, so a quick second tap is ignored while
                        // disableClicks runs.
                        launchingPlayer = true;

                        disableClicks();
                        application.setCancelPlayer(false);
                        startChannel(programme.getChannel(), false);
                        // The channel is recorded only after startChannel returns, so an exception
                        // from startChannel leaves the earlier requested channel in place.
                        application.setRequestedChannel(programme.getChannel());
                    } catch (Exception e) {
                        // prevent button from remaining disabled if there is an
                        // exception triggered by startChannel
                        launchingPlayer = false;
                        enableClicks();
                    }
                }
                break;
            case R.id.up_arrow:
                switchProgrammesUp();
                break;
            case R.id.down_arrow:
                switchProgrammesDown();
                break;
        }
    }

    /**
     * The fields are filled at once with the new programme and again when the fade-out ends, after
     * which setupButtons updates the arrows for the new position.
     */
    private void switchProgrammesUp() {
        Log.d(TAG, "Current position is: " + position);

        if (position != 0) {
            textLayout.startAnimation(fadeOutAnim);

            position--;
            programme = programmeListings.get(channelId).get(position);

            populateProgrammeFields();

            setupButtons();
        }
    }

    private void switchProgrammesDown() {
        Log.d(TAG, "Current position is: " + position);

        // The last index is the listing size minus one, so stepping down stops at the final
        // programme.
        if (position != programmeListings.get(channelId).size() - 1) {
            textLayout.startAnimation(fadeOutAnim);

            position++;
            programme = programmeListings.get(channelId).get(position);

            populateProgrammeFields();

            setupButtons();
        }
    }

    @Override
    public boolean onSSTVEvent(int onSSTVEventId, int errorCode) {
            // These three events all lead to re-filtering the channels the user may access.
            if (40001 == onSSTVEventId ||
                    40000 == onSSTVEventId ||
                    11000 == onSSTVEventId) {
                filterAuthorizedChannels();
            } else if (40002 == onSSTVEventId) {
                // Any event 40002 code other than 200 shows the activation error dialog with that
                // code.
                if(errorCode != 200) {
                    showVodafoneActivationErrorDialog(errorCode);
                }
            }
            // Every event, handled here or not, also goes to the base handler, and its return
            // value is used.
            return super.onSSTVEvent(onSSTVEventId, errorCode);
    }
}
