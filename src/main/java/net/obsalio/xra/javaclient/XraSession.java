package net.obsalio.xra.javaclient;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.IWs;

/** A session with one device's XRA web service. */
public interface XraSession {

	/** The resource at a path that starts at the "ws" segment, or null. */
	<T extends IWSResource<?>> T findResource(String path);

	IWs getWs();

	boolean open();

	boolean establishXraTokenCredentials();

	void close();
}
