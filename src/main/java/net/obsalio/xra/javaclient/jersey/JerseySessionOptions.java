/*
 * Holds immutable connection and credential settings for a Jersey session, built only through the
 * nested Builder. The builder records raw choices, with null meaning unset, and the private
 * constructor resolves them. The port is chosen from SSL, the chunk size and timeouts come from
 * JerseySession's defaults, the signing mode is chosen from SSL, and the SSL context falls back to
 * the platform default. Fields are package-private, so the session classes read them directly.
 */
package net.obsalio.xra.javaclient.jersey;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public final class JerseySessionOptions {

	final String sessionHost;
	final int sessionPort;
	final boolean sessionUseSsl;
	final Integer sessionChunkSize;
	final int sessionConnectTimeout;
	final int sessionReadTimeout;
	final SigningMode effectiveSigningMode;
	final String clientToken;
	final String clientSecret;
	final boolean useUiSession;
	final SSLContext sslContext;
	final HostnameVerifier sslHostNameVerifier;

	/**
	 * Throws NoSuchAlgorithmException only through SSLContext.getDefault, reached when no context
	 * was set.
	 */
	private JerseySessionOptions(final Builder b) throws NoSuchAlgorithmException {
		this.sessionHost = b.sessionHost;
		// A null or negative port takes the scheme default: -1 with SSL gives 443, and null
		// without SSL gives 80. A port of 0 is kept.
		this.sessionPort = (b.sessionPort == null || b.sessionPort < 0) ? (b.sessionUseSsl ? 443 : 80) : b.sessionPort;
		this.sessionUseSsl = b.sessionUseSsl;
		// A null chunk size, connect timeout or read timeout takes JerseySession's matching
		// default; any set value, 0 included, is kept.
		this.sessionChunkSize = b.sessionChunkSize == null ? JerseySession.DEFAULT_CHUNK_SIZE : b.sessionChunkSize;
		this.sessionConnectTimeout = b.sessionConnectTimeout == null ? JerseySession.DEFAULT_CONNECT_TIMEOUT : b.sessionConnectTimeout;
		this.sessionReadTimeout = b.sessionReadTimeout == null ? JerseySession.DEFAULT_READ_TIMEOUT : b.sessionReadTimeout;
		// An explicit mode wins; otherwise SSL picks between the two sign-as-if modes, so
		// DO_NOT_SIGN comes only from setting it.
		this.effectiveSigningMode = b.signingMode != null ? b.signingMode
				: (b.sessionUseSsl ? SigningMode.SIGN_AS_IF_SECURE : SigningMode.SIGN_AS_IF_UNSECURE);
		this.clientToken = b.clientToken;
		this.clientSecret = b.clientSecret;
		this.useUiSession = b.useUiSession;
		// Jersey's HTTPSProperties refuses a null context
		this.sslContext = b.sslContext == null ? SSLContext.getDefault() : b.sslContext;
		this.sslHostNameVerifier = b.sslHostNameVerifier;
	}

	public static final class Builder {

		private String sessionHost;
		private Integer sessionPort;
		private boolean sessionUseSsl;
		private Integer sessionChunkSize;
		private Integer sessionConnectTimeout;
		private Integer sessionReadTimeout;
		private SigningMode signingMode;
		private String clientToken;
		private String clientSecret;
		private boolean useUiSession;
		private SSLContext sslContext;
		private HostnameVerifier sslHostNameVerifier;

		public Builder sessionHost(final String host) {
			this.sessionHost = host;
			return (this);
		}

		/** Null or negative: 443 with SSL, else 80. */
		public Builder sessionPort(final Integer port) {
			this.sessionPort = port;
			return (this);
		}

		public Builder sessionUseSsl(final boolean useSsl) {
			this.sessionUseSsl = useSsl;
			return (this);
		}

		public Builder sessionChunkSize(final Integer chunkSize) {
			this.sessionChunkSize = chunkSize;
			return (this);
		}

		/**
		 * The int autoboxes into the Integer field, so once this is called the timeout can no
		 * longer fall back to the default.
		 */
		public Builder sessionConnectTimeout(final int timeout) {
			this.sessionConnectTimeout = timeout;
			return (this);
		}

		public Builder sessionReadTimeout(final int timeout) {
			this.sessionReadTimeout = timeout;
			return (this);
		}

		/** None: SIGN_AS_IF_SECURE over SSL, SIGN_AS_IF_UNSECURE without. */
		public Builder signingMode(final SigningMode mode) {
			this.signingMode = mode;
			return (this);
		}

		public Builder clientToken(final String token) {
			this.clientToken = token;
			return (this);
		}

		public Builder clientSecret(final String secret) {
			this.clientSecret = secret;
			return (this);
		}

		public Builder useUiSession(final boolean uiSession) {
			this.useUiSession = uiSession;
			return (this);
		}

		public Builder sslContext(final SSLContext context) {
			this.sslContext = context;
			return (this);
		}

		public Builder sslHostNameVerifier(final HostnameVerifier verifier) {
			this.sslHostNameVerifier = verifier;
			return (this);
		}

		public JerseySessionOptions build() {
			try {
				return (new JerseySessionOptions(this));
			} catch (NoSuchAlgorithmException e) {
				// The checked exception from resolving the default SSL context is rethrown
				// unchecked, so build declares nothing.
				throw new IllegalStateException(e);
			}
		}
	}
}
