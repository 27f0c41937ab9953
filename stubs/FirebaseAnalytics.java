/*
 * Stand-in for Firebase Analytics, which Maven Central does not serve: only the members that the
 * app calls. It records each screen view in the log and does nothing more.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		Log.i("FirebaseAnalytics", "screen_view " + screenName + " (" + activity.getClass().getSimpleName() + ")");
	}
}
