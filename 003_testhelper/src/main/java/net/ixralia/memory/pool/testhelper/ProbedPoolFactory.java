/*
 * A test pool factory that wraps the real PoolFactory and passes most calls through unchanged. It
 * adds two test hooks, held in static fields shared by every instance and thread. The first is a
 * one-shot failure: once armed, the next matching allocateEmpty call returns a FailingChunk
 * instead of real memory. The second is a probe that counts allocateEmpty and append calls on
 * chunks larger than the small-chunk threshold, and logs the ones made on a Vert.x event loop
 * thread. Tests arm a failure or call resetProbe, run the code under test, then read
 * probedAccesses or eventLoopAccesses.
 */
package net.ixralia.memory.pool.testhelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.vertx.core.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.ixralia.memory.pool.api.IChunk;
import net.ixralia.memory.pool.api.IMMapPoolConfig;
import net.ixralia.memory.pool.api.IMmapPoolMetrics;
import net.ixralia.memory.pool.api.IPoolFactory;
import net.ixralia.memory.pool.api.IWritableChunk;
import net.ixralia.memory.pool.api.MemoryMappedPool;
import net.ixralia.memory.pool.api.PoolExhaustedException;
import net.ixralia.memory.pool.mmap.PoolFactory;

public class ProbedPoolFactory implements IPoolFactory {

	/** The next allocateEmpty running on this thread / inside this class fails. */
	private record Target(Thread thread, String callerClass) {
		/**
		 * A null field acts as a wildcard, and both checks must pass. For example, Target(null,
		 * "A") matches any thread that has a frame of class A on its stack.
		 */
		boolean matches() {
			return (thread == null || thread == Thread.currentThread())
					&& (callerClass == null || calledFrom(callerClass));
		}
	}

	/**
	 * Holds at most one armed target; null means no failure is pending.
	 */
	private static final AtomicReference<Target> FAILURE_TARGET = new AtomicReference<>();

	/**
	 * Static, so counts from every pool created by any factory add up here until resetProbe clears
	 * them.
	 */
	private static final AtomicLong PROBED_ACCESSES = new AtomicLong();
	private static final Queue<String> EVENT_LOOP_ACCESSES = new ConcurrentLinkedQueue<>();

	/** The next chunk allocated by the current thread fails with "no segment". */
	public static void failNextChunkOnCurrentThread() {
		// Replaces any target that was already armed instead of queueing a second one.
		FAILURE_TARGET.set(new Target(Thread.currentThread(), null));
	}

	/** The next chunk allocated under a frame of the given class fails with "no segment". */
	public static void failNextChunkAllocatedBy(Class<?> type) {
		FAILURE_TARGET.set(new Target(null, type.getName()));
	}

	public static void stopFailing() {
		FAILURE_TARGET.set(null);
	}

	/**
	 * Clears only the probe; a pending failure target stays armed.
	 */
	public static void resetProbe() {
		PROBED_ACCESSES.set(0);
		EVENT_LOOP_ACCESSES.clear();
	}

	/** Number of accesses through the pool indirections since the last reset. */
	public static long probedAccesses() {
		return PROBED_ACCESSES.get();
	}

	/** Pool accesses done from a Vert.x event loop thread since the last reset. */
	public static List<String> eventLoopAccesses() {
		// Returns a snapshot, so accesses recorded later do not show up in the returned list.
		return List.copyOf(EVENT_LOOP_ACCESSES);
	}

	private static void record(String access) {
		PROBED_ACCESSES.incrementAndGet();
		// Every access is counted, but only event-loop accesses are logged by name and thread.
		if (Context.isOnEventLoopThread()) {
			EVENT_LOOP_ACCESSES.add(access + " on " + Thread.currentThread().getName());
		}
	}

	private static boolean calledFrom(String className) {
		// Walks the current thread's full stack and compares exact binary names, so a nested class
		// matches only as "Outer$Inner".
		return StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getClassName().equals(className)));
	}

	/** The error a failing chunk reports. */
	static PoolExhaustedException noSegment() {
		return new PoolExhaustedException("No segment available");
	}

	private final IPoolFactory real = new PoolFactory();

	@Override
	public IMMapPoolConfig defaultConfiguration() {
		return real.defaultConfiguration();
	}

	@Override
	public MemoryMappedPool create(IMMapPoolConfig config, IMmapPoolMetrics<?, ?> metrics) throws IOException {
		// The threshold is read once from the config, when the pool is created.
		return new ProbedPool(real.create(config, metrics), config.getSmallChunkThreshold());
	}

	private static class ProbedPool implements MemoryMappedPool {

		private final MemoryMappedPool real;
		private final int heapThreshold;

		ProbedPool(MemoryMappedPool real, int heapThreshold) {
			this.real = real;
			this.heapThreshold = heapThreshold;
		}

		@Override
		public IChunk allocateFrom(InputStream inputStream, int maxSize) throws IOException {
			return real.allocateFrom(inputStream, maxSize);
		}

		@Override
		public IChunk allocateFrom(byte[] data) throws IOException {
			return real.allocateFrom(data);
		}

		@Override
		public IChunk allocateFrom(ByteBuffer buffer) throws IOException {
			return real.allocateFrom(buffer);
		}

		@Override
		public IWritableChunk allocateEmpty(int estimatedSize) throws IOException {
			Target target = FAILURE_TARGET.get();
			// The compareAndSet makes the failure one-shot: if two matching threads race, only the
			// one that clears the target gets the FailingChunk. A target that does not match stays
			// armed for later calls.
			if (target != null && target.matches() && FAILURE_TARGET.compareAndSet(target, null)) {
				return new FailingChunk();
			}
			// The failure check runs first, so even small allocations can fail. With a threshold
			// of 4096, a size of 4096 returns an unwrapped, uncounted chunk, while 4097 is counted
			// and wrapped.
			if (estimatedSize <= heapThreshold) {
				return real.allocateEmpty(estimatedSize);
			}
			// Recorded before the real allocation, so the access counts even if that allocation
			// throws.
			record("allocateEmpty");
			return new ProbedChunk(real.allocateEmpty(estimatedSize));
		}

		@Override
		public PoolStats getStats() {
			return real.getStats();
		}

		@Override
		public void cleanup() {
			real.cleanup();
		}

		@Override
		public void close() throws Exception {
			real.close();
		}

	}

	private static class ProbedChunk implements IWritableChunk {

		private final IWritableChunk real;

		ProbedChunk(IWritableChunk real) {
			this.real = real;
		}

		@Override
		public void append(byte[] data) {
			// Counts one access per call, whatever its length. Reads, position queries and release
			// calls are never counted.
			record("append");
			real.append(data);
		}

		@Override
		public void append(byte[] data, int offset, int length) {
			record("append");
			real.append(data, offset, length);
		}

		@Override
		public void append(ByteBuffer buffer) {
			record("append");
			real.append(buffer);
		}

		@Override
		public void append(ByteBuf buffer) {
			record("append");
			real.append(buffer);
		}

		@Override
		public int getPosition() {
			return real.getPosition();
		}

		@Override
		public int getAvailable() {
			return real.getAvailable();
		}

		@Override
		public OutputStream appendStream() {
			// Counts opening the stream once; writes made through the stream are not counted.
			record("appendStream");
			return real.appendStream();
		}

		@Override
		public void truncate() {
			real.truncate();
		}

		@Override
		public void releaseConsumed(int consumedBytes) {
			real.releaseConsumed(consumedBytes);
		}

		@Override
		public void release() {
			real.release();
		}

		@Override
		public boolean isReleased() {
			return real.isReleased();
		}

		@Override
		public ByteBuf openBuffer() {
			return real.openBuffer();
		}

		@Override
		public ByteBuf openBuffer(Object keepAlive) {
			return real.openBuffer(keepAlive);
		}

		@Override
		public InputStream openStream(boolean autoRelease) {
			return real.openStream(autoRelease);
		}

		@Override
		public int getSize() {
			return real.getSize();
		}

	}

	/** Answers like a chunk whose allocation just failed, and keeps failing. */
	static class FailingChunk implements IWritableChunk {

		private FailingChunk() {
		}

		@Override
		public void append(byte[] data) {
			// Wrapped because append declares no checked exception.
			throw new UncheckedIOException(noSegment());
		}

		@Override
		public void append(byte[] data, int offset, int length) {
			throw new UncheckedIOException(noSegment());
		}

		@Override
		public void append(ByteBuffer buffer) {
			throw new UncheckedIOException(noSegment());
		}

		@Override
		public int getPosition() {
			return 0;
		}

		@Override
		public int getAvailable() {
			// Reports unlimited room, so a caller that checks for space goes ahead and reaches the
			// throwing write.
			return Integer.MAX_VALUE;
		}

		@Override
		public OutputStream appendStream() {
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					// Thrown directly because write declares IOException, which
					// PoolExhaustedException must extend to be wrapped above.
					throw noSegment();
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					throw noSegment();
				}
			};
		}

		@Override
		public void truncate() {
		}

		@Override
		public void release() {
		}

		@Override
		public boolean isReleased() {
			// Stays false even after release, because release does nothing.
			return false;
		}

		@Override
		public ByteBuf openBuffer() {
			// Reads see empty content, which matches a size of 0.
			return Unpooled.EMPTY_BUFFER;
		}

		@Override
		public InputStream openStream(boolean autoRelease) {
			return InputStream.nullInputStream();
		}

		@Override
		public int getSize() {
			return 0;
		}

	}

}
