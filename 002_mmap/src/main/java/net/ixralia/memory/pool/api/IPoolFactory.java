/*
 * Builds pools: the one-argument create resolves the configured metrics-provider through
 * Pools.metrics and hands the result to the two-argument create.
 */
package net.ixralia.memory.pool.api;

import java.io.IOException;

public interface IPoolFactory {

	IMMapPoolConfig defaultConfiguration();

	MemoryMappedPool create(IMMapPoolConfig config, IMmapPoolMetrics<?, ?> metrics) throws IOException;

	/** Uses the metrics named by the config's metrics-provider. */
	default MemoryMappedPool create(IMMapPoolConfig config) throws IOException {
		return create(config, Pools.metrics(config.metricsProvider()));
	}

}
