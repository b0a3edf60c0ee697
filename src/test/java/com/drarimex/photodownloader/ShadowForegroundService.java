package com.drarimex.photodownloader;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Host fix: Android treats startForeground(0, null) as "not foreground" (a no-op), where
 * Robolectric's ShadowService throws. DownloadService calls exactly that.
 */
@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {

	@Implementation
	protected void startForeground(int id, Notification notification) throws Exception {
		if (id != 0)
			super.startForeground(id, notification);
	}
}
