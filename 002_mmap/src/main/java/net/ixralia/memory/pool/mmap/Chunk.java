/*
 * Represents a byte range of a parent segment's memory and returns it to that segment at most
 * once. That happens either through release() or, if the chunk becomes unreachable first, through
 * a phantom reference drained by a background thread. The Chunk and its ChunkRef share one
 * AtomicBoolean, so whichever path wins the compare-and-set does the segment release and the
 * metrics call.
 */
package net.ixralia.memory.pool.mmap;

import io.netty.buffer.ByteBuf;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixralia.memory.pool.api.IChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Chunk implements IChunk {

	protected final Segment parent;
	protected final long startOffset;
	protected int size;
	protected final AtomicBoolean released;
	protected final Object metricsHandle;

	private static final Logger logger = LoggerFactory.getLogger(Chunk.class);

	private static final ReferenceQueue<Chunk> GC_QUEUE = new ReferenceQueue<>();
	/**
	 * Holds every ChunkRef strongly, because a phantom reference that is itself unreachable may
	 * never be enqueued. Each ref stays here until the drain thread removes it.
	 */
	private static final Set<ChunkRef> LIVE_REFS = ConcurrentHashMap.newKeySet(1024);

	static {
		Thread.ofVirtual().name("chunk-gc").start(() -> {
			try {
				while (true) {
					// The static block starts this one virtual thread, which blocks here. It drops
					// the ref from LIVE_REFS before releasing, so the ref object can be collected
					// afterwards.
					var ref = (ChunkRef) GC_QUEUE.remove(); // blocks
					LIVE_REFS.remove(ref);
					ref.releaseIfNeeded();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * Copies the chunk's fields, because a phantom reference cannot return its referent and the
	 * chunk is already unreachable when the ref is enqueued.
	 */
	private static final class ChunkRef extends PhantomReference<Chunk> {
		private final AtomicBoolean released;
		private final Segment parent;
		private final long startOffset;
		private final int size;
		private final Throwable alloc;
		private final Object metricsHandle;

		ChunkRef(Chunk chunk, AtomicBoolean released, Segment parent, long startOffset, int size, Throwable alloc,
				Object metricsHandle) {
			super(chunk, GC_QUEUE);
			this.released = released;
			this.parent = parent;
			this.startOffset = startOffset;
			this.size = size;
			this.alloc = alloc;
			this.metricsHandle = metricsHandle;
			LIVE_REFS.add(this);
		}

		void releaseIfNeeded() {
			if (released.compareAndSet(false, true)) {
				parent.releaseChunk(startOffset, size);
				parent.metrics().onChunkLeaked(metricsHandle, alloc);
				// Only sampled chunks carry an allocation trace, so only they are logged, while
				// every leak still reaches metrics.
				if (alloc != null) {
					Chunk.logger.warn("Chunk was reclaimed by GC instead of being released properly, please report",
							alloc);
				}
			}
		}
	}

	public Chunk(Segment parent, int samplePeriod, long startOffset, int size) {
		this.parent = parent;
		this.startOffset = startOffset;
		this.size = size;
		this.released = new AtomicBoolean(false);
		Throwable leakTrace = null;
		// samplePeriod must be positive or nextInt throws. With 100, about one allocation in 100
		// records a stack trace; with 1, every one does.
		if (ThreadLocalRandom.current().nextInt(samplePeriod) == 0) {
			leakTrace = new Throwable("leaked-chunk");
		}
		this.metricsHandle = parent.metrics().onChunkAllocated(parent.metricsHandle(), startOffset, size);
		// the ref registers itself in LIVE_REFS so it stays reachable
		new ChunkRef(this, released, parent, startOffset, size, leakTrace, metricsHandle);
	}

	@Override
	public void release() {
		if (released.compareAndSet(false, true)) {
			parent.releaseChunk(startOffset, size);
			parent.metrics().onChunkReleased(metricsHandle);
		}
	}

	public boolean isReleased() {
		return released.get();
	}

	public ByteBuf openBuffer() {
		return openBuffer(null);
	}

	public ByteBuf openBuffer(Object keepAlive) {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
		// The buffer covers bytes startOffset to startOffset+size of the segment, and the
		// ChunkAnchoredByteBuf keeps this chunk reachable while the buffer lives.
		var buffer = parent.getMemorySegment().asSlice(startOffset, getSize()).asByteBuffer();

		return new ChunkAnchoredByteBuf(buffer, this, keepAlive).asReadOnly();
	}

	@Override
	public ChunkByteBufInputStream openStream(boolean releaseChunkOnClose) {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}

		var buf = openBuffer();
		// Passing true makes closing the stream release its buffer; releaseChunkOnClose decides
		// whether the chunk goes too.
		return new ChunkByteBufInputStream(this, buf, true, releaseChunkOnClose);
	}

	public int getSize() {
		return size;
	}

	public long getStartOffset() {
		return startOffset;
	}

	public Segment getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return "Chunk{seg: " + parent.getId() + ", offset: " + startOffset + ", size: " + getSize() + ", released: "
				+ released.get() + "}";
	}

}
