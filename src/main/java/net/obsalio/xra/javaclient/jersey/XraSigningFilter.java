/*
 * Adds an OAuth 1.0 Authorization header to each outgoing request unless the session's effective
 * signing mode is DO_NOT_SIGN. handle collects the consumer key, the user token when there is one,
 * the method, a timestamp and a nonce. It asks sign for a signature over those and the request's
 * parameters, then writes them all, after the realm, into the header. encode serves both the base
 * string and the header values.
 */
package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.MultivaluedMap;

/** Signs each request with an OAuth 1.0 (RFC 5849) Authorization header, as the session's signing mode says. */
final class XraSigningFilter extends ClientFilter {

	/**
	 * One generator, shared by every request and thread, draws the nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public ClientResponse handle(final ClientRequest request) {
		RequestInfo<?, ?, ?> requestInfo = (RequestInfo<?, ?, ?>) request.getEntity();
		JerseySession session = requestInfo.session;
		JerseySessionOptions options = session.sessionOptions;
		if(options.effectiveSigningMode != SigningMode.DO_NOT_SIGN) {
			MultivaluedMap<String, String> oauth = new MultivaluedMapImpl();
			oauth.add("oauth_consumer_key", options.clientToken);
			String token = session.getUserToken();
			if(token != null) {
				oauth.add("oauth_token", token);
			}
			// SIGN_AS_IF_SECURE picks PLAINTEXT, whose signature is the key itself; every other
			// signing mode picks HMAC-SHA1.
			oauth.add("oauth_signature_method",
					options.effectiveSigningMode == SigningMode.SIGN_AS_IF_SECURE ? "PLAINTEXT" : "HMAC-SHA1");
			// The timestamp is in whole seconds since the epoch.
			oauth.add("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
			oauth.add("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
			// The key is the encoded client secret, then &, then the encoded user secret; with no
			// user secret yet, a client secret of secret gives secret&.
			String key = encode(options.clientSecret) + "&" + encode(session.getUserSecret());
			// The signature is added to oauth only after signing, so it never enters its own base
			// string.
			oauth.add("oauth_signature", sign(request.getMethod(), request.getURI(), requestInfo.allParams, oauth, key));
			String realm = session.getOauthRealm();
			// A null realm gives realm="" in the header, and only the first value of each oauth
			// parameter is written.
			StringBuilder header = new StringBuilder("OAuth realm=\"").append(realm == null ? "" : realm).append('"');
			for (Map.Entry<String, List<String>> parameter : oauth.entrySet()) {
				header.append(", ").append(parameter.getKey()).append("=\"").append(encode(parameter.getValue().get(0))).append('"');
			}
			request.getHeaders().putSingle("Authorization", header.toString());
		}
		return (getNext().handle(request));
	}

	/** The signature of a request by the oauth parameters' signature method: PLAINTEXT or HMAC-SHA1. */
	static String sign(final String method, final URI uri, final MultivaluedMap<String, String> params,
			final MultivaluedMap<String, String> oauth, final String key) {
		// PLAINTEXT returns the key unencoded; handle encodes it when writing the header, so
		// secret&usersecret is sent as secret%26usersecret.
		if("PLAINTEXT".equals(oauth.getFirst("oauth_signature_method"))) {
			return (key);
		}
		// Parameters, encoded, sorted by name then value
		Map<String, List<String>> sorted = new TreeMap<String, List<String>>();
		// Request and oauth parameters go into one map, and a name present in both keeps the
		// values from both.
		for (MultivaluedMap<String, String> map : new MultivaluedMap[] { params, oauth }) {
			for (Map.Entry<String, List<String>> parameter : map.entrySet()) {
				for (String value : parameter.getValue()) {
					String name = encode(parameter.getKey());
					if(!sorted.containsKey(name)) {
						sorted.put(name, new ArrayList<String>());
					}
					sorted.get(name).add(encode(value));
				}
			}
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, List<String>> parameter : sorted.entrySet()) {
			// Values are sorted only within each name, after encoding, so the order follows the
			// encoded text.
			Collections.sort(parameter.getValue());
			for (String value : parameter.getValue()) {
				normalized.append(normalized.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(value);
			}
		}
		int port = uri.getPort();
		String scheme = uri.getScheme().toLowerCase();
		boolean defaultPort = port < 0 || (port == 80 && "http".equals(scheme)) || (port == 443 && "https".equals(scheme));
		String baseUri = scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + uri.getRawPath();
		// The upper-cased method, the encoded base URI and the encoded parameter string are joined
		// by &, so the parameter string ends up encoded twice.
		String base = method.toUpperCase() + "&" + encode(baseUri) + "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return (Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Percent-encoding as RFC 5849 asks; null as empty. */
	static String encode(final String text) {
		try {
			// URLEncoder follows form encoding, so its + for a space, its bare * and its %7E for ~
			// are rewritten to %20, %2A and ~.
			return (text == null ? "" : URLEncoder.encode(text, XraConstants.UTF8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
