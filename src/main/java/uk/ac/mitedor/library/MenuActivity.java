/*
 * Main menu that shows the stored ID as a QR code and sends its buttons either to external pages
 * or, through a login check, to the ID and loans screens. Credentials come from the "main"
 * preferences and are re-read in onResume, so details saved while another screen was in front
 * apply to the next button press. Both login-gated buttons open LoginActivity with a "next" extra
 * when ID or PIN is missing; otherwise the books button first tries Patron.login with the stored
 * values. The static encodeAsBitmap turns any string into a square QR bitmap.
 */
package uk.ac.mitedor.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import uk.ac.mitedor.library.api.libcal.TokenProvider;

public class MenuActivity extends AppCompatActivity {

	SharedPreferences sp;
	/**
	 * Pixel width of the QR image view, set by showQr just before each draw; the one-argument
	 * encodeAsBitmap sizes the code with it.
	 */
	int WIDTH;
	ImageView qrImage;
	String name;
	String id;
	String pin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		SharedPreferences onboardPrefs = getSharedPreferences("onboard", MODE_PRIVATE);
		// Onboarding opens on top of the menu whenever the saved onboarding version is lower than
		// the current one; a version never saved counts as 0.
		if (onboardPrefs.getInt("version", 0) < getResources().getInteger(R.integer.onboardVersion)) {
			Intent i = new Intent(this, OnboardActivity.class);
			startActivity(i);
		}
		sp = getSharedPreferences("main", MODE_PRIVATE);
		name = sp.getString("name", "");
		id = sp.getString("username", "");
		pin = sp.getString("pin", "");

		// "My id" button
		findViewById(R.id.my_id).setOnClickListener(this::loginThenId);

		// "My books" button
		findViewById(R.id.my_books).setOnClickListener(this::loginThenBooks);

		// About button
		findViewById(R.id.about).setOnClickListener(view ->
				startActivity(new Intent(this, AboutActivity.class)));

		// Library website link
		findViewById(R.id.website).setOnClickListener(view -> {
			Track.screen(this, "Library website");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://libguides.mitedor.ac.uk/library/"));
			startActivity(i);
		});

		findViewById(R.id.pass_site).setOnClickListener(view -> {
			Track.screen(this, "Pass the book");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://ptbook.mitedor.ac.uk/"));
			startActivity(i);
		});

		findViewById(R.id.request_a_book).setOnClickListener(view -> {
			Track.screen(this, "Room Bookings");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://libcal.mitedor.ac.uk/"));
			startActivity(i);
		});


		findViewById(R.id.getting_started).setOnClickListener(view -> {
			Track.screen(this, "Getting Started");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://libguides.mitedor.ac.uk/libraryquickstart"));
			startActivity(i);
		});

		// Show the QR code
		qrImage = findViewById(R.id.menuQr);
		// The immediate call runs before layout, when the view's width is still 0; the call 500 ms
		// later redraws at the measured width.
		new Handler().postDelayed(this::showQr, 500);
		showQr();


		TokenProvider tp = new TokenProvider();

	}

	private void loginThenId(View v) {
		if (id.length() == 0 || pin.length() == 0) {
			Intent i = new Intent(this, LoginActivity.class);
			// NO_HISTORY keeps the login screen out of the back stack once it moves on, and next
			// tells it which screen to open.
			i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.putExtra("next", "QR");
			startActivity(i);
		} else {
			startActivity(new Intent(this, QRActivity.class));
		}
	}

	private void loginThenBooks(View v) {
		// Both ID and PIN must be stored; the name is not checked.
		if (id.length() == 0 || pin.length() == 0) {
			Intent i = new Intent(this, LoginActivity.class);
			i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.putExtra("next", "Books");
			startActivity(i);
		} else {
			// Show loading screen
			findViewById(R.id.loggingInModal).setVisibility(View.VISIBLE);
			// The callback, whatever result it receives, hides the modal and opens LoginActivity
			// with next set to Books.
			Patron.login(this, name, id, pin, null, new Intent(this, CheckoutsActivity.class),
					findViewById(R.id.loggingInModal), result -> {
						runOnUiThread(() -> {
							findViewById(R.id.loggingInModal).setVisibility(View.GONE);
							// Did not work, need to login again
							Intent i = new Intent(this, LoginActivity.class);
							i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
							i.putExtra("next", "Books");
							startActivity(i);
						});
					});
		}
	}



	Bitmap encodeAsBitmap(String str) throws WriterException {
		return encodeAsBitmap(str, WIDTH, getResources().getColor(R.color.pale_background));
	}

	// The same code, width pixels square, for any screen (QRActivity draws My ID with it)
	static Bitmap encodeAsBitmap(String str, int width, int bg) throws WriterException {
		// Each module of the matrix becomes one pixel, black where set and bg elsewhere; w and h
		// are read back from the matrix, and the pixel array is filled row by row at offset y * w.
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(str,
					BarcodeFormat.QR_CODE, width, width, null);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// Example: a 300 by 300 matrix gives a 90,000-entry array, where row 2 starts at offset
		// 600.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : bg;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Resume
	@Override
	public void onResume() {
		new Handler().postDelayed(() -> showQr(), 500);
		// Update SP
		name = sp.getString("name", "");
		id = sp.getString("username", "");
		pin = sp.getString("pin", "");
		Patron.refresh(this);

		new Handler().postDelayed(() ->
				Track.screen(this, "Initial menu"), 500);
		super.onResume();
	}

	private void showQr() {
		// Width is measured on every call, so a redraw after layout uses the current size.
		WIDTH = qrImage.getWidth();
		// With no stored ID nothing is drawn and the previous image stays.
		if (id.length() > 0) {
			try {
				qrImage.setImageBitmap(encodeAsBitmap(id));
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	}
}
