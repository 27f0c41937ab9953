package uk.ac.mitedor.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import stubs.LibraryServer;

/** Tests against a fresh stand-in server, which forgets the sessions that the app's cookies still name. */
abstract class ServerTest {
	LibraryServer server;

	@Before
	public void startServer() throws Exception {
		server = LibraryServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// Runs the main looper until the app's background work (network, coroutines) has shown its result
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
