/*
 * A stand-in for the Soicha web service that SoichaUtil calls (login, function list, accounts,
 * columns); not the real service. A loopback HTTP server holds service users (mail and password),
 * their function flags, their Twitter accounts and their columns, all put in by the add/set
 * methods. Login hands out a token; every answer is computed from the request and that state.
 * It holds no paid charges, so it always reports none.
 * Protocol (form-encoded POST, JSON answers; errors carry gen_cls/gen_code/gen_msg/gen_res):
 *   /api/login     mail, password                 -> {"token","charges"}
 *   /api/functions token                          -> {"charges","functions":[{func_id,func_name,status}]}
 *   /api/accounts  token                          -> {"accounts":[{account_type,user_id,oauth_token,oauth_token_secret,user_name}]}
 *   /api/columns   token, account_type, user_id  -> {"columns":[{position,column_type,parameter}]}
 * start() starts it once per process and sets soicha.service.url.
 */
package standin.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Loopback;

public class SoichaServiceStandIn {

	/** The function ids SoichaUtil maps onto SoichaFuncStatus. */
	public static final String[] FUNCTIONS = { "sync", "facebook", "gmail", "mixi", "google_reader" };

	private static SoichaServiceStandIn running;

	private final HttpServer server;
	private final Map<String, ServiceUser> users = new HashMap<String, ServiceUser>();
	private final Map<String, ServiceUser> sessions = new HashMap<String, ServiceUser>();

	private static class ServiceUser {
		String password;
		Map<String, Boolean> functions = new LinkedHashMap<String, Boolean>();
		List<JSONObject> accounts = new ArrayList<JSONObject>();
		// user_id -> columns of that Twitter account, in page order
		Map<String, List<JSONObject>> columns = new HashMap<String, List<JSONObject>>();
	}

	private SoichaServiceStandIn() throws IOException {
		server = Loopback.serve("/api/", this::handle,
				(exchange, e) -> respond(exchange, 500, error(500, "server error: " + e, "error")), null);
	}

	public static synchronized SoichaServiceStandIn start() throws IOException {
		if (running == null) {
			running = new SoichaServiceStandIn();
		}
		System.setProperty("soicha.service.url", "http://127.0.0.1:" + running.server.getAddress().getPort() + "/api");
		return running;
	}

	public synchronized void addUser(String mail, String password) {
		ServiceUser user = new ServiceUser();
		user.password = password;
		for (String id : FUNCTIONS) {
			user.functions.put(id, false);
		}
		users.put(mail, user);
	}

	public synchronized void setFunction(String mail, String funcId, boolean status) {
		users.get(mail).functions.put(funcId, status);
	}

	/** Adds a Twitter account (account_type 1) to the user's service data. */
	public synchronized void addTwitterAccount(String mail, long userId, String screenName, String token, String secret) throws JSONException {
		users.get(mail).accounts.add(new JSONObject().put("account_type", 1).put("user_id", String.valueOf(userId))
				.put("user_name", screenName).put("oauth_token", token).put("oauth_token_secret", secret));
	}

	/** Adds a column (page) to a Twitter account; parameter is the column's JSON text or null. */
	public synchronized void addColumn(String mail, long userId, int columnType, String parameter) throws JSONException {
		List<JSONObject> list = users.get(mail).columns.get(String.valueOf(userId));
		if (list == null) {
			list = new ArrayList<JSONObject>();
			users.get(mail).columns.put(String.valueOf(userId), list);
		}
		JSONObject column = new JSONObject().put("position", list.size()).put("column_type", columnType)
				.put("account_type", 1).put("account_id", userId);
		if (parameter != null) {
			column.put("parameter", parameter);
		}
		list.add(column);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> form = new HashMap<String, String>();
		Loopback.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
		if (!"POST".equals(exchange.getRequestMethod())) {
			respond(exchange, 405, error(405, "POSTのみ受け付けます", path));
			return;
		}
		if ("login".equals(path)) {
			ServiceUser user = users.get(form.get("mail"));
			if (user == null || !user.password.equals(form.get("password"))) {
				respond(exchange, 401, error(401, "メールアドレスまたはパスワードが違います", path));
				return;
			}
			String token = UUID.randomUUID().toString();
			sessions.put(token, user);
			respond(exchange, 200, new JSONObject().put("token", token).put("charges", paidCharges()));
			return;
		}
		ServiceUser user = sessions.get(form.get("token"));
		if (user == null) {
			respond(exchange, 401, error(401, "ログインしてください", path));
			return;
		}
		if ("functions".equals(path)) {
			JSONArray functions = new JSONArray();
			for (Map.Entry<String, Boolean> f : user.functions.entrySet()) {
				functions.put(new JSONObject().put("func_id", f.getKey()).put("func_name", f.getKey()).put("status", f.getValue()));
			}
			respond(exchange, 200, new JSONObject().put("charges", paidCharges()).put("functions", functions));
		} else if ("accounts".equals(path)) {
			respond(exchange, 200, new JSONObject().put("accounts", new JSONArray(user.accounts)));
		} else if ("columns".equals(path)) {
			if (form.get("account_type") == null || form.get("user_id") == null) {
				respond(exchange, 400, error(400, "account_typeとuser_idが必要です", path));
				return;
			}
			JSONArray columns = new JSONArray();
			List<JSONObject> list = user.columns.get(form.get("user_id"));
			for (int i = 0; list != null && i < list.size(); i++) {
				if (form.get("account_type").equals(String.valueOf(list.get(i).getInt("account_type")))) {
					columns.put(list.get(i));
				}
			}
			respond(exchange, 200, new JSONObject().put("columns", columns));
		} else {
			respond(exchange, 404, error(404, "不明なAPIです", path));
		}
	}

	/** The number of paid charges of the user: the stand-in takes no payments, so none. */
	private String paidCharges() {
		return "0";
	}

	private static JSONObject error(int status, String message, String resource) {
		try {
			return new JSONObject().put("gen_cls", status / 100).put("gen_code", status).put("gen_msg", message).put("gen_res", resource);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
