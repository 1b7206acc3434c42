package net.obsalio.ws;

public interface StreamingOutput {

	/** Called with the stream that a response carried. */
	void setProvider(StreamingInput provider);
}
