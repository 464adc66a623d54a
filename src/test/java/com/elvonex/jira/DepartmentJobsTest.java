/*
 * Tests the department's life cycle through the example host's plug-in objects: installing and
 * checking the schema, listing the stored site, and creating and editing one user through each
 * branch of CreateEditUser. It also checks that failing scripts give -1 and that uninstalling
 * removes the schema and the site without leaving a database connection open. Each test runs after
 * a fresh storeSite and insertDepartment, and the uninstall test then removes what that setup
 * made.
 */
package com.elvonex.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.ExampleHost;

/** Install, list, edit users and uninstall, through the context the example host builds. */
class DepartmentJobsTest {

	/**
	 * Started once and shared by all tests, so the database state of one test can reach the next.
	 */
	static ExampleHost host;

	@BeforeAll
	static void start() throws Exception {
		host = ExampleHost.start();
	}

	@BeforeEach
	void install() {
		host.storeSite();
		// No test except the uninstall test drops the schema. So this assertion expects
		// insertDepartment to give 1 even when the schema is already in place.
		assertEquals(1, host.internal.insertDepartment(host.dept, "admin", "t"));
	}

	@Test
	void installCreatesTheDepartmentSchema() {
		assertTrue(host.internal.schemaExists(host.dept));
		assertFalse(host.internal.schemaExists("no_such_department"));
	}

	@Test
	void departmentsListTheStoredSite() {
		List<Map<String, Object>> departments = host.auth.getAllDepartments(host.dept, Map.of());
		assertTrue(departments.stream().anyMatch(d -> host.site.equals(d.get("base_url"))));
	}

	@Test
	void createEditUserTakesEachOfItsBranches() {
		// nanoTime makes the name differ on each run, so the first call takes the create branch
		// even when the schema is kept between runs.
		String name = "user-" + System.nanoTime();
		assertEquals(1, host.auth.CreateEditUser(user(name, "firstName", "Ann", "email", "ann@example.com"), host.dept));
		assertEquals(1, host.auth.CreateEditUser(user(name, "editFlag", "true", "updateProfile", "true",
				"firstName", "Anna", "lastName", "Lee", "locale", "fr"), host.dept));
		Map<String, Object> stored = host.auth.getUserByNameExisting(name, host.dept);
		assertEquals("Lee", stored.get("lastName"));
		assertNull(stored.get("locale"));
		assertEquals(1, host.auth.CreateEditUser(user(name, "editFlag", "true", "updatePersonalInfo", "true",
				"locale", "fr", "theme", "dark", "firstName", "Bob"), host.dept));
		stored = host.auth.getUserByNameExisting(name, host.dept);
		assertEquals("fr", stored.get("locale"));
		assertEquals("Anna", stored.get("firstName"));
		// An edit with neither flag still sets status, keeps the theme stored earlier, and leaves
		// pwdChngFlag as the text "false".
		assertEquals(1, host.auth.CreateEditUser(user(name, "editFlag", "true", "status", "Inactive"), host.dept));
		stored = host.auth.getUserByNameExisting(name, host.dept);
		assertEquals("Inactive", stored.get("status"));
		assertEquals("dark", stored.get("theme"));
		assertEquals("false", stored.get("pwdChngFlag"));
		assertTrue(host.auth.isUserExists(name, host.dept));
	}

	@Test
	void anUnknownUserIsNeitherFoundNorExisting() {
		assertNull(host.auth.getUserByNameExisting("nobody", host.dept));
		assertFalse(host.auth.isUserExists("nobody", host.dept));
		// An edit in a schema that does not exist gives -1, not 0.
		assertEquals(-1, host.auth.CreateEditUser(user("x", "editFlag", "true", "status", "A"), "no_such_department"));
	}

	@Test
	void aScriptThatFailsGivesMinusOne() {
		assertEquals(-1, host.internal.insertDepartment("bad-name", "admin", "t"));
		assertEquals(-1, host.internal.deleteDepartment("no_bean_for_this", "t"));
	}

	@Test
	void uninstallLeavesNoSchemaNoSiteAndNoOpenConnection() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(host.dataSource);
		String start = OpenConnections.now(jdbc);
		assertEquals(1, host.internal.deleteDepartment(host.dept, "t"));
		// Counts connections of this role that opened after start and are still open. A connection
		// the uninstall leaked would make this count at least 1.
		assertEquals(0, OpenConnections.since(jdbc, start));
		assertFalse(host.internal.schemaExists(host.dept));
		assertEquals(1, host.internal.uninstallAIV(host.dept, host.site, "t"));
		assertTrue(host.internal.getAllCLients("t").stream().noneMatch(d -> host.site.equals(d.get("base_url"))));
	}

	/**
	 * pairs alternate key, value. For example, user("u", "a", "1") gives {userName=u, a=1}. An odd
	 * count of pairs throws ArrayIndexOutOfBoundsException at pairs[i + 1].
	 */
	static Map<String, Object> user(String name, String... pairs) {
		Map<String, Object> user = new HashMap<>();
		user.put("userName", name);
		for (int i = 0; i < pairs.length; i += 2)
			user.put(pairs[i], pairs[i + 1]);
		return user;
	}
}
