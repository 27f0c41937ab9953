package uk.ac.mitedor.library;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics: records the screens that the patron views.
 */
class Track {
	static void screen(Activity activity, String name) {
		FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, name, null);
	}
}
