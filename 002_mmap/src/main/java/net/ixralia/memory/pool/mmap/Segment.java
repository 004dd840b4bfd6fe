package net.ixralia.memory.pool.mmap;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.ixralia.memory.pool.api.IMmapPoolMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bump allocator over one mapping. currentOffset only grows, so released space is never reused.
 * activeChunks counts chunks not yet released.
 */
public class Segment implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(Segment.class);

    private final long id;
    private final long size;
    private final MmapSupport.MappedSegment memorySegment;
    private final Arena arena;
    private final AtomicLong currentOffset;
    private final AtomicInteger activeChunks;
    private final Consumer<Segment> onPotentialRelease;
    private final IMmapPoolMetrics metrics;
    private final Object metricsHandle;
    private volatile boolean closed = false;

    public Segment(long id, Path baseDir, long size, FdCreator fdCreator, IMmapPoolMetrics.SegmentBacking type,
	    SizeRecorder sizeRec, Consumer<Segment> onPotentialRelease, IMmapPoolMetrics metrics) throws IOException {
        this.id = id;
        this.size = size;
        this.currentOffset = new AtomicLong(0);
        this.activeChunks = new AtomicInteger(0);
        this.onPotentialRelease = onPotentialRelease;
        this.metrics = metrics;

        // Create memory segment with shared arena for thread safety
        this.arena = Arena.ofShared();
        try {
            this.memorySegment = MmapSupport.mmap(arena, baseDir, fdCreator, sizeRec, size);
        } catch (RuntimeException e) {
            // A failed mapping leaves no segment to close, so the arena is closed here
            arena.close();
            throw e;
        }

        this.metricsHandle = metrics.onSegmentCreated(id, size, type);
    }

    /**
     * Allocate space in this segment
     *
     * @param chunkSize size of the chunk
     * @return offset in segment, or -1 if no space
     */
    public long allocate(int chunkSize) {
	if (closed) {
	    return -1;
	}
	activeChunks.incrementAndGet();
	// Second check catches a close() that ran between the first check and the increment.
	if (closed) {
	    // Segment was closed while we were incrementing
	    activeChunks.decrementAndGet();
	    return -1;
	}

	long offset;
	long newOffset;
	do {
	    offset = currentOffset.get();
	    newOffset = offset + chunkSize;
	    // A chunk fits while its end is within the segment: with size 100, offset 60 and
	    // chunkSize 40, newOffset is 100 and the request is accepted.
	    if (newOffset > size) {
		// No space available
		activeChunks.decrementAndGet();
		log.debug("Chunk of {} would overflow {}", chunkSize, this);
		return -1;
	    }
	} while (!currentOffset.compareAndSet(offset, newOffset));

	return offset;
    }

    /**
     * Called when a chunk is released
     */
    public void releaseChunk(long offset, int chunkSize) {
	// The offset is not rewound. Release only lowers the live-chunk count.
	int remaining = activeChunks.decrementAndGet();
	if (log.isDebugEnabled()) {
	    log.debug("Released chunk at offset {} (size {}), {} chunks remaining in segment {}", offset, chunkSize,
		    remaining, id);
	}

	// Runs on the releasing thread. It can fire again if chunks are allocated after the count
	// reached zero.
	if (remaining == 0) {
	    onPotentialRelease.accept(this);
	}
    }

    public int getActiveChunks() {
	return activeChunks.get();
    }

    public long getCurrentOffset() {
	return currentOffset.get();
    }

    public long getSize() {
	return size;
    }

    public long getAvailableSpace() {
	return size - currentOffset.get();
    }

    public double getFillRatio() {
	// Measures the offset reached, not the live bytes. Released chunks still count.
	return (double) currentOffset.get() / size;
    }

    public MemorySegment getMemorySegment() {
	if (closed) {
	    throw new IllegalStateException("Segment is closed");
	}
	return memorySegment.seg();
    }

    public long getId() {
	return id;
    }

    IMmapPoolMetrics metrics() {
	return metrics;
    }

    Object metricsHandle() {
	return metricsHandle;
    }

    /**
     * Check if this segment can be safely destroyed
     */
    public boolean canDestroy() {
	return activeChunks.get() == 0 && !closed;
    }

    @Override
    public void close() throws IOException {
	// Later calls return at once. The closed flag also makes allocate() and getMemorySegment()
	// refuse the segment.
	if (closed) {
	    return;
	}
	closed = true;

	// Clean up memory mapping and file
	memorySegment.cleanup();

	// Close arena (this will also clean up the memory segment)
	arena.close();
	metrics.onSegmentClosed(metricsHandle);
    }

    public boolean isClosed() {
	return closed;
    }

    @Override
    public String toString() {
	return "Segment{id=" + id + ", size: " + size + ", used: " + currentOffset.get() + ", chunks: "
		+ activeChunks.get() + ", closed: " + closed + "}";
    }
}
