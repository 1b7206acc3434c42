/*
 * Runs JerseySession against two local HTTP servers: device, started by DeviceStandIn.start with
 * client and secret, and statusServer, which answers whatever status the last path segment names.
 * Every test pushes an XraContext before it runs and pops it afterward, so context settings stay
 * inside one test. The tests cover credential setup under both signature methods, the ws resource
 * tree, context options, caching, redirects, the mapping from status to exception, token
 * revocation on close, the two-argument encryption, and the HMAC signature.
 */
package net.obsalio.xra.javaclient.jersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import net.obsalio.ws.AuthenticationRequired;
import net.obsalio.ws.BadParameters;
import net.obsalio.ws.CommunicationError;
import net.obsalio.ws.ImplementationError;
import net.obsalio.ws.NoResource;
import net.obsalio.ws.NotAuthorized;
import net.obsalio.ws.RequestException;
import net.obsalio.ws.SubsystemUnavailable;
import net.obsalio.ws.UnsupportedOperation;
import net.obsalio.ws.converters.json.SensitiveStringEncryption;
import net.obsalio.ws.v1.device.localuidev.sessions.ISession;
import net.obsalio.ws.v1.device.localuidev.sessions.ISessions;
import net.obsalio.ws.v1.device.localuidev.sessions.Session;
import net.obsalio.ws.v1.device.localuidev.sessions.Sessions;
import net.obsalio.xra.javaclient.XraContext;
import net.obsalio.xra.stub.DeviceStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JerseySessionTest {

	private static HttpServer device;
	/** Answers the status its path ends in (a token for createToken), which the stand-in never sends. */
	private static HttpServer statusServer;
	/**
	 * Sent as the Location header of every statusServer response and set by the redirect test; it
	 * is volatile because the server's handler thread reads it.
	 */
	private static volatile String location = "";
	/**
	 * Headers of the latest statusServer request, saved by the handler thread so that tests can
	 * inspect them afterward.
	 */
	private static volatile Map<String, List<String>> lastHeaders;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		device = DeviceStandIn.start(0, "client", "secret");
		statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		statusServer.createContext("/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			String path = exchange.getRequestURI().getPath();
			// A path such as /ws/v1/device/localUiDev/sessions/404 answers 404, and a path ending
			// in /createToken answers 200.
			int status = path.endsWith("/createToken") ? 200 : Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			exchange.getResponseHeaders().set("Location", location);
			// Every response names realm device, which the status test later finds in the
			// Authorization header.
			exchange.getResponseHeaders().set("WWW-Authenticate", "OAuth realm=\"device\"");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			byte[] body = "{\"body\":{\"token\":\"t\",\"secret\":\"s\"}}".getBytes(StandardCharsets.UTF_8);
			// Only a 200 carries the JSON body; a length of -1 tells HttpServer that no body
			// follows any other status.
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			exchange.getResponseBody().write(status == 200 ? body : new byte[0]);
			exchange.close();
		});
		statusServer.start();
	}

	@AfterClass
	public static void stopServers() {
		device.stop(0);
		statusServer.stop(0);
	}

	@Before
	public void pushContext() {
		XraContext.pushContext();
	}

	@After
	public void popContext() {
		XraContext.popContext();
	}

	/**
	 * Builds a session to the given server on localhost with client token client, passing the
	 * signing mode through, null included.
	 */
	private static JerseySession session(final HttpServer server, final SigningMode mode, final String secret,
			final boolean ui) {
		return (JerseySession.create(new JerseySessionOptions.Builder().sessionHost("localhost")
			.sessionPort(server.getAddress().getPort()).signingMode(mode).clientToken("client").clientSecret(secret)
			.useUiSession(ui).build()));
	}

	private static ISessions sessions(final JerseySession session) {
		return (session.getWs().v1().device().localUiDev().sessions());
	}

	@Test
	public void deprecatedCreateRefusesBadArguments() {
		// Each call uses a form of the deprecated create that is expected to throw: an empty host,
		// an ftp URL, and a URL that carries a path.
		assertThrows(IllegalArgumentException.class, () -> JerseySession.create("", 80, false, null, "client", "secret", false));
		assertThrows(IllegalArgumentException.class, () -> JerseySession.create(new URL("ftp://localhost"), null, "client", "secret", false));
		assertThrows(IllegalArgumentException.class, () -> JerseySession.create(new URL("http://localhost/ws"), null, "client", "secret", false));
	}

	@Test
	public void tokenManagerCredentialsSignHmacCalls() throws RequestException {
		// Encrypting the same text with the same key twice gives different strings because of the
		// random salt and IV, yet both decrypt back to the text.
		String once = SensitiveStringEncryption.encrypt("token", "secret&");
		String twice = SensitiveStringEncryption.encrypt("token", "secret&");
		assertNotEquals(once, twice);
		assertEquals("token", SensitiveStringEncryption.decrypt(once, "secret&"));
		assertEquals("token", SensitiveStringEncryption.decrypt(twice, "secret&"));
		// One character of the cipher text changed, still Base64
		String changed = once.substring(0, 40) + (once.charAt(40) == 'A' ? 'B' : 'A') + once.substring(41);
		assertThrows(IllegalArgumentException.class, () -> SensitiveStringEncryption.decrypt(changed, "secret&"));
		// A null signing mode and the client secret the device was started with.
		JerseySession session = session(device, null, "secret", false);
		assertTrue(session.establishXraTokenCredentials());
		// Accepted only when the token and its secret, which came encrypted, were read right
		assertEquals("1", sessions(session).get(null, 1, 1, null).primarySessionId);
	}

	@Test
	public void uiSessionCredentialsSignPlaintextCalls() throws RequestException {
		// Signs with PLAINTEXT through a UI session, and the token must be set afterward.
		JerseySession session = session(device, SigningMode.SIGN_AS_IF_SECURE, "secret", true);
		assertTrue(session.establishXraTokenCredentials());
		assertNotNull(session.getUserToken());
		assertEquals("1", sessions(session).get(null, 1, 1, null).primarySessionId);
	}

	@Test
	public void sessionsThroughGetWs() throws RequestException {
		JerseySession session = session(device, null, "secret", false);
		List<Session> list = new ArrayList<Session>();
		// The content filter asks for the id field only, so the first listed session has no
		// currentCredentials.
		XraContext.getContext().contentFilter("id");
		assertEquals("1", sessions(session).get(null, 5, 1, list).primarySessionId);
		assertEquals(1, list.size());
		assertNull(list.get(0).currentCredentials);
		// The filter applied to that call only; the default is every field
		sessions(session).get(null, 5, 1, list);
		assertNotNull(list.get(1).currentCredentials.token);
		sessions(session).get(null, 5, 2, list);
		assertEquals(2, list.size());
		// Reaches one session by its id under sessions and expects its credentials in full.
		assertNotNull(sessions(session).session("1").get(null).currentCredentials.secret);
	}

	@Test
	public void findResourceStartsAtWs() throws RequestException {
		JerseySession session = session(device, null, "secret", false);
		// The path starts at ws and walks the same resource names that sessions() uses.
		ISession found = session.findResource("/ws/v1/device/localUiDev/sessions/1");
		assertNotNull(found.get(null).currentCredentials);
		// One path starts outside ws, and the other names an unknown resource after ws with no
		// leading slash; both give null.
		assertNull(session.findResource("/other/v1"));
		assertNull(session.findResource("ws/v1/nothing"));
	}

	@Test
	public void contextSettingsKeepCallsWorking() throws RequestException {
		// Each format is tried first in the query with the default method and location, then in an
		// entity body sent by POST; each call adds one session to list.
		for (XraContext.ParameterFormat format : new XraContext.ParameterFormat[] {
				XraContext.ParameterFormat.FORM_WITH_JSON, XraContext.ParameterFormat.DIRECT_JSON }) {
			List<Session> list = new ArrayList<Session>();
			XraContext.getContext().usePostMethod(false).parameterLocation(XraContext.ParameterLocation.DEFAULT)
				.queryParameterFormat(format);
			assertEquals("1", sessions(session(device, null, "secret", false)).get(null, 5, 1, list).primarySessionId);
			XraContext.getContext().usePostMethod(true).parameterLocation(XraContext.ParameterLocation.ENTITY_BODY)
				.entityParameterFormat(format);
			assertEquals("1", sessions(session(device, null, "secret", false)).get(null, 5, 1, list).primarySessionId);
			assertEquals(2, list.size());
		}
		// The request filter adds a header that statusServer records; the session there is
		// unsigned and asks for session 200, which is answered with 200.
		XraContext.getContext().requestFilter(headers -> headers.put("X-Filtered", Collections.<Object> singletonList("yes")));
		sessions(session(statusServer, SigningMode.DO_NOT_SIGN, "secret", false)).session("200").get(null);
		assertEquals("yes", lastHeaders.get("X-filtered").get(0));
	}

	@Test
	public void cachedGetAnswersNotModified() throws RequestException {
		// With caching on, assertSame checks that a second get on the same resource hands back the
		// first result object.
		XraContext.getContext().useCaching(true);
		ISession one = sessions(session(device, null, "secret", false)).session("1");
		Session first = one.get(null);
		assertSame(first, one.get(null));
	}

	@Test
	public void redirectIsFollowedOnceToTheSameHost() throws RequestException {
		ISessions sessions = sessions(session(statusServer, SigningMode.SIGN_AS_IF_SECURE, "secret", false));
		String here = "http://localhost:" + statusServer.getAddress().getPort() + "/ws/v1/device/localUiDev/sessions/";
		// Same host and port, and the target answers 200, so the redirect is followed.
		location = here + "200";
		assertNotNull(sessions.session("302").get(null));
		// The device listens on another port, so this redirect is refused as ImplementationError.
		location = "http://localhost:" + device.getAddress().getPort() + "/ws/v1/device/localUiDev/sessions/1";
		assertThrows(ImplementationError.class, () -> sessions.session("302").get(null));
		// The target redirects again, so a second hop is refused.
		location = here + "302";
		assertThrows(ImplementationError.class, () -> sessions.session("302").get(null));
	}

	@Test
	public void statusesGiveTheirExceptions() throws RequestException {
		// A LinkedHashMap keeps this order, so the 401 and 403 calls run before the calls whose
		// headers are checked after the loop.
		Map<Integer, Class<? extends RequestException>> expected = new LinkedHashMap<Integer, Class<? extends RequestException>>();
		expected.put(401, AuthenticationRequired.class);
		expected.put(403, NotAuthorized.class);
		expected.put(404, NoResource.class);
		expected.put(410, NoResource.class);
		expected.put(400, BadParameters.class);
		expected.put(501, UnsupportedOperation.class);
		expected.put(503, SubsystemUnavailable.class);
		expected.put(500, ImplementationError.class);
		ISessions sessions = sessions(session(statusServer, SigningMode.SIGN_AS_IF_SECURE, "secret", false));
		for (Map.Entry<Integer, Class<? extends RequestException>> status : expected.entrySet()) {
			// 404 and 410 both map to NoResource, and every exception keeps the status code that
			// caused it.
			RequestException e = assertThrows(status.getValue(), () -> sessions.session(status.getKey().toString()).get(null));
			assertEquals(status.getKey().intValue(), e.getStatusCode());
		}
		// The realm of the 403's WWW-Authenticate signs the calls after it
		assertTrue(lastHeaders.get("Authorization").get(0).startsWith("OAuth realm=\"device\""));
		// A session with the wrong client secret is expected to fail as CommunicationError.
		assertThrows(CommunicationError.class, () -> sessions(session(device, null, "wrong", false)).get(null, 1, 1, null));
	}

	@Test
	public void closeRevokesTheToken() throws Exception {
		JerseySession session = session(device, null, "secret", false);
		assertTrue(session.establishXraTokenCredentials());
		String token = session.getUserToken();
		String secret = session.getUserSecret();
		// The token answers 200 before close and 401 after it, so close revoked it on the device.
		assertEquals(200, plaintextCall(token, secret));
		session.close();
		assertNull(session.getUserToken());
		assertEquals(401, plaintextCall(token, secret));
	}

	/** A call to the stand-in signed by hand with that token. */
	private static int plaintextCall(final String token, final String secret) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + device.getAddress().getPort()
				+ "/ws/v1/device/localUiDev/sessions").openConnection();
		// The PLAINTEXT signature is the encoded key: the client secret, %26 for &, then the token
		// secret, with no timestamp or nonce.
		connection.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"client\", oauth_token=\"" + token
				+ "\", oauth_signature_method=\"PLAINTEXT\", oauth_signature=\"secret%26" + secret + "\"");
		return (connection.getResponseCode());
	}

	@Test
	public void hmacSignatureMatchesRfc5849Example() {
		// The URI below also carries the query, but sign reads only its path, so the same
		// parameters are passed in through params.
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("file", "vacation.jpg");
		params.add("size", "original");
		MultivaluedMap<String, String> oauth = new MultivaluedMapImpl();
		oauth.add("oauth_consumer_key", "dpf43f3p2l4k3l03");
		oauth.add("oauth_token", "nnpp935s01sl7vtp");
		oauth.add("oauth_signature_method", "HMAC-SHA1");
		oauth.add("oauth_timestamp", "137131202");
		oauth.add("oauth_nonce", "chapoH");
		assertEquals("MdpQcU8iPSUjWoN/UDMsK2sui9I=", XraSigningFilter.sign("GET",
				URI.create("http://photos.example.net/photos?file=vacation.jpg&size=original"), params, oauth,
				"kd94hf93k423kf44&pfkkdhi9sl3r4s00"));
	}
}
