package com.ralvelor.sky.skysportstv.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.adapter.ProgrammeAdapter;
import com.ralvelor.sky.skysportstv.analytics.Omniture;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.ActionItem;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.model.Programme;
import com.ralvelor.sky.skysportstv.model.QuickAction;
import com.ralvelor.sky.skysportstv.util.ImageLoader;

import java.util.List;

/**
 * Displays the programme list, provided an array of channels
 * It gets the complete channel list, and for each of the channels, displays the list of scheduled programs
 */
public class ProgrammeListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ProgrammeListActivity";

    /**
     * Id for Details action menu item
     */
    private static final int ID_DETAILS = 3;

    private ProgrammeAdapter adapter;
    private Channel channel;
    private int channelId;
    private int position;
    private String channelName, thumbnailUrl;
    private ImageButton upBtn, downBtn;

    private TextView channelNameTxt;
    private ListView programmeList;

    private Handler handler;
    private QuickAction quickAction = null;

    /**
     * Used to update EPG every 5 mins in the Programme List screen
     */
    private Runnable epgUpdate = new Runnable() {
        // The task runs at once on every tick; the reschedule follows it.
        public void run() {
            new UpdateEPGTask().execute();
            // Clears any pending copy first, so a second post from onResume never leaves two
            // update loops running.
            handler.removeCallbacks(this);
            // 300000 ms = 300 s = 5 minutes between EPG refreshes.
            handler.postDelayed(this, 300000);
        }
    };

    /**
     * Set in onCreate to this instance's adapter and list, so they hold whichever instance was
     * created last.
     */
    public static ProgrammeAdapter copieProgrammeAdapter = null;
    public static ListView copieList = null;

    public QuickAction getQuickAction() {
        return quickAction;
    }

    /**
     * Finds out the position of the channel in ChannelArray and initializes views in the programme adapter
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programme_listing_layout);

		/* Extracts details from the intent and displays them in the listview */
        if (getIntent().getExtras() != null) {
            // The launching intent must carry "position", an index into getChannelArray(). The
            // channel fields below are read from that entry.
            position = getIntent().getExtras().getInt("position");
            channel = getChannelArray().get(position);
        }

        quickAction = null;

        channelId = channel.getId();
        channelName = channel.getName();
        thumbnailUrl = channel.getThumbnail().getUri();

        channelNameTxt = (TextView) findViewById(R.id.channel_name);
        programmeList = (ListView) findViewById(R.id.programme_list);

        upBtn = (ImageButton) findViewById(R.id.up_arrow);
        downBtn = (ImageButton) findViewById(R.id.down_arrow);

        upBtn.setOnClickListener(this);
        downBtn.setOnClickListener(this);

        Typeface tf = Typeface.createFromAsset(getAssets(), "SkyFinalBold.otf");
        channelNameTxt.setTypeface(tf);

        channelNameTxt.setText(channelName);

        // The first listing comes from the channel picked by the intent. Later channel switches
        // replace it through updateAdapter.
        adapter = new ProgrammeAdapter(ProgrammeListActivity.this, getProgrammesForChannel(channelId));
        setupButtons();
        
		/* Update the EPG every 5 mins */
        handler = new Handler();

        // The thumbnail is only set when ImageLoader already holds it. On a miss the adapter gets
        // no thumbnail here.
        if (ImageLoader.cache.containsKey(thumbnailUrl)) {
            Log.v(TAG, "Got a cache hit for: " + thumbnailUrl);
            adapter.setChannelThumbnail(ImageLoader.cache.get(thumbnailUrl));
        }
        
        programmeList.setAdapter(adapter);

        programmeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Reads the listing of the channel shown at click time, so a row tapped after an
                // up/down switch maps into the new channel's programmes.
                Programme p = getProgrammesForChannel(channelId).get(position);
                requestProgramme(p, position);
            }
        });

        copieProgrammeAdapter = adapter;
        copieList = programmeList;

        ActionItem detalisItem = new ActionItem(ID_DETAILS, getResources().getString(R.string.details));
        detalisItem.setIcon(this.getResources().getDrawable(R.drawable.prog_details_off));
        detalisItem.setSticky(true);

        quickAction = new QuickAction(this, LinearLayout.VERTICAL);
        quickAction.addActionItem(detalisItem);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(QuickAction source, int pos, int actionId, int index, Channel channel) {
                ActionItem actionItem = quickAction.getActionItem(pos);
                actionItem.setSticky(true);
                actionItem.setSelected(true);

                if (actionId == ID_DETAILS) {
                    actionItem.setIcon(getResources().getDrawable(R.drawable.prog_details_selected));
                    // index is the programme row passed in by the quick action. It is looked up in
                    // the current channel's listing like a normal row click.
                    Programme p = getProgrammesForChannel(channelId).get(index);
                    requestProgramme(p, index);
                }
            }
        });

        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            public void onDismiss() {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
        // get(0) is the first programme in the current listing. An empty listing throws, which the
        // catch below absorbs, so no view is tracked.
        Omniture.getInstance(getApplication())
        	.trackChannelView(channel.getName(), getProgrammesForChannel(channelId).get(0).getName(), application.getNativeState() == SSTVApplication.State.LOGGED_IN);
        } catch (IndexOutOfBoundsException e) {
        	// happens when the programme list is empty
        }
    }
    
    /**
     * Enable OnSSTVEventListener in this activity and start the periodic EPG update
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        application.setCancelPlayer(false);
        // Starts the 5-minute EPG loop with an immediate run. onPause removes it, so the loop only
        // runs while this screen is resumed.
        handler.post(epgUpdate);

        application.registerOnSSTVEventListener(this);
    }

    /**
     * Dismisses the streaming dialog, re-enables the live button and stops the EPG updates
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        try {
        	// dismissDialog throws if dialog 27 was never shown, so any exception here is ignored.
        	dismissDialog(27);
        } catch (Exception e) { }

        // Also dismisses an open quick action before the screen goes to the background.
        enableClicks();

        handler.removeCallbacks(epgUpdate);

        application.unregisterOnSSTVEventListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Notifies changes to adapter
     */
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    protected void onStreamingException() {
        adapter.resetWatchLiveButton(programmeList, true);
    }

    /**
     * Dismisses the quick action and enables the watch live button
     */
    @Override
    public void enableClicks() {
        Log.i(TAG, "enable clicks");
        quickAction.dismiss();
        adapter.resetWatchLiveButton(programmeList, true);
    }

    /**
     * Disables the watch live button
     */
    @Override
    public void disableClicks() {
        Log.i(TAG, "disable clicks");
        adapter.resetWatchLiveButton(programmeList, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult - requestcode = " + requestCode + " || resultcode = " + resultCode);

        // Request codes 3 and 8 only need the watch-live button back on return.
        if (requestCode == 3
                || requestCode == 8) {
            enableClicks();
        } else if (requestCode == 5) {
            if (resultCode == 201) {
                showDialog(9);
            }
        }

        // Result 202 is handed on to whichever activity started this one, then this screen closes.
        if (resultCode == 202) {
            setResult(202);
            finish();
        } else if (resultCode == 100) {
            // if card was inserted and the player started, let's start streaming the requested channel
        	startChannel(application.getRequestedChannel(), false);
            // put back a loading dialog, just for aesthetics
            showDialog(27);	
        }
    }

    /**
     * Looks up the programme listing of a given channel
     *
     * @return the list of programmes for the channelId passed
     */
    private List<Programme> getProgrammesForChannel(int channelId) {
        return programmeListings.get(channelId);
    }

    /**
     * Launch the progammeActivity with details about that programme
     *
     * @param p Programme
     * @param position program position of programme
     */
    public void requestProgramme(Programme p, int position) {
        Log.d(TAG, "Requesting: " + p);
        Intent showProgramme = new Intent(this, ProgrammeActivity.class);
        showProgramme.putExtra("position", position);
        showProgramme.putExtra("channelId", channelId);
        // Request code 2 has no branch of its own in onActivityResult; only the result codes 202
        // and 100 act on it.
        startActivityForResult(showProgramme, 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_arrow:
                switchChannelsUp();
                break;
            case R.id.down_arrow:
                switchChannelsDown();
                break;
        }
    }

    /**
     * Checks the current position of the channel and disables or enables the up_arrow and down_arrow buttons respectively
     */
    private void setupButtons() {
        if (position == 0) {
            upBtn.setEnabled(false);
            // On the 0–255 alpha scale, 50 dims the arrow while it is disabled.
            upBtn.setAlpha(50);
        } else {
            upBtn.setEnabled(true);
            upBtn.setAlpha(255);
        }
        // With a single channel, position is both 0 and size - 1, so both arrows end up disabled.
        if (position == getChannelArray().size() - 1) {
            downBtn.setAlpha(50);
            downBtn.setEnabled(false);
        } else {
            downBtn.setEnabled(true);
            downBtn.setAlpha(255);
        }
    }

    /**
     * Switch to the Top Channel
     */
    private void switchChannelsUp() {
        Log.d(TAG, "UP -- Current position is: " + position);

        /* Set the position in the list to 0 */
        programmeList.post(new Runnable() {
            public void run() {
                programmeList.setSelection(0);
            }
        });

        /* The position is not "zero", so that means that the current channel is not the first in the getChannelsArray() */
        if (position != 0) {
            position = position - 1;
            channel = getChannelArray().get(position);

            updateChannelInfos();
        }
    }

    /**
     * Switch to the Down Channel
     */
    private void switchChannelsDown() {
        Log.d(TAG, "DOWN -- Current position is: " + position);

        /* Set the position in the list to 0 */
        programmeList.post(new Runnable() {
            public void run() {
                programmeList.setSelection(0);
            }
        });
        /* The position is not "the last one" in the Array, so that means that the current channel is not the last in the getChannelsArray() */
        if (position != getChannelArray().size() - 1) {
            position = position + 1;
            channel = getChannelArray().get(position);

            updateChannelInfos();
        }
    }

    /**
     * Update channel information
     */
    private void updateChannelInfos() {
        // channelId must be updated before updateAdapter, which loads the listing by this id.
        channelId = channel.getId();
        thumbnailUrl = channel.getThumbnail().getUri();
        channelNameTxt.setText(channel.getName());
        setupButtons();
        updateAdapter();
    }

    protected void onEPGUpdated() {
    	// The adapter is flagged as finished before the refresh, so the rebuilt rows see the new
    	// state.
    	adapter.setEPGFinished(true);
    	updateAdapter();
    }
    
    /**
     * Update text and thumbnail in adapter
     */
    private void updateAdapter() {
        if (ImageLoader.cache.containsKey(thumbnailUrl)) {
            Log.d(TAG, "Got a cache hit for: " + thumbnailUrl);
            adapter.setChannelThumbnail(ImageLoader.cache.get(thumbnailUrl));
        } else {
            adapter.setChannelThumbnail(null);
        }
        // Replaces the programme list on every refresh, both after a channel switch and after an
        // EPG update.
        adapter.setProgrammes(getProgrammesForChannel(channelId));
        // Every refresh re-enables the watch-live button.
        adapter.resetWatchLiveButton(programmeList, true);
        adapter.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSSTVEvent(int eventID, int result) {
        switch (eventID) {
            // These three events first run the authorised-channel filter, then rebuild the
            // listing.
            case 40001:
            case 40000:
            case 11000:
            	filterAuthorizedChannels();
            	onEPGUpdated();
                break;
            case 40002:
            	// Any result other than 200 shows the activation error dialog with that result
            	// code.
            	if (result != 200) showVodafoneActivationErrorDialog(result); 
                break;
        }

        // Always defers to the base class, whichever event arrived.
        return super.onSSTVEvent(eventID, result);
    }
}
