/*
 * Stand-in for the app's member service (api.*.example), which can't be had here: a small
 * HTTP server on 127.0.0.1:8081 and HTTPS server on 127.0.0.1:443 that keeps in memory, for real, what
 * the app sends. Its TLS key and certificate (for every host name in stubs/hosts) are the key store that
 * the build makes with keytool, named by javax.net.ssl.trustStore (the app's JVM trusts the same file).
 *
 * POST /ronaldo-member, /ronaldo-gearcenter, /ronaldo-dc, over HTTPS only (plain HTTP gets 403): a JSON string
 * {action_cmd, seq_id, version, body:{...}}, answered {error_code: "<code>" (a string), seq_id, body:{...}}.
 *   ronaldo-member:     login, getback_password, register_login, register, user_add, user_update,
 *                       member_info, member_device_info, user_headimg_upload, change_password, logout
 *   ronaldo-gearcenter: gear_auth
 *   ronaldo-dc:         gps_upload
 * Error codes: 40000 unknown action or unreadable request, 40001 server error, 40002 missing or
 * unknown parameter (e.g. a uid that is not the user's), 41001 user name already registered,
 * 41002 wrong password, 41003 no such user, 41004 session (tid) unknown or logged out
 * (body.auth_flag 2), 42003 band bound to another user (body.bind_username URL-encoded, body.auth_flag 3).
 * Passwords: register/register_login send the plain password, login/change_password its MD5
 * (lowercase hex); the MD5 is kept.
 *
 * Over HTTP (and HTTPS), the links below point at the HTTP port:
 * GET  /img/<uid>.jpg            the avatar uploaded by user_headimg_upload (member_info's img_url)
 * GET  /update/update.xml        the app-update feed read by the snowdream updater stand-in; it
 *                                offers version 1.1 (versionCode 2; the app's manifest has 1)
 * POST /firmware/<projectCode>   form method=bracelet.firmwareupgrade: {"updateInfo":{versionCode, fwUrl}}
 *                                for the newest <versionCode>.bin in stubs/host/firmware whose chars
 *                                4..8 are the project code (e.g. HSK_E06+V007.bin), else {"updateInfo":{}}
 * GET  /firmware/files/<name>    that firmware file
 *
 * Tests and the start call MemberService.start() (idempotent); stop() takes it off the network.
 */
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class MemberService {

	public static final int PORT = 8081;
	public static final int TLS_PORT = 443;
	private static final String APP_PACKAGE = "com.lanratra.ibraceletplus.rtco";

	private static final int LATEST_APP_VERSION_CODE = 2;
	private static final String LATEST_APP_VERSION_NAME = "1.1";

	private static MemberService instance;

	private static class User {
		String username;
		String pwdMd5;
		Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
		List<JSONObject> bands = new ArrayList<JSONObject>();
		List<JSONObject> positions = new ArrayList<JSONObject>();
	}

	private static class ServiceError extends Exception {
		final int code;
		final JSONObject body;

		ServiceError(int code, JSONObject body) {
			this.code = code;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, User> bandOwners = new HashMap<String, User>();
	private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();

	private MemberService() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 0);
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("utf-8"));
				} finally {
					exchange.close();
				}
			}
		};
		server.createContext("/", handler);
		tlsServer.createContext("/", handler);
		try {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
			keys.load(in, password);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.start();
		tlsServer.start();
	}

	public static synchronized MemberService start() throws IOException {
		if (instance == null) {
			instance = new MemberService();
			System.out.println("MemberService listening on 127.0.0.1:" + PORT + " and (HTTPS) 127.0.0.1:" + TLS_PORT);
		}
		return instance;
	}

	// Takes the service off the network, as when it can't be reached; start() brings up a new, empty one.
	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			instance.tlsServer.stop(0);
			instance = null;
		}
	}

	// Registers a user as register does (plain password), for tests that start from an account.
	public synchronized void addUser(String username, String password) {
		User user = new User();
		user.username = username;
		user.pwdMd5 = md5(password);
		users.put(username, user);
	}

	private void serve(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0] + ":" + PORT;

		if (method.equals("POST") && path.startsWith("/ronaldo-") && !(exchange instanceof HttpsExchange)) {
			reply(exchange, 403, "text/plain", "HTTPS only".getBytes("utf-8"));
		} else if (method.equals("POST") && (path.equals("/ronaldo-member") || path.equals("/ronaldo-gearcenter") || path.equals("/ronaldo-dc"))) {
			String answer = answer(path.substring(1), new String(readAll(exchange.getRequestBody()), "utf-8"), host);
			reply(exchange, 200, "application/json", answer.getBytes("utf-8"));
		} else if (method.equals("GET") && path.equals("/update/update.xml")) {
			reply(exchange, 200, "text/xml", updateFeed(host).getBytes("utf-8"));
		} else if (method.equals("POST") && path.startsWith("/firmware/")) {
			String form = new String(readAll(exchange.getRequestBody()), "utf-8");
			String answer = firmwareInfo(path.substring("/firmware/".length()), form, host);
			reply(exchange, 200, "application/json", answer.getBytes("utf-8"));
		} else if (method.equals("GET") && path.startsWith("/firmware/files/")) {
			File file = new File(firmwareDir(), path.substring("/firmware/files/".length()));
			if (file.isFile()) {
				reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			} else {
				reply(exchange, 404, "text/plain", "no such file".getBytes("utf-8"));
			}
		} else if (method.equals("GET") && path.startsWith("/img/") && path.endsWith(".jpg")) {
			byte[] img;
			synchronized (this) {
				img = avatars.get(path.substring("/img/".length(), path.length() - ".jpg".length()));
			}
			if (img != null) {
				reply(exchange, 200, "image/jpeg", img);
			} else {
				reply(exchange, 404, "text/plain", "no such image".getBytes("utf-8"));
			}
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes("utf-8"));
		}
	}

	// Answers one JSON request of a service ("ronaldo-member", "ronaldo-gearcenter" or "ronaldo-dc").
	private synchronized String answer(String service, String request, String host) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject body = new JSONObject();
		int code = 200;
		try {
			JSONObject req;
			try {
				req = new JSONObject(request);
			} catch (JSONException e) {
				throw new ServiceError(40000, null);
			}
			result.put("seq_id", req.optString("seq_id"));
			JSONObject in = req.optJSONObject("body");
			if (in == null) {
				throw new ServiceError(40002, null);
			}
			String cmd = req.optString("action_cmd");
			if (service.equals("ronaldo-member")) {
				if (cmd.equals("login")) {
					login(in, body);
				} else if (cmd.equals("getback_password")) {
					findUser(decode(required(in, "username")));
				} else if (cmd.equals("register_login")) {
					User user = register(in);
					body.put("tid", newSession(user));
				} else if (cmd.equals("register")) {
					register(in);
				} else if (cmd.equals("user_add")) {
					userAdd(session(in), in, body);
				} else if (cmd.equals("user_update")) {
					userUpdate(session(in), in);
				} else if (cmd.equals("member_info")) {
					memberInfo(session(in), body, host);
				} else if (cmd.equals("member_device_info")) {
					User user = session(in);
					JSONArray list = new JSONArray();
					for (JSONObject band : user.bands) {
						list.put(band);
					}
					body.put("deviceinfo", list);
				} else if (cmd.equals("user_headimg_upload")) {
					headimgUpload(session(in), in, body, host);
				} else if (cmd.equals("change_password")) {
					User user = session(in);
					if (!required(in, "old_password").equalsIgnoreCase(user.pwdMd5)) {
						throw new ServiceError(41002, null);
					}
					user.pwdMd5 = required(in, "new_password").toLowerCase();
				} else if (cmd.equals("logout")) {
					session(in);
					sessions.remove(in.optString("tid"));
				} else {
					throw new ServiceError(40000, null);
				}
			} else if (service.equals("ronaldo-gearcenter") && cmd.equals("gear_auth")) {
				gearAuth(session(in), in);
			} else if (service.equals("ronaldo-dc") && cmd.equals("gps_upload")) {
				JSONObject position = new JSONObject();
				position.put("long", required(in, "long"));
				position.put("lat", required(in, "lat"));
				position.put("timestamp", now());
				session(in).positions.add(position);
			} else {
				throw new ServiceError(40000, null);
			}
		} catch (ServiceError e) {
			code = e.code;
			body = e.body != null ? e.body : new JSONObject();
		} catch (Exception e) {
			e.printStackTrace();
			code = 40001;
			body = new JSONObject();
		}
		result.put("error_code", String.valueOf(code));
		result.put("body", body);
		return result.toString();
	}

	private void login(JSONObject in, JSONObject body) throws Exception {
		User user = findUser(decode(required(in, "username")));
		if (!required(in, "pwd").equalsIgnoreCase(user.pwdMd5)) {
			throw new ServiceError(41002, null);
		}
		body.put("tid", newSession(user));
	}

	private User register(JSONObject in) throws Exception {
		String username = decode(required(in, "username"));
		String pwd = required(in, "pwd");
		if (users.containsKey(username)) {
			throw new ServiceError(41001, null);
		}
		User user = new User();
		user.username = username;
		user.pwdMd5 = md5(pwd);
		users.put(username, user);
		return user;
	}

	// Adds a profile under the client's uid; every field but tid and vid is kept as sent.
	private void userAdd(User user, JSONObject in, JSONObject body) throws Exception {
		String uid = required(in, "uid");
		JSONObject profile = new JSONObject();
		copyProfileFields(in, profile);
		user.profiles.put(uid, profile);
		body.put("uid", uid);
	}

	private void userUpdate(User user, JSONObject in) throws Exception {
		JSONObject profile = user.profiles.get(required(in, "uid"));
		if (profile == null) {
			throw new ServiceError(40002, null);
		}
		copyProfileFields(in, profile);
	}

	private void copyProfileFields(JSONObject in, JSONObject profile) throws JSONException {
		JSONArray names = in.names();
		for (int i = 0; i < names.length(); i++) {
			String name = names.getString(i);
			if (!name.equals("tid") && !name.equals("vid")) {
				profile.put(name, in.get(name));
			}
		}
	}

	private void memberInfo(User user, JSONObject body, String host) throws Exception {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONObject> entry : user.profiles.entrySet()) {
			JSONObject info = new JSONObject(entry.getValue().toString());
			if (avatars.containsKey(entry.getKey())) {
				info.put("img_url", "http://" + host + "/img/" + entry.getKey() + ".jpg");
			}
			list.put(info);
		}
		body.put("userinfo", list);
	}

	private void headimgUpload(User user, JSONObject in, JSONObject body, String host) throws Exception {
		String uid = required(in, "uid");
		if (!user.profiles.containsKey(uid)) {
			throw new ServiceError(40002, null);
		}
		byte[] img;
		try {
			img = Base64.getMimeDecoder().decode(required(in, "img"));
		} catch (IllegalArgumentException e) {
			throw new ServiceError(40002, null);
		}
		avatars.put(uid, img);
		body.put("img_url", "http://" + host + "/img/" + uid + ".jpg");
	}

	// Binds a band to the first user who authorizes it; another user's band is refused.
	private void gearAuth(User user, JSONObject in) throws Exception {
		String mac = required(in, "mac_id");
		User owner = bandOwners.get(mac);
		if (owner == null) {
			JSONObject band = new JSONObject();
			band.put("device_name", decode(in.optString("device_name")));
			band.put("mac_id", mac);
			band.put("alias", in.optString("device_name"));
			band.put("timestamp", now());
			user.bands.add(band);
			bandOwners.put(mac, user);
		} else if (owner != user) {
			JSONObject body = new JSONObject();
			body.put("bind_username", URLEncoder.encode(owner.username, "utf-8"));
			body.put("auth_flag", 3);
			throw new ServiceError(42003, body);
		}
	}

	private User session(JSONObject in) throws Exception {
		User user = sessions.get(in.optString("tid"));
		if (user == null) {
			JSONObject body = new JSONObject();
			body.put("auth_flag", 2);
			throw new ServiceError(41004, body);
		}
		return user;
	}

	private String newSession(User user) {
		String tid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(tid, user);
		return tid;
	}

	private User findUser(String username) throws ServiceError {
		User user = users.get(username);
		if (user == null) {
			throw new ServiceError(41003, null);
		}
		return user;
	}

	private static String required(JSONObject in, String name) throws ServiceError {
		String value = in.optString(name, "");
		if (value.length() == 0) {
			throw new ServiceError(40002, null);
		}
		return value;
	}

	private String updateFeed(String host) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
				+ "<versionCode>" + LATEST_APP_VERSION_CODE + "</versionCode>\n"
				+ "<versionName>" + LATEST_APP_VERSION_NAME + "</versionName>\n"
				+ "<downloadUrl>http://" + host + "/update/rtco-" + LATEST_APP_VERSION_CODE + ".apk</downloadUrl>\n"
				+ "<updateTips>Version " + LATEST_APP_VERSION_NAME + " is available.</updateTips>\n"
				+ "<packageName>" + APP_PACKAGE + "</packageName>\n"
				+ "</update>\n";
	}

	// The newest firmware file for the project code (file name = versionCode + ".bin").
	private String firmwareInfo(String projectCode, String form, String host) throws Exception {
		JSONObject updateInfo = new JSONObject();
		String newest = null;
		File[] files = firmwareDir().listFiles();
		if (form.contains("method=bracelet.firmwareupgrade") && files != null) {
			for (File file : files) {
				String name = file.getName();
				if (!name.endsWith(".bin")) {
					continue;
				}
				String version = name.substring(0, name.length() - ".bin".length());
				if (version.length() >= 8 && version.substring(4, 8).equals(projectCode)
						&& (newest == null || version.compareTo(newest) > 0)) {
					newest = version;
				}
			}
		}
		if (newest != null) {
			updateInfo.put("versionCode", newest);
			updateInfo.put("fwUrl", "http://" + host + "/firmware/files/" + URLEncoder.encode(newest + ".bin", "utf-8"));
		}
		JSONObject result = new JSONObject();
		result.put("updateInfo", updateInfo);
		return result.toString();
	}

	private static File firmwareDir() {
		return new File(System.getProperty("user.dir") + "/stubs/host/firmware");
	}

	private static String decode(String value) throws IOException {
		return URLDecoder.decode(value, "utf-8");
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
