/*
 * Checks the CREATE, INSERT and upsert statements and the column-to-JSON mappings that SchemaJira
 * builds. The checks match exact text, including newlines and two-space indents, so any change in
 * how SchemaJira formats its statements breaks these assertions.
 */
package com.elvonex.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ExampleHost;

/** The statements and column mappings SchemaJira builds from repository/econfig/schemas. */
class SchemaJiraTest {

	static SchemaJira schema;

	@BeforeAll
	static void start() throws Exception {
		// Called only for its effect on the shared setup before SchemaJira reads its files; the
		// returned host is not kept.
		ExampleHost.start();
		schema = new SchemaJira(null);
	}

	@Test
	void createStatementsFollowTheTypesPrimaryKeyAndNullableTypes() {
		String issues = schema.createQueries.get("issues");
		// The primary-key column comes first and carries PRIMARY KEY inline; the last column ends
		// with ");" and has no trailing comma.
		assertTrue(issues.startsWith("CREATE TABLE IF NOT EXISTS issues (\n  id VARCHAR(255) PRIMARY KEY,\n"));
		assertTrue(issues.contains("  description VARCHAR(255) DEFAULT NULL,\n"));
		assertTrue(issues.endsWith("  storypoints FLOAT);"));
		String fields = schema.createQueries.get("fields");
		assertTrue(fields.contains("  custom BOOLEAN NULL,\n  schema TEXT NULL);"));
		assertTrue(schema.createQueries.get("issue_worklogs").contains("  timeSpentSeconds INTEGER"));
		assertEquals("INSERT INTO status(id,name,description,statusCategory) Values(?,?,?,? );",
				schema.getInsertQueries().get("status"));
	}

	@Test
	void columnsMapToLocationsAndCustomFieldNames() {
		// A custom field maps as "name::location", while a plain column maps as a comma-separated
		// path, as in "fields,status,name".
		assertEquals("Story Points::fields", schema.getTableFields().get("issues").get("storypoints"));
		assertEquals("fields,status,name", schema.getTableFields().get("issues").get("status"));
		assertEquals("paramvalue", schema.getTableFields().get("issue_watchers").get("issueid"));
		// A column with no mapping gives null.
		assertNull(schema.getTableFields().get("issues").get("key"));
	}

	@Test
	void upsertsAreBuiltOnlyForTablesWithAPrimaryKeyAndKeepTheNewerUpdated() {
		String issues = schema.getMergeQueries().get("issues");
		assertTrue(issues.startsWith("INSERT INTO issues (id, key, summary, description, status, projectid, created,"
				+ " updated, storypoints) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (id) DO UPDATE SET key = EXCLUDED.key,"));
		// The updated column is the only one guarded: a stored value later than the incoming one
		// is kept.
		assertTrue(issues.contains(
				"updated = CASE WHEN issues.updated < EXCLUDED.updated THEN EXCLUDED.updated ELSE issues.updated END"));
		// The conflict key column is left out of the SET list.
		assertFalse(issues.contains("id = EXCLUDED.id"));
		// No upsert exists for custom_field_value, since it has no primary key.
		assertFalse(schema.getMergeQueries().containsKey("custom_field_value"));
	}
}
