/*
 * Robolectric tests of LoginActivity against the LibraryServer that ServerTest starts for each
 * test. They cover a good login, wrong and empty input, choosing a first PIN, an unreachable
 * server, and the menu dropping another patron's token. submit builds the activity with the next
 * extra, fills in the three boxes and clicks submit. Sign-in then runs on a background thread, so
 * waitForError and waitForNextScreen poll the main looper through ServerTest.waitUntil. Outcomes
 * are read from the main preferences, Patron's static token and the class of the started activity.
 */
package uk.ac.mitedor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences main = context.getSharedPreferences("main", Context.MODE_PRIVATE);

	// LoginActivity as the menu opens it, with the boxes filled in and submitted
	static LoginActivity submit(String next, String name, String id, String pin) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("next", next);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_id)).setText(id);
		((EditText) login.findViewById(R.id.login_pin)).setText(pin);
		login.findViewById(R.id.submit).performClick();
		return login;
	}

	private static String waitForError(LoginActivity login) throws InterruptedException {
		TextView error = login.findViewById(R.id.loginError);
		// The error box turns visible only once the background result is in. If it never does,
		// waitUntil gives up after 200 rounds of 50 ms, about ten seconds, and the text is read
		// anyway.
		waitUntil(() -> error.getVisibility() == View.VISIBLE);
		return error.getText().toString();
	}

	private static String waitForNextScreen(LoginActivity login) throws InterruptedException {
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent from the queue, so a second call in the same
		// test sees only a later start.
		return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void goodLoginSavesTheCredentialsAndOpensTheNextScreen() throws Exception {
		LoginActivity login = submit("QR", "Ada Lovelace", "201400001", "1815");
		assertEquals(QRActivity.class.getName(), waitForNextScreen(login));
		assertEquals("Ada Lovelace", main.getString("name", ""));
		assertEquals("201400001", main.getString("username", ""));
		assertEquals("1815", main.getString("pin", ""));
		// Patron keeps the token in a static field, so it outlives this activity and is seen by
		// later screens in the same process.
		assertNotNull(Patron.token);
		// The session is still open: the second login skips the form
		assertEquals(CheckoutsActivity.class.getName(),
				waitForNextScreen(submit("Books", "Ada Lovelace", "201400001", "1815")));
	}

	@Test
	public void rejectedLoginsSayWhy() throws Exception {
		// A wrong PIN and an empty PIN each lead to their own text from the string resources.
		assertEquals(context.getString(R.string.login_error),
				waitForError(submit("QR", "Ada Lovelace", "201400001", "0000")));
		assertEquals(context.getString(R.string.missing_pin),
				waitForError(submit("QR", "Ada Lovelace", "201400001", "")));
	}

	@Test
	public void emptyNameOrIdIsNotSent() {
		// An empty name is caught before anything is sent, so the error is already set when submit
		// returns, without waitUntil.
		LoginActivity login = submit("QR", "", "201400001", "1815");
		assertEquals(context.getString(R.string.fields_error),
				((TextView) login.findViewById(R.id.loginError)).getText().toString());
		// The spinner is GONE, which shows that no sign-in was started.
		assertEquals(View.GONE, login.findViewById(R.id.login_spinner).getVisibility());
	}

	@Test
	public void patronWithoutPinChoosesOne() throws Exception {
		// This patron has no PIN in the data, and the server answers an empty PIN from such a
		// patron with its new-PIN page. The activity then shows the new-PIN panel.
		LoginActivity login = submit("Books", "Alan Turing", "201400002", "");
		waitUntil(() -> login.findViewById(R.id.newPin).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, login.findViewById(R.id.newPin).getVisibility());

		EditText pin1 = login.findViewById(R.id.newPin1);
		EditText pin2 = login.findViewById(R.id.newPin2);
		pin1.setText("1912");
		pin2.setText("1913");
		// Mismatched PINs are refused on the device: the panel is animated and the spinner stays
		// hidden.
		login.findViewById(R.id.submitNewPin).performClick();
		assertNotNull(login.findViewById(R.id.inner_new_pin).getAnimation());
		assertEquals(View.GONE, login.findViewById(R.id.login_spinner).getVisibility());

		pin2.setText("1912");
		login.findViewById(R.id.submitNewPin).performClick();
		// Once the PINs match, the login completes. The saved PIN is the new one, because
		// Patron.login stores newPin whenever it is given.
		assertEquals(CheckoutsActivity.class.getName(), waitForNextScreen(login));
		assertEquals("1912", main.getString("pin", ""));
	}

	@Test
	public void noServerSaysUnableToConnect() throws Exception {
		// With the server stopped, the sign-in cannot connect. Patron.login reports this as
		// "Unable to connect", and the activity shows it in a toast.
		server.stop();
		submit("QR", "Ada Lovelace", "201400001", "1815");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to connect, please retry", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuResumeDropsAnotherPatronsToken() {
		Patron.token = "held";
		Patron.tokenId = "201400001";
		main.edit().putString("username", "201400001").commit();
		// Building the menu runs Patron.refresh. The token stays only while the saved username
		// equals tokenId, so it is kept here and dropped after the username changes below.
		Robolectric.buildActivity(MenuActivity.class).setup();
		assertEquals("held", Patron.token);

		main.edit().putString("username", "201400002").commit();
		Robolectric.buildActivity(MenuActivity.class).setup();
		assertNull(Patron.token);
	}
}
