/*
 * Session data returned by a read, holding its current token credentials.
 */
package net.obsalio.ws.v1.device.localuidev.sessions;

import net.obsalio.ws.StructureTypeBase;
import net.obsalio.ws.v1.tokenmgt.TokenCredentials;

public class Session extends StructureTypeBase {

	public TokenCredentials currentCredentials;
}
