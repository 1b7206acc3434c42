/*
 * Maps HTTP status codes to named constants and to their families. The constants cover 2xx to 5xx
 * only, so 1xx codes have none. familyOf classifies any int by its hundreds digit, whether or not
 * a constant exists for it.
 */
package net.obsalio.xra.javaclient.jersey;

import javax.ws.rs.core.Response;

/** The standard HTTP status codes, the same set as Jersey's ClientResponse.Status. */
enum ResponseStatus {
	OK(200), CREATED(201), ACCEPTED(202), NON_AUTHORITATIVE_INFORMATION(203), NO_CONTENT(204), RESET_CONTENT(205),
	PARTIAL_CONTENT(206), MOVED_PERMANENTLY(301), FOUND(302), SEE_OTHER(303), NOT_MODIFIED(304), USE_PROXY(305),
	TEMPORARY_REDIRECT(307), BAD_REQUEST(400), UNAUTHORIZED(401), PAYMENT_REQUIRED(402), FORBIDDEN(403), NOT_FOUND(404),
	METHOD_NOT_ALLOWED(405), NOT_ACCEPTABLE(406), PROXY_AUTHENTICATION_REQUIRED(407), REQUEST_TIMEOUT(408),
	CONFLICT(409), GONE(410), LENGTH_REQUIRED(411), PRECONDITION_FAILED(412), REQUEST_ENTITY_TOO_LARGE(413),
	REQUEST_URI_TOO_LONG(414), UNSUPPORTED_MEDIA_TYPE(415), REQUESTED_RANGE_NOT_SATISFIABLE(416),
	EXPECTATION_FAILED(417), INTERNAL_SERVER_ERROR(500), NOT_IMPLEMENTED(501), BAD_GATEWAY(502),
	SERVICE_UNAVAILABLE(503), GATEWAY_TIMEOUT(504), HTTP_VERSION_NOT_SUPPORTED(505);

	private final int statusCode;

	ResponseStatus(final int statusCode) {
		this.statusCode = statusCode;
	}

	int getStatusCode() {
		return (this.statusCode);
	}

	static ResponseStatus fromStatusCode(final int statusCode) {
		// Scans the 37 constants in order; a code with no constant, such as 100 or 306, gives
		// null, which callers must handle.
		for (ResponseStatus status : values()) {
			if(status.statusCode == statusCode) {
				return (status);
			}
		}
		return (null);
	}

	static Response.Status.Family familyOf(final int statusCode) {
		// Integer division picks the class: 404 / 100 is 4, giving CLIENT_ERROR. Codes below 100,
		// negative ones included, and codes of 600 or more give OTHER.
		switch (statusCode / 100) {
			case 1:
				return (Response.Status.Family.INFORMATIONAL);
			case 2:
				return (Response.Status.Family.SUCCESSFUL);
			case 3:
				return (Response.Status.Family.REDIRECTION);
			case 4:
				return (Response.Status.Family.CLIENT_ERROR);
			case 5:
				return (Response.Status.Family.SERVER_ERROR);
			default:
				return (Response.Status.Family.OTHER);
		}
	}
}
