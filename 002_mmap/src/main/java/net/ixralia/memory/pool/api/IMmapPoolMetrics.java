package net.ixralia.memory.pool.api;

/**
 * Told of the pool's segments and chunks.
 *
 * @param <S> the handle returned for a segment, handed back for its chunks and its closing
 * @param <C> the handle returned for a chunk, handed back when it is released or leaked
 */
public interface IMmapPoolMetrics<S, C> {

	enum SegmentBacking {
		MEM_FD, REAL_FILE
	}

	S onSegmentCreated(long id, long size, SegmentBacking backing);

	void onSegmentClosed(S segment);

	C onChunkAllocated(S segment, long offset, int size);

	void onChunkReleased(C chunk);

	/** The chunk was reclaimed by GC; allocationTrace is null unless its allocation was sampled. */
	void onChunkLeaked(C chunk, Throwable allocationTrace);

}
