package com.drarimex.photodownloader.components;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;

/**
 * Pauses the activity's Picasso requests while a list flings and resumes them once it settles.
 */
public class ScrollListener implements AbsListView.OnScrollListener {

	private final Context context;

	public ScrollListener(Context context) {
		this.context = context;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Picasso picasso = Picasso.with(context);
		if (scrollState == SCROLL_STATE_FLING)
			picasso.pauseTag(context);
		else
			picasso.resumeTag(context);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
