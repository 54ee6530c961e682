package com.ralvelor.sky.skysportstv.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.activities.ChannelListActivity;
import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way a user does, with Robolectric as its Android host: the replacement
 * backend runs on 127.0.0.1, the app's configuration setting points at it, and the launcher
 * screen is opened. Prints what the first screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.start(Integer.getInteger("sstv.port", 0));
        System.setProperty("sstv.config.url", server.baseUrl() + "config");
        System.out.println("Replacement backend on " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The simulated device is a phone with OpenGL ES 2.0, as every device that runs the app.
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);

        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        ChannelListActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.channel_list);
        TextView failed = (TextView) activity.findViewById(R.id.loading_fail_txt);
        // Waits for the channels and their now/next listings, as the screen would show them.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && failed.getVisibility() != View.VISIBLE
                && (list.getAdapter().getCount() == 0 || ((Channel) list.getAdapter().getItem(0)).getNextProgram() == null)) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        if (failed.getVisibility() == View.VISIBLE) {
            System.out.println(failed.getText());
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(rowText(list, i));
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.now)).getText() + " | "
                + ((TextView) row.findViewById(R.id.next)).getText();
    }
}
