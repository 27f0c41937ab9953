/*
 * Tests the LibCal room screens and LibCalAPI against the LibraryServer that ServerTest starts.
 * The first test lists the public locations and opens the first one. It checks the lid and name
 * extras, then the spaces screen, where each category is a header row followed by its spaces with
 * their capacities. The second test uses a short-lived token to show that an expired token is
 * fetched again, and that with the server stopped a fetch posts null to its LiveData.
 */
package uk.ac.mitedor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.ac.mitedor.library.api.libcal.LibCalAPI;

/** Room spaces: the LibCal locations, then one location's spaces. */
@RunWith(RobolectricTestRunner.class)
public class SpacesTest extends ServerTest {
	private static String text(ViewGroup group, int index) {
		// A row is either a bare TextView or a layout with a listItemText child, so header rows
		// and space rows are read the same way.
		View row = group.getChildAt(index);
		return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.listItemText))).getText().toString();
	}

	@Test
	public void publicLocationsOpenTheirSpaces() throws Exception {
		SpaceLocationsActivity locations = Robolectric.buildActivity(SpaceLocationsActivity.class).setup().get();
		LinearLayout list = locations.findViewById(R.id.locationsList);
		waitUntil(() -> list.getChildCount() > 0);
		assertEquals(2, list.getChildCount());
		assertEquals("Main Library", text(list, 0));
		assertEquals("Science Library", text(list, 1));

		list.getChildAt(0).performClick();
		Intent opened = shadowOf(locations).getNextStartedActivity();
		assertEquals(SpaceSpacesActivity.class.getName(), opened.getComponent().getClassName());
		// 0 is what getIntExtra returns when the lid extra is missing, so 1 shows that the
		// location's lid was passed.
		assertEquals(1, opened.getIntExtra("lid", 0));
		assertEquals("Main Library", opened.getStringExtra("name"));

		SpaceSpacesActivity spaces = Robolectric.buildActivity(SpaceSpacesActivity.class, opened).setup().get();
		assertEquals("Main Library", ((TextView) spaces.findViewById(R.id.locationName)).getText().toString());
		LinearLayout categories = spaces.findViewById(R.id.spacesList);
		// Each category group counts its header row, so 3 and 2 mean two rooms and one pod.
		waitUntil(() -> categories.getChildCount() == 2 && ((ViewGroup) categories.getChildAt(0)).getChildCount() == 3
				&& ((ViewGroup) categories.getChildAt(1)).getChildCount() == 2);
		ViewGroup rooms = (ViewGroup) categories.getChildAt(0);
		assertEquals("Group study rooms", text(rooms, 0));
		assertEquals("Room 1 (capacity 6)", text(rooms, 1));
		assertEquals("Room 2 (capacity 8)", text(rooms, 2));
		ViewGroup pods = (ViewGroup) categories.getChildAt(1);
		assertEquals("Study pods", text(pods, 0));
		assertEquals("Pod A (capacity 2)", text(pods, 1));
	}

	@Test
	public void anExpiredTokenIsRenewedAndAFailedFetchPostsNull() throws Exception {
		// A one-second token lifetime, together with the 1.5 second sleep below, means the first
		// token has expired before getCategories runs. A second result therefore shows that the
		// API fetched a new token.
		server.libCalTokenSeconds = 1;
		LibCalAPI api = new LibCalAPI();
		List<Object> posted = new ArrayList<>();
		api.getPublicLocations().observeForever(posted::add);
		waitUntil(() -> posted.size() == 1);
		Thread.sleep(1500);
		api.getCategories(1).observeForever(posted::add);
		waitUntil(() -> posted.size() == 2);
		// Location 1's categories come back as a list of two.
		assertEquals(2, ((List<?>) posted.get(1)).size());

		// With the server stopped the request fails, yet the observer still receives a value,
		// null, as the third entry.
		server.stop();
		api.getCategories(1).observeForever(posted::add);
		waitUntil(() -> posted.size() == 3);
		assertEquals(3, posted.size());
		assertNull(posted.get(2));
	}
}
