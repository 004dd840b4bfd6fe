/*
 * Tests the pool as a whole through the factory: configuration defaults and validation, moving to
 * a new segment when one is full, cleanup of released segments, real-file segments beyond the
 * locked-memory limit, allocation timeouts, thread shutdown on close, and metrics events. Most
 * pools come from TestPools.config, whose 1 MiB segments and single prepared segment make these
 * limits reachable with a few 300 KiB chunks.
 */
package net.ixralia.memory.pool.mmap;

import static net.ixralia.memory.pool.mmap.TestPools.config;
import static net.ixralia.memory.pool.mmap.TestPools.eventually;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import io.netty.buffer.ByteBufUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import net.ixralia.memory.pool.api.IChunk;
import net.ixralia.memory.pool.api.IMMapPoolConfig;
import net.ixralia.memory.pool.api.MemoryMappedPool;
import net.ixralia.memory.pool.api.PoolExhaustedException;
import net.ixralia.memory.pool.api.Pools;
import net.ixralia.memory.pool.mmap.TestPools.RecordingMetrics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class PoolTest {

	private static final int K = 1024;

	@TempDir
	Path dir;

	@Test
	void defaultConfigurationReadsTheSettingsFileUnderSystemProperties() throws Exception {
		IMMapPoolConfig config = new PoolFactory().defaultConfiguration();
		assertEquals(64 * K * K, config.getSegmentSize());
		assertEquals(Path.of(System.getProperty("java.io.tmpdir"), "mmap-pool"), config.getBaseDirectory());
		// Typesafe Config caches the system properties it reads, so invalidateCaches is needed
		// before the override is seen, and again after clearing it so later tests see the default.
		System.setProperty("mmap-pool.segment-size", "8M");
		ConfigFactory.invalidateCaches();
		try {
			assertEquals(8 * K * K, new PoolFactory().defaultConfiguration().getSegmentSize());
		} finally {
			System.clearProperty("mmap-pool.segment-size");
			ConfigFactory.invalidateCaches();
		}
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, ""))) {
			assertEquals(0, pool.getStats().activeChunks());
		}
	}

	@Test
	void validateRefusesEachOutOfRangeValue() {
		for (String bad : List.of("segment-size = 0", "composite-threshold = 0", "composite-threshold = 2M",
				"sub-chunk-size = 0", "sub-chunk-size = 5000", "sub-chunk-size = 2M, composite-threshold = 4M, segment-size = 8M",
				"sub-chunk-size = 1M, composite-threshold = 512K", "segment-wait-timeout = 0s")) {
			// Each override is merged over the test defaults of 1 MiB segments, a 512 KiB
			// threshold and 64 KiB sub-chunks, and building the config alone must throw; the
			// offending string is the assertion message.
			assertThrows(IllegalArgumentException.class, () -> config(dir, "mmap-pool { " + bad + " }"), bad);
		}
	}

	@Test
	void fullSegmentGivesWayAndReleasedSegmentIsDestroyedButNeverTheNewest() throws Exception {
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, ""))) {
			long first = pool.getStats().currentSegmentId();
			// three 300 KiB chunks fill a 1 MiB segment; the fourth goes to the next one
			List<IChunk> old = List.of(pool.allocateFrom(new byte[300 * K]), pool.allocateFrom(new byte[300 * K]),
					pool.allocateFrom(new byte[300 * K]));
			assertEquals(first, pool.getStats().currentSegmentId());
			// Three 300 KiB chunks take 900 KiB of the 1 MiB segment; a fourth would need 1200
			// KiB, so it goes to a new segment.
			IChunk newest = pool.allocateFrom(new byte[300 * K]);
			assertTrue(pool.getStats().currentSegmentId() > first);
			assertEquals(2, pool.getStats().liveSegments());
			assertEquals(4, pool.getStats().activeChunks());
			// Both live segments are memfd, so at least 2 MiB counts as locked.
			assertTrue(pool.getStats().lockedInMemory() >= 2 * K * K);

			old.forEach(IChunk::release);
			// The old segment is destroyed without an explicit cleanup call once its chunks are
			// released, so the test polls for it.
			eventually("old segment destroyed", () -> pool.getStats().liveSegments() == 1);
			newest.release();
			pool.cleanup();
			// The newest segment survives cleanup even with no chunks left in it.
			assertEquals(1, pool.getStats().liveSegments());
			assertEquals(0, pool.getStats().activeChunks());
		}
	}

	@Test
	@Timeout(10)
	void subChunksAsLargeAsTheSegmentFillWholeSegments() throws Exception {
		// 2560 KiB in 1 MiB sub-chunks gives parts of 1 MiB, 1 MiB and 512 KiB, the first two each
		// filling a whole segment; the timeout ends the test if allocation hangs.
		byte[] data = new byte[2560 * K];
		new Random(1).nextBytes(data);
		String sizes = "mmap-pool { segment-size = 1M, composite-threshold = 1M, sub-chunk-size = 1M }";
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, sizes))) {
			IChunk chunk = pool.allocateFrom(data);
			assertArrayEquals(data, ByteBufUtil.getBytes(chunk.openBuffer()));
			chunk.release();
		}
	}

	@Test
	void beyondMaxLockedMemorySegmentsAreUnlinkedFiles() throws Exception {
		RecordingMetrics metrics = new RecordingMetrics();
		try (MemoryMappedPool pool = new PoolFactory().create(config(dir, "mmap-pool.max-locked-memory = 0"), metrics)) {
			// With a locked limit of 0 the first segment is already a real file, counted as
			// flushable, yet the directory lists nothing.
			pool.allocateFrom(new byte[300 * K]).release();
			assertTrue(metrics.events.contains("created seg0 REAL_FILE"), metrics.events.toString());
			assertEquals(0, pool.getStats().lockedInMemory());
			assertTrue(pool.getStats().flushableInMemory() >= K * K);
			try (var files = Files.list(dir)) {
				assertEquals(0, files.count());
			}
		}
	}

	@Test
	void allocationFailsWhenNoSegmentCanBePrepared() throws Exception {
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, "mmap-pool.max-locked-memory = 0"))) {
			// real-file segments can no longer be created once their directory is gone
			Files.delete(dir);
			long start = System.nanoTime();
			// Allocation continues until no segment can be had; the test config's
			// segment-wait-timeout is 2 s, and the whole loop must end within 3 s.
			assertThrows(PoolExhaustedException.class, () -> {
				while (true) {
					pool.allocateFrom(new byte[300 * K]);
				}
			});
			assertTrue(Duration.ofNanos(System.nanoTime() - start).toSeconds() < 3);
		}
	}

	@Test
	void closeEndsCleanupAndBackfillThreads() throws Exception {
		Pools.factory().create(config(dir, "mmap-pool.backfill-threads = 2")).close();
		// Thread names identify the pool's threads; eventually polls until none of them remain.
		eventually("pool threads ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("cleanup") || t.getName().startsWith("prepare-segments-")));
	}

	@Test
	void metricsSeeSegmentsAndChunksWithTheHandlesTheyReturned() throws Exception {
		RecordingMetrics metrics = new RecordingMetrics();
		try (MemoryMappedPool pool = new PoolFactory().create(config(dir, ""), metrics)) {
			pool.allocateFrom(new byte[300 * K]).release();
			// seg1 is the segment prepared ahead of seg0; waiting for it ensures closing the pool
			// also reports closing seg1.
			eventually("next segment prepared", () -> metrics.events.contains("created seg1 MEM_FD"));
		}
		List<String> events = metrics.events;
		assertTrue(events.containsAll(List.of("created seg0 MEM_FD", "allocated seg0@0", "released seg0@0",
				"closed seg0", "created seg1 MEM_FD", "closed seg1")), events.toString());
		// A chunk's release must be reported before its segment's closing.
		assertTrue(events.indexOf("released seg0@0") < events.indexOf("closed seg0"), events.toString());
	}

	@Test
	void metricsProviderNamesTheImplementation() throws Exception {
		String provider = "mmap-pool.metrics-provider = \"" + RecordingMetrics.class.getName() + "\"";
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, provider))) {
			pool.allocateFrom(new byte[300 * K]).release();
		}
		// The provider name makes Pools.metrics construct a RecordingMetrics by reflection; its
		// constructor adds it to INSTANCES, so the last entry is the one the pool used.
		assertTrue(RecordingMetrics.INSTANCES.getLast().events.containsAll(List.of("created seg0 MEM_FD",
				"allocated seg0@0", "released seg0@0", "closed seg0")));
	}

}
