/*
 * Implements an XRA client session over the Jersey HTTP client. It holds the connection options,
 * gets a user token and secret on demand, derives the keys used for sensitive strings, and sends
 * each remote call through a lazily built Jersey client with a fixed chain of filters. A call
 * through processRemoteRequest first makes sure a user token exists, taken either from the primary
 * local UI session or from the token manager. It then builds a RequestInfo, sends the request and
 * extracts the result, following at most one redirect that stays on the same host, port and
 * scheme. The token, secret, derived keys, realm and client are shared mutable state handled under
 * the instance monitor. close revokes a token this session created and destroys the client.
 */
package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.obsalio.ws.CommunicationError;
import net.obsalio.ws.IWSResource;
import net.obsalio.ws.IWs;
import net.obsalio.ws.ImplementationError;
import net.obsalio.ws.PolymorphBase;
import net.obsalio.ws.RequestException;
import net.obsalio.ws.converters.json.SensitiveStringEncryption;
import net.obsalio.ws.v1.device.localuidev.sessions.ISessions;
import net.obsalio.ws.v1.device.localuidev.sessions.Session;
import net.obsalio.ws.v1.device.localuidev.sessions.Sessions;
import net.obsalio.ws.v1.tokenmgt.TokenCredentials;
import net.obsalio.ws.v1.tokenmgt.tokenmanager.CreateTokenParams;
import net.obsalio.ws.v1.tokenmgt.tokenmanager.CreateTokenStatus;
import net.obsalio.ws.v1.tokenmgt.tokenmanager.RevokeTokenParams;
import net.obsalio.ws.v1.tokenmgt.tokenmanager.RevokeTokenStatus;
import net.obsalio.xra.javaclient.XraContext;
import net.obsalio.xra.javaclient.XraLogger;
import net.obsalio.xra.javaclient.XraSession;

/**
 * Instances come only from the static create factories, because both constructors are private.
 */
public final class JerseySession implements XraSession {

	/**
	 * Default chunked-encoding size, in bytes, used by the deprecated factories that take no
	 * explicit value.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 4096;
	/**
	 * Connect and read timeouts in milliseconds (2 s and 10 s), passed straight to the Jersey
	 * client.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 2000;
	public static final int DEFAULT_READ_TIMEOUT = 10000;
	/**
	 * First path segment of every resource path; findResource maps it to the root proxy, and getWs
	 * roots proxies on it.
	 */
	private static final String ROOT_PATH = "ws";

	final JerseySessionOptions sessionOptions;
	private String oauthRealm;
	/**
	 * While true, establishUserToken returns true without fetching and revokeUserTokenInternal
	 * returns early, so token requests made inside those methods cannot start another token
	 * request if they reach them again.
	 */
	private boolean userTokenRequestInProgress;
	private String userToken;
	private String userSecret;
	/**
	 * Always the client secret followed by '&', or just "&" when there is no client secret.
	 */
	private String sensitiveStringDecryptionKey;
	/**
	 * The decryption key with the user secret appended; it is assigned only when sensitive strings
	 * are really encrypted, so it stays null in the plaintext signing modes.
	 */
	private String sensitiveStringEncryptionKey;
	private Client jerseyClient;

	private JerseySession(final JerseySessionOptions options) {
		this.sessionOptions = options;
		// The keys are derived at construction, so the decryption key is set even before any user
		// token exists.
		this.recalculateSensitiveStringEncryptionKeys();
	}

	private JerseySession(final String host, final Integer port, final boolean useSsl, final Integer sessionChunkSize,
			final int sessionConnectTimeout, final int sessionReadTimeout, final SigningMode signingMode,
			final String clientToken, final String clientSecret, final boolean useUiSession) {
		this(new JerseySessionOptions.Builder()
			.sessionHost(host)
			.sessionPort(port)
			.sessionUseSsl(useSsl)
			.sessionChunkSize(sessionChunkSize)
			.sessionConnectTimeout(sessionConnectTimeout)
			.sessionReadTimeout(sessionReadTimeout)
			.signingMode(signingMode)
			.clientToken(clientToken)
			.clientSecret(clientSecret)
			.useUiSession(useUiSession)
			.build());
	}

	public static JerseySession create(final JerseySessionOptions options) {
		return new JerseySession(options);
	}

	/**
	 * @deprecated Use {@link #create(JerseySessionOptions)}
	 */
	@Deprecated
	public static JerseySession create(final String host, final Integer port, final boolean useSsl,
			final Integer sessionChunkSize, final int sessionConnectTimeout, final int sessionReadTimeout,
			final SigningMode signingMode, final String clientToken, final String clientSecret, final boolean useUiSession) {

		// Only the URL-less deprecated factories check the host here; the options-based factory
		// relies on its builder.
		if(host == null || host.length() == 0) {
			throw new IllegalArgumentException("No host specified.");
		}
		return new JerseySession(host, port, useSsl, sessionChunkSize, sessionConnectTimeout, sessionReadTimeout, signingMode, clientToken, clientSecret, useUiSession);

	}

	/**
	 * @deprecated Use {@link #create(JerseySessionOptions)}
	 */
	@Deprecated
	public static JerseySession create(final String host, final Integer port, final boolean useSsl, final SigningMode signingMode,
			final String clientToken, final String clientSecret, final boolean useUiSession) {

		if(host == null || host.length() == 0) {
			throw new IllegalArgumentException("No host specified.");
		}
		return new JerseySession(host, port, useSsl, DEFAULT_CHUNK_SIZE, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, signingMode, clientToken, clientSecret, useUiSession);

	}

	/**
	 * @deprecated Use {@link #create(JerseySessionOptions)}
	 */
	@Deprecated
	public static JerseySession create(final URL baseUrl, final SigningMode signingMode, final String clientToken,
			final String clientSecret, final boolean useUiSession) {

		// Fills in the default chunk size and timeouts and delegates to the full URL overload.
		return create(baseUrl, DEFAULT_CHUNK_SIZE, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
			signingMode, clientToken, clientSecret, useUiSession);
	}

	/**
	 * @deprecated Use {@link #create(JerseySessionOptions)}
	 */
	@Deprecated
	public static JerseySession create(final URL baseUrl, final Integer sessionChunkSize, final int sessionConnectTimeout,
			final int sessionReadTimeout, final SigningMode signingMode, final String clientToken,
			final String clientSecret, final boolean useUiSession) {

		String protocol = baseUrl.getProtocol();
		if(!"http".equals(protocol) && !"https".equals(protocol)) {
			throw new IllegalArgumentException("Invalid protocol.");
		}

		boolean useSsl = "https".equals(protocol);
		String host = baseUrl.getHost();
		if(host == null || host.length() == 0) {
			throw new IllegalArgumentException("No host specified.");
		}

		// URL.getPort returns -1 when the URL names no port, and that -1 is stored as the session
		// port unchanged.
		int port = baseUrl.getPort();
		String path = baseUrl.getPath();
		if(path != null && path.length() > 0) {
			throw new IllegalArgumentException("Path specification not allowed here.");
		}

		return create(host, port, useSsl, sessionChunkSize, sessionConnectTimeout, sessionReadTimeout,
				signingMode, clientToken, clientSecret, useUiSession);
	}

	boolean usePlaintextEncryptionForSensitiveStrings() {
		boolean usePlaintext;
		// Plaintext is chosen only for DO_NOT_SIGN and SIGN_AS_IF_SECURE; any other mode falls
		// back to encryption.
		switch (sessionOptions.effectiveSigningMode) {
			case SIGN_AS_IF_SECURE:
			case DO_NOT_SIGN:
				// When signing is not needed at all, or when we are
				// going to sign over an already secure connection,
				// sensitive strings are not encrypted separately.
				usePlaintext = true;
				break;
			case SIGN_AS_IF_UNSECURE:
				usePlaintext = false;
				break;
			default:
				XraContext.getContext().getLogger().log(XraLogger.Level.WARNING,
					"Unknown signing mode " + sessionOptions.effectiveSigningMode + " assuming full encryption needed.");
				usePlaintext = false;
				break;
		}
		return usePlaintext;
	}

	/**
	 * Example: client secret "abc" and user secret "xyz" give decryption key "abc&" and encryption
	 * key "abc&xyz". With no user secret yet, the encryption key is "abc&".
	 */
	private void recalculateSensitiveStringEncryptionKeys() {
		String secret = this.sessionOptions.clientSecret;
		StringBuilder sb = new StringBuilder();
		if(secret != null) {
			sb.append(secret);
		}
		sb.append('&');
		this.sensitiveStringDecryptionKey = sb.toString();
		if(!usePlaintextEncryptionForSensitiveStrings()) {
			if(userSecret != null) {
				sb.append(userSecret);
			}
			this.sensitiveStringEncryptionKey = sb.toString();
		}
	}

	private void setUserTokenInternal(final String token) {
		// The assert runs only when assertions are enabled; callers must hold this monitor because
		// the token is read from other synchronized methods.
		assert (Thread.holdsLock(this)) : "Multithread error; lock not held";
		this.userToken = token;
	}

	private void setUserSecretInternal(final String secret) {
		assert (Thread.holdsLock(this)) : "Multithread error; lock not held";
		// Any change to the user secret must rebuild the encryption key, including a reset to
		// null, which yields "clientSecret&".
		this.userSecret = secret;
		// Recalculate sensitive string encryption stuff
		recalculateSensitiveStringEncryptionKeys();
	}

	/**
	 * Returns true without any request when signing is off, a token is already held, or a token
	 * request is already running on this thread. Otherwise it fetches the credentials while
	 * holding the monitor, so concurrent callers wait instead of fetching twice.
	 */
	private synchronized boolean establishUserToken() {
		boolean ok = true;
		if(sessionOptions.effectiveSigningMode != SigningMode.DO_NOT_SIGN && this.userToken == null
		   && userTokenRequestInProgress == false) {
			userTokenRequestInProgress = true;
			// Clear request filters
			XraContext newContext = XraContext.pushContext();
			try {
				// Remove content and request filters for this internal request
				newContext.clearContentFilter();
				newContext.requestFilter(null);
				if(this.sessionOptions.useUiSession) {
					// Use the credentials of the primary local UI session
					ISessions iSessions = getWs().v1().device().localUiDev().sessions();
					// In UI mode success depends only on finding a token. The secret is copied
					// when present but is not required, and with no primary session the result is
					// simply false.
					Sessions sessions = iSessions.get(null, 1, 1,null);
					ok = false; // Can't be sure right away
					if(sessions.primarySessionId != null) {
						Session session = iSessions.session(sessions.primarySessionId).get(null);
						if(session != null && session.currentCredentials != null) {
							if(session.currentCredentials.token != null) {
								setUserTokenInternal(session.currentCredentials.token.getString());
								ok = true;
							}
							if(session.currentCredentials.secret != null) {
								setUserSecretInternal(session.currentCredentials.secret.getString());
							}
						}
						if(!ok) {
							XraContext.getContext().getLogger()
									.log(XraLogger.Level.SEVERE, "Unable to find local UI session.");
						}
					}
				} else {
					CreateTokenParams parameters = new CreateTokenParams();
					List<CreateTokenStatus> createTokenStatus = new ArrayList<CreateTokenStatus>();
					// Here a new token is created with default parameters, and success needs both
					// a token and a secret in the reply.
					TokenCredentials tc = getWs().v1().tokenMgt().tokenManager().createToken(parameters, createTokenStatus);
					if(tc != null && tc.token != null && tc.secret != null) {
						this.setUserTokenInternal(tc.token.getString());
						this.setUserSecretInternal(tc.secret.getString());
						ok = true;
					} else {
						ok = false;
					}
				}
			} catch (RequestException e) {
				XraContext.getContext().getLogger()
						.log(XraLogger.Level.SEVERE, "Unable to establish session with device: " + e.getMessage());
				ok = false;
			} finally {
				userTokenRequestInProgress = false;
				XraContext.popContext();
			}
		}
		return (ok);
	}

    private void revokeUserTokenInternal() {
		assert (Thread.holdsLock(this)) : "Multithread error; lock not held";
	    // UI-session credentials are borrowed from that session and never created here, so they
	    // are not revoked. Nothing is sent without a token or while a token request is running.
	    if(this.sessionOptions.useUiSession || this.userToken == null ||
	       userTokenRequestInProgress == true) {
	        return; // Nothing to revoke
        }
		// Clear request filters
		XraContext newContext = XraContext.pushContext();
		try {
			// Remove content and request filters for this internal request
			newContext.clearContentFilter();
			newContext.requestFilter(null);
			// The flag is raised before the revoke call so that request cannot trigger
			// establishUserToken into fetching a new token mid-revoke.
			userTokenRequestInProgress = true;
			RevokeTokenParams parameters = new RevokeTokenParams();
			List<RevokeTokenStatus> revokeTokenStatus = new ArrayList<RevokeTokenStatus>();
			getWs().v1().tokenMgt().tokenManager().revokeToken(parameters, revokeTokenStatus);
	        // The token and secret are cleared only after a successful revoke; when revoking fails
	        // they are kept.
	        this.setUserTokenInternal(null);
		    this.setUserSecretInternal(null);
		} catch (RequestException e) {
			XraContext.getContext().getLogger()
				.log(XraLogger.Level.SEVERE,
			     "Unable to de-establish session with device:" + e.getClass().getSimpleName() + "\n" + e.getMessage());
		} finally {
			userTokenRequestInProgress = false;
			XraContext.popContext();
		}
	}

	/**
	 * Builds the client once and reuses it until close nulls it. The order of the addFilter calls
	 * sets the filter chain order, so keep it when adding or moving filters.
	 */
	private synchronized Client getClient() {
		if(this.jerseyClient == null) {
			ClientConfig config = new DefaultClientConfig();
			config.getClasses().add(ProvideRequestInfoAsFormUrlEncoded.class);
			config.getClasses().add(ProvideRequestInfoAsJson.class);
			config.getClasses().add(ProvideRequestInfoAsMultipart.class);
			config.getClasses().add(ProvideRequestInfoAsOther.class);
			if(this.sessionOptions.sessionUseSsl) {
				// Host-name verification and the SSL context from the options are applied only for
				// HTTPS sessions.
				config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
						new HTTPSProperties(this.sessionOptions.sslHostNameVerifier, this.sessionOptions.sslContext));
			}
			this.jerseyClient = Client.create(config);
			// Add filter for logging
			this.jerseyClient.addFilter(new XraLoggingFilter());
			// Add filter to remove entities
			this.jerseyClient.addFilter(new XraEntityRemoverFilter());

			// Add filter to override HTTP method
			this.jerseyClient.addFilter(new XraMethodOverrideFilter());
			// Add filter to handle XRA signing
			this.jerseyClient.addFilter(new XraSigningFilter());
			// Filter to handle http headers in responses
			this.jerseyClient.addFilter(new XraClientFilter());
			// Automatic redirects are off so that processRemoteRequest can check the target of a
			// redirect before following it.
			this.jerseyClient.setFollowRedirects(false);
			// Copy session settings
			this.jerseyClient.setChunkedEncodingSize(this.sessionOptions.sessionChunkSize);
			this.jerseyClient.setConnectTimeout(this.sessionOptions.sessionConnectTimeout);
			this.jerseyClient.setReadTimeout(this.sessionOptions.sessionReadTimeout);
		}
		return (this.jerseyClient);
	}

	synchronized String getUserToken() {
		return (this.userToken);
	}

	synchronized String getUserSecret() {
		return (this.userSecret);
	}

	synchronized String getSensitiveStringEncryptionKey() {
		return (this.sensitiveStringEncryptionKey);
	}

	synchronized String getSensitiveStringDecryptionKey() {
		return (this.sensitiveStringDecryptionKey);
	}

	synchronized String getOauthRealm() {
		return (this.oauthRealm);
	}

	synchronized void setOauthRealm(final String realm) {
		// The latest realm always wins; a change from one non-null value to another is only
		// logged.
		if((this.oauthRealm != null) && (!realm.equals(this.oauthRealm))) {
			XraContext.getContext().getLogger().log(XraLogger.Level.WARNING,
					"OAuth Realm apparently changed during execution! Previous value: " + this.oauthRealm
							+ " New value: " + realm);
		}
		this.oauthRealm = realm;
	}

	<R, C, S extends PolymorphBase> R processRemoteRequestWithoutRedirect(final String path, final HttpMethod method,
			final Class<R> methodResultClass, final Class<?>[] argClasses, final Type[] argTypes,
			final Object[] params) throws RequestException {
		// Set up sensitive string encryption for this thread
		SensitiveStringEncryption.setThreadCrypter(new JerseyXraCrypter(this));
		// Begin
		if(!establishUserToken()) {
			// Not an authentication problem, this is more like a
			// communication error
			throw new CommunicationError("Unable to establish session with device; unable to issue request.");
		}

		// The order matters: the inputs are extracted from the call arguments before the
		// parameters and cache are prepared and the request is sent.
		RequestInfo<R, C, S> ri = new RequestInfo<R, C, S>(this);
		ri.host = this.sessionOptions.sessionHost;
		ri.port = this.sessionOptions.sessionPort;
		ri.useSsl = this.sessionOptions.sessionUseSsl;
		ri.path = path;
		ri.method = method;
		ri.methodResultClass = methodResultClass;
		ri.argClasses = argClasses;
		ri.argTypes = argTypes;
		ri.args = params;
		// Extract inputs first, before anything else happens
		ri.extractInputs();
		// Now go
		ri.createParameters();
		ri.prepareCache();
		ClientResponse response = ri.makeRequest(getClient());
		// The results are extracted and the cache updated only when the status check returns true;
		// otherwise ri.methodResult is returned as it stands.
		if(ri.checkAndThrowStatusExceptions(response)) {
			ri.extractResults(response);
			ri.updateCache();
		}
		// Return result, if any
		return (ri.methodResult);
	}

	/*
	 * Wrapper that follows a single redirect to the same host, port and
	 * scheme as this session
	 */
	<R, C, S extends PolymorphBase> R processRemoteRequest(final String path, final HttpMethod method,
		final Class<R> methodResultClass, final Class<?>[] argClasses, final Type[] argTypes,
		final Object[] params) throws RequestException {
		// At most one redirect is followed, and it is resent with the same method and arguments.
		try {
			return (processRemoteRequestWithoutRedirect(path, method, methodResultClass, argClasses, argTypes, params));
		} catch (RedirectException re) {
			// Check for validity before forwarding:
			// redirects must go to the same host as this session
			try {
				String host = re.newUri.getHost();
				int port = re.newUri.getPort();
				String scheme = re.newUri.getScheme();
				if((!this.sessionOptions.sessionHost.equals(host)) || (this.sessionOptions.sessionPort != port) || (!((this.sessionOptions.sessionUseSsl) ? "https" : "http").equals(scheme))) {
					throw new ImplementationError("Invalid redirect to " + re.newUri, re,
					                              ResponseStatus.FOUND.getStatusCode());
				}
				// Only the path of the redirect target is kept, and the request goes again to the
				// session's own host and port.
				String redirectPath = re.newUri.getPath();
				return (processRemoteRequestWithoutRedirect(redirectPath, method, methodResultClass, argClasses, argTypes, params));
			} catch (RedirectException re2) {
				// Do not follow a second redirect
				throw new ImplementationError("Invalid second redirect to " + re2.newUri, re,
				                              ResponseStatus.FOUND.getStatusCode());
			}
		}
	}

	/**
	 * Lookup of resources starts at the ROOT_PATH segment.
	 *
	 * @param path
	 * @return A resource of type T, or null if not found.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IWSResource<?>> T findResource(final String path) {
		IWSResource<?> obj = null;
		XraContext.getContext().getLogger().log(XraLogger.Level.FINE, "Locating " + path);
		// Example: "/ws/v1/device" splits into "", "ws", "v1", "device". The leading empty segment
		// is skipped, "ws" yields the root proxy, and each later name is resolved with getChild.
		if(path.length() > 0) {
			String[] names = path.split("/");
			int first = 0;
			if(path.charAt(0) == '/') {
				++first;
			}
			for (int i = first; i < names.length; ++i) {
				if(obj != null) {
					obj = (IWSResource<?>) obj.getChild(names[i]);
				} else {
					// A path whose first segment is not ROOT_PATH leaves obj null, which ends the
					// loop with a null result.
					if(ROOT_PATH.equals(names[i])) {
						obj = getWs();
					}
				}
				// If nothing, we are done anyway
				if(obj == null) {
					break;
				}
			}
		}
		return ((T) obj);
	}

	@Override
	public IWs getWs() {
		// Each call builds a new root proxy bound to this session.
		return (ProxyHandler.newRootProxy(this, IWs.class, ROOT_PATH));
	}

	@Override
	public boolean open() {
		// No connection is opened here; the first request connects and builds the client.
		return true;
	}

	@Override
	public boolean establishXraTokenCredentials() {
		return establishUserToken();
	}

	@Override
	public synchronized void close() {
		// The token is revoked while the client still exists, since the revoke itself is a request
		// sent through it.
		revokeUserTokenInternal();
		if(this.jerseyClient != null) {
			this.jerseyClient.destroy();
			// Clearing the field lets getClient build a new client if the session is used again
			// after close.
			this.jerseyClient = null;
		}
	}

}
