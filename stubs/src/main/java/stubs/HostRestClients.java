// Stand-in for the Atlassian Connect REST clients (bean atlassianHostRestClientsImpl), whose OAuth2
// token service is an outside address: authenticatedAs gives a template rooted at the host user's
// site whose access token is the user's account id, which the Jira stand-in takes as that user.
package stubs;

import com.atlassian.connect.spring.AtlassianHost;
import com.atlassian.connect.spring.AtlassianHostRestClients;
import com.atlassian.connect.spring.AtlassianHostUser;

import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.BaseOAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class HostRestClients implements AtlassianHostRestClients {

	@Override
	public OAuth2RestTemplate authenticatedAs(AtlassianHostUser hostUser) {
		OAuth2RestTemplate template = new OAuth2RestTemplate(new BaseOAuth2ProtectedResourceDetails(),
				new DefaultOAuth2ClientContext(new DefaultOAuth2AccessToken(hostUser.getUserAccountId().get())));
		template.setUriTemplateHandler(new DefaultUriBuilderFactory(hostUser.getHost().getBaseUrl()));
		return template;
	}

	@Override
	public RestTemplate authenticatedAsAddon() {
		throw new UnsupportedOperationException();
	}

	@Override
	public RestTemplate authenticatedAsAddon(AtlassianHost host) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createJwt(HttpMethod method, URI uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public OAuth2RestTemplate authenticatedAsHostActor() {
		throw new UnsupportedOperationException();
	}
}
