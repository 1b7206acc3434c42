/*
 * Token-management resource whose tokenManager() child carries the token calls.
 */
package net.obsalio.ws.v1.tokenmgt;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.v1.tokenmgt.tokenmanager.ITokenManager;

public interface ITokenMgt extends IWSResource<IWSResource<?>> {

	ITokenManager tokenManager();
}
