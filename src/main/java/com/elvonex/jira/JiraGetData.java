package com.elvonex.jira;

import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the connection, credentials and schema maps for a whole sync. Its public
 * insertData and mergeData are synchronized on the instance, and their nested calls through
 * insertChildData re-enter the same lock, because Java monitors are reentrant.
 */
public class JiraGetData {

	/**
	 * Shared by every statement here. The insert and merge paths switch it to manual commit and
	 * never switch it back, so any later statement on it stays in a transaction until the next
	 * commit.
	 */
	private final Connection connection;
	private final String baseUrl;
	/**
	 * Username and password joined with a colon, which is the form HTTP Basic authentication
	 * encodes.
	 */
	private final String auth;
	/**
	 * UTF-8 Base64 of auth, sent as "Basic " plus this value in the Authorization header of every
	 * request. For example, "a:b" encodes to "YTpi".
	 */
	private final String base64Auth;
	/**
	 * Page size used to step startAt when watchers, votes and comment children are fetched page by
	 * page, and when a paged response without a total is counted.
	 */
	private final static int Batch = 100;
	/**
	 * Source of the create, insert and merge SQL and of the column mappings. Its maps are read
	 * once in the constructor.
	 */
	private SchemaJira schemaJira;
	/**
	 * When true, the constructor rebuilds the tables and insertData does plain inserts. When
	 * false, insertData hands every call to mergeData.
	 */
	private final boolean fullUpdate;
	/**
	 * Maps a table name to its INSERT SQL. The placeholders follow the column order of the same
	 * table's entry in tableFields.
	 */
	private Map<String, String> insertQueries;
	/**
	 * Maps a table name to its merge SQL. A table that is absent here is skipped by mergeData.
	 */
	private Map<String, String> mergeQueries;
	/**
	 * Maps a table name to an ordered column map. Each key is a column name whose position gives
	 * its 1-based parameter index. A null value means the JSON key of that name is read; otherwise
	 * the value is a comma path, optionally prefixed by "Name::".
	 */
	private Map<String, LinkedHashMap<String, String>> tableFields;
	/**
	 * Replaced whenever the "fields" table is loaded, with one map per field of that response,
	 * each holding at least name and id. Until then the list is empty, so any "Name::" mapping
	 * throws NoSuchElementException and its whole batch fails.
	 */
	List<Map<String, Object>> customFields = new ArrayList<>();

	/**
	 * With fullUpdate the tables are dropped and then recreated before the query maps are read.
	 * Drop and create failures are logged inside those methods and do not stop construction.
	 */
	public JiraGetData(Connection connection, String host, String username, String password, boolean fullUpdate,String deptCode,String traceid)
			throws SQLException, IOException {
		this.connection = connection;
		this.baseUrl = "https://" + host;
		this.auth = username + ":" + password;
		this.base64Auth = Base64.getEncoder().encodeToString(this.auth.getBytes(StandardCharsets.UTF_8));
		this.fullUpdate = fullUpdate;
		this.schemaJira = new SchemaJira(this.connection);
		if (fullUpdate) {
			dropTable(deptCode,traceid);
			createTable(deptCode,traceid);
		}
		this.insertQueries = schemaJira.getInsertQueries();
		this.tableFields = schemaJira.getTableFields();
		this.mergeQueries = schemaJira.getMergeQueries();

	}

	/**
	 * Drops, in map order, each table named as a key of createQueries, one statement per table.
	 * The whole loop sits in one try, so the first failing drop (for instance, a table that does
	 * not exist yet) ends the loop and leaves the remaining tables alone. The error is logged, not
	 * thrown.
	 */
	private void dropTable(String deptCode,String traceid) throws SQLException {
		String tableName = null;
		try (Statement statement = connection.createStatement()) {
			for (Map.Entry<String, String> entry : schemaJira.createQueries.entrySet()) {
				tableName = entry.getKey();
				statement.execute("Drop table " + tableName);
				AuditLoggerUtil.log(7, 1, JiraGetData.class, "Table \"" + tableName + "\" Dropped successfully \n",traceid,deptCode,null);
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,
					"An error occurred while dropping tables: " + e.getMessage(),traceid,deptCode,e);
		}
	}

	/**
	 * Runs each create statement from createQueries in map order. As in dropTable, the first
	 * failure ends the loop and is logged rather than thrown. tableName lives outside the loop so
	 * the log message can name the table that failed.
	 */
	private void createTable(String deptCode,String traceid) throws SQLException {
		String tableName = null;
		try (Statement statement = connection.createStatement()) {
			for (Map.Entry<String, String> entry : schemaJira.createQueries.entrySet()) {
				tableName = entry.getKey();
				statement.execute(entry.getValue());
				AuditLoggerUtil.log(7, 1, JiraGetData.class, "Table \"" + tableName + "\" created successfully \n",traceid,deptCode,null);
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,
					"Error creating table \"" + tableName + "\": " + e.getMessage(),traceid,deptCode,e);
		}
	}

	/**
	 * Fetches one page and returns the raw body. A non-200 status, network error or bad URI is
	 * logged and gives null. A null body later makes insertData fail to parse, log the error and
	 * return null.
	 */
	public String getAllJiraData(String url, int offset, int limit,String deptCode,String traceid) {
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create((url.contains(baseUrl) ? url : baseUrl + url)
							+ (!url.contains("?") ? "?startAt=" + offset + "&maxResults=" + limit
									: "&startAt=" + offset + "&maxResults=" + limit)))
					.setHeader("Authorization", "Basic " + this.base64Auth)
					.setHeader("Content-Type", "application/json").build();
			// A new HttpClient is built for each call. send blocks until the whole body has been
			// read as a String.
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new Exception("Failed to fetch Jira projects: " + url + " " + response.statusCode() + " " + response.body());
			}
			return response.body();
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
		}
		return null;
	}

	/**
	 * Probes an endpoint for its row count so callers know how many Batch-sized pages to request.
	 * Any error is logged and gives -1, which the counts > 0 checks in insertChildData treat as
	 * nothing to fetch.
	 */
	public int getCountsJiraData(String url, String tableName,String deptCode,String traceid) {
		try {
			HttpRequest request = null;
			// STATUS asks for one result and every other table asks for none. The zero-size
			// request only needs metadata such as total.
			if (tableName.equalsIgnoreCase("STATUS")) {
				request = HttpRequest.newBuilder()
						.uri(URI.create((url.contains(baseUrl) ? url : baseUrl + url)
								+ (!url.contains("?") ? "?maxResults=1" : "&maxResults=1")))
						.setHeader("Authorization", "Basic " + this.base64Auth)
						.setHeader("Content-Type", "application/json").build();
			} else {
				request = HttpRequest.newBuilder()
						.uri(URI.create((url.contains(baseUrl) ? url : baseUrl + url)
								+ (!url.contains("?") ? "?maxResults=0" : "&maxResults=0")))
						.setHeader("Authorization", "Basic " + this.base64Auth)
						.setHeader("Content-Type", "application/json").build();
			}
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() != 200) {

				throw new Exception("Failed to fetch Jira projects: "+ url + " " + response.statusCode() + " " + response.body());

			}
			JsonElement e = JsonParser.parseString(response.body());
			// A paged response that reports isLast but no total has to be counted by walking it. i
			// starts at the size of the first response's values, and each later request asks for
			// startAt=i with maxResults Batch. Example: the first response holds 50 values with
			// isLast false; the request with startAt=50 returns 30 values with isLast true, so the
			// result is 80.
			if (e.isJsonObject() && e.getAsJsonObject().has("isLast") && !e.getAsJsonObject().has("total")) {
				int i = e.getAsJsonObject().get("values").getAsJsonArray().size();
				// isLast is read from the latest response on each pass, so the loop ends only when
				// some page reports true. A non-200 page throws, and the method returns -1.
				while (!e.getAsJsonObject().get("isLast").getAsBoolean()) {
					request = HttpRequest
							.newBuilder().uri(URI.create((url.contains(baseUrl) ? url : baseUrl + url)
									+ (!url.contains("?")
											? "?startAt=" + i
													+ "&maxResults=" + Batch
											: "&startAt=" + i + "&maxResults="
													+ Batch)))
							.setHeader("Authorization", "Basic " + this.base64Auth)
							.setHeader("Content-Type", "application/json")
							.build();
					response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
					if (response.statusCode() != 200) {
						throw new Exception("Failed to fetch Jira projects: " + url + " "+response.statusCode()+" "+response.body());
					} else {
						e = JsonParser.parseString(response.body());
						i += e.getAsJsonObject().get("values").getAsJsonArray().size();
					}
				}
				return i;

			} else {
				// Fallback order is total, maxResults, watchCount, then votes. Each is parsed from
				// the element's JSON text, so a numeric 42 parses but a quoted "42" throws and
				// gives -1.
				if (e.isJsonObject() && e.getAsJsonObject().has("total")) {
					return Integer.parseInt(e.getAsJsonObject().get("total").toString());
				} else if (e.isJsonObject() && e.getAsJsonObject().has("maxResults")) {
					return Integer.parseInt(e.getAsJsonObject().get("maxResults").toString());
				} else if (e.isJsonObject() && e.getAsJsonObject().has("watchCount")) {
					return Integer.parseInt(e.getAsJsonObject().get("watchCount").toString());
				} else if (e.isJsonObject() && e.getAsJsonObject().has("votes")) {
					return Integer.parseInt(e.getAsJsonObject().get("votes").toString());
				} else if (e.isJsonArray() || tableName.equalsIgnoreCase("USERS_GROUPS_DETAILED")) {
					return 1;
				} else {
					return 0;
				}
			}

		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
		}
		return -1;
	}

	/**
	 * Upserts one response into tableName. Tables without a merge query are skipped and give an
	 * empty list. An array is merged element by element in one batch and one transaction. An
	 * object is only merged when total, watchCount or votes is above 0, or when isObject is set.
	 * When parent is given, the result holds the id or accountId of each row, for fetching
	 * children. Any failure returns null. Calls from the sync's parallel tasks run one at a time,
	 * as they share one connection and its transaction.
	 */
	public synchronized List<String> mergeData(String data, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p, boolean isObject,String issueid,String deptCode,String traceid) {
		JsonElement jData = null;
		try {
			// A body that is not JSON throws here. The error is logged with the table name and the
			// method returns null.
			jData = JsonParser.parseString(data);
			if (tableName.equalsIgnoreCase("groups")) {

				System.out.println("");
			}
			// Loading the fields table refreshes customFields from the same body before its rows
			// are merged, so later "Name::" mappings resolve against it. The body must be a JSON
			// array here, or readValue throws and the result is null.
			if(tableName.equalsIgnoreCase("fields")) {
				 customFields = new ObjectMapper().readValue(data, List.class);
			}
			List<String> params = new ArrayList<>();
			if (mergeQueries.containsKey(tableName)) {
				if (jData.isJsonArray()) {
					try (PreparedStatement statement = connection.prepareStatement(mergeQueries.get(tableName))) {
						// Autocommit is off so that the batch and commit below form one
						// transaction, and the rollback in the catch undoes any part already
						// executed.
						this.connection.setAutoCommit(false);
						// The LinkedHashMap keeps its column order, which matches the placeholder
						// order of the merge SQL. On this array path columns are read by exact key
						// only, and mapping paths are not used.
						LinkedHashMap<String, String> columnSet = tableFields.get(tableName);
						List<String> columns = new ArrayList<>();
						for (Map.Entry<String, String> entry : columnSet.entrySet()) {
							columns.add(entry.getKey());
						}
						if (jData != null) {
							for (JsonElement element : jData.getAsJsonArray()) {
								// Each element must be a JSON object. Any other element throws,
								// rolls back the whole batch and makes the method return null.
								JsonObject obj = element.getAsJsonObject();
								// Ids are added in array order, so the returned list lines up with
								// the rows of this batch.
								if (parent != null) {
									params.addAll(getParams(obj, parent));
								}
								for (int i = 1; i <= columns.size(); i++) {
									String column = columns.get(i - 1);
									JsonElement col =  obj.get(column);
									setPreparedStatementParameter(statement, col, i);
								}
								statement.addBatch();
							}

							// The whole array goes to the database in one executeBatch, followed
							// by one commit. The statement is closed by try-with-resources.
							statement.executeBatch();
							connection.commit();
						}
					} catch (Exception e) {
						// A failing rollback is logged too, but the result is still null because
						// of the original error.
						try {

							connection.rollback();
						} catch (SQLException ex) {
							ex.printStackTrace();
							AuditLoggerUtil.log(7, 2, JiraGetData.class,ex.getMessage(),traceid,deptCode,ex);
						}
						e.printStackTrace();
						AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
						return null;
					}
				} else {
					// Example: {"total":0,"comments":[]} is skipped and gives an empty list.
					// isObject lets through objects that carry none of these counters, such as
					// time tracking. The counters are parsed from their JSON text, so a quoted
					// number throws and the result is null.
					if (jData.isJsonObject() && ((jData.getAsJsonObject().has("total")
							&& Integer.parseInt(jData.getAsJsonObject().get("total").toString()) > 0)
							|| (jData.getAsJsonObject().has("watchCount")
									&& Integer.parseInt(jData.getAsJsonObject().get("watchCount").toString()) > 0)
							|| (jData.getAsJsonObject().has("votes")
									&& Integer.parseInt(jData.getAsJsonObject().get("votes").toString()) > 0)
							|| isObject)) {
						// When the private overload returns null, addAll throws a
						// NullPointerException, which the catch below logs, so every inner failure
						// also surfaces here as null.
						params.addAll(mergeData(jData.getAsJsonObject(), tableName, child, parent, relations, p,issueid,deptCode,traceid));
					}

				}
			}
			return params;

		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,tableName+" "+e.getMessage(),traceid,deptCode,e);
			return null;
		}

	}

	/**
	 * Numbers are bound with setObject, so they keep their Number type.
	 * An error while setting a value is only printed, and that parameter stays unset.
	 */
	private void setPreparedStatementParameter(PreparedStatement statement, JsonElement col, int index) {
		try {
			// An absent key and a JSON null both bind SQL NULL.
			if (col == null || col.isJsonNull()) {
				statement.setNull(index, Types.NULL);
			} else if (col.isJsonPrimitive()) {
				JsonPrimitive primitive = col.getAsJsonPrimitive();
				if (primitive.isString()) {
					statement.setString(index, primitive.getAsString());
				} else if (primitive.isNumber()) {
					statement.setObject(index, primitive.getAsNumber());
				} else if (primitive.isBoolean()) {
					statement.setBoolean(index, primitive.getAsBoolean());
				}
			} else if (col.isJsonObject() || col.isJsonArray()) {
				statement.setString(index, col.toString());
			} else {
				statement.setNull(index, Types.NULL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one batch for one response object. The rows come from the first list key found;
	 * failing that, the object itself is the single row when one of its keys names a column;
	 * otherwise the method returns null without writing anything. It executes and commits once.
	 * Any error is logged, rolled back and gives null.
	 */
	private List<String> mergeData(JsonObject jData, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p,String issueid,String deptCode,String traceid) {

		try (PreparedStatement statement = connection.prepareStatement(mergeQueries.get(tableName))) {
			List<String> params = new ArrayList<>();
			this.connection.setAutoCommit(false);
			LinkedHashMap<String, String> columnSet = tableFields.get(tableName);
			List<String> columns = new ArrayList<>();
			for (Map.Entry<String, String> entry : columnSet.entrySet()) {
				columns.add(entry.getKey());
			}
			if (jData != null) {
				// Starts empty so that the loop below adds nothing when the object itself is the
				// only row.
				JsonArray values = new JsonArray();
				// The checks run in a fixed order, so an object that has both values and issues
				// uses values.
				if (jData.has("system")) {
					values = jData.getAsJsonArray("system");
				} else if (jData.has("values")) {
					values = jData.getAsJsonArray("values");
				} else if (jData.has("dashboards")) {
					values = jData.getAsJsonArray("dashboards");
				} else if (jData.has("issues") && jData.has("boardId")) {
					// Board issue lists: the board id is stamped onto every issue object so a
					// boardId column can read it. Every element must be an object.
					values = jData.getAsJsonArray("issues");
					values.forEach(issue -> {
						JsonObject issueObject = issue.getAsJsonObject();
						issueObject.addProperty("boardId", jData.get("boardId").getAsInt());
					});
				} else if (jData.has("issues") && !jData.has("boardId")) {
					// Search results without a board. The row loop below also loads each issue's
					// child data.
					values = jData.getAsJsonArray("issues");
				} else if (jData.has("comments")) {
					values = jData.getAsJsonArray("comments");
				} else if (jData.has("worklogs")) {
					values = jData.getAsJsonArray("worklogs");
				} else if (jData.has("histories")) {
					values = jData.getAsJsonArray("histories");

				} else if (columns.stream().anyMatch(j -> jData.has(j))) {
					JsonObject obj = jData.getAsJsonObject();
					// The caller's issueid is added to the object so that an issueid column of
					// this table can read it.
					if (tableName.equalsIgnoreCase("issue_time_tracking")) {
						obj.add("issueid", new JsonPrimitive(issueid));
					}
					if (parent != null) {
						params.addAll(getParams(obj, parent));
					}
					for (int i = 1; i <= columns.size(); i++) {
						JsonElement col = null;
						// A non-null mapping is a path. "a,b,c" walks obj.a, then .b, and reads
						// key c. "Name::a,b" walks a and b, then reads the id of the custom field
						// named Name. For example, with {name:"Size", id:"customfield_1"} in
						// customFields, "Size::fields" reads fields.customfield_1.
						if (columnSet.get(columns.get(i - 1)) != null) {
							String[] ifcustom = columnSet.get(columns.get(i - 1)).split("::");
							// Example: "fields,status,name" gives location [fields, status, name].
							// With a "Name::" prefix, the id of the matching custom field is
							// appended as the final key.
							List<String> location = ifcustom.length > 1 ? new ArrayList<>(Arrays.asList(ifcustom[1].split(","))) : new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
							// Takes the first customFields entry whose name equals Name. If there
							// is none, NoSuchElementException fails the whole batch.
							Object customname=ifcustom.length > 1 ? (customFields.stream().filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get()).get("id") : null;
							if(customname != null) {
								location.add(customname.toString());
							}
							JsonObject temp = new JsonObject();
							// The walk reads obj's member at step 0 and steps into objects at the
							// middle keys. A JSON null turns temp into null, and the last step
							// then gives a null col, which binds NULL. Example:
							// "fields,assignee,displayName" with a null assignee binds NULL.
							for (int j = 0; j < location.size(); j++) {
								if (j == location.size() - 1) {
									col = temp != null ? temp.get(location.get(j)) : null;
									 // A last key containing paramvalue binds the caller's issueid
									 // instead of any JSON value. A one-key mapping such as
									 // "paramvalue" therefore gives the column the issue id.
									 if(location.get(j).contains("paramvalue")) {
											col = new JsonPrimitive(issueid);
								    }
								} else if (j != 0) {
									temp = !temp.get(location.get(j)).isJsonNull()
											? temp.get(location.get(j)).getAsJsonObject()
											: null;
								} else {
									// In this single-row branch the first key must name an object
									// member. An array there throws ClassCastException and fails
									// the batch.
									temp = obj.getAsJsonObject(location.get(j));
								}
							}
						} else {
							col = obj.get(columns.get(i - 1));
						}
						// Same binding rules as setPreparedStatementParameter, written inline:
						// strings, numbers and booleans by type, objects and arrays as JSON text,
						// and absence as NULL.
						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								// Numbers keep their value. For example, 1.5 binds as 1.5.
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}
					statement.addBatch();
				} else {
					// Nothing has been executed. The statement closes with its batch unexecuted,
					// and the public mergeData turns this null into its own null result.
					return null;
				}

				// Elements that are not objects become empty objects, so they bind a row of NULLs,
				// or only the issueid of paramvalue columns.
				for (JsonElement element : values) {

					JsonObject obj = (element.isJsonObject()) ? element.getAsJsonObject() : new JsonObject();
					// insertChildData put issueid on the comment container, and it is copied onto
					// each comment so every comment row carries its issue. Example:
					// {"issueid":"10001","comments":[...]} gives each comment issueid 10001.
					if (jData.has("comments")) {
						obj.add("issueid", jData.get("issueid"));
					}
					// The id is collected before the row is bound, so the returned list follows
					// row order.
					if (parent != null) {
						params.addAll(getParams(obj, parent));
					}
					// Each issue's child tables are loaded before the issue row is bound. They
					// commit on their own, so child rows can stay committed even if this issue
					// batch later rolls back.
					if (jData.has("issues") && !jData.has("boardId")) {
						JsonArray transitionarr = obj.has("transitions") ? obj.getAsJsonArray("transitions") : null;

						// The changelog pass passes isChangelog true and the changelog object as
						// fields, so only a "changelog" child entry acts on it.
						if (obj.has("changelog")) {
							JsonObject fields = obj.getAsJsonObject("changelog");
							if (child != null && child.size() > 0) {
								// The issue must have an id. Without one, a NullPointerException
								// fails this whole batch.
								insertChildData(child, fields, relations, p, true, obj.get("id").getAsString(),deptCode,traceid);
							}
						}
						if (obj.has("fields")) {
							// The fields pass passes isChangelog false and handles the watchers,
							// votes, comment, worklog and timetracking entries found in fields.
							JsonObject fields = obj.getAsJsonObject("fields");
							if (child != null && child.size() > 0) {
								insertChildData(child, fields, relations, p, false, obj.get("id").getAsString(),deptCode,traceid);
							}
							filterJsonObject(fields, "customfield");
						}
					}

					for (int i = 1; i <= columns.size(); i++) {

						JsonElement col = null;
						if (columnSet.get(columns.get(i - 1)) != null) {
							String[] ifcustom = columnSet.get(columns.get(i - 1)).split("::");
							List<String> location =  ifcustom.length > 1 ? new ArrayList<>(Arrays.asList(ifcustom[1].split(","))) : new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
							Object customname=ifcustom.length > 1 ? (customFields.stream().filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get()).get("id") : null;
							if(customname != null) {
								location.add(customname.toString());
							}
							JsonObject temp = new JsonObject();
							for (int j = 0; j < location.size(); j++) {
								if (j == location.size() - 1) {
									col = temp != null ? temp.get(location.get(j)) : null;
									 if(location.get(j).contains("paramvalue")) {
											col = new JsonPrimitive(issueid);
								    }
								} else if (j != 0) {
									temp = !temp.get(location.get(j)).isJsonNull()
											? temp.get(location.get(j)).getAsJsonObject()
											: null;
								} else {
									// Here the first key may name an array, and its first element
									// is used. For example, "fixVersions,name" reads
									// fixVersions[0].name. A missing key binds NULL, and an empty
									// array throws and fails the batch.
									if (obj.get(location.get(j)) != null) {
										if (obj.get(location.get(j)).isJsonArray()) {
											temp = obj.getAsJsonArray(location.get(j)).get(0).getAsJsonObject();
										} else {
											temp = obj.getAsJsonObject(location.get(j));
										}

									} else {
										temp = null;
									}
								}
							}
						} else {
							col = obj.get(columns.get(i - 1));
						}

						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}
					statement.addBatch();
				}
				// One executeBatch and one commit cover the whole response.
				statement.executeBatch();
				connection.commit();
			}
			return params;
		} catch (Exception e) {
			e.printStackTrace();
			AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
			try {
				connection.rollback();
			} catch (SQLException ex) {
				ex.printStackTrace();
				AuditLoggerUtil.log(7, 2, JiraGetData.class,ex.getMessage(),traceid,deptCode,ex);
			}

		}
		return null;

	}

	/**
	 * Plain-insert counterpart of mergeData, with the same input rules and the same return values.
	 * In an incremental sync the rows, such as an issue's child rows, are upserted through mergeData.
	 */
	public synchronized List<String> insertData(String data, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p, boolean isObject,String issueid,String deptCode,String traceid) {
		if (!fullUpdate)
			return mergeData(data, tableName, child, parent, relations, p, isObject, issueid, deptCode, traceid);
		JsonElement jData = null;
		try {
			jData = JsonParser.parseString(data);
            
			// Refreshes customFields just as mergeData does, so a full load must also reach the
			// fields table before tables that use "Name::" mappings.
			if (tableName.equalsIgnoreCase("fields")) {
				customFields = new ObjectMapper().readValue(data, List.class);
			}

			List<String> params = new ArrayList<>();

			// Array bodies: every element becomes one row of a single batch. Columns are read by
			// exact key, and mapping paths are not used here.
			if (jData.isJsonArray()) {
				try (PreparedStatement statement = connection.prepareStatement(insertQueries.get(tableName))) {
					this.connection.setAutoCommit(false);
					LinkedHashMap<String, String> columnSet = tableFields.get(tableName);
					List<String> columns = new ArrayList<>();
					for (Map.Entry<String, String> entry : columnSet.entrySet()) {
						columns.add(entry.getKey());
					}

					if (jData != null) {
						for (JsonElement element : jData.getAsJsonArray()) {
							JsonObject obj = element.getAsJsonObject();
							if (parent != null) {
								params.addAll(getParams(obj, parent));
							}
							for (int i = 1; i <= columns.size(); i++) {
								// A missing key yields null and binds NULL through the last else.
								JsonElement col = obj.get(columns.get(i - 1));
								if (col instanceof JsonPrimitive) {
									JsonPrimitive primitive = (JsonPrimitive) col;
									if (primitive.isString()) {
										statement.setString(i, primitive.getAsString());
									} else if (primitive.isNumber()) {
										statement.setObject(i, primitive.getAsNumber());
									} else if (primitive.isBoolean()) {
										statement.setBoolean(i, primitive.getAsBoolean());
									} else {
										statement.setString(i, primitive.toString());
									}
								} else if (col instanceof JsonObject) {
									statement.setString(i, col.toString());
								} else if (col instanceof JsonArray) {
									statement.setString(i, col.toString());
								} else if (col instanceof JsonNull) {
									statement.setNull(i, Types.NULL);
								} else {
									statement.setNull(i, Types.NULL);
								}
							}
							statement.addBatch();
						}

						// One executeBatch and one commit for the whole array.
						statement.executeBatch();
						connection.commit();
					}
				} catch (Exception e) {
					// Rollback comes first, then the error is logged and null is returned.
					try {
						connection.rollback();
					} catch (SQLException ex) {
						AuditLoggerUtil.log(7, 2, JiraGetData.class,ex.getMessage(),traceid,deptCode,ex);
					}
					AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
					return null;
				}
			} else {
				// Same gate as in mergeData. An object with a zero count, and without isObject,
				// inserts nothing and gives an empty list.
				if (jData.isJsonObject() && ((jData.getAsJsonObject().has("total")
						&& Integer.parseInt(jData.getAsJsonObject().get("total").toString()) > 0)
						|| (jData.getAsJsonObject().has("watchCount")
								&& Integer.parseInt(jData.getAsJsonObject().get("watchCount").toString()) > 0)
						|| (jData.getAsJsonObject().has("votes")
								&& Integer.parseInt(jData.getAsJsonObject().get("votes").toString()) > 0)
						|| isObject)) {
					// A null from the private overload makes addAll throw, so the catch below
					// returns null.
					params.addAll(insertData(jData.getAsJsonObject(), tableName, child, parent, relations, p,issueid,deptCode,traceid));
				}
			}
			return params;
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,tableName+" "+e.getMessage(),traceid,deptCode,e);
			return null;
		}

	}

	/**
	 * Mirrors the private mergeData, including its list-key order and path walk, but runs the
	 * insert SQL. In addition, each issue of a search result writes its custom field values to
	 * custom_field_value.
	 */
	private List<String> insertData(JsonObject jData, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p,String issueid,String deptCode,String traceid) {
		
		try (PreparedStatement statement = connection.prepareStatement(insertQueries.get(tableName))) {
			List<String> params = new ArrayList<>();
			this.connection.setAutoCommit(false);
			LinkedHashMap<String, String> columnSet = tableFields.get(tableName);
			List<String> columns = new ArrayList<>();
			for (Map.Entry<String, String> entry : columnSet.entrySet()) {
				columns.add(entry.getKey());
			}
			if (jData != null) {
				JsonArray values = new JsonArray();
				// Same key order as the private mergeData: system, values, dashboards, board
				// issues, issues, comments, worklogs, histories.
				if (jData.has("system")) {
					values = jData.getAsJsonArray("system");
				} else if (jData.has("values")) {
					values = jData.getAsJsonArray("values");
				} else if (jData.has("dashboards")) {
					values = jData.getAsJsonArray("dashboards");
				} else if (jData.has("issues") && jData.has("boardId")) {
					values = jData.getAsJsonArray("issues");
					values.forEach(issue -> {
						JsonObject issueObject = issue.getAsJsonObject();
						// Each board issue gets the board id so a boardId column can read it.
						issueObject.addProperty("boardId", jData.get("boardId").getAsInt());
					});
				} else if (jData.has("issues") && !jData.has("boardId")) {
					values = jData.getAsJsonArray("issues");
				} else if (jData.has("comments")) {
					values = jData.getAsJsonArray("comments");
				} else if (jData.has("worklogs")) {
					values = jData.getAsJsonArray("worklogs");
				} else if (jData.has("histories")) {
					values = jData.getAsJsonArray("histories");

				} else if (columns.stream().anyMatch(j -> jData.has(j))) {
					JsonObject obj = jData.getAsJsonObject();
					if (tableName.equalsIgnoreCase("issue_time_tracking")) {
						// Adds the caller's issueid for an issueid column of issue_time_tracking.
						obj.add("issueid", new JsonPrimitive(issueid));
					}
					if (parent != null) {
						params.addAll(getParams(obj, parent));
					}
					for (int i = 1; i <= columns.size(); i++) {
						JsonElement col = null;
						if (columnSet.get(columns.get(i - 1)) != null) {
							String[] ifcustom = columnSet.get(columns.get(i - 1)).split("::");
							List<String> location =  ifcustom.length > 1 ? new ArrayList<>(Arrays.asList(ifcustom[1].split(","))) : new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
							// An unknown custom field name throws NoSuchElementException and fails
							// this batch.
							Object customname=ifcustom.length > 1 ? (customFields.stream().filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get()).get("id") : null;
							if(customname != null) {
								location.add(customname.toString());
							}
							JsonObject temp = new JsonObject();
							for (int j = 0; j < location.size(); j++) {
								if (j == location.size() - 1) {
									col = temp != null ? temp.get(location.get(j)) : null;
									 if(location.get(j).contains("paramvalue")) {
											col = new JsonPrimitive(issueid);
								    }
								} else if (j != 0) {
									temp = !temp.get(location.get(j)).isJsonNull()
											? temp.get(location.get(j)).getAsJsonObject()
											: null;
								} else {
									// The first key must name an object member here. An array
									// makes it throw.
									temp = obj.getAsJsonObject(location.get(j));
								}
							}
						} else {
							col = obj.get(columns.get(i - 1));
						}
						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}
					statement.addBatch();
				} else {
					// Returns null without executing anything. The public insertData turns this
					// into null.
					return null;
				}

				for (JsonElement element : values) {
					// Non-object elements bind as empty objects, giving a row of NULLs.
					JsonObject obj = (element.isJsonObject()) ? element.getAsJsonObject() : new JsonObject();
					if (jData.has("comments")) {
						// Copies the comment container's issueid onto each comment row.
						obj.add("issueid", jData.get("issueid"));
					}
					
					if (parent != null) {
						params.addAll(getParams(obj, parent));
					}
					// Search results only: child tables first, then custom field values, then the
					// issue row itself.
					if (jData.has("issues") && !jData.has("boardId")) {
						JsonArray transitionarr = obj.has("transitions") ? obj.getAsJsonArray("transitions") : null;

						if (obj.has("changelog")) {
							JsonObject fields = obj.getAsJsonObject("changelog");
							if (child != null && child.size() > 0) {
								// Changelog child entry, loaded with the changelog object as
								// fields.
								insertChildData(child, fields, relations, p, true, obj.get("id").getAsString(),deptCode,traceid);
							}
						}
						if (obj.has("fields")) {
							JsonObject fields = obj.getAsJsonObject("fields");
							if (child != null && child.size() > 0) {
								// Watchers, votes, comments, worklogs and time tracking found in
								// fields.
								insertChildData(child, fields, relations, p, false, obj.get("id").getAsString(),deptCode,traceid);
							}
							// Every "fields" key containing "customfield" becomes one or more
							// custom_field_value rows, in a batch and commit of their own. A
							// failure there is logged and rolled back, and does not stop the issue
							// row.
							JsonObject filteredObject = filterJsonObject(fields, "customfield");
							// A statement of its own keeps the custom field rows out of the issue
							// statement's batch.
							PreparedStatement statement1 = null;
							if (filteredObject != null && filteredObject.size() > 0) {
								try {
								statement1=connection.prepareStatement(insertQueries.get("custom_field_value"));
								// Column order for custom_field_value, passed to
								// insertCustomFields so it can bind by index.
								LinkedHashMap<String, String> columnSet1 = tableFields.get("custom_field_value");
								List<String> columns1 = new ArrayList<>();
								for (Map.Entry<String, String> entry1 : columnSet1.entrySet()) {
									columns1.add(entry1.getKey());
								}
								for (Map.Entry<String, JsonElement> entry : filteredObject.entrySet()) {
									// Each custom field key adds its rows to statement1's batch. A
									// failing key is logged inside insertCustomFields, and the
									// other keys go on.
									insertCustomFields(entry, "custom_field_value", statement1, columns1, columnSet1,obj.get("id").getAsString(),deptCode,traceid);
								}
								statement1.executeBatch();
								// This commit covers the custom field rows before the issue row
								// batch has run.
								connection.commit();
								}catch (Exception e) {
									connection.rollback();
									AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
								}
								finally {
									// The batch is cleared and the statement closed for each
									// issue, whether or not the commit succeeded.
									statement1.clearBatch();
									statement1.close();
								}
							}
						}
					}

					for (int i = 1; i <= columns.size(); i++) {

						JsonElement col = null;
						// Same path walk as in the private mergeData, including "Name::"
						// resolution and paramvalue.
						if (columnSet.get(columns.get(i - 1)) != null) {
							String[] ifcustom = columnSet.get(columns.get(i - 1)).split("::");
							List<String> location =  ifcustom.length > 1 ? new ArrayList<>(Arrays.asList(ifcustom[1].split(","))) : new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
							Object customname=ifcustom.length > 1 ? (customFields.stream().filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get()).get("id") : null;
							if(customname != null) {
								location.add(customname.toString());
							}
							JsonObject temp = new JsonObject();
							for (int j = 0; j < location.size(); j++) {
								if (j == location.size() - 1) {
									col = temp != null ? temp.get(location.get(j)) : null;
									 if(location.get(j).contains("paramvalue")) {
											col = new JsonPrimitive(issueid);
								    }
								} else if (j != 0) {
									temp = !temp.get(location.get(j)).isJsonNull()
											? temp.get(location.get(j)).getAsJsonObject()
											: null;
								} else {
									// An array member is read through its first element, and a
									// missing member binds NULL.
									if (obj.get(location.get(j)) != null) {
										if (obj.get(location.get(j)).isJsonArray()) {
											temp = obj.getAsJsonArray(location.get(j)).get(0).getAsJsonObject();
										} else {
											temp = obj.getAsJsonObject(location.get(j));
										}

									} else {
										temp = null;
									}
								}
							}
						} else {
							col = obj.get(columns.get(i - 1));
						}

						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}
					statement.addBatch();
				}
				// One executeBatch and one commit per response.
				statement.executeBatch();
				connection.commit();
			}
			return params;
		} catch (Exception e) {
			// The error is logged before the rollback, and the result is null.
			AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
			try {
				connection.rollback();
			} catch (SQLException ex) {
				AuditLoggerUtil.log(7, 2, JiraGetData.class,ex.getMessage(),traceid,deptCode,ex);
			}

		}
		return null;

	}

	/**
	 * Adds rows for one custom field entry to the caller's batch without executing it. Three
	 * columns are fixed: customfieldName is the key, customfieldId is the text after its first
	 * underscore (for example "customfield_10020" gives "10020"), and issueid is id. Errors are
	 * logged, not thrown, so the caller goes on with the other keys.
	 */
	public void insertCustomFields(Map.Entry<String, JsonElement> entry, String tableName, PreparedStatement statement,List<String> columns, LinkedHashMap<String, String> columnSet,String id,String deptCode,String traceid) {
		try {
			JsonElement col = null;

			// An array value gives one row per element, and each element must be an object.
			// Example: [{"value":"A"},{"value":"B"}] gives two rows. Rows added before a failing
			// element stay in the batch.
			if (entry.getValue().isJsonArray()) {
				JsonArray ja = entry.getValue().getAsJsonArray();
				for (int t = 0; t < ja.size(); t++) {
					JsonObject jo = ja.get(t).getAsJsonObject();
					for (int i = 1; i <= columns.size(); i++) {
						if (columns.get(i - 1).equalsIgnoreCase("customfieldName")) {
							col = new JsonPrimitive(entry.getKey());
						} else if (columns.get(i - 1).equalsIgnoreCase("customfieldId")) {
							col = new JsonPrimitive(entry.getKey().split("_")[1]);
						} else if (columns.get(i - 1).equalsIgnoreCase("issueid")) {
							col = new JsonPrimitive(id);
						} else if (columnSet.get(columns.get(i - 1)) != null) {
							// The comma path starts at the element's object member, steps through
							// middle keys and reads the last key. A JSON null on the way binds
							// NULL.
							String[] location = columnSet.get(columns.get(i - 1)).split(",");
							JsonObject temp = new JsonObject();
							for (int j = 0; j < location.length; j++) {
								if (j == location.length - 1) {
									col = temp != null ? temp.get(location[j]) : null;
								} else if (j != 0) {
									temp = !temp.get(location[j]).isJsonNull() ? temp.get(location[j]).getAsJsonObject()
											: null;
								} else {
									temp = jo.getAsJsonObject(location[j]);
								}
							}
						} else {
							col = jo.get(columns.get(i - 1));
						}

						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}
					statement.addBatch();
				}

			} else if (entry.getValue().isJsonObject()) {
				JsonObject jo = entry.getValue().getAsJsonObject();
				for (int i = 1; i <= columns.size(); i++) {
					if (columns.get(i - 1).equalsIgnoreCase("customfieldName")) {
						col = new JsonPrimitive(entry.getKey());
					} else if (columns.get(i - 1).equalsIgnoreCase("customfieldId")) {
						col = new JsonPrimitive(entry.getKey().split("_")[1]);
					} else if (columns.get(i - 1).equalsIgnoreCase("issueid")) {
						col = new JsonPrimitive(id);
					} else if (columnSet.get(columns.get(i - 1)) != null) {
						String[] location = columnSet.get(columns.get(i - 1)).split(",");
						JsonObject temp = new JsonObject();
						for (int j = 0; j < location.length; j++) {
							if (j == location.length - 1) {
								col = temp != null ? temp.get(location[j]) : null;
							} else if (j != 0) {
								temp = !temp.get(location[j]).isJsonNull() ? temp.get(location[j]).getAsJsonObject()
										: null;
							} else {
								temp = jo.getAsJsonObject(location[j]);
							}
						}
					} else {
						col = jo.get(columns.get(i - 1));
					}

					if (col instanceof JsonPrimitive) {
						JsonPrimitive primitive = (JsonPrimitive) col;
						if (primitive.isString()) {
							statement.setString(i, primitive.getAsString());
						} else if (primitive.isNumber()) {
							statement.setObject(i, primitive.getAsNumber());
						} else if (primitive.isBoolean()) {
							statement.setBoolean(i, primitive.getAsBoolean());
						} else {
							statement.setString(i, primitive.toString());
						}
					} else if (col instanceof JsonObject) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonArray) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonNull) {
						statement.setNull(i, Types.NULL);
					} else {
						statement.setNull(i, Types.NULL);
					}
				}
				statement.addBatch();
			} else if (!entry.getValue().isJsonNull()) {
				for (int i = 1; i <= columns.size(); i++) {
					if (columns.get(i - 1).equalsIgnoreCase("customfieldName")) {
						col = new JsonPrimitive(entry.getKey());
					} else if (columns.get(i - 1).equalsIgnoreCase("customfieldId")) {
						col = new JsonPrimitive(entry.getKey().split("_")[1]);
					} else if (columns.get(i - 1).equalsIgnoreCase("issueid")) {
						col = new JsonPrimitive(id);
					} else if (columns.get(i - 1).equalsIgnoreCase("value")) {
						col = new JsonPrimitive(entry.getValue().getAsString());
					} else {
						col = null;
					}

					if (col instanceof JsonPrimitive) {
						JsonPrimitive primitive = (JsonPrimitive) col;
						if (primitive.isString()) {
							statement.setString(i, primitive.getAsString());
						} else if (primitive.isNumber()) {
							statement.setObject(i, primitive.getAsNumber());
						} else if (primitive.isBoolean()) {
							statement.setBoolean(i, primitive.getAsBoolean());
						} else {
							statement.setString(i, primitive.toString());
						}
					} else if (col instanceof JsonObject) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonArray) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonNull) {
						statement.setNull(i, Types.NULL);
					} else {
						statement.setNull(i, Types.NULL);
					}
				}
				statement.addBatch();
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,e.getMessage(),traceid,deptCode,e);
		}
	}

	/**
	 * Keeps the entries whose key contains term, as a case-sensitive substring. Example:
	 * customfield_10020 and customfield_10021 are kept and summary is dropped. The result is
	 * empty, never null, when nothing matches.
	 */
	private static JsonObject filterJsonObject(JsonObject jsonObject, String term) {
		JsonObject filteredObject = new JsonObject();

		for (String key : jsonObject.keySet()) {
			if (key.contains(term)) {
				JsonElement value = jsonObject.get(key);
				filteredObject.add(key, value);
			}
		}

		return filteredObject;
	}

	/**
	 * Collects ids from a response. For an object, the ids come from the first of values,
	 * comments, dashboards or issues; for an array, each element's non-null accountId wins over
	 * its id. Quotes of the JSON text are removed, so the string "10001" gives 10001 and the
	 * number 42 gives 42. An object with none of these keys gives an empty list.
	 */
	private List<String> getParamsTrans(String data) throws Exception {

		JsonElement jData = JsonParser.parseString(data);
		List<String> params = new ArrayList<>();
		if (jData != null) {

			if (!jData.isJsonArray()) {
				JsonArray values = new JsonArray();
				if (jData.getAsJsonObject().has("values")) {
					values = jData.getAsJsonObject().get("values").getAsJsonArray();
				} else if (jData.getAsJsonObject().has("comments")) {
					values = jData.getAsJsonObject().get("comments").getAsJsonArray();
				} else if (jData.getAsJsonObject().has("dashboards")) {
					values = jData.getAsJsonObject().get("dashboards").getAsJsonArray();
				} else if (jData.getAsJsonObject().has("issues")) {
					values = jData.getAsJsonObject().get("issues").getAsJsonArray();
				}
				for (JsonElement element : values) {
					JsonObject obj = element.getAsJsonObject();
					String param = obj.get("id").toString();
					if (param.contains("\"")) {
						param = param.replace("\"", "");
					}
					params.add(param);
				}
			} else {
				for (JsonElement element : jData.getAsJsonArray()) {
					JsonObject obj = element.getAsJsonObject();
					String param = (obj.get("id") != null) ? obj.get("id").toString() : null;
					if (obj.has("accountId") && !obj.get("accountId").isJsonNull()) {
						param = obj.get("accountId").toString();
					}
					if (param.contains("\"")) {
						param = param.replace("\"", "");
					}
					params.add(param);
				}
			}
		}

		return params;
	}

	/**
	 * Each child entry has the form "jsonKey-TABLE". Data found under jsonKey is loaded into the
	 * lower-cased table through insertData, which merges instead when the sync is incremental. An
	 * exception in any entry ends the forEach, so later entries are skipped, and it is logged.
	 */
	public void insertChildData(List<String> child, JsonObject fields, JSONObject relations, Properties p, boolean isChangelog,String issueid,String deptCode,String traceid) {

		try {

			child.forEach(h -> {

				// Example: "watches-WATCHERS" gives k[0] "watches", read from fields, and k[1]
				// "watchers" as the table.
				String[] k = h.split("-");
				// Only keys that are present in fields are handled here. The changelog entry is
				// handled below, when fields is the changelog object itself, which is when
				// isChangelog is true.
				if(fields.has(k[0])) {
				// A positive watchCount makes the method page through the entry's self URL in
				// steps of Batch. Example: 250 watchers give requests at startAt 0, 100 and 200.
				if (fields.getAsJsonObject(k[0]).has("watchCount")
						&& Integer.parseInt(fields.getAsJsonObject(k[0]).get("watchCount").toString()) > 0) {
					int counts = Integer.parseInt(fields.getAsJsonObject(k[0]).get("watchCount").toString());
					if (counts > 0) {
						for (int y = 0; y < counts; y += Batch) {

							// self is read from its JSON text with the quotes removed, so it is a
							// full URL that getAllJiraData uses as is.
							String resp = getAllJiraData(
									fields.getAsJsonObject(k[0]).get("self").toString().replace("\"", ""), y,
									Batch, deptCode, traceid);
							// Each page is loaded with no parent and no children.
							insertData(resp, k[1].toLowerCase(), null, null, relations, p, false,issueid,deptCode,traceid);
						}
					}
				}
				// Votes are paged the same way, driven by the votes count.
				if (fields.getAsJsonObject(k[0]).has("votes")
						&& Integer.parseInt(fields.getAsJsonObject(k[0]).get("votes").toString()) > 0) {
					int counts = Integer.parseInt(fields.getAsJsonObject(k[0]).get("votes").toString());
					if (counts > 0) {
						for (int y = 0; y < counts; y += Batch) {

							String resp = getAllJiraData(
									fields.getAsJsonObject(k[0]).get("self").toString().replace("\"", ""), y,
									Batch, deptCode, traceid);
							insertData(resp, k[1].toLowerCase(), null, null, relations, p, false,issueid,deptCode,traceid);
						}
					}
				}
				// Comments are loaded only when the embedded total is positive. If relations has
				// no object for h, childs stays null, and the relations.has(h) check below keeps
				// it from being used.
				if (k[0].equalsIgnoreCase("comment")
						&& Integer.parseInt(fields.getAsJsonObject(k[0]).get("total").toString()) > 0) {
					List<String> c = new ArrayList<>();
					JSONObject childs = null;

					try {
						childs = relations.getJSONObject(h);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JsonObject j = fields.getAsJsonObject("comment");
					// Puts the issue id on the container so the comment rows can copy it.
					j.addProperty("issueid", issueid);
					// parent "comment" makes the load return the comment ids needed for the
					// dependent fetches below.
					List<String> params = insertData(j.toString(), k[1].toLowerCase(), c, "comment", childs, p, false,issueid,deptCode,traceid);
					if (params != null && params.size() > 0 && relations.has(h)) {

						Iterator<String> keys = childs.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							for (String param : params) {

								// For each dependent table key of this relation, the URL template
								// in p has each comment id in place of {paramId}. It is counted
								// and then fetched page by page. A count of 0 or -1 skips that id.
								int counts = getCountsJiraData(p.get(key).toString().replace("{paramId}", param),
										key,deptCode,traceid);
								if (counts > 0) {
									for (int y = 0; y < counts; y += Batch) {
										String resp = getAllJiraData(
												p.get(key).toString().replace("{paramId}", param), y,
												Batch, deptCode, traceid);

										insertData(resp, key.toLowerCase(), c, null, relations, p, false,issueid,deptCode,traceid);
									}
								}

							}

						}
					}

				}
				// Worklogs are loaded only from the object embedded in the issue, when its total
				// is positive. No further pages are fetched here.
				if (k[0].equalsIgnoreCase("worklog")
						&& Integer.parseInt(fields.getAsJsonObject(k[0]).get("total").toString()) > 0) {
					insertData(fields.getAsJsonObject(k[0]).toString(), k[1].toLowerCase(), null, null, relations, p,
							false,issueid,deptCode,traceid);
				}

				// Time tracking carries no total, watchCount or votes, so isObject is set to let
				// the object through the gate. The key is present, since fields.has(k[0]) held.
				if (k[0].equalsIgnoreCase("timetracking")
						&& fields.get("timetracking").getAsJsonObject().size() > 0) {
					insertData(fields.getAsJsonObject("timetracking").toString(), k[1].toLowerCase(), null, null,
							relations, p, true,issueid,deptCode,traceid);
				}
				}else if (k[0].equalsIgnoreCase("changelog") && isChangelog) {
					insertData(fields.toString(), k[1].toLowerCase(), null, null, relations, p, false,issueid,deptCode,traceid);
				}
			});
		} catch (Exception ex) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,ex.getMessage(),traceid,deptCode,ex);
		}

	}

	/**
	 * Returns at most one id for the row. A non-null accountId wins over id, and the quotes of the
	 * JSON text are removed, so {"id":"10","accountId":"abc"} gives abc. A null obj gives an empty
	 * list.
	 */
	public List<String> getParams(JsonObject obj, String parent) throws Exception {
		List<String> params = new ArrayList<>();
		if (obj != null) {
			String param = obj.get("id") != null ? obj.get("id").toString() : null;
			if (obj.has("accountId") && !obj.get("accountId").isJsonNull()) {
				param = obj.get("accountId").toString();
			}
			if (param.contains("\"")) {
				param = param.replace("\"", "");
			}
			params.add(param);
		}

		return params;
	}

	/**
	 * Collects ids from the first of the values, comments or issues arrays of an object response,
	 * with quotes removed. An array body makes getAsJsonObject throw IllegalStateException, and
	 * each element needs an id.
	 */
	private List<String> getDependentData(String data) throws Exception {

		JsonElement jData = JsonParser.parseString(data);
		List<String> params = new ArrayList<>();
		if (jData != null) {
			JsonArray values = new JsonArray();
			if (jData.getAsJsonObject().has("values")) {
				values = jData.getAsJsonObject().get("values").getAsJsonArray();
			} else if (jData.getAsJsonObject().has("comments")) {
				values = jData.getAsJsonObject().get("comments").getAsJsonArray();
			} else if (jData.getAsJsonObject().has("issues")) {
				values = jData.getAsJsonObject().get("issues").getAsJsonArray();
			}
			for (JsonElement element : values) {
				JsonObject obj = element.getAsJsonObject();
				String param = obj.get("id").toString();
				if (param.contains("\"")) {
					param = param.replace("\"", "");
				}
				params.add(param);
			}

		}

		return params;
	}

}
