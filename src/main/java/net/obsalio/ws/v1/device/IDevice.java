/*
 * Device resource; localUiDev() leads on to the sessions subtree.
 */
package net.obsalio.ws.v1.device;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.v1.device.localuidev.ILocalUiDev;

public interface IDevice extends IWSResource<IWSResource<?>> {

	ILocalUiDev localUiDev();
}
