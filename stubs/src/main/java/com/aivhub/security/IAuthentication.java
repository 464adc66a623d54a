// Stand-in for the host program's authentication interface, which no registry serves: the methods
// that the plug-in's JiraAuthImpl implements.
package com.aivhub.security;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

/**
 * Declares every method with no body or default, so an implementing class must supply each one,
 * and the maps it passes carry untyped values keyed by string.
 */
public interface IAuthentication {

	void setApplicationContextAndDatasource(ApplicationContext context);

	void setSource(DataSource dataSource, String deptCode, String traceid);

	List<Map<String, Object>> getAllRoles(String dept, Map<String, Object> data);

	Map<String, Object> authenticate(Map<String, Object> map);

	Map<String, Object> embedAuthenticate(HttpServletRequest req, HttpServletResponse res, Map<String, Object> data);

	boolean isAuthorize(Map<String, Object> headers);

	int changePassword(Map<String, Object> user, String deptCode, String traceid);

	List<Map<String, Object>> selectUsersOfRole(String owner, String role);

	List<Map<String, Object>> selectRolesOfUser(String userName, String deptCode);

	boolean isRoleExists(String roleName, String deptCode);

	boolean isUserExists(String name, String deptCode);

	Map<String, Object> getUserByName(String userName, String dnm, Map<String, Object> data);

	Map<String, Object> getUserByNameExisting(String userName, String dnm);

	Map<String, Object> getRoleByName(String roleName, String dnm, Map<String, Object> data);

	int CreateEditRole(Map<String, Object> data, String deptCode);

	int CreateEditDepartment(Map<String, Object> data, String deptCode);

	List<Map<String, Object>> getAlldepartmentsWithAdmin(String owner, String deptCode);

	int deleteDeptById(String owner, Map<String, Object> deptId);

	int deleteUserById(String owner, String deptCode);

	int deleteRoleById(String owner, String deptCode);

	Map<String, Object> getUserRoleFeatures(String userName, String deptCode);

	int updateRolesForUser(Map<String, Object> userRoleData, String updatedBy, String deptCode, String traceid);

	int updateUsersForRole(Map<String, Object> userRoleData, String updatedBy, String deptCode, String traceid);

	boolean deptExists(String deptCode, String traceid);

	Map<String, Object> getAuthAfterTimeUser(String userName, String dc, String traceid);

	String generateEmbedToken(Map<String, Object> data, String deptCode, String traceid);

	String getUserName();

	String getBaseUrl();

	String getDepartmentName();

	List<String> getJiraRoles();

	void checkAddDepartment(String dept);
}
