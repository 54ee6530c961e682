/*
 * Backs the channel list: each row shows a thumbnail, the current programme (or the channel name)
 * and the next one, with a grey background when the channel is not allowed for streaming. Tapping
 * a row highlights it, raises the launching flag and asks the owning ChannelListActivity to start
 * that channel; the more button opens that activity's quick action for the row. While launching is
 * set, new rows are built disabled; enableClicks clears the flag and restores the visible rows.
 */
package com.ralvelor.sky.skysportstv.adapter;

import android.content.Context;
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
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.activities.ChannelListActivity;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.util.ImageLoader;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    private static final String TAG = "ChannelAdapter";

    private ChannelListActivity mContext;
    private List<Channel> channels;
    private LayoutInflater mInflater;
    /**
     * Holder of the row whose row or more button was tapped last; highlightRow styles this row.
     */
    private ViewHolder selectedChannelView = null;
    /**
     * True from highlightRow until enableClicks; it blocks repeated highlightRow calls and makes
     * getView build disabled rows.
     */
    private boolean launching = false;
    private ImageLoader imageLoader;

    Typeface tfbold = null, tfmedium = null;

    public static class ViewHolder {
        LinearLayout channelRow;
        TextView now;
        TextView next;
        ImageView image;
        ImageButton moreBtn;
        ProgressBar moreProgress;
    }

    public ChannelAdapter(Context context, List<Channel> channels) throws IllegalArgumentException {
        // A context that is not a ChannelListActivity fails this cast with ClassCastException; the
        // null check below catches only a null context.
        mContext = (ChannelListActivity) context;

        if (mContext == null) {
            Log.e(TAG, "Invalid context for ChannelAdapter");
            throw new IllegalArgumentException();
        }

        mInflater = LayoutInflater.from(mContext);
        this.channels = channels;
        selectedChannelView = null;
        imageLoader = new ImageLoader(mContext.getApplicationContext());

        tfbold = Typeface.createFromAsset(mContext.getAssets(), "SkyFinalBold.otf");
        tfmedium = Typeface.createFromAsset(mContext.getAssets(), "SkyFinalMedium.otf");
    }

    public void setChannels(List<Channel> filteredList) {
        this.channels = filteredList;
    }

    public int getCount() {
        // Needs a non-null list, unlike disableClicks and enableClicks, which check channels for
        // null.
        return channels.size();
    }

    public Object getItem(int position) {
        return channels.get(position);
    }

    public long getItemId(int position) {
        // The id is the row position, not the channel id.
        return position;
    }

    /**
     * On click, display a progress indicator while the channel is starting
     */
    public void highlightRow(Channel c) {
        // Does nothing before any row has been tapped, and a second tap during a launch is ignored
        // until enableClicks resets launching.
        if (selectedChannelView != null && !launching) {
            Log.d(TAG, "highlightRow");
            launching = true;
            mContext.disableClicks();
            selectedChannelView.channelRow.setBackgroundResource(R.drawable.list_selector_selected);
            selectedChannelView.moreProgress.setVisibility(View.VISIBLE);
            selectedChannelView.moreBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Disables the clicks on the channel list
     */
    public void disableClicks(ListView list) {
        Log.d(TAG, "disableClicks");
        if (channels != null) {
            // getChildAt covers only the row views currently attached to the list, so indexes past
            // them return null and are skipped; every visible row is still visited.
            for (int i = 0; i < channels.size(); i++) {
                View v = list.getChildAt(i);
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();

                    holder.channelRow.setEnabled(false);
                    holder.channelRow.setClickable(false);
                    holder.moreBtn.setEnabled(false);
                    holder.moreBtn.setClickable(false);

                    holder.moreProgress.setVisibility(View.VISIBLE);
                    holder.moreBtn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Enables the clicks on the channel list
     *
     * @param list the channel list whose rows get enabled
     */
    public void enableClicks(ListView list) {
        Log.d(TAG, "enableClicks");
        // Clearing the flag here lets highlightRow act on the next tap and lets getView build
        // clickable rows again.
        launching = false;

        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                View v = list.getChildAt(i);
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();

                    holder.channelRow.setBackgroundResource(R.drawable.list_selector);
                    holder.moreBtn.setBackgroundResource(R.drawable.menu_btn_off);

                    holder.channelRow.setEnabled(true);
                    holder.channelRow.setClickable(true);
                    holder.moreBtn.setEnabled(true);
                    holder.moreBtn.setClickable(true);

                    holder.moreProgress.setVisibility(View.INVISIBLE);
                    holder.moreBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the row view for the channel at the given position
     *
     * @return the current view
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Channel channel = channels.get(position);
        // A new view is inflated on every call and convertView is not reused, so each row gets its
        // own new holder as its tag.
        View view = mInflater.inflate(R.layout.channel_item, null);

        final ViewHolder holder = new ViewHolder();

        holder.channelRow = (LinearLayout) view.findViewById(R.id.channel_row);
        holder.now = (TextView) view.findViewById(R.id.now);
        holder.next = (TextView) view.findViewById(R.id.next);
        holder.image = (ImageView) view.findViewById(R.id.channel_thumb);
        holder.moreBtn = (ImageButton) view.findViewById(R.id.more_btn);
        holder.moreBtn.setBackgroundResource(R.drawable.menu_btn_off);
        holder.moreProgress = (ProgressBar) view.findViewById(R.id.more_progress);

        view.setTag(holder);

        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                holder.moreBtn.setSelected(true);
                holder.moreBtn.setBackgroundResource(R.drawable.menu_btn_pressed);
                // Storing the holder lets a later highlightRow call style this row.
                selectedChannelView = holder;
                mContext.getQuickAction().show(holder.moreBtn, position, channel);
            }
        });

        holder.channelRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Must be set before highlightRow, which acts only on selectedChannelView.
                selectedChannelView = holder;
                highlightRow(channel);
                Log.d(TAG, "startChannel from adapter with channel: " + channel);
                mContext.startChannel(channel, false);
            }
        });

        // Rows that scroll into view during a launch come up disabled like the rows disableClicks
        // changed.
        if (launching) {
            holder.channelRow.setClickable(false);
            holder.channelRow.setEnabled(false);

            holder.moreBtn.setClickable(false);
            holder.moreBtn.setEnabled(false);
        }

        holder.now.setTypeface(tfbold);
        holder.next.setTypeface(tfmedium);

        holder.image.setTag(channel.getThumbnail().getUri());
        imageLoader.displayImage(channel.getThumbnail().getUri(), mContext, holder.image);

        final String nowProgram = channel.getNowProgram();
        // The literal string "null" counts as missing, so a now value of "null" shows the channel
        // name instead.
        if(nowProgram != null && nowProgram.length() > 0 && nowProgram.compareTo("null") != 0){
            holder.now.setText(channel.getNowProgram());
        }else{
            holder.now.setText(channel.getName());
        }

        final String nextProgram = channel.getNextProgram();
        if(nextProgram != null && nextProgram.length() > 0  && nextProgram.compareTo("null") != 0){
            // Without a next programme the text view keeps whatever text the layout gives it.
            holder.next.setText(mContext.getString(R.string.next) + " " + nextProgram);
        }

        final boolean unavailableContent = !channel.isAllowedForStreaming();
        // Allowed channels get an explicit transparent background, so a row never keeps the grey
        // meant for blocked channels.
        if (unavailableContent) {
        	holder.channelRow.setBackgroundResource(R.color.gray_background);
        } else {
        	holder.channelRow.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        return view;
    }
}
