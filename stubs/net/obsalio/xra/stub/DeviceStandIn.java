// A plain stand-in for the device that serves the XRA web service, for the tests and the example: not the device.
package net.obsalio.xra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class DeviceStandIn implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern AUTHORIZATION_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final String SESSIONS_PATH = "/ws/v1/device/localUiDev/sessions";
	private static final String TOKEN_MANAGER_PATH = "/ws/v1/tokenMgt/tokenManager/";

	private final SecureRandom random = new SecureRandom();
	private final String clientToken;
	private final String clientSecret;
	/** Issued tokens and their secrets; the local UI session's among them. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final String uiToken = newSecret();

	private DeviceStandIn(final String clientToken, final String clientSecret) {
		this.clientToken = clientToken;
		this.clientSecret = clientSecret;
		this.tokens.put(this.uiToken, newSecret());
	}

	/** Serves on localhost at that port, 0 for a free one. */
	public static HttpServer start(final int port, final String clientToken, final String clientSecret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new DeviceStandIn(clientToken, clientSecret));
		server.start();
		return (server);
	}

	public static void main(final String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "example-client",
				args.length > 2 ? args[2] : "example-secret");
		System.out.println("Device stand-in listening on http://localhost:" + server.getAddress().getPort());
	}

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		String method = override != null ? override : exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		addForm(params, exchange.getRequestURI().getRawQuery());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String body = read(exchange.getRequestBody());
		if(type.startsWith("application/json")) {
			params.put("_", Collections.singletonList(body));
		} else if(type.startsWith("application/x-www-form-urlencoded")) {
			addForm(params, body);
		}
		Map<String, String> oauth = new HashMap<String, String>();
		Matcher field = AUTHORIZATION_FIELD.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		while (field.find()) {
			oauth.put(field.group(1), URLDecoder.decode(field.group(2), "UTF-8"));
		}
		String token = oauth.get("oauth_token");
		boolean hmac = "HMAC-SHA1".equals(oauth.get("oauth_signature_method"));
		int status = 200;
		ObjectNode answer = MAPPER.createObjectNode();
		if(!signedByClient(method, "http://" + exchange.getRequestHeaders().getFirst("Host") + path, params, oauth)) {
			status = 401;
		} else if(path.equals(TOKEN_MANAGER_PATH + "createToken") && method.equals("POST")) {
			String newToken = newSecret();
			this.tokens.put(newToken, newSecret());
			answer.put("body", credentials(newToken));
		} else if(path.equals(TOKEN_MANAGER_PATH + "revokeToken") && method.equals("POST") && token != null) {
			this.tokens.remove(token);
		} else if(path.equals(SESSIONS_PATH) && method.equals("GET")) {
			List<String> filter = values(params, "contentFilter");
			ArrayNode sessions = answer.putArray("sessions");
			// The one session stands at index 1
			if(number(params, "startIndex", 1) == 1 && number(params, "maxResults", 1) > 0) {
				ObjectNode session = session();
				if(!filter.isEmpty() && !filter.contains("*")) {
					session.retain(filter);
				}
				sessions.add(session);
			}
			if(!filter.isEmpty()) {
				answer.putPOJO("contentFilter", filter);
			}
			answer.putObject("body").put("primarySessionId", "1");
		} else if(path.equals(SESSIONS_PATH + "/1") && method.equals("GET")) {
			answer.put("body", session());
		} else {
			status = 404;
		}
		byte[] out = (status == 200 ? MAPPER.writeValueAsString(answer) : ": " + path).getBytes(StandardCharsets.UTF_8);
		// Token and secret go encrypted to HMAC-SHA1 callers; the ETag is of the plain answer, as an encrypted value differs each time
		String eTag = "\"" + Integer.toHexString(Arrays.hashCode(out)) + "\"";
		if(status == 200 && hmac) {
			for (JsonNode credentials : answer.findParents("secret")) {
				((ObjectNode) credentials).put("token", encrypt(credentials.get("token").asText()));
				((ObjectNode) credentials).put("secret", encrypt(credentials.get("secret").asText()));
			}
			out = MAPPER.writeValueAsBytes(answer);
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain");
		if(status == 200 && method.equals("GET")) {
			exchange.getResponseHeaders().set("ETag", eTag);
			if(eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				status = 304;
			}
		}
		System.out.println(method + " " + path + " " + status);
		exchange.sendResponseHeaders(status, status == 304 ? -1 : out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(status == 304 ? new byte[0] : out);
		}
	}

	private ObjectNode session() {
		ObjectNode session = MAPPER.createObjectNode();
		session.put("id", "1");
		session.put("currentCredentials", credentials(this.uiToken));
		return (session);
	}

	private ObjectNode credentials(final String token) {
		ObjectNode credentials = MAPPER.createObjectNode();
		credentials.put("token", token);
		credentials.put("secret", this.tokens.get(token));
		return (credentials);
	}

	/** Base64 of a random salt, a random IV and the AES/GCM cipher text under a PBKDF2 key from the client's secret and "&". */
	private String encrypt(final String text) throws IOException {
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		this.random.nextBytes(salt);
		this.random.nextBytes(iv);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(salt);
		bytes.write(iv);
		try {
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec((this.clientSecret + "&").toCharArray(), salt, 65536, 256)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			bytes.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return (Base64.getEncoder().encodeToString(bytes.toByteArray()));
	}

	/** A valid PLAINTEXT or HMAC-SHA1 signature of this client, with a token that is issued and not revoked, if any. */
	private boolean signedByClient(final String method, final String uri, final Map<String, List<String>> params,
			final Map<String, String> oauth) throws IOException {
		String token = oauth.get("oauth_token");
		String tokenSecret = token == null ? "" : this.tokens.get(token);
		if(!this.clientToken.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null) {
			return (false);
		}
		String key = encode(this.clientSecret) + "&" + encode(tokenSecret);
		if("PLAINTEXT".equals(oauth.get("oauth_signature_method"))) {
			return (key.equals(oauth.get("oauth_signature")));
		}
		List<String[]> pairs = new ArrayList<String[]>();
		for (Map.Entry<String, List<String>> param : params.entrySet()) {
			for (String value : param.getValue()) {
				pairs.add(new String[] { encode(param.getKey()), encode(value) });
			}
		}
		for (Map.Entry<String, String> param : oauth.entrySet()) {
			if(param.getKey().startsWith("oauth_") && !param.getKey().equals("oauth_signature")) {
				pairs.add(new String[] { encode(param.getKey()), encode(param.getValue()) });
			}
		}
		pairs.sort(Comparator.comparing((String[] pair) -> pair[0]).thenComparing(pair -> pair[1]));
		StringBuilder normalized = new StringBuilder();
		for (String[] pair : pairs) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] signature = mac.doFinal((method + "&" + encode(uri) + "&" + encode(normalized.toString())).getBytes(StandardCharsets.UTF_8));
			return ("HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
					&& Base64.getEncoder().encodeToString(signature).equals(oauth.get("oauth_signature")));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A parameter's values, given singly or in the JSON parameter "_". */
	private static List<String> values(final Map<String, List<String>> params, final String name) throws IOException {
		List<String> values = new ArrayList<String>();
		if(params.containsKey(name)) {
			values.addAll(params.get(name));
		}
		JsonNode json = params.containsKey("_") ? MAPPER.readTree(params.get("_").get(0)).get(name) : null;
		if(json != null) {
			for (JsonNode value : json.isArray() ? json : Collections.singletonList(json)) {
				values.add(value.asText());
			}
		}
		return (values);
	}

	private static int number(final Map<String, List<String>> params, final String name, final int none) throws IOException {
		List<String> values = values(params, name);
		return (values.isEmpty() ? none : Integer.parseInt(values.get(0)));
	}

	private static void addForm(final Map<String, List<String>> params, final String form) throws UnsupportedEncodingException {
		if(form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] parts = pair.split("=", 2);
				String name = URLDecoder.decode(parts[0], "UTF-8");
				if(!params.containsKey(name)) {
					params.put(name, new ArrayList<String>());
				}
				params.get(name).add(parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
	}

	private static String encode(final String text) throws UnsupportedEncodingException {
		return (URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
	}

	private static String read(final InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return (new String(bytes.toByteArray(), StandardCharsets.UTF_8));
	}

	private String newSecret() {
		return (Long.toHexString(this.random.nextLong()));
	}
}
