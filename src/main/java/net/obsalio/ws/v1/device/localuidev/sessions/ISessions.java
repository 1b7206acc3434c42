/*
 * Session collection: get takes paging arguments, appends sessions to the given list and returns
 * the summary, while session(id) addresses one session.
 */
package net.obsalio.ws.v1.device.localuidev.sessions;

import java.util.List;

import net.obsalio.ws.IWSResource;
import net.obsalio.ws.RequestException;

public interface ISessions extends IWSResource<IWSResource<?>> {

	Sessions get(GetSessionsParams params, int maxResults, int startIndex, List<Session> sessions) throws RequestException;

	ISession session(String sessionId);
}
