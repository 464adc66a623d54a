/*
 * Looks up the AtlassianHostRestClients bean named atlassianHostRestClientsImpl in the shared
 * GetBean application context and returns it.
 */
package com.elvonex.jira;

import com.atlassian.connect.spring.AtlassianHostRestClients;
import com.core.aiv.GetBean;

import org.springframework.stereotype.Component;

@Component
public class JiraUtility {
	public AtlassianHostRestClients getAtlassianHostRestClients(){
		
		return (AtlassianHostRestClients)GetBean.context.getBean("atlassianHostRestClientsImpl");

	}
	
}
