/*
 * Login screen that collects name, ID and PIN, prefilled from the "main" preferences, and passes
 * them to Patron.login, then reacts to the result string it calls back with. The "next" extra
 * picks the screen handed to Patron.login. A "New Pin" result reveals a second panel whose two PIN
 * boxes must match before Patron.login is called again with an empty PIN and the new one. The
 * keyboard's submit action on either PIN box clicks the matching button, so typing and tapping
 * share one handler.
 */
package uk.ac.mitedor.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
	EditText name;
	EditText id;
	EditText pin;
	/**
	 * Shared "main" preferences; the name, username and pin keys read here are the same ones
	 * MenuActivity reads.
	 */
	SharedPreferences sp;
	RelativeLayout loginSpinner;
	TextView loginError;
	EditText newPin1;
	EditText newPin2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		String to = getIntent().getStringExtra("next");
		Track.screen(this, "Login");

		// Fill in boxes
		sp = getSharedPreferences("main", MODE_PRIVATE);
		name = findViewById(R.id.login_name);
		id = findViewById(R.id.login_id);
		pin = findViewById(R.id.login_pin);
		newPin1 = findViewById(R.id.newPin1);
		newPin2 = findViewById(R.id.newPin2);
		loginError = findViewById(R.id.loginError);
		loginSpinner = findViewById(R.id.login_spinner);
		name.setText(sp.getString("name", ""));
		id.setText(sp.getString("username", ""));
		pin.setText(sp.getString("pin", ""));
		// Example: extra "QR" gives QRActivity, while "Books" or any other value gives
		// CheckoutsActivity; the same class is reused by both submit buttons below.
		Class<?> nextClass = to.equals("QR") ? QRActivity.class : CheckoutsActivity.class;
		// Submit button
		findViewById(R.id.submit).setOnClickListener(view -> {
			// checkFields returns true when something is missing, so the negation means name and
			// ID are both filled; the PIN is not checked here, and an empty one is caught in the
			// default result branch.
			if (!checkFields()) { // Fields look ok
				// Clearing the red boxes first means only fields found empty on this attempt stay
				// highlighted.
				resetFields();
				loginSpinner.setVisibility(View.VISIBLE);
				findViewById(R.id.loginError).setVisibility(View.GONE);

				Patron.login(this, name.getText().toString(), id.getText().toString(),
						pin.getText().toString(), null,
						new Intent(this, nextClass), null, result -> runOnUiThread(() -> {
							loginSpinner.setVisibility(View.GONE);
							switch (result) {
								case "Error":
									Toast.makeText(LoginActivity.this, "Unable to connect. Please retry", Toast.LENGTH_SHORT)
											.show();
									break;
								case "New Pin": // Login ok, but need to reset PIN
									findViewById(R.id.newPin).setVisibility(View.VISIBLE);
									newPin1.requestFocusFromTouch();
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									if (imm != null) {
										imm.showSoftInput(newPin1, 0);
									}
									break;
								case "Unable to connect":
									Toast.makeText(LoginActivity.this, "Unable to connect, please retry",
											Toast.LENGTH_SHORT).show();
									loginSpinner.setVisibility(View.GONE);
									break;
								// Any result string not listed above lands here; with an empty PIN
								// the PIN box turns red and asks for it, otherwise a general login
								// error is shown.
								default:
									loginError.setVisibility(View.VISIBLE);
									if (pin.getText().length() == 0) {
										highlight(pin);
										loginError.setText(R.string.missing_pin);
									} else {
										loginError.setText(R.string.login_error);
									}
							}
						}));
			} else { // Some fields empty
				loginError.setText(R.string.fields_error);
				loginError.setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.forgotPin).setOnClickListener(v -> {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://library.liv.ac.uk/pinreset"));
			startActivity(i);
		});

		findViewById(R.id.submitNewPin).setOnClickListener(v -> {
			// Mismatched entries shake the panel and send nothing; matching entries reuse the
			// typed name and ID with an empty old PIN.
			if (!newPin1.getText().toString().equals(newPin2.getText().toString())) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				findViewById(R.id.inner_new_pin).startAnimation(shake);
			} else {
				loginSpinner.setVisibility(View.VISIBLE);
				// The callback only hides the spinner; no result string is inspected for this
				// call.
				Patron.login(this, name.getText().toString(), id.getText().toString(),
						"", newPin1.getText().toString(), new Intent(this, nextClass),
						null, result -> runOnUiThread(
								() -> loginSpinner.setVisibility(View.GONE)
						));
			}
		});

		// The keyboard's submit-PIN action or Done clicks the new-PIN button; returning true
		// consumes the action, false lets other actions pass through.
		newPin2.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == getResources().getInteger(R.integer.submitPinActionId) ||
					actionId == EditorInfo.IME_ACTION_DONE) {
				findViewById(R.id.submitNewPin).callOnClick();
				return true;
			}
			return false;
		});

		// Same pattern for the login PIN box: submitting from the keyboard runs the submit
		// button's handler.
		pin.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == getResources().getInteger(R.integer.submitPinActionId) ||
					actionId == EditorInfo.IME_ACTION_DONE) {
				findViewById(R.id.submit).callOnClick();
				return true;
			}
			return false;
		});

	}

	// Check whether some of the required fields are empty (and highlight the empty ones)
	private boolean checkFields() {
		// Both boxes are tested without stopping early, so both get highlighted in one pass; the
		// PIN box is not part of this check.
		boolean result = false;
		if (name.getText().length() == 0) {
			highlight(name);
			result = true;
		}
		if (id.getText().length() == 0) {
			highlight(id);
			result = true;
		}
		return result;
	}

	// Reset fields to normal colours
	private void resetFields() {
		// Restores the normal background on all three boxes, including the PIN box that the
		// default result branch may have turned red.
		name.setBackground(getResources().getDrawable(R.drawable.text_box));
		id.setBackground(getResources().getDrawable(R.drawable.text_box));
		pin.setBackground(getResources().getDrawable(R.drawable.text_box));
	}

	// Highlight a box in red
	private void highlight(EditText e) {
		e.setBackground(getResources().getDrawable(R.drawable.error_text_box));
	}

}
