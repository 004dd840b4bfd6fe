/*
 * Exercises each chunk kind the pool hands out (heap, single segment, composite) and the
 * standalone oversized chunk, using small test pools from TestPools.config. Each content is
 * generated from a seed equal to its size, written through every append and allocateFrom form, and
 * read back by assertContent, which ends by releasing the chunk through a stream. The tests then
 * check the pool's activeChunks and, through RecordingMetrics, the release and leak events.
 */
package net.ixralia.memory.pool.mmap;

import static net.ixralia.memory.pool.mmap.TestPools.config;
import static net.ixralia.memory.pool.mmap.TestPools.eventually;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.ixralia.memory.pool.api.CompositeWritableChunk;
import net.ixralia.memory.pool.api.IChunk;
import net.ixralia.memory.pool.api.IWritableChunk;
import net.ixralia.memory.pool.api.MemoryMappedPool;
import net.ixralia.memory.pool.api.PoolExhaustedException;
import net.ixralia.memory.pool.api.Pools;
import net.ixralia.memory.pool.api.VerySmallChunk;
import net.ixralia.memory.pool.mmap.TestPools.RecordingMetrics;
import net.ixralia.size.helper.MaxMessageSize;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkTest {

	private static final int K = 1024;

	/** Very small (heap), one chunk in a segment, and a composite crossing segments of 1 MiB. */
	private static final Map<Integer, Class<?>> SIZE_CLASSES = Map.of(100, VerySmallChunk.class, 300 * K,
			WritableChunk.class, 1536 * K, CompositeWritableChunk.class);

	@TempDir
	Path dir;

	private static byte[] random(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes the data repeatable per size, so each size class sees the
		// same bytes on every run.
		new Random(size).nextBytes(data);
		return data;
	}

	/** Reads the chunk back through openBuffer(), openStream() and openStream(true), which releases it. */
	private static void assertContent(byte[] expected, IChunk chunk) throws IOException {
		assertEquals(expected.length, chunk.getSize());
		assertArrayEquals(expected, ByteBufUtil.getBytes(chunk.openBuffer()));
		try (InputStream in = chunk.openStream()) {
			assertArrayEquals(expected, in.readAllBytes());
		}
		// A plain stream leaves the chunk alive; only openStream(true) releases it on close.
		assertFalse(chunk.isReleased());
		try (InputStream in = chunk.openStream(true)) {
			assertArrayEquals(expected, in.readAllBytes());
		}
		assertTrue(chunk.isReleased());
		assertThrows(IllegalStateException.class, chunk::openBuffer);
	}

	@Test
	void everyAllocationFormReadsBackInEverySizeClass() throws Exception {
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, ""))) {
			for (var sizeClass : SIZE_CLASSES.entrySet()) {
				int size = sizeClass.getKey();
				byte[] data = random(size);
				// With the test config, 100 bytes is below the 4096-byte heap threshold, 300 KiB
				// is below the 512 KiB composite threshold, and 1536 KiB is above it, so each size
				// lands in its own class.
				IChunk fromBytes = pool.allocateFrom(data);
				assertInstanceOf(sizeClass.getValue(), fromBytes);
				assertContent(data, fromBytes);
				ByteBuffer direct = ByteBuffer.allocateDirect(size).put(data).flip();
				assertContent(data, pool.allocateFrom(direct));
				// The pool copies the remaining bytes without moving the caller's buffer position.
				assertEquals(0, direct.position());
				assertContent(data, pool.allocateFrom(ByteBuffer.wrap(data)));
				// maxSize is 10 past the data, so the chunk ends where the stream does.
				assertContent(data, pool.allocateFrom(new ByteArrayInputStream(data), size + 10));

				IWritableChunk empty = pool.allocateEmpty(size);
				assertInstanceOf(sizeClass.getValue(), empty);
				// Five append forms split the content: for size 100, quarter is 25, so 10 and 15
				// bytes come from arrays, 25 from a direct ByteBuffer, 25 from a ByteBuf, then 1
				// byte and 24 bytes through the stream fill it to exactly 100.
				int quarter = size / 4;
				empty.append(Arrays.copyOf(data, 10));
				empty.append(data, 10, quarter - 10);
				empty.append(ByteBuffer.allocateDirect(quarter).put(data, quarter, quarter).flip());
				empty.append(Unpooled.wrappedBuffer(data, 2 * quarter, quarter));
				try (OutputStream out = empty.appendStream()) {
					out.write(data[3 * quarter]);
					out.write(data, 3 * quarter + 1, size - 3 * quarter - 1);
				}
				assertEquals(size, empty.getPosition());
				assertEquals(0, empty.getAvailable());
				assertContent(data, empty);
			}
			// Zero because each assertContent released its chunk through openStream(true).
			assertEquals(0, pool.getStats().activeChunks());
		}
	}

	@Test
	void appendRulesInEverySizeClass() throws Exception {
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, ""))) {
			assertEquals(MaxMessageSize.get(), pool.allocateEmpty(0).getAvailable());
			assertEquals(MaxMessageSize.get(), pool.allocateEmpty(-1).getAvailable());
			for (int size : SIZE_CLASSES.keySet()) {
				IWritableChunk chunk = pool.allocateEmpty(size);
				chunk.append(random(size - 1));
				// size - 1 bytes are in, so 2 more overflow by one and are refused with
				// IllegalArgumentException.
				assertThrows(IllegalArgumentException.class, () -> chunk.append(new byte[2]));
				chunk.truncate();
				assertEquals(0, chunk.getPosition());
				byte[] data = random(size / 2);
				chunk.append(data);
				assertContent(data, chunk);
				// assertContent released the chunk, so appending now fails with
				// IllegalStateException instead.
				assertThrows(IllegalStateException.class, () -> chunk.append(new byte[1]));
			}
		}
	}

	@Test
	void verySmallChunkHoldsNoSegment() throws Exception {
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, ""))) {
			IChunk chunk = pool.allocateFrom(random(4096));
			assertInstanceOf(VerySmallChunk.class, chunk);
			// 4096 is exactly the heap threshold; content of that size uses no segment bytes and
			// counts as no active chunk.
			assertEquals(0, pool.getStats().usedBytes());
			assertEquals(0, pool.getStats().activeChunks());
		}
	}

	@Test
	void compositeReleasesConsumedSubChunksAndSurfacesFailedAllocations() throws Exception {
		try (MemoryMappedPool pool = Pools.factory().create(config(dir, ""))) {
			IChunk chunk = pool.allocateFrom(random(1536 * K));
			// 64 KiB sub-chunks: the first 200 KiB hold three whole ones
			assertEquals(24, pool.getStats().activeChunks());
			((IWritableChunk) chunk).releaseConsumed(200 * K);
			// The first three 64 KiB sub-chunks end at 192 KiB and are released; the fourth ends
			// at 256 KiB, past 200 KiB, so it and the rest stay: 24 - 3 = 21.
			assertEquals(21, pool.getStats().activeChunks());
			chunk.release();
			assertEquals(0, pool.getStats().activeChunks());
		}
		// An allocator that always fails shows how the failure surfaces: append wraps it in
		// UncheckedIOException, while the OutputStream from appendStream throws the
		// PoolExhaustedException itself.
		CompositeWritableChunk failing = new CompositeWritableChunk(1024 * K, 64 * K, size -> {
			throw new PoolExhaustedException("No segment available");
		});
		var e = assertThrows(UncheckedIOException.class, () -> failing.append(new byte[10]));
		assertInstanceOf(PoolExhaustedException.class, e.getCause());
		assertThrows(PoolExhaustedException.class, () -> failing.appendStream().write(new byte[10]));
	}

	@Test
	void releaseTakesEffectOnceAndDroppedChunksAreReclaimed() throws Exception {
		RecordingMetrics metrics = new RecordingMetrics();
		try (MemoryMappedPool pool = new PoolFactory().create(config(dir, "mmap-pool.sample-every-n-alloc = 1"),
				metrics)) {
			IChunk kept = pool.allocateFrom(random(300 * K));
			IChunk other = pool.allocateFrom(random(300 * K));
			kept.release();
			// The second release has no effect: only one released event is recorded.
			kept.release();
			assertEquals(1, pool.getStats().activeChunks());
			assertEquals(1, metrics.events.stream().filter(e -> e.startsWith("released")).count());
			// Dropping the last reference lets GC reclaim the chunk; eventually runs System.gc
			// between checks, and the leak is reported at seg0 offset 307200, that is 300 KiB,
			// right after the first chunk.
			other = null;
			eventually("dropped chunk reclaimed", () -> pool.getStats().activeChunks() == 0);
			assertTrue(metrics.events.contains("leaked seg0@307200"), metrics.events.toString());
		}
	}

	@Test
	void oversizedChunkLivesInAnUnlinkedFile() throws Exception {
		OversizedChunk chunk = new OversizedChunk(dir, 1024 * K);
		try (var files = Files.list(dir)) {
			assertEquals(List.of(), files.toList());
		}
		byte[] data = random(700 * K);
		chunk.append(data, 0, 100);
		try (OutputStream out = chunk.appendStream()) {
			out.write(data, 100, data.length - 100);
		}
		// 1024 KiB capacity minus 700 KiB written leaves 324 KiB.
		assertEquals(324 * K, chunk.getAvailable());
		// reading leaves the chunk's content in place for the next reader
		try (InputStream in = chunk.openStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}
		assertEquals(data.length, chunk.getSize());
		assertArrayEquals(data, ByteBufUtil.getBytes(chunk.openBuffer()));
		try (InputStream in = chunk.openStream(true)) {
			assertArrayEquals(data, in.readAllBytes());
		}
		assertTrue(chunk.isReleased());
	}

}
