/*
 * Tests the entitlement check against a loopback HTTP server that answers every request to
 * /entitlements with a settable status and JSON body and records the raw query it received. Each
 * test builds the checker through setters, the constructor or main, points it at that server and
 * asserts the boolean result. The handler reads status and body at request time, so a test can
 * change them between checks. One test uses a bare socket instead, to see whether the client
 * closes its connection after an error answer.
 */
package com.teltatec.ognl.CUSTOM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class EntitlementValidationTest {

	//the JSON of the class's comment
	private static final String COMMENT_DATA = "{\"userEntitlements\":["
			+ "{\"userName\":\"user1@example.com\",\"entitlements\":["
			+ "{\"clientId\":\"clientId_1\",\"environment\":\"env_145\"},"
			+ "{\"clientId\":\"clientId_1\",\"environment\":\"env_345\",\"scope\":\"power_user\"},"
			+ "{\"clientId\":\"clientId_1\",\"environment\":\"env_545\",\"scope\":\"admin\"}]},"
			+ "{\"userName\":\"user2@example.com\",\"entitlements\":["
			+ "{\"clientId\":\"clientId_2\",\"environment\":\"env_245\"},"
			+ "{\"clientId\":\"clientId_2\",\"environment\":\"env_245\",\"scope\":\"power_user\"},"
			+ "{\"clientId\":\"clientId_2\",\"environment\":\"env_245\",\"scope\":\"admin\"}]}]}";

	private HttpServer server;
	/**
	 * status and body are read when each request arrives, so changing them affects the next check
	 * in the same test
	 */
	private int status = 200;
	private String body = COMMENT_DATA;
	/**
	 * raw query of the latest request, still percent-encoded, so the @ in a username arrives as
	 * %40
	 */
	private String lastQuery;

	@Before
	public void startService() throws IOException {
		// port 0 lets the system pick a free port, which url() reads back after binding
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/entitlements", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// the length is the byte count after UTF-8 encoding, not the string length
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@After
	public void stopService() {
		// a delay of 0 stops at once without waiting for open exchanges
		server.stop(0);
	}

	private String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/entitlements";
	}

	/**
	 * each call builds a fresh checker, so no state carries over between checks
	 */
	private boolean check(String username, String clientId, String scopes) {
		EntitlementValidation ev = new EntitlementValidation();
		ev.setEntitlementServiceURL(url());
		ev.setUsername(username);
		ev.setClientId(clientId);
		ev.setScopes(scopes);
		return ev.checkEntitlements();
	}

	@Test
	public void checkThroughSettersPassesAGrantedRequest() {
		assertTrue(check("user1@example.com", "clientId_1", "[env_345, power_user]"));
		assertEquals("username=user1%40example.com", lastQuery);
	}

	@Test
	public void checkThroughConstructorPassesAGrantedRequest() {
		assertTrue(new EntitlementValidation(url(), "user1@example.com", "clientId_1", "[env_145]").checkEntitlements());
	}

	@Test
	public void mainChecksAgainstTheConfiguredService() {
		body = "{\"userEntitlements\":[{\"userName\":\"user1@example.com\",\"entitlements\":["
				+ "{\"clientId\":\"clientId_1\",\"environment\":\"env_145\",\"scope\":\"power_user\"}]}]}";
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// the property points main at the stub server and is cleared in finally so later tests
		// start without it
		System.setProperty("entitlementServiceURL", url());
		System.setOut(new PrintStream(printed, true));
		try {
			EntitlementValidation.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.clearProperty("entitlementServiceURL");
		}
		assertTrue(printed.toString().contains("Entitlements check passed :: true"));
	}

	@Test
	public void entitlementWithoutScopePassesOnlyWhenNoElevatedScopeIsAsked() {
		assertTrue(check("user1@example.com", "clientId_1", "[env_145]"));
		// env_545 grants admin, yet asking for admin on env_145, whose entitlement has no scope,
		// still fails
		assertFalse(check("user1@example.com", "clientId_1", "[env_145, admin]"));
		assertFalse(check("user1@example.com", "clientId_1", "[env_145, power_user]"));
	}

	@Test
	public void oneRequestedEnvironmentAlonePassesAScopedEntitlement() {
		assertTrue(check("user1@example.com", "clientId_1", "[env_545]"));
	}

	@Test
	public void elevatedEntitlementStopsTheCheckWhenTheOtherElevatedScopeIsAsked() {
		//user2's power_user entitlement stops the check before its admin entitlement is reached
		assertFalse(check("user2@example.com", "clientId_2", "[env_245, admin]"));
	}

	@Test
	public void anotherClientOrAnUnknownUserGivesFalse() {
		assertFalse(check("user1@example.com", "clientId_2", "[env_145]"));
		assertFalse(check("nobody@example.com", "clientId_1", "[env_145]"));
	}

	@Test
	public void errorAnswersGiveFalse() {
		// a 500 status and then a body that isn't JSON must both give false rather than throw
		status = 500;
		assertFalse(check("user1@example.com", "clientId_1", "[env_145]"));
		status = 200;
		body = "not the expected JSON";
		assertFalse(check("user1@example.com", "clientId_1", "[env_145]"));
	}

	@Test
	public void checkClosesItsConnection() throws Exception {
		try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// the check runs on its own thread because accept blocks this one until the client
			// connects
			Thread check = new Thread(() -> new EntitlementValidation("http://localhost:" + service.getLocalPort() + "/entitlements",
					"user1@example.com", "clientId_1", "[env_145]").checkEntitlements());
			check.start();
			try (Socket connection = service.accept()) {
				// the timeout makes a stalled client fail the test instead of hanging it
				connection.setSoTimeout(5000);
				BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
				// reads header lines until the blank line that ends the request
				while (!request.readLine().isEmpty()) {
				}
				// Content-Length 0 lets the client finish reading the answer without waiting for
				// the server to close
				connection.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				check.join();
				//the client has closed the connection once the check returns
				assertEquals(-1, request.read());
			}
		}
	}
}
