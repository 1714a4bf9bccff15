/*
 * Adapter over VoiceMsgEntity messages that picks one of two row layouts from getMsgType: true
 * uses voice_item_left and false uses voice_item_right.
 */
package com.meldalix.vvtrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.entity.VoiceMsgEntity;

import java.util.List;

/**
 * The voice-search chat: the app's messages on the left, the user's speech on the right.
 */
public class VoiceListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<VoiceMsgEntity> data;

	public VoiceListAdapter(Context context, List<VoiceMsgEntity> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns type 0 for true and 1 for false, which keeps every type below getViewTypeCount's
		// 2.
		return data.get(position).getMsgType() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VoiceMsgEntity entity = data.get(position);
		if (convertView == null) {
			// Because there are two view types, the list only passes in a convertView of the same
			// kind, so reusing it without checking its layout keeps left and right rows apart.
			convertView = inflater.inflate(entity.getMsgType() ? R.layout.voice_item_left
					: R.layout.voice_item_right, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_voice_item_msg)).setText(entity.getMessage());
		return convertView;
	}
}
