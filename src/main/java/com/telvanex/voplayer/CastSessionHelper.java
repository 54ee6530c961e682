/*
 * Hands playback of a VOPlayer over to a Google Cast receiver and back again. A session listener
 * reacts to a cast session starting by restarting the local player's preparation. It reacts to the
 * session ending by remembering the receiver's active audio and subtitle tracks and reapplying
 * them locally. play() builds a load request from the content URL, DRM settings, metadata and
 * local track lists. It sends the request only when the receiver is not already showing the same
 * content. The cast session and its active flag are static, so every instance and the static
 * controls (seek2, stop, pause, getPosition, track getters) share one session. Setters for
 * content, DRM and metadata must run before play, which reads them at call time.
 */
package com.telvanex.voplayer;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.telvanex.drm.impl.DrmAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Package-private Google Cast session helper for VOPlayer. */
final class CastSessionHelper {
  /**
   * Shared by all instances and static methods; seek2, stop, pause, getPosition and isSameContent
   * dereference it directly and so require a non-null session.
   */
  private static CastSession castSession;

  private final long reserved = 0L;
  private CastContext castContext = null;
  /**
   * Makes attachPlayer take effect once, so the first player passed in stays bound to this helper.
   */
  private boolean playerAttached = false;
  private VOPlayer player = null;
  private SessionManager sessionManager = null;
  /**
   * Created once by setNamespace and registered for messages on whichever session is current when
   * it is created or when a session starts.
   */
  private MessageChannel messageChannel;
  private MediaMetadata metadata = null;
  /**
   * Set true when a session starts or ends; read back through isReady.
   */
  private boolean ready = false;
  private int bufferLevel = 0;
  /**
   * Subtitle name, subtitle type code and audio name captured in onSessionEnding and reapplied to
   * the local player in onSessionEnded.
   */
  private String subtitleName = null;
  private int subtitleType = 0;
  private String audioName = null;
  /**
   * Per-content DRM and content values; null means loadMedia and play fall back to the matching
   * default fields below.
   */
  private String licenseUrl = null;
  private String protectionSystem = null;
  private String drmTypeName = null;
  private String[] cookies = null;
  private String licenseCustomData = null;
  private String contentUrl = null;
  private DrmAgent.EDrmType drmType = DrmAgent.EDrmType.DRM_TYPE_UNKNOWN;
  private String defaultLicenseData = null;
  private String[] defaultCookies = null;
  private String defaultProtectionSystem = null;
  /**
   * Copied from the player when a session starts and passed as the autoplay flag of every load
   * request.
   */
  private boolean autoplay = true;
  /**
   * Snapshot of receiver playback taken as a session ends; starts true so wasPlaying() reports
   * true before any session has ended.
   */
  private boolean wasPlaying = true;

  private final RemoteMediaClient.Callback mediaCallback = new MediaCallback();
  /**
   * Only onSessionStarted and setNamespace set this true, and onSessionEnded clears it;
   * isConnected needs it together with a session.
   */
  private static boolean sessionActive;
  /**
   * Created lazily in setCastContext so repeated calls reuse one listener, which removeListener
   * later detaches.
   */
  private SessionManagerListener sessionListener = null;

  /**
   * Translates session manager events into local player actions; only start, ending and end do
   * work, and all other callbacks are deliberately empty.
   */
  private final class SessionListener implements SessionManagerListener {
    @Override
    public void onSessionStarted(Session session, String sessionId) {
      // Request to be notified about player events
      castSession = sessionManager.getCurrentCastSession();
      sessionActive = true;
      // The message channel exists only if setNamespace already ran; otherwise no custom messages
      // are received for this session.
      if (null != messageChannel && null != castSession) {
        try {
          castSession.setMessageReceivedCallbacks(messageChannel.getNamespace(), messageChannel);
        } catch (IOException e) {
          // ignored
        }
      }

      if (castSession != null && castSession.getRemoteMediaClient() != null) {
        castSession.getRemoteMediaClient().registerCallback(mediaCallback);
      }

      // Captured before the local player is stopped so the next load request uses the player's own
      // autoplay setting.
      autoplay = player.isAutoplay();

      setReady(true);

      // Stops and re-prepares the local player now that a session is active; an
      // IllegalStateException from a player in the wrong state is swallowed.
      try {
        // stop current player
        player.stop();

        player.prepareAsync();

      } catch (IllegalStateException e) {
        // ignored
      }
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionEnding(Session session) {
      // Remember the active tracks so they can be restored on the local player
      long[] activeTrackIds = {0};

      // Cleared first so a track choice from an earlier session is not reapplied if this session
      // has no matching active tracks.
      subtitleName = null;
      subtitleType = 0;
      audioName = null;

      // Must be read here, while the remote client still reports state, because onSessionEnded
      // restarts the local player.
      wasPlaying = isPlaying();

      List<MediaTrack> tracks = null;
      if (null != castSession && null != castSession.getRemoteMediaClient()) {
        if (null != castSession.getRemoteMediaClient().getMediaInfo()) {
          tracks = castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks();
        }
        if (null != castSession.getRemoteMediaClient().getMediaStatus()) {
          activeTrackIds =
              castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds();
        }
      }
      // Example: active ids {1,4}, where track 1 is audio "en" and track 4 is a text subtitle
      // "fr", gives audioName "en" and subtitleName "fr". If several active tracks match a kind,
      // the last match wins. The default id 0 matches no track built by buildTrackSelection, whose
      // ids start at 1.
      if (null != tracks
          && 0 != tracks.size()
          && activeTrackIds != null
          && 0 != activeTrackIds.length) {
        for (long id : activeTrackIds) {
          for (MediaTrack track : tracks) {
            if (id == track.getId()) {
              if ((track.getType() == MediaTrack.TYPE_TEXT)
                  && (track.getSubtype() == MediaTrack.SUBTYPE_SUBTITLES)) {
                subtitleName = track.getName();
                subtitleType = subtitleTypeFromMime(track.getContentType());
              }
              if (track.getType() == MediaTrack.TYPE_AUDIO) {
                audioName = track.getName();
              }
            }
          }
        }
      }
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
    }

    @Override
    public void onSessionEnded(Session session, int error) {
      sessionActive = false;
      if (castSession != null && castSession.getRemoteMediaClient() != null) {
        // Unregisters from the old session's client before the field is replaced below.
        castSession.getRemoteMediaClient().unregisterCallback(mediaCallback);
      }
      // Re-read after the end event, so the shared field may become null here.
      castSession = sessionManager.getCurrentCastSession();
      setReady(true);
      // Restarts the local player first; the remembered tracks are applied after prepareAsync so
      // they target the newly prepared content.
      try {
        player.stop();
        player.prepareAsync();
      } catch (IllegalStateException e) {
        // ignored
      }

      if (subtitleName != null) {
        // Restores the subtitle by name plus the type code derived from the receiver track's MIME
        // type.
        player.setSubtitleTrack(subtitleName, subtitleType);
      }

      if (audioName != null) {
        player.setAudioTrack(audioName);
      }
    }

    @Override
    public void onSessionStarting(Session session) {
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
    }
  }

  protected CastSessionHelper(CastContext context, VOPlayer player) {
    // The player is bound before setCastContext, because session callbacks fired from there
    // dereference it.
    attachPlayer(player);

    castContext = null;
    autoplay = true;
    wasPlaying = true;
    setCastContext(context); // attaches to the current session of this context
  }

  /**
   * Registers no session listener; the message channel is hooked up only if a shared session
   * already exists from another helper.
   */
  protected CastSessionHelper(String namespace, VOPlayer player) {
    attachPlayer(player);
    autoplay = true;
    wasPlaying = true;
    setNamespace(namespace);
  }

  /**
   * Expects a non-null MIME string and returns the subtitle type code used by VOSubtitleTrack;
   * unknown types give 0. buildTrackSelection applies the inverse mapping, writing code 6 back as
   * TTML, so an "application/mp4" track does not keep its original MIME type on a round trip.
   */
  private static int subtitleTypeFromMime(String mime) {
    if (mime.equals("text/vtt")) {
      return 3;
    } else if (mime.equals("application/ttml+xml") || mime.equals("application/mp4")) {
      return 6;
    } else if (mime.equals("text/cea-708")) {
      return 2;
    } else {
      return 0;
    }
  }

  /**
   * Numbers tracks from 1 with one counter, audio first and subtitles after it. Example: 2 audio
   * and 3 subtitle tracks get ids 1,2 and 3,4,5; if audioName matches the second audio and
   * subtitleName the first subtitle, the active ids are {2,3}. Every track whose name matches is
   * marked active, so duplicate names mark several. An IllegalStateException ends that loop and
   * keeps the tracks built so far.
   */
  private TrackSelection buildTrackSelection(
      VOAudioTrack[] audioTracks,
      String audioName,
      VOSubtitleTrack[] subtitleTracks,
      String subtitleName) {
    TrackSelection result = new TrackSelection();
    // Starts at 1 because 0 is the "no track" value returned by findActiveTrackId and findTrackId.
    long id = 1;

    if (null != audioTracks) {
      try {
        for (VOAudioTrack track : audioTracks) {
          if (track.getName().equals(audioName)) {
            result.setActiveTrackId(id);
          }
          MediaTrack mt =
              new MediaTrack.Builder(id, MediaTrack.TYPE_AUDIO)
                  .setContentType(track.getCodec())
                  .setLanguage(track.getLanguage())
                  .setName(track.getName())
                  .build();
          result.setTrack(mt);
          id++;
        }
      } catch (IllegalStateException e) {
        // ignored
      }
    }

    if (null != subtitleTracks) {
      try {
        for (VOSubtitleTrack track : subtitleTracks) {
          if (track.getName().equals(subtitleName)) {
            result.setActiveTrackId(id);
          }
          // Subtitle type codes other than those three give an empty content type.
          MediaTrack mt =
              new MediaTrack.Builder(id, MediaTrack.TYPE_TEXT)
                  .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                  .setContentType(
                      (track.getSubtitleType() == 2)
                          ? "text/cea-708"
                          : ((track.getSubtitleType() == 3)
                              ? "text/vtt"
                              : ((track.getSubtitleType() == 6)
                                  ? "application/ttml+xml"
                                  : "")))
                  .setLanguage(track.getLanguage())
                  .setName(track.getName())
                  .build();
          result.setTrack(mt);
          id++;
        }
      } catch (IllegalStateException e) {
        // ignored
      }
    }
    return result;
  }

  /**
   * Position is passed straight to RemoteMediaClient.seek, which takes milliseconds.
   */
  protected static void seek2(int position) {
    castSession.getRemoteMediaClient().seek(position);
  }

  private void attachPlayer(VOPlayer player) {
    // A later call with another player is ignored.
    if (!playerAttached) {
      this.player = player;
      playerAttached = true;
    }
  }

  /**
   * Sends the receiver a MediaInfo whose custom data carries the license URL, protection system,
   * license custom data and optional cookies. isSameContent later reads these back to decide
   * whether a new load is needed. Nothing is sent when there is no remote client or when building
   * the JSON fails.
   */
  private void loadMedia(
      final String contentUrl,
      final String licenseUrl,
      final String protectionSystem,
      final double position,
      final boolean islive,
      final int[] range,
      final VOAudioTrack[] audioTracks,
      final String audioName,
      final VOSubtitleTrack[] subtitleTracks,
      final String subtitleName) {
    TrackSelection trackSelection =
        buildTrackSelection(audioTracks, audioName, subtitleTracks, subtitleName);

    try {
      JSONObject urlData = new JSONObject();
      urlData.put("licenseUrl", licenseUrl);
      urlData.put("protectionSystem", protectionSystem);
      // The per-content value wins over the default; JSONObject.put with a null value leaves the
      // key out.
      urlData.put(
          "licenseCustomData", (null == licenseCustomData) ? defaultLicenseData : licenseCustomData);
      // Per-content cookies replace the defaults rather than merging with them.
      if ((cookies != null) || defaultCookies != null) {
        urlData.put(
            "cookies", new JSONArray((null == cookies) ? defaultCookies : cookies));
      }

      RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
      if (remoteMediaClient != null) {
        // The fractional part of the position is dropped by the long cast.
        if (!islive) {
          remoteMediaClient
              .load(
                  new MediaInfo.Builder(contentUrl)
                      .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                      .setContentType(mimeTypeForUrl(contentUrl))
                      .setMetadata(metadata)
                      .setMediaTracks(trackSelection.getTracks())
                      .setCustomData(urlData)
                      .build(),
                  new MediaLoadOptions.Builder()
                      .setAutoplay(autoplay)
                      .setPlayPosition((long) position)
                      .setActiveTrackIds(trackSelection.getActiveTracksId())
                      .build());
        } else {
          /* without a position, start at the length of the range */
          long startPosition;

          // With no position, a live stream starts at the range length. Example: range {100,700}
          // and position 0 give 600, while position 42.9 gives 42. range must hold two elements
          // whenever position is 0.
          startPosition =
              (position != 0) ? (long) position : (range[1] - range[0]);
          remoteMediaClient
              .load(
                  new MediaInfo.Builder(contentUrl)
                      .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                      .setContentType(mimeTypeForUrl(contentUrl))
                      .setMetadata(metadata)
                      .setMediaTracks(trackSelection.getTracks())
                      .setCustomData(urlData)
                      .build(),
                  new MediaLoadOptions.Builder()
                      .setAutoplay(autoplay)
                      .setPlayPosition(startPosition)
                      .setActiveTrackIds(trackSelection.getActiveTracksId())
                      .build());
        }
      }

    } catch (JSONException e) {
      // ignored
    }
  }

  /**
   * Linear scan of the receiver's active ids; false when there is no media status.
   */
  private static boolean isTrackActive(long id) {
    boolean result = false;
    if ((null != castSession.getRemoteMediaClient().getMediaStatus())
        && (null != castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds())) {

      for (long x : castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds()) {
        if (x == id) result = true;
      }
    }
    return result;
  }

  /**
   * Requires a non-null session, remote client and MediaInfo; play checks the latter two before
   * calling. An idle receiver never counts as the same content, so it is always reloaded.
   */
  private static boolean isSameContent(
      final String contentUrl, final String licenseUrl, final String protectionSystem) {
    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
    String currentContentUrlRmC =
        remoteMediaClient.getMediaInfo().getContentId(); // content Url from Remote Media Client
    int playerStateRmC = remoteMediaClient.getPlayerState();
    String currentLicenseUrl = null;
    String currentProtectionSystem = null;

    if (MediaStatus.PLAYER_STATE_IDLE == playerStateRmC) {
      return false;
    }

    try {
      // getString throws when a key is missing. With no licenseUrl key both values stay null; with
      // licenseUrl but no protectionSystem, only the URL is set. Example: stored {licenseUrl:"L"}
      // compared with ("C","L",null) for content "C" matches.
      JSONObject urlData = remoteMediaClient.getMediaInfo().getCustomData();
      if (null != urlData) {
        currentLicenseUrl = urlData.getString("licenseUrl");
        currentProtectionSystem = urlData.getString("protectionSystem");
      }
    } catch (JSONException e) {
      // ignored
    }

    // With no license URL on either side, matching content URLs are enough and the protection
    // system is not compared. A stored license URL requires both the license URL and the
    // protection system to match (a protection system missing on both sides matches).
    if ((currentContentUrlRmC == null)
        || (!currentContentUrlRmC.equals(contentUrl))
        || ((null == currentLicenseUrl) && (null != licenseUrl))
        || ((null != currentLicenseUrl)
            && ((!currentLicenseUrl.equals(licenseUrl))
                || ((null == currentProtectionSystem) && (null != protectionSystem))
                || ((null != currentProtectionSystem)
                    && !currentProtectionSystem.equals(protectionSystem))))) {
      return false;
    }
    return true;
  }

  /**
   * Requires a non-null session; without a remote client it does nothing.
   */
  protected static void stop() {
    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
    if (null == remoteMediaClient) {
      return;
    }
    remoteMediaClient.stop();
  }

  /**
   * Returns the id of an active track of the given kind, or 0 if none, if the kind is neither
   * audio nor text, or if info or status is missing. With several active tracks of that kind, the
   * last in media-track order wins.
   */
  private static long findActiveTrackId(int trackType) {
    long result = 0;

    if (((MediaTrack.TYPE_AUDIO == trackType) || (MediaTrack.TYPE_TEXT == trackType))
        && null != castSession
        && null != castSession.getRemoteMediaClient()
        && null != castSession.getRemoteMediaClient().getMediaInfo()
        && null != castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks()
        && null != castSession.getRemoteMediaClient().getMediaStatus()
        && null != castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds()) {
      List<MediaTrack> mediaTracks =
          castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks();
      for (MediaTrack x : mediaTracks) {
        if (x.getType() == trackType) {
          for (long id : castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds()) {
            if (id == x.getId()) {
              result = x.getId();
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Matches by exact name and kind, and the last matching track wins. Returns 0 when nothing
   * matches, which callers treat as not found.
   */
  private static long findTrackId(String name, int trackType) {
    long result = 0;
    if (((MediaTrack.TYPE_AUDIO == trackType) || (MediaTrack.TYPE_TEXT == trackType))
        && null != castSession
        && null != castSession.getRemoteMediaClient()
        && null != castSession.getRemoteMediaClient().getMediaInfo()
        && null != castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks()) {
      List<MediaTrack> mediaTracks =
          castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks();
      for (MediaTrack x : mediaTracks) {
        if (x.getType() == trackType && x.getName() != null && x.getName().equals(name)) {
          result = x.getId();
        }
      }
    }
    return result;
  }

  /**
   * Returns 0 as soon as the request is sent, not when the receiver accepts it, and -1 when there
   * is no remote client.
   */
  private int applyActiveTracks(long[] activeTrackIds) {
    int result = -1;
    if (null != castSession && null != castSession.getRemoteMediaClient()) {
      PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult;
      ResultCallback resultCallback;

      resultCallback =
          new ResultCallback() {
            @Override
            public void onResult(Result r) {
              if (r instanceof RemoteMediaClient.MediaChannelResult) {
                RemoteMediaClient.MediaChannelResult x = (RemoteMediaClient.MediaChannelResult) r;
                x.getStatus().isSuccess();
              }
            }
          };

      pendingResult = castSession.getRemoteMediaClient().setActiveMediaTracks(activeTrackIds);
      pendingResult.setResultCallback(resultCallback);
      result = 0;
    }
    return result;
  }

  /**
   * Replaces the active track of the same kind with trackId and keeps the others. Example: active
   * {1,4}, where 4 is the active text track; enabling text track 5 gives {1,5}. If trackId is
   * already the active one it is dropped and re-added, so no duplicate appears. Returns -1 for id
   * 0, a kind other than audio or text, or missing status.
   */
  private int enableTrack(long trackId, int trackType) {
    int result = -1;
    if (0 != trackId
        && (MediaTrack.TYPE_TEXT == trackType || MediaTrack.TYPE_AUDIO == trackType)
        && null != castSession
        && null != castSession.getRemoteMediaClient()
        && null != castSession.getRemoteMediaClient().getMediaStatus()) {
      long[] newActiveIds = null;
      List<Long> activeIds = new ArrayList<Long>();

      if (null != castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds()) {
        int count = castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds().length;
        int i;

        i = 0;
        if (0 != count) {
          for (long id : castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds()) {
            // findActiveTrackId re-reads the media status on each pass and returns the same id
            // throughout the loop.
            if (id != findActiveTrackId(trackType)) {
              activeIds.add(id);
            }
          }
          /* Add new track */
          activeIds.add(trackId);

          newActiveIds = new long[activeIds.size()];
          i = 0;
          for (long id : activeIds) {
            newActiveIds[i++] = id;
          }
        } else {
          // With no active tracks the new set holds only the requested id.
          newActiveIds = new long[1];
          newActiveIds[0] = trackId;
        }
      } else {
        newActiveIds = new long[1];
        newActiveIds[0] = trackId;
      }
      // Apply the new set of active tracks
      result = applyActiveTracks(newActiveIds);
    }
    return result;
  }

  protected static boolean isConnected() {
    // Both static values are required: a session picked up by setCastContext alone does not count
    // as connected until a session start or setNamespace sets the flag.
    return ((null != castSession) && (true == sessionActive));
  }

  protected static boolean isPlaying() {
    // Reports playing only when the receiver has a media session that is actively playing; false
    // with no session.
    if (null != castSession) {
      final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
      return remoteMediaClient != null
          && remoteMediaClient.hasMediaSession()
          && remoteMediaClient.isPlaying();
    }
    return false;
  }

  protected static void pause() {
    // Requires a non-null session; an IllegalStateException from the client is swallowed.
    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
    if (remoteMediaClient != null) {
      try {
        remoteMediaClient.pause();
      } catch (IllegalStateException e) {
        // ignored
      }
    }
  }

  protected static int getPosition() {
    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
    // Approximate receiver position in milliseconds, narrowed to int; 0 without a remote client.
    return remoteMediaClient != null ? (int) remoteMediaClient.getApproximateStreamPosition() : 0;
  }

  /**
   * Returns null rather than an empty array when info, tracks, status or active ids are missing.
   * Every text track is included whatever its subtype, and the subtype is passed through.
   */
  protected static VOSubtitleTrack[] getSubtitleTracks() {

    if ((castSession != null)
        && (castSession.getRemoteMediaClient() != null)
        && (castSession.getRemoteMediaClient().getMediaInfo() != null)
        && (castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks() != null)
        && (null != castSession.getRemoteMediaClient().getMediaStatus())
        && (null != castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds())) {
      List<MediaTrack> mediaTracks =
          castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks();
      List<VOSubtitleTrack> voSubTracks = new ArrayList<VOSubtitleTrack>();
      for (MediaTrack x : mediaTracks) {
        if (x.getType() == MediaTrack.TYPE_TEXT) {
          voSubTracks.add(
              new VOSubtitleTrack(
                  x.getName(),
                  x.getLanguage(),
                  subtitleTypeFromMime(x.getContentType()),
                  isTrackActive(x.getId()),
                  x.getSubtype()));
        }
      }
      return voSubTracks.toArray(new VOSubtitleTrack[voSubTracks.size()]);
    }
    return null;
  }

  /**
   * Returns null under the same conditions as getSubtitleTracks. The receiver track's MIME content
   * type fills the codec slot, mirroring buildTrackSelection, which sent the codec as the content
   * type.
   */
  protected static VOAudioTrack[] getAudioTracks() {

    if ((castSession != null)
        && (castSession.getRemoteMediaClient() != null)
        && (castSession.getRemoteMediaClient().getMediaInfo() != null)
        && (castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks() != null)
        && (null != castSession.getRemoteMediaClient().getMediaStatus())
        && (null != castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds())) {
      List<MediaTrack> mediaTracks =
          castSession.getRemoteMediaClient().getMediaInfo().getMediaTracks();
      List<VOAudioTrack> voAudioTracks = new ArrayList<VOAudioTrack>();
      for (MediaTrack x : mediaTracks) {
        if (x.getType() == MediaTrack.TYPE_AUDIO) {
          voAudioTracks.add(
              new VOAudioTrack(
                  x.getName(),
                  x.getLanguage(),
                  x.getContentType(),
                  isTrackActive(x.getId()),
                  false)); // MediaTrack has no default flag
        }
      }
      return voAudioTracks.toArray(new VOAudioTrack[voAudioTracks.size()]);
    }
    return null;
  }

  /**
   * Matches the extension anywhere in the URL, in this order. For example, "x.mpd?y=.m3u8" gives
   * DASH, and "a.ism/manifest" gives Smooth Streaming. Anything else gives an empty string.
   */
  private static String mimeTypeForUrl(String url) {
    if (url.indexOf(".mpd") != -1) {
      return "application/dash+xml";
    } else if (url.indexOf(".m3u8") != -1) {
      return "application/x-mpegurl";
    } else if (url.indexOf(".ism") != -1) {
      return "application/vnd.ms-sstr+xml";
    } else {
      return "";
    }
  }

  protected final void removeListener() {
    if (null != sessionManager) {
      sessionManager.removeSessionManagerListener(sessionListener);
    }
  }

  /**
   * Position, range and track lists matter only when a new load is sent. If the receiver already
   * holds the same content, a paused stream is resumed and a playing one is left untouched.
   * Without a remote client nothing happens; the shared session itself must be non-null.
   */
  protected final void play(
      double position,
      VOAudioTrack[] audio,
      String lg,
      VOSubtitleTrack[] subtitles,
      String cc,
      boolean live,
      int[] range) {
    String license;
    String system;
    String type;

    // With no license URL set, the content URL is sent and compared as the license URL, so an
    // unprotected load still stores a licenseUrl key.
    license = (null == licenseUrl) ? contentUrl : licenseUrl;
    system = (null == protectionSystem) ? defaultProtectionSystem : protectionSystem;
    type = (null == drmTypeName) ? drmType.toString() : drmTypeName;
    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
    if (remoteMediaClient != null) {
      if (remoteMediaClient.hasMediaSession() && remoteMediaClient.getMediaInfo() != null) {
        if (isSameContent(contentUrl, license, system)) {
          if (remoteMediaClient.isPaused()) {
            remoteMediaClient.play();
          }
        } else {
          loadMedia(contentUrl, license, system, position, live, range, audio, lg, subtitles, cc);
        }
      } else {
        loadMedia(contentUrl, license, system, position, live, range, audio, lg, subtitles, cc);
      }
    }
  }

  protected final void setMetadata2(MediaMetadata metadata) {
    // Read only by the next loadMedia, so changes after loading do not reach the receiver.
    this.metadata = metadata;
  }

  /**
   * A non-null context attaches the listener and adopts any session already current, registering
   * the message channel and media callback on it. A null context detaches everything and clears
   * the shared session and the message channel, so a later setNamespace can create a new channel.
   */
  protected final void setCastContext(CastContext context) {
    castContext = context;
    if (castContext != null) {
      // Current context requested
      if (sessionListener == null) {
        sessionListener = new SessionListener();
      }
      sessionManager = castContext.getSessionManager();
      sessionManager.addSessionManagerListener(sessionListener);
      // Adopts a session that is already running, which does not set sessionActive.
      castSession = sessionManager.getCurrentCastSession();
      if ((null != messageChannel) && (null != castSession)) {
        try {
          castSession.setMessageReceivedCallbacks(messageChannel.getNamespace(), messageChannel);
        } catch (IOException e) {
          // ignored
        }
      }
      if (null != castSession && castSession.getRemoteMediaClient() != null) {
        castSession.getRemoteMediaClient().registerCallback(mediaCallback);
      }
    } else {
      if (sessionManager != null) {
        sessionManager.removeSessionManagerListener(sessionListener);
      }
      if (castSession != null && castSession.getRemoteMediaClient() != null) {
        castSession.getRemoteMediaClient().unregisterCallback(mediaCallback);
      }
      sessionManager = null;
      castSession = null;
      messageChannel = null;
    }
  }

  protected final void setDrmType(DrmAgent.EDrmType type) {
    drmType = type;
  }

  protected final void setNamespace(String namespace) {
    // Only the first call creates the channel; later namespaces are ignored until
    // setCastContext(null) clears it.
    if (null == messageChannel) {
      messageChannel = new MessageChannel(namespace);
      if (null != castSession) {
        sessionActive = true;
        try {
          castSession.setMessageReceivedCallbacks(messageChannel.getNamespace(), messageChannel);
        } catch (IOException e) {
          // ignored
        }
      }
    }
  }

  /**
   * Only non-null, non-empty arguments overwrite stored values, so this method cannot clear a
   * previous setting. A type whose name is "UNKNOWN" is ignored, and cookies are copied into a new
   * array.
   */
  protected final void setDrmParameters(
      String url, String system, DrmAgent.EDrmType type, String[] cs, String customData) {
    if (url != null) {
      licenseUrl = url;
    }
    if (system != null && !system.isEmpty()) {
      protectionSystem = system;
    }
    if (type != null && !type.toString().equals("UNKNOWN")) {
      drmTypeName = type.toString();
    }
    if (cs != null && cs.length != 0) {
      cookies = new String[cs.length];
      System.arraycopy(cs, 0, cookies, 0, cs.length);
    }
    if (customData != null && !customData.isEmpty()) {
      licenseCustomData = customData;
    }
  }

  protected final void setReady(boolean ready) {
    this.ready = ready;
  }

  protected final void setCookies(String[] cookies) {
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        defaultCookies = cookies[0].split(";");
      }
    } else {
      // With defaults cleared, loadMedia omits cookies unless per-content cookies were set through
      // setDrmParameters.
      defaultCookies = null;
    }
  }

  /**
   * Finds the subtitle track by name and activates it, so the result is a status rather than an
   * index: 0 once the request is sent, -1 if the name is not found or activation is not possible.
   */
  protected final int getSubtitleTrackIndex(String name) {
    long id;
    id = findTrackId(name, MediaTrack.TYPE_TEXT);
    /* Activate trackId */
    return (0 != id) ? enableTrack(id, MediaTrack.TYPE_TEXT) : -1;
  }

  protected final void setBufferLevel(int level) {
    bufferLevel = level;
  }

  /**
   * Same as getSubtitleTrackIndex for audio: activates the named track and returns 0 or -1.
   */
  protected final int getAudioTrackIndex(String name) {
    long trackId;

    trackId = findTrackId(name, MediaTrack.TYPE_AUDIO);
    /* Activate trackId */
    return (0 != trackId) ? enableTrack(trackId, MediaTrack.TYPE_AUDIO) : -1;
  }

  protected final void setContentUrl(String url) {
    // Also serves as the license URL in play when no license URL has been set.
    contentUrl = url;
  }

  protected final void setDefaultLicenseData(String data) {
    defaultLicenseData = data;
  }

  protected final void setDefaultProtectionSystem(String system) {
    defaultProtectionSystem = system;
  }

  /**
   * Removes only the active text track from the active set and keeps the others. Example: active
   * {2,5}, where 5 is the subtitle, becomes {2}. Does nothing when no subtitle is active or the
   * status is missing.
   */
  protected final void disableSubtitles() {
    long subtitleId = findActiveTrackId(MediaTrack.TYPE_TEXT);
    long[] newActiveIds;
    List<Long> activeIds = new ArrayList<Long>();

    if (0 == subtitleId) return;
    if ((null == castSession)
        || (null == castSession.getRemoteMediaClient())
        || (null == castSession.getRemoteMediaClient().getMediaStatus())
        || (null == castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds())) {
      return;
    }

    // This track is known to be active here. When it is the only active id, clearing the whole set
    // removes just that subtitle.
    if (castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds().length > 1) {
      for (long id : castSession.getRemoteMediaClient().getMediaStatus().getActiveTrackIds()) {
        activeIds.add(Long.valueOf(id));
      }
      // Long.valueOf makes this List.remove(Object), removing the id by value; a plain long
      // argument would be widened to remove(int) no overload... rather, an int index would select
      // remove(int) and drop an element by position.
      activeIds.remove(Long.valueOf(subtitleId));
      newActiveIds = new long[activeIds.size()];
      int i = 0;
      for (long id : activeIds) {
        newActiveIds[i++] = id;
      }

    } else {
      newActiveIds = new long[0];
    }
    applyActiveTracks(newActiveIds);
  }

  protected final boolean isReady() {
    return ready;
  }

  protected final int getBufferLevel() {
    return bufferLevel;
  }

  protected final boolean wasPlaying() {
    // Reports the snapshot taken at session ending, not live receiver state.
    return wasPlaying;
  }

  /**
   * Collects MediaTrack objects and active ids in insertion order for one load request; duplicate
   * ids are kept as added.
   */
  private final class TrackSelection {
    private List tracks = new ArrayList();
    private List activeTrackIds = new ArrayList();
    private TrackSelection() {
      /* empty */
    }

    public final void setActiveTrackId(long trackId) {
      activeTrackIds.add(trackId);
    }

    public final void setTrack(MediaTrack track) {
      tracks.add(track);
    }

    public final List getTracks() {
      return this.tracks;
    }

    public final long[] getActiveTracksId() {
      long result[] = new long[activeTrackIds.size()];
      int i = 0;

      for (Object o : activeTrackIds) {
        // Each element was autoboxed as a Long by setActiveTrackId, so the cast unboxes it.
        result[i++] = (long) o;
      }
      return result;
    }
  }

  /**
   * Registered on the remote client when a session starts or is adopted, and unregistered when it
   * ends or the context is cleared.
   */
  private final class MediaCallback extends RemoteMediaClient.Callback {
    public MediaCallback() {
      /* empty */
    }

    @Override
    public final void onStatusUpdated() {
      if (null != castSession) {
        castSession.getRemoteMediaClient().getPlayerState();
      }
      super.onMetadataUpdated();
    }
  }

  /**
   * Receives custom messages on the namespace given to setNamespace. Each message is parsed as
   * JSON and its "type" field is read; text that is not JSON, or JSON without "type", raises a
   * JSONException that is swallowed.
   */
  private final class MessageChannel implements Cast.MessageReceivedCallback {

    private String namespace = null;

    MessageChannel(String namespace) {
      this.namespace = namespace;
    }

    public final String getNamespace() {
      return namespace;
    }

    @Override
    public final void onMessageReceived(CastDevice castDevice, String namespace, String message) {
      try {
        JSONObject event = new JSONObject(message);
        event.getString("type").equals("playbackerror");
      } catch (JSONException e) {
        // ignored
      }
    }
  }
}
