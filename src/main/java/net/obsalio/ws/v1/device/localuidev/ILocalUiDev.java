/*
 * Resource under the device whose sessions() child gives the session collection.
 */
package net.obsalio.ws.v1.device.localuidev;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.v1.device.localuidev.sessions.ISessions;

public interface ILocalUiDev extends IWSResource<IWSResource<?>> {

	ISessions sessions();
}
