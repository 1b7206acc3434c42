/*
 * Root resource of the tree; v1() leads to the versioned resources.
 */
package net.obsalio.ws;

import net.obsalio.ws.v1.IV1;

public interface IWs extends IWSResource<IWSResource<?>> {

	IV1 v1();
}
