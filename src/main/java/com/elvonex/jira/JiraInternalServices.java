/*
 * Runs JDBC statements and SQL scripts against an injected DataSource: it lists and deletes rows
 * of public.atlassian_host, checks whether a schema exists, and creates or drops a department's
 * objects from scripts in the repository's econfig folder, with the placeholder XXXXX replaced by
 * the department code. setDataSource must be called first, since every other method uses the
 * template or DataSource it sets.
 */
package com.elvonex.jira;

import com.aivhub.logs.AuditLoggerUtil;
import com.core.aiv.GetBean;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Service;

@Service
public class JiraInternalServices {


	NamedParameterJdbcTemplate namedjdbc ;
	String dnm = null;
	String vdnm = null;
	String dc = null;
	String vdc = null;

	DataSource ds;
	

	/**
	 * Builds the named-parameter template from the same DataSource kept in ds; both stay null
	 * until this is called.
	 */
	public void setDataSource(DataSource ds) {
		 this.ds = ds;
		namedjdbc = new NamedParameterJdbcTemplate(ds);

	}
	

	
	/**
	 * Returns every row as a column-to-value map, or null after logging a failure.
	 */
	public List<Map<String, Object>> getAllCLients(String traceid) {
		try {
			String query = "select * from public.atlassian_host";
			return namedjdbc.queryForList(query, new MapSqlParameterSource());

		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraInternalServices.class, e.getMessage(), traceid, dnm,
					e);

			return null;
		}
	}
	/**
	 * Returns the number of rows whose base_url equals url, or -1 after logging.
	 */
	public int uninstallAIV(String name,String url,String traceid) {
	
	try {

		String query = "delete from public.atlassian_host where base_url=:url";

		return namedjdbc.update(query, new MapSqlParameterSource("url",url));
	} catch (Exception e) {
		AuditLoggerUtil.log(7, 2, JiraInternalServices.class, e.getMessage(), traceid, dnm,
				e);
		return -1;
	}
}
	public Boolean schemaExists(String name) {
			try {
				String q = "SELECT schema_name FROM information_schema.schemata WHERE schema_name =:name";
				// queryForObject throws when no row matches, so a missing schema ends in the catch
				// and returns false.
				String schemaName = namedjdbc.queryForObject(q,new MapSqlParameterSource("name",name), String.class);
				if (schemaName.equalsIgnoreCase(name))
					return true;
				else
					return false;
			} catch (Exception e) {
				return false;
			}

		}
	
	
	/**
	 * Runs the delete script twice: first against ds, then, read again, against the department's
	 * own bean Jira_ plus deptCode. Returns 1, -3 when the file is absent before the second run,
	 * or -1 after logging.
	 */
	public int deleteDepartment(String deptCode,String traceid) {
		try {
				String fileName = "ai_delete_postgresql_general.sql";

			String content;
			try (InputStream inputStream = Files.newInputStream(Paths.get(GetBean.REPOSITORYLOCATION_PATH+"/econfig/"+fileName))) {

			content = IOUtils.toString(inputStream);
			}
			// replaceAll treats deptCode as a regex replacement, so a $ or backslash in it is
			// interpreted rather than copied.
			content=content.replaceAll("XXXXX", deptCode);
			
			Resource resource = new ByteArrayResource(content.getBytes());
			ResourceDatabasePopulator databasePopulator = new ResourceDatabasePopulator(resource);
			// Statements in the script are split on //@ instead of semicolons.
			databasePopulator.setSeparator("//@");

			databasePopulator.execute(ds);
			fileName = GetBean.REPOSITORYLOCATION_PATH+"/econfig//ai_delete_postgresql_general.sql";

			if (!Paths.get(fileName).toFile().exists())
				return -3;
			content = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);

			 content=content.replaceAll("XXXXX", deptCode);
			
			 resource = new ByteArrayResource(content.getBytes());

			databasePopulator = new ResourceDatabasePopulator(resource);
			databasePopulator.setSeparator("//@");
		
			databasePopulator.execute((DataSource)GetBean.context.getBean("Jira_" + deptCode));

			
			return 1;
		
		
		}
		catch(Exception e){
			AuditLoggerUtil.log(7, 2, JiraInternalServices.class, e.getMessage(), traceid, deptCode,
					e);
			return -1;
		}
		
	}
	/**
	 * Runs the create script with XXXXX replaced by deptCode, against ds only; returns 1, or -1
	 * after logging.
	 */
	public int insertDepartment(String deptCode,String userNameIN,String traceid) {
			try {
				String fileName = "ai_postgresqlK_general.sql";

				String content;
				try (InputStream inputStream = Files.newInputStream(Paths.get(GetBean.REPOSITORYLOCATION_PATH+"/econfig/"+fileName))) {

				content = IOUtils.toString(inputStream);
				}
				content=content.replaceAll("XXXXX", deptCode);
				
				Resource resource = new ByteArrayResource(content.getBytes());
				ResourceDatabasePopulator databasePopulator = new ResourceDatabasePopulator(resource);
				databasePopulator.setSeparator("//@");

				databasePopulator.execute(ds);
		
				return 1;
			
			}
			catch(Exception e){
				AuditLoggerUtil.log(7, 2, JiraInternalServices.class, e.getMessage(), traceid, deptCode,
						e);
				return -1;
			}
		
			
	}
}
