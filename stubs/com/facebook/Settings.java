/* Stand-in for the Facebook SDK 3.x Settings: there is no native Facebook app to be compatible with. */
package com.facebook;

public final class Settings {

	public static void setPlatformCompatibilityEnabled(boolean enabled) {
	}
}
