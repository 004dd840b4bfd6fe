package net.ixralia.memory.pool.mmap;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes mapped by live segments: locked (memfd, held in memory) and flushable (real file, can be
 * written back to disk). Updated from the backfill and cleanup threads at once.
 */
public class SizeRecorder {

	private final AtomicLong lockedIn = new AtomicLong();
	private final AtomicLong flushable = new AtomicLong();

	public void updateLockedIn(long delta) {
		lockedIn.addAndGet(delta);
	}

	public void updateFlushable(long delta) {
		flushable.addAndGet(delta);
	}

	public long lockedInMemory() {
		return lockedIn.get();
	}

	public long flushableInMemory() {
		return flushable.get();
	}

	@Override
	public String toString() {
		return "SizeRecorder{locked: " + lockedIn.get() + ", flushable: " + flushable.get() + "}";
	}

}
