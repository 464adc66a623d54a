/*
 * Runs full and incremental syncs from the example host's Jira into a freshly installed department
 * schema and checks the results through plain JDBC. The checks cover row counts and chosen values,
 * the upsert rules, the release of threads and connections, cancelling a sync before it starts,
 * and rejected credentials. Each test drops and reinstalls the department first, so the counts
 * start from zero.
 */
package com.elvonex.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.ExampleHost;

/** Full and incremental sync and cancel, from the Jira stand-in into the department's schema. */
class SyncJobsTest {

	/**
	 * The credentials that host.sync passes on. wrongCredentialsWriteNothing shows that any other
	 * token leaves every table empty.
	 */
	static final String EMAIL = "ada@example.com";
	static final String TOKEN = "ada-api-token";
	static ExampleHost host;
	static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		host = ExampleHost.start();
		jdbc = new JdbcTemplate(host.dataSource);
	}

	@BeforeEach
	void installAnew() {
		host.storeSite();
		// The result is not checked, so this call may fail when no department exists yet; only the
		// install that follows must give 1.
		host.internal.deleteDepartment(host.dept, "t");
		assertEquals(1, host.internal.insertDepartment(host.dept, "admin", "t"));
	}

	Map<String, Integer> counts() {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (String table : new String[] { "fields", "projects", "issues", "issue_comments", "issue_worklogs",
				"issue_time_tracking", "issue_changelog", "issue_watchers", "issue_votes", "custom_field_value",
				"project_avatars", "server_info", "status" })
			counts.put(table, jdbc.queryForObject("select count(*) from " + host.dept + "." + table, Integer.class));
		return counts;
	}

	String value(String sql) {
		// Every "T." becomes the schema prefix. For example, "select x from T.issues" becomes
		// "select x from <dept>.issues".
		return jdbc.queryForObject(sql.replace("T.", host.dept + "."), String.class);
	}

	@Test
	void aFullSyncFillsEveryTable() {
		assertEquals(1, host.sync(new JiraDataSourceServices(), true, EMAIL, TOKEN));
		assertEquals("{fields=4, projects=2, issues=3, issue_comments=3, issue_worklogs=2, issue_time_tracking=2,"
				+ " issue_changelog=2, issue_watchers=2, issue_votes=1, custom_field_value=4, project_avatars=3,"
				+ " server_info=1, status=3}", counts().toString());
		// storypoints is a FLOAT column, so a whole number reads back as "5" and a fraction as
		// "2.5".
		assertEquals("5", value("select storypoints from T.issues where key='ALPHA-1'"));
		assertEquals("2.5", value("select storypoints from T.issues where key='ALPHA-2'"));
		assertEquals("In Progress", value("select status from T.issues where key='ALPHA-1'"));
		assertEquals("Products", value("select category from T.projects where key='ALPHA'"));
		assertEquals("10003", value("select issueid from T.issue_changelog where id='20001'"));
		assertEquals("10001", value("select issueid from T.issue_comments where id='10201'"));
		assertEquals("High", value("select value from T.custom_field_value where customfieldid='10040' and issueid='10001'"));
		assertEquals("2", value("select watchcount from T.issue_watchers where issueid='10001'"));
	}

	@Test
	void anIncrementalSyncUpsertsAndKeepsANewerStoredUpdated() {
		assertEquals(1, host.sync(new JiraDataSourceServices(), true, EMAIL, TOKEN));
		jdbc.update("update " + host.dept + ".issues set summary='changed', updated='2000-01-01' where id='10001'");
		jdbc.update("update " + host.dept + ".issues set updated='2099-01-01' where id='10002'");
		jdbc.update("delete from " + host.dept + ".projects where id='10001'");
		jdbc.update("update " + host.dept + ".issue_comments set author='someone' where id='10200'");
		// After an incremental sync, issue 10001, whose stored updated is older, gets its summary
		// and updated back. Issue 10002 keeps its later 2099 updated but still has its other
		// columns rewritten, the deleted project comes back, and the comments are overwritten in
		// place rather than duplicated.
		assertEquals(1, host.sync(new JiraDataSourceServices(), false, EMAIL, TOKEN));
		assertEquals("Build the importer", value("select summary from T.issues where id='10001'"));
		assertEquals("2026-11-20T16:30:00.000+0000", value("select updated from T.issues where id='10001'"));
		assertEquals("2099-01-01", value("select updated from T.issues where id='10002'"));
		assertEquals("2.5", value("select storypoints from T.issues where id='10002'"));
		assertEquals("Beta", value("select name from T.projects where id='10001'"));
		assertEquals("5b10a2844c20165700ede21g", value("select author from T.issue_comments where id='10200'"));
		assertEquals(3, counts().get("issue_comments"));
	}

	@Test
	void aSyncClosesItsConnectionAndEndsItsThreads() throws Exception {
		String start = OpenConnections.now(jdbc);
		JiraDataSourceServices services = new JiraDataSourceServices();
		assertEquals(1, host.sync(services, true, EMAIL, TOKEN));
		// The sync's executor must finish within 10 seconds; this is checked before the
		// connections are counted.
		assertTrue(services.exec.awaitTermination(10, TimeUnit.SECONDS));
		assertEquals(0, OpenConnections.since(jdbc, start));
	}

	@Test
	void aCancelledSyncFetchesNoProjects() {
		JiraDataSourceServices services = new JiraDataSourceServices();
		// Cancelling before sync starts still gives 1, but no projects or issues are fetched.
		services.interruptmethod();
		assertEquals(1, host.sync(services, true, EMAIL, TOKEN));
		assertEquals(0, counts().get("projects"));
		assertEquals(0, counts().get("issues"));
	}

	@Test
	void wrongCredentialsWriteNothing() {
		// A rejected token still gives 1, and the sum of all 13 counts is 0.
		assertEquals(1, host.sync(new JiraDataSourceServices(), true, EMAIL, "wrong-token"));
		assertEquals(0, counts().values().stream().mapToInt(Integer::intValue).sum());
	}
}
