/*
 * STAND-IN, not part of the app: a small working replacement for the in|TV web service
 * (Variables.url_ws) and the in|TV player that serves the template thumbnails (Variables.url_intvplayer),
 * which can't be had here. Used by the tests and the start only, on 127.0.0.1 and a free port.
 *
 * Its data is a JSON file (sample-data.json beside this folder for the start; tests give their own):
 *   accounts: [{user, password, demo (lists its projects on any device), maxDevices, maxActive,
 *               projects: [{id, nome, url, privado, password, tpl}]}]
 *   devices:  [{equipment, user, description, active}]   (registered, and active, before the start)
 * Passwords arrive as the MD5 of the account's password; a private project's "senha" is the MD5 of its
 * password. Thumbnails are the files users/<user><tpl> under the data file's folder (404 when none).
 */
package mediaportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPortalStub {
	private final HttpServer server;
	private final File root;
	private final Map<String, JSONObject> accounts = new HashMap<>();
	private final Map<String, String> owners = new HashMap<>();
	private final Map<String, String> descriptions = new HashMap<>();
	private final Set<String> active = new HashSet<>();

	public MediaPortalStub(File dataFile) throws IOException, JSONException {
		root = dataFile.getAbsoluteFile().getParentFile();
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		JSONArray list = data.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++)
			accounts.put(list.getJSONObject(i).getString("user"), list.getJSONObject(i));
		JSONArray devices = data.optJSONArray("devices");
		for (int i = 0; devices != null && i < devices.length(); i++) {
			JSONObject device = devices.getJSONObject(i);
			owners.put(device.getString("equipment"), device.getString("user"));
			descriptions.put(device.getString("equipment"), device.getString("description"));
			if (device.optBoolean("active"))
				active.add(device.getString("equipment"));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/webservice/index.php", this::service);
		server.createContext("/users/", this::thumbnail);
		server.start();
	}

	/** Root of both the web service (url() + "webservice/") and the player (url()). */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized String description(String equipment) {
		return descriptions.get(equipment);
	}

	public void stop() {
		server.stop(0);
	}

	private void service(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer = answer(request.getString("methodName"), request.getJSONArray("parameters")).toString()
					.getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | IllegalArgumentException e) {
			status = 400;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, status, answer);
	}

	private synchronized JSONObject answer(String method, JSONArray p) throws JSONException {
		switch (method) {
		case "ws_loginUser":
			return login(p.getString(0), p.getString(1), p.getString(2));
		case "ws_RegisterEquipment":
			return register(p.getString(0), p.getString(1), p.getString(3), p.getString(4));
		case "ws_getProjectsEquipment":
			return projects(p.getString(0), p.getString(1), p.getString(2));
		case "ws_activeEquipment":
			return activate(p.getString(0), p.getString(1), p.getString(2));
		case "ws_UpdateEquipment":
			return update(p.getString(0), p.getString(1), p.getString(2), p.getString(3));
		case "ws_logoutUser":
			return logout(p.getString(0), p.getString(1), p.getString(2));
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	private JSONObject login(String equipment, String user, String pw) throws JSONException {
		JSONObject answer = new JSONObject().put("equipamento", JSONObject.NULL);
		if (account(user, pw) == null)
			return answer.put("user", result(true, "Utilizador ou senha incorretos").put("registo", false));
		boolean registered = user.equals(owners.get(equipment));
		if (registered)
			answer.put("equipamento", result(false, "")
					.put("data", new JSONObject().put("description", descriptions.get(equipment))));
		return answer.put("user", result(false, registered ? "" : "Equipamento não registado").put("registo", !registered));
	}

	private JSONObject register(String equipment, String description, String user, String pw) throws JSONException {
		JSONObject account = account(user, pw);
		String owner = owners.get(equipment);
		String refusal = null;
		if (account == null)
			refusal = "Utilizador ou senha incorretos";
		else if (equipment.trim().isEmpty())
			refusal = "Equipamento inválido";
		else if (owner != null && !owner.equals(user))
			refusal = "Equipamento registado noutra conta";
		else if (owner == null && owners.values().stream().filter(user::equals).count() >= account.getInt("maxDevices"))
			refusal = "Número máximo de equipamentos registados alcançado";
		if (refusal == null) {
			owners.put(equipment, user);
			descriptions.put(equipment, description);
		}
		return new JSONObject().put("equipamento", result(refusal != null, refusal == null ? "Equipamento registado" : refusal));
	}

	private JSONObject projects(String equipment, String user, String pw) throws JSONException {
		JSONObject account = account(user, pw);
		if (account == null)
			return new JSONObject().put("projectos", result(true, "Sessão inválida"));
		if (!account.optBoolean("demo") && !user.equals(owners.get(equipment)))
			return new JSONObject().put("projectos", result(true, "Equipamento não registado"));
		JSONArray data = new JSONArray();
		JSONArray projects = account.getJSONArray("projects");
		for (int i = 0; i < projects.length(); i++) {
			JSONObject project = projects.getJSONObject(i);
			boolean privado = project.optBoolean("privado");
			data.put(new JSONObject().put("id", project.getString("id")).put("nome", project.getString("nome"))
					.put("url", project.getString("url")).put("privado", privado)
					.put("senha", privado ? md5(project.getString("password")) : "").put("tpl", project.getString("tpl")));
		}
		return new JSONObject().put("projectos", result(false, "").put("data", data));
	}

	private JSONObject activate(String equipment, String user, String pw) throws JSONException {
		JSONObject account = account(user, pw);
		boolean allowed = account != null && user.equals(owners.get(equipment))
				&& (active.contains(equipment) || activeCount(user) < account.getInt("maxActive"));
		if (allowed)
			active.add(equipment);
		return new JSONObject().put("equipamento", result(!allowed, allowed ? "" : "Número máximo de equipamentos ativos alcançado"));
	}

	private JSONObject update(String description, String equipment, String user, String pw) throws JSONException {
		boolean allowed = account(user, pw) != null && user.equals(owners.get(equipment));
		if (allowed)
			descriptions.put(equipment, description);
		return new JSONObject().put("equipamento", result(!allowed, allowed ? "" : "Equipamento não registado"));
	}

	private JSONObject logout(String equipment, String user, String pw) throws JSONException {
		if (account(user, pw) == null)
			return new JSONObject().put("user", result(true, "Utilizador ou senha incorretos"));
		active.remove(equipment);
		return new JSONObject().put("user", result(false, "Sessão terminada"));
	}

	private JSONObject account(String user, String pwMd5) throws JSONException {
		JSONObject account = accounts.get(user);
		return account != null && md5(account.getString("password")).equals(pwMd5) ? account : null;
	}

	private long activeCount(String user) {
		return active.stream().filter(equipment -> user.equals(owners.get(equipment))).count();
	}

	private static JSONObject result(boolean erro, String msg) throws JSONException {
		return new JSONObject().put("erro", erro).put("msg", msg);
	}

	private void thumbnail(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (file.toPath().startsWith(new File(root, "users").getCanonicalPath()) && file.isFile()) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
