/*
 * Stand-in for the library's servers, which these machines cannot reach: one small HTTPS server on
 * this machine's port 443 that plays library.liv.ac.uk (the CAS sign-in form and the Sierra API)
 * and api2-eu.libcal.com (LibCal 1.1), answering from a data file of patrons, loans and spaces
 * (stubs/library-data.json). The lt values, tickets, codes and tokens that it issues are random and
 * kept in memory, as are the PINs it sets and the loans it renews.
 * The app's JVM reaches it through a hosts file and trusts its key pair, both made by
 * android-build.sh; the tests and the README's start run it.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LibraryServer implements HttpHandler {
	private static final String HOST = "https://library.liv.ac.uk";
	private static final String API = "/iii/sierra-api/v6/";
	private static final String INVALID = "Sorry, the information you submitted was invalid. Please try again.";
	private static final String NEW_PIN = "Please enter a new PIN.";

	private final HttpsServer server;
	private final JsonObject data;
	private final Set<String> lts = new HashSet<>();
	// Each issued LibCal token, with the time in milliseconds when it expires
	private final Map<String, Long> libCalTokens = new HashMap<>();
	public int libCalTokenSeconds = 3600;
	// Each issued ticket, session, code and Sierra token, with the patron it belongs to
	private final Map<String, JsonObject> tickets = new HashMap<>();
	private final Map<String, JsonObject> sessions = new HashMap<>();
	private final Map<String, JsonObject> codes = new HashMap<>();
	private final Map<String, JsonObject> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();

	public LibraryServer(String dataFile, String keyStore) throws Exception {
		try (FileReader reader = new FileReader(dataFile)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.start();
	}

	/** Starts a fresh server, with no sessions, from the project's data file and key pair. */
	public static LibraryServer start() throws Exception {
		return new LibraryServer("stubs/library-data.json", "target/stub/server.p12");
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/1.1/")) {
				libCal(ex, path, query);
			} else if (path.equals("/iii/cas/login")) {
				cas(ex, query.get("service"));
			} else if (path.equals("/iii/sierra-api/authorize")) {
				authorize(ex, query);
			} else if (path.startsWith(API)) {
				sierra(ex, path.substring(API.length()));
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	// The CAS sign-in page, and the POST of its form
	private void cas(HttpExchange ex, String service) throws IOException {
		if (ex.getRequestMethod().equals("GET")) {
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newId() + "; Path=/");
			String lt = "LT-" + newId();
			lts.add(lt);
			page(ex, "", service, lt);
			return;
		}
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
		String lt = f.get("lt");
		JsonObject patron = null;
		for (JsonElement p : data.getAsJsonArray("patrons")) {
			JsonObject o = p.getAsJsonObject();
			if (o.get("id").getAsString().equals(f.get("code")) && o.get("name").getAsString().equalsIgnoreCase(f.get("name"))) {
				patron = o;
			}
		}
		if (patron == null || !lts.contains(lt)) {
			page(ex, INVALID, service, lt);
			return;
		}
		String pin = patron.get("pin").getAsString();
		if (pin.isEmpty() && f.containsKey("pin1")) { // the new-PIN form
			String pin1 = f.get("pin1");
			if (pin1.isEmpty() || !pin1.equals(f.get("pin2"))) {
				page(ex, NEW_PIN, service, lt);
				return;
			}
			patron.addProperty("pin", pin1);
		} else if (pin.isEmpty() && "".equals(f.get("pin"))) {
			page(ex, NEW_PIN, service, lt);
			return;
		} else if (!pin.equals(f.get("pin"))) {
			page(ex, INVALID, service, lt);
			return;
		}
		lts.remove(lt);
		String ticket = "ST-" + newId();
		tickets.put(ticket, patron);
		redirect(ex, service + "&ticket=" + ticket);
	}

	private void page(HttpExchange ex, String message, String service, String lt) throws IOException {
		send(ex, 200, "text/html", "<html><body><div class=\"errors\">" + message + "</div>\n" +
				"<form id=\"fm1\" class=\"fm-v clearfix\" method=\"post\" action=\"/iii/cas/login?service=" +
				URLEncoder.encode(service, UTF_8) + "\">\n<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\">\n" +
				"<input name=\"name\"><input name=\"code\"><input name=\"pin\" type=\"password\"></form></body></html>");
	}

	// With a ticket: opens the session and drops the ticket. With a session: a new code. Else: CAS.
	private void authorize(HttpExchange ex, Map<String, String> query) throws IOException {
		String ticket = query.get("ticket");
		if (ticket != null) {
			JsonObject patron = tickets.remove(ticket);
			if (patron != null) {
				String session = "TGT-" + newId();
				sessions.put(session, patron);
				ex.getResponseHeaders().add("Set-Cookie", "CASTGC=" + session + "; Path=/");
			}
			redirect(ex, HOST + ex.getRequestURI().getPath() + "?" +
					ex.getRequestURI().getRawQuery().replaceAll("&ticket=[^&]*", ""));
			return;
		}
		String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		Matcher m = Pattern.compile("CASTGC=([^;]+)").matcher(cookies);
		JsonObject patron = m.find() ? sessions.get(m.group(1)) : null;
		if (patron == null) {
			redirect(ex, HOST + "/iii/cas/login?service=" + URLEncoder.encode(HOST + ex.getRequestURI(), UTF_8));
			return;
		}
		String code = newId();
		codes.put(code, patron);
		redirect(ex, query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state"));
	}

	private void sierra(HttpExchange ex, String path) throws IOException {
		if (path.equals("token")) {
			Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			JsonObject patron = codes.remove(f.get("code"));
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			// Any Authorization header that starts with "Basic " is accepted here. The real Sierra
			// token endpoint checks the client key and secret in it.
			if (patron == null || !auth.startsWith("Basic ") || !"authorization_code".equals(f.get("grant_type"))) {
				json(ex, 400, Map.of("error", "invalid_grant"));
				return;
			}
			// Tokens kept here never expire, although the answer says expires_in 3600. The real
			// Sierra API refuses a token once its lifetime has passed.
			String token = newId();
			tokens.put(token, patron);
			json(ex, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600));
			return;
		}
		JsonObject patron = tokens.get(bearer(ex));
		if (patron == null) {
			json(ex, 401, error(401, "Unauthorized", "A valid access token is needed"));
			return;
		}
		String patronId = patron.get("patronId").getAsString();
		JsonArray loans = patron.getAsJsonArray("loans");
		Matcher m;
		if (path.equals("info/token")) {
			json(ex, 200, Map.of("patronId", patronId));
		} else if ((m = Pattern.compile("patrons/(\\d+)/checkouts").matcher(path)).matches()) {
			if (!m.group(1).equals(patronId)) {
				json(ex, 403, error(403, "Forbidden", "Not this token's patron"));
				return;
			}
			JsonArray entries = new JsonArray();
			for (JsonElement loan : loans) {
				entries.add(checkout(patronId, loan.getAsJsonObject()));
			}
			JsonObject list = new JsonObject();
			list.addProperty("total", entries.size());
			list.add("entries", entries);
			json(ex, 200, list);
		} else if ((m = Pattern.compile("patrons/checkouts/(\\d+)/renewal").matcher(path)).matches()) {
			JsonObject loan = find(loans, "id", m.group(1));
			if (loan == null) {
				json(ex, 404, error(404, "Record not found", "No such checkout"));
			} else if (loan.get("renewals").getAsInt() >= data.get("renewalLimit").getAsInt()) {
				json(ex, 400, error(400, "Renewal refused", "This item has reached its renewal limit"));
			} else {
				loan.addProperty("dueDate", LocalDate.parse(loan.get("dueDate").getAsString())
						.plusDays(data.get("loanDays").getAsInt()).toString());
				loan.addProperty("renewals", loan.get("renewals").getAsInt() + 1);
				json(ex, 200, checkout(patronId, loan));
			}
		} else if ((m = Pattern.compile("(items|bibs)/(\\d+)").matcher(path)).matches()) {
			boolean item = m.group(1).equals("items");
			JsonObject loan = null;
			// Only items and bibs that appear in some patron's loans in the data file can be found
			// here. The real Sierra API serves any record in the catalogue.
			for (JsonElement p : data.getAsJsonArray("patrons")) {
				JsonObject found = find(p.getAsJsonObject().getAsJsonArray("loans"), item ? "item" : "bib", m.group(2));
				loan = found != null ? found : loan;
			}
			if (loan == null) {
				json(ex, 404, error(404, "Record not found", "No such record"));
			} else if (item) {
				json(ex, 200, Map.of("id", m.group(2), "bibIds", new String[]{loan.get("bib").getAsString()}));
			} else {
				json(ex, 200, Map.of("id", m.group(2), "title", loan.get("title").getAsString()));
			}
		} else {
			json(ex, 404, error(404, "Not found", path));
		}
	}

	private static JsonObject checkout(String patronId, JsonObject loan) {
		JsonObject c = new JsonObject();
		c.addProperty("id", HOST + API + "patrons/checkouts/" + loan.get("id").getAsString());
		c.addProperty("patron", HOST + API + "patrons/" + patronId);
		c.addProperty("item", HOST + API + "items/" + loan.get("item").getAsString());
		c.addProperty("dueDate", loan.get("dueDate").getAsString());
		c.addProperty("numberOfRenewals", loan.get("renewals").getAsInt());
		return c;
	}

	private void libCal(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		if (path.equals("/1.1/oauth/token")) {
			Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			// Only the grant type and the presence of client_id are checked here. LibCal also
			// verifies the client secret before it issues a token.
			if (!"client_credentials".equals(f.get("grant_type")) || !f.containsKey("client_id")) {
				json(ex, 400, Map.of("error", "invalid_request"));
				return;
			}
			String token = newId();
			libCalTokens.put(token, System.currentTimeMillis() + libCalTokenSeconds * 1000L);
			json(ex, 200, Map.of("access_token", token, "expires_in", libCalTokenSeconds, "scope", "sp_r", "token_type", "Bearer"));
			return;
		}
		if (libCalTokens.getOrDefault(bearer(ex), 0L) < System.currentTimeMillis()) {
			json(ex, 401, Map.of("error", "invalid_token"));
			return;
		}
		JsonArray out = new JsonArray();
		String[] parts = path.split("/"); // "", "1.1", "space", what, ids
		for (JsonElement l : data.getAsJsonArray("locations")) {
			JsonObject location = l.getAsJsonObject();
			if (parts[3].equals("locations")) {
				JsonObject copy = location.deepCopy();
				copy.remove("categories");
				out.add(copy);
			} else if (parts[3].equals("categories") && location.get("lid").getAsString().equals(parts[4])) {
				JsonObject copy = location.deepCopy();
				for (JsonElement c : copy.getAsJsonArray("categories")) {
					c.getAsJsonObject().remove("items");
				}
				out.add(copy);
			} else if (parts[3].equals("category")) {
				// Each space's opening hours in the data file, as times on the day asked for
				String day = LocalDate.parse(query.get("availability"), DateTimeFormatter.ofPattern("y-M-d")).toString();
				for (String cid : parts[4].split(",")) {
					JsonObject category = find(location.getAsJsonArray("categories"), "cid", cid);
					if (category == null) {
						continue;
					}
					JsonObject copy = category.deepCopy();
					copy.remove("name");
					for (JsonElement item : copy.getAsJsonArray("items")) {
						for (JsonElement slot : item.getAsJsonObject().getAsJsonArray("availability")) {
							JsonObject s = slot.getAsJsonObject();
							s.addProperty("from", day + "T" + s.get("from").getAsString() + ":00+00:00");
							s.addProperty("to", day + "T" + s.get("to").getAsString() + ":00+00:00");
						}
					}
					out.add(copy);
				}
			}
		}
		json(ex, 200, out);
	}

	private static JsonObject find(JsonArray array, String key, String value) {
		for (JsonElement e : array) {
			if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static Map<String, Object> error(int status, String name, String description) {
		return Map.of("code", status, "httpStatus", status, "name", name, "description", description);
	}

	private static String bearer(HttpExchange ex) {
		return String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
	}

	private String newId() {
		return new BigInteger(130, random).toString(32);
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	private void json(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, "application/json", gson.toJson(body));
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
