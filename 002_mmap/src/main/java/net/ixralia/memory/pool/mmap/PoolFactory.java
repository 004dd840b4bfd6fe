/*
 * Implements IPoolFactory by delegating the default configuration to MMapPoolConfig and the
 * building of a pool from a configuration and metrics sink to MemoryMappedPoolImpl.
 */
package net.ixralia.memory.pool.mmap;

import java.io.IOException;

import net.ixralia.memory.pool.api.IMMapPoolConfig;
import net.ixralia.memory.pool.api.IMmapPoolMetrics;
import net.ixralia.memory.pool.api.IPoolFactory;
import net.ixralia.memory.pool.api.MemoryMappedPool;

public class PoolFactory implements IPoolFactory {

	@Override
	public IMMapPoolConfig defaultConfiguration() {
		return MMapPoolConfig.loadDefault();
	}

	@Override
	public MemoryMappedPool create(IMMapPoolConfig cfg, IMmapPoolMetrics<?, ?> metrics) throws IOException {
		return MemoryMappedPoolImpl.create(cfg, metrics);
	}

}
