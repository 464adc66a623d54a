// Example host: stands in for the reporting server that loads the plug-in. It does the host's part
// and no more: builds the Spring context, hands it the data sources, and calls the plug-in the way
// the host does. Run it through stubs/host.sh.
package stubs;

import com.elvonex.jira.JiraInternalServices;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.utility.JiraAuthImpl;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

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
		String dept = URI.create(env.getProperty("site")).getHost().replaceAll("\\.", "_");
		context.registerBean("dataSource", DataSource.class, () -> dataSource(env, null));
		context.registerAlias("dataSource", "dataSource1");
		context.registerBean("Jira_" + dept, DataSource.class, () -> dataSource(env, dept));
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
		jdbc.update("INSERT INTO public.atlassian_host (client_key, base_url, shared_secret, product_type)"
				+ " VALUES (?, ?, ?, 'jira') ON CONFLICT (client_key) DO UPDATE SET base_url = EXCLUDED.base_url",
				context.getEnvironment().getProperty("clientKey"), site, "shared-secret");
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: stubs/host.sh install|departments|edit <json>|uninstall");
			System.exit(2);
		}
		ExampleHost host = start();
		try {
			host.run(args);
		} finally {
			host.context.close();
		}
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
		default:
			throw new IllegalArgumentException("unknown command " + args[0]);
		}
	}
}
