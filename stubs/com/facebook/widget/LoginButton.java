/* Stand-in for the Facebook SDK 3.x LoginButton: only its error listener is used (see UserSettingsFragment). */
package com.facebook.widget;

import com.facebook.FacebookException;

public class LoginButton {

	public interface OnErrorListener {
		void onError(FacebookException error);
	}
}
