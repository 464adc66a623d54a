/*
 * Holds Jira settings in static fields that code outside Spring injection can read: a synchronized
 * map from department to Atlassian base URL, and the injected jiraAdminRoles value.
 */
package com.elvonex.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JiraConfig {
	
	public static Map<String, String> atlassian_url=Collections.synchronizedMap(new HashMap<>());
	public static String jiraAdminRoles;
	

	@Value("${jiraAdminRoles}")
	public void  setJiraAdminRoles(String jiraAdminRoles) {
		JiraConfig.jiraAdminRoles=jiraAdminRoles;
	}
	}
