package net.obsalio.ws;

public interface IWSResource<C> {

	/** The child resource of that name, or null. */
	C getChild(String name);
}
