/*
 * Runs the client end to end from the command line. It builds session options from up to five
 * positional arguments, opens the session and establishes token credentials. It then lists
 * sessions through the chained resource proxies, reads the primary session again through a path
 * string, and shows that a missing session raises NoResource. The finally block closes the session
 * whatever happens after open.
 */
package net.obsalio.xra.example;

import java.util.ArrayList;
import java.util.List;

import net.obsalio.ws.NoResource;
import net.obsalio.ws.RequestException;
import net.obsalio.ws.v1.device.localuidev.sessions.ISession;
import net.obsalio.ws.v1.device.localuidev.sessions.Session;
import net.obsalio.ws.v1.device.localuidev.sessions.Sessions;
import net.obsalio.xra.javaclient.jersey.JerseySession;
import net.obsalio.xra.javaclient.jersey.JerseySessionOptions;

/** Lists a device's sessions: arguments host, port, client token, client secret, and "ui" to use the local UI session. */
public final class ListSessions {

	public static void main(final String[] args) throws RequestException {
		// Each absent argument falls back to its default; a non-numeric second argument makes
		// parseInt throw before any session exists.
		JerseySession session = JerseySession.create(new JerseySessionOptions.Builder()
			.sessionHost(args.length > 0 ? args[0] : "localhost")
			.sessionPort(args.length > 1 ? Integer.parseInt(args[1]) : 8080)
			.clientToken(args.length > 2 ? args[2] : "example-client")
			.clientSecret(args.length > 3 ? args[3] : "example-secret")
			.useUiSession(args.length > 4 && "ui".equals(args[4]))
			.build());
		session.open();
		try {
			if(!session.establishXraTokenCredentials()) {
				System.out.println("Credentials could not be established.");
				return;
			}
			System.out.println("Credentials established.");
			List<Session> list = new ArrayList<Session>();
			// Passes 10 as maxResults and 1 as startIndex; the sessions are appended to list,
			// while the returned Sessions carries only the primary id.
			Sessions sessions = session.getWs().v1().device().localUiDev().sessions().get(null, 10, 1, list);
			System.out.println("Primary session: " + sessions.primarySessionId + "; sessions listed: " + list.size());
			ISession primary = session.findResource("/ws/v1/device/localUiDev/sessions/" + sessions.primarySessionId);
			Session read = primary.get(null);
			System.out.println("Primary session's credentials present: " + (read.currentCredentials.token != null));
			try {
				// The id becomes a path segment of the request, and the NoResource is caught here
				// so that the finally block still ends normally.
				session.getWs().v1().device().localUiDev().sessions().session("no-such-session").get(null);
			} catch (NoResource e) {
				System.out.println("No such session: " + e.getStatusCode() + " " + e.getMessage());
			}
		} finally {
			session.close();
			System.out.println("Closed.");
		}
	}
}
