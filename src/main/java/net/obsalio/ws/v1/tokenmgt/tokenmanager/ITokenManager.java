/*
 * Token manager resource with two calls, each filling a caller-supplied status list. Under the
 * proxy handler, both names are neither get, put nor delete, so each is sent as POST to this path
 * plus the method name.
 */
package net.obsalio.ws.v1.tokenmgt.tokenmanager;

import java.util.List;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.RequestException;
import net.obsalio.ws.v1.tokenmgt.TokenCredentials;

public interface ITokenManager extends IWSResource<IWSResource<?>> {

	TokenCredentials createToken(CreateTokenParams params, List<CreateTokenStatus> status) throws RequestException;

	void revokeToken(RevokeTokenParams params, List<RevokeTokenStatus> status) throws RequestException;
}
