package com.drarimex.photodownloader.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarimex.photodownloader.MainActivity;

/**
 * Rows of the navigation drawer. Row 0 shows the logged-in user's name, or its own label while
 * nobody is logged in; row 1 is the blank spacer.
 */
public class DrawerAdapter extends BaseAdapter {

	private final MainActivity activity;
	private final String[] items;

	public DrawerAdapter(MainActivity activity, String[] items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The activated layout shows the row that the list's single choice has checked.
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
		String text = items[position];
		if (position == 0 && activity.userInfo != null)
			text = activity.userInfo.getName();
		((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
		return convertView;
	}
}
