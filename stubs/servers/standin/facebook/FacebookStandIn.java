/*
 * A stand-in for the Facebook Graph API and the old REST API; not the real service. One loopback
 * HTTP server keeps users, posts, comments, likes, notifications and access tokens in memory and
 * answers, by path:
 *   GET oauth/access_token?client_id=&scope=   the sign-in stand-in (no login): a token for the
 *                                              signed-in user; offline_access gives expires_in 0
 *   GET me | {userId} | {postId}               the user or the post
 *   GET me/home                                every post, newest first (the whole stand-in
 *                                              network counts as the user's friends)
 *   GET me/feed | {userId}/feed                the posts on that user's wall
 *   POST me/feed | {userId}/feed               a new post (message, link, picture, name, caption,
 *                                              description)
 *   GET/POST {postId}/comments                 comments (offset paging) / a new comment
 *   POST/DELETE {postId}/likes                 like / unlike, answering true
 *   GET restserver.php?method=fql.query        FQL over the notification table (SELECT columns
 *                                              WHERE col = value AND ...), a bare JSON array
 *   GET restserver.php?method=auth.expireSession  ends the token's session, answering true
 *   GET {userId}/picture, pictures/{name}.png  generated PNG images
 * Post ids are "<poster's id>_<number>", comment ids "<post id>_<number>", times
 * "yyyy-MM-dd'T'HH:mm:ssZ" (UTC); the FQL updated_time is epoch seconds as a string.
 * Graph calls need a valid access_token; errors are HTTP 400/404 with a Graph error object.
 * Feeds page with limit/since/until over the post numbers and hand back paging URLs to this
 * server; as with the Graph API's until, the next page starts again with the last post of the
 * page before. start() starts it once per process and points soicha.facebook.graph and
 * soicha.facebook.rest at it; reset() empties it.
 */
package standin.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Loopback;

public class FacebookStandIn {

	private static FacebookStandIn running;

	private static final int DEFAULT_LIMIT = 25;
	private static final String[] NOTIFICATION_COLUMNS = { "notification_id", "sender_id", "recipient_id",
			"object_id", "title_text", "body_text", "href", "created_time", "updated_time", "is_unread", "is_hidden" };
	private static final Pattern FQL = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*");
	private static final Pattern CONDITION = Pattern.compile("(?s)\\s*(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([-\\w.]+))\\s*");

	public static class User {
		public final long id;
		public String name;

		User(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Post {
		public final String id;
		public final long number;
		public final long fromId;
		public final long wallId;
		public String message;
		public String picture;
		public String link;
		public String name;
		public String caption;
		public String description;
		public String type = "status";
		/** Milliseconds since the epoch. */
		public long createdTime;
		public long updatedTime;
		public final List<Comment> comments = new ArrayList<Comment>();
		/** Ids of the users who like the post, in the order they liked it. */
		public final Set<Long> likes = new LinkedHashSet<Long>();

		Post(long number, long fromId, long wallId, String message) {
			// The app reads the first part as the poster (avatar, profile and wall links).
			this.id = fromId + "_" + number;
			this.number = number;
			this.fromId = fromId;
			this.wallId = wallId;
			this.message = message;
			this.createdTime = System.currentTimeMillis();
			this.updatedTime = createdTime;
		}
	}

	public static class Comment {
		public final String id;
		public final long fromId;
		public String message;
		public long createdTime;
		public int likes;

		Comment(String id, long fromId, String message) {
			this.id = id;
			this.fromId = fromId;
			this.message = message;
			this.createdTime = System.currentTimeMillis();
		}
	}

	public static class Notification {
		public final String id;
		public final long recipientId;
		public final long senderId;
		public String titleText;
		public String bodyText;
		public String href;
		/** The post the notification is about (its id), or null. */
		public String objectId;
		public long createdTime;
		public long updatedTime;
		public boolean unread = true;
		public boolean hidden = false;

		Notification(String id, long recipientId, long senderId, String titleText, String href) {
			this.id = id;
			this.recipientId = recipientId;
			this.senderId = senderId;
			this.titleText = titleText;
			this.href = href;
			this.createdTime = System.currentTimeMillis();
			this.updatedTime = createdTime;
		}
	}

	private static class Token {
		final long userId;
		final long expires;

		Token(long userId, long expires) {
			this.userId = userId;
			this.expires = expires;
		}
	}

	private static class GraphError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String type;

		GraphError(int status, String type, String message) {
			super(message);
			this.status = status;
			this.type = type;
		}
	}

	private final HttpServer server;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Notification> notifications = new ArrayList<Notification>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private Long signInUserId = null;
	private long nextNumber = 1001;
	private long tokenLifetimeSeconds = 3600;

	private FacebookStandIn() throws IOException {
		server = Loopback.serve("/", this::handle,
				(exchange, e) -> respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)), null);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Starts the stand-in once per process and points the Facebook SDK replacement at it. */
	public static synchronized FacebookStandIn start() {
		if (running == null) {
			try {
				running = new FacebookStandIn();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("soicha.facebook.graph", running.baseUrl);
		System.setProperty("soicha.facebook.rest", running.baseUrl + "restserver.php");
		return running;
	}

	/** The Graph base, "http://127.0.0.1:port/". */
	public String baseUrl() {
		return baseUrl;
	}

	// ---- putting data in and reading it back

	/** Empties the stand-in (users, posts, notifications, tokens), as at its start. */
	public synchronized void reset() {
		users.clear();
		posts.clear();
		notifications.clear();
		tokens.clear();
		signInUserId = null;
		tokenLifetimeSeconds = 3600;
	}

	public synchronized User addUser(long id, String name) {
		User user = new User(id, name);
		users.put(id, user);
		return user;
	}

	public synchronized User user(long id) {
		return users.get(id);
	}

	/** The user that oauth/access_token signs in; without one, the first user added. */
	public synchronized void setSignInUser(long userId) {
		signInUserId = userId;
	}

	/** Lifetime of the tokens signed in without offline_access. */
	public synchronized void setTokenLifetimeSeconds(long seconds) {
		tokenLifetimeSeconds = seconds;
	}

	/** A token for the user that does not expire, as a test would have stored it. */
	public synchronized String issueToken(long userId) {
		return newToken(userId, 0);
	}

	public synchronized boolean isTokenValid(String token) {
		return tokenUser(token) != null;
	}

	/** A post by fromId on wallId's wall. */
	public synchronized Post addPost(long fromId, long wallId, String message) {
		Post post = new Post(nextNumber++, fromId, wallId, message);
		posts.add(post);
		return post;
	}

	/** A photo post whose picture is served by this stand-in. */
	public synchronized Post addPhotoPost(long fromId, long wallId, String message) {
		Post post = addPost(fromId, wallId, message);
		post.type = "photo";
		post.picture = pictureUrl("photo" + post.number);
		return post;
	}

	/** URL of a PNG image served by this stand-in. */
	public String pictureUrl(String name) {
		return baseUrl + "pictures/" + name + ".png";
	}

	public synchronized Comment addComment(String postId, long fromId, String message) {
		Post post = post(postId);
		Comment comment = new Comment(post.id + "_" + nextNumber++, fromId, message);
		post.comments.add(comment);
		post.updatedTime = comment.createdTime;
		return comment;
	}

	public synchronized Notification addNotification(long recipientId, long senderId, String titleText, String href) {
		Notification notification = new Notification(String.valueOf(nextNumber++), recipientId, senderId, titleText, href);
		notifications.add(notification);
		return notification;
	}

	public synchronized Post post(String id) {
		for (Post post : posts) {
			if (post.id.equals(id)) {
				return post;
			}
		}
		return null;
	}

	/** Every post, newest first. */
	public synchronized List<Post> posts() {
		List<Post> list = new ArrayList<Post>(posts);
		Collections.reverse(list);
		return list;
	}

	public synchronized List<Notification> notifications() {
		return new ArrayList<Notification>(notifications);
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> params = new HashMap<String, String>();
		Loopback.parseForm(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equals(method)) {
			Loopback.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		if (path.startsWith("pictures/") && path.endsWith(".png")) {
			respond(exchange, 200, "image/png", png(path));
			return;
		}
		// The picture is answered with the image itself and status 200, whereas the Graph API's
		// picture endpoint normally answers with a redirect to the image. The image is a generated
		// square rather than the user's profile photo.
		if (path.matches("\\d+/picture")) {
			respond(exchange, 200, "image/png", png(path));
			return;
		}
		try {
			String body;
			synchronized (this) {
				if (path.equals("oauth/access_token")) {
					body = accessToken(params);
				} else if (path.equals("restserver.php")) {
					body = rest(params);
				} else {
					body = graph(method, path, params);
				}
			}
			respond(exchange, 200, body.startsWith("[") || body.startsWith("{") ? "application/json" : "text/plain",
					body.getBytes(StandardCharsets.UTF_8));
		} catch (GraphError e) {
			// The error object carries only message and type. The Graph API also sends a numeric
			// code, and often an error_subcode, so a client that reads those gets no value for
			// them from this stub.
			JSONObject error = new JSONObject();
			try {
				error.put("error", new JSONObject().put("message", e.getMessage()).put("type", e.type));
			} catch (JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
			respond(exchange, e.status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only client_id and scope are read, and any non-empty client_id is accepted. The
	 * client_secret, redirect_uri and code that the Graph API's token exchange requires are never
	 * asked for.
	 */
	private String accessToken(Map<String, String> params) throws GraphError, JSONException {
		if (params.get("client_id") == null || params.get("client_id").length() == 0) {
			throw new GraphError(400, "OAuthException", "Missing client_id parameter.");
		}
		Long userId = signInUserId;
		if (userId == null && !users.isEmpty()) {
			userId = users.keySet().iterator().next();
		}
		if (userId == null || !users.containsKey(userId)) {
			throw new GraphError(400, "OAuthException", "No user to sign in.");
		}
		String scope = params.get("scope") == null ? "" : params.get("scope");
		long lifetime = ("," + scope + ",").contains(",offline_access,") ? 0 : tokenLifetimeSeconds;
		String token = newToken(userId, lifetime == 0 ? 0 : System.currentTimeMillis() + lifetime * 1000);
		return new JSONObject().put("access_token", token).put("expires_in", lifetime).toString();
	}

	private String rest(Map<String, String> params) throws GraphError, JSONException {
		Long me = tokenUser(params.get("access_token"));
		if (me == null) {
			throw new GraphError(400, "OAuthException", "Invalid or expired access token.");
		}
		String method = params.get("method");
		if ("auth.expireSession".equals(method)) {
			tokens.remove(params.get("access_token"));
			return "true";
		}
		if ("fql.query".equals(method)) {
			return fql(params.get("query") == null ? "" : params.get("query")).toString();
		}
		throw new GraphError(400, "RestException", "Unknown method: " + method);
	}

	/**
	 * Only the notification table and equality tests joined by AND are understood. FQL's IN, OR,
	 * comparison operators, ORDER BY, LIMIT and subqueries all end in a parser error here.
	 * Matching rows always come back newest-updated first.
	 */
	private JSONArray fql(String query) throws GraphError, JSONException {
		Matcher m = FQL.matcher(query);
		if (!m.matches()) {
			throw new GraphError(400, "FqlException", "Parser error: " + query);
		}
		if (!m.group(2).equalsIgnoreCase("notification")) {
			throw new GraphError(400, "FqlException", "Unknown table: " + m.group(2));
		}
		List<String> columns = new ArrayList<String>();
		for (String column : m.group(1).split(",")) {
			columns.add(notificationColumn(column.trim()));
		}
		Map<String, String> where = new LinkedHashMap<String, String>();
		if (m.group(3) != null) {
			for (String condition : m.group(3).split("(?i)\\s+AND\\s+")) {
				Matcher c = CONDITION.matcher(condition);
				if (!c.matches()) {
					throw new GraphError(400, "FqlException", "Parser error: " + condition);
				}
				String value = c.group(2) != null ? c.group(2) : c.group(3) != null ? c.group(3) : c.group(4);
				where.put(notificationColumn(c.group(1)), value);
			}
		}
		List<Notification> rows = new ArrayList<Notification>(notifications);
		rows.sort((a, b) -> Long.compare(b.updatedTime, a.updatedTime));
		JSONArray result = new JSONArray();
		for (Notification n : rows) {
			boolean match = true;
			for (Map.Entry<String, String> condition : where.entrySet()) {
				match &= String.valueOf(notificationValue(n, condition.getKey())).equals(condition.getValue());
			}
			if (match) {
				JSONObject row = new JSONObject();
				for (String column : columns) {
					row.put(column, notificationValue(n, column));
				}
				result.put(row);
			}
		}
		return result;
	}

	private static String notificationColumn(String column) throws GraphError {
		for (String known : NOTIFICATION_COLUMNS) {
			if (known.equals(column)) {
				return known;
			}
		}
		throw new GraphError(400, "FqlException", column + " is not a member of the notification table.");
	}

	private static Object notificationValue(Notification n, String column) {
		switch (column) {
		case "notification_id":
			return n.id;
		case "sender_id":
			return n.senderId;
		case "recipient_id":
			return n.recipientId;
		case "object_id":
			return n.objectId == null ? "" : n.objectId;
		case "title_text":
			return n.titleText;
		case "body_text":
			return n.bodyText == null ? "" : n.bodyText;
		case "href":
			return n.href == null ? "" : n.href;
		case "created_time":
			return time(n.createdTime);
		case "updated_time":
			return String.valueOf(n.updatedTime / 1000);
		case "is_unread":
			return n.unread ? 1 : 0;
		default:
			return n.hidden ? 1 : 0;
		}
	}

	private String graph(String method, String path, Map<String, String> params) throws GraphError, JSONException {
		String token = params.get("access_token");
		Long me = tokenUser(token);
		if (me == null) {
			throw new GraphError(400, "OAuthException", "An active access token must be used to query information about the current user.");
		}
		String[] parts = path.split("/");
		String id = parts[0].equals("me") ? String.valueOf(me) : parts[0];
		String connection = parts.length > 1 ? parts[1] : null;
		if (parts.length > 2 || id.length() == 0) {
			throw new GraphError(404, "GraphMethodException", "Unknown path components: /" + path);
		}
		User user = id.matches("\\d+") ? users.get(Long.parseLong(id)) : null;
		Post post = user == null ? post(id) : null;
		if (user == null && post == null) {
			throw new GraphError(404, "GraphMethodException", "Unsupported get request.");
		}
		if (connection == null && "GET".equals(method)) {
			return user != null ? userJson(user).toString() : postJson(post).toString();
		}
		// Any signed-in user may read any user's feed and post on any user's wall. No friendship,
		// and no permission such as publish_stream, is checked, unlike the Graph API.
		if (user != null && ("feed".equals(connection) || "home".equals(connection) && user.id == me)) {
			if ("POST".equals(method) && "feed".equals(connection)) {
				return newPost(me, user.id, params);
			}
			if ("GET".equals(method)) {
				List<Post> list = new ArrayList<Post>();
				for (Post p : posts()) {
					if ("home".equals(connection) || p.wallId == user.id) {
						list.add(p);
					}
				}
				return feedPage(parts[0] + "/" + connection, list, params, token).toString();
			}
		}
		if (post != null && "comments".equals(connection)) {
			if ("GET".equals(method)) {
				return commentPage(parts[0] + "/comments", post, params, token).toString();
			}
			if ("POST".equals(method)) {
				String message = params.get("message");
				if (message == null || message.trim().length() == 0) {
					throw new GraphError(400, "OAuthException", "(#100) Missing message.");
				}
				return new JSONObject().put("id", addComment(post.id, me, message).id).toString();
			}
		}
		// Only posts can be liked here. A like sent to a comment id such as "1001_1002_1003" fails
		// the user and post lookups above and gets the 404 "Unsupported get request.", whereas the
		// Graph API lets comments be liked.
		if (post != null && "likes".equals(connection)) {
			if ("POST".equals(method)) {
				post.likes.add(me);
				return "true";
			}
			if ("DELETE".equals(method)) {
				post.likes.remove(me);
				return "true";
			}
		}
		throw new GraphError(400, "GraphMethodException", "Unsupported " + method + " request: /" + path);
	}

	private String newPost(long me, long wallId, Map<String, String> params) throws GraphError, JSONException {
		if (empty(params.get("message")) && empty(params.get("link")) && empty(params.get("picture"))) {
			throw new GraphError(400, "OAuthException", "(#100) Missing message or attachment.");
		}
		Post post = addPost(me, wallId, params.get("message"));
		post.link = params.get("link");
		post.picture = params.get("picture");
		post.name = params.get("name");
		post.caption = params.get("caption");
		post.description = params.get("description");
		post.type = post.picture != null ? "photo" : post.link != null ? "link" : "status";
		return new JSONObject().put("id", post.id).toString();
	}

	/** posts are newest first; since and until are post numbers, since exclusive, until inclusive. */
	private JSONObject feedPage(String path, List<Post> list, Map<String, String> params, String token) throws JSONException {
		int limit = intParam(params, "limit", DEFAULT_LIMIT);
		// Here since and until are post numbers, while the Graph API takes them as Unix timestamps
		// or time strings. A client that builds its own since from a post time, say 1700000000,
		// gets an empty page from this stub, because every post number is far below it. Only the
		// paging URLs this server hands out page as expected.
		long since = intParam(params, "since", 0);
		long until = params.get("until") != null ? intParam(params, "until", 0) : Long.MAX_VALUE;
		JSONArray data = new JSONArray();
		Post first = null;
		Post last = null;
		boolean more = false;
		for (Post post : list) {
			if (post.number <= since || post.number > until) {
				continue;
			}
			if (data.length() == limit) {
				more = true;
				break;
			}
			data.put(postJson(post));
			first = first == null ? post : first;
			last = post;
		}
		JSONObject page = new JSONObject().put("data", data);
		if (first != null) {
			JSONObject paging = new JSONObject();
			paging.put("previous", pageUrl(path, token, limit, "since=" + first.number));
			if (more) {
				paging.put("next", pageUrl(path, token, limit, "until=" + last.number));
			}
			page.put("paging", paging);
		}
		return page;
	}

	private JSONObject commentPage(String path, Post post, Map<String, String> params, String token) throws JSONException {
		int limit = intParam(params, "limit", DEFAULT_LIMIT);
		int offset = intParam(params, "offset", 0);
		JSONArray data = new JSONArray();
		for (int i = offset; i < post.comments.size() && i < offset + limit; i++) {
			data.put(commentJson(post.comments.get(i)));
		}
		JSONObject page = new JSONObject().put("data", data);
		if (offset + limit < post.comments.size()) {
			page.put("paging", new JSONObject().put("next", pageUrl(path, token, limit, "offset=" + (offset + limit))));
		}
		return page;
	}

	private String pageUrl(String path, String token, int limit, String cursor) {
		try {
			return baseUrl + path + "?limit=" + limit + "&" + cursor + "&access_token=" + URLEncoder.encode(token, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject userJson(User user) throws JSONException {
		return new JSONObject().put("id", String.valueOf(user.id)).put("name", user.name);
	}

	private JSONObject postJson(Post post) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", post.id);
		json.put("from", fromJson(post.fromId));
		json.putOpt("message", post.message);
		json.putOpt("picture", post.picture);
		json.putOpt("link", post.link);
		json.putOpt("name", post.name);
		json.putOpt("caption", post.caption);
		json.putOpt("description", post.description);
		json.put("type", post.type);
		json.put("created_time", time(post.createdTime));
		json.put("updated_time", time(post.updatedTime));
		JSONArray comments = new JSONArray();
		for (Comment comment : post.comments) {
			comments.put(commentJson(comment));
		}
		json.put("comments", new JSONObject().put("data", comments).put("count", post.comments.size()));
		JSONArray likes = new JSONArray();
		for (Long userId : post.likes) {
			likes.put(fromJson(userId));
		}
		json.put("likes", new JSONObject().put("data", likes).put("count", post.likes.size()));
		return json;
	}

	private JSONObject commentJson(Comment comment) throws JSONException {
		return new JSONObject().put("id", comment.id).put("from", fromJson(comment.fromId))
				.put("message", comment.message).put("created_time", time(comment.createdTime)).put("likes", comment.likes);
	}

	private JSONObject fromJson(long userId) throws JSONException {
		User user = users.get(userId);
		return new JSONObject().put("name", user == null ? "" : user.name).put("id", String.valueOf(userId));
	}

	private String newToken(long userId, long expires) {
		String token = userId + "|" + new BigInteger(80, random).toString(16);
		tokens.put(token, new Token(userId, expires));
		return token;
	}

	private Long tokenUser(String token) {
		Token t = token == null ? null : tokens.get(token);
		if (t == null || (t.expires != 0 && System.currentTimeMillis() >= t.expires)) {
			return null;
		}
		return t.userId;
	}

	private static String time(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static int intParam(Map<String, String> params, String name, int def) {
		try {
			return params.get(name) == null ? def : Integer.parseInt(params.get(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A solid square whose colour comes from the path, so each user and picture looks apart. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xffffff));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType + (contentType.startsWith("image") ? "" : "; charset=UTF-8"));
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
