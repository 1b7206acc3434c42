/*
 * Caches GET results together with their entity tags. A static map holds one cache per path,
 * shared by every session in the JVM, and within a cache there is one entry per distinct parameter
 * map. Both levels are concurrent maps.
 */
package net.obsalio.xra.javaclient.jersey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MultivaluedMap;

/** The results of GET calls by their entity tags, one shared cache a path. */
final class ResourceCache {

	private static final ConcurrentMap<String, ResourceCache> CACHES = new ConcurrentHashMap<String, ResourceCache>();

	private final Map<ResourceCacheKey, ResourceCacheEntry<?>> entries = new ConcurrentHashMap<ResourceCacheKey, ResourceCacheEntry<?>>();

	static ResourceCache getCache(final String path) {
		// putIfAbsent followed by get hands racing threads the same winning instance; a spare
		// cache is built on each call even when one already exists.
		CACHES.putIfAbsent(path, new ResourceCache());
		return (CACHES.get(path));
	}

	@SuppressWarnings("unchecked")
	<R> ResourceCacheEntry<R> get(final ResourceCacheKey key) {
		// Unchecked cast: the caller must ask for the result type that was stored under this key.
		return ((ResourceCacheEntry<R>) this.entries.get(key));
	}

	<R> void put(final ResourceCacheKey key, final ResourceCacheEntry<R> entry) {
		this.entries.put(key, entry);
	}

	static final class ResourceCacheKey {

		private final MultivaluedMap<String, String> parameters;

		ResourceCacheKey(final MultivaluedMap<String, String> parameters) {
			this.parameters = parameters;
		}

		@Override
		public boolean equals(final Object other) {
			// Keys are equal when their parameter maps are equal, so a map must not change after
			// it serves as a key, or lookups miss.
			return (other instanceof ResourceCacheKey && this.parameters.equals(((ResourceCacheKey) other).parameters));
		}

		@Override
		public int hashCode() {
			return (this.parameters.hashCode());
		}
	}

	static final class ResourceCacheEntry<R> {

		final EntityTag tag;
		final R object;

		ResourceCacheEntry(final EntityTag tag, final R object) {
			this.tag = tag;
			this.object = object;
		}
	}
}
