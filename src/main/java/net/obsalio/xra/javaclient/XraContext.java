/*
 * Keeps per-thread call settings on a thread-local stack. getContext returns the top and creates a
 * default context on first use, pushContext makes a shallow copy of the top current, and
 * popContext discards the top. Setters return the context so that calls chain, and the Jersey
 * filters read these settings while a request is handled. Each push should be paired with a pop so
 * that later calls on the thread see the earlier settings.
 */
package net.obsalio.xra.javaclient;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/** The settings of the calls a thread makes, kept on a per-thread stack. */
public final class XraContext implements Cloneable {

	public enum ParameterLocation { DEFAULT, SPLIT, QUERY_STRING, ENTITY_BODY }

	public enum ParameterFormat { INDIVIDUAL_FORM, FORM_WITH_JSON, DIRECT_JSON }

	public interface RequestFilter {

		void filter(Map<String, List<Object>> headers);
	}

	/**
	 * Each thread starts with its own empty deque, so contexts pushed on one thread are not seen
	 * by another.
	 */
	private static final ThreadLocal<Deque<XraContext>> STACK = new ThreadLocal<Deque<XraContext>>() {
		@Override
		protected Deque<XraContext> initialValue() {
			return (new ArrayDeque<XraContext>());
		}
	};

	private List<String> contentFilter;
	private RequestFilter requestFilter;
	/**
	 * Forwards to java.util.logging under net.obsalio.xra; Level.parse accepts each of the four
	 * level names, since the JDK has levels of the same names.
	 */
	private XraLogger logger = new XraLogger() {
		@Override
		public void log(final Level level, final String message) {
			Logger.getLogger("net.obsalio.xra").log(java.util.logging.Level.parse(level.name()), message);
		}
	};
	/**
	 * Defaults are DEFAULT location, no POST override, individual form fields for query
	 * parameters, direct JSON for bodies, and no caching.
	 */
	private ParameterLocation parameterLocation = ParameterLocation.DEFAULT;
	private boolean usePostMethod;
	private ParameterFormat queryParameterFormat = ParameterFormat.INDIVIDUAL_FORM;
	private ParameterFormat entityParameterFormat = ParameterFormat.DIRECT_JSON;
	private boolean useCaching;

	public static XraContext getContext() {
		Deque<XraContext> stack = STACK.get();
		// The default context is pushed lazily, so the stack is never empty after this call.
		if(stack.isEmpty()) {
			stack.push(new XraContext());
		}
		return (stack.peek());
	}

	/** A copy of the current context, made current. */
	public static XraContext pushContext() {
		try {
			// Object.clone copies field by field, so the copy shares the content filter list,
			// request filter and logger with the context beneath it.
			XraContext context = (XraContext) getContext().clone();
			STACK.get().push(context);
			return (context);
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void popContext() {
		// poll returns null on an empty deque rather than throwing; after popping the default, the
		// next getContext creates a fresh one.
		STACK.get().poll();
	}

	/** The filter applies to the next call only. */
	public XraContext contentFilter(final String... filter) {
		// Arrays.asList gives a fixed-size view of the varargs array, so later writes to an array
		// passed in show through.
		this.contentFilter = Arrays.asList(filter);
		return (this);
	}

	public List<String> getContentFilter() {
		return (this.contentFilter);
	}

	public XraContext clearContentFilter() {
		this.contentFilter = null;
		return (this);
	}

	public XraContext requestFilter(final RequestFilter filter) {
		this.requestFilter = filter;
		return (this);
	}

	public RequestFilter getRequestFilter() {
		return (this.requestFilter);
	}

	public XraContext logger(final XraLogger xraLogger) {
		this.logger = xraLogger;
		return (this);
	}

	public XraLogger getLogger() {
		return (this.logger);
	}

	public XraContext parameterLocation(final ParameterLocation location) {
		this.parameterLocation = location;
		return (this);
	}

	public ParameterLocation getParameterLocation() {
		return (this.parameterLocation);
	}

	public XraContext usePostMethod(final boolean post) {
		this.usePostMethod = post;
		return (this);
	}

	public boolean usePostMethod() {
		return (this.usePostMethod);
	}

	public XraContext queryParameterFormat(final ParameterFormat format) {
		this.queryParameterFormat = format;
		return (this);
	}

	public ParameterFormat getQueryParameterFormat() {
		return (this.queryParameterFormat);
	}

	public XraContext entityParameterFormat(final ParameterFormat format) {
		this.entityParameterFormat = format;
		return (this);
	}

	public ParameterFormat getEntityParameterFormat() {
		return (this.entityParameterFormat);
	}

	public XraContext useCaching(final boolean caching) {
		this.useCaching = caching;
		return (this);
	}

	public boolean useCaching() {
		return (this.useCaching);
	}
}
