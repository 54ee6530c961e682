/*
 * Binds a list of Programme objects to ListView rows inflated from programme_item, caching each
 * row's child views in a ViewHolder stored as the row's tag. Live programmes show the live layout
 * with the channel thumbnail and a watch button; other programmes show only the normal layout,
 * with the start time before the name. The adapter-wide launchingPlayer flag is set when a watch
 * tap starts a channel, and it disables live rows until resetWatchLiveButton(list, true) or a
 * failed start clears it. The more-details popup opens only after setEPGFinished(true).
 * watchingAllowed is only stored and returned here.
 */
package com.ralvelor.sky.skysportstv.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.activities.ProgrammeListActivity;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Programme;

import java.util.List;

public class ProgrammeAdapter extends BaseAdapter {

	private static final String TAG = "ProgrammeAdapter";

	private Bitmap thumbnail;
	private List<Programme> programmes;
	private ProgrammeListActivity mContext;
	private LayoutInflater mInflater;
	private boolean watchingAllowed;
	private boolean isEPGFinished = false;
	private boolean launchingPlayer = false;

	public ProgrammeAdapter(Context context, List<Programme> programs)
			throws IllegalArgumentException {
		// The cast throws ClassCastException for any Context that is not a ProgrammeListActivity,
		// so the null check only covers a null context.
		mContext = (ProgrammeListActivity) context;
		if (mContext == null) {
			Log.e(TAG, "Invalid context for ProgrammeAdapter");
			throw new IllegalArgumentException();
		}
		mInflater = LayoutInflater.from(mContext);
		// The caller's list is kept by reference, not copied, and getCount and getView need it to
		// be non-null.
		programmes = programs;
	}

	public void setChannelThumbnail(Bitmap bitmap) {
		thumbnail = bitmap;
	}

	/**
	 * Replacing the list does not redraw rows by itself; the ListView picks up the new list on its
	 * next layout or data-change notification.
	 */
	public void setProgrammes(List<Programme> programs) {
		programmes = programs;
	}

	@Override
	public int getCount() {
		return programmes.size();
	}

	@Override
	public Object getItem(int position) {
		return programmes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the list is reordered.
		return position;
	}

	public void setEPGFinished(boolean finished) {
		isEPGFinished = finished;
	}

	public boolean isWatchingAllowed() {
		return watchingAllowed;
	}

	public void setWatchingAllowed(boolean watchingAllowed) {
		this.watchingAllowed = watchingAllowed;
	}

	/**
	 * Turns list position i into a child index by subtracting the first visible position. Rows
	 * that are off screen give null and are skipped. Only enable == true re-enables the live button
	 * and clears launchingPlayer.
	 */
	public void resetWatchLiveButton(ListView copieList, boolean enable) {
		Log.d(TAG, "RESET watch live button");
		if (programmes != null) {
			int i = 0;
			for (Programme p : programmes) {
				// Child views are numbered from the first visible row, e.g. with first visible
				// position 5, programme 7 maps to child 2, and programme 3 maps to child -2, which
				// gives null.
				View currentView = copieList.getChildAt(i
						- copieList.getFirstVisiblePosition());
				if (currentView != null) {
					if (p.isLive()) {
						Log.d(TAG, "RESET watch live button programme is live "
								+ enable);
						ViewHolder holder = (ViewHolder) currentView.getTag();
						if (enable) {
							holder.watchLiveProgress.setVisibility(View.GONE);
							holder.watchLiveBtn.setAlpha(255);

							holder.watchLiveBtn.setClickable(true);
							holder.watchLiveBtn.setEnabled(true);
							holder.liveLayout.setClickable(true);
							holder.liveLayout.setEnabled(true);
							// The flag is cleared only when a live programme's row is on screen at
							// the time of the call.
							launchingPlayer = false;
						}
					}
				}
				i++;
			}
		}
	}

	public void resetButtons(ListView copieList) {
		if (programmes != null) {
			for (int i = 0; i < programmes.size(); i++) {
				// Here the list index is used directly as the child index, with no offset by the
				// first visible position.
				View currentView = copieList.getChildAt(i);
				if (currentView != null) {
					ViewHolder holder = (ViewHolder) currentView.getTag();
					holder.moreDetailsBtn
							.setBackgroundResource(R.drawable.menu_btn_off);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Programme programme = programmes.get(position);
		final ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.programme_item, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			holder.liveName = (TextView) convertView.findViewById(R.id.live_name);
			holder.liveDescription = (TextView) convertView.findViewById(R.id.live_description);
			holder.normalLayout = (LinearLayout) convertView.findViewById(R.id.normal_layout);
			holder.liveLayout = (LinearLayout) convertView.findViewById(R.id.live_layout);
			holder.thumbnailImg = (ImageView) convertView
					.findViewById(R.id.channel_thumb);
			holder.watchLiveLayer = (RelativeLayout) convertView.findViewById(R.id.watch_live_layer);
			holder.watchLiveBtn = (ImageButton) convertView
					.findViewById(R.id.watch_live);
			holder.watchLiveProgress = (ProgressBar) convertView.findViewById(R.id.watch_live_progress);
			holder.moreDetailsBtn = (ImageView) convertView
					.findViewById(R.id.moredetails_btn);
			// New rows start with the unpressed menu background; resetButtons restores the same
			// one on attached rows.
			holder.moreDetailsBtn.setBackgroundResource(R.drawable.menu_btn_off);

			final ViewHolder capturedHolder = holder;

			// This listener is attached once per inflated row and stays with the view through
			// recycling, so it must not capture the row's programme.
			holder.moreDetailsBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "epgFinished =" + isEPGFinished);

					// Taps are ignored until setEPGFinished(true) has been called.
					if (isEPGFinished) {
						capturedHolder.moreDetailsBtn.setSelected(true);
						capturedHolder.moreDetailsBtn
								.setBackgroundResource(R.drawable.menu_btn_pressed);
						// The position is looked up when the tap happens, because a recycled row
						// may now show a different programme than when the listener was attached.
						mContext.getQuickAction().show(
								capturedHolder.moreDetailsBtn,
								ProgrammeListActivity.copieList
										.getPositionForView(capturedHolder.moreDetailsBtn),
								null);
					}
				}

			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (programme.isLive()) {
			holder.liveLayout.setVisibility(View.VISIBLE);
			holder.normalLayout.setVisibility(View.INVISIBLE);
			// This listener is replaced on each bind, because the programme and position it
			// captures change when the row is recycled.
			holder.liveLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mContext.requestProgramme(programme, position);

				}
			});

			final ViewHolder capturedHolder = holder;
			holder.watchLiveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "Click: launchingPlayer = " + launchingPlayer);
					// One pending launch blocks watch taps on every live row, because the flag
					// belongs to the adapter, not to a row.
					if (!launchingPlayer) {
						capturedHolder.watchLiveProgress
								.setVisibility(View.VISIBLE);
						// With alpha 50 of 255, the button is dimmed while the progress spinner
						// shows.
						capturedHolder.watchLiveBtn.setAlpha(50);
						capturedHolder.watchLiveBtn.setClickable(false);
						capturedHolder.watchLiveBtn.setEnabled(false);
						capturedHolder.liveLayout.setClickable(false);
						capturedHolder.liveLayout.setEnabled(false);
						try {
							// The flag is set before startChannel, so a second tap during the call
							// is ignored.
							launchingPlayer = true;
							mContext.startChannel(programme.getChannel(), false);
						} catch (Exception e) {
							// On failure, the row's controls become clickable again and the flag
							// is cleared so the user can retry.
							Log.e(TAG, "Failed to start channel");
							mContext.notifyDataSetChanged();
							mContext.enableClicks();
							capturedHolder.watchLiveBtn
									.setClickable(true);
							capturedHolder.watchLiveBtn.setEnabled(true);
							capturedHolder.liveLayout.setClickable(true);
							capturedHolder.liveLayout.setEnabled(true);
							launchingPlayer = false;
						}
					}

				}

			});

			// A live row rebound while a launch is pending is shown disabled. The flag stays set
			// until resetWatchLiveButton clears it.
			if (launchingPlayer) {
				holder.watchLiveBtn
				.setClickable(false);
		holder.watchLiveBtn.setEnabled(false);
		holder.liveLayout.setClickable(false);
		holder.liveLayout.setEnabled(false);
			}

			// With no thumbnail set, a recycled row shows no image, not the one it showed before.
			if (thumbnail != null) {
				holder.thumbnailImg.setImageBitmap(thumbnail);
			} else {
				holder.thumbnailImg.setImageDrawable(null);
			}
			holder.name.setText(programme.getName());
		} else {
			// GONE removes the live layout from layout entirely, while the INVISIBLE normal layout
			// in the live case still takes up its space.
			holder.liveLayout.setVisibility(View.GONE);
			holder.normalLayout.setVisibility(View.VISIBLE);
			// For a start time of "20:00" and a name of "Match", the row reads "20:00 Match".
			holder.name.setText(programme.getStartTime() + " "
					+ programme.getName());
		}
		// Both fonts are loaded from the app's assets on every bind: bold for names and medium for
		// descriptions.
		Typeface boldFont = Typeface.createFromAsset(mContext.getAssets(),
				"SkyFinalBold.otf");
		Typeface mediumFont = Typeface.createFromAsset(mContext.getAssets(),
				"SkyFinalMedium.otf");

		holder.name.setTypeface(boldFont);
		holder.description.setTypeface(mediumFont);

		holder.liveName.setTypeface(boldFont);
		holder.liveDescription.setTypeface(mediumFont);

		// Text is set on both layouts whatever the live state, so a recycled row never keeps text
		// from its previous programme.
		holder.description.setText(programme.getDescription());

		holder.liveName.setText(programme.getName());
		holder.liveDescription.setText(programme.getDescription());

		return convertView;

	}

	/**
	 * One holder per inflated row, stored as the view's tag and recovered by getView,
	 * resetWatchLiveButton and resetButtons.
	 */
	public static class ViewHolder {
		TextView name;
		TextView description;
		
		TextView liveName;
		TextView liveDescription;

		LinearLayout normalLayout;
		LinearLayout liveLayout;
		ImageView thumbnailImg;
		RelativeLayout watchLiveLayer;
		ImageButton watchLiveBtn;
		ProgressBar watchLiveProgress;
		ImageView moreDetailsBtn;
	}
}
