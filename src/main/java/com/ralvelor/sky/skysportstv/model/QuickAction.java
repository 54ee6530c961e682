/*
 * Builds a popup of clickable action rows from a layout and shows it as a drop-down under an
 * anchor view. addActionItem inflates one view per item and appends it to the tracks container, so
 * an item's position matches its place in actionItems. A click goes to the item listener with the
 * index and channel last passed to show(), then closes the popup unless the item is sticky. Each
 * dismissal reaches onDismiss, which forwards to the dismiss listener.
 */
package com.ralvelor.sky.skysportstv.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.google.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup of action items anchored to a row. show() remembers the row's position and channel and
 * hands them back with the clicked item.
 */
public class QuickAction implements PopupWindow.OnDismissListener {

	private static final String TAG = "QuickAction";

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId, int index, Channel channel);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private PopupWindow window;
	private LayoutInflater inflater;
	private LinearLayout tracks;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;
	private int index;
	private Channel channel;

	/**
	 * @param orientation LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1) for the items
	 */
	public QuickAction(Context context, int orientation) {
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction_popup, null);
		tracks = (LinearLayout) root.findViewById(R.id.tracks);
		tracks.setOrientation(orientation);

		// The window is focusable, and its transparent background together with outside touch lets
		// a touch outside the popup close it.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(this);
	}

	public void addActionItem(final ActionItem action) {
		// pos is read before the add, so the first item gets 0 and the second 1; the click handler
		// keeps it to report the item and to look up its stickiness.
		final int pos = actionItems.size();
		actionItems.add(action);

		View item = inflater.inflate(R.layout.quickaction_item, null);
		ImageView img = (ImageView) item.findViewById(R.id.iv_icon);
		TextView text = (TextView) item.findViewById(R.id.tv_title);
		img.setImageDrawable(action.getIcon());
		text.setText(action.getTitle());

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before any dismissal, so for a non-sticky item it still sees
				// the popup open.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId(), index, channel);
				}
				if (!getActionItem(pos).isSticky()) {
					dismiss();
				}
			}
		});
		item.setFocusable(true);
		item.setClickable(true);
		tracks.addView(item);
	}

	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Shows the popup under the anchor for the row at index (and its channel, which may be null).
	 */
	public void show(View anchor, int index, Channel channel) {
		// These are overwritten on every show, so clicks always report the row of the latest call.
		this.index = index;
		this.channel = channel;
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		// Only a showing window is dismissed; its dismissal calls back into onDismiss below.
		if (window.isShowing()) {
			window.dismiss();
		}
	}

	@Override
	public void onDismiss() {
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}
}
