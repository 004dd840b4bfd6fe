package net.ixralia.memory.pool.mmap;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.ixralia.memory.pool.api.CompositeWritableChunk;
import net.ixralia.memory.pool.api.IChunk;
import net.ixralia.memory.pool.api.IMMapPoolConfig;
import net.ixralia.memory.pool.api.IMmapPoolMetrics;
import net.ixralia.memory.pool.api.IWritableChunk;
import net.ixralia.memory.pool.api.MemoryMappedPool;
import net.ixralia.memory.pool.api.PoolExhaustedException;
import net.ixralia.memory.pool.api.Pools;
import net.ixralia.memory.pool.api.VerySmallChunk;
import net.ixralia.size.helper.MaxMessageSize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory pool using memory-mapped files (MemFD or real file backed)
 * Files are divided into large segments for efficiency
 *
 * - Each segment = one memory-mapped file (MemFD memory or real file)
 *
 * - While the memory locked by segments stays under the configured maximum,
 *     new segments are MemFD backed; beyond it, next segments will be backed
 *     by real files on disk
 *
 * - Release the "oldest" segments first.
 *
 * - A chunk allocated from a segment never spans multiple segments
 * - Segments are destroyed when all their chunks are released
 * - Content smaller than small-chunk goes into a VerySmallChunk
 * - Content bigger than composite-threshold goes in a composite of chunks
 */
public class MemoryMappedPoolImpl implements MemoryMappedPool {

	/**
	 * Which backing to use AND how to tag it for metrics.
	 */
	private record CreatorPick(FdCreator creator, IMmapPoolMetrics.SegmentBacking backing) {
	}

	private static final Logger logger = LoggerFactory.getLogger(MemoryMappedPoolImpl.class);

	private final IMMapPoolConfig config;
	private final IMmapPoolMetrics metrics;
	// Ordered by age (oldest at head), so cleanup scans the oldest segments first
	private final Deque<Segment> segments;
	private final ArrayBlockingQueue<Segment> nextSegments;
	private final AtomicLong nextSegmentId;
	private final ReentrantLock segmentSwitchLock;
	private final AtomicReference<Segment> activeSegment;
	private volatile boolean closed;
	private final SizeRecorder sizeRecorder;
	private final Supplier<Integer> maxChunk;

	// Notified with the segment of a released chunk; the cleanup thread is woken
	// only when that segment is not the active one.
	private final Consumer<Segment> onPotentialRelease = this::onPotentialReleaseImpl;

	// Cleanup trigger: a single "wake-up pending" flag. The cleanup thread parks
	// until the flag is set; producers set it and unpark. Any number of wake-ups
	// coalesce into one pass.
	private final AtomicBoolean cleanupPending = new AtomicBoolean();

	// The cleanup thread that drains cleanupPending; null until it starts / after it exits.
	private volatile Thread cleanupThread;

	private final List<Thread> backfillThreads = new ArrayList<>();

	/** Slice the total segment-switch budget into short polls. */
	private static final long POLL_MILLIS = 1000;

	private static final long MB = 1024 * 1024;

	// Observability: latest segment-backfill failure (shown in diagnostics) and
	// whether backfill is currently failing; while failing we fail fast instead of waiting.
	private volatile String lastBackfillError = "none";
	private volatile boolean backfillFailing;

	// When we last gave up waiting and failed the allocation; while recent, we
	// fail fast (POLL_MILLIS) instead of burning the full segment-wait-timeout again.
	private volatile long lastStarvationMillis;

	public MemoryMappedPoolImpl(IMMapPoolConfig config) {
		this(config, Pools.metrics(config.metricsProvider()));
	}

	public MemoryMappedPoolImpl(IMMapPoolConfig config, IMmapPoolMetrics<?, ?> metrics) {
		this.config = config;
		this.metrics = metrics;
		this.segments = new ConcurrentLinkedDeque<>();
		// The capacity bounds how many prepared segments sit ready. Backfill threads wait in offer
		// while it is full.
		this.nextSegments = new ArrayBlockingQueue<>(config.preparedChunks());
		this.nextSegmentId = new AtomicLong(0);
		this.segmentSwitchLock = new ReentrantLock();
		this.closed = false;
		this.sizeRecorder = new SizeRecorder();
		this.activeSegment = new AtomicReference<>();

		try {
			Files.createDirectories(config.getBaseDirectory());
		} catch (IOException e) {
			throw new RuntimeException("Failed to create mmap-pool base directory " + config.getBaseDirectory(), e);
		}
		// Must run before the first switch below; otherwise grabSegment finds no prepared segment
		// and fails once the wait budget is spent.
		this.backfillSegments();
		backgroundCleanup();

		try {
			// activeSegment is still null here, so passing null as the expected segment installs
			// the first one. It waits for a backfill thread to prepare it, which is why the
			// backfill threads are started above. On failure the pool is closed so those threads
			// stop.
			switchIfStillActive(null);
		} catch (IOException | RuntimeException e) {
			closeQuietly();
			throw new RuntimeException("Failed to initialize first segment", e);
		}
		this.maxChunk = Suppliers.memoize(MaxMessageSize::get);

		logger.info("Created MemoryMappedPool with config: segment-size={}, default-chunk-size={}",
				config.getSegmentSize(), maxChunk.get());
	}

	/** Request a cleanup pass; at most one runs at a time, extra requests coalesce. */
	private void triggerCleanup() {
		// Only the false-to-true transition unparks; if a pass is already pending, the cleanup
		// thread will run it anyway.
		if (cleanupPending.compareAndSet(false, true)) {
			Thread t = cleanupThread;
			if (t != null) {
				LockSupport.unpark(t);
			}
		}
	}

	/**
	 * A chunk was released. Cleanup is not woken for the active segment; only another
	 * segment freeing a chunk can render an older segment droppable, so we wake cleanup
	 * in that case only.
	 */
	private void onPotentialReleaseImpl(Segment segment) {
		if (segment != activeSegment.get()) {
			triggerCleanup();
		}
	}

	private void backgroundCleanup() {
		Thread.ofPlatform().name("cleanup").uncaughtExceptionHandler((t, e) -> {
			logger.error("CLEANUP failed for {}", t, e);
		}).start(this::cleanupLoop);
	}

	/**
	 * Park until a cleanup is requested, then run a single pass. The loop survives any
	 * error from cleanup() so a broken pass cannot silently kill segment recycling.
	 * Wake-ups are coalesced through the pending flag, and at most one pass runs at a time.
	 */
	private void cleanupLoop() {
		// Requests made before this assignment only set cleanupPending without an unpark; the loop
		// checks the flag before parking, so they are not lost.
		cleanupThread = Thread.currentThread();
		while (!closed) {
			try {
				if (!cleanupPending.get() && !closed) {
					LockSupport.park(this);
				}
				// The flag is cleared before the pass, not after. A request arriving during
				// cleanup() sets it again and causes another pass instead of being swallowed. A
				// spurious return from park just runs an extra, harmless pass.
				cleanupPending.set(false);
				if (!closed) {
					cleanup();
				}
			} catch (Throwable e) {
				logger.error("CLEANUP iteration failed, continuing", e);
				// Avoid a hot loop if the failure is immediate.
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
		}
		cleanupThread = null;
		logger.info("CLEANUP leaving loop (closed={})", closed);
	}

	private void backfillSegments() {
		int threads = config.backfillThreads();
		for (int i = 0; i < threads; i++) {
			Thread t = Thread.ofPlatform().name("prepare-segments-" + i).uncaughtExceptionHandler((th, e) -> {
				logger.error("BACKFILL failed for {}", th, e);
			}).start(this::backfillLoop);
			backfillThreads.add(t);
		}
	}

	private void backfillLoop() {
		while (!closed) {
			Segment next = null;
			try {
				next = createSegment();
				// Only a successful creation clears the failing state, so grabSegment stops
				// failing fast as soon as one segment could be built.
				backfillFailing = false;
				boolean ok;
				do {
					// The timed offer re-checks closed every 5 seconds while the prepared queue is
					// full, instead of blocking forever.
					ok = nextSegments.offer(next, 5, TimeUnit.SECONDS);
					logger.debug("BACKFILL offering accepted: {}, closed: {}", ok, closed);
				} while (!ok && !closed);
				// A segment accepted by the queue now belongs to the pool; clearing next keeps the
				// finally block from closing it. A segment never accepted, because the pool closed
				// or the thread was interrupted, is closed there.
				if (ok) {
					next = null;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.info("BACKFILL interrupted");
			} catch (Throwable e) {
				// Anything else (e.g. OutOfMemoryError) must not kill the BACKFILL thread.
				lastBackfillError = rootMessage(e);
				// Hint the GC, then sleep instead of retrying in a tight loop.
				backfillFailing = true;
				logger.error("BACKFILL error, hinting GC + sleeping 1s before retry", e);
				System.gc();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			} finally {
				if (next != null) {
					try {
						next.close();
					} catch (Exception ignored) {
					}
				}
			}
		}

		logger.info("BACKFILL leaving loop closed {} ", closed);
	}

	public static MemoryMappedPool create() {
		return new MemoryMappedPoolImpl(MMapPoolConfig.loadDefault());
	}

	public static MemoryMappedPool create(IMMapPoolConfig config) {
		return new MemoryMappedPoolImpl(config);
	}

	public static MemoryMappedPool create(IMMapPoolConfig config, IMmapPoolMetrics<?, ?> metrics) {
		return new MemoryMappedPoolImpl(config, metrics);
	}

	private Segment createSegment() throws IOException {
		// An id is consumed even if creation then fails, so ids may have gaps.
		long id = nextSegmentId.getAndIncrement();
		CreatorPick pick = chooseCreator();
		return new Segment(id, config.getBaseDirectory(), config.getSegmentSize(), pick.creator(), pick.backing(),
				sizeRecorder, onPotentialRelease, metrics);
	}

	/**
	 * Prefer in-memory (MEM_FD) segments while the locked memory stays under the
	 * configured maximum; beyond it, spill to a real disk file.
	 */
	private CreatorPick chooseCreator() {
		// The backing is chosen when a segment is prepared, not when it becomes active. Segments
		// already queued keep the backing picked for them.
		if (sizeRecorder.lockedInMemory() >= config.maxLockedInMemory()) {
			return new CreatorPick(BackingFilesCreators.REAL_FILE, IMmapPoolMetrics.SegmentBacking.REAL_FILE);
		}
		return new CreatorPick(BackingFilesCreators.MEM_FD, IMmapPoolMetrics.SegmentBacking.MEM_FD);
	}

	/**
	 * Replace {@code expected} as the active segment, honoring {@code segment-wait-timeout}.
	 * Skips entirely if another thread already switched away from {@code expected}.
	 * The lock wait and the wait for a prepared segment are bounded by the wait budget
	 * (with periodic diagnostics) instead of blocking forever.
	 */
	private void switchIfStillActive(Segment expected) throws IOException {
		long totalMs = waitBudgetMillis();
		long start = System.currentTimeMillis();
		try {
			if (!segmentSwitchLock.tryLock(totalMs, TimeUnit.MILLISECONDS)) {
				throw starvation(System.currentTimeMillis() - start, totalMs, "switch lock not acquired");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for the segment switch lock", e);
		}
		try {
			// Several allocators can find the same segment full and all call this; only the first
			// replaces it, and the rest return and retry on the new active segment.
			if (activeSegment.get() != expected) {
				return; // another thread already switched
			}
			try {
				// The same start time is used here, so time spent waiting for the lock counts
				// against the budget.
				Segment fresh = grabSegment(totalMs, start);
				activeSegment.set(fresh);
				// Appending at the tail keeps the deque ordered by age. cleanup relies on this and
				// never drops the tail.
				segments.add(fresh);
				// The old active segment may now be droppable: wake cleanup.
				triggerCleanup();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for next segment", e);
			}
		} finally {
			segmentSwitchLock.unlock();
		}
	}

	/**
	 * Take a prepared segment, waiting up to the total budget. Bails fast if backfill is
	 * failing or the pool is closing; otherwise warns on slowness and throws once the
	 * budget is spent — each throw fails one allocation.
	 */
	private Segment grabSegment(long totalMs, long start) throws InterruptedException, IOException {
		while (true) {
			if (closed) {
				throw new IOException("Pool closed while waiting for next segment");
			}
			// A non-blocking poll comes first, so a ready segment is used even while backfill is
			// failing or the budget is spent.
			Segment s = nextSegments.poll();
			if (s != null) {
				return s;
			}
			long elapsed = System.currentTimeMillis() - start;
			if (backfillFailing) {
				throw starvation(elapsed, totalMs, "backfill is failing");
			}
			if (elapsed >= totalMs) {
				throw starvation(elapsed, totalMs, "budget exhausted");
			}
			// The last wait is cut to the remaining budget: with a 5000 ms budget and 4500 ms
			// elapsed, it waits 500 ms.
			s = nextSegments.poll(Math.min(POLL_MILLIS, totalMs - elapsed), TimeUnit.MILLISECONDS);
			if (s != null) {
				return s;
			}
			if (!closed) {
				logger.warn("Segment switch is getting slow. {}", diagnostic(System.currentTimeMillis() - start, totalMs));
			}
		}
	}

	private PoolExhaustedException starvation(long waitedMs, long totalMs, String reason) {
		lastStarvationMillis = System.currentTimeMillis();
		String diag = diagnostic(waitedMs, totalMs);
		logger.error("No segment available ({}), failing this allocation. {}", reason, diag);
		return new PoolExhaustedException("No segment available (" + reason + "): " + diag);
	}

	/**
	 * Wait budget for a new segment: a normal switch honors segment-wait-timeout (at least
	 * POLL_MILLIS); shortly after a starvation, we fail fast with POLL_MILLIS only.
	 */
	private long waitBudgetMillis() {
		long normal = Math.max(POLL_MILLIS, config.segmentWaitTimeout().toMillis());
		long sinceStarvation = System.currentTimeMillis() - lastStarvationMillis;
		// Zero means no starvation yet. Example: with a 30 s timeout and a starvation 10 s ago,
		// the budget is 1000 ms until 30 s have passed.
		if (lastStarvationMillis > 0 && sinceStarvation < normal) {
			return POLL_MILLIS;
		}
		return normal;
	}

	/** Snapshot of the pool state, for starvation/exhaustion diagnostics. Approximate. */
	private String diagnostic(long waitedMs, long totalMs) {
		int live = 0;
		long used = 0;
		long size = 0;
		int active = 0;
		for (Segment s : segments) {
			if (!s.isClosed()) {
				live++;
				used += s.getCurrentOffset();
				size += s.getSize();
				active += s.getActiveChunks();
			}
		}
		return String.format("waited=%dms budget=%dms prepared=%d/%d live-segments=%d used=%dM/%dM active-chunks=%d "
				+ "locked=%dM/%dM flushable=%dM segment-size=%dM free(%s)=%s backfill=%s last-backfill-error=[%s]",
				waitedMs, totalMs, nextSegments.size(), config.preparedChunks(), live, used / MB, size / MB, active,
				sizeRecorder.lockedInMemory() / MB, config.maxLockedInMemory() / MB,
				sizeRecorder.flushableInMemory() / MB,
				config.getSegmentSize() / MB,
				config.getBaseDirectory(), usableSpace(),
				backfillFailing ? "failing" : "ok", lastBackfillError);
	}

	private String usableSpace() {
		try {
			return (Files.getFileStore(config.getBaseDirectory()).getUsableSpace() / MB) + "M";
		} catch (IOException | RuntimeException e) {
			return "n/a";
		}
	}

	/** Short message of the deepest cause, for one-line diagnostics. */
	private static String rootMessage(Throwable t) {
		Throwable root = t;
		// The second test stops on a cause that refers to itself.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root.getMessage() != null ? root.getMessage() : root.toString();
	}

	private void closeQuietly() {
		try {
			close();
		} catch (IOException | RuntimeException ignored) {
		}
	}

	private IWritableChunk allocateWritableChunk(int size) throws IOException {
		if (closed) {
			throw new IllegalStateException("Pool is closed");
		}

		// A zero or negative size, for instance from empty content, is replaced by the maximum
		// message size, so an empty input still gets a full-size chunk.
		if (size <= 0) {
			logger.warn("Invalid chunk size: {}", size);
			size = maxChunk.get();
		}
		// Sizes up to the small threshold stay off the segments. Sizes at or above the composite
		// threshold are split into sub-chunks, each allocated from a segment, so no piece spans
		// two segments. Everything between is one chunk in the active segment.
		if (size <= config.getSmallChunkThreshold()) {
			return new VerySmallChunk(size);
		} else if (size >= config.getCompositeThreshold()) {
			return new CompositeWritableChunk(size, config.getSubChunkSize(), this::allocateFromSegment);
		} else {
			return allocateFromSegment(size);
		}
	}

	private WritableChunk allocateFromSegment(int size) throws IOException {
		while (true) {
			Segment active = activeSegment.get();
			// A negative offset means the segment has no room left for this size. After the switch
			// the loop retries on whatever segment is then active.
			long offset = active.allocate(size);
			if (offset >= 0) {
				return new WritableChunk(active, config.getSamplePeriod(), offset, size);
			}
			// Segment is full - switch to next one (if nobody else did yet).
			switchIfStillActive(active);
		}
	}

	public IChunk allocateFrom(InputStream is, int size) throws IOException {
		byte[] buffer = new byte[size];
		// read until size bytes or end of stream, a single read may return fewer bytes
		return allocateFrom(ByteBuffer.wrap(buffer, 0, is.readNBytes(buffer, 0, size)));
	}

	public IChunk allocateFrom(byte[] data) throws IOException {
		IWritableChunk chunk = allocateWritableChunk(data.length);
		chunk.append(data);
		return chunk;
	}

	public IChunk allocateFrom(ByteBuffer content) throws IOException {
		IWritableChunk chunk = allocateWritableChunk(content.remaining());
		chunk.append(content);
		return chunk;
	}

	public IWritableChunk allocateEmpty(int capacity) throws IOException {
		return allocateWritableChunk(capacity);
	}

	public PoolStats getStats() {
		int totalSegments = segments.size();
		int liveSegments = 0;
		long totalSize = 0;
		long usedBytes = 0;
		int activeChunks = 0;

		for (Segment segment : segments) {
			if (!segment.isClosed()) {
				liveSegments++;
				totalSize += segment.getSize();
				usedBytes += segment.getCurrentOffset();
				activeChunks += segment.getActiveChunks();
			}
		}

		Segment active = activeSegment.get();
		// -1 means no segment has been installed yet.
		long currentId = active == null ? -1 : active.getId();

		return new PoolStats(totalSegments, liveSegments, totalSize, usedBytes, activeChunks, currentId,
				sizeRecorder.lockedInMemory(), sizeRecorder.flushableInMemory());
	}

	public void cleanup() {
		Iterator<Segment> it = segments.iterator();
		int scanned = 0;
		int cleaned = 0;
		while (it.hasNext()) {
			Segment segment = it.next();
			scanned += 1;
			// The last element is the newest segment, usually the active one; skipping it means
			// cleanup never closes the segment allocations are going into.
			if (!it.hasNext()) {
				// newest segment is never destroyed
				continue;
			}
			if (segment.canDestroy()) {
				try {
					segment.close();
				} catch (Throwable e) {
					logCloseFailed(segment, e);
				}
				// The segment is dropped from the deque even when close fails, so a failing
				// segment is not retried on every pass.
				it.remove();
				cleaned += 1;
			}
		}

		// Passes that scanned only the newest segment and cleaned nothing are not logged.
		if (logger.isInfoEnabled() && (cleaned > 0 || scanned > 1)) {
			logger.info("Cleanup pass: scanned={}, cleaned={}, remaining={}", scanned, cleaned, segments.size());
		}
	}

	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		logger.info("Closing MemoryMappedPool {}", this);

		// This wakes the cleanup thread, which sees closed and leaves its loop.
		triggerCleanup(); // Would be great that cleanup finished before we remove segments

		// Interrupt backfill threads before draining nextSegments; otherwise a
		// just-created segment could land in the queue after we drain.
		long deadline = System.currentTimeMillis() + 10_000;
		for (Thread t : backfillThreads) {
			t.interrupt();
			long remaining = deadline - System.currentTimeMillis();
			if (remaining > 0) {
				try {
					t.join(remaining);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				logger.warn("Backfill thread {} did not exit in time, draining anyway", t.getName());
			}
		}

		IOException toThrow = null;
		// Segments are closed even if chunks from them are still in use.
		for (Segment s : segments) {
			try {
				s.close();
			} catch (IOException e) {
				if (toThrow == null) {
					toThrow = e;
				}
				logCloseFailed(s, e);
			}
		}
		segments.clear();

		for (Segment s : nextSegments) {
			try {
				s.close();
			} catch (IOException e) {
				if (toThrow == null) {
					toThrow = e;
				}
				logCloseFailed(s, e);
			}
		}
		nextSegments.clear();

		// Every segment is attempted first; only the first close failure is rethrown.
		if (toThrow != null) {
			throw toThrow;
		}
		logger.info("MemoryMappedPool {} closed", this);
	}

	private void logCloseFailed(Segment s, Throwable e) {
		logger.error("Failed to close segment {}", s.getId(), e);
	}

	@Override
	public String toString() {
		Segment active = activeSegment.get();
		return String.format("MemoryMappedPool[segments=%d, active=%d, stats=%s]", segments.size(),
				(active == null ? -1 : active.getId()), getStats());
	}

}
