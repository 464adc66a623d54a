/*
 * Looks up Jira users and their groups through Jira REST API v3 and turns them into this
 * application's user records. Each lookup takes one of two paths. Given an account id, it uses a
 * JAX-RS client carrying the OAuth2 filter bean set to that account. Otherwise it uses the
 * Atlassian Connect host user from the Spring Security context. checkUser fetches the profile,
 * decides admin status from stored roles, fills defaults and creates or merges the stored user.
 * userProperty then builds an AuthProperty from such a map, with roles from getAllJiraRoles.
 * Failures are logged through AuditLoggerUtil and reported as null.
 */
package com.elvonex.services;

import com.elvonex.jira.JiraUtility;
import com.aivhub.logs.AuditLoggerUtil;
import com.aivhub.security.AuthProperty;
import com.aivhub.security.User;
import com.atlassian.connect.spring.AtlassianHostUser;
import com.core.aiv.GetBean;
import com.core.aiv.OAuth2ClientRequestFilter;
import com.utility.JiraAuthImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class JiraCommonUtils {

	/**
	 * Builds a session property set from a user map such as checkUser returns. Keys read without a
	 * containsKey check (userName, adhocOption, timezone and others) must be present and non-null,
	 * or toString() throws NullPointerException.
	 */
	public AuthProperty userProperty(Map<String, Object> body, String department,String traceid) throws JSONException {
		AuthProperty authProperty = new AuthProperty();
		authProperty.setToken(UUID.randomUUID().toString());
		// Limits and timeout are fixed strings here, not read from body.
		authProperty.setDataLimit("500");
		// The base URL comes from JiraConfig by department, and userName is passed as the account
		// id, so the OAuth2 path is taken. A null result from a failed lookup would make
		// ja.length() throw.
		JSONArray ja = getAllJiraRoles(body.get("userName").toString(),JiraConfig.atlassian_url.get(department),department,traceid);
		String roles = null;
		// Joins group names with commas and no trailing comma: groups A, B, C give "A," then
		// "A,B," then "A,B,C". One group gives "A", and none leaves roles null.
		for (int i = 0; i < ja.length(); i++) {
			roles = roles == null
					? ((ja.length() - 1) == i)
							? ((roles != null) ? roles + ja.getJSONObject(i).getString("name")
									: ja.getJSONObject(i).getString("name"))
							: ja.getJSONObject(i).getString("name") + ","
					: ((ja.length() - 1) == i) ? roles + ja.getJSONObject(i).getString("name")
							: roles + ja.getJSONObject(i).getString("name") + ",";
		}
		authProperty.setRoles(roles);

		authProperty.setHelp_baseurl("");

		authProperty.setRecordLimit("500");
		authProperty.setSessionTimeout("20");
		authProperty.setDateFormat("");
		// user
		User user = new User();
		user.setAdhocOption(body.get("adhocOption").toString());
		user.setAdminOption(body.get("adminOption").toString());
		user.setAlertsOption(body.get("alertsOption").toString());
		user.setBackupUserId(body.get("backupUserId").toString());
		user.setAnnotationOption(body.get("annotationOption").toString());
		user.setBackupFor(
				body.containsKey("backupFor") && body.get("backupFor") != null ? body.get("backupFor").toString()
						: null);
		user.setDashboardOption(body.get("dashboardOption").toString());
		user.setDatasetOption(body.get("datasetOption").toString());
		user.setDefault_dashboard(body.containsKey("default_dashboard") && body.get("default_dashboard") != null
				? body.get("default_dashboard").toString()
				: null);
		user.setDepartment(department);
		user.setEmail(body.containsKey("email") && body.get("email") != null ? body.get("email").toString() : null);
		user.setFirstName(
				body.containsKey("firstName") && body.get("firstName") != null ? body.get("firstName").toString()
						: null);
		user.setHomeFolder(
				body.containsKey("homeFolder") && body.get("homeFolder") != null ? body.get("homeFolder").toString()
						: null);
		user.setLanding_page(
				body.containsKey("landing_page") && body.get("landing_page") != null ? body.get("landing_page").toString()
						: null);
		user.setLastName(body.containsKey("lastName") && body.get("lastName") != null ? body.get("lastName").toString()
				: null);
		// Optional keys fall back to null, except locale "en", managerUserId "0", theme "theme"
		// and userType "INT".
		user.setLocale(body.containsKey("locale") && body.get("locale") != null ? body.get("locale").toString() : "en");
		user.setManagerUserId(
				body.containsKey("managerUserId") && body.get("managerUserId") != null ? body.get("managerUserId").toString()
						: "0");
		user.setMappingOption(body.get("mappingOption").toString());
		user.setMergeReportOption(body.get("mergeReportOption").toString());
		user.setMessageOption(body.get("messageOption").toString());
		user.setNotification(body.get("notification").toString());
		user.setNotificationOption(body.get("notificationOption").toString());
		user.setParameterOption(body.get("parameterOption").toString());
		user.setQuickRunOption(body.get("quickRunOption").toString());
		user.setReportOption(body.get("reportOption").toString());
		user.setRequestOption(body.get("requestOption").toString());
		user.setResourceOption(body.get("resourceOption").toString());
		user.setScheduleOption(body.get("scheduleOption").toString());
		user.setShowimage(body.get("showimage").toString());
		user.setShowname(body.get("showname").toString());
		user.setStatus(body.get("status").toString());
		user.setTheme(body.containsKey("theme") && body.get("theme") != null ? body.get("theme").toString() : "theme");
		user.setTimezone(body.get("timezone").toString());
		user.setUserName(body.containsKey("userName") ? body.get("userName").toString() : null);
		user.setUserType(body.containsKey("userType") && body.get("userType") != null ? body.get("userType").toString()
				: "INT");
		authProperty.setExt("false");
		authProperty.setUser(user);
		return authProperty;
	}

	/**
	 * Each byte is written with %x, unsigned and without zero padding, e.g. {0x0A, (byte)0xFF}
	 * gives "aff".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(String.format("%x", bytes[i]));
		}
		return hex.toString();
	}

	/**
	 * With an account id, the request is made as that user through a new OAuth2 filter bean
	 * against url. Otherwise the Connect host user from the security context is used. Returns null
	 * when not authenticated or on any error, which is logged.
	 */
	public JSONArray getAllJiraRoles(String id,String url,String deptCode,String traceid) {
		JSONArray jsonArray=null;
		try {
			String entity = null;
			if (id != null) {
				// The filter bean is fetched by name and given the account id before it is
				// registered, so the request is sent as that user.
				OAuth2ClientRequestFilter oAuth2ClientRequestFilter=(OAuth2ClientRequestFilter)GetBean.context.getBean("oAuth2ClientRequestFilter");
				oAuth2ClientRequestFilter.setUserAccountId(id);
		    	Client client= ClientBuilder.newClient();
		    	try {
		    	client.register(oAuth2ClientRequestFilter);
		    	// GET {url}/rest/api/3/user/groups?accountId={id}, read as a raw string.
		    	entity = client.target(url)
						.path("/rest/api/3/user/groups")
						.queryParam("accountId", id)
						.request(MediaType.APPLICATION_JSON_TYPE).get(String.class);
		    	} finally {
		    	// The client is closed in finally, so it is released even when the request throws.
		    	client.close();
		    	}
			} else {
				// If no Authentication is present, isAuthenticated() throws NullPointerException,
				// which the catch logs before null is returned.
				Authentication auth = SecurityContextHolder.getContext().getAuthentication();
				// no authenticated user, so no groups to look up
				if (!auth.isAuthenticated()) {
					return null;
				}
				// The principal must be an AtlassianHostUser; any other type raises
				// ClassCastException, which is logged and gives null.
				AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal();
				entity = new JiraUtility().getAtlassianHostRestClients().authenticatedAs(hostUser).getForObject(
						"/rest/api/3/user/groups?accountId=" + hostUser.getUserAccountId().get(), String.class);
			}
			// The body must be a JSON array; otherwise the parse error is logged and null is
			// returned.
			jsonArray = new JSONArray(entity);
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2,getClass().getName(),e.getMessage(),traceid,deptCode, e);
		}
		return jsonArray;
	}

	/**
	 * Unlike getAllJiraRoles, this checks authentication before either path. The OAuth2 path calls
	 * /myself, while the host path calls /user?accountId=.
	 */
	public Map<String, Object> getAuthTimeUser(String userId,String department,String url,String traceid) {
		Map<String, Object> userDetails =null;
		try {
			String entity = null;
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
	
			if (!auth.isAuthenticated()) {

				return null;
			}
			if (userId != null) {
				OAuth2ClientRequestFilter oAuth2ClientRequestFilter=(OAuth2ClientRequestFilter)GetBean.context.getBean("oAuth2ClientRequestFilter");
				oAuth2ClientRequestFilter.setUserAccountId(userId);
		    	Client client= ClientBuilder.newClient();
		    	try {
		    	client.register(oAuth2ClientRequestFilter);
		    	entity = client.target(url)
		    						.path("/rest/api/3/myself")
		    						.request(MediaType.APPLICATION_JSON_TYPE).get(String.class);
		    	} finally {
		    	client.close();
		    	}
			} else {
				AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal();

				entity = new JiraUtility().getAtlassianHostRestClients().authenticatedAs(hostUser).getForObject(
					"/rest/api/3/user?accountId=" + hostUser.getUserAccountId().get(), String.class);
				// Takes the id from the host user so the returned userName is filled in.
				if(userId==null)
					userId=hostUser.getUserAccountId().get();
			}
			// Parsing makes a non-object response fail, which is logged and gives null. The
			// returned map holds only department, deptCode and userName.
			JSONObject userJson = new JSONObject(entity);
			 userDetails = new HashMap<>();
			userDetails.put("department", department);
			userDetails.put("deptCode", department);
			userDetails.put("userName", userId);
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2,getClass().getName(),e.getMessage(),traceid,department, e);
		}
		return userDetails;

	}

	/**
	 * Same fetch as getAuthTimeUser, then builds a full user record and stores it if new. It
	 * returns null on any failure, including a failed save.
	 */
	public Map<String, Object> checkUser(String userId,String department,String url,String traceid) {
		Map<String, Object> userDetails =null;
		try {
			String entity = null;
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (!auth.isAuthenticated()) {
				return null;
			}
	
			if (userId != null) {
				OAuth2ClientRequestFilter oAuth2ClientRequestFilter=(OAuth2ClientRequestFilter)GetBean.context.getBean("oAuth2ClientRequestFilter");
				oAuth2ClientRequestFilter.setUserAccountId(userId);
		    	Client client= ClientBuilder.newClient();
		    	try {
		    	client.register(oAuth2ClientRequestFilter);
		    	entity = client.target(url)
		    						.path("/rest/api/3/myself")
		    						.request(MediaType.APPLICATION_JSON_TYPE).get(String.class);
		    	} finally {
		    	client.close();
		    	}
			} else {
				AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal();

				entity = new JiraUtility().getAtlassianHostRestClients().authenticatedAs(hostUser).getForObject(
					"/rest/api/3/user?accountId=" + hostUser.getUserAccountId().get(), String.class);
				if(userId==null)
					userId=hostUser.getUserAccountId().get();
			}
			JSONObject userJson = new JSONObject(entity);

			userDetails = new HashMap<>();
			
			Map<String, Object> data=new HashMap<>();
			data.put("userName", userId);
			JiraAuthImpl jiraAuthDao=new JiraAuthImpl();
			// The user counts as admin if any stored role name appears in the list from
			// getJiraRoles.
			List<Map<String, Object>> allRoles=jiraAuthDao.getAllRoles(department,data );
			List<String> items = jiraAuthDao.getJiraRoles();
			boolean isAdmin=false;
			for(int j=0;j<allRoles.size();j++) {
				if(items.contains(allRoles.get(j).get("name").toString())) {
					isAdmin=true;
					break;
				}
			}
			// Defaults come from user_default.properties. Keys starting admin_ apply to admins and
			// demo_ to everyone else, keyed by the text after the first underscore, so
			// "admin_report_option" gives the key "report".
			Properties defaults=PropertiesLoaderUtils.loadProperties(new FileUrlResource(GetBean.REPOSITORYLOCATION_PATH+"/econfig/user_default.properties"));
			Iterator<Object> iter=defaults.keySet().iterator();
			while(iter.hasNext()) {
				String propName=iter.next().toString();
				if(isAdmin && propName.startsWith("admin_")) {
					userDetails.put(propName.split("_")[1], defaults.get(propName));
					
				}else if(!isAdmin && propName.startsWith("demo_")) {
					userDetails.put(propName.split("_")[1], defaults.get(propName));
				}
				
			}
			// emailAddress is optional, but a missing displayName throws JSONException, which
			// gives null.
			String emailId=userJson.has("emailAddress")?userJson.getString("emailAddress"):null;
			// These puts come after the defaults, so any default with the same key (such as
			// status) is replaced.
			userDetails.put("firstName", userJson.getString("displayName"));
			userDetails.put("lastName", null);
			userDetails.put("userName", userId);
			userDetails.put("email", emailId);
			userDetails.put("backupUserId", "");
			userDetails.put("department", department);
			userDetails.put("deptCode", department);
			userDetails.put("homeFolder", "/"+userId);
			userDetails.put("landing_page", "Documents/Reports");
			userDetails.put("managerUserId", "");
			
			userDetails.put("default_dashboard", "");
			userDetails.put("landing_page", "Documents/Reports");
			userDetails.put("locale", "en");
			userDetails.put("timezone", "SYSTEM");
			userDetails.put("notification", "0");
			userDetails.put("showname", "1");
			userDetails.put("showimage", "1");
			userDetails.put("status", "Active");
			userDetails.put("userType", "INT");
			userDetails.put("userName", userId);
			
			// A new user is created from the built map; for an existing one, the stored record is
			// merged over it, so stored values win.
			if(!jiraAuthDao.isUserExists(userDetails.get("userName").toString(),department)) {
				jiraAuthDao.CreateEditUser(userDetails,department);
				
			}else {
				Map<String, Object> existinguser=jiraAuthDao.getUserByNameExisting(userDetails.get("userName").toString(),department);
				userDetails.putAll(existinguser);
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2,getClass().getName(),e.getMessage(),traceid,department, e);
			return null;
		}
		return userDetails;
	}
}
