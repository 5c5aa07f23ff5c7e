/*
 * A stand-in for the small web services the app calls; not the real services. One loopback
 * HTTP server answers, by path, in place of:
 *   Yahoo Japan text analysis (keyphrase extraction and the morpheme parse), the Yahoo contents
 *   geocoder and geocoding.jp (places put in by addPlace), TwitLonger (stores long messages and
 *   serves them), the bit.ly URL shortener (stores long URLs; its short URLs redirect to them),
 *   and Google ClientLogin with the Google Reader token, tag list and subscription list
 *   (accounts, labels and subscriptions put in by the add methods).
 * Every answer is computed from the request and the state held in memory. Its word splitting is a
 * plain split by script (kanji, hiragana, katakana, latin), not a real Japanese analyzer.
 * start() starts it once per process and points the app's soicha.* properties at it.
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Loopback;

public class WebStandIn {

	private static WebStandIn running;

	private static final Pattern KEYPHRASE_WORD = Pattern.compile(
			"[\\p{IsHan}\\u3005\\p{InKatakana}&&[^\\u30FB]]+|[\\p{IsLatin}\\p{Nd}][\\p{IsLatin}\\p{Nd}'_-]*");
	private static final Pattern URL_OR_NAME = Pattern.compile("https?://\\S+|[@#][0-9A-Za-z_]+");

	private final HttpServer server;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();

	private final List<String[]> places = new ArrayList<String[]>();
	private final List<String> longMessages = new ArrayList<String>();
	private final List<String> longUrls = new ArrayList<String>();
	private final Map<String, GoogleAccount> googleAccounts = new HashMap<String, GoogleAccount>();
	// Auth value -> {account, the SID given with it}
	private final Map<String, Object[]> googleSessions = new HashMap<String, Object[]>();

	private static class GoogleAccount {
		String password;
		String userId;
		Set<String> labels = new LinkedHashSet<String>();
		// feed URL -> {title, labels...}
		Map<String, List<String>> subscriptions = new LinkedHashMap<String, List<String>>();
	}

	private WebStandIn() throws IOException {
		server = Loopback.serve("/", this::handle, (exchange, e) -> respond(exchange, 500, "text/plain", String.valueOf(e)),
				"web-standin");
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the stand-in (once per process) and points the app's properties at it. */
	public static synchronized WebStandIn start() {
		if (running == null) {
			try {
				running = new WebStandIn();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		String base = running.baseUrl;
		System.setProperty("soicha.yahoo.jlp", base);
		System.setProperty("soicha.yahoo.olp", base);
		System.setProperty("soicha.geocoding", base);
		System.setProperty("soicha.twitlonger.url", base + "/api_post");
		System.setProperty("soicha.bitly.url", base);
		System.setProperty("soicha.google.url", base);
		return running;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** A place the geocoders know: found by its name or address inside a query. */
	public synchronized void addPlace(String name, String address, double latitude, double longitude) {
		places.add(new String[] { name, address, String.valueOf(latitude), String.valueOf(longitude) });
	}

	public synchronized void addGoogleAccount(String mail, String password) {
		GoogleAccount account = new GoogleAccount();
		account.password = password;
		account.userId = String.format("%020d", random.nextLong() & Long.MAX_VALUE);
		googleAccounts.put(mail, account);
	}

	public synchronized void addReaderTag(String mail, String label) {
		googleAccounts.get(mail).labels.add(label);
	}

	/** A Reader subscription; with labels it lies in those folders, without it is unfiled. */
	public synchronized void addReaderSubscription(String mail, String feedUrl, String title, String... labels) {
		GoogleAccount account = googleAccounts.get(mail);
		List<String> entry = new ArrayList<String>();
		entry.add(title);
		entry.addAll(Arrays.asList(labels));
		account.subscriptions.put(feedUrl, entry);
		account.labels.addAll(Arrays.asList(labels));
	}

	private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> params = new HashMap<String, String>();
		Loopback.parseForm(ex.getRequestURI().getRawQuery(), params);
		if ("POST".equals(ex.getRequestMethod())) {
			Loopback.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		if (path.equals("/KeyphraseService/V1/extract")) {
			keyphrase(ex, params);
		} else if (path.equals("/MAService/V1/parse")) {
			morpheme(ex, params);
		} else if (path.equals("/OpenLocalPlatform/V1/contentsGeoCoder")) {
			contentsGeoCoder(ex, params);
		} else if (path.equals("/api/")) {
			geocodingJp(ex, params);
		} else if (path.equals("/api_post")) {
			twitLongerPost(ex, params);
		} else if (path.startsWith("/show/")) {
			twitLongerShow(ex, path.substring("/show/".length()));
		} else if (path.equals("/v3/shorten")) {
			shorten(ex, params);
		} else if (path.startsWith("/b/")) {
			expand(ex, path.substring("/b/".length()));
		} else if (path.equals("/accounts/ClientLogin")) {
			clientLogin(ex, params);
		} else if (path.startsWith("/reader/api/0/")) {
			reader(ex, path.substring("/reader/api/0/".length()));
		} else {
			respond(ex, 404, "text/plain", "Not Found: " + path);
		}
	}

	// ---- Yahoo Japan text analysis ----

	private void keyphrase(HttpExchange ex, Map<String, String> params) throws IOException {
		if (!requireAppId(ex, params)) {
			return;
		}
		String sentence = URL_OR_NAME.matcher(params.getOrDefault("sentence", "")).replaceAll(" ");
		// Runs of kanji and katakana, and latin words, of two or more letters; most frequent first,
		// ties in order of appearance.
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		Matcher m = KEYPHRASE_WORD.matcher(sentence);
		while (m.find()) {
			if (m.group().length() >= 2) {
				counts.merge(m.group(), 1, Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		ranked.sort((a, b) -> b.getValue() - a.getValue());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ResultSet xmlns=\"urn:yahoo:jp:jlp:KeyphraseService\">\n");
		for (Map.Entry<String, Integer> e : ranked) {
			int score = ranked.get(0).getValue() == 0 ? 0 : e.getValue() * 100 / ranked.get(0).getValue();
			xml.append("<Result><Keyphrase>").append(escape(e.getKey())).append("</Keyphrase><Score>")
					.append(score).append("</Score></Result>\n");
		}
		respond(ex, 200, "text/xml; charset=UTF-8", xml.append("</ResultSet>\n").toString());
	}

	private void morpheme(HttpExchange ex, Map<String, String> params) throws IOException {
		if (!requireAppId(ex, params)) {
			return;
		}
		String results = params.getOrDefault("results", "ma");
		Set<String> filter = new LinkedHashSet<String>(Arrays.asList(params.getOrDefault("uniq_filter", "").split("\\|")));
		List<String[]> words = splitWords(params.getOrDefault("sentence", ""));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ResultSet xmlns=\"urn:yahoo:jp:jlp\">\n");
		if (results.contains("ma")) {
			xml.append("<ma_result><total_count>").append(words.size()).append("</total_count><filtered_count>")
					.append(words.size()).append("</filtered_count><word_list>\n");
			for (String[] w : words) {
				// The reading is the surface text itself, unlike the Yahoo Japan morpheme service,
				// which gives each word's reading in kana; a kanji word such as 東京 comes back with
				// 東京 as its reading.
				xml.append("<word><surface>").append(escape(w[0])).append("</surface><reading>").append(escape(w[0]))
						.append("</reading><pos>").append(w[1]).append("</pos></word>\n");
			}
			xml.append("</word_list></ma_result>\n");
		}
		if (results.contains("uniq")) {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			Map<String, String> posOf = new HashMap<String, String>();
			for (String[] w : words) {
				if (filter.contains("") || filter.contains(w[2])) {
					counts.merge(w[0], 1, Integer::sum);
					posOf.put(w[0], w[1]);
				}
			}
			xml.append("<uniq_result><total_count>").append(words.size()).append("</total_count><filtered_count>")
					.append(counts.size()).append("</filtered_count><word_list>\n");
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				xml.append("<word><count>").append(e.getValue()).append("</count><surface>").append(escape(e.getKey()))
						.append("</surface><pos>").append(posOf.get(e.getKey())).append("</pos></word>\n");
			}
			xml.append("</word_list></uniq_result>\n");
		}
		respond(ex, 200, "text/xml; charset=UTF-8", xml.append("</ResultSet>\n").toString());
	}

	/** Splits text into runs of one script: {surface, part of speech, its filter number}. */
	private static List<String[]> splitWords(String text) {
		List<String[]> words = new ArrayList<String[]>();
		int i = 0;
		while (i < text.length()) {
			int kind = scriptOf(text.codePointAt(i));
			int j = i + Character.charCount(text.codePointAt(i));
			while (kind > 0 && j < text.length() && scriptOf(text.codePointAt(j)) == kind) {
				j += Character.charCount(text.codePointAt(j));
			}
			String surface = text.substring(i, j);
			// Parts of speech come from the script alone: every hiragana run is a particle and
			// every kanji, katakana or latin run is a noun, whereas the real service tags each
			// word by its grammar. So a uniq_filter of 9 keeps just the kanji, katakana and latin
			// runs.
			if (kind == 2) {
				words.add(new String[] { surface, "助詞", "11" });
			} else if (kind > 0) {
				words.add(new String[] { surface, "名詞", "9" });
			} else if (kind < 0) {
				words.add(new String[] { surface, "特殊", "13" });
			}
			i = j;
		}
		return words;
	}

	/** 1 kanji, 2 hiragana, 3 katakana, 4 latin or digit, 0 space, -1 other symbols. */
	private static int scriptOf(int c) {
		Character.UnicodeScript script = Character.UnicodeScript.of(c);
		if (Character.isWhitespace(c)) {
			return 0;
		} else if (script == Character.UnicodeScript.HAN || c == 0x3005) {
			return 1;
		} else if (script == Character.UnicodeScript.HIRAGANA) {
			return 2;
		} else if (script == Character.UnicodeScript.KATAKANA || c == 0x30FC) {
			return 3;
		} else if (Character.isLetterOrDigit(c)) {
			return 4;
		}
		return -1;
	}

	private boolean requireAppId(HttpExchange ex, Map<String, String> params) throws IOException {
		if (params.getOrDefault("appid", "").isEmpty()) {
			respond(ex, 400, "text/xml; charset=UTF-8",
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Message>appid is missing</Message></Error>\n");
			return false;
		}
		return true;
	}

	// ---- geocoders ----

	private void contentsGeoCoder(HttpExchange ex, Map<String, String> params) throws IOException {
		if (!requireAppId(ex, params)) {
			return;
		}
		String query = params.getOrDefault("query", "");
		List<String[]> found = new ArrayList<String[]>();
		for (String[] place : places) {
			if (!query.isEmpty() && (query.contains(place[0]) || query.contains(place[1]))) {
				found.add(place);
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<YDF xmlns=\"http://olp.yahooapis.jp/ydf/1.0\" totalResultsReturned=\"" + found.size() + "\">\n"
				+ "<ResultInfo><Count>" + found.size() + "</Count><Total>" + found.size()
				+ "</Total><Start>1</Start><Status>200</Status></ResultInfo>\n");
		for (String[] place : found) {
			xml.append("<Feature><Name>").append(escape(place[0])).append("</Name><Geometry><Type>point</Type><Coordinates>")
					.append(place[3]).append(',').append(place[2]).append("</Coordinates></Geometry><Property><Address>")
					.append(escape(place[1])).append("</Address></Property></Feature>\n");
		}
		respond(ex, 200, "text/xml; charset=UTF-8", xml.append("</YDF>\n").toString());
	}

	private void geocodingJp(HttpExchange ex, Map<String, String> params) throws IOException {
		String q = params.getOrDefault("q", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<result>\n<version>1.1</version>\n");
		String[] hit = null;
		for (String[] place : places) {
			// Only a query exactly equal to a stored name or address is found, and the first such
			// place wins. The real geocoding.jp resolves addresses it was never given, while here
			// any other text gets error 001.
			if (q.equals(place[1]) || q.equals(place[0])) {
				hit = place;
				break;
			}
		}
		if (hit == null) {
			xml.append("<error>001</error>\n");
		} else {
			xml.append("<address>").append(escape(hit[1])).append("</address>\n<coordinate><lat>").append(hit[2])
					.append("</lat><lng>").append(hit[3]).append("</lng></coordinate>\n");
		}
		respond(ex, 200, "text/xml; charset=UTF-8", xml.append("</result>\n").toString());
	}

	// ---- TwitLonger ----

	private void twitLongerPost(HttpExchange ex, Map<String, String> params) throws IOException {
		String message = params.getOrDefault("message", "");
		if (!"POST".equals(ex.getRequestMethod()) || message.isEmpty() || params.getOrDefault("username", "").isEmpty()
				|| params.getOrDefault("application", "").isEmpty() || params.getOrDefault("api_key", "").isEmpty()) {
			respond(ex, 400, "text/xml; charset=UTF-8",
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<twitlonger><error>Missing parameters</error></twitlonger>\n");
			return;
		}
		longMessages.add(message);
		int id = longMessages.size();
		String link = baseUrl + "/show/" + id;
		String tail = "... (cont) " + link;
		String head = message.substring(0, Math.max(0, Math.min(message.length(), 140 - tail.length())));
		respond(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<twitlonger><post><id>"
				+ id + "</id><link>" + link + "</link><short>" + link + "</short><content>" + escape(head + tail)
				+ "</content></post></twitlonger>\n");
	}

	private void twitLongerShow(HttpExchange ex, String id) throws IOException {
		int index = id.matches("\\d{1,9}") ? Integer.parseInt(id) - 1 : -1;
		if (index < 0 || index >= longMessages.size()) {
			respond(ex, 404, "text/plain; charset=UTF-8", "No such post");
		} else {
			respond(ex, 200, "text/plain; charset=UTF-8", longMessages.get(index));
		}
	}

	// ---- URL shortener ----

	private void shorten(HttpExchange ex, Map<String, String> params) throws IOException {
		String longUrl = params.getOrDefault("longUrl", "");
		String error = null;
		if (params.getOrDefault("login", "").isEmpty()) {
			error = "MISSING_ARG_LOGIN";
		} else if (params.getOrDefault("apiKey", "").isEmpty()) {
			error = "MISSING_ARG_APIKEY";
		} else if (!longUrl.matches("https?://[^\\s]+")) {
			error = "INVALID_URI";
		}
		if (error != null) {
			respond(ex, 500, "text/plain; charset=UTF-8", error + "\n");
			return;
		}
		int index = longUrls.indexOf(longUrl);
		if (index < 0) {
			longUrls.add(longUrl);
			index = longUrls.size() - 1;
		}
		respond(ex, 200, "text/plain; charset=UTF-8", baseUrl + "/b/" + Integer.toString(index + 1, 36) + "\n");
	}

	private void expand(HttpExchange ex, String code) throws IOException {
		int index = code.matches("[0-9a-z]{1,6}") ? Integer.parseInt(code, 36) - 1 : -1;
		if (index < 0 || index >= longUrls.size()) {
			respond(ex, 404, "text/plain", "Not Found");
			return;
		}
		ex.getResponseHeaders().set("Location", longUrls.get(index));
		respond(ex, 301, "text/html; charset=UTF-8", "<a href=\"" + escape(longUrls.get(index)) + "\">moved here</a>");
	}

	// ---- Google ClientLogin and Reader ----

	private void clientLogin(HttpExchange ex, Map<String, String> params) throws IOException {
		GoogleAccount account = googleAccounts.get(params.getOrDefault("Email", ""));
		if (!"POST".equals(ex.getRequestMethod()) || account == null
				|| !account.password.equals(params.get("Passwd"))) {
			respond(ex, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		String sid = newToken();
		String auth = newToken();
		googleSessions.put(auth, new Object[] { account, sid });
		respond(ex, 200, "text/plain", "SID=" + sid + "\nLSID=" + newToken() + "\nAuth=" + auth + "\n");
	}

	private void reader(HttpExchange ex, String call) throws IOException, JSONException {
		// Both the Auth header and the SID cookie of one login are needed.
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		Object[] session = null;
		if (authorization != null && authorization.startsWith("GoogleLogin auth=")) {
			session = googleSessions.get(authorization.substring("GoogleLogin auth=".length()));
		}
		String sid = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
			if (pair.trim().startsWith("SID=")) {
				sid = pair.trim().substring("SID=".length());
			}
		}
		GoogleAccount account = session != null && session[1].equals(sid) ? (GoogleAccount) session[0] : null;
		if (account == null) {
			respond(ex, 401, "text/html", "<html><body>Unauthorized</body></html>");
			return;
		}
		String user = "user/" + account.userId;
		if (call.equals("token")) {
			respond(ex, 200, "text/plain", newToken().substring(0, 27));
		} else if (call.equals("tag/list")) {
			JSONArray tags = new JSONArray();
			tags.put(new JSONObject().put("id", user + "/state/com.google/starred").put("sortid", sortId()));
			tags.put(new JSONObject().put("id", user + "/state/com.google/broadcast").put("sortid", sortId()));
			for (String label : account.labels) {
				tags.put(new JSONObject().put("id", user + "/label/" + label).put("sortid", sortId()));
			}
			respond(ex, 200, "application/json; charset=UTF-8", new JSONObject().put("tags", tags).toString());
		} else if (call.equals("subscription/list")) {
			JSONArray subscriptions = new JSONArray();
			for (Map.Entry<String, List<String>> e : account.subscriptions.entrySet()) {
				JSONArray categories = new JSONArray();
				for (String label : e.getValue().subList(1, e.getValue().size())) {
					categories.put(new JSONObject().put("id", user + "/label/" + label).put("label", label));
				}
				subscriptions.put(new JSONObject().put("id", "feed/" + e.getKey()).put("title", e.getValue().get(0))
						.put("categories", categories).put("sortid", sortId()).put("firstitemmsec", "0")
						.put("htmlUrl", e.getKey()));
			}
			respond(ex, 200, "application/json; charset=UTF-8",
					new JSONObject().put("subscriptions", subscriptions).toString());
		} else {
			respond(ex, 404, "text/plain", "Not Found");
		}
	}

	private String newToken() {
		byte[] bytes = new byte[48];
		random.nextBytes(bytes);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private String sortId() {
		return String.format("%08X", random.nextInt());
	}

	// ---- plumbing ----

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void respond(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
