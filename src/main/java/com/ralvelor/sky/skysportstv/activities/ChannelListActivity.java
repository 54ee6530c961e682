/*
 * Shows the channel list, fetches it from the stream service, and keeps its programme guide
 * refreshed while the screen is visible. Setup is split in two: onCreate asks for READ_PHONE_STATE
 * if needed, and internalInit (run at once or from the permission callback) builds the list,
 * adapter, handler and quick-action popup. onResume starts FetchChannelsTask through
 * getAllChannels until a fetch succeeds. The task replaces the inherited channelArray and records
 * the server time offset. On success, epgUpdate polls every five minutes until onPause removes it.
 * Application events arrive in onSSTVEvent and refresh or refetch the list, and the per-channel
 * popup either starts playback or opens ProgrammeListActivity.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.adapter.ChannelAdapter;
import com.ralvelor.sky.skysportstv.analytics.Omniture;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.ActionItem;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.model.QuickAction;
import com.ralvelor.sky.skysportstv.model.Thumbnail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListActivity extends BaseActivity {
	
    private static final String TAG = "ChannelListActivity";
  
    /**
     * Ids given to the two ActionItems and compared in onItemClick to tell watch from listings.
     */
    private static final int ID_WATCH    = 1;
    private static final int ID_LISTINGS = 2;
    
    /**
     * Set in internalInit to this instance's list and adapter, so a later internalInit in a new
     * instance overwrites them.
     */
    public  static ListView copieList = null;
    public  static ChannelAdapter copieAdapter = null;
    
    /**
     * Set in onDestroy and read at the start of each epgUpdate run, so a run still queued after
     * destruction returns without rescheduling itself.
     */
    private volatile boolean killRunnable = false;
	
    private ListView  channelList  = null;
    private ChannelAdapter adapter = null;
    private QuickAction quickAction = null;
    /**
     * Becomes true only when FetchChannelsTask returns 1. onResume uses it to choose between
     * fetching and just refreshing the guide.
     */
    private boolean areChannelsLoaded = false;
	
	public QuickAction getQuickAction() {
		return quickAction;
	}

	/**
	 * Non-null while a fetch runs. getAllChannels uses it to refuse a second concurrent fetch, and
	 * onPostExecute clears it.
	 */
	private FetchChannelsTask getChannelsTask = null;
	
	private ImageButton mMenuBtn = null;
    
    /**
     * Static and true from the permission request until internalInit runs. The permission dialog,
     * and dialog 24 after a refusal, pause the activity before internalInit has run, so onPause
     * must skip teardown that needs the fields internalInit sets.
     */
    private static boolean isPermRequestOnGoing = false;    

    /**
     * Created in internalInit and null before it, so any use must come after internalInit has run.
     */
    public  Handler callbacksHandler;
    /**
     * Each run starts an UpdateEPGTask and schedules the next run 5*60*1000 = 300000 ms later.
     * removeCallbacks drops any other pending post of this runnable first, so duplicate posts
     * collapse into a single chain after one run.
     */
    private Runnable epgUpdate = new Runnable() {
        public void run() {
            
            if (killRunnable) {
                return;
            }
            new UpdateEPGTask().execute();
            callbacksHandler.removeCallbacks(epgUpdate);
            callbacksHandler.postDelayed(epgUpdate, 5*60*1000);
        }       
    };  
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
  
        super.onCreate(savedInstanceState);
        
    	// Without the permission, nothing else is set up here: no layout, adapter or handler
    	// exists until onRequestPermissionsResult grants it and calls internalInit.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
    		
            isPermRequestOnGoing = true;
            // 15001 is the request code matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    15001);
    	} else {
            
            internalInit();
    	}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        
        // Only request 15001 is handled. A denial, or a cancelled request with empty grantResults,
        // shows dialog 24 and leaves internalInit unrun.
        switch (requestCode) {
            case 15001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                	internalInit();
                	
                } else {
                	
                	showDialog(24);               	
                }
                return;
            }
        }
    }  
    
    /**
     * Called once permission is in place, from onCreate or the permission callback. It shows
     * dialog 17 or 25 depending on the OpenGL check, but continues with the full setup in both
     * cases.
     */
    private void internalInit() {
    	
    	if(!checkOpenGLES20()){
            showDialog(17);
    	}
    	else {
            runOnUiThread(new Runnable() {
                public void run() {
                    showDialog(25);
                }
            });
    	}

        // onPause and enableClicks depend on these fields, so onPause guards on
        // isPermRequestOnGoing until they exist; it is cleared here, where they are set.
        isPermRequestOnGoing = false;
        quickAction = null;
        killRunnable = false;
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.channel_listing_layout);
    	
    	mMenuBtn = (ImageButton) findViewById(R.id.BtnMenu);
    	mMenuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openOptionsMenu();
				
			}
		});
    	
        channelList = (ListView) findViewById(R.id.channel_list);
        // The adapter receives the current channelArray reference. FetchChannelsTask later assigns
        // a new list rather than filling this one, so the adapter only sees new data through
        // setChannels.
        adapter = new ChannelAdapter(this, channelArray);
        channelList.setAdapter(adapter);
        copieAdapter = adapter;
        copieList = channelList;
        
        callbacksHandler = new Handler();
        application.initializeIMEI();
        Omniture.getInstance(getApplication());
        application.initializeApp();
        
        // Done last; onPause calls enableClicks, which dismisses quickAction, so it must exist by
        // then.
        setupQuickActionMenu();
    }
    
    
    
    /**
     * Builds a vertical popup with two sticky items. QuickAction passes the clicked position,
     * action id, channel position and channel to the listener, which routes on actionId.
     */
    private void setupQuickActionMenu() {
        
        ActionItem watch = new ActionItem(ID_WATCH, getResources().getString(R.string.watch));
        watch.setIcon(getResources().getDrawable(R.drawable.play_off));
        watch.setSticky(true);
        ActionItem listings = new ActionItem(ID_LISTINGS, getResources().getString(R.string.listings));
        listings.setIcon(getResources().getDrawable(R.drawable.channels_off));
        listings.setSticky(true);

        quickAction = new QuickAction(this, LinearLayout.VERTICAL);
        
        //add action items into QuickAction
        quickAction.addActionItem(watch);
        quickAction.addActionItem(listings);
        
        //Set listener for action item clicked
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {      
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId, int channelPos, Channel channel) {
                
                //here we can filter which action item was clicked with pos or actionId parameter
                ActionItem actionItem = quickAction.getActionItem(pos);
                actionItem.setSticky(true);
                actionItem.setSelected(true);
                
                // Both branches dismiss the popup first. Watch highlights the row and starts
                // playback; listings opens the programme list for the channel's position.
                if (actionId == ID_WATCH) {
                    quickAction.dismiss();
                    adapter.highlightRow(channel);
                    startChannel(channel, false);
                } else if (actionId == ID_LISTINGS) {  
                    quickAction.dismiss();
                    requestProgrammeList(channelPos);
                }
            }
        });
        
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {          
            @Override
            public void onDismiss() {
            }
        });     
    }
    
    
    @Override
    protected void onStart() {
        
        Log.d(TAG, "onStart");
        super.onStart();

        // Tracked on every start, flagged by whether the native state is LOGGED_IN.
        Omniture.getInstance(getApplication()).trackChannelsView(application.getNativeState() == SSTVApplication.State.LOGGED_IN);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        
        Log.d(TAG, "onResume");
        super.onResume();
        
        application.registerOnSSTVEventListener(this);  
        
    	// Until a fetch has succeeded, each resume shows the loading bar and tries again, so a
    	// failed fetch is retried on the next resume.
    	if(!areChannelsLoaded) {
    		
            loadingFailTxt.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            
            // If the app is not initialised, the loading bar stays up and nothing is fetched here.
            // The fetch can then start later from onSSTVEvent.
            if(application.isAppInitialized()) {
                
            	// When hosts are still loading, ssmtvHosts is null, so getAllChannels returns at
            	// once. The fetch then starts when event 9999 arrives with value 0.
            	if (application.ssmtvHostsLoading || (application.ssmtvHosts != null)) {
            		
            		getAllChannels();
            		
            	} else {
            		
                	loadingFailTxt.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
            	}
            }
    	} else {
    		
            // onPause removed the polling, so it is restarted here; post runs an update
            // immediately rather than after five minutes.
            callbacksHandler.post(epgUpdate);
            filterAuthorizedChannels();
            adapter.setChannels(channelArray);
            adapter.notifyDataSetChanged();
    	}
    }
    
    
    /**
     * Runs even when only the permission dialog was shown, so it must not touch fields that
     * internalInit sets unless the guard below passes.
     */
    protected void onPause() {
        
    	Log.i(TAG, "onPause");
        super.onPause();
        
        // Until internalInit has run (permission request open or refused), callbacksHandler and
        // quickAction are still null.
        if (!isPermRequestOnGoing) {
        	
	        try {
	            // dismissDialog throws when no dialog with that id was shown. Each call is wrapped
	            // separately so both are attempted.
	            dismissDialog(27);
	        } catch (Exception e) { }
	        try {
	            dismissDialog(29);
	        } catch (Exception e) { }
	        
	        // Clicks are re-enabled and the popup dismissed unless the app is shutting down.
	        if(!application.isAppClosing()) {
	            
	            enableClicks();
	        }
	        
	        callbacksHandler.removeCallbacks(epgUpdate);
        }
        // onResume registers in every case, so a screen left after a refusal stops listening too.
        application.unregisterOnSSTVEventListener(this);
    }
    
    
    protected void onDestroy() {
    	
    	Log.i(TAG, "onDestroy");
    	super.onDestroy();
    	
    	// Stops any epgUpdate run that is still queued; onPause has normally removed the callbacks
    	// already.
    	killRunnable = true;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Back is consumed and routed to appShutDown instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            appShutDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    

    /**
     * Refreshes the adapter from channelArray without re-filtering, unlike onEPGUpdated.
     */
    protected void onUserInfoUpdated() {
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        clearLoadingDialog();
        adapter.setChannels(channelArray);
        adapter.notifyDataSetChanged();
    }
   
    
    /**
     * Needs quickAction, adapter and channelList from internalInit, otherwise it throws a
     * NullPointerException.
     */
    public void enableClicks(){
        
        Log.d(TAG, "enableClicks");
        
        quickAction.dismiss();
        adapter.enableClicks(channelList);
        adapter.notifyDataSetChanged();
    }
    
    
    public void disableClicks(){
        
        Log.d(TAG, "disableClicks");
        
        adapter.disableClicks(channelList);
        adapter.notifyDataSetChanged();
    }  

    
    /**
     * The checks are independent. Result 100 with a requested channel starts it for any request
     * code, and 202 finishes this screen, passing 202 to its caller. For example, request 5 with
     * result 201 shows dialog 9, clears the requested channel and re-enables clicks.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        if(resultCode == 100 && application.getRequestedChannel() != null) {
            startChannel(application.getRequestedChannel(), false);
            showDialog(27);
        }
        
        if (requestCode == 3) {
            enableClicks();
            adapter.notifyDataSetChanged();
        }
        else if( requestCode == 5 && resultCode == 201 ) {

            showDialog(9);
            application.setRequestedChannel(null);
            enableClicks();
        }
        
        if (resultCode == 202) {
            setResult(202);
            finish();
        }
    }
    
 
    public void requestProgrammeList(int position) {
        
        // position indexes channelArray, so it must match the list the adapter showed when the
        // popup opened.
        final Channel channel = channelArray.get(position); 
        
        Log.d(TAG, "Clicked on: " + channel);
        
        String strPrg = programmeListings.get(channel.getId()).toString();
        // A listing whose string form is empty, "null" or "[]" shows dialog 23 instead of opening
        // the programme list.
        if(strPrg == null || strPrg.length() <= 0 || strPrg.compareTo("null") == 0 || strPrg.compareTo("[]") == 0){
            showDialog(23);
            return;
        }
        Intent intent = new Intent(ChannelListActivity.this, ProgrammeListActivity.class);
        intent.putExtra("position", position);
        // Only the position is passed; ProgrammeListActivity is started with request code 1.
        startActivityForResult(intent, 1);
    }
    
    
    /**
     * Expects the HTTP Date form "Wkd, DD Mon YYYY HH:MM:SS GMT". Cutting from two characters
     * after the comma to one before "GMT" leaves "DD Mon YYYY HH:MM:SS". That is split on the
     * spaces into day, month and year, then on the colons into hour and minute; seconds are
     * dropped. The result is server time minus device time in ms, positive when the server is
     * ahead.
     */
    private long getServerTimeOffsetFromString(String dateHeader) {
        
        String date = dateHeader.substring(dateHeader.indexOf(",")+2, dateHeader.indexOf("GMT")-1);
        int firstSpace = date.indexOf(" ");
        String day = date.substring(0, firstSpace);
        int secondSpace = date.indexOf(" ", firstSpace+1);
        String month = date.substring(firstSpace+1, secondSpace);
        int thirdSpace = date.indexOf(" ", secondSpace+1);
        String year = date.substring(secondSpace+1, thirdSpace);
        int firstColon = date.indexOf(":", thirdSpace+1);
        String hour = date.substring(date.indexOf(" ", thirdSpace)+1, firstColon);
        String minute = date.substring(firstColon+1, date.indexOf(":", firstColon+1));
        
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Seconds and milliseconds are not set here, so they keep the calendar's current values.
        calendar.set(Integer.valueOf(year), getMonthIntegerFromString(month), Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute));
        return calendar.getTime().getTime() - System.currentTimeMillis();
    }
    
    
    /**
     * Maps a three-letter English month, ignoring case, to Calendar's zero-based month (Jan gives
     * 0, Dec gives 11). Any other text gives -1.
     */
    private int getMonthIntegerFromString(String month) {
        if(month.equalsIgnoreCase("Jan")) {
            return Calendar.JANUARY;
        } else if(month.equalsIgnoreCase("Feb")) {
            return Calendar.FEBRUARY;
        } else if(month.equalsIgnoreCase("Mar")) {
            return Calendar.MARCH;
        } else if(month.equalsIgnoreCase("Apr")) {
            return Calendar.APRIL;
        } else if(month.equalsIgnoreCase("May")) {
            return Calendar.MAY;
        } else if(month.equalsIgnoreCase("Jun")) {
            return Calendar.JUNE;
        } else if(month.equalsIgnoreCase("Jul")) {
            return Calendar.JULY;
        } else if(month.equalsIgnoreCase("Aug")) {
            return Calendar.AUGUST;
        } else if(month.equalsIgnoreCase("Sep")) {
            return Calendar.SEPTEMBER;
        } else if(month.equalsIgnoreCase("Oct")) {
            return Calendar.OCTOBER;
        } else if(month.equalsIgnoreCase("Nov")) {
            return Calendar.NOVEMBER;
        } else if(month.equalsIgnoreCase("Dec")) {
            return Calendar.DECEMBER;
        }
        return -1;
    }
    
    
    private boolean checkOpenGLES20() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0 and any 2.x or later passes.
        return (info.reqGlEsVersion >= 0x20000);
    }
    
    
    /**
     * Re-filters channelArray to authorised channels before handing it to the adapter, then hides
     * the loading dialog.
     */
    protected void onEPGUpdated() {
        
        Log.d(TAG, "onEPGUpdated");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        clearLoadingDialog();
        filterAuthorizedChannels();
        adapter.setChannels(channelArray);
        adapter.notifyDataSetChanged();
    }
    
    
    /**
     * doInBackground returns 1 on success, the HTTP status for any non-200 response, and -1 for a
     * caught exception or an empty body. onPostExecute branches on these values on the UI thread.
     */
    private class FetchChannelsTask extends AsyncTask<Void, Void, Integer>{
        
        private static final String TAG          = "FetchChannelsTask";

        @Override
        protected Integer doInBackground(Void... params) {
            
            Log.i(TAG, "START");
            
            try {
                
                // For example, a host ending in "/" plus "all/channels?country=" and the country
                // code.
                final String allChannels = application.ssmtvHosts.streamServiceHost + "all/channels" + "?country=" + application.getCountryCode();
                
                Log.v(TAG, "allChannels = " + allChannels);
                
                HttpClient httpClient = SSTVApplication.getHttpClient();
                HttpGet httpGet = new HttpGet(allChannels);
                httpGet.addHeader("Accept", "application/json;charset=utf-8");
                httpGet.addHeader("Accept-Charset", "utf-8");
                httpGet.removeHeaders("Accept-Encoding");
                httpGet.addHeader("x-version", "v1_0");
                httpGet.addHeader("x-model-identifier", SSTVApplication.getModelIdentifierHeader());
                httpGet.addHeader("x-subscription-provider", "GOOGLE");
                httpGet.addHeader("x-client-id", "unknown");
                httpGet.addHeader("x-country", application.getCountryCode());
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                
                Header[] headers = response.getAllHeaders();
                String dateHeaderValue = "";
                for(Header header : headers) {
                    Log.d(TAG, "Header: " + header.getName() + " > " + header.getValue());
                    if(header.getName().equalsIgnoreCase("Date")) {
                        dateHeaderValue = header.getValue();
                    }
                }
                Log.d(TAG, "Date = " + dateHeaderValue);
                // The offset is stored before the status check, so error responses also update it.
                setServerTimeOffset(getServerTimeOffsetFromString(dateHeaderValue));
                                
                int responseStatusCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "response code = " + responseStatusCode );
                
                if (responseStatusCode != 200) {
                    return responseStatusCode;
                }
                
                // Channels are collected into a separate list and assigned only after the whole
                // array parses. A parse exception therefore keeps the previous channelArray.
                ArrayList<Channel> tempChannelArray = new ArrayList<Channel>();
                
                if (entity != null) {
                    
                    String retSrc = EntityUtils.toString(entity);
                    Log.d(TAG, "Response: " + retSrc); // this is expecting a response code of 200.
                    
                    // parsing and populating the channel array list
                    JSONArray result = new JSONArray(retSrc);
                    
                    int nrChannels = result.length();
                    
                    channelIds = new String[nrChannels];
                    
                    for(int i=0; i < nrChannels; i++){
                    	
                        JSONObject obj = result.getJSONObject(i);
                        // Each array element wraps the channel under "channel". Its "id" must be a
                        // numeric string, or NumberFormatException ends the fetch with -1.
                        JSONObject objInfo = (JSONObject) obj.get("channel");
                        
                        Channel channel = new Channel(objInfo);
                        
                        String id = objInfo.getString("id");
                        channelIds[i] = id;
                        
                        channel.setId(Integer.valueOf(id));
                        channel.setName(objInfo.getString("name"));
                        
                        JSONObject jsonThumbnails = objInfo.getJSONObject("thumbnail");
                        if(jsonThumbnails != null) {
                            final String androidImage = jsonThumbnails.getString("androidImage");
                            channel.setThumbnail(new Thumbnail(androidImage, 0, 0));
                        }
                        Log.d(TAG, "Got channel: " + channel);
                        tempChannelArray.add(channel);
                    }
                    
                    // Only the field reference changes; the adapter keeps its old list until a
                    // later setChannels call, such as the one in onEPGUpdated.
                    channelArray = tempChannelArray;
                    // everything went fine if we have come here
                    return 1;
                }
            }catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
            
            return -1;
        }
        
        @Override
        protected void onPostExecute(final Integer result) {

            Log.d(TAG, "Got result: " + result);
            
            // On success the channels are marked loaded, filtered, and guide polling starts. 503
            // shows dialog 11, and any other value shows the load-failure message.
            if(result == 1)  {
            	areChannelsLoaded = true;
                filterAuthorizedChannels();
                callbacksHandler.post(epgUpdate);
            }
            else if(result == 503){  // Service down
                showDialog(11);
            }
            else {
            	showLoadingFailMsg();
            }
            
            // Cleared on every outcome so a later getAllChannels can start a new fetch.
            getChannelsTask = null;
        }
    }
    
	/**
	 * Does nothing while a fetch is running, while the app is closing, or before the service hosts
	 * exist.
	 */
	protected void getAllChannels() {
        
        if (getChannelsTask != null || application.isAppClosing() || application.ssmtvHosts == null) {
            Log.d(TAG, "getAllChannels - task already ongoing, app closing or hosts not available");
            return;
        }
        
        getChannelsTask = new FetchChannelsTask();
        getChannelsTask.execute();
    }
   
    @Override
    public boolean onSSTVEvent(int event, int value) {

        Log.d(TAG, "onSSTVEvent: " + event);
        
        // 40000, 40001 and 11000 all re-filter and refresh the list. For 9999, value 0 starts the
        // fetch, -1 shows dialog 18 and -2 shows the load-failure message; other values do
        // nothing.
        switch (event) {

	        // Vodafone activation finished
	        case 40002:
	        	if (value != 200) {
	        		showVodafoneActivationErrorDialog(value);
	        	}      
	    		break;
        
	    	case 40000:
	    	case 40001:
	    	case 11000:
	        	filterAuthorizedChannels();
	        	onEPGUpdated();
	        	break;
        	// Service hosts loaded
        	case 9999:
                if(value == 0) {
                    getAllChannels();
                } else if(-1 == value) {
                    showDialog(18);
                }else if(-2 == value) {
                    showLoadingFailMsg();
                }
                break;
        
        default:
            break;
        }

        // Every event is also passed to BaseActivity, and its result is returned.
        return super.onSSTVEvent(event, value);
    }
    
    /**
     * On screens bigger than large, the size bucket is temporarily set to large around the call
     * and then restored, so super.openOptionsMenu sees no size above large. Setting screenLayout
     * this way also clears its other bits until the restore.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
             Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

}
