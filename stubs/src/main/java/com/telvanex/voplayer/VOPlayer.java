// Stand-in for the player engine of the SDK: VOPlayer, the engine's player object. It decodes
// nothing: prepareAsync reads the HLS playlist of its data source over HTTP on a worker thread and
// reports the outcome to the listeners on the main looper, through the engine's event handler;
// a master playlist is read with its first variant's media playlist. While a live stream plays,
// it reads the playlist again every target duration.
package com.telvanex.voplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telvanex.drm.VOWidevineAgent;
import com.telvanex.drm.impl.WidevineAgentImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class VOPlayer
{
    private static final String TAG = "VOPlayer";
    private static final String DRM_AGENT_VERSION = "1.0";

    // Engine message ids, numbered as android.media.MediaPlayer numbers its events
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;

    /** onError extra when the data source cannot be read as a playlist */
    private static final int ERROR_NETWORK = 4001;
    /** onInfo what of a network interruption while playing */
    private static final int INFO_NETWORK = 4000;
    /** onInfo what and extra when the stream changed between audio-only and video */
    private static final int INFO_ALTERNATE = 1000;
    private static final int ALTERNATE_CHANGED = 1002;
    /** Live playlist reload period when the playlist gives no #EXT-X-TARGETDURATION */
    private static final int DEFAULT_TARGET_DURATION_MS = 6000;

    public interface OnInfoListener
    {
        boolean onInfo(VOPlayer mp, int what, int extra);
    }

    public interface OnErrorListener
    {
        boolean onError(VOPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener
    {
        void onPrepared(VOPlayer mp);
    }

    public interface OnBufferingUpdateListener
    {
        void onBufferingUpdate(VOPlayer mp, int percent);
    }

    public interface OnInformationListener
    {
        boolean onInformation(VOPlayer mp, int what, int extra, Object obj);
    }

    /**
     * Layout of the scrubbing sprite sheets: each page holds columns x lines tiles, one every
     * interval ms, taken row by row.
     */
    public static final class ScrubbingSpriteInfo
    {
        final int mSpriteColums;
        final int mSpriteLines;
        final int mInterval;

        public ScrubbingSpriteInfo(int columns, int lines, int interval)
        {
            mSpriteColums = columns;
            mSpriteLines = lines;
            mInterval = interval;
        }
    }

    /** Delivers the engine's events (what, arg1, arg2) to the listeners on the main looper. */
    final Handler eventHandler;

    private final Context context;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnPreparedListener onPreparedListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnInformationListener onInformationListener;
    private WidevineAgentImpl agentWidevine;

    private String dataSource;
    private String userAgent;
    private VOSurfaceView videoView;
    private boolean screenOnWhilePlaying;
    private boolean multithreadDecoding = true;
    private int displayMode;
    private boolean autoplay = true;
    private String subtitleTrackName;
    private int subtitleTrackType;
    private String audioTrackName;

    private boolean instanciated;
    private boolean prepared;
    private boolean playing;
    // Bumped by reset() and release(): no event of a prepare or reload started before them
    // reaches the listeners, even one already queued.
    private volatile int generation;

    // What the last playlist read says
    private int durationMs;
    private int windowMs;
    private int bitrate;
    private int targetDurationMs;
    private float aspectRatio = 1.0f;
    private boolean alternateAudioOnly;

    public VOPlayer(Context context)
    {
        this.context = context;
        eventHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.obj == null || (Integer) msg.obj == generation)
                    dispatchEvent(msg);
            }
        };
        doNativeSetup();
    }

    private void dispatchEvent(Message msg)
    {
        switch (msg.what)
        {
        case MEDIA_PREPARED:
            prepared = true;
            if (onPreparedListener != null)
                onPreparedListener.onPrepared(this);
            break;
        case MEDIA_BUFFERING_UPDATE:
            if (onBufferingUpdateListener != null)
                onBufferingUpdateListener.onBufferingUpdate(this, msg.arg1);
            break;
        case MEDIA_ERROR:
            if (onErrorListener != null)
                onErrorListener.onError(this, msg.arg1, msg.arg2);
            break;
        case MEDIA_INFO:
            if (onInfoListener != null)
                onInfoListener.onInfo(this, msg.arg1, msg.arg2);
            break;
        default:
            break;
        }
    }

    public static String getDRMAgentVersion()
    {
        return DRM_AGENT_VERSION;
    }

    public void setOnInfoListener(OnInfoListener listener)
    {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener)
    {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener)
    {
        onPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
        onBufferingUpdateListener = listener;
    }

    public void setOnInformationListener(OnInformationListener listener)
    {
        onInformationListener = listener;
    }

    /** @throws IOException when uri is not a URL; IllegalArgumentException when it is not http(s) */
    public void setDataSource(String uri) throws IOException, IllegalArgumentException
    {
        if (uri == null)
            throw new IllegalArgumentException("null data source");
        String protocol = new URL(uri).getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https"))
            throw new IllegalArgumentException("not an http(s) data source: " + uri);
        dataSource = uri;
    }

    public String getDataSource()
    {
        return dataSource;
    }

    public boolean isMediaPlayerInstanciated()
    {
        return instanciated;
    }

    public void doNativeSetup()
    {
        instanciated = true;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        screenOnWhilePlaying = screenOn;
        updateKeepScreenOn();
    }

    public void setVideoView(VOSurfaceView view)
    {
        videoView = view;
        updateKeepScreenOn();
    }

    private void updateKeepScreenOn()
    {
        if (videoView != null)
            videoView.setKeepScreenOn(screenOnWhilePlaying && playing);
    }

    public void forceMultithreadDecoding(boolean force)
    {
        multithreadDecoding = force;
    }

    /** 0 fit, 1 stretched, 2 cropped */
    public void changeDisplayMode(int mode)
    {
        displayMode = mode;
    }

    public boolean isAutoplay()
    {
        return autoplay;
    }

    public void setSubtitleTrack(String name, int type)
    {
        subtitleTrackName = name;
        subtitleTrackType = type;
    }

    public void setAudioTrack(String name)
    {
        audioTrackName = name;
    }

    /**
     * Reads the data source on a worker thread. A Widevine rights operation runs there instead of
     * playback when there is one. Otherwise a 200 answer whose body starts with #EXTM3U reports
     * onInfo(1000, 1002) when it turns audio-only or back to video, then buffering 100 and
     * prepared; anything else reports onError(1, 4001).
     */
    public void prepareAsync() throws IllegalStateException
    {
        if (dataSource == null)
            throw new IllegalStateException("prepareAsync called without a data source");
        final int session = generation;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (runRightsOperation())
                    return;
                readPlaylist(session);
            }
        }, TAG + "#prepare").start();
    }

    /**
     * Drives a rights operation of the Widevine agent from the prepare worker. Returns true when
     * it ran one (and reported it), false for normal playback.
     */
    private boolean runRightsOperation()
    {
        if (agentWidevine == null || agentWidevine.getOperation() == WidevineAgentImpl.RightsOperation.UNKNOWN)
            return false;
        RightsOperationListener listener = new RightsOperationListener();
        agentWidevine.setDrmManagerListener(listener);
        agentWidevine.createDrmManager(context);
        agentWidevine.applyOperationMode();
        int error = listener.await();
        if (error == 0)
        {
            // An acquired licence is kept (the agent stores only persistent ones).
            if (agentWidevine.getOperation() == WidevineAgentImpl.RightsOperation.ACQUIRE)
                agentWidevine.storeLicense();
            if (onInformationListener != null)
                onInformationListener.onInformation(this, 3000, 3002, null);
        }
        else if (onErrorListener != null)
            onErrorListener.onError(this, 1, error);
        return true;
    }

    /** Waits for the DRM manager's outcome: 0 when done, else the error extra. */
    private static final class RightsOperationListener implements com.telvanex.drm.impl.VOWidevineDrmManager.OnDrmManagerListener
    {
        private final java.util.concurrent.CountDownLatch ended = new java.util.concurrent.CountDownLatch(1);
        private volatile int error;

        @Override
        public void onDrmManagerDone(com.telvanex.drm.impl.VOWidevineDrmManager manager)
        {
            ended.countDown();
        }

        @Override
        public void onDrmManagerError(com.telvanex.drm.impl.VOWidevineDrmManager manager, int extra)
        {
            error = extra;
            ended.countDown();
        }

        int await()
        {
            try
            {
                ended.await();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "rights operation interrupted");
                return -1;
            }
            return error;
        }
    }

    private void readPlaylist(int session)
    {
        String body = fetchPlaylist(dataSource);
        String variant = body == null ? null : variantUri(body);
        if (variant != null)
        {
            // The master's variants and the segments of its first variant's media playlist
            String media = fetchPlaylist(variant);
            body = media == null ? null : body + "\n" + media;
        }
        if (body != null)
        {
            boolean audioOnly = alternateAudioOnly;
            parsePlaylist(body);
            if (audioOnly != alternateAudioOnly)
                postEvent(session, MEDIA_INFO, INFO_ALTERNATE, ALTERNATE_CHANGED);
            postEvent(session, MEDIA_BUFFERING_UPDATE, 100, 0);
            postEvent(session, MEDIA_PREPARED, 0, 0);
        }
        else
            postEvent(session, MEDIA_ERROR, 1, ERROR_NETWORK);
    }

    /**
     * While a live stream plays, its playlist is read again every target duration, as a live
     * player does. A read that fails reports a network interruption, onInfo(4000, 4001).
     */
    private final Runnable reloadTask = new Runnable()
    {
        @Override
        public void run()
        {
            final int session = generation;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (fetchPlaylist(dataSource) == null)
                        postEvent(session, MEDIA_INFO, INFO_NETWORK, ERROR_NETWORK);
                    if (session == generation && playing)
                        eventHandler.postDelayed(reloadTask, targetDurationMs);
                }
            }, TAG + "#reload").start();
        }
    };

    /** The playlist at url, or null when it answers no playlist or cannot be reached. */
    private String fetchPlaylist(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code == 200)
            {
                String body = readAll(connection.getInputStream());
                if (body.startsWith("#EXTM3U"))
                    return body;
                Log.e(TAG, "not a playlist: " + url);
            }
            else
                Log.e(TAG, "HTTP " + code + " for " + url);
        }
        catch (IOException e)
        {
            Log.e(TAG, "cannot read " + url + ": " + e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /** The first variant of a master playlist, resolved against the data source; null for a media playlist. */
    private String variantUri(String body)
    {
        String[] lines = body.split("\r?\n");
        for (int i = 0; i + 1 < lines.length; i++)
            if (lines[i].startsWith("#EXT-X-STREAM-INF:"))
                return URI.create(dataSource).resolve(lines[i + 1].trim()).toString();
        return null;
    }

    private static String readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Duration (VOD only, #EXT-X-ENDLIST) and window from the #EXTINF durations; bitrate, aspect
     * ratio and audio-only from the variants (#EXT-X-STREAM-INF BANDWIDTH, RESOLUTION) of a master
     * playlist: a master whose variants carry no RESOLUTION has no video.
     */
    private void parsePlaylist(String body)
    {
        double seconds = 0;
        boolean ended = false;
        int variants = 0;
        int videoVariants = 0;
        int bandwidth = 0;
        float ratio = 1.0f;
        int target = DEFAULT_TARGET_DURATION_MS;
        for (String line : body.split("\r?\n"))
        {
            if (line.startsWith("#EXT-X-TARGETDURATION:"))
                target = Integer.parseInt(line.substring(22).trim()) * 1000;
            else if (line.startsWith("#EXTINF:"))
            {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            }
            else if (line.startsWith("#EXT-X-ENDLIST"))
                ended = true;
            else if (line.startsWith("#EXT-X-STREAM-INF:"))
            {
                variants++;
                String bw = attribute(line, "BANDWIDTH");
                if (variants == 1 && bw != null)
                    bandwidth = Integer.parseInt(bw);
                String resolution = attribute(line, "RESOLUTION");
                if (resolution != null)
                {
                    String[] wxh = resolution.split("x");
                    if (videoVariants++ == 0)
                        ratio = Float.parseFloat(wxh[0]) / Float.parseFloat(wxh[1]);
                }
            }
        }
        windowMs = (int) Math.round(seconds * 1000);
        durationMs = ended ? windowMs : 0;
        bitrate = bandwidth;
        targetDurationMs = target;
        aspectRatio = ratio;
        alternateAudioOnly = variants > 0 && videoVariants == 0;
    }

    private static String attribute(String line, String name)
    {
        for (String part : line.substring(line.indexOf(':') + 1).split(","))
            if (part.startsWith(name + "="))
                return part.substring(name.length() + 1);
        return null;
    }

    private void postEvent(int session, int what, int arg1, int arg2)
    {
        if (session == generation)
            eventHandler.obtainMessage(what, arg1, arg2, session).sendToTarget();
    }

    public void start() throws IllegalStateException
    {
        if (!prepared)
            throw new IllegalStateException("start called before onPrepared");
        playing = true;
        updateKeepScreenOn();
        if (durationMs == 0)
            eventHandler.postDelayed(reloadTask, targetDurationMs);
    }

    public void stop()
    {
        playing = false;
        eventHandler.removeCallbacks(reloadTask);
        updateKeepScreenOn();
    }

    /** Stops and forgets the prepared state and what the playlist said; the data source stays. */
    public void reset()
    {
        generation++;
        prepared = false;
        parsePlaylist("");
        stop();
    }

    public void release()
    {
        reset();
        instanciated = false;
    }

    public boolean isHttpStreamingAlternateAudioOnly()
    {
        return alternateAudioOnly;
    }

    /** True when the expires query parameter (epoch ms) of the data source lies in the past. */
    public boolean sstv_isAnyCookieExpired()
    {
        if (dataSource == null)
            return false;
        String expires = Uri.parse(dataSource).getQueryParameter("expires");
        if (expires == null)
            return false;
        try
        {
            return Long.parseLong(expires) < System.currentTimeMillis();
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /** 0 for a live stream */
    public int getDurationMs()
    {
        return durationMs;
    }

    /** {start, end} in ms of the window the playlist lists */
    public int[] getHttpStreamingSeekableRange()
    {
        return new int[] { 0, windowMs };
    }

    /** Width over height of the video, 1 while unknown */
    public float getAspectRatio()
    {
        return aspectRatio;
    }

    public int getHttpStreamingCurrentBitrate()
    {
        return bitrate;
    }

    public VOWidevineAgent getAgentWidevine()
    {
        if (agentWidevine == null)
            agentWidevine = new WidevineAgentImpl(context, this);
        return agentWidevine;
    }
}
