/*
 * Signs accounts in through the example host and checks the session map, the user record written
 * to the department's users table, the roles taken from Jira groups, and the lookup methods of the
 * authentication object. Each test reinstalls the department, so the first sign-in of an account
 * always creates its row. The plug-in's answers are compared with rows read directly by JDBC.
 */
package com.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.ExampleHost;

/** Sign-in, users and roles, through the example host's context and the Jira stand-in. */
class SignInJobsTest {

	/**
	 * The three account ids the example host's Jira knows: an administrator, a member, and an
	 * account whose email is not returned.
	 */
	static final String ADMIN = "5b10a2844c20165700ede21g";
	static final String MEMBER = "5b10ac8d82e05b22cc7d4ef5";
	static final String NO_EMAIL = "5b109f2e9729b51b54dc274d";
	static ExampleHost host;

	@BeforeAll
	static void start() throws Exception {
		host = ExampleHost.start();
	}

	@BeforeEach
	void installAnew() {
		host.storeSite();
		// The result is not checked; only the fresh install must give 1.
		host.internal.deleteDepartment(host.dept, "t");
		assertEquals(1, host.internal.insertDepartment(host.dept, "admin", "t"));
	}

	/**
	 * Reads the row directly, so the checks do not depend on the plug-in's own lookups;
	 * queryForMap throws when the row is missing.
	 */
	Map<String, Object> stored(String accountId) {
		return new JdbcTemplate(host.dataSource)
				.queryForMap("select * from " + host.dept + ".users where \"userName\"=?", accountId);
	}

	@Test
	void anAdminSignsInWithAdminOptionsAndGroupsAsRoles() {
		Map<String, Object> session = host.signIn(ADMIN);
		assertEquals(ADMIN, session.get("userName"));
		assertEquals(host.dept, session.get("deptCode"));
		Map<String, Object> user = host.auth.getAuthAfterTimeUser(ADMIN, host.dept, "t");
		// The account's Jira groups become roles, joined by commas with no spaces.
		assertEquals("jira-administrators,jira-software-users", user.get("roles"));
		assertEquals("Ada Admin", user.get("firstName"));
		assertEquals(ADMIN, user.get("owner"));
		assertEquals("1", stored(ADMIN).get("adminOption"));
		assertEquals("ada@example.com", stored(ADMIN).get("email"));
		// These getters reflect the most recent sign-in.
		assertEquals(ADMIN, host.auth.getUserName());
		assertEquals(host.site, host.auth.getBaseUrl());
		assertEquals(host.dept, host.auth.getDepartmentName());
	}

	@Test
	void aMemberSignsInWithDemoOptionsAndASecondSignInReadsTheStoredRecord() {
		host.signIn(MEMBER);
		Map<String, Object> user = host.auth.getAuthAfterTimeUser(MEMBER, host.dept, "t");
		assertEquals("jira-software-users", user.get("roles"));
		assertEquals("0", user.get("adminOption"));
		assertEquals("0", stored(MEMBER).get("adminOption"));
		new JdbcTemplate(host.dataSource).update("update " + host.dept
				+ ".users set \"firstName\"='Stored', \"theme\"='dark' where \"userName\"=?", MEMBER);
		user = host.auth.getAuthAfterTimeUser(MEMBER, host.dept, "t");
		assertEquals("Stored", user.get("firstName"));
		assertEquals("dark", user.get("theme"));
	}

	@Test
	void usersAreListedAndLookedUp() {
		host.signIn(MEMBER);
		List<Map<String, Object>> users = host.auth.getAllUsers(host.dept,
				Map.of("deptCode", host.dept, "userName", MEMBER));
		// The userName in the filter limits the list to the member, so exactly one row comes back.
		assertEquals(1, users.size());
		assertEquals("Ben Baker", users.get(0).get("firstName"));
		assertEquals("ben@example.com", host.auth.getUserByName(MEMBER, host.dept, Map.of()).get("email"));
		assertTrue(host.auth.isUserExists(MEMBER, host.dept));
	}

	@Test
	void rolesAreTheJiraGroupsAndTheDefaultRole() {
		host.signIn(ADMIN);
		List<Map<String, Object>> groups = host.auth.getAllRoles(host.dept, Map.of("userName", ADMIN));
		assertEquals("jira-administrators", groups.get(0).get("name"));
		assertEquals(2, groups.size());
		assertEquals(List.of("jira-administrators"), host.auth.getJiraRoles());
		// The roles of a user hold the "Default" role rather than the Jira groups.
		assertEquals("Default", host.auth.selectRolesOfUser(ADMIN, host.dept).get(0).get("name"));
		assertEquals("Default", host.auth.getRoleByName("Default", host.dept, Map.of()).get("name"));
	}

	@Test
	void anUnknownAccountIsNotSignedIn() {
		assertNull(host.signIn("no-such-account"));
		assertNull(host.auth.getAuthAfterTimeUser("no-such-account", host.dept, "t"));
		assertFalse(host.auth.isUserExists("no-such-account", host.dept));
	}

	@Test
	void aUserWithoutEmailSignsInWithNone() {
		host.signIn(NO_EMAIL);
		Map<String, Object> user = host.auth.getAuthAfterTimeUser(NO_EMAIL, host.dept, "t");
		assertEquals("Cy Hidden", user.get("firstName"));
		// The email key is absent from the map, not mapped to null, and the stored column is null.
		assertFalse(user.containsKey("email"));
		assertNull(stored(NO_EMAIL).get("email"));
	}
}
