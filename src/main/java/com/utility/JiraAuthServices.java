/*
 * Keeps the local user records of a department in that department's users table, one row per
 * userName. Reads go through isUserExist and getUserByName; CreateUser writes every one of the 37
 * COLUMNS, and the three update methods pass a column list to update, which writes only the listed
 * columns that the given map holds. Schema names are joined into the SQL text, while values go in
 * as named parameters turned into strings. No method throws: each failure is logged with traceid
 * and gives false, null or -1.
 */
package com.utility;

import com.aivhub.logs.AuditLoggerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Reads and writes the local user records in the department's users table, whose columns are
 * named as the keys of the user map that JiraCommonUtils builds.
 */
public class JiraAuthServices {

	/**
	 * Gives both the column order of the insert and the widest set updateUser may write. A map key
	 * outside this list is never written by any method here.
	 */
	static final List<String> COLUMNS = Arrays.asList("userName", "firstName", "lastName", "email", "backupUserId",
			"backupFor", "department", "deptCode", "homeFolder", "landing_page", "managerUserId", "default_dashboard",
			"locale", "timezone", "theme", "notification", "showname", "showimage", "status", "userType",
			"pwdChngFlag", "adhocOption", "adminOption", "alertsOption", "annotationOption", "dashboardOption",
			"datasetOption", "mappingOption", "mergeReportOption", "messageOption", "notificationOption",
			"parameterOption", "quickRunOption", "reportOption", "requestOption", "resourceOption",
			"scheduleOption");

	/**
	 * Built once from the constructor's DataSource and shared by every query of this instance.
	 */
	NamedParameterJdbcTemplate namedjdbc;
	/**
	 * The schema that isUserExist, updateUserProfile and updateUserPersonalizeInfo use. The other
	 * methods take their schema as an argument and ignore this field.
	 */
	String deptCode;
	String traceid = null;

	public JiraAuthServices(DataSource ds, String deptCode, String traceid) {
		this.namedjdbc = new NamedParameterJdbcTemplate(ds);
		this.deptCode = deptCode;
		this.traceid = traceid;
	}

	public boolean isUserExist(String name) {
		try {
			// count(*) always returns one row, so queryForObject does not fail when no user
			// matches; 0 rows gives false.
			String query = "select count(*) from " + deptCode + ".users where \"userName\"=:userName";
			return namedjdbc.queryForObject(query, new MapSqlParameterSource("userName", name), Integer.class) > 0;
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, JiraAuthServices.class, e.getMessage(), traceid, deptCode, e);
		}
		return false;
	}

	/**
	 * Spring's queryForMap throws when no row matches, and also when more than one does. The catch
	 * logs that case and returns null, so an unknown user gives null, as it does for a failing
	 * query.
	 */
	public Map<String, Object> getUserByName(String userName, String dnm) {
		try {
			String query = "select * from " + dnm + ".users where \"userName\"=:userName";
			return namedjdbc.queryForMap(query, new MapSqlParameterSource("userName", userName));
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, JiraAuthServices.class, e.getMessage(), traceid, dnm, e);
		}
		return null;
	}

	public int CreateUser(Map<String, Object> data, String deptCode) {
		try {
			// Any column that data does not hold is bound as null. For example, {userName=u,
			// email=e} inserts u and e and leaves the other 35 columns null.
			String query = "insert into " + deptCode + ".users ("
					+ COLUMNS.stream().map(c -> "\"" + c + "\"").collect(Collectors.joining(",")) + ") values ("
					+ COLUMNS.stream().map(c -> ":" + c).collect(Collectors.joining(",")) + ")";
			return namedjdbc.update(query, params(data, COLUMNS));
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, JiraAuthServices.class, e.getMessage(), traceid, deptCode, e);
		}
		return -1;
	}

	public int updateUser(Map<String, Object> data, String deptCode) {
		return update(data, deptCode, COLUMNS);
	}

	public int updateUserProfile(Map<String, Object> data) {
		return update(data, deptCode, Arrays.asList("firstName", "lastName", "email"));
	}

	public int updateUserPersonalizeInfo(Map<String, Object> data) {
		return update(data, deptCode, Arrays.asList("locale", "timezone", "theme", "landing_page",
				"default_dashboard", "notification", "showname", "showimage"));
	}

	/**
	 * Sets those of the given columns that data holds, on the row of data's userName.
	 */
	private int update(Map<String, Object> data, String deptCode, List<String> columns) {
		try {
			// containsKey, not a null check, decides which columns are written, so a key mapped to
			// null clears its column. userName is only the row key here and is never set.
			List<String> given = columns.stream().filter(c -> !c.equals("userName") && data.containsKey(c))
					.collect(Collectors.toList());
			// Returns 0 without touching the database when no listed column is present. For
			// example, updateUserProfile with only {userName=u, locale=fr} gives 0.
			if (given.isEmpty())
				return 0;
			String query = "update " + deptCode + ".users set "
					+ given.stream().map(c -> "\"" + c + "\"=:" + c).collect(Collectors.joining(","))
					+ " where \"userName\"=:userName";
			// The result is the number of rows updated, so an unknown userName gives 0, not -1.
			return namedjdbc.update(query, params(data, given).addValue("userName", data.get("userName")));
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, JiraAuthServices.class, e.getMessage(), traceid, deptCode, e);
		}
		return -1;
	}

	private MapSqlParameterSource params(Map<String, Object> data, List<String> columns) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		for (String c : columns)
			params.addValue(c, data.get(c) == null ? null : data.get(c).toString());
		return params;
	}
}
