/*
 * Version 1 resource, leading to the device and token-management subtrees.
 */
package net.obsalio.ws.v1;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.v1.device.IDevice;
import net.obsalio.ws.v1.tokenmgt.ITokenMgt;

public interface IV1 extends IWSResource<IWSResource<?>> {

	IDevice device();

	ITokenMgt tokenMgt();
}
