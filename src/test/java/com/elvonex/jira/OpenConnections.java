package com.elvonex.jira;

import org.springframework.jdbc.core.JdbcTemplate;

/** The database connections of the test's role opened after a moment and still open. */
final class OpenConnections {

	static String now(JdbcTemplate jdbc) {
		return jdbc.queryForObject("select clock_timestamp()::text", String.class);
	}

	/** Counts them after a short wait, in which the ones just closed end. */
	static int since(JdbcTemplate jdbc, String start) throws InterruptedException {
		Thread.sleep(300);
		return jdbc.queryForObject("select count(*) from pg_stat_activity where usename = current_user"
				+ " and pid <> pg_backend_pid() and backend_start > ?::timestamptz", Integer.class, start);
	}
}
