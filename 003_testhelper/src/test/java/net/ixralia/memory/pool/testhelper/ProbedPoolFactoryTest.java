/*
 * Checks a pool factory that returns pools whose allocations behave as normal but are also
 * counted, listed and made to fail on request. Each test builds a fresh memory-mapped pool in a
 * temporary directory and closes it afterwards. The probe counters, the event-loop list and the
 * failure targets are static on ProbedPoolFactory, so they carry over between tests unless
 * cleared. A chunk chosen to fail throws on its first append and then keeps failing, while later
 * chunks work again.
 */
package net.ixralia.memory.pool.testhelper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import io.vertx.core.Vertx;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import net.ixralia.memory.pool.api.IWritableChunk;
import net.ixralia.memory.pool.api.MemoryMappedPool;
import net.ixralia.memory.pool.api.PoolExhaustedException;
import net.ixralia.memory.pool.mmap.MMapPoolConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbedPoolFactoryTest {

	/**
	 * 300 KiB, which is far above the 4096-byte chunk that the first test expects to go uncounted.
	 */
	private static final int LARGE = 300 * 1024;

	@TempDir
	Path dir;

	private MemoryMappedPool pool;

	@BeforeEach
	void createPool() throws IOException {
		// The factory's state is static, so a leftover failure target or count from an earlier
		// test would change this test's results.
		ProbedPoolFactory.stopFailing();
		ProbedPoolFactory.resetProbe();
		// Only the keys listed here are set explicitly; every other key comes from
		// resources/application.conf through withFallback.
		pool = new ProbedPoolFactory().create(new MMapPoolConfig(ConfigFactory
				.parseString("mmap-pool { segment-size = 1M, composite-threshold = 512K, sub-chunk-size = 64K, "
						+ "prepared-chunks = 1, base-directory = \"" + dir + "\" }")
				.withFallback(ConfigFactory.load("resources/application.conf"))));
	}

	@AfterEach
	void closePool() throws Exception {
		pool.close();
	}

	/**
	 * A one-byte append tells a failing chunk apart; an UncheckedIOException with any other cause
	 * message breaks the assertion instead of returning true.
	 */
	private static boolean fails(IWritableChunk chunk) {
		try {
			chunk.append(new byte[1]);
			return false;
		} catch (UncheckedIOException e) {
			assertEquals("No segment available", e.getCause().getMessage());
			return true;
		}
	}

	/** Allocates under a frame of its own class. */
	private static class Caller {
		/**
		 * The test passes Caller.class as a failure target, so only allocations made through this
		 * method match it, and direct calls from the test do not.
		 */
		static IWritableChunk allocate(MemoryMappedPool pool) throws IOException {
			return pool.allocateEmpty(LARGE);
		}
	}

	@Test
	void allocationsPassThroughAndLargeChunkAccessesAreCounted() throws Exception {
		byte[] data = new byte[LARGE];
		data[7] = 7;
		try (InputStream in = pool.allocateFrom(data).openStream(true)) {
			assertArrayEquals(data, in.readAllBytes());
		}
		pool.allocateEmpty(4096).append(new byte[10]);
		assertEquals(0, ProbedPoolFactory.probedAccesses());

		IWritableChunk chunk = pool.allocateEmpty(LARGE);
		chunk.append(data, 0, 10);
		chunk.appendStream().write(data, 10, LARGE - 10);
		// The three counted calls are allocateEmpty, append and appendStream on the large chunk;
		// the earlier allocateFrom and the small chunk added nothing.
		assertEquals(3, ProbedPoolFactory.probedAccesses());
		try (InputStream in = chunk.openStream(true)) {
			assertArrayEquals(data, in.readAllBytes());
		}
		ProbedPoolFactory.resetProbe();
		assertEquals(0, ProbedPoolFactory.probedAccesses());
	}

	@Test
	void accessesOnAVertxEventLoopAreListed() throws Exception {
		Vertx vertx = Vertx.vertx();
		try {
			CompletableFuture<String> thread = new CompletableFuture<>();
			vertx.runOnContext(v -> {
				try {
					pool.allocateEmpty(LARGE).release();
					thread.complete(Thread.currentThread().getName());
				} catch (IOException e) {
					thread.completeExceptionally(e);
				}
			});
			pool.allocateEmpty(LARGE).release();
			// thread.get() blocks until the event-loop task has run, so its entry is listed before
			// the assertion; the main-thread allocation is counted but not listed, giving 2.
			assertEquals(List.of("allocateEmpty on " + thread.get()), ProbedPoolFactory.eventLoopAccesses());
			assertEquals(2, ProbedPoolFactory.probedAccesses());
		} finally {
			vertx.close().toCompletionStage().toCompletableFuture().get();
		}
	}

	@Test
	void failingTargetsFireOnceOnTheirThreadOrCallerUntilStopped() throws Exception {
		ProbedPoolFactory.failNextChunkOnCurrentThread();
		try (var other = Executors.newSingleThreadExecutor()) {
			// Closing the executor waits for its task, and the allocation on that other thread is
			// not hit by the current-thread target.
			assertFalse(fails(other.submit(() -> pool.allocateEmpty(LARGE)).get()));
		}
		IWritableChunk failing = pool.allocateEmpty(LARGE);
		assertTrue(fails(failing));
		// After the first failure, the same chunk keeps failing, and this write throws
		// PoolExhaustedException.
		assertThrows(PoolExhaustedException.class, () -> failing.appendStream().write(1));
		assertFalse(fails(pool.allocateEmpty(LARGE)));

		ProbedPoolFactory.failNextChunkAllocatedBy(Caller.class);
		assertFalse(fails(pool.allocateEmpty(LARGE)));
		assertTrue(fails(Caller.allocate(pool)));

		ProbedPoolFactory.failNextChunkAllocatedBy(Caller.class);
		// stopFailing drops the pending Caller target, so the next Caller allocation works.
		ProbedPoolFactory.stopFailing();
		assertFalse(fails(Caller.allocate(pool)));
	}

}
