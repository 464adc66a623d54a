package com.utility;

import com.elvonex.jira.JiraUtility;
import com.elvonex.services.JiraCommonUtils;
import com.elvonex.services.JiraConfig;
import com.aivhub.logs.AuditLoggerUtil;
import com.aivhub.security.AuthProperty;
import com.aivhub.security.IAuthentication;
import com.atlassian.connect.spring.AtlassianHostUser;
import com.core.aiv.GetBean;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.services.JiraServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class JiraAuthImpl implements IAuthentication {

	/**
	 * Looked up only when GetBean.context is set; the constructor repeats this lookup, and
	 * setApplicationContextAndDatasource or setSource can replace the value later.
	 */
	DataSource dataSource = GetBean.context !=null ? (DataSource) GetBean.context.getBean("dataSource1") : null;
	/**
	 * Set only by setSource; used in log calls and as the department for several service calls.
	 */
	String deptCode;
	String traceid;

	public JiraAuthImpl() {
		dataSource = GetBean.context !=null ? (DataSource) GetBean.context.getBean("dataSource1") : null;
	}

	@Override
	public void setApplicationContextAndDatasource(
			ApplicationContext context) {
		// Unlike the constructor there is no null check, so context must be non-null here.
		dataSource = (DataSource) context.getBean("dataSource1");
	}

	@Override
	public void setSource(DataSource dataSource, String deptCode, String traceid) {
		try {
			// Loads the class by name and calls its getBean("dataSource1") on a fresh instance; if
			// the class or method is missing, the catch logs under AUTHENTICATION.
			Class<?> implClass = Class.forName("com.aiv.b.Bx");
			Class<?>[] //Argument Types
			argumentTypes = new Class<?>[] { String.class };
			Method method = implClass.getDeclaredMethod("getBean", argumentTypes);
			// A non-null argument is replaced by the reflectively obtained bean; a null argument
			// leaves the field null.
			this.dataSource = dataSource!=null ? (DataSource) method.invoke(implClass.getDeclaredConstructor().newInstance(), "dataSource1") : dataSource;
			// Assigned after the reflective call, so when that call throws these fields keep their
			// previous values.
			this.deptCode=deptCode;
			this.traceid = traceid;
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraAuthImpl.class, e.getMessage(), "AUTHENTICATION",
					deptCode, e);
		}

	}
	public List<Map<String, Object>> getAllUsers(String dept, Map<String, Object> data) {

		try {
			
			// data must contain deptCode, or toString throws and null is returned; userName is
			// optional. The URL is null unless that department was registered earlier.
			Map<String, Object> user = new JiraCommonUtils().checkUser(data.containsKey("userName") ? data.get("userName").toString():null, 
					data.get("deptCode").toString(), JiraConfig.atlassian_url.get(data.get("deptCode").toString()), traceid);
			List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
			// Always a one-element list holding whatever checkUser returned.
			users.add(user);
			return users;
			
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, this.getClass().getName(), e.getMessage(),
					traceid, deptCode, e);
		}

		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Map<String, Object>> getAllRoles(String dept, Map<String, Object> data) {

		try {
			// The roles result is turned to text and parsed by Jackson as a JSON array into a list
			// of maps. The URL is looked up by the dept argument, while the department passed
			// along is the deptCode field from setSource.
			return new ObjectMapper()
					.readValue(new JiraCommonUtils().getAllJiraRoles(data.containsKey("userName") ? data.get("userName").toString() : null, JiraConfig.atlassian_url.get(dept), deptCode, traceid)
							.toString(), List.class);
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, this.getClass().getName(), e.getMessage(),
					traceid, deptCode, e);
		}

		return null;
	}
	
	public List<Map<String, Object>> getAllDepartments(String deptCode,Map<String, Object> data) {
    	try {
    		// Obtains the data source by reflection under the bean name "dataSource", unlike the
    		// "dataSource1" used elsewhere in this class.
    		Class<?> implClass = Class.forName("com.aiv.core.aiv.ExternalAppMethod");
			Class<?>[] //Argument Types
			argumentTypes = new Class<?>[] { String.class };
			Method method = implClass.getDeclaredMethod("getBean", argumentTypes);
			DataSource ds = (DataSource) method.invoke(implClass.getDeclaredConstructor().newInstance(), "dataSource");
					 // Every atlassian_host row, or null when the query fails.
					 return new JiraServices(ds,deptCode,traceid).getAllCLients();
    	}
    	catch(Exception e) {
    		AuditLoggerUtil.log(2,2, this.getClass().getName(), e.getMessage(), traceid,deptCode,e);
    	}
        return null;
    }

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> authenticate(Map<String, Object> map) {

		try {

			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// The principal must be an AtlassianHostUser. Otherwise the cast throws, the catch
			// logs it, and null is returned.
			AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal();
			String baseUrl = hostUser.getHost().getBaseUrl();
			// department code is the host name with dots replaced by underscores
			String department = baseUrl.split("https://")[1].replaceAll("\\.", "_");
			// Overwritten on every authentication, so later lookups for this department resolve to
			// the latest base URL.
			JiraConfig.atlassian_url.put(department, baseUrl);
			Map<String, Object> user = new JiraCommonUtils().getAuthTimeUser(null,department, JiraConfig.atlassian_url.get(department), traceid);

			// A null user from getAuthTimeUser also ends as a null result.
			if (user != null)
				return user;
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, this.getClass().getName(), e.getMessage(), traceid, deptCode, e);
		}

		return null;
	}

	@Override
	public Map<String, Object> embedAuthenticate(HttpServletRequest req, HttpServletResponse res,
			Map<String, Object> data) {
		// Returns an empty immutable map, so callers cannot add to it.
		return Map.of();
	}

	@Override
	public boolean isAuthorize(Map<String, Object> headers) {
		return false;
	}

	@Override
	public int changePassword(Map<String, Object> user, String deptCode, String traceid) {
		return 0;
	}

	@Override
	public List<Map<String, Object>> selectUsersOfRole(String owner, String role) {
		return new ArrayList<>();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Map<String, Object>> selectRolesOfUser(String userName, String deptCode) {
		try {
			// Re-read from econfig/role_default.properties under GetBean.REPOSITORYLOCATION_PATH
			// on each call; a missing file throws, is logged, and null is returned.
			Properties props = PropertiesLoaderUtils.loadProperties(
					new FileUrlResource(GetBean.REPOSITORYLOCATION_PATH + "/econfig/role_default.properties"));
			Map<String, Object> defaults = new HashMap<>();
			// Copies each property into a Map<String, Object> so the role can be returned in the
			// interface's map form.
			Iterator iter = props.keySet().iterator();
			while (iter.hasNext()) {
				String propName = iter.next().toString();
				defaults.put(propName, props.get(propName));
			}
			List<Map<String, Object>> roles = new ArrayList<>();
			// The same single default role is returned whatever userName and deptCode are.
			roles.add(defaults);

			return roles;
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, this.getClass().getName(), e.getMessage(),
					traceid, this.deptCode, e);
		}
		return null;
	}

	@Override
	public boolean isRoleExists(String roleName, String deptCode) {
		return true;
	}

	@Override
	public boolean isUserExists(String name, String deptCode) {
		// Uses the held data source with the deptCode argument, not the deptCode field.
		JiraAuthServices service = new JiraAuthServices(dataSource, deptCode, traceid);
		return service.isUserExist(name);
	}

	@Override
	public Map<String, Object> getUserByName(String userName, String dept, Map<String, Object> data) {

		// Not wrapped in try, so any exception from checkUser reaches the caller.
		return new JiraCommonUtils().checkUser(userName, dept, JiraConfig.atlassian_url.get(dept), traceid);
	}

	@Override
	public Map<String, Object> getUserByNameExisting(String userName, String dept) {
		
		JiraAuthServices service = new JiraAuthServices(dataSource, dept, traceid);
		return service.getUserByName(userName, dept);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map<String, Object> getRoleByName(String roleName, String dept, Map<String, Object> data) {
		try {
			// Same file and copy as selectRolesOfUser; the one default map is returned for any
			// roleName.
			Properties props = PropertiesLoaderUtils.loadProperties(
					new FileUrlResource(GetBean.REPOSITORYLOCATION_PATH + "/econfig/role_default.properties"));
			Map<String, Object> defaults = new HashMap<>();
			Iterator iter = props.keySet().iterator();
			while (iter.hasNext()) {
				String propName = iter.next().toString();
				defaults.put(propName, props.get(propName));
			}

			return defaults;
		} catch (Exception e) {

			AuditLoggerUtil.log(2, 2, this.getClass().getName(), e.getMessage(),
					traceid, deptCode, e);
		}
		return null;
	}

	public int CreateEditUser(Map<String, Object> data, String deptCode) {
		JiraAuthServices service = new JiraAuthServices(dataSource, deptCode, traceid);
		// Written into the caller's map before dispatch, so it reaches every branch below.
		data.put("pwdChngFlag", false);
		// Branches are tried in order: editFlag with updateProfile, editFlag with
		// updatePersonalInfo, editFlag alone, otherwise create. For example, editFlag=true,
		// updateProfile=false and updatePersonalInfo=true go to updateUserPersonalizeInfo. Flags
		// are parsed from their text, so only "true" in any letter case counts.
		if (data.containsKey("editFlag") && Boolean.parseBoolean(data.get("editFlag").toString())
				&& data.containsKey("updateProfile") && Boolean.parseBoolean(data.get("updateProfile").toString()))
			return service.updateUserProfile(data);
		else if (data.containsKey("editFlag") && Boolean.parseBoolean(data.get("editFlag").toString())
				&& data.containsKey("updatePersonalInfo")
				&& Boolean.parseBoolean(data.get("updatePersonalInfo").toString()))
			return service.updateUserPersonalizeInfo(data);

		else if (data.containsKey("editFlag") && Boolean.parseBoolean(data.get("editFlag").toString()))
			return service.updateUser(data, deptCode);
		else
			return service.CreateUser(data, deptCode);
	}

	@Override
	public int CreateEditRole(Map<String, Object> data, String deptCode) {
		return 0;
	}

	@Override
	public int CreateEditDepartment(Map<String, Object> data, String deptCode) {
		return 0;
	}

	@Override
	public List<Map<String, Object>> getAlldepartmentsWithAdmin(String owner, String deptCode) {
		return null;
	}

	@Override
	public int deleteDeptById(String owner, Map<String, Object> deptId) {
		return 0;
	}

	@Override
	public int deleteUserById(String owner, String deptCode) {
		return 0;
	}

	@Override
	public int deleteRoleById(String owner, String deptCode) {
		return 0;
	}

	@Override
	public Map<String, Object> getUserRoleFeatures(String userName, String deptCode) {
		return null;
	}

	@Override
	public int updateRolesForUser(Map<String, Object> userRoleData, String updatedBy, String deptCode,
			String traceid) {
		return 0;
	}

	@Override
	public int updateUsersForRole(Map<String, Object> userRoleData, String updatedBy, String deptCode,
			String traceid) {
		return 0;
	}

	@Override
	public boolean deptExists(String deptCode, String traceid) {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getAuthAfterTimeUser(String userName, String dept, String traceid) {
		try {
			// The user found by checkUser is turned into an AuthProperty for this department.
			Map<String, Object> user = new JiraCommonUtils().checkUser(userName,dept, JiraConfig.atlassian_url.get(dept), traceid);
			AuthProperty authProps = new JiraCommonUtils().userProperty(user,dept, traceid);
			// Built from the AuthProperty getters, which exposes its user as a nested object under
			// "user".
			JSONObject json = new JSONObject(authProps);
			// owner is set to the user name held inside the AuthProperty.
			json.put("owner", authProps.getUser().getUserName());
			// FAIL_ON_EMPTY_BEANS only affects serialisation; the JSON text is read back into a
			// plain HashMap.
			Map<String, Object> result = new ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
					.readValue(json.toString(), HashMap.class);
			// flatten the nested user properties into the top level
			result.putAll((Map<? extends String, ? extends Object>) result.get("user"));
			// Nested keys replace top-level keys of the same name, and removing user leaves only
			// the flattened form.
			result.remove("user");
			JSONObject jsonObj = new JSONObject(result);
			// Passed once more through JSONObject and Jackson to return a plain Map.
			return new ObjectMapper().readValue(jsonObj.toString(), Map.class);
			
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, this.getClass().getName(), e.getMessage(),traceid, deptCode, e);
		}
		return null;
	}

	@Override
	public String generateEmbedToken(Map<String, Object> data, String deptCode, String traceid) {
		return "";
	}

	@Override
	public String getUserName() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		 AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal(); 
         // Fetches the user through the Jira REST API as the signed-in host user; the response
         // text is not kept.
         new JiraUtility().getAtlassianHostRestClients().authenticatedAs(hostUser)
		.getForObject("/rest/api/3/user?accountId="+hostUser.getUserAccountId().get(), String.class);
		// Optional.get throws if the principal carries no account id.
		return hostUser.getUserAccountId().get();
	}

	@Override
	public String getBaseUrl() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		 AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal(); 
		return hostUser.getHost().getBaseUrl();
	}

	@Override
	public String getDepartmentName() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		 AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal(); 
		String baseUrl = hostUser.getHost().getBaseUrl();
		return baseUrl.split("https://")[1].replaceAll("\\.", "_");
	}

	@Override
	public List<String> getJiraRoles() {
		// Split on bare commas with no trimming, so a space after a comma stays part of the next
		// role name.
		return Arrays.asList(JiraConfig.jiraAdminRoles.split(","));
	}

	

	@Override
	public void checkAddDepartment(String dept) {
		// Only when dept has no entry yet, the current host's base URL is stored under the dept
		// argument as given.
		if(!JiraConfig.atlassian_url.containsKey(dept)) {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			 AtlassianHostUser hostUser = (AtlassianHostUser) auth.getPrincipal(); 
			String baseUrl = hostUser.getHost().getBaseUrl();
			String department = baseUrl.split("https://")[1].replaceAll("\\.", "_");
			JiraConfig.atlassian_url.put(dept, baseUrl);
			
		}
		
	}


	

}
