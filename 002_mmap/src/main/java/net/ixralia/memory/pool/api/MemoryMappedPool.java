package net.ixralia.memory.pool.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public interface MemoryMappedPool extends AutoCloseable {

	/** Stores up to maxSize bytes read from the stream. */
	IChunk allocateFrom(InputStream inputStream, int maxSize) throws IOException;

	IChunk allocateFrom(byte[] data) throws IOException;

	IChunk allocateFrom(ByteBuffer content) throws IOException;

	/** A chunk with room for capacity bytes; 0 or less gives the largest message size. */
	IWritableChunk allocateEmpty(int capacity) throws IOException;

	PoolStats getStats();

	/** Destroys the segments whose chunks are all released, except the newest. */
	void cleanup();

	record PoolStats(int totalSegments, int liveSegments, long totalSize, long usedBytes, int activeChunks,
			long currentSegmentId, long lockedInMemory, long flushableInMemory) {
	}

}
