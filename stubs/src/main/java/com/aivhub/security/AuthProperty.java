// Stand-in for the host program's session properties bean, which no registry serves: a getter and
// a setter for each property the plug-in sets.
package com.aivhub.security;

/**
 * Stores each value as given, with no checks or defaults, so every getter returns null until its
 * setter has run.
 */
public class AuthProperty {

	private String token;
	private String dataLimit;
	private String roles;
	private String help_baseurl;
	private String recordLimit;
	private String sessionTimeout;
	private String dateFormat;
	private String ext;
	private User user;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDataLimit() {
		return dataLimit;
	}

	public void setDataLimit(String dataLimit) {
		this.dataLimit = dataLimit;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getHelp_baseurl() {
		return help_baseurl;
	}

	public void setHelp_baseurl(String help_baseurl) {
		this.help_baseurl = help_baseurl;
	}

	public String getRecordLimit() {
		return recordLimit;
	}

	public void setRecordLimit(String recordLimit) {
		this.recordLimit = recordLimit;
	}

	public String getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(String sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
