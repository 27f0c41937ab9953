/*
 * Runs an authorization-code login over plain HTTPS requests and returns the code from the final
 * redirect, or "BADPW", "NEWPW" or "ERR". Automatic redirects are off, so each step reads the
 * Location header and opens the next URL itself. A static cookie store and the static lastUrl are
 * shared across steps and across calls: each response's headers go into the store, and setHeaders
 * sends the stored cookies for the next URL with lastUrl as Referer. The steps must run in order,
 * since the form's lt value and action path come from the page fetched before the POST.
 */
package uk.ac.mitedor.library;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

class LoginWithoutWebview {
	/**
	 * Referer for the next request; it is updated after each step so every request names the URL
	 * visited before it.
	 */
	private static String lastUrl = "";
	/**
	 * Keeps cookies between requests and between login calls, which lets a still-valid session
	 * skip the form on a later call.
	 */
	private static CookieManager cookieManager = new CookieManager();

	static String login(Context context, String name, String id, String pin, String newPin) {
		try {
			// Load initial code
			URL url = new URL(
					"https://library.liv.ac.uk/iii/sierra-api/authorize?client_id=" +
					context.getString(R.string.clientId) +
					"&redirect_uri=https://s.liv.ac.uk/400&response_type=code&state=abcdefghijkl");
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			setHeaders(urlConnection);
			printRequestInfo("LOGIN 0", urlConnection);
			urlConnection.connect();
			cookieManager.put(url.toURI(), urlConnection.getHeaderFields());
			printResponseInfo("LOGIN 0", urlConnection);
			// The authorize step answers with a redirect whose Location is either the redirect URI
			// carrying the code or a login page.
			URL url2 = new URL(urlConnection.getHeaderField("Location"));
			urlConnection.disconnect();

			lastUrl = url2.toString();
			// Shortcut when the stored cookies already carry a session: the code is cut from this
			// Location and the form steps are skipped.
			if (url2.toString().contains("s.liv.ac.uk/400")) {
				return getCodeValue(url2.toString());
			}

			// Start CAS login form
			url2 = new URL(
					"https://library.liv.ac.uk/iii/cas/login?service=" +
					"https%3A%2F%2Flibrary.liv.ac.uk" +
					"%3A443%2Fiii%2Fsierra-api%2Fauthorize%3Fclient_id%3D" +
					context.getString(R.string.clientId) +
					"%26redirect_uri%3Dhttps%3A%2F%2Fs.liv.ac.uk" +
					"%2F400%26response_type%3Dcode%26state%3Dabababababab");
			HttpsURLConnection urlConnection2 = (HttpsURLConnection) url2.openConnection();
			setHeaders(urlConnection2);
			printRequestInfo("LOGIN 1", urlConnection2);
			urlConnection2.connect();
			printResponseInfo("LOGIN 1", urlConnection2);
			// Store lt and form url from response
			String body = getBody(urlConnection2.getInputStream());
			String lt = getLT(body);
			String form = getFormURL(body);
			cookieManager.put(url2.toURI(), urlConnection2.getHeaderFields());
			urlConnection2.disconnect();

			lastUrl = url2.toString();
			// Move to form and load it with information
			url2 = new URL("https://library.liv.ac.uk" + form);
			urlConnection = (HttpsURLConnection) url2.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			setHeaders(urlConnection);
			printRequestInfo("LOGIN 3", urlConnection);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
			// Positional arguments reorder the four values: name=%1$s takes name, pin=%2$s takes
			// pin, code=%3$s takes id, and lt=%4$s takes lt.
			writer.write(String.format("_eventId=submit&code=%3$s&lt=%4$s&name=%1$s&pin=%2$s",
					encodeFormValue(name), encodeFormValue(pin), encodeFormValue(id), encodeFormValue(lt)));
			writer.flush();
			urlConnection.connect();
			printResponseInfo("LOGIN 3", urlConnection);
			// A 302 means the credentials were accepted; any other status means the page body
			// holds an error or a PIN prompt.
			if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_MOVED_TEMP) {
				// Something went wrong, get error message and report back to user
				String error = findLoginError(urlConnection);
				if (error.equals("BADPW")) { // Invalid username or pin
					return error;
				}
				// findLoginError only returns BADPW or NEWPW, so the resend below runs only for
				// NEWPW when the caller supplied a new PIN; without one, NEWPW tells the caller to
				// ask for it.
				if (error.equals("NEWPW") && newPin == null) { // Logged in successfully, but need new pin
					return error;
				}
				// New Pin needed!
				urlConnection.disconnect();
				// Resend form with new pin
				urlConnection = (HttpsURLConnection) url2.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				setHeaders(urlConnection);
				printRequestInfo("LOGIN 3 PART 2", urlConnection);
				BufferedWriter writer2 = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
				// The new PIN fills both pin1 and pin2, while lt and the form path from the first
				// page are reused.
				String data =  String.format("_eventId=submit&code=%3$s&lt=%4$s&name=%1$s&pin1=%2$s&pin2=%2$s",
						encodeFormValue(name), encodeFormValue(newPin), encodeFormValue(id), encodeFormValue(lt));
				Log.d("LOGIN 3", "Sending new PIN form data");
				writer2.write(data);
				writer2.flush();
				urlConnection.connect();
				}
			lastUrl = url2.toString();
			// Should be redirected at this point
			cookieManager.put(url2.toURI(), urlConnection.getHeaderFields());
			// From here redirects are followed by hand: each Location is read, its cookies stored,
			// and the next request sent with them.
			url = new URL(urlConnection.getHeaderField("Location"));
			urlConnection.disconnect();

			// Follow redirect
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			setHeaders(urlConnection);
			printRequestInfo("LOGIN 4", urlConnection);
			urlConnection.connect();
			printResponseInfo("LOGIN 4", urlConnection);
			lastUrl = url.toString();
			url2 = new URL(urlConnection.getHeaderField("Location"));
			// Following this URL in the right headers will give the required code
			cookieManager.put(url2.toURI(), urlConnection.getHeaderFields());
			urlConnection.disconnect();

			// Follow redirect yet again
			urlConnection = (HttpsURLConnection) url2.openConnection();
			urlConnection.setRequestMethod("GET");
			setHeaders(urlConnection);
			printRequestInfo("LOGIN 5", urlConnection);
			urlConnection.connect();
			cookieManager.put(url2.toURI(), urlConnection.getHeaderFields());
			printResponseInfo("LOGIN 5", urlConnection);
			// The last Location is expected to be the redirect URI, and getCodeValue cuts the code
			// out of it.
			return getCodeValue(urlConnection.getHeaderField("Location"));
		} catch (Exception e) {
			// Any failure along the way, such as a missing Location header or a failed read, ends
			// as ERR.
			e.printStackTrace();
		}
		return "ERR";

	}

	// Encode a value for an application/x-www-form-urlencoded body
	private static String encodeFormValue(String value) throws UnsupportedEncodingException {
		// String.valueOf turns null into the text null, so the encoder never receives null; spaces
		// become + as form bodies expect.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	// Get the body of an input stream, return it
	private static String getBody(InputStream in) {
		try {
			// Lines are joined without separators, which is enough for the indexOf searches made
			// on the result; a read failure returns an empty string instead.
			StringBuilder s = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			while (true) {
				String line = r.readLine();
				if (line == null) {
					break;
				}
				s.append(line);
			}
			return s.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// Get the lt value from the text
	private static String getLT(String text) {
		String trigger = "name=\"lt\" value=\"";
		// The value is the text between the trigger and the next quote. Example: name="lt"
		// value="LT-1" gives LT-1.
		int stPos = text.indexOf(trigger) + trigger.length();
		int endPos = text.indexOf("\"", stPos);
		return text.substring(stPos, endPos);
	}

	// Look for the form URL inside the body
	private static String getFormURL(String text) {
		String trigger = "<form id=\"fm1\" class=\"fm-v clearfix\" method=\"post\" action=\"";
		// Same method as getLT, keyed on the exact opening tag of the login form; the result is a
		// path that login prefixes with the host.
		int stPos = text.indexOf(trigger) + trigger.length();
		int endPos = text.indexOf("\"", stPos);
		return text.substring(stPos, endPos);
	}

	// Parses the URL, looks for the code parameter, and returns it
	private static String getCodeValue(String url) {
		String trigger = "400?code=";
		// Example: .../400?code=abc&state=x gives abc; the end is the next &, so the code must be
		// followed by another parameter.
		int stPos = url.indexOf(trigger) + trigger.length();
		int endPos = url.indexOf("&", stPos);
		return url.substring(stPos, endPos);
	}

	private static void printRequestInfo(String location, HttpsURLConnection urlConnection) {
		try {
			for (String key : urlConnection.getRequestProperties().keySet()) {
				for (String value : urlConnection.getRequestProperties().get(key)) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void printResponseInfo(String location, HttpsURLConnection urlConnection) {
	}

	// Set request headers
	private static void setHeaders(HttpsURLConnection connection) {
		// Redirects stay off so login can read each Location and store that hop's cookies before
		// moving on.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Accept", "text/html, application/xhtml+xml, */*");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("Connection", "Close");
		connection.setRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
						"Chrome/52.0.2743.116 Safari/537.36 Edge/15.15063");
		connection.setRequestProperty("Referer", lastUrl);
		// Add cookies
		try {
			// Uses the cookies the store holds for this connection's URI. Example: cookies a=1 and
			// b=2 give the header a=1; b=2; with a trailing separator.
			List<HttpCookie> cookies = cookieManager.getCookieStore().get(
					connection.getURL().toURI());
			StringBuilder cookieHeader = new StringBuilder();
			for (HttpCookie c : cookies) {
				cookieHeader.append(c.getName());
				cookieHeader.append("=");
				cookieHeader.append(c.getValue());
				cookieHeader.append("; ");
			}
			connection.setRequestProperty("Cookie", cookieHeader.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Search for an error
	private static String findLoginError(HttpsURLConnection urlConnection) {
		try {
			String body = getBody(urlConnection.getInputStream());
			// Matched against fixed page text; a body that matches neither message, or one that
			// cannot be read, is treated as BADPW.
			if (body.indexOf("Sorry, the information you submitted was invalid. Please try again.") > 0) {
				return "BADPW";
			}
			if (body.indexOf("Please enter a new PIN.") > 0) {
				return "NEWPW";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "BADPW";
	}

}
