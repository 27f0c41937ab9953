/*
 * Shows the about screen and logs its view through Track, then sets the version box to "Version "
 * plus the app package's versionName. If the package manager cannot find the app's own package,
 * only a stack trace is printed.
 */
package uk.ac.mitedor.library;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen: the app's name, its version and what it is.
 */
public class AboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Track.screen(this, "About");
		try {
			((TextView) findViewById(R.id.aboutVersion)).setText("Version " +
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
