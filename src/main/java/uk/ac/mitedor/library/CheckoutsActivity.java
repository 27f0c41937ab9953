/*
 * Lists the signed-in patron's loans and lets each one be renewed. A background thread uses
 * Patron.api with the held token: it asks which patron the token names, then for that patron's
 * checkouts, then for each checkout the item's first bib and that bib's title. So a screen costs
 * two calls plus two per loan. Every view change goes back through runOnUiThread. Each row's Renew
 * button starts its own thread, and on success it rewrites only that row's due date.
 */
package uk.ac.mitedor.library;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * My books: the patron's loans from the Sierra API, each with its title, due date and a Renew
 * button. Patron.login opens it once it holds the patron's token.
 */
public class CheckoutsActivity extends AppCompatActivity {
	LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkouts);
		Track.screen(this, "My books");
		list = findViewById(R.id.checkoutsList);

		new Thread(() -> {
			try {
				// The checkouts path needs the patron's record number, which comes from the token
				// itself. If the server refuses the token, read throws, and the catch below shows
				// the retry toast.
				String patronId = Patron.api("GET", "info/token").get("patronId").getAsString();
				JsonArray entries = Patron.api("GET", "patrons/" + patronId + "/checkouts").getAsJsonArray("entries");
				// With no loans the empty-list note appears, and the loop below adds nothing.
				if (entries.size() == 0) {
					runOnUiThread(() -> findViewById(R.id.noLoans).setVisibility(View.VISIBLE));
				}
				for (JsonElement e : entries) {
					JsonObject checkout = e.getAsJsonObject();
					// The checkout names its item only by link, so lastPart cuts out the record
					// number. The item record in turn names the bib, and the bib carries the
					// title.
					String item = lastPart(checkout.get("item").getAsString());
					String bib = Patron.api("GET", "items/" + item).getAsJsonArray("bibIds").get(0).getAsString();
					String title = Patron.api("GET", "bibs/" + bib).get("title").getAsString();
					// Rows appear in the order of the entries, each as soon as its title is known.
					// A failure part-way keeps the rows already added and also shows the toast.
					runOnUiThread(() -> addLoan(lastPart(checkout.get("id").getAsString()), title,
							checkout.get("dueDate").getAsString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(() -> Toast.makeText(this, "Unable to load your books, please retry",
						Toast.LENGTH_SHORT).show());
			}
		}).start();
	}

	// The record number at the end of an API link such as .../patrons/checkouts/123
	private static String lastPart(String link) {
		// For ".../patrons/checkouts/123", the last '/' is found, and the text after it gives
		// "123". A link with no slash gives -1 + 1 = 0, so the whole link comes back.
		return link.substring(link.lastIndexOf('/') + 1);
	}

	private void addLoan(String checkoutId, String title, String dueDate) {
		View row = getLayoutInflater().inflate(R.layout.checkout_item, list, false);
		TextView due = row.findViewById(R.id.checkoutDue);
		((TextView) row.findViewById(R.id.checkoutTitle)).setText(title);
		due.setText("Due " + dueDate);
		// Each click starts a new network request off the UI thread. The lambda keeps this row's
		// due view, so only this row changes.
		row.findViewById(R.id.renew).setOnClickListener(v -> new Thread(() -> {
			try {
				String newDate = Patron.api("POST", "patrons/checkouts/" + checkoutId + "/renewal")
						.get("dueDate").getAsString();
				runOnUiThread(() -> due.setText("Due " + newDate));
			} catch (Exception e) {
				// On a refusal, read throws with the server's description, so the patron sees that
				// text, for example a renewal-limit message.
				runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
			}
		}).start());
		list.addView(row);
	}
}
