// Stand-in for Jira Cloud's REST API: a small HTTPS server on the site's host and port that answers
// the paths the plug-in calls from the site data in stubs/jira/site.json, read anew for each request.
// Requests about users take `Authorization: Bearer <accountId>`, the token the Connect REST clients
// stand-in hands out; anything else gets 401.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class JiraStandIn {

	private static HttpsServer server;
	final String baseUrl;
	final Path siteFile;

	JiraStandIn(String baseUrl, Path siteFile) {
		this.baseUrl = baseUrl;
		this.siteFile = siteFile;
	}

	/** Starts the server once per JVM. */
	public static synchronized void start(String baseUrl, Path keystore, char[] password, Path siteFile)
			throws Exception {
		if (server != null)
			return;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		URI uri = URI.create(baseUrl);
		server = HttpsServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort()), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new JiraStandIn(baseUrl, siteFile)::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static class Status extends RuntimeException {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	void handle(HttpExchange exchange) {
		int status = 200;
		String body;
		try {
			JsonObject site = JsonParser.parseString(Files.readString(siteFile)).getAsJsonObject();
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			body = answer(site, exchange.getRequestURI().getPath(), query,
					exchange.getRequestHeaders().getFirst("Authorization")).toString();
		} catch (Status e) {
			status = e.code;
			body = "{\"errorMessages\":[\"" + e.getMessage() + "\"]}";
		} catch (Exception e) {
			status = 500;
			body = "{\"errorMessages\":[\"" + e + "\"]}";
		}
		try (exchange) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	JsonElement answer(JsonObject site, String path, Map<String, String> query, String authorization) {
		switch (path) {
		case "/rest/api/3/myself":
			return user(site, bearer(site, authorization).get("accountId").getAsString());
		case "/rest/api/3/user":
			bearer(site, authorization);
			return user(site, query.get("accountId"));
		case "/rest/api/3/user/groups":
			bearer(site, authorization);
			JsonArray groups = new JsonArray();
			for (JsonElement name : find(site, query.get("accountId")).getAsJsonArray("groups")) {
				JsonObject group = new JsonObject();
				String groupId = site.getAsJsonObject("groups").get(name.getAsString()).getAsString();
				group.add("name", name);
				group.addProperty("groupId", groupId);
				group.addProperty("self", baseUrl + "/rest/api/3/group?groupId=" + groupId);
				groups.add(group);
			}
			return groups;
		default:
			throw new Status(404, "No route for " + path);
		}
	}

	/** The user whose account id is the bearer token. */
	JsonObject bearer(JsonObject site, String authorization) {
		if (authorization != null && authorization.startsWith("Bearer "))
			for (JsonElement user : site.getAsJsonArray("users"))
				if (user.getAsJsonObject().get("accountId").getAsString().equals(authorization.substring(7)))
					return user.getAsJsonObject();
		throw new Status(401, "Client must be authenticated to access this resource.");
	}

	JsonObject find(JsonObject site, String accountId) {
		for (JsonElement user : site.getAsJsonArray("users"))
			if (user.getAsJsonObject().get("accountId").getAsString().equals(accountId))
				return user.getAsJsonObject();
		throw new Status(404, "Specified user does not exist or you do not have required permissions");
	}

	/** A user as Jira gives it, without the stand-in's own keys. */
	JsonObject user(JsonObject site, String accountId) {
		JsonObject stored = find(site, accountId);
		JsonObject user = new JsonObject();
		user.addProperty("self", baseUrl + "/rest/api/3/user?accountId=" + accountId);
		user.addProperty("accountId", accountId);
		user.addProperty("accountType", "atlassian");
		if (stored.has("emailAddress"))
			user.add("emailAddress", stored.get("emailAddress"));
		user.add("displayName", stored.get("displayName"));
		user.addProperty("active", true);
		return user;
	}
}
