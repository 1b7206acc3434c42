/*
 * Summary returned by a session listing, naming the primary session's id.
 */
package net.obsalio.ws.v1.device.localuidev.sessions;

import net.obsalio.ws.StructureTypeBase;

public class Sessions extends StructureTypeBase {

	public String primarySessionId;
}
