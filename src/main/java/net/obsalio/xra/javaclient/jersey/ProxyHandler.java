/*
 * Backs each resource interface with a dynamic proxy that knows its session, its interface and its
 * path. Calls that return a resource build a child proxy one segment deeper, and getChild finds
 * such a method by name. Any other call becomes a remote request on the session. For example, a
 * root proxy named ws has path /ws, and calling v1() on it gives a proxy for /ws/v1.
 */
package net.obsalio.xra.javaclient.jersey;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import net.obsalio.ws.IWSResource;

/** A resource interface as a proxy: resource methods give child proxies, the others are remote calls. */
final class ProxyHandler implements InvocationHandler {

	private static final Class<?>[] STRING_ARGUMENT = { String.class };

	private final JerseySession session;
	private final Class<?> type;
	private final String path;

	private ProxyHandler(final JerseySession session, final Class<?> type, final String path) {
		this.session = session;
		this.type = type;
		this.path = path;
	}

	static <T> T newRootProxy(final JerseySession session, final Class<T> type, final String name) {
		return (newProxy(session, type, "/" + name));
	}

	private static <T> T newProxy(final JerseySession session, final Class<T> type, final String path) {
		return (type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new ProxyHandler(session, type, path))));
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		// Object methods such as toString run on the handler itself, never as remote calls.
		if(method.getDeclaringClass() == Object.class) {
			return (method.invoke(this, args));
		}
		if(method.getDeclaringClass() == IWSResource.class) {
			// getChild(name): the resource method of that name, else the one taking the name as its argument
			for (int pass = 0; pass < 2; ++pass) {
				// For example, getChild("sessions") on a localUiDev proxy matches sessions() in
				// pass 0. getChild("abc") on a sessions proxy finds no such name, so it falls to
				// session(String) in pass 1 and gives .../sessions/abc.
				for (Method m : this.type.getMethods()) {
					if(IWSResource.class.isAssignableFrom(m.getReturnType()) && (pass == 0
							? m.getParameterTypes().length == 0 && m.getName().equals(args[0])
							: Arrays.equals(m.getParameterTypes(), STRING_ARGUMENT))) {
						return (child(m, pass == 0 ? null : args));
					}
				}
			}
			// Neither pass found a fitting method.
			return (null);
		}
		if(IWSResource.class.isAssignableFrom(method.getReturnType())) {
			return (child(method, args));
		}
		String name = method.getName();
		// Only get, put and delete keep their own verb; any other method name is sent as POST.
		HttpMethod httpMethod = "get".equals(name) ? HttpMethod.GET
				: "put".equals(name) ? HttpMethod.PUT : "delete".equals(name) ? HttpMethod.DELETE : HttpMethod.POST;
		// POST addresses an action below this path: createToken on /ws/v1/tokenMgt/tokenManager
		// posts to /ws/v1/tokenMgt/tokenManager/createToken.
		String remotePath = httpMethod == HttpMethod.POST ? this.path + "/" + name : this.path;
		// A no-argument method passes null args, which become an empty array here.
		return (this.session.processRemoteRequest(remotePath, httpMethod, method.getReturnType(), method.getParameterTypes(),
				method.getGenericParameterTypes(), args == null ? new Object[0] : args));
	}

	private Object child(final Method method, final Object[] args) {
		// The segment is the method name when there are no arguments, otherwise the first
		// argument's string form, such as a session id.
		return (newProxy(this.session, method.getReturnType(),
				this.path + "/" + (args == null || args.length == 0 ? method.getName() : args[0])));
	}
}
