/*
 * Reads and deletes rows of the atlassian_host table and checks whether a database schema exists,
 * all through a NamedParameterJdbcTemplate built over the DataSource passed to the constructor.
 * The department code and trace id stored there are handed to AuditLoggerUtil when a query throws.
 * Failures never propagate: the list read returns null, the delete returns -1 and the schema check
 * returns false.
 */
package com.services;

import com.aivhub.logs.AuditLoggerUtil;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class JiraServices {
	
	NamedParameterJdbcTemplate namedjdbc;
	String dnm = null;
	String vdnm = null;

	String dc = null;
	String vdc = null;
	
	DataSource ds;
	String deptCode;
		String traceid =null;

	public JiraServices(DataSource ds, String deptCode, String traceid) {
		this.ds = ds;
		this.namedjdbc = new NamedParameterJdbcTemplate(ds);
		this.deptCode = deptCode;
		this.traceid = traceid;
	}
	
	public List<Map<String, Object>> getAllCLients(){
		try {
			String query = "select * from public.atlassian_host";
			
			// One map per row, keyed by column name; an empty table gives an empty list, not null.
			return namedjdbc.queryForList(query, new MapSqlParameterSource());
		}catch(Exception e) {
			AuditLoggerUtil.log(7, 2, JiraServices.class, e.getMessage(),
					traceid, this.deptCode, e);
		}
		return null;
	}
	
	
	public int uninstallAIV(String name, String url) {
		try {
			String query = "delete from public.atlassian_host where base_url=:url";
			// Rows are matched on base_url; the result is the number removed, so 0 means no host
			// had that URL.
			return namedjdbc.update(query, new MapSqlParameterSource("url", url));
		}catch(Exception e) {
			AuditLoggerUtil.log(7, 2, JiraServices.class, e.getMessage(),
					traceid, this.deptCode, e);
		}
		return -1;
	}
	
	public  Boolean schemaExists(String name) {
		try {
		String q = "SELECT schema_name FROM information_schema.schemata WHERE schema_name =:name";
				// queryForObject throws when no schema matches, so a missing schema reaches the
				// empty catch and ends as false.
				String schemaName=namedjdbc.queryForObject(q, new MapSqlParameterSource("name",name),String.class);
				// Compared ignoring case, so a returned name differing only in case still counts
				// as existing.
				if(schemaName.equalsIgnoreCase(name)) {
					return true;
				}
		}catch(Exception e) {
		}
		
		    return false;
		}
}
