/*
 * Builds a cache of seek-preview thumbnails for a VOPlayer stream, keyed by start time in
 * milliseconds. configure() picks a mode: a WEBVTT track, which a VttLoaderThread downloads and
 * parseVtt turns into cues, or server sprite pages described by ScrubbingSpriteInfo. When
 * buffering reaches 100% in CONFIGURED, onBufferingUpdate picks a BitrateProfile and startLoading
 * queues one SpriteLoadTask per sheet on a fixed pool. Each task cuts its sheet into tiles and
 * stores them in bitmapCache, which getFrame reads. Tasks, the cache and state are shared under
 * the manager's monitor, and reset() cancels everything and returns to INIT.
 */
package com.telvanex.voplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

class ScrubbingManager implements VOPlayer.OnBufferingUpdateListener
{
	/**
	 * Lets reset() stop a task's own download as well as cancelling its Future.
	 */
	protected static interface CancellableTask extends Runnable
	{
		public void cancel();
	}

	/**
	 * One parsed cue; region holds the #xywh values, with x, y, width and height in Rect's left,
	 * top, right and bottom fields.
	 */
	private final class CueEntry
	{
		private int startTime;
		private int duration;
		private Rect region;
		private String url;
	}

	// loader thread count and thread priority, chosen from the current bitrate
	enum BitrateProfile
	{
		LOW(1, Process.THREAD_PRIORITY_LOWEST), MEDIUM_LOW(3, Process.THREAD_PRIORITY_LOWEST), MEDIUM(5, Process.THREAD_PRIORITY_DEFAULT), HIGH(
		15, Process.THREAD_PRIORITY_DISPLAY);

		static int lowBoundary = 5000000;
		static int mediumLowBoundary = 7000000;
		static int mediumBoundary = 10000000;

		int threadCount;
		int threadPriority;

		BitrateProfile(int threadCount, int threadPriority)
		{
			this.threadCount = threadCount;
			this.threadPriority = threadPriority;
		}

		/**
		 * Each boundary is exclusive, so 6,000,000 gives MEDIUM_LOW (3 threads, lowest priority)
		 * and exactly 10,000,000 gives HIGH.
		 */
		static public BitrateProfile getProfile(int bitrate)
		{
			BitrateProfile result = HIGH;
			if (bitrate < lowBoundary)
				result = LOW;
			else if (bitrate < mediumLowBoundary)
				result = MEDIUM_LOW;
			else if (bitrate < mediumBoundary)
				result = MEDIUM;

			return result;
		}
	}

	/**
	 * Downloads one sprite sheet and puts its tiles in bitmapCache; index is the page number in
	 * SERVER mode and the sheet's ordinal in WEBVTT mode.
	 */
	private final class SpriteLoadTask implements CancellableTask
	{
		private final int index;
		private final String url;
		private final VOPlayer.ScrubbingSpriteInfo spriteInfo;
		/**
		 * Checked between tiles so a cancelled task stops cutting early.
		 */
		private AtomicBoolean cancelled = new AtomicBoolean(false);
		private InputStream stream = null;
		private final String threadName;

		SpriteLoadTask(String url, int index, VOPlayer.ScrubbingSpriteInfo spriteInfo)
		{
			super();
			this.threadName = TAG + "#" + (idCounter++);
			this.url = url;
			this.index = index;
			this.spriteInfo = spriteInfo;
		}

		@Override
		public final void cancel()
		{
			cancelled.set(true);
			if (stream != null)
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
		}

		@Override
		public final void run()
		{
			// profile is set in onBufferingUpdate before startLoading submits any task.
			Process.setThreadPriority(profile.threadPriority);

			Bitmap bmp = null;
			boolean taskCompleted = false;
			try
			{
				URL sheetUrl = new URL(url);
				URLConnection urlConnection = sheetUrl.openConnection();
				urlConnection.connect();

				stream = new BufferedInputStream(sheetUrl.openStream(), 8192);

				if (!cancelled.get() && mode == ScrubbingMode.SERVER)
				{
					bmp = BitmapFactory.decodeStream(stream);
					final int subTileWidth = bmp.getWidth() / spriteInfo.mSpriteColums;
					final int subTileHeight = bmp.getHeight() / spriteInfo.mSpriteLines;

					int subX = 0;
					int subY = 0;
					// Tiles are read row by row: with 5 columns, i = 7 is row 1, column 2.
					for (int i = 0; i < spriteInfo.mSpriteColums * spriteInfo.mSpriteLines && !cancelled.get(); i++)
					{
						subY = i / spriteInfo.mSpriteColums;
						subX = i % spriteInfo.mSpriteColums;
						final Bitmap subTile = Bitmap.createBitmap(bmp, subX * subTileWidth, subY * subTileHeight,
						subTileWidth, subTileHeight);

						// Page 2 of a 5x5 grid with a 2000 ms interval, tile 3, gives (50 + 3) *
						// 2000 = 106000 as the cache key.
						int timeIndex = index * (spriteInfo.mSpriteColums * spriteInfo.mSpriteLines) + i;
						synchronized (ScrubbingManager.this)
						{
							// reset() sets INIT under the same lock, so a tile cut after a reset
							// is not cached and the task ends.
							if ((state == ScrubbingState.STARTING || state == ScrubbingState.AVAILABLE))
								bitmapCache.put(timeIndex * spriteInfo.mInterval, subTile);
							else
							{
								bmp.recycle();
								return;
							}
						}
					}
					taskCompleted = true;
				}
				else if (!cancelled.get() && mode == ScrubbingMode.WEBVTT)
				{
					bmp = BitmapFactory.decodeStream(stream);
					for (int i = 0; i < cues.size() && !cancelled.get(); i++)
					{
						CueEntry entry = cues.get(i);
						if (url.equals(entry.url))
						{
							// Because region keeps width and height in right and bottom, those
							// values are passed as the tile's size.
							final Bitmap subBmp = Bitmap.createBitmap(bmp, entry.region.left, entry.region.top,
							entry.region.right, entry.region.bottom);
							synchronized (ScrubbingManager.this)
							{
								if ((state == ScrubbingState.STARTING || state == ScrubbingState.AVAILABLE))
									bitmapCache.put(entry.startTime, subBmp);
								else
								{
									bmp.recycle();
									return;
								}
							}
						}
					}
					taskCompleted = true;
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				// The full sheet is recycled once its tiles are cut, on success, cancel or error.
				if (bmp != null)
					bmp.recycle();

				// A cancelled task skips this because cancel() has already closed the stream.
				if (!cancelled.get())
					if (stream != null)
						try
						{
							stream.close();
						}
						catch (IOException e)
						{
						}
			}

			// Only a task that cut all its tiles counts down pendingTasks; the first such task
			// moves STARTING to AVAILABLE and the last one reports COMPLETE.
			if (state != ScrubbingState.INIT)
				synchronized (ScrubbingManager.this)
				{
					if (taskCompleted)
					{
						pendingTasks--;
						if (pendingTasks == 0)// all loaders done.
							updateState(ScrubbingState.COMPLETE);
						else if (state == ScrubbingState.STARTING)
							updateState(ScrubbingState.AVAILABLE);
					}
					if (taskMap != null)
						taskMap.remove(index);
				}
		}
	}

	/**
	 * Fetches the WEBVTT track named in configure() and hands it to parseVtt.
	 */
	private final class VttLoaderThread extends Thread
	{
		private final String url;
		private final String threadName;

		VttLoaderThread(String url)
		{
			super();
			this.threadName = TAG + "#" + (idCounter++);
			this.url = url;
		}

		@Override
		public final void run()
		{
			InputStream stream = null;
			try
			{
				URL trackUrl = new URL(url);
				URLConnection urlConnection = trackUrl.openConnection();
				urlConnection.connect();

				stream = new BufferedInputStream(trackUrl.openStream(), 8192);
				// The track is read in full before parseVtt takes the monitor, so reset() and
				// configure() do not wait on the network. A track read after reset() is dropped.
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = stream.read(buffer)) != -1;)
					body.write(buffer, 0, n);
				if (!isInterrupted())
					parseVtt(new ByteArrayInputStream(body.toByteArray()));
			}
			catch (Exception e)
			{
				// This also catches the IllegalStateException parseVtt throws when the state is no
				// longer CONFIGURED.
				updateState(ScrubbingState.NOT_AVAILABLE);
			}
			finally
			{
				if (stream != null)
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
					}
			}
		}
	}

	enum ScrubbingState
	{
		INIT, CONFIGURED, STARTING, AVAILABLE, COMPLETE, NOT_AVAILABLE
	}

	enum ScrubbingMode
	{
		UNDEFINED, WEBVTT, SERVER
	}

	// static
	private static final String TAG = "e";
	/**
	 * Numbers the thread names of loaders.
	 */
	private static int idCounter = 0;

	private final VOPlayer player;

	private ScrubbingMode mode = ScrubbingMode.UNDEFINED;
	/**
	 * Start time of the last tile getFrame returned, 0 once consumed.
	 */
	private int lastRequestedTime = 0;

	private Thread vttThread;

	private VOPlayer.ScrubbingSpriteInfo spriteInfo;
	private ArrayList<CueEntry> cues;
	private String sourceUrl;
	/**
	 * True while every parsed cue has the same duration, which lets getFrame round instead of
	 * searching the keys.
	 */
	private boolean uniformInterval;

	private BitrateProfile profile;
	/**
	 * Number of queued sheets not yet finished; zero means the cache is complete.
	 */
	private int pendingTasks;
	private ScrubbingState state = ScrubbingState.INIT;

	/**
	 * Per sheet, the task and its Future, kept so reset() can cancel both.
	 */
	private Hashtable<Integer, Pair<CancellableTask, Future<?>>> taskMap;
	private ExecutorService executor;
	private Hashtable<Integer, Bitmap> bitmapCache;

	ScrubbingManager(VOPlayer player)
	{
		this.player = player;
		this.player.setOnBufferingUpdateListener(this);
	}

	/**
	 * Appends the page number to the url as given: "…?id=7" with page 3 becomes "…?id=7&page=3".
	 */
	private String buildPageUrl(String url, int pagenum)
	{
		String pageUrl = null;
		if (spriteInfo != null && url != null)
			pageUrl = url + "&page=" + pagenum;
		else
			updateState(ScrubbingState.NOT_AVAILABLE);
		return pageUrl;
	}

	/**
	 * Posts the new state to the player's event handler; arg2 is set only for AVAILABLE,
	 * NOT_AVAILABLE and COMPLETE.
	 */
	private void updateState(ScrubbingState newState)
	{
		state = newState;
		Message msg = player.eventHandler.obtainMessage();
		msg.what = 200;
		// scrubbing state update; arg2 carries the new state
		msg.arg1 = 17000;
		switch (state)
		{
		case AVAILABLE:
			msg.arg2 = 17001;
			break;
		case NOT_AVAILABLE:
			msg.arg2 = 17003;
			break;
		case COMPLETE:
			msg.arg2 = 17002;
			break;

		default:
			break;
		}
		player.eventHandler.sendMessage(msg);
	}

	/**
	 * Runs under the monitor and builds cues; the first line must be exactly WEBVTT, and each cue
	 * is a timing line followed by an "image#xywh=x,y,w,h" line.
	 */
	private synchronized void parseVtt(InputStream stream) throws IOException
	{
		uniformInterval = true;
		ScrubbingState currentState = state;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		if (currentState != ScrubbingState.CONFIGURED)
			throw new IllegalStateException("ScrubbingManager state invalid");

		String line;
		String[] split;
		boolean isNewCue = false;
		boolean isHeader = true;
		CueEntry entry = null;
		int interval = -1;
		while ((line = reader.readLine()) != null)
		{
			if (isHeader)
			{
				if (line.equals("WEBVTT"))
					isHeader = false;
				else
				{
					updateState(ScrubbingState.NOT_AVAILABLE);
					break;
				}
			}

			if (line.isEmpty())
				continue;

			if (line.contains(" --> "))
			{
				isNewCue = true;
				entry = new CueEntry();
				split = line.split(" --> ");
				if (split.length == 2)
				{
					// "00:01:02.500" splits into 00, 01, 02 and 500, giving 60000 + 2000 + 500 =
					// 62500 ms.
					String[] time = split[0].split("\\.");
					String[] t = time[0].split(":");
					if (time.length == 2 && t.length == 3)
						entry.startTime = Integer.parseInt(t[0]) * 3600000 + Integer.parseInt(t[1]) * 60000
						+ Integer.parseInt(t[2]) * 1000 + Integer.parseInt(time[1]);
					else
					{
						updateState(ScrubbingState.NOT_AVAILABLE);
						break;
					}

					time = split[1].split("\\.");
					t = time[0].split(":");
					// duration receives the cue's length, not its end. "00:00:10.000 -->
					// 00:00:20.000" gives 10000.
					int cueInterval = Integer.parseInt(t[0]) * 3600000 + Integer.parseInt(t[1]) * 60000
					+ Integer.parseInt(t[2]) * 1000 + Integer.parseInt(time[1]) - entry.startTime;
					if (interval == -1)
						interval = cueInterval;
					else if (interval != cueInterval)
						uniformInterval = false;
					entry.duration = cueInterval;
				}
				else
				{
					updateState(ScrubbingState.NOT_AVAILABLE);
					break;
				}
			}
			else if (isNewCue)
			{
				// A payload line without #xywh= stops parsing and marks scrubbing as not
				// available.
				split = line.split("#xywh=");
				if (split.length == 2)
				{
					String[] urlSegments = sourceUrl.split("/");
					StringBuilder url = new StringBuilder(urlSegments[0]);
					url.append("/");
					for (int i = 1; i < urlSegments.length - 1; i++)
					{
						url.append(urlSegments[i]);
						url.append("/");
					}
					url.append(split[0]);
					entry.url = url.toString();
					String[] region = split[1].split(",");
					if (region.length == 4)
					{
						isNewCue = false;
						entry.region = new Rect();
						entry.region.set(Integer.parseInt(region[0]), Integer.parseInt(region[1]),
						Integer.parseInt(region[2]), Integer.parseInt(region[3]));

						cues.add(entry);
					}
					else
					{
						updateState(ScrubbingState.NOT_AVAILABLE);
						break;
					}
				}
				else
				{
					updateState(ScrubbingState.NOT_AVAILABLE);
					return;
				}
			}
		}
	}

	private synchronized void startLoading()
	{
		state = ScrubbingState.STARTING;
		// The thread count comes from the profile chosen from the current bitrate.
		executor = Executors.newFixedThreadPool(this.profile.threadCount);

		if (mode == ScrubbingMode.SERVER)
		{
			int duration = player.getDurationMs();
			int pageCount;
			// A 600000 ms stream with 5x5 tiles every 2000 ms gives 600000 / 50000 = 12; without a
			// duration, the seekable range is used.
			if (duration != 0)
				pageCount = duration / (spriteInfo.mSpriteLines * spriteInfo.mSpriteColums * spriteInfo.mInterval);
			else
			{
				int[] ranges = player.getHttpStreamingSeekableRange();
				pageCount = (ranges[1] - ranges[0])
				/ (spriteInfo.mSpriteLines * spriteInfo.mSpriteColums * spriteInfo.mInterval);
			}

			taskMap = new Hashtable<Integer, Pair<CancellableTask, Future<?>>>();
			// The bound is inclusive so a partial last page is also loaded, here 13 tasks for
			// pageCount 12.
			for (int p = 0; p <= pageCount; p++)
				try
				{
					CancellableTask task = new SpriteLoadTask(buildPageUrl(sourceUrl, p), p, spriteInfo);
					pendingTasks++;
					taskMap.put(p, new Pair<CancellableTask, Future<?>>(task, executor.submit(task)));
				}
				catch (Exception e)
				{
					updateState(ScrubbingState.NOT_AVAILABLE);
				}
				catch (OutOfMemoryError e)
				{
					updateState(ScrubbingState.NOT_AVAILABLE);
				}
		}
		else if (mode == ScrubbingMode.WEBVTT)
		{
			taskMap = new Hashtable<Integer, Pair<CancellableTask, Future<?>>>();
			String previousUrl = "";
			// One task per run of consecutive cues sharing an image URL; each task then picks all
			// cues with its URL from the list.
			for (CueEntry entry : cues)
			{
				if (entry.url != null && !entry.url.equals(previousUrl))
				{
					try
					{
						CancellableTask task = new SpriteLoadTask(entry.url, taskMap.size(), null);
						pendingTasks++;
						taskMap.put(taskMap.size(), new Pair<CancellableTask, Future<?>>(task, executor.submit(task)));
					}
					catch (Exception e)
					{
						updateState(ScrubbingState.NOT_AVAILABLE);
					}
					catch (OutOfMemoryError e)
					{
						updateState(ScrubbingState.NOT_AVAILABLE);
					}
					finally
					{
						previousUrl = entry.url;
					}
				}
			}
		}
		// Queued pages still load; the pool's threads end once the queue is empty.
		executor.shutdown();
	}

	/**
	 * Hands out the last served tile time once, then clears it to 0.
	 */
	final int consumeLastTime()
	{
		int lastTime = lastRequestedTime;
		lastRequestedTime = 0;
		return lastTime;
	}

	/**
	 * Maps a playback time to a cache key, then returns a copy scaled to the player's aspect
	 * ratio, or null if that tile is not cached yet.
	 */
	final synchronized Bitmap getFrame(int time)
	{
		Bitmap result = null;
		int pos = 0;
		if (mode == ScrubbingMode.SERVER)
		{
			// With a 5000 ms interval, 7400 rounds to 1.48 → 1 → key 5000.
			pos = (int) Math.round((double) time / (double) spriteInfo.mInterval);
			pos *= spriteInfo.mInterval;
		}
		else if (uniformInterval && mode == ScrubbingMode.WEBVTT)
		{
			pos = (int) Math.round((double) time / (double) cues.get(0).duration);
			pos *= cues.get(0).duration;
		}
		else if (mode == ScrubbingMode.WEBVTT)
		{
			pos = 0;
			// Without uniform cues, the largest cached start strictly before time is used, or 0 if
			// none.
			for (int i : bitmapCache.keySet())
				if (time > i && i > pos)
					pos = i;
		}
		else
			return result;

		if (bitmapCache != null)
			result = bitmapCache.get(pos);

		if (result != null)
		{
			// A 160x90 tile with ratio 1.78 becomes 160x50; a ratio below 1 widens the tile
			// instead.
			float ratio = player.getAspectRatio();
			int width = result.getWidth();
			int height = result.getHeight();
			if (ratio > 1.0)
				height /= ratio;
			else
				width /= ratio;
			result = Bitmap.createScaledBitmap(result, width, height, false);
			lastRequestedTime = pos;
		}
		return result;
	}

	/**
	 * Clears the cache and cues and sets CONFIGURED; a url containing ".vtt" selects WEBVTT, other
	 * urls need spriteInfo for SERVER mode. It does not stop tasks or a loader thread from an
	 * earlier run; reset() does.
	 */
	final synchronized void configure(String url, VOPlayer.ScrubbingSpriteInfo spriteInfo)
	{
		sourceUrl = url;
		state = ScrubbingState.CONFIGURED;
		bitmapCache = new Hashtable<Integer, Bitmap>();
		cues = new ArrayList<ScrubbingManager.CueEntry>();
		if (url.contains(".vtt"))
		{
			mode = ScrubbingMode.WEBVTT;
			vttThread = new VttLoaderThread(url);
			vttThread.start();
		}
		else if (!url.contains(".vtt") && spriteInfo != null)
		{
			mode = ScrubbingMode.SERVER;
			this.spriteInfo = spriteInfo;
			buildPageUrl(url, 0);
		}
		else
			updateState(ScrubbingState.NOT_AVAILABLE);
	}

	final ScrubbingState getState()
	{
		return state;
	}

	/**
	 * Interrupts the loader thread, cancels all tasks, recycles cached bitmaps and zeroes the
	 * counters.
	 */
	final synchronized void reset()
	{
		state = ScrubbingState.INIT;
		if (vttThread != null)
		{
			vttThread.interrupt();
			vttThread = null;
		}
		if (taskMap != null)
		{
			for (int key : taskMap.keySet())
			{
				// The Future is cancelled with interruption and the task's own cancel() closes its
				// stream.
				taskMap.get(key).second.cancel(true);
				taskMap.get(key).first.cancel();
			}
			taskMap.clear();
			taskMap = null;
		}

		if (bitmapCache != null)
		{
			for (int key : bitmapCache.keySet())
			{
				Bitmap b = bitmapCache.get(key);
				if (b != null)
					b.recycle();
			}
			bitmapCache.clear();
			bitmapCache = null;
		}

		if (cues != null)
			cues.clear();
		// With the cache and cues gone, getFrame has nothing to look up until configure().
		mode = ScrubbingMode.UNDEFINED;

		pendingTasks = 0;
	}

	@Override
	public void onBufferingUpdate(VOPlayer vo, int percent)
	{
		// Loading starts once, when the buffer first reaches 100% after configure(), because
		// startLoading moves the state past CONFIGURED.
		if (percent == 100 && this.state == ScrubbingState.CONFIGURED)
		{
			try
			{
				profile = BitrateProfile.getProfile(player.getHttpStreamingCurrentBitrate());
				startLoading();
			}
			catch (IllegalStateException e)
			{
			}
		}
	}
}
