/*
 * Adapter for a pop-up list of strings in which the row at selectedIndex is drawn as selected.
 * That row gets the selected state, the popup_selected_text colour and a mark drawable at its
 * right end. The selection is fixed at construction, so choosing another row needs a new adapter.
 */
package com.meldalix.vvtrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldalix.vvtrip.R;

import java.util.List;

/** Rows of a filter tab's pop-up list; the currently chosen row is marked. */
public class PopupWindowAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> titles;
	/**
	 * An index outside 0 to size-1, such as -1, marks no row.
	 */
	private final int selectedIndex;

	public PopupWindowAdapter(Context context, List<String> titles, int selectedIndex) {
		this.context = context;
		this.titles = titles;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.popupwindow_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.tv_popupwindow_item);
		title.setText(titles.get(position));
		// Every row sets both the marked and unmarked looks, so a reused row that was marked is
		// reset when shown at another position.
		boolean selected = position == selectedIndex;
		title.setSelected(selected);
		title.setTextColor(context.getResources().getColor(selected ? R.color.popup_selected_text : R.color.popup_text));
		// Resource 0 means no drawable on that side.
		title.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? R.drawable.popup_selected_mark : 0, 0);
		return convertView;
	}
}
