/*
 * Starts the server, builds the activity that the manifest's launch intent names and lets half a
 * second of its posted work run. It then draws the window's decor view into a bitmap and writes it
 * out as a PNG. The server is stopped in the finally block even when a step throws.
 */
package uk.ac.mitedor.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.LibraryServer;

/**
 * The app's start, not a test (`mvn test` leaves it out): `mvn test -Dtest=Start` runs the
 * manifest's launcher activity under Robolectric, with the stand-in server running, and writes the
 * screen that it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		LibraryServer server = LibraryServer.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// getLaunchIntentForPackage finds the activity with the MAIN action and LAUNCHER
			// category. Class.forName then loads that class so that Robolectric can build it.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().visible().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and the target folder must already
			// exist there, as it does after a Maven build.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + activity.getClass().getSimpleName() + ": its screen is in target/start.png");
		} finally {
			server.stop();
		}
	}
}
