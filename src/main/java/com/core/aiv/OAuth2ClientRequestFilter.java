package com.core.aiv;

import com.atlassian.connect.spring.AtlassianHostUser;
import com.elvonex.jira.JiraUtility;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

import org.springframework.context.annotation.Scope;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Signs a Jersey request to the current host as the user named by setUserAccountId, with that
 * user's OAuth2 access token from the Connect REST clients.
 */
@Component("oAuth2ClientRequestFilter")
@Scope("prototype")
public class OAuth2ClientRequestFilter implements ClientRequestFilter {

	private String userAccountId;

	public void setUserAccountId(String userAccountId) {
		this.userAccountId = userAccountId;
	}

	@Override
	public void filter(ClientRequestContext requestContext) {
		AtlassianHostUser current = (AtlassianHostUser) SecurityContextHolder.getContext().getAuthentication()
				.getPrincipal();
		AtlassianHostUser hostUser = AtlassianHostUser.builder(current.getHost()).withUserAccountId(userAccountId)
				.build();
		String token = new JiraUtility().getAtlassianHostRestClients().authenticatedAs(hostUser).getAccessToken()
				.getValue();
		requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + token);
	}
}
