// Stand-in for Jira Cloud's REST API: a small HTTPS server on the site's host and port that answers
// the paths the plug-in calls from the site data in stubs/jira/site.json, read anew for each request.
// Requests about users take `Authorization: Bearer <accountId>`, the token the Connect REST clients
// stand-in hands out; requests for the site's data take Basic credentials, a user's emailAddress
// and apiToken; anything else gets 401.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	static final Pattern PROJECT_AVATARS = Pattern.compile("/rest/api/3/project/([^/]+)/avatars");
	static final Pattern ISSUE_PEOPLE = Pattern.compile("/rest/api/3/issue/([^/]+)/(watchers|votes)");

	JsonElement answer(JsonObject site, String path, Map<String, String> query, String authorization) {
		Matcher avatars = PROJECT_AVATARS.matcher(path);
		Matcher people = ISSUE_PEOPLE.matcher(path);
		if (avatars.matches()) {
			basic(site, authorization);
			return byId(site, "projects", avatars.group(1)).get("avatars");
		}
		if (people.matches()) {
			String caller = basic(site, authorization).get("accountId").getAsString();
			for (JsonElement issue : site.getAsJsonArray("issues"))
				if (issue.getAsJsonObject().get("key").getAsString().equals(people.group(1)))
					return people(site, issue.getAsJsonObject(), people.group(2), caller, true);
			throw new Status(404, "Issue does not exist or you do not have permission to see it.");
		}
		// Each Jira endpoint here accepts only one scheme: the data paths need Basic and the user
		// paths need Bearer. Jira Cloud accepts either Basic with an API token or an OAuth 2.0
		// bearer token on each of them.
		switch (path) {
		case "/rest/api/3/field":
			basic(site, authorization);
			return site.get("fields");
		case "/rest/api/3/status":
			basic(site, authorization);
			return site.get("statuses");
		case "/rest/api/3/serverInfo":
			basic(site, authorization);
			JsonObject info = site.getAsJsonObject("serverInfo").deepCopy();
			info.addProperty("baseUrl", baseUrl);
			info.addProperty("serverTime", OffsetDateTime.now().toString());
			return info;
		case "/rest/api/3/project/search":
			basic(site, authorization);
			JsonArray projects = new JsonArray();
			for (JsonElement project : site.getAsJsonArray("projects"))
				projects.add(project(project.getAsJsonObject()));
			JsonObject page = page(projects, query, "values");
			page.addProperty("self", baseUrl + path);
			page.addProperty("isLast", page.get("startAt").getAsInt() + page.getAsJsonArray("values").size()
					>= projects.size());
			return page;
		case "/rest/api/3/search":
			String caller = basic(site, authorization).get("accountId").getAsString();
			// Only a jql of the form "project = X" filters the issues. Any other JQL is compared
			// whole against project ids and keys, so it matches no project, while Jira evaluates
			// the full query.
			String project = query.getOrDefault("jql", "").replaceFirst("^project\\s*=\\s*", "");
			JsonArray issues = new JsonArray();
			for (JsonElement issue : site.getAsJsonArray("issues")) {
				JsonObject stored = issue.getAsJsonObject();
				JsonObject of = byId(site, "projects", stored.get("project").getAsString());
				if (project.isEmpty() || project.equals(of.get("id").getAsString())
						|| project.equals(of.get("key").getAsString()))
					issues.add(issue(site, stored, of, caller));
			}
			// Only startAt, maxResults and jql are read from the query. Parameters such as fields
			// and expand have no effect here, while Jira uses them to choose which fields and
			// expansions come back.
			return page(issues, query, "issues");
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

	/** A page of rows as Jira gives it: startAt, maxResults (at most 100) and total. */
	JsonObject page(JsonArray all, Map<String, String> query, String key) {
		int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
		int maxResults = Math.min(Integer.parseInt(query.getOrDefault("maxResults", "50")), 100);
		JsonArray rows = new JsonArray();
		for (int i = startAt; i < Math.min(all.size(), startAt + maxResults); i++)
			rows.add(all.get(i));
		JsonObject page = new JsonObject();
		page.addProperty("startAt", startAt);
		page.addProperty("maxResults", maxResults);
		page.addProperty("total", all.size());
		page.add(key, rows);
		return page;
	}

	JsonObject project(JsonObject stored) {
		JsonObject project = new JsonObject();
		project.addProperty("self", baseUrl + "/rest/api/3/project/" + stored.get("id").getAsString());
		for (String key : stored.keySet())
			if (!key.equals("avatars"))
				project.add(key, stored.get(key));
		JsonObject avatarUrls = new JsonObject();
		String avatar = stored.getAsJsonObject("avatars").getAsJsonArray("system").get(0).getAsJsonObject().get("id")
				.getAsString();
		for (String size : new String[] { "48x48", "24x24", "16x16", "32x32" })
			avatarUrls.addProperty(size, baseUrl + "/rest/api/3/universal_avatar/view/type/project/avatar/" + avatar
					+ "?size=" + size);
		project.add("avatarUrls", avatarUrls);
		return project;
	}

	/** An issue as the search gives it with expand=changelog, its fields built from the site data. */
	JsonObject issue(JsonObject site, JsonObject stored, JsonObject project, String caller) {
		String self = baseUrl + "/rest/api/3/issue/" + stored.get("id").getAsString();
		JsonObject fields = new JsonObject();
		for (String key : new String[] { "summary", "description", "created", "updated", "timetracking" })
			fields.add(key, stored.get(key));
		for (String key : stored.keySet())
			if (key.startsWith("customfield_"))
				fields.add(key, stored.get(key));
		JsonObject status = byId(site, "statuses", stored.get("status").getAsString()).deepCopy();
		status.addProperty("self", baseUrl + "/rest/api/3/status/" + status.get("id").getAsString());
		fields.add("status", status);
		JsonObject ofProject = new JsonObject();
		JsonObject whole = project(project);
		for (String key : new String[] { "self", "id", "key", "name", "projectTypeKey" })
			ofProject.add(key, whole.get(key));
		fields.add("project", ofProject);
		JsonArray comments = new JsonArray();
		for (JsonElement stored1 : stored.getAsJsonArray("comments")) {
			JsonObject comment = stored1.getAsJsonObject().deepCopy();
			comment.addProperty("self", self + "/comment/" + comment.get("id").getAsString());
			comment.add("author", user(site, comment.get("author").getAsString()));
			comment.add("body", JsonParser.parseString("{\"type\":\"doc\",\"version\":1,\"content\":[{\"type\":"
					+ "\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":" + comment.get("body") + "}]}]}"));
			comments.add(comment);
		}
		JsonObject comment = list(comments, "comments");
		comment.addProperty("self", self + "/comment");
		fields.add("comment", comment);
		JsonArray worklogs = new JsonArray();
		for (JsonElement stored1 : stored.getAsJsonArray("worklogs")) {
			JsonObject worklog = stored1.getAsJsonObject().deepCopy();
			worklog.addProperty("self", self + "/worklog/" + worklog.get("id").getAsString());
			worklog.add("author", user(site, worklog.get("author").getAsString()));
			worklog.add("issueId", stored.get("id"));
			worklogs.add(worklog);
		}
		fields.add("worklog", list(worklogs, "worklogs"));
		fields.add("watches", people(site, stored, "watchers", caller, false));
		fields.add("votes", people(site, stored, "votes", caller, false));
		JsonArray histories = new JsonArray();
		for (JsonElement stored1 : stored.getAsJsonArray("histories")) {
			JsonObject history = stored1.getAsJsonObject().deepCopy();
			history.add("author", user(site, history.get("author").getAsString()));
			histories.add(history);
		}
		JsonObject issue = new JsonObject();
		issue.addProperty("expand", "operations,versionedRepresentations,editmeta,changelog,renderedFields");
		issue.add("id", stored.get("id"));
		issue.addProperty("self", self);
		issue.add("key", stored.get("key"));
		// The changelog is added to every issue, while Jira includes it only when the request asks
		// for expand=changelog.
		issue.add("changelog", list(histories, "histories"));
		issue.add("fields", fields);
		return issue;
	}

	/** The whole of a short list, as Jira embeds comments, worklogs and histories in an issue. */
	JsonObject list(JsonArray rows, String key) {
		JsonObject list = new JsonObject();
		list.addProperty("startAt", 0);
		list.addProperty("maxResults", rows.size());
		list.addProperty("total", rows.size());
		list.add(key, rows);
		return list;
	}

	/** An issue's watchers or votes: the count and the caller's own part, and with full the users. */
	JsonObject people(JsonObject site, JsonObject issue, String kind, String caller, boolean full) {
		boolean watchers = kind.equals("watchers");
		JsonArray ids = issue.getAsJsonArray(watchers ? "watchers" : "voters");
		JsonObject answer = new JsonObject();
		answer.addProperty("self", baseUrl + "/rest/api/3/issue/" + issue.get("key").getAsString() + "/" + kind);
		answer.addProperty(watchers ? "isWatching" : "hasVoted", ids.contains(new JsonPrimitive(caller)));
		answer.addProperty(watchers ? "watchCount" : "votes", ids.size());
		if (full) {
			JsonArray users = new JsonArray();
			for (JsonElement id : ids)
				users.add(user(site, id.getAsString()));
			answer.add(watchers ? "watchers" : "voters", users);
		}
		return answer;
	}

	JsonObject byId(JsonObject site, String list, String id) {
		for (JsonElement row : site.getAsJsonArray(list))
			if (row.getAsJsonObject().get("id").getAsString().equals(id))
				return row.getAsJsonObject();
		throw new Status(404, "No " + list + " with id " + id);
	}

	/** The user whose emailAddress and apiToken are the Basic credentials. */
	JsonObject basic(JsonObject site, String authorization) {
		if (authorization != null && authorization.startsWith("Basic ")) {
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
					StandardCharsets.UTF_8);
			for (JsonElement user : site.getAsJsonArray("users")) {
				JsonObject stored = user.getAsJsonObject();
				if (stored.has("apiToken") && credentials.equals(
						stored.get("emailAddress").getAsString() + ":" + stored.get("apiToken").getAsString()))
					return stored;
			}
		}
		throw new Status(401, "Client must be authenticated to access this resource.");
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
		// Every user is given the account type atlassian, while Jira also gives other types, such
		// as app or customer, for such accounts.
		user.addProperty("accountType", "atlassian");
		if (stored.has("emailAddress"))
			user.add("emailAddress", stored.get("emailAddress"));
		user.add("displayName", stored.get("displayName"));
		// Every user is reported as active, while Jira gives false for a deactivated account.
		user.addProperty("active", true);
		return user;
	}
}
