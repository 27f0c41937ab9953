/*
 * Robolectric tests of MenuActivity and OnboardActivity, run with no server. They check that
 * onboarding opens only until its version is saved, that Next turns the pages and then reads
 * Finish and closes, that the menu's QR bitmap matches its view's width, and that the web and
 * about buttons open their targets. menuAfterOnboarding saves onboard version 1 first, so the menu
 * opens no onboarding screen of its own.
 */
package uk.ac.mitedor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private MenuActivity menuAfterOnboarding() {
		// commit is synchronous, so the version is written before the menu is built.
		context.getSharedPreferences("onboard", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	@Test
	public void onboardingOpensOnTheFirstStartOnly() {
		MenuActivity first = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals(OnboardActivity.class.getName(),
				shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// Only setting up OnboardActivity, with no page turned, happens between the two menus. Yet
		// the later menu starts nothing, so that setup is what marks onboarding as seen.
		Robolectric.buildActivity(OnboardActivity.class).setup();
		MenuActivity later = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertNull(shadowOf(later).getNextStartedActivity());
	}

	@Test
	public void nextTurnsThePagesAndFinishCloses() {
		OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
		ViewPager pager = onboard.findViewById(R.id.onboardPager);
		Button next = onboard.findViewById(R.id.nextBtn);
		// Three clicks move from page 0 to page 3. There the button reads Finish, and the fourth
		// click closes the activity instead of turning a page.
		for (int page = 1; page <= 3; page++) {
			next.performClick();
			assertEquals(page, pager.getCurrentItem());
		}
		assertEquals("Finish", next.getText().toString());
		assertFalse(onboard.isFinishing());
		next.performClick();
		assertTrue(onboard.isFinishing());
	}

	@Test
	public void menuShowsTheSavedIdAsQrCode() {
		context.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("username", "201400001").commit();
		MenuActivity menu = menuAfterOnboarding();
		// The menu draws its code after layout, so the looper runs half a second of posted work
		// before the sizes are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ImageView qr = menu.findViewById(R.id.menuQr);
		assertTrue(qr.getWidth() > 0);
		// A width above zero shows that layout has happened, and the bitmap is made at exactly
		// that width.
		assertEquals(qr.getWidth(), ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void webLinkOpensItsPage() {
		MenuActivity menu = menuAfterOnboarding();
		menu.findViewById(R.id.pass_site).performClick();
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://ptbook.mitedor.ac.uk/", opened.getDataString());
	}

	@Test
	public void aboutOpensWithTheVersion() {
		MenuActivity menu = menuAfterOnboarding();
		menu.findViewById(R.id.about).performClick();
		Intent opened = shadowOf(menu).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
		// The text comes from the package's versionName, which is expected to be 1.0 here.
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
	}
}
