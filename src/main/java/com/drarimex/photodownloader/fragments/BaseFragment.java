package com.drarimex.photodownloader.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.drarimex.photodownloader.MainActivity;

/**
 * Parent of the list and pager screens: gives them the activity, the preferences and the
 * activity's toasts, and shows their title and subtitle in the action bar while they are on top.
 */
public abstract class BaseFragment extends Fragment {

	protected MainActivity context;
	protected SharedPreferences prefs;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Set before onCreate, which some screens already read them in.
		context = (MainActivity) activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActionBar().setTitle(getTitle());
		getActionBar().setSubtitle(getSubtitle());
	}

	public void showText(String text, int duration) {
		context.showText(text, duration);
	}

	public void showText(int resource, int duration) {
		context.showText(resource, duration);
	}

	public ActionBar getActionBar() {
		return context.getSupportActionBar();
	}

	public abstract String getTitle();

	public abstract String getSubtitle();
}
