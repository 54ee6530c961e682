/*
 * Help screen whose rows open pages in the app's browser activity and whose About row shows a
 * version dialog. The FAQ, terms, licence and privacy pages are built from the content host, and
 * the status page from the stream service host, so ssmtvHosts must already be loaded. A single
 * click handler dispatches on the view id for all rows and the menu button. The screen listens for
 * application events only between onResume and onPause.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralvelor.sky.skysportstv.google.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener  {
    
    private ImageButton mMenuBtn = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.help_layout);
        
        RelativeLayout faq_layout = (RelativeLayout) findViewById(R.id.faq_layout);
        RelativeLayout terms_layout = (RelativeLayout) findViewById(R.id.terms_layout);
        RelativeLayout vodafoneterms_layout = (RelativeLayout) findViewById(R.id.vodafone_terms_layout);
        RelativeLayout licenses_layout = (RelativeLayout) findViewById(R.id.licenses_layout);
        RelativeLayout about_layout = (RelativeLayout) findViewById(R.id.about_layout);
        RelativeLayout status_layout = (RelativeLayout) findViewById(R.id.status_layout);
        RelativeLayout privacy_layout = (RelativeLayout) findViewById(R.id.privacy_layout);
        
        mMenuBtn = (ImageButton) findViewById(R.id.BtnMenu);
    
        faq_layout.setOnClickListener(this);
        terms_layout.setOnClickListener(this);
        vodafoneterms_layout.setOnClickListener(this);
        licenses_layout.setOnClickListener(this);
        about_layout.setOnClickListener(this);
        status_layout.setOnClickListener(this);
        privacy_layout.setOnClickListener(this);
        
        mMenuBtn.setOnClickListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        
        // The menu resource is shared with ChannelListActivity. Items are picked by position, so
        // reordering the resource changes which item is shown and which is hidden.
        menu.getItem(0).setVisible(true);
        menu.getItem(1).setVisible(false);
        return true;
    }
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        
	        case R.id.faq_layout:
	
	            // contentHost is concatenated directly with a relative path, so it is expected to
	            // end with "/".
	            startBrowserActivityForURL(application.ssmtvHosts.contentHost + "android/html/faqs.html", "FAQs");
	            break;
	            
	        case R.id.terms_layout:
	            
	            startBrowserActivityForURL(application.ssmtvHosts.contentHost + "android/html/terms.html", "Terms and Conditions");
	            break;
	            
	        case R.id.vodafone_terms_layout:
	            
	            startBrowserActivityForURL(application.ssmtvHosts.contentHost + "android/html/vodafone_terms.html", "Vodafone Terms and Conditions");
	            break;
	            
	        case R.id.licenses_layout:
	            
	            startBrowserActivityForURL(application.ssmtvHosts.contentHost + "android/html/licenses.html", "Licenses");
	            break;
	              
	        case R.id.status_layout:
	
	            // The status page comes from the stream service host rather than the content host.
	            startBrowserActivityForURL(application.ssmtvHosts.streamServiceHost + "android/service/status", "Service Status");
	            break;
	        
	        case R.id.about_layout:
	            
	            // The string resource is kept as the message if the package lookup fails;
	            // otherwise the message is rebuilt from versionName.
	            String aboutMessage = getResources().getString(R.string.app_version);
	            try {
	                PackageInfo info = getPackageManager().getPackageInfo( getPackageName(), 0);
	                aboutMessage = "SSMTV V" + info.versionName + "  BSkyB \u00a9";
	            } catch (PackageManager.NameNotFoundException e) {
	            }
	            
	            if (!"PROD".equalsIgnoreCase("prod")) {
	                aboutMessage += " (PROD)";
	            }
	            
	            AlertDialog alertDialog  = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("About").setMessage(aboutMessage).setCancelable(true).create();
	            alertDialog.show();
	            break;

	        case R.id.privacy_layout:
	            
	        	startBrowserActivityForURL(application.ssmtvHosts.contentHost + "android/html/privacy_policy.html", "Privacy Policy");
	            break;
	               
	        case R.id.BtnMenu:
	        	openOptionsMenu();
	            break;
	
	    default:
	    	break;	        
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        application.registerOnSSTVEventListener(this);  
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// dismissDialog throws when dialog 29 was never shown, so the exception is ignored.
    	try {
            dismissDialog(29);
        } catch (Exception e) {}
    	
        application.unregisterOnSSTVEventListener(this);
    }
    
    /**
     * The help screen finishes after the base class shows the info screen, so it is not left on
     * the back stack.
     */
    @Override
    protected void showInfoScreen() {
        super.showInfoScreen();
        this.finish();
    }
    
    /**
     * Same as in ChannelListActivity: the size bucket is lowered to large for the call on bigger
     * screens, then restored.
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
