/*
 * Robolectric tests of the menu's My ID and My books buttons, run against the LibraryServer that
 * ServerTest starts for each test. press saves a patron's name, ID and a chosen PIN, opens the
 * menu, clicks a button and waits for whichever screen the menu starts. books builds
 * CheckoutsActivity from that intent and waits for the loan rows. The tests check that the QR code
 * decodes to the saved ID, that titles and due dates are shown, that a wrong saved PIN sends the
 * patron back to login, and that renewal stops at the limit.
 */
package uk.ac.mitedor.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My ID and My books, from the menu's buttons. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest extends ServerTest {
	private final SharedPreferences main =
			RuntimeEnvironment.getApplication().getSharedPreferences("main", Context.MODE_PRIVATE);

	/**
	 * Until an onboard version is saved, the menu opens onboarding first (see MenuTest). Setting
	 * it here makes the next started activity the button's own screen.
	 */
	@Before
	public void skipOnboarding() {
		RuntimeEnvironment.getApplication().getSharedPreferences("onboard", Context.MODE_PRIVATE)
				.edit().putInt("version", 1).commit();
	}

	// The screen that the menu's button opens, with the given PIN saved for Ada
	private Intent press(int button, String pin) throws InterruptedException {
		// commit is synchronous, so the values are written before the menu is built and reads
		// them.
		main.edit().putString("name", "Ada Lovelace").putString("username", "201400001").putString("pin", pin).commit();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(button).performClick();
		// The screen starts only after background work, so this polls the main looper until an
		// activity is queued. getNextStartedActivity then removes it from the queue.
		waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
		return shadowOf(menu).getNextStartedActivity();
	}

	private LinearLayout books() throws InterruptedException {
		CheckoutsActivity books = Robolectric.buildActivity(CheckoutsActivity.class, press(R.id.my_books, "1815")).setup().get();
		LinearLayout list = books.findViewById(R.id.checkoutsList);
		// The list holds one child before the loan rows, so the patron's two loans bring the count
		// to three. The tests read loans from index 1.
		waitUntil(() -> list.getChildCount() == 3);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myIdShowsTheSavedIdAsQrCode() throws Exception {
		// With an empty saved PIN the menu opens LoginActivity rather than the QR screen. The
		// second press saves 1815 and reaches QRActivity.
		assertEquals(LoginActivity.class.getName(), press(R.id.my_id, "").getComponent().getClassName());
		QRActivity qr = Robolectric.buildActivity(QRActivity.class, press(R.id.my_id, "1815")).setup().get();
		// QRActivity draws the code in a runnable posted for after layout, so the looper must run
		// before the drawable exists.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr)).getDrawable()).getBitmap();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// Reading back the drawn ARGB pixels and decoding them with ZXing checks what is on
		// screen, not how the bitmap was made.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		assertEquals("201400001", new QRCodeReader().decode(
				new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
	}

	@Test
	public void myBooksListsTheLoans() throws Exception {
		LinearLayout list = books();
		assertEquals("Sketch of the Analytical Engine", text(list.getChildAt(1), R.id.checkoutTitle));
		assertEquals("Due 2027-01-08", text(list.getChildAt(1), R.id.checkoutDue));
		assertEquals("A Treatise on Probability", text(list.getChildAt(2), R.id.checkoutTitle));
		assertEquals("Due 2027-01-15", text(list.getChildAt(2), R.id.checkoutDue));
	}

	@Test
	public void myBooksWithAWrongSavedPinReopensLogin() throws Exception {
		// The server rejects 0000 for this patron, so the menu falls back to login with next set
		// to Books, the screen to open after signing in.
		Intent login = press(R.id.my_books, "0000");
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Books", login.getStringExtra("next"));
	}

	@Test
	public void renewMovesTheDueDateUntilTheLimit() throws Exception {
		LinearLayout list = books();
		View renewable = list.getChildAt(1);
		renewable.findViewById(R.id.renew).performClick();
		// The test waits for any change and then checks the value. The server adds the data file's
		// loanDays to the old date, so 2027-01-08 becomes 2027-01-22, 14 days on.
		waitUntil(() -> !text(renewable, R.id.checkoutDue).equals("Due 2027-01-08"));
		assertEquals("Due 2027-01-22", text(renewable, R.id.checkoutDue));

		View atLimit = list.getChildAt(2);
		atLimit.findViewById(R.id.renew).performClick();
		// The second loan is already at the renewal limit. The server answers 400 with its
		// description, the app shows that text as a toast, and the row keeps its old date.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("This item has reached its renewal limit", ShadowToast.getTextOfLatestToast());
		assertEquals("Due 2027-01-15", text(atLimit, R.id.checkoutDue));
	}
}
