// Example host: stands in for the reporting server that loads the plug-in. It does the host's part
// and no more: builds the Spring context, hands it the data sources, and calls the plug-in the way
// the host does. Run it through stubs/host.sh.
package stubs;

import com.atlassian.connect.spring.AtlassianHost;
import com.atlassian.connect.spring.AtlassianHostUser;
import com.elvonex.jira.JiraDataSourceServices;
import com.elvonex.jira.JiraInternalServices;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.utility.JiraAuthImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class ExampleHost {

	public final AnnotationConfigApplicationContext context;
	public final String site;
	public final String dept;
	public final DataSource dataSource;
	public final JiraInternalServices internal;
	public final JiraAuthImpl auth;
	final String traceid = "example-host";

	private ExampleHost(AnnotationConfigApplicationContext context) {
		this.context = context;
		Environment env = context.getEnvironment();
		this.site = env.getProperty("site");
		this.dept = URI.create(site).getHost().replaceAll("\\.", "_");
		this.dataSource = (DataSource) context.getBean("dataSource");
		this.internal = context.getBean(JiraInternalServices.class);
		internal.setDataSource(dataSource);
		this.auth = new JiraAuthImpl();
		auth.setApplicationContextAndDatasource(context);
		auth.setSource(dataSource, dept, traceid);
	}

	/** Builds the plug-in's context from stubs/host.properties, as the host does when it loads it. */
	public static ExampleHost start() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources()
				.addFirst(new ResourcePropertySource("file:stubs/host.properties"));
		Environment env = context.getEnvironment();
		// the JVM trusts the Jira stand-in's certificate, set before the first HTTPS call
		System.setProperty("javax.net.ssl.trustStore", env.getProperty("jira.keystore"));
		System.setProperty("javax.net.ssl.trustStorePassword", env.getProperty("jira.keystorePassword"));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		JiraStandIn.start(env.getProperty("site"), Path.of(env.getProperty("jira.keystore")),
				env.getProperty("jira.keystorePassword").toCharArray(), Path.of(env.getProperty("jira.siteData")));
		String dept = URI.create(env.getProperty("site")).getHost().replaceAll("\\.", "_");
		context.registerBean("dataSource", DataSource.class, () -> dataSource(env, null));
		context.registerAlias("dataSource", "dataSource1");
		context.registerBean("Jira_" + dept, DataSource.class, () -> dataSource(env, dept));
		context.registerBean("atlassianHostRestClientsImpl", HostRestClients.class);
		context.scan("com.elvonex", "com.core.aiv");
		context.refresh();
		return new ExampleHost(context);
	}

	static DataSource dataSource(Environment env, String schema) {
		return new DriverManagerDataSource(
				env.getProperty("db.url") + (schema == null ? "" : "?currentSchema=" + schema),
				env.getProperty("db.user"), env.getProperty("db.password"));
	}

	/** Stores the site in public.atlassian_host, as the Connect install callback does. */
	public void storeSite() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("CREATE TABLE IF NOT EXISTS public.atlassian_host (client_key VARCHAR(255) PRIMARY KEY,"
				+ " base_url VARCHAR(255), shared_secret VARCHAR(255), product_type VARCHAR(255))");
		// A fixed shared secret is stored here, while the Connect install callback stores the
		// sharedSecret that Jira sends in its install payload.
		jdbc.update("INSERT INTO public.atlassian_host (client_key, base_url, shared_secret, product_type)"
				+ " VALUES (?, ?, ?, 'jira') ON CONFLICT (client_key) DO UPDATE SET base_url = EXCLUDED.base_url",
				context.getEnvironment().getProperty("clientKey"), site, "shared-secret");
	}

	/**
	 * Starts a session of the Jira user, as the host does: the security context holds the Connect
	 * host user, then authenticate runs.
	 */
	public Map<String, Object> signIn(String accountId) {
		AtlassianHost atlassianHost = new AtlassianHost();
		atlassianHost.setClientKey(context.getEnvironment().getProperty("clientKey"));
		atlassianHost.setBaseUrl(site);
		AtlassianHostUser hostUser = AtlassianHostUser.builder(atlassianHost).withUserAccountId(accountId).build();
		// The host user is put straight into the security context, while Connect builds it only
		// after it verifies the JWT on an incoming request.
		SecurityContextHolder.getContext()
				.setAuthentication(new UsernamePasswordAuthenticationToken(hostUser, null, List.of()));
		return auth.authenticate(new HashMap<>());
	}

	/** Copies the site's Jira data into the department's schema, as the host's sync does. */
	public int sync(JiraDataSourceServices services, boolean fullUpdate, String email, String apiToken) {
		Map<String, Object> data = new HashMap<>();
		data.put("domain", URI.create(site).getHost());
		data.put("api_token", apiToken);
		data.put("fullUpdate", fullUpdate);
		return services.fetchAndInsertData(data, "admin", email, dept, traceid);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: stubs/host.sh install|departments|edit <json>|uninstall"
					+ "|login <accountId>|users <accountId>|roles <accountId>|sync full|update <email> <apiToken>");
			System.exit(2);
		}
		ExampleHost host = start();
		int exit = 0;
		try {
			host.run(args);
		} catch (Exception e) {
			e.printStackTrace();
			exit = 1;
		} finally {
			host.context.close();
		}
		System.exit(exit);
	}

	@SuppressWarnings("unchecked")
	void run(String[] args) throws Exception {
		switch (args[0]) {
		case "install":
			storeSite();
			System.out.println("insertDepartment: " + internal.insertDepartment(dept, "admin", traceid));
			System.out.println("schemaExists: " + internal.schemaExists(dept));
			break;
		case "departments":
			System.out.println("getAllDepartments: " + auth.getAllDepartments(dept, Map.of()));
			break;
		case "edit":
			Map<String, Object> user = new ObjectMapper().readValue(args[1], Map.class);
			String userName = String.valueOf(user.get("userName"));
			System.out.println("CreateEditUser: " + auth.CreateEditUser(user, dept));
			System.out.println("getUserByNameExisting: " + auth.getUserByNameExisting(userName, dept));
			System.out.println("isUserExists: " + auth.isUserExists(userName, dept));
			break;
		case "uninstall":
			System.out.println("deleteDepartment: " + internal.deleteDepartment(dept, traceid));
			System.out.println("uninstallAIV: " + internal.uninstallAIV(dept, site, traceid));
			List<Map<String, Object>> clients = internal.getAllCLients(traceid);
			System.out.println("getAllCLients: " + clients);
			break;
		case "login":
			Map<String, Object> session = signIn(args[1]);
			System.out.println("authenticate: " + session);
			String signedIn = session == null ? args[1] : String.valueOf(session.get("userName"));
			System.out.println("getAuthAfterTimeUser: " + auth.getAuthAfterTimeUser(signedIn, dept, traceid));
			System.out.println("getUserName: " + auth.getUserName());
			System.out.println("getBaseUrl: " + auth.getBaseUrl());
			System.out.println("getDepartmentName: " + auth.getDepartmentName());
			break;
		case "users":
			signIn(args[1]);
			System.out.println("getAllUsers: " + auth.getAllUsers(dept, Map.of("deptCode", dept, "userName", args[1])));
			System.out.println("getUserByName: " + auth.getUserByName(args[1], dept, Map.of()));
			System.out.println("isUserExists: " + auth.isUserExists(args[1], dept));
			break;
		case "roles":
			signIn(args[1]);
			System.out.println("getAllRoles: " + auth.getAllRoles(dept, Map.of("userName", args[1])));
			System.out.println("getJiraRoles: " + auth.getJiraRoles());
			List<Map<String, Object>> roles = auth.selectRolesOfUser(args[1], dept);
			System.out.println("selectRolesOfUser: " + roles);
			System.out.println("getRoleByName: " + auth.getRoleByName(
					roles == null ? null : String.valueOf(roles.get(0).get("name")), dept, Map.of()));
			break;
		case "sync":
			JiraDataSourceServices services = new JiraDataSourceServices();
			Thread cancel = new Thread(() -> {
				try {
					if (new BufferedReader(new InputStreamReader(System.in)).readLine() != null) {
						System.out.println("cancelling");
						services.interruptmethod();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			cancel.setDaemon(true);
			cancel.start();
			System.out.println("fetchAndInsertData: " + sync(services, args[1].equals("full"), args[2], args[3]));
			break;
		default:
			throw new IllegalArgumentException("unknown command " + args[0]);
		}
	}
}
