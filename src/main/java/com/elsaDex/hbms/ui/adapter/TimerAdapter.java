/*
 * Backs a list of timers in which each row shows a timer's when/what text and repeat text, with
 * either a checkbox that enables or disables the timer or, in edit mode, a delete button. Enable,
 * disable and delete actions change the local HbmsTimer data and post messages to the service task
 * handler obtained from DeviceManager, each message carrying the target player Device. A message
 * is sent only when that handler and the player exist and the player is unlocked or locked by this
 * client. A timer in multiple mode sends one message per TimerMisc it holds. Deleting all items
 * first copies them into a cache, which the caller reads with getAlreadyDeledItems and empties
 * with delItemAlreadyDelCachedData.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.TimerEnableDisableCmd;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class TimerAdapter extends BaseAdapter {
	private final String TAG = "PlayersAdaper";
	private LayoutInflater mInflater;
	private int mViewResourceId;
	private int mPlayerNameViewID;
	private int mRoomNameViewID;
	private int mPlayerCheckedID;
	/**
	 * Rows shown, in display order; a position indexes into this list, and getItemId returns that
	 * position, so the ids of later rows shift when a row is removed.
	 */
	private ArrayList<HbmsTimer> items = new ArrayList<HbmsTimer>();
	/**
	 * Filled only by deleteAllItems and emptied only by delItemAlreadyDelCachedData, so it keeps
	 * growing across repeated deleteAllItems calls until it is cleared.
	 */
	private ArrayList<HbmsTimer> alreadyDeledItems = new ArrayList<HbmsTimer>();
	private Handler mHandler;
	private boolean isEditMode = false;
	private Context context;

	/**
	 * Copies the given list rather than keeping it, so later changes to the caller's list show
	 * only through setData or addData; null gives an empty adapter. The three view ids locate the
	 * two text views and the checkbox inside each inflated row.
	 */
	public TimerAdapter(Context context, ArrayList<HbmsTimer> items, int viewResId, int playerNameViewID, int roomNameViewID,
			int playerCheckedID) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mViewResourceId = viewResId;
		if (items != null) {
			this.items.addAll(items);
		}
		mPlayerNameViewID = playerNameViewID;
		mRoomNameViewID = roomNameViewID;
		mPlayerCheckedID = playerCheckedID;
	}

	/**
	 * notifyDataSetChanged makes getView rebind every visible row, which switches each row between
	 * the delete button and the checkbox.
	 */
	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
		this.notifyDataSetChanged();
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	/**
	 * A position outside the list is ignored. A request is posted only when the service handler
	 * exists, the player is found, and the player is unlocked or locked by this client.
	 */
	private void delItem(int position) {
		if (position >= 0 && position < items.size()) {
			HbmsTimer item = items.get(position);
			// Looked up once per call; when the service is absent, hl is null and no message goes
			// out, but the row is still removed below.
			Handler hl = DeviceManager.getHbmshService() != null
					? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
			Device dev;
			// Sends one delete per TimerMisc, each to its own player; for example, a timer
			// spanning three players yields up to three messages.
			if (item.isMuiltibleMode()) {
				ArrayList<TimerMisc> allTimer = item.getAllTimerMiscInfo();
				for (TimerMisc timerMisc : allTimer) {
					dev = DeviceManager.getDeviceByID((timerMisc).getPlayerID(), DeviceType.Player);
					if (hl != null && dev != null && ((!dev.isLocked()) || (dev.isLocked() && dev.isLockedBySelf()))) {
						// 35: delete timer request to the service task
						Message.obtain(hl, 35, 0, timerMisc.getTimerID(), dev).sendToTarget();
					}
				}
			} else {
				if (hl != null) {
					dev = DeviceManager.getDeviceByID(item.getTimerMiscInfo().getPlayerID(), DeviceType.Player);
					if (dev != null && ((!dev.isLocked()) || (dev.isLocked() && dev.isLockedBySelf()))) {
						Message.obtain(hl, 35, 0, item.getTimerMiscInfo().getTimerID(), dev).sendToTarget();
					}
				}
			}
			// The row is removed whether or not any request was posted.
			items.remove(position);
			this.notifyDataSetChanged();
		}
	}

	public ArrayList<HbmsTimer> getAlreadyDeledItems() {
		return alreadyDeledItems;
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	public void delItemAlreadyDelCachedData() {
		alreadyDeledItems.clear();
	}

	/**
	 * Reads only getTimerMiscInfo of each item, not the per-player list of a multiple-mode timer,
	 * and sends id 255 rather than each item's own timer id.
	 */
	public void deleteAllItems() {
		alreadyDeledItems.addAll(items);
		Handler hl = DeviceManager.getHbmshService() != null
				? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
		// Only the most recent accepted player is remembered, so a player that appears again after
		// a different one gets another request; for example, players A, A, B, A post requests for
		// A, B, A.
		Device prevDev = null;
		TimerMisc timer;
		for (int i = 0; i < items.size(); i++) {
			timer = items.get(i).getTimerMiscInfo();
			Device currentDev = DeviceManager.getDeviceByID(timer.getPlayerID(), DeviceType.Player);
			if (hl != null && currentDev != null
					&& ((!currentDev.isLocked()) || (currentDev.isLocked() && currentDev.isLockedBySelf()))) {
				// one delete request (timer id 255) per player, skipping repeats of the previous player
				if (!currentDev.equals(prevDev)) {
					Message.obtain(hl, 35, 0, 255, currentDev).sendToTarget();
				}
				prevDev = currentDev;
			}
		}
		// Cleared only after the loop, because the loop walks items by index.
		items.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: a new view has its children looked up once and cached as a ViewHolder
		// tag, and a reused view takes that cached holder.
		if (convertView == null) {
			convertView = mInflater.inflate(mViewResourceId, null);
			holder = new ViewHolder();
			holder.playerName = (TextView) convertView.findViewById(mPlayerNameViewID);
			holder.roomName = (TextView) convertView.findViewById(mRoomNameViewID);
			holder.itemDel = (Button) convertView.findViewById(R.id.settings_timer_list_item_del);
			holder.playerChecked = (CheckBox) convertView.findViewById(mPlayerCheckedID);
			holder.timerIcon = (ImageView) convertView.findViewById(R.id.settings_timer_list_item_img_vw_timer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holderTmp = holder;
		// Listeners are replaced on every bind so that each closure captures the row's current
		// position. This one is attached before setChecked below, so the setChecked call also
		// triggers it whenever the state changes.
		holder.playerChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					holderTmp.playerName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
					holderTmp.roomName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
					holderTmp.timerIcon.setImageResource(R.drawable.navicon_timer_2);
				} else {
					holderTmp.playerName.setTextColor(context.getResources().getColor(R.color.hbms_second_font_color));
					holderTmp.roomName.setTextColor(context.getResources().getColor(R.color.hbms_second_font_color));
					holderTmp.timerIcon.setImageResource(R.drawable.navicon_timer_1);
				}
			}
		});
		// onClick runs after the checkbox has toggled, so isChecked gives the new state. The local
		// TimerMisc enable flag is set even when no message can be posted.
		holder.playerChecked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler hl = DeviceManager.getHbmshService() != null
						? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
				Device dev;
				if (items.get(position).isMuiltibleMode()) {
					ArrayList<TimerMisc> allTimer = items.get(position).getAllTimerMiscInfo();
					for (TimerMisc timerMisc : allTimer) {
						timerMisc.setEnable(holderTmp.playerChecked.isChecked());
						dev = DeviceManager.getDeviceByID((timerMisc).getPlayerID(), DeviceType.Player);
						if (hl != null && dev != null
								&& ((!dev.isLocked()) || (dev.isLocked() && dev.isLockedBySelf()))) {
							// 57: enable/disable timer request to the service task
							Message.obtain(hl, 57, new TimerEnableDisableCmd(
									new int[] { timerMisc.getTimerID() }, dev, holderTmp.playerChecked.isChecked()))
									.sendToTarget();
						}
					}
				} else {
					TimerMisc info = items.get(position).getTimerMiscInfo();
					info.setEnable(holderTmp.playerChecked.isChecked());
					dev = DeviceManager.getDeviceByID(info.getPlayerID(), DeviceType.Player);
					if (hl != null && dev != null && ((!dev.isLocked()) || (dev.isLocked() && dev.isLockedBySelf()))) {
						Message.obtain(hl, 57, new TimerEnableDisableCmd(
								new int[] { info.getTimerID() }, dev, holderTmp.playerChecked.isChecked())).sendToTarget();
					}
				}
			}
		});
		// position is captured at bind time, and delItem ignores it if it is no longer in range.
		holder.itemDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delItem(position);
			}
		});
		if (isEditMode) {
			holder.itemDel.setVisibility(View.VISIBLE);
			holder.playerChecked.setVisibility(View.GONE);
		} else {
			holder.itemDel.setVisibility(View.GONE);
			holder.playerChecked.setVisibility(View.VISIBLE);
		}
		// items itself is never null; the empty check guards the get calls below.
		if (items != null && !items.isEmpty()) {
			holder.playerName.setText(items.get(position).getWhenWhat());
			holder.roomName.setText(items.get(position).getRepeate());
			if (items.get(position).isEnanled()) {
				holder.playerChecked.setChecked(true);
			} else {
				holder.playerChecked.setChecked(false);
			}
			// Colors and icon are set here as well, because setChecked calls the listener only
			// when the state actually changes.
			if (!holder.playerChecked.isChecked()) {
				holder.playerName.setTextColor(context.getResources().getColor(R.color.hbms_second_font_color));
				holder.roomName.setTextColor(context.getResources().getColor(R.color.hbms_second_font_color));
				holder.timerIcon.setImageResource(R.drawable.navicon_timer_1);
			} else {
				holder.playerName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
				holder.roomName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
				holder.timerIcon.setImageResource(R.drawable.navicon_timer_2);
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView playerName;
		TextView roomName;
		Button itemDel;
		CheckBox playerChecked;
		ImageView timerIcon;
	}

	/**
	 * Null leaves the current rows untouched; otherwise the rows are replaced by a copy of data.
	 */
	public void setData(ArrayList<HbmsTimer> data) {
		if (data != null) {
			items.clear();
			items.addAll(data);
			this.notifyDataSetChanged();
		}
		return;
	}

	/**
	 * Entries already present by equals are skipped, so repeated merges do not duplicate rows; the
	 * list is refreshed even when nothing was added.
	 */
	public void addData(ArrayList<HbmsTimer> data) {
		if (data != null) {
			for (HbmsTimer playerInfo : data) {
				if (!items.contains(playerInfo)) {
					items.add(playerInfo);
				}
			}
			this.notifyDataSetChanged();
		}
		return;
	}

	/**
	 * Same rules as the list version, for a single timer.
	 */
	public void addData(HbmsTimer timer) {
		if (timer != null) {
			if (!items.contains(timer)) {
				items.add(timer);
			}
			this.notifyDataSetChanged();
		}
		return;
	}
}
