/*
 * A stand-in for Twitter's REST API 1.1 and its OAuth 1.0a PIN sign-in; not the real service. One
 * loopback HTTP server answers the calls that twitter4j 3.0.6 makes for the app (statuses,
 * timelines, search, direct messages, users, follows, blocks, favorites, lists, saved searches,
 * profile and media uploads) and serves the avatar and media images whose URLs it hands out.
 * Users, tweets, retweets, replies, direct messages, favorites, follows, blocks, lists (members,
 * subscribers), saved searches and tokens are kept in memory; every answer is computed from the
 * request and that state (since_id, max_id, count, page, cursors). OAuth signatures are not
 * checked: the oauth_token in the Authorization header names the user.
 *
 * Sign-in: POST /oauth/request_token gives a request token. GET /oauth/authorize?oauth_token=T
 * (also /oauth/authenticate) is a plain HTML page that signs in as the user given by the query
 * parameter screen_name, or else as the first user put in, and shows the PIN for that token and
 * user (readPin does this as a user would). POST /oauth/access_token with that token and
 * oauth_verifier=PIN gives the user's access token; a wrong PIN or token answers 401.
 *
 * Rules kept from the service: text is HTML-escaped (&amp; &lt; &gt;) with entities (urls,
 * user_mentions, hashtags, media) computed from it; a status is at most 140 characters (a URL
 * counts 22, or 23 for https); in_reply_to_status_id is kept only when the text mentions that
 * tweet's author; protected users' tweets are seen only by themselves and their followers and are
 * left out of search; a direct message needs the recipient to follow the sender; blocking drops
 * follows both ways; no retweet of one's own or a protected tweet, nor twice; profile name, url,
 * location and description are at most 20, 100, 30 and 160 characters. Every GET answer
 * carries X-Rate-Limit-Limit/Remaining/Reset, counted per token and endpoint: 180 calls a 15
 * minute window, then 429. lists/list gives the lists the user owns. search_metadata.since_id is
 * the since_id asked for (0 without one), as the service does.
 *
 * Images: /img/<user id>_<version>_normal.png (also _bigger, _mini, _bg, _original) is a solid
 * PNG in the user's colour, or the uploaded profile image as uploaded; /media/<id>.<ext> (with an
 * optional :thumb/:small/:medium/:large) is an uploaded media image as uploaded; media_url names it
 * http://pbs.twimg.com/media/<id>.<ext> and display_url pic.twitter.com/<id>, as the service does,
 * and the property soicha.twimg.url points the app's image fetches of that host here; /m/<id> is
 * the short link put in the tweet text, redirecting to the image here.
 *
 * start() starts it once per process and sets twitter4j.restBaseURL, the four
 * twitter4j.oauth.*URL properties and soicha.twimg.url; reset() drops all data. The add and read
 * methods below put data in and let a test read the state back.
 */
package standin.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.Loopback;

public class TwitterStandIn {

	private static TwitterStandIn running;

	/**
	 * Every GET endpoint gets the same 180 calls a window here. The service sets a limit per
	 * endpoint, and some endpoints, home_timeline among them, allow far fewer calls in the same 15
	 * minutes.
	 */
	private static final int RATE_LIMIT = 180;
	private static final int RATE_WINDOW_SECONDS = 15 * 60;
	private static final int[] COLORS = { 0xE53935, 0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1,
			0x6D4C41, 0xC0CA33, 0x3949AB, 0xD81B60 };

	private static final Pattern URL = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
	private static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9_@])@([A-Za-z0-9_]{1,15})");
	private static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_&])#([\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*)");
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern IMG = Pattern.compile("/img/(\\d+)_(\\d+)_(normal|bigger|mini|bg|original)\\.(png|jpg|gif)");
	/** The media host named in media_url, as the service names it; soicha.twimg.url points it here. */
	private static final String TWIMG = "http://pbs.twimg.com";
	private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)\\.(png|jpg|gif)(:\\w+)?");

	private final HttpServer server;
	private final String base;
	private final SecureRandom random = new SecureRandom();

	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final TreeMap<Long, Tweet> tweets = new TreeMap<Long, Tweet>();
	private final TreeMap<Long, Dm> dms = new TreeMap<Long, Dm>();
	// user id -> ids of the original tweets the user favorited, in the order favorited
	private final Map<Long, LinkedHashSet<Long>> favorites = new HashMap<Long, LinkedHashSet<Long>>();
	// "follower>followee" in the order followed
	private final LinkedHashSet<String> follows = new LinkedHashSet<String>();
	// "blocker>blocked"
	private final LinkedHashSet<String> blocks = new LinkedHashSet<String>();
	private final TreeMap<Integer, UserList> lists = new TreeMap<Integer, UserList>();
	private final TreeMap<Integer, SavedSearch> savedSearches = new TreeMap<Integer, SavedSearch>();
	private final Map<Long, byte[]> media = new HashMap<Long, byte[]>();
	private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
	private final Map<String, long[]> rateWindows = new HashMap<String, long[]>();
	// access token -> {token, secret, user id}
	private final Map<String, String[]> accessTokens = new HashMap<String, String[]>();
	private long nextId = 1001;
	private long nextUserId = 1;
	private int nextListId = 1;
	private int nextSavedSearchId = 1;

	/** A user held by the stand-in. A test may change the public fields between requests. */
	public static class User {
		public final long id;
		public String screenName;
		public String name;
		public String location = "";
		public String description = "";
		public String url;
		public boolean isProtected;
		public long createdAt = System.currentTimeMillis();
		/** Colour of the generated avatar, 0xRRGGBB. */
		public int color;
		/** The uploaded profile image as uploaded, or null for the generated one. */
		public byte[] image;
		int imageVersion;

		User(long id) {
			this.id = id;
		}
	}

	/** A tweet or, with retweetOf set, a retweet. */
	public static class Tweet {
		public final long id;
		public final long userId;
		/** The text as posted (not escaped); a media tweet ends with its /m/ short link. */
		public String text;
		public long createdAt = System.currentTimeMillis();
		/** The client, HTML as the service gives it, e.g. web or &lt;a href=...&gt;name&lt;/a&gt;. */
		public String source = "web";
		public long inReplyToStatusId = -1;
		public long inReplyToUserId = -1;
		public String inReplyToScreenName;
		public Double latitude;
		public Double longitude;
		/** Id of the retweeted original, or -1. */
		public long retweetOf = -1;
		/** Id of the attached image (served at /media/), or -1. */
		public long mediaId = -1;

		Tweet(long id, long userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	public static class Dm {
		public final long id;
		public final long senderId;
		public final long recipientId;
		public String text;
		public long createdAt = System.currentTimeMillis();

		Dm(long id, long senderId, long recipientId) {
			this.id = id;
			this.senderId = senderId;
			this.recipientId = recipientId;
		}
	}

	public static class UserList {
		public final int id;
		public final long ownerId;
		public String name;
		public String slug;
		public String description = "";
		public boolean isPublic = true;
		public final List<Long> members = new ArrayList<Long>();
		public final List<Long> subscribers = new ArrayList<Long>();
		public long createdAt = System.currentTimeMillis();

		UserList(int id, long ownerId) {
			this.id = id;
			this.ownerId = ownerId;
		}
	}

	public static class SavedSearch {
		public final int id;
		public final long userId;
		public final String query;
		public long createdAt = System.currentTimeMillis();

		SavedSearch(int id, long userId, String query) {
			this.id = id;
			this.userId = userId;
			this.query = query;
		}
	}

	private static class RequestToken {
		String token;
		String secret;
		long userId = -1;
		String pin;
	}

	private static class ApiError extends RuntimeException {
		final int status;
		final int code;
		Map<String, String> headers;

		ApiError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static class Req {
		String method;
		String path;
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> oauth = new HashMap<String, String>();

		String str(String key) {
			return params.get(key);
		}

		boolean has(String key) {
			return params.get(key) != null && params.get(key).length() > 0;
		}

		long num(String key, long def) {
			String v = params.get(key);
			if (v == null || v.length() == 0) {
				return def;
			}
			try {
				return Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				throw new ApiError(400, 44, key + " parameter is invalid.");
			}
		}
	}

	private static class Resp {
		int status;
		String type;
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<String, String>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private TwitterStandIn() throws IOException {
		server = Loopback.serve("/", this::handle, (exchange, e) -> send(exchange,
				new Resp(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8))),
				"twitter-standin");
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the stand-in (once per process) and points twitter4j's properties at it. */
	public static synchronized TwitterStandIn start() {
		if (running == null) {
			try {
				running = new TwitterStandIn();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		String base = running.base;
		System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
		System.setProperty("soicha.twimg.url", base);
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
		// twitter4j reads the properties into its root configuration once per process, at its first
		// use (RequestToken.getAuthorizationURL reads that one): when that came first, point it here too.
		try {
			Object root = twitter4j.conf.ConfigurationContext.getInstance();
			for (String[] set : new String[][] { { "setRestBaseURL", "/1.1/" },
					{ "setOAuthRequestTokenURL", "/oauth/request_token" }, { "setOAuthAuthorizationURL", "/oauth/authorize" },
					{ "setOAuthAccessTokenURL", "/oauth/access_token" }, { "setOAuthAuthenticationURL", "/oauth/authenticate" } }) {
				java.lang.reflect.Method m = root.getClass().getSuperclass().getDeclaredMethod(set[0], String.class);
				m.setAccessible(true);
				m.invoke(root, base + set[1]);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return running;
	}

	/** http://127.0.0.1:port */
	public String getBaseUrl() {
		return base;
	}

	/** Drops every user, tweet, message, list, search and token. */
	public synchronized void reset() {
		users.clear();
		tweets.clear();
		dms.clear();
		favorites.clear();
		follows.clear();
		blocks.clear();
		lists.clear();
		savedSearches.clear();
		media.clear();
		requestTokens.clear();
		rateWindows.clear();
		accessTokens.clear();
	}

	// ---------------------------------------------------------------- putting data in

	/** A user with the next free id. */
	public synchronized User addUser(String screenName, String name) {
		while (users.containsKey(nextUserId)) {
			nextUserId++;
		}
		return addUser(nextUserId, screenName, name);
	}

	/** A user with a given id (e.g. a user the app names by id). */
	public synchronized User addUser(long id, String screenName, String name) {
		if (users.containsKey(id) || findUser(screenName) != null) {
			throw new IllegalArgumentException("user exists: " + id + " " + screenName);
		}
		User u = new User(id);
		u.screenName = screenName;
		u.name = name;
		u.color = COLORS[users.size() % COLORS.length];
		users.put(id, u);
		return u;
	}

	public synchronized Tweet tweet(long userId, String text) {
		Tweet t = new Tweet(nextId++, existingUser(userId).id);
		t.text = text;
		tweets.put(t.id, t);
		return t;
	}

	/** A reply to a tweet, whatever the text holds. */
	public synchronized Tweet reply(long userId, String text, long inReplyToStatusId) {
		Tweet parent = existingTweet(inReplyToStatusId);
		Tweet t = tweet(userId, text);
		t.inReplyToStatusId = parent.id;
		t.inReplyToUserId = parent.userId;
		t.inReplyToScreenName = users.get(parent.userId).screenName;
		return t;
	}

	/** An official retweet of a tweet (of its original when it is a retweet). */
	public synchronized Tweet retweet(long userId, long tweetId) {
		return addRetweet(existingUser(userId), original(existingTweet(tweetId)), "web");
	}

	/** A tweet with an attached image (PNG, JPEG or GIF bytes); its short link is added to the text. */
	public synchronized Tweet tweetWithMedia(long userId, String text, byte[] image) {
		Tweet t = tweet(userId, text);
		attachMedia(t, image);
		return t;
	}

	public synchronized Dm dm(long senderId, long recipientId, String text) {
		Dm d = new Dm(nextId++, existingUser(senderId).id, existingUser(recipientId).id);
		d.text = text;
		dms.put(d.id, d);
		return d;
	}

	public synchronized void follow(long followerId, long followeeId) {
		existingUser(followerId);
		existingUser(followeeId);
		follows.add(followerId + ">" + followeeId);
	}

	public synchronized void block(long blockerId, long blockedId) {
		existingUser(blockerId);
		existingUser(blockedId);
		doBlock(blockerId, blockedId);
	}

	public synchronized void favorite(long userId, long tweetId) {
		existingUser(userId);
		favoriteSet(userId).add(original(existingTweet(tweetId)).id);
	}

	public synchronized UserList list(long ownerId, String name, boolean isPublic, String description) {
		existingUser(ownerId);
		UserList l = new UserList(nextListId++, ownerId);
		l.name = name;
		l.slug = slug(name);
		l.isPublic = isPublic;
		l.description = description == null ? "" : description;
		lists.put(l.id, l);
		return l;
	}

	public synchronized void listMember(int listId, long userId) {
		existingUser(userId);
		UserList l = existingList(listId);
		if (!l.members.contains(userId)) {
			l.members.add(userId);
		}
	}

	public synchronized void listSubscriber(int listId, long userId) {
		existingUser(userId);
		UserList l = existingList(listId);
		if (!l.subscribers.contains(userId)) {
			l.subscribers.add(userId);
		}
	}

	public synchronized SavedSearch savedSearch(long userId, String query) {
		existingUser(userId);
		SavedSearch s = new SavedSearch(nextSavedSearchId++, userId, query);
		savedSearches.put(s.id, s);
		return s;
	}

	/** The user's access token and secret, as the sign-in gives them (e.g. for a saved account). */
	public synchronized String[] accessToken(long userId) {
		String[] t = tokenOf(existingUser(userId).id);
		return new String[] { t[0], t[1] };
	}

	/** Revokes the user's access token: the API then answers 401 to it. */
	public synchronized void revokeAccess(long userId) {
		accessTokens.values().removeIf(t -> Long.parseLong(t[2]) == userId);
	}

	/**
	 * Opens the authorize page (the URL the app shows, RequestToken.getAuthorizationURL()) as a
	 * user would, signing in as the first user, and returns the PIN the page shows.
	 */
	public String readPin(String authorizationUrl) throws IOException {
		return readPin(authorizationUrl, null);
	}

	/** The same, signing in as the user with that screen name. */
	public String readPin(String authorizationUrl, String screenName) throws IOException {
		String url = authorizationUrl;
		if (screenName != null) {
			url += (url.contains("?") ? "&" : "?") + "screen_name=" + URLEncoder.encode(screenName, "UTF-8");
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		String page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("id=\"oauth_pin\">(\\d+)<").matcher(page);
		if (!m.find()) {
			throw new IOException("no PIN on the page: " + page);
		}
		return m.group(1);
	}

	// ---------------------------------------------------------------- reading state back

	public synchronized User user(long id) {
		return users.get(id);
	}

	public synchronized User user(String screenName) {
		return findUser(screenName);
	}

	public synchronized Tweet getTweet(long id) {
		return tweets.get(id);
	}

	/** The user's tweets and retweets, newest first. */
	public synchronized List<Tweet> tweetsOf(long userId) {
		List<Tweet> out = new ArrayList<Tweet>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (t.userId == userId) {
				out.add(t);
			}
		}
		return out;
	}

	/** Every direct message, newest first. */
	public synchronized List<Dm> dms() {
		return new ArrayList<Dm>(dms.descendingMap().values());
	}

	/** Ids of the tweets the user favorited, in the order favorited. */
	public synchronized List<Long> favoritesOf(long userId) {
		return new ArrayList<Long>(favorites.getOrDefault(userId, new LinkedHashSet<Long>()));
	}

	public synchronized boolean follows(long followerId, long followeeId) {
		return follows.contains(followerId + ">" + followeeId);
	}

	public synchronized boolean blocks(long blockerId, long blockedId) {
		return blocks.contains(blockerId + ">" + blockedId);
	}

	public synchronized List<UserList> listsOf(long ownerId) {
		List<UserList> out = new ArrayList<UserList>();
		for (UserList l : lists.values()) {
			if (l.ownerId == ownerId) {
				out.add(l);
			}
		}
		return out;
	}

	public synchronized List<SavedSearch> savedSearchesOf(long userId) {
		List<SavedSearch> out = new ArrayList<SavedSearch>();
		for (SavedSearch s : savedSearches.values()) {
			if (s.userId == userId) {
				out.add(s);
			}
		}
		return out;
	}

	/** An uploaded media image as uploaded, or null. */
	public synchronized byte[] media(long mediaId) {
		return media.get(mediaId);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		Loopback.parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
		} else if (body.length > 0) {
			Loopback.parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(auth);
			while (m.find()) {
				r.oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		Resp resp;
		synchronized (this) {
			resp = route(r);
		}
		send(ex, resp);
	}

	private Resp route(Req r) {
		String p = r.path;
		if (p.startsWith("/1.1/")) {
			try {
				return api(r, p.substring(5));
			} catch (ApiError e) {
				Resp resp = json(e.status, m("errors", Arrays.asList(m("message", e.getMessage(), "code", e.code))));
				if (e.headers != null) {
					resp.headers.putAll(e.headers);
				}
				return resp;
			}
		}
		if (p.equals("/oauth/request_token")) {
			return requestToken(r);
		}
		if (p.equals("/oauth/authorize") || p.equals("/oauth/authenticate")) {
			return authorizePage(r);
		}
		if (p.equals("/oauth/access_token")) {
			return accessTokenAnswer(r);
		}
		Matcher m = IMG.matcher(p);
		if (m.matches()) {
			User u = users.get(Long.parseLong(m.group(1)));
			if (u == null) {
				return text(404, "text/plain; charset=utf-8", "no such image");
			}
			// An uploaded profile image is served byte for byte for every size suffix (normal,
			// bigger, mini, bg and original alike). The service scales it to each size. Only the
			// generated avatar gets a square per size: 48, 73 or 24 pixels, and 128 for the rest.
			if (u.image != null) {
				return new Resp(200, "image/" + imageType(u.image), u.image);
			}
			int size = m.group(3).equals("normal") ? 48 : m.group(3).equals("bigger") ? 73
					: m.group(3).equals("mini") ? 24 : 128;
			return new Resp(200, "image/png", png(size, size, m.group(3).equals("bg") ? lighter(u.color) : u.color));
		}
		m = MEDIA.matcher(p);
		if (m.matches() && media.containsKey(Long.parseLong(m.group(1)))) {
			byte[] image = media.get(Long.parseLong(m.group(1)));
			return new Resp(200, "image/" + imageType(image), image);
		}
		if (p.startsWith("/m/") && media.containsKey(parseId(p.substring(3)))) {
			Resp resp = new Resp(302, "text/plain; charset=utf-8", new byte[0]);
			resp.headers.put("Location", mediaUrl(parseId(p.substring(3))).replace(TWIMG, base));
			return resp;
		}
		return text(404, "text/plain; charset=utf-8", "Not found: " + p);
	}

	private static void send(HttpExchange ex, Resp resp) throws IOException {
		ex.getResponseHeaders().set("Content-Type", resp.type);
		for (Map.Entry<String, String> h : resp.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 || head ? -1 : resp.body.length);
		if (resp.body.length > 0 && !head) {
			OutputStream out = ex.getResponseBody();
			out.write(resp.body);
			out.close();
		}
	}

	private static Resp text(int status, String type, String body) {
		return new Resp(status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Resp json(int status, Object value) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, value);
		return text(status, "application/json; charset=utf-8", sb.toString());
	}

	// ---------------------------------------------------------------- OAuth

	private Resp requestToken(Req r) {
		if (r.oauth.get("oauth_consumer_key") == null) {
			return text(401, "text/plain; charset=utf-8", "Failed to validate oauth signature and token");
		}
		RequestToken rt = new RequestToken();
		rt.token = randomText(32);
		rt.secret = randomText(40);
		requestTokens.put(rt.token, rt);
		return text(200, "text/html; charset=utf-8", "oauth_token=" + rt.token + "&oauth_token_secret=" + rt.secret
				+ "&oauth_callback_confirmed=true");
	}

	private Resp authorizePage(Req r) {
		RequestToken rt = requestTokens.get(r.str("oauth_token"));
		if (rt == null) {
			return page(404, "<p>This request token is unknown or has already been used.</p>");
		}
		User u;
		if (r.has("screen_name")) {
			u = findUser(r.str("screen_name"));
		} else if (rt.userId >= 0) {
			u = users.get(rt.userId);
		} else {
			u = users.isEmpty() ? null : users.values().iterator().next();
		}
		if (u == null) {
			return page(404, "<p>No such user to sign in as.</p>");
		}
		if (rt.pin == null || rt.userId != u.id) {
			rt.userId = u.id;
			rt.pin = String.format("%07d", random.nextInt(10000000));
		}
		StringBuilder others = new StringBuilder();
		for (User o : users.values()) {
			if (o != u) {
				others.append(" <a href=\"/oauth/authorize?oauth_token=").append(rt.token).append("&amp;screen_name=")
						.append(esc(o.screenName)).append("\">@").append(esc(o.screenName)).append("</a>");
			}
		}
		return page(200, "<p>Signed in as @" + esc(u.screenName) + " (" + esc(u.name) + ").</p>\n"
				+ "<p>The application is now allowed to use this account. Enter this PIN in the application:</p>\n"
				+ "<p>PIN: <code id=\"oauth_pin\">" + rt.pin + "</code></p>\n"
				+ (others.length() > 0 ? "<p>Sign in as another user:" + others + "</p>\n" : ""));
	}

	private static Resp page(int status, String content) {
		return text(status, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<title>Authorize application - Twitter stand-in</title></head><body>\n"
				+ "<p>Twitter stand-in on this machine (not the real service).</p>\n" + content + "</body></html>\n");
	}

	private Resp accessTokenAnswer(Req r) {
		RequestToken rt = requestTokens.get(r.oauth.get("oauth_token"));
		String verifier = r.has("oauth_verifier") ? r.str("oauth_verifier") : r.oauth.get("oauth_verifier");
		if (rt == null) {
			return text(401, "text/plain; charset=utf-8", "Invalid request token.");
		}
		if (rt.pin == null || !rt.pin.equals(verifier)) {
			return text(401, "text/plain; charset=utf-8", "Error processing your OAuth request: Invalid oauth_verifier parameter");
		}
		requestTokens.remove(rt.token);
		String[] t = tokenOf(rt.userId);
		return text(200, "text/html; charset=utf-8", "oauth_token=" + t[0] + "&oauth_token_secret=" + t[1]
				+ "&user_id=" + rt.userId + "&screen_name=" + users.get(rt.userId).screenName);
	}

	private String[] tokenOf(long userId) {
		for (String[] t : accessTokens.values()) {
			if (Long.parseLong(t[2]) == userId) {
				return t;
			}
		}
		String[] t = { userId + "-" + randomText(30), randomText(40), String.valueOf(userId) };
		accessTokens.put(t[0], t);
		return t;
	}

	private String randomText(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- REST API

	private Resp api(Req r, String p) {
		if (!p.endsWith(".json")) {
			throw new ApiError(404, 34, "Sorry, that page does not exist");
		}
		p = p.substring(0, p.length() - 5);
		if (r.oauth.get("oauth_token") == null) {
			throw new ApiError(400, 215, "Bad Authentication data");
		}
		String[] token = accessTokens.get(r.oauth.get("oauth_token"));
		if (token == null || users.get(Long.parseLong(token[2])) == null) {
			throw new ApiError(401, 89, "Invalid or expired token");
		}
		User me = users.get(Long.parseLong(token[2]));
		Map<String, String> limits = r.method.equals("GET") ? countCall(token[0], p) : null;
		Resp resp = json(200, call(r, p, me));
		if (limits != null) {
			resp.headers.putAll(limits);
		}
		return resp;
	}

	private Map<String, String> countCall(String token, String endpoint) {
		String key = token + " " + endpoint.replaceAll("/\\d+$", "/:id");
		long now = System.currentTimeMillis() / 1000;
		long[] w = rateWindows.get(key);
		if (w == null || now >= w[0]) {
			w = new long[] { now + RATE_WINDOW_SECONDS, 0 };
			rateWindows.put(key, w);
		}
		Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("X-Rate-Limit-Limit", String.valueOf(RATE_LIMIT));
		h.put("X-Rate-Limit-Reset", String.valueOf(w[0]));
		if (w[1] >= RATE_LIMIT) {
			h.put("X-Rate-Limit-Remaining", "0");
			ApiError e = new ApiError(429, 88, "Rate limit exceeded");
			e.headers = h;
			throw e;
		}
		w[1]++;
		h.put("X-Rate-Limit-Remaining", String.valueOf(RATE_LIMIT - w[1]));
		return h;
	}

	private Object call(Req r, String p, User me) {
		String[] s = p.split("/");
		boolean myRetweet = "true".equals(r.str("include_my_retweet")) || "1".equals(r.str("include_my_retweet"));
		if (s.length == 3 && s[0].equals("statuses") && s[2].matches("\\d+")) {
			long id = Long.parseLong(s[2]);
			switch (s[1]) {
			case "show":
				return statusJson(visibleTweet(me, id), me, myRetweet);
			case "destroy":
				return destroyStatus(me, id);
			case "retweet":
				return statusJson(retweetByApi(me, id, r), me, false);
			default:
				break;
			}
		}
		if (s.length == 3 && s[0].equals("saved_searches") && s[2].matches("\\d+")) {
			SavedSearch ss = savedSearches.get((int) Long.parseLong(s[2]));
			if (ss == null || ss.userId != me.id) {
				throw new ApiError(404, 34, "Sorry, that page does not exist");
			}
			if (s[1].equals("destroy")) {
				savedSearches.remove(ss.id);
			}
			return savedSearchJson(ss);
		}
		switch (p) {
		case "account/verify_credentials":
			return userJson(me, me, true);
		case "statuses/home_timeline":
			return statusList(homeTimeline(me), r, me, 20, 200, myRetweet);
		case "statuses/mentions_timeline":
			return statusList(mentionsTimeline(me), r, me, 20, 200, myRetweet);
		case "statuses/user_timeline":
			return statusList(userTimeline(me, userParam(r, "user_id", "screen_name", me)), r, me, 20, 200, myRetweet);
		case "statuses/retweets_of_me":
			return statusList(retweetsOfMe(me), r, me, 20, 100, myRetweet);
		case "favorites/list":
			return statusList(favoritesList(me, userParam(r, "user_id", "screen_name", me)), r, me, 20, 200, myRetweet);
		case "lists/statuses":
			return statusList(listTimeline(me, listParam(r, me)), r, me, 20, 200, myRetweet);
		case "search/tweets":
			return search(r, me);
		case "statuses/update":
			return statusJson(postStatus(r, me, null), me, false);
		case "statuses/update_with_media":
			if (r.files.get("media[]") == null && r.files.get("media") == null) {
				throw new ApiError(403, 38, "media parameter is missing.");
			}
			return statusJson(postStatus(r, me, r.files.get("media[]") != null ? r.files.get("media[]") : r.files.get("media")), me, false);
		case "direct_messages":
			return dmList(r, me, true);
		case "direct_messages/sent":
			return dmList(r, me, false);
		case "direct_messages/new":
			return dmJson(sendDm(r, me));
		case "direct_messages/destroy":
			return destroyDm(r, me);
		case "users/show":
			return userJson(userParam(r, "user_id", "screen_name", null), me, true);
		case "users/lookup":
			return lookupUsers(r, me);
		case "users/search":
			return searchUsers(r, me);
		case "friends/ids":
			return ids(r, me, true);
		case "followers/ids":
			return ids(r, me, false);
		case "friendships/show":
			return relationship(userParam(r, "source_id", "source_screen_name", me),
					userParam(r, "target_id", "target_screen_name", null));
		case "friendships/create":
			return createFriendship(me, userParam(r, "user_id", "screen_name", null));
		case "friendships/destroy": {
			User u = userParam(r, "user_id", "screen_name", null);
			follows.remove(me.id + ">" + u.id);
			return userJson(u, me, false);
		}
		case "blocks/create": {
			User u = userParam(r, "user_id", "screen_name", null);
			doBlock(me.id, u.id);
			return userJson(u, me, false);
		}
		case "blocks/destroy": {
			User u = userParam(r, "user_id", "screen_name", null);
			blocks.remove(me.id + ">" + u.id);
			return userJson(u, me, false);
		}
		case "favorites/create":
			return favoriteByApi(r, me, true);
		case "favorites/destroy":
			return favoriteByApi(r, me, false);
		case "account/update_profile":
			return updateProfile(r, me);
		case "account/update_profile_image":
			return updateProfileImage(r, me);
		case "lists/list":
			return ownedLists(me, userParam(r, "user_id", "screen_name", me));
		case "lists/subscriptions":
			return listPage(r, me, false);
		case "lists/memberships":
			return listPage(r, me, true);
		case "lists/members/show": {
			UserList l = listParam(r, me);
			User u = userParam(r, "user_id", "screen_name", null);
			if (!l.members.contains(u.id)) {
				throw new ApiError(404, 109, "The specified user is not a member of this list");
			}
			return userJson(u, me, false);
		}
		case "lists/members/create":
		case "lists/members/destroy": {
			UserList l = listParam(r, me);
			User u = userParam(r, "user_id", "screen_name", null);
			if (l.ownerId != me.id) {
				throw new ApiError(403, 0, "You may not change the members of another user's list.");
			}
			if (p.endsWith("create") && !l.members.contains(u.id)) {
				l.members.add(u.id);
			} else if (p.endsWith("destroy")) {
				l.members.remove(u.id);
			}
			return listJson(l, me);
		}
		case "lists/create":
			return createList(r, me);
		case "saved_searches/list": {
			List<Object> out = new ArrayList<Object>();
			for (SavedSearch ss : savedSearchesOf(me.id)) {
				out.add(savedSearchJson(ss));
			}
			return out;
		}
		case "saved_searches/create": {
			if (!r.has("query")) {
				throw new ApiError(403, 38, "query parameter is missing.");
			}
			return savedSearchJson(savedSearch(me.id, r.str("query")));
		}
		default:
			throw new ApiError(404, 34, "Sorry, that page does not exist");
		}
	}

	// ---------------------------------------------------------------- timelines

	private List<Tweet> homeTimeline(User me) {
		List<Tweet> out = new ArrayList<Tweet>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (t.userId == me.id || follows(me.id, t.userId)) {
				out.add(t);
			}
		}
		return out;
	}

	private List<Tweet> mentionsTimeline(User me) {
		List<Tweet> out = new ArrayList<Tweet>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (t.retweetOf < 0 && t.userId != me.id && !blocks(me.id, t.userId) && canSee(me, users.get(t.userId))
					&& mentionedNames(t.text).contains(me.screenName.toLowerCase(Locale.US))) {
				out.add(t);
			}
		}
		return out;
	}

	private List<Tweet> userTimeline(User me, User target) {
		if (!canSee(me, target)) {
			throw new ApiError(401, 179, "Sorry, you are not authorized to see this status.");
		}
		return tweetsOf(target.id);
	}

	private List<Tweet> retweetsOfMe(User me) {
		List<Tweet> out = new ArrayList<Tweet>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (t.userId == me.id && t.retweetOf < 0 && retweetCount(t.id) > 0) {
				out.add(t);
			}
		}
		return out;
	}

	private List<Tweet> favoritesList(User me, User target) {
		List<Tweet> out = new ArrayList<Tweet>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (favorites.getOrDefault(target.id, new LinkedHashSet<Long>()).contains(t.id)
					&& canSee(me, users.get(t.userId))) {
				out.add(t);
			}
		}
		return out;
	}

	private List<Tweet> listTimeline(User me, UserList l) {
		List<Tweet> out = new ArrayList<Tweet>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (l.members.contains(t.userId) && canSee(me, users.get(t.userId))) {
				out.add(t);
			}
		}
		return out;
	}

	private List<Object> statusList(List<Tweet> newestFirst, Req r, User me, int def, int max, boolean myRetweet) {
		List<Object> out = new ArrayList<Object>();
		for (Tweet t : page(newestFirst, x -> x.id, r, def, max)) {
			out.add(statusJson(t, me, myRetweet));
		}
		return out;
	}

	/** since_id (exclusive), max_id (inclusive), count and page over a list newest first. */
	private static <T> List<T> page(List<T> newestFirst, ToLongFunction<T> id, Req r, int def, int max) {
		long sinceId = r.num("since_id", -1);
		long maxId = r.num("max_id", -1);
		int count = (int) Math.min(Math.max(r.num("count", def), 1), max);
		int skip = (int) Math.max(r.num("page", 1) - 1, 0) * count;
		List<T> out = new ArrayList<T>();
		for (T t : newestFirst) {
			long i = id.applyAsLong(t);
			if ((sinceId > 0 && i <= sinceId) || (maxId > 0 && i > maxId)) {
				continue;
			}
			if (skip > 0) {
				skip--;
				continue;
			}
			if (out.size() < count) {
				out.add(t);
			}
		}
		return out;
	}

	private Object search(Req r, User me) {
		String q = r.str("q");
		if (q == null || q.trim().length() == 0) {
			throw new ApiError(400, 25, "Query parameters are missing.");
		}
		List<Tweet> hits = new ArrayList<Tweet>();
		for (Tweet t : tweets.descendingMap().values()) {
			User author = users.get(t.userId);
			if ((!author.isProtected || author.id == me.id) && matches(t, author, q)) {
				hits.add(t);
			}
		}
		int count = (int) Math.min(Math.max(r.num("count", 15), 1), 100);
		List<Tweet> found = page(hits, x -> x.id, r, 15, 100);
		List<Object> statuses = new ArrayList<Object>();
		for (Tweet t : found) {
			Map<String, Object> o = statusJson(t, me, false);
			// Every hit is marked recent and Japanese here. The service gives each tweet the
			// language it detects in it, and can mark results as popular.
			o.put("metadata", m("result_type", "recent", "iso_language_code", "ja"));
			statuses.add(o);
		}
		String eq = urlEncode(q);
		long maxId = found.isEmpty() ? r.num("max_id", 0) : found.get(0).id;
		// completed_in is a fixed 0.001 here, where the service reports the time the search took.
		Map<String, Object> meta = m("completed_in", 0.001, "max_id", maxId, "max_id_str", String.valueOf(maxId),
				"query", eq, "refresh_url", "?since_id=" + maxId + "&q=" + eq + "&include_entities=1",
				"count", count, "since_id", r.num("since_id", 0), "since_id_str", String.valueOf(r.num("since_id", 0)));
		if (!found.isEmpty()) {
			long oldest = found.get(found.size() - 1).id;
			for (Tweet t : hits) {
				if (t.id < oldest && (r.num("since_id", -1) <= 0 || t.id > r.num("since_id", -1))) {
					meta.put("next_results", "?max_id=" + (oldest - 1) + "&q=" + eq + "&count=" + count + "&include_entities=1");
					break;
				}
			}
		}
		return m("statuses", statuses, "search_metadata", meta);
	}

	/** Words must all be in the text (case ignored); "a phrase", -word, from:name and to:name work too. */
	private static boolean matches(Tweet t, User author, String q) {
		String text = t.text.toLowerCase(Locale.ROOT);
		Matcher m = Pattern.compile("(-?)(\"[^\"]*\"|\\S+)").matcher(q.toLowerCase(Locale.ROOT));
		while (m.find()) {
			String term = m.group(2);
			boolean hit;
			if (term.startsWith("\"")) {
				term = term.substring(1, term.length() - 1);
				hit = text.contains(term);
			} else if (term.startsWith("from:")) {
				hit = author.screenName.equalsIgnoreCase(term.substring(5));
			} else if (term.startsWith("to:")) {
				hit = term.substring(3).equalsIgnoreCase(t.inReplyToScreenName);
			} else {
				// A bare word or quoted phrase matches as a plain substring of the lower-cased
				// text, so cat also hits concatenate. The service's search matches whole words.
				hit = text.contains(term);
			}
			if (hit == m.group(1).equals("-")) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- posting

	private Tweet postStatus(Req r, User me, byte[] image) {
		String text = r.str("status");
		if (text == null || text.trim().length() == 0) {
			throw new ApiError(403, 170, "Missing required parameter: status.");
		}
		if (image != null && imageType(image) == null) {
			throw new ApiError(400, 0, "media is not a PNG, JPEG or GIF image.");
		}
		if (tweetLength(text) + (image != null ? 23 : 0) > 140) {
			throw new ApiError(403, 186, "Status is over 140 characters.");
		}
		// Posting the same text twice gives two tweets here. The service refuses a repeat of the
		// user's recent status with error 187.
		Tweet t = tweet(me.id, text);
		t.source = sourceOf(r);
		Tweet parent = tweets.get(r.num("in_reply_to_status_id", -1));
		if (parent != null && mentionedNames(text).contains(users.get(parent.userId).screenName.toLowerCase(Locale.US))) {
			t.inReplyToStatusId = parent.id;
			t.inReplyToUserId = parent.userId;
			t.inReplyToScreenName = users.get(parent.userId).screenName;
		}
		if (r.has("lat") && r.has("long") && !"false".equals(r.str("display_coordinates"))) {
			try {
				t.latitude = Double.valueOf(r.str("lat"));
				t.longitude = Double.valueOf(r.str("long"));
			} catch (NumberFormatException e) {
				t.latitude = null;
				t.longitude = null;
			}
		}
		if (image != null) {
			attachMedia(t, image);
		}
		return t;
	}

	private void attachMedia(Tweet t, byte[] image) {
		t.mediaId = nextId++;
		media.put(t.mediaId, image);
		t.text = t.text + " " + base + "/m/" + t.mediaId;
	}

	private String sourceOf(Req r) {
		String key = r.oauth.get("oauth_consumer_key");
		// The client link shows the consumer key and points at this server's root. The service
		// shows the registered application's name and its website.
		return key == null ? "web" : "<a href=\"" + base + "/\" rel=\"nofollow\">" + esc(key) + "</a>";
	}

	/** Characters as the service counts them: code points, each URL as 22 (23 for https). */
	private static int tweetLength(String text) {
		int length = text.codePointCount(0, text.length());
		Matcher m = URL.matcher(text);
		while (m.find()) {
			length += (m.group().startsWith("https") ? 23 : 22) - m.group().codePointCount(0, m.group().length());
		}
		return length;
	}

	private Object destroyStatus(User me, long id) {
		Tweet t = existingApiTweet(id);
		if (t.userId != me.id) {
			throw new ApiError(403, 183, "You may not delete another user's status.");
		}
		Map<String, Object> json = statusJson(t, me, false);
		tweets.remove(id);
		tweets.values().removeIf(x -> x.retweetOf == id);
		return json;
	}

	private Tweet retweetByApi(User me, long id, Req r) {
		Tweet orig = original(visibleTweet(me, id));
		if (orig.userId == me.id) {
			throw new ApiError(403, 0, "You cannot retweet your own status.");
		}
		if (users.get(orig.userId).isProtected) {
			throw new ApiError(403, 0, "You cannot retweet a protected status.");
		}
		if (myRetweetOf(me.id, orig.id) != null) {
			throw new ApiError(403, 327, "You have already retweeted this tweet.");
		}
		return addRetweet(me, orig, sourceOf(r));
	}

	private Tweet addRetweet(User u, Tweet orig, String source) {
		Tweet t = new Tweet(nextId++, u.id);
		t.text = "RT @" + users.get(orig.userId).screenName + ": " + orig.text;
		t.retweetOf = orig.id;
		t.source = source;
		tweets.put(t.id, t);
		return t;
	}

	private Object favoriteByApi(Req r, User me, boolean create) {
		if (!r.has("id")) {
			throw new ApiError(400, 38, "id parameter is missing.");
		}
		Tweet t = visibleTweet(me, r.num("id", -1));
		LinkedHashSet<Long> favs = favoriteSet(me.id);
		long orig = original(t).id;
		if (create && favs.contains(orig)) {
			throw new ApiError(403, 139, "You have already favorited this status.");
		}
		if (!create && !favs.contains(orig)) {
			throw new ApiError(404, 144, "No status found with that ID.");
		}
		if (create) {
			favs.add(orig);
		} else {
			favs.remove(orig);
		}
		return statusJson(t, me, false);
	}

	// ---------------------------------------------------------------- direct messages

	private List<Object> dmList(Req r, User me, boolean received) {
		List<Dm> mine = new ArrayList<Dm>();
		for (Dm d : dms.descendingMap().values()) {
			if ((received ? d.recipientId : d.senderId) == me.id) {
				mine.add(d);
			}
		}
		List<Object> out = new ArrayList<Object>();
		for (Dm d : page(mine, x -> x.id, r, 20, 200)) {
			out.add(dmJson(d));
		}
		return out;
	}

	private Dm sendDm(Req r, User me) {
		User to = userParam(r, "user_id", "screen_name", null);
		String text = r.str("text");
		if (text == null || text.trim().length() == 0) {
			throw new ApiError(403, 38, "text parameter is missing.");
		}
		if (tweetLength(text) > 140) {
			throw new ApiError(403, 354, "The text of your direct message is over the max character limit.");
		}
		if (!follows(to.id, me.id)) {
			throw new ApiError(403, 150, "You cannot send messages to users who are not following you.");
		}
		return dm(me.id, to.id, text);
	}

	private Object destroyDm(Req r, User me) {
		Dm d = dms.get(r.num("id", -1));
		if (d == null || (d.senderId != me.id && d.recipientId != me.id)) {
			throw new ApiError(404, 34, "Sorry, that page does not exist");
		}
		dms.remove(d.id);
		return dmJson(d);
	}

	// ---------------------------------------------------------------- users and relations

	private Object lookupUsers(Req r, User me) {
		List<Object> out = new ArrayList<Object>();
		if (r.has("user_id")) {
			// Any number of ids or screen names is looked up in one call here, while the service
			// takes at most 100 users per request.
			for (String id : r.str("user_id").split(",")) {
				User u = id.trim().matches("\\d+") ? users.get(Long.parseLong(id.trim())) : null;
				if (u != null) {
					out.add(userJson(u, me, true));
				}
			}
		} else if (r.has("screen_name")) {
			for (String name : r.str("screen_name").split(",")) {
				User u = findUser(name.trim());
				if (u != null) {
					out.add(userJson(u, me, true));
				}
			}
		}
		if (out.isEmpty()) {
			throw new ApiError(404, 17, "No user matches for specified terms.");
		}
		return out;
	}

	private Object searchUsers(Req r, User me) {
		String q = r.str("q");
		if (q == null || q.trim().length() == 0) {
			throw new ApiError(400, 25, "Query parameters are missing.");
		}
		q = q.trim().toLowerCase(Locale.ROOT);
		List<User> hits = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.screenName.toLowerCase(Locale.ROOT).contains(q) || u.name.toLowerCase(Locale.ROOT).contains(q)) {
				hits.add(u);
			}
		}
		int perPage = (int) Math.min(Math.max(r.num("per_page", r.num("count", 20)), 1), 20);
		int from = (int) Math.max(r.num("page", 1) - 1, 0) * perPage;
		List<Object> out = new ArrayList<Object>();
		for (int i = from; i < Math.min(hits.size(), from + perPage); i++) {
			out.add(userJson(hits.get(i), me, true));
		}
		return out;
	}

	private Object ids(Req r, User me, boolean friends) {
		User target = userParam(r, "user_id", "screen_name", me);
		if (!canSee(me, target)) {
			throw new ApiError(401, 179, "Sorry, you are not authorized to see this user's connections.");
		}
		List<String> edges = new ArrayList<String>(follows);
		List<Long> all = new ArrayList<Long>();
		for (int i = edges.size() - 1; i >= 0; i--) {
			long[] e = edge(edges.get(i));
			if (friends && e[0] == target.id) {
				all.add(e[1]);
			} else if (!friends && e[1] == target.id) {
				all.add(e[0]);
			}
		}
		int[] range = cursorRange(all.size(), r, 5000);
		Map<String, Object> o = m("ids", all.subList(range[0], range[1]));
		putCursors(o, range, all.size());
		return o;
	}

	/** Cursors here are plain offsets: -1 (or 0) is the start, next_cursor 0 is the end. */
	private static int[] cursorRange(int size, Req r, int def) {
		long cursor = r.num("cursor", -1);
		int count = (int) Math.max(r.num("count", def), 1);
		int from = (int) Math.min(Math.max(cursor, 0), size);
		return new int[] { from, Math.min(size, from + count), count };
	}

	private static void putCursors(Map<String, Object> o, int[] range, int size) {
		long next = range[1] < size ? range[1] : 0;
		long previous = range[0] == 0 ? 0 : range[0] - range[2] <= 0 ? -1 : range[0] - range[2];
		o.put("next_cursor", next);
		o.put("next_cursor_str", String.valueOf(next));
		o.put("previous_cursor", previous);
		o.put("previous_cursor_str", String.valueOf(previous));
	}

	private Object relationship(User source, User target) {
		Map<String, Object> s = m("id", source.id, "id_str", String.valueOf(source.id), "screen_name", source.screenName,
				"following", follows(source.id, target.id), "followed_by", follows(target.id, source.id),
				"blocking", blocks(source.id, target.id), "can_dm", follows(target.id, source.id),
				"notifications_enabled", false, "want_retweets", true, "all_replies", false, "marked_spam", false);
		Map<String, Object> t = m("id", target.id, "id_str", String.valueOf(target.id), "screen_name", target.screenName,
				"following", follows(target.id, source.id), "followed_by", follows(source.id, target.id));
		return m("relationship", m("source", s, "target", t));
	}

	private Object createFriendship(User me, User u) {
		if (u.id == me.id) {
			throw new ApiError(403, 0, "You can't follow yourself.");
		}
		if (blocks(u.id, me.id)) {
			throw new ApiError(403, 162, "You have been blocked from following this account at the request of the user.");
		}
		// A follow of a protected user takes effect at once here. The service only records a
		// pending request until that user accepts it, and then reports follow_request_sent as
		// true; userJson always gives false.
		follows.add(me.id + ">" + u.id);
		return userJson(u, me, false);
	}

	private void doBlock(long blockerId, long blockedId) {
		blocks.add(blockerId + ">" + blockedId);
		follows.remove(blockerId + ">" + blockedId);
		follows.remove(blockedId + ">" + blockerId);
	}

	private Object updateProfile(Req r, User me) {
		String[] fields = { "name", "url", "location", "description" };
		int[] max = { 20, 100, 30, 160 };
		for (int i = 0; i < fields.length; i++) {
			if (r.has(fields[i]) && r.str(fields[i]).length() > max[i]) {
				throw new ApiError(403, 120, "Account update failed: " + fields[i] + " is too long (maximum is "
						+ max[i] + " characters).");
			}
		}
		if (r.has("name")) {
			me.name = r.str("name");
		}
		if (r.params.containsKey("url")) {
			me.url = r.str("url");
		}
		if (r.params.containsKey("location")) {
			me.location = r.str("location");
		}
		if (r.params.containsKey("description")) {
			me.description = r.str("description");
		}
		return userJson(me, me, true);
	}

	private Object updateProfileImage(Req r, User me) {
		byte[] image = r.files.get("image");
		if (image == null || imageType(image) == null) {
			throw new ApiError(400, 0, "image is missing or not a PNG, JPEG or GIF image.");
		}
		me.image = image;
		me.imageVersion++;
		return userJson(me, me, true);
	}

	// ---------------------------------------------------------------- lists

	private Object ownedLists(User me, User owner) {
		List<Object> out = new ArrayList<Object>();
		for (UserList l : listsOf(owner.id)) {
			if (l.isPublic || l.ownerId == me.id) {
				out.add(listJson(l, me));
			}
		}
		return out;
	}

	private Object listPage(Req r, User me, boolean memberships) {
		User target = userParam(r, "user_id", "screen_name", me);
		boolean ownedOnly = "true".equals(r.str("filter_to_owned_lists"));
		List<UserList> all = new ArrayList<UserList>();
		for (UserList l : lists.values()) {
			if ((memberships ? l.members : l.subscribers).contains(target.id) && (l.isPublic || l.ownerId == me.id)
					&& (!ownedOnly || l.ownerId == me.id)) {
				all.add(l);
			}
		}
		int[] range = cursorRange(all.size(), r, 20);
		List<Object> page = new ArrayList<Object>();
		for (UserList l : all.subList(range[0], range[1])) {
			page.add(listJson(l, me));
		}
		Map<String, Object> o = m("lists", page);
		putCursors(o, range, all.size());
		return o;
	}

	private UserList listParam(Req r, User me) {
		UserList l = null;
		if (r.has("list_id")) {
			l = lists.get((int) r.num("list_id", -1));
		} else if (r.has("slug")) {
			User owner = userParam(r, "owner_id", "owner_screen_name", null);
			for (UserList x : listsOf(owner.id)) {
				if (x.slug.equals(r.str("slug"))) {
					l = x;
				}
			}
		}
		if (l == null || (!l.isPublic && l.ownerId != me.id)) {
			throw new ApiError(404, 34, "Sorry, that page does not exist");
		}
		return l;
	}

	private Object createList(Req r, User me) {
		if (!r.has("name")) {
			throw new ApiError(403, 38, "name parameter is missing.");
		}
		UserList l = list(me.id, r.str("name"), !"private".equals(r.str("mode")), r.str("description"));
		return listJson(l, me);
	}

	private static String slug(String name) {
		String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-").replaceAll("^-+|-+$", "");
		return s.length() == 0 ? "list" : s;
	}

	// ---------------------------------------------------------------- JSON of the objects

	private Map<String, Object> statusJson(Tweet t, User viewer, boolean myRetweet) {
		User author = users.get(t.userId);
		Tweet orig = original(t);
		Object[] te = textAndEntities(t.text, t.mediaId);
		Map<String, Object> o = m("created_at", date(t.createdAt), "id", t.id, "id_str", String.valueOf(t.id),
				"text", te[0], "source", t.source, "truncated", false);
		o.put("in_reply_to_status_id", t.inReplyToStatusId > 0 ? t.inReplyToStatusId : null);
		o.put("in_reply_to_status_id_str", t.inReplyToStatusId > 0 ? String.valueOf(t.inReplyToStatusId) : null);
		o.put("in_reply_to_user_id", t.inReplyToUserId > 0 ? t.inReplyToUserId : null);
		o.put("in_reply_to_user_id_str", t.inReplyToUserId > 0 ? String.valueOf(t.inReplyToUserId) : null);
		o.put("in_reply_to_screen_name", t.inReplyToScreenName);
		o.put("user", userJson(author, viewer, false));
		boolean located = t.latitude != null && t.longitude != null;
		o.put("geo", located ? m("type", "Point", "coordinates", Arrays.asList(t.latitude, t.longitude)) : null);
		o.put("coordinates", located ? m("type", "Point", "coordinates", Arrays.asList(t.longitude, t.latitude)) : null);
		// place is always null, since no place can be put in here; the service fills it when a
		// tweet was posted with a place.
		o.put("place", null);
		o.put("contributors", null);
		if (t.retweetOf >= 0 && orig != t) {
			o.put("retweeted_status", statusJson(orig, viewer, false));
		}
		o.put("retweet_count", retweetCount(orig.id));
		o.put("favorite_count", favoriteCount(orig.id));
		o.put("entities", te[1]);
		o.put("favorited", favorites.getOrDefault(viewer.id, new LinkedHashSet<Long>()).contains(orig.id));
		Tweet mine = myRetweetOf(viewer.id, orig.id);
		o.put("retweeted", mine != null);
		if (t.mediaId >= 0) {
			o.put("possibly_sensitive", false);
		}
		if (myRetweet && mine != null) {
			o.put("current_user_retweet", m("id", mine.id, "id_str", String.valueOf(mine.id)));
		}
		// lang is always ja, whatever the text. The service sets the language it detects in each
		// tweet, or und when it cannot tell.
		o.put("lang", "ja");
		return o;
	}

	private Map<String, Object> userJson(User u, User viewer, boolean withStatus) {
		String image = base + "/img/" + u.id + "_" + u.imageVersion + "_normal." + imageExtension(u.image);
		String background = base + "/img/" + u.id + "_0_bg.png";
		Map<String, Object> o = m("id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
				"location", u.location, "description", esc(u.description),
				"url", u.url == null || u.url.length() == 0 ? null : u.url);
		Map<String, Object> entities = m("description", m("urls", new ArrayList<Object>()));
		if (o.get("url") != null) {
			entities.put("url", m("urls", Arrays.asList(m("url", u.url, "expanded_url", u.url, "display_url",
					u.url.replaceFirst("^https?://", ""), "indices", Arrays.asList(0, u.url.length())))));
		}
		o.put("entities", entities);
		o.put("protected", u.isProtected);
		o.put("followers_count", countEdges(u.id, false));
		o.put("friends_count", countEdges(u.id, true));
		int listed = 0;
		for (UserList l : lists.values()) {
			if (l.isPublic && l.members.contains(u.id)) {
				listed++;
			}
		}
		o.put("listed_count", listed);
		o.put("created_at", date(u.createdAt));
		o.put("favourites_count", favorites.getOrDefault(u.id, new LinkedHashSet<Long>()).size());
		// Every user gets time zone UTC and offset 0 here. The service gives each user's own time
		// zone setting, or null when none is set.
		o.put("utc_offset", 0);
		o.put("time_zone", "UTC");
		o.put("geo_enabled", false);
		// verified is always false. The profile colours, background tile and default_profile below
		// are the same fixed defaults for every user, where the service gives each user's own
		// settings.
		o.put("verified", false);
		o.put("statuses_count", tweetsOf(u.id).size());
		o.put("lang", "ja");
		o.put("contributors_enabled", false);
		o.put("is_translator", false);
		o.put("profile_background_color", "C0DEED");
		o.put("profile_background_image_url", background);
		// The _https fields, here and for profile_image_url_https below, carry the same plain http
		// URL as their http fields. The service gives https URLs in them.
		o.put("profile_background_image_url_https", background);
		o.put("profile_background_tile", false);
		o.put("profile_image_url", image);
		o.put("profile_image_url_https", image);
		o.put("profile_link_color", "0084B4");
		o.put("profile_sidebar_border_color", "C0DEED");
		o.put("profile_sidebar_fill_color", "DDEEF6");
		o.put("profile_text_color", "333333");
		o.put("profile_use_background_image", true);
		o.put("default_profile", true);
		o.put("default_profile_image", u.image == null);
		o.put("following", follows(viewer.id, u.id));
		o.put("follow_request_sent", false);
		o.put("notifications", false);
		o.put("show_all_inline_media", false);
		if (withStatus && canSee(viewer, u)) {
			List<Tweet> own = tweetsOf(u.id);
			if (!own.isEmpty()) {
				Map<String, Object> status = statusJson(own.get(0), viewer, false);
				status.remove("user");
				o.put("status", status);
			}
		}
		return o;
	}

	private Map<String, Object> dmJson(Dm d) {
		User sender = users.get(d.senderId);
		User recipient = users.get(d.recipientId);
		Object[] te = textAndEntities(d.text, -1);
		return m("id", d.id, "id_str", String.valueOf(d.id), "text", te[0], "created_at", date(d.createdAt),
				"sender_id", sender.id, "sender_id_str", String.valueOf(sender.id), "sender_screen_name", sender.screenName,
				"recipient_id", recipient.id, "recipient_id_str", String.valueOf(recipient.id),
				"recipient_screen_name", recipient.screenName, "sender", userJson(sender, sender, false),
				"recipient", userJson(recipient, recipient, false), "entities", te[1]);
	}

	private Map<String, Object> listJson(UserList l, User viewer) {
		User owner = users.get(l.ownerId);
		return m("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "slug", l.slug,
				"full_name", "@" + owner.screenName + "/" + l.slug, "description", l.description,
				"mode", l.isPublic ? "public" : "private", "uri", "/" + owner.screenName + "/lists/" + l.slug,
				"member_count", l.members.size(), "subscriber_count", l.subscribers.size(),
				"following", l.subscribers.contains(viewer.id), "created_at", date(l.createdAt),
				"user", userJson(owner, viewer, false));
	}

	private static Map<String, Object> savedSearchJson(SavedSearch s) {
		return m("id", s.id, "id_str", String.valueOf(s.id), "name", s.query, "query", s.query, "position", null,
				"created_at", date(s.createdAt));
	}

	/** {escaped text, entities}, with the entity indices counted in the escaped text. */
	private Object[] textAndEntities(String raw, long mediaId) {
		StringBuilder escaped = new StringBuilder();
		int[] at = new int[raw.length() + 1];
		for (int i = 0; i < raw.length(); i++) {
			at[i] = escaped.length();
			char c = raw.charAt(i);
			escaped.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
		}
		at[raw.length()] = escaped.length();
		List<Object> urls = new ArrayList<Object>();
		List<Object> mentions = new ArrayList<Object>();
		List<Object> hashtags = new ArrayList<Object>();
		List<Object> medias = new ArrayList<Object>();
		List<int[]> taken = new ArrayList<int[]>();
		Matcher m = URL.matcher(raw);
		while (m.find()) {
			String url = m.group().replaceAll("[.,!?)]+$", "");
			int start = m.start();
			int end = start + url.length();
			taken.add(new int[] { start, end });
			List<Integer> indices = Arrays.asList(at[start], at[end]);
			if (mediaId >= 0 && url.equals(base + "/m/" + mediaId)) {
				int[] size = imageSize(media.get(mediaId));
				Map<String, Object> sizes = new LinkedHashMap<String, Object>();
				for (String name : new String[] { "thumb", "small", "medium", "large" }) {
					// Each size names the full image's own width and height, unscaled. The service
					// gives scaled dimensions per size, such as a 150 by 150 crop for thumb.
					sizes.put(name, m("w", size[0], "h", size[1], "resize", name.equals("thumb") ? "crop" : "fit"));
				}
				String mediaUrl = mediaUrl(mediaId);
				// media_url_https holds the same http URL as media_url, and expanded_url points at
				// the image file itself. The service gives an https URL here and, in expanded_url,
				// a link to the tweet's photo page.
				medias.add(m("id", mediaId, "id_str", String.valueOf(mediaId), "indices", indices, "media_url", mediaUrl,
						"media_url_https", mediaUrl, "url", url, "display_url", "pic.twitter.com/" + mediaId,
						"expanded_url", mediaUrl, "type", "photo", "sizes", sizes));
			} else {
				// url, expanded_url and display_url all come from the link as typed, and the
				// profile url entity in userJson does the same. The service puts its own short
				// link in url and in the text, keeping the typed link only in expanded_url and
				// display_url.
				urls.add(m("url", url, "expanded_url", url, "display_url", url.replaceFirst("^https?://", ""),
						"indices", indices));
			}
		}
		m = MENTION.matcher(raw);
		while (m.find()) {
			User u = findUser(m.group(1));
			if (u != null && free(taken, m.start())) {
				mentions.add(m("screen_name", u.screenName, "name", u.name, "id", u.id, "id_str", String.valueOf(u.id),
						"indices", Arrays.asList(at[m.start()], at[m.end()])));
			}
		}
		m = HASHTAG.matcher(raw);
		while (m.find()) {
			if (free(taken, m.start())) {
				hashtags.add(m("text", m.group(1), "indices", Arrays.asList(at[m.start()], at[m.end()])));
			}
		}
		Map<String, Object> entities = m("hashtags", hashtags, "symbols", new ArrayList<Object>(), "urls", urls,
				"user_mentions", mentions);
		if (!medias.isEmpty()) {
			entities.put("media", medias);
		}
		return new Object[] { escaped.toString(), entities };
	}

	private static boolean free(List<int[]> taken, int index) {
		for (int[] span : taken) {
			if (index >= span[0] && index < span[1]) {
				return false;
			}
		}
		return true;
	}

	private String mediaUrl(long mediaId) {
		return TWIMG + "/media/" + mediaId + "." + imageExtension(media.get(mediaId));
	}

	private static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	// ---------------------------------------------------------------- state helpers

	private User findUser(String screenName) {
		for (User u : users.values()) {
			if (u.screenName.equalsIgnoreCase(screenName)) {
				return u;
			}
		}
		return null;
	}

	private User existingUser(long id) {
		User u = users.get(id);
		if (u == null) {
			throw new IllegalArgumentException("no user " + id);
		}
		return u;
	}

	private Tweet existingTweet(long id) {
		Tweet t = tweets.get(id);
		if (t == null) {
			throw new IllegalArgumentException("no tweet " + id);
		}
		return t;
	}

	private UserList existingList(int id) {
		UserList l = lists.get(id);
		if (l == null) {
			throw new IllegalArgumentException("no list " + id);
		}
		return l;
	}

	private Tweet existingApiTweet(long id) {
		Tweet t = tweets.get(id);
		if (t == null) {
			throw new ApiError(404, 144, "No status found with that ID.");
		}
		return t;
	}

	private Tweet visibleTweet(User viewer, long id) {
		Tweet t = existingApiTweet(id);
		if (!canSee(viewer, users.get(t.userId))) {
			throw new ApiError(403, 179, "Sorry, you are not authorized to see this status.");
		}
		return t;
	}

	private User userParam(Req r, String idKey, String nameKey, User def) {
		User u;
		if (r.has(idKey)) {
			u = users.get(r.num(idKey, -1));
		} else if (r.has(nameKey)) {
			u = findUser(r.str(nameKey));
		} else if (def != null) {
			return def;
		} else {
			throw new ApiError(400, 38, idKey + " or " + nameKey + " parameter is missing.");
		}
		if (u == null) {
			throw new ApiError(404, 50, "User not found.");
		}
		return u;
	}

	private boolean canSee(User viewer, User author) {
		return !author.isProtected || viewer.id == author.id || follows(viewer.id, author.id);
	}

	private Tweet original(Tweet t) {
		return t.retweetOf >= 0 && tweets.containsKey(t.retweetOf) ? tweets.get(t.retweetOf) : t;
	}

	private Tweet myRetweetOf(long userId, long originalId) {
		for (Tweet t : tweets.values()) {
			if (t.userId == userId && t.retweetOf == originalId) {
				return t;
			}
		}
		return null;
	}

	private int retweetCount(long originalId) {
		int n = 0;
		for (Tweet t : tweets.values()) {
			if (t.retweetOf == originalId) {
				n++;
			}
		}
		return n;
	}

	private int favoriteCount(long originalId) {
		int n = 0;
		for (LinkedHashSet<Long> favs : favorites.values()) {
			if (favs.contains(originalId)) {
				n++;
			}
		}
		return n;
	}

	private LinkedHashSet<Long> favoriteSet(long userId) {
		LinkedHashSet<Long> favs = favorites.get(userId);
		if (favs == null) {
			favs = new LinkedHashSet<Long>();
			favorites.put(userId, favs);
		}
		return favs;
	}

	private int countEdges(long userId, boolean friends) {
		int n = 0;
		for (String e : follows) {
			if (edge(e)[friends ? 0 : 1] == userId) {
				n++;
			}
		}
		return n;
	}

	private static long[] edge(String e) {
		int i = e.indexOf('>');
		return new long[] { Long.parseLong(e.substring(0, i)), Long.parseLong(e.substring(i + 1)) };
	}

	private static List<String> mentionedNames(String text) {
		List<String> names = new ArrayList<String>();
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			names.add(m.group(1).toLowerCase(Locale.US));
		}
		return names;
	}

	private static long parseId(String s) {
		return s.matches("\\d{1,18}") ? Long.parseLong(s) : -1;
	}

	// ---------------------------------------------------------------- small codecs

	private static Map<String, Object> m(Object... keysAndValues) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	private static void writeJson(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			sb.append('"');
			String s = (String) v;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else if (v instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				writeJson(sb, String.valueOf(e.getKey()));
				sb.append(':');
				writeJson(sb, e.getValue());
				sb.append(it.hasNext() ? "," : "");
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			Iterator<?> it = ((Collection<?>) v).iterator();
			while (it.hasNext()) {
				writeJson(sb, it.next());
				sb.append(it.hasNext() ? "," : "");
			}
			sb.append(']');
		} else {
			sb.append(v);
		}
	}

	private static String esc(String s) {
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (headers.contains("filename=")) {
					r.files.put(name.group(1), content);
				} else {
					r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** "png", "jpeg" or "gif" from the leading bytes, or null. */
	private static String imageType(byte[] b) {
		if (b == null || b.length < 4) {
			return null;
		}
		if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "png";
		}
		if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
			return "jpeg";
		}
		if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return "gif";
		}
		return null;
	}

	private static String imageExtension(byte[] image) {
		String type = imageType(image);
		return type == null ? "png" : type.equals("jpeg") ? "jpg" : type;
	}

	/** {width, height} of a PNG, GIF or JPEG image ({0, 0} if unknown). */
	private static int[] imageSize(byte[] b) {
		String type = imageType(b);
		if ("png".equals(type) && b.length >= 24) {
			return new int[] { int32(b, 16), int32(b, 20) };
		}
		if ("gif".equals(type) && b.length >= 10) {
			return new int[] { (b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8 };
		}
		if ("jpeg".equals(type)) {
			int i = 2;
			while (i + 9 < b.length && (b[i] & 0xff) == 0xFF) {
				int marker = b[i + 1] & 0xff;
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
					return new int[] { (b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff) };
				}
				i += 2 + ((b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff));
			}
		}
		return new int[] { 0, 0 };
	}

	private static int int32(byte[] b, int i) {
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}

	private static int lighter(int rgb) {
		int r = (rgb >> 16 & 0xff) + 255 >> 1;
		int g = (rgb >> 8 & 0xff) + 255 >> 1;
		int b = (rgb & 0xff) + 255 >> 1;
		return r << 16 | g << 8 | b;
	}

	/** A PNG of one solid colour. */
	static byte[] png(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
			for (int y = 0; y < height; y++) {
				deflater.write(0);
				for (int x = 0; x < width; x++) {
					deflater.write(rgb >> 16 & 0xff);
					deflater.write(rgb >> 8 & 0xff);
					deflater.write(rgb & 0xff);
				}
			}
			deflater.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			writeInt(header, width);
			writeInt(header, height);
			header.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}
}
