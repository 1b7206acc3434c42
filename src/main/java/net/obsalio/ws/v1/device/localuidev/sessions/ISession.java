/*
 * One session resource; get reads its state as a Session or throws RequestException.
 */
package net.obsalio.ws.v1.device.localuidev.sessions;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.RequestException;

public interface ISession extends IWSResource<IWSResource<?>> {

	Session get(GetSessionParams params) throws RequestException;
}
