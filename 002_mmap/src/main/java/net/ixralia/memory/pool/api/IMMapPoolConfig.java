package net.ixralia.memory.pool.api;

import java.nio.file.Path;
import java.time.Duration;

public interface IMMapPoolConfig {

	/** Beyond this many bytes of memfd segments, new segments are backed by real files. */
	long maxLockedInMemory();

	boolean isEnableStats();

	long getSegmentSize();

	/** Where real-file segments are created. */
	Path getBaseDirectory();

	/** Largest single chunk; by default a whole segment. */
	default long getMaxChunkSize() {
		return getSegmentSize();
	}

	/** About one allocation in this many records its stack trace for leak reports. */
	default int getSamplePeriod() {
		return 100;
	}

	/** How many segments are kept ready ahead of the active one. */
	default int preparedChunks() {
		return 2;
	}

	default int backfillThreads() {
		return 1;
	}

	/** Content of this size or more goes into a composite of sub-chunks; never above a segment. */
	default int getCompositeThreshold() {
		return Math.toIntExact(Math.min(getMaxChunkSize(), getSegmentSize()));
	}

	default int getSubChunkSize() {
		return 1024 * 1024;
	}

	/** Class name of the IMmapPoolMetrics to use; empty for none. */
	default String metricsProvider() {
		return "";
	}

	/** How long an allocation waits for a prepared segment before it fails. */
	default Duration segmentWaitTimeout() {
		return Duration.ofSeconds(30);
	}

	/** Content up to this size stays on the heap. */
	default int getSmallChunkThreshold() {
		return 4096;
	}

}
