/*
 * Integration tests for the Query servlet: a one-time setup stores a name-to-URL row over JDBC,
 * using connection settings from system properties, then starts an embedded Jetty server with
 * Query mapped. Each test sends one raw request to that server and checks the status, headers or
 * body. Every test depends on the row and the server that start creates.
 */
package dsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Scanner;

import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest {
	private static final String NAME = "querytest.school.example";
	private static final String TARGET = "http://www.school.example/querytest";
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		try (Connection conn = DriverManager.getConnection(System.getProperty("dsns.url"),
				System.getProperty("dsns.user", "service_user"), System.getProperty("dsns.password"))) {
			// The conflict clause lets reruns against the same database pass, but an existing row
			// with a different target would be kept and break the Location assertions.
			PreparedStatement ps = conn.prepareStatement("insert into name_map values (?, ?) on conflict do nothing");
			ps.setString(1, NAME);
			ps.setString(2, TARGET);
			ps.executeUpdate();
		}
		// Port 0 asks the system for any free port; the actual port is read back from the first
		// connector below to build base.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// Mapping the servlet under the patterns from its own @WebServlet annotation keeps the
		// test paths in step with the servlet.
		for (String pattern : Query.class.getAnnotation(WebServlet.class).urlPatterns()) {
			context.addServlet(Query.class, pattern);
		}
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static HttpURLConnection request(String method, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are turned off so the test sees the 302 and its Location header instead of
		// following them.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		// For status 400 and above, getInputStream throws, so error bodies are read from
		// getErrorStream instead.
		try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
			// The \A delimiter makes the whole stream a single token; next() throws if the body is
			// empty.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void getRedirectsToTheRowsUrlWithCorsHeaders() throws IOException {
		HttpURLConnection c = request("GET", "/redirect/" + NAME);
		assertEquals(302, c.getResponseCode());
		assertEquals(TARGET, c.getHeaderField("Location"));
		assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
	}

	@Test
	public void unknownNameAnswersNotFound() throws IOException {
		assertEquals(404, request("GET", "/redirect/missing." + NAME).getResponseCode());
	}

	@Test
	public void postWithEmptyNoredirectAnswersTheUrlAsText() throws IOException {
		// The noredirect parameter is sent with no value, as a bare query key.
		assertEquals(TARGET, body(request("POST", "/redirect/" + NAME + "?noredirect")));
	}

	@Test
	public void optionsAnswersTheCorsHeaders() throws IOException {
		HttpURLConnection c = request("OPTIONS", "/redirect/" + NAME);
		assertEquals("accept, x-requested-with, content-type", c.getHeaderField("Access-Control-Allow-Headers"));
		assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals("POST, GET, OPTIONS", c.getHeaderField("Access-Control-Allow-Methods"));
	}

	@Test
	public void noNameAnswersTheErrorText() throws IOException {
		assertEquals("Url 錯誤，例：redirect/test.school.example", body(request("GET", "/redirect")));
	}

	@Test
	public void exceptionTextIsWrittenIntoTheBody() throws IOException {
		String url = System.getProperty("dsns.url");
		// Appending a suffix points the URL at a database that should not exist, so the servlet's
		// lookup fails and its exception text is expected in the body.
		System.setProperty("dsns.url", url + "_missing");
		try {
			HttpURLConnection c = request("GET", "/redirect/" + NAME);
			assertEquals(500, c.getResponseCode());
			assertTrue(body(c).startsWith("org.postgresql.util.PSQLException: "));
		} finally {
			// The URL is restored even when an assertion fails, since the other tests, which run
			// in no fixed order, need the real database.
			System.setProperty("dsns.url", url);
		}
	}
}
