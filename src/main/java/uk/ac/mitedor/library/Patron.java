package uk.ac.mitedor.library;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/**
 * The signed-in patron. login walks the CAS form through LoginWithoutWebview, swaps the code for a
 * Sierra API token, saves the credentials and opens the next screen. The token, and the ID that it
 * belongs to, are held for My books.
 */
class Patron {
	static final String SIERRA = "https://library.liv.ac.uk/iii/sierra-api/v6/";
	static String token;
	static String tokenId;

	/**
	 * Calls back only when the login fails: "New Pin", "Unable to connect", "Error" (no token), or
	 * "Rejected" (bad name, ID or PIN).
	 */
	static void login(Context context, String name, String id, String pin, String newPin, Intent next,
			View loadingModal, Consumer<String> callback) {
		new Thread(() -> {
			String code = LoginWithoutWebview.login(context, name, id, pin, newPin);
			switch (code) {
				case "NEWPW":
					callback.accept("New Pin");
					return;
				case "ERR":
					callback.accept("Unable to connect");
					return;
				case "BADPW":
					callback.accept("Rejected");
					return;
			}
			String accessToken;
			try {
				accessToken = getToken(context, code);
			} catch (Exception e) {
				e.printStackTrace();
				callback.accept("Error");
				return;
			}
			context.getSharedPreferences("main", Context.MODE_PRIVATE).edit()
					.putString("name", name)
					.putString("username", id)
					.putString("pin", newPin != null ? newPin : pin)
					.apply();
			token = accessToken;
			tokenId = id;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (loadingModal != null) {
					loadingModal.setVisibility(View.GONE);
				}
				context.startActivity(next);
			});
		}).start();
	}

	// The held token belongs to the saved ID only: a login as someone else, or none, drops it
	static void refresh(Context context) {
		String id = context.getSharedPreferences("main", Context.MODE_PRIVATE).getString("username", "");
		if (!id.equals(tokenId)) {
			token = null;
			tokenId = null;
		}
	}

	// Swap the authorization code for the patron's access token
	private static String getToken(Context context, String code) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL(SIERRA + "token").openConnection();
		String key = context.getString(R.string.clientId) + ":" + context.getString(R.string.clientSecret);
		c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP));
		c.setDoOutput(true);
		c.getOutputStream().write(("grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8") +
				"&redirect_uri=https://s.liv.ac.uk/400").getBytes());
		return read(c).get("access_token").getAsString();
	}

	// A Sierra API request with the held token, e.g. api("GET", "info/token")
	static JsonObject api(String method, String path) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL(SIERRA + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Bearer " + token);
		return read(c);
	}

	// The JSON answer; a refusal throws the server's description
	private static JsonObject read(HttpsURLConnection c) throws IOException {
		if (c.getResponseCode() >= 400) {
			JsonObject error = JsonParser.parseReader(new InputStreamReader(c.getErrorStream(), "UTF-8")).getAsJsonObject();
			throw new IOException(error.has("description") ? error.get("description").getAsString() : c.getResponseMessage());
		}
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}
}
