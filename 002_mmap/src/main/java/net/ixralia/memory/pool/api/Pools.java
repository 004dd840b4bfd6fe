/*
 * Entry points for the pool API: factory takes the first IPoolFactory registered through
 * ServiceLoader, and metrics turns a metrics-provider name into an IMmapPoolMetrics, falling back
 * to one shared instance that ignores every event.
 */
package net.ixralia.memory.pool.api;

import java.util.ServiceLoader;

public class Pools {

	/**
	 * Returns null handles, so the pool gets null back for every segment and chunk it reports.
	 */
	private static final IMmapPoolMetrics<Object, Object> NO_METRICS = new IMmapPoolMetrics<>() {

		@Override
		public Object onSegmentCreated(long id, long size, SegmentBacking backing) {
			return null;
		}

		@Override
		public void onSegmentClosed(Object segment) {
		}

		@Override
		public Object onChunkAllocated(Object segment, long offset, int size) {
			return null;
		}

		@Override
		public void onChunkReleased(Object chunk) {
		}

		@Override
		public void onChunkLeaked(Object chunk, Throwable allocationTrace) {
		}
	};

	/** The factory registered in META-INF/services. */
	public static IPoolFactory factory() {
		return ServiceLoader.load(IPoolFactory.class).findFirst()
				.orElseThrow(() -> new IllegalStateException("No IPoolFactory registered"));
	}

	/** "" records nothing; otherwise the class name of the IMmapPoolMetrics to create. */
	public static IMmapPoolMetrics<?, ?> metrics(String provider) {
		if (provider.isEmpty()) {
			return NO_METRICS;
		}
		try {
			// The named class needs a no-argument constructor that reflection can call; any
			// reflective failure becomes an IllegalArgumentException naming the provider.
			return (IMmapPoolMetrics<?, ?>) Class.forName(provider).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create metrics-provider " + provider, e);
		}
	}

}
