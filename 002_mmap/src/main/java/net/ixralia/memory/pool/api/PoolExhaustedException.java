package net.ixralia.memory.pool.api;

import java.io.IOException;

/**
 * No segment could be had for an allocation in time.
 */
public class PoolExhaustedException extends IOException {

	public PoolExhaustedException(String message) {
		super(message);
	}

}
