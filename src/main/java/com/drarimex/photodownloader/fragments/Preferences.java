package com.drarimex.photodownloader.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drarimex.photodownloader.R;

/**
 * The settings screen. Its preferences are framework ones (DownloadDialog is an
 * android.preference.EditTextPreference), so a framework PreferenceFragment shows them inside
 * this screen's view, and goes with it.
 */
public class Preferences extends BaseFragment {

	private Settings settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setId(R.id.preferences_container);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		settings = new Settings();
		getActivity().getFragmentManager().beginTransaction().replace(R.id.preferences_container, settings).commit();
	}

	@Override
	public void onDestroyView() {
		getActivity().getFragmentManager().beginTransaction().remove(settings).commitAllowingStateLoss();
		super.onDestroyView();
	}

	@Override
	public String getTitle() {
		return getString(R.string.menu_settings);
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	public static class Settings extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// Full resolution is a Plus feature: the free build can't switch it on.
			if (!getActivity().getPackageName().equals("com.drarimex.photodownloaderplus")) {
				findPreference("full_res").setEnabled(false);
				findPreference("full_res").setSummary(R.string.pref_full_res_plus);
			}
		}
	}
}
