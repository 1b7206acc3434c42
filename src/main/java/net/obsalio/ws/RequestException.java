package net.obsalio.ws;

/** Base of every failed call; the HTTP status code is 0 where there is none. */
public class RequestException extends Exception {

	private final int statusCode;

	public RequestException(final String message, final Throwable cause, final int statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return (this.statusCode);
	}
}
