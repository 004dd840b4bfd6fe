/*
 * Command-line simulation that stresses a memory-mapped pool. Options become a pool config, then
 * many virtual threads repeatedly store three random buffers as chunks and stream each one back
 * before releasing it. The CLI framework passes in a context through forContext, and run logs
 * through it, so forContext has to be called before run. Bytes read are summed in a shared
 * LongAdder and reported, along with the pool's statistics, once every thread has joined.
 */
package net.ixralia.memory.pool.cli;

import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.LongAdder;

import net.ixralia.cli.cmd.api.CliContext;
import net.ixralia.cli.cmd.api.CliException;
import net.ixralia.cli.cmd.api.ICmdLet;
import net.ixralia.cli.cmd.api.ICmdLetRegistration;
import net.ixralia.memory.pool.api.IChunk;
import net.ixralia.memory.pool.api.IMMapPoolConfig;
import net.ixralia.memory.pool.api.MemoryMappedPool;
import net.ixralia.memory.pool.api.Pools;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "mmap-pool-sim", //
		mixinStandardHelpOptions = true, //
		version = "mmap-pool simulation 1.0", //
		description = "Tests mmap pool" //
)
public class Simulation implements ICmdLet, Runnable {

	@Parameters(description = "The directory where mmap-pool will store its files", defaultValue = "mmap-pool")
	private File directory;

	@Option(names = { "-c",
			"--concurrency" }, description = "Concurrent users", defaultValue = "100", required = false)
	private int concurrency;

	@Option(names = { "-l", "--loops" }, description = "per user loops", defaultValue = "50", required = false)
	private int cycles;

	@Option(names = { "-s", "--segment" }, description = "segment size", defaultValue = "256M", required = false)
	private String segmentSize;

	@Option(names = "--chunk", description = "max-chunk-size", defaultValue = "32M", required = false)
	private String maxChunkSize;

	@Option(names = "--locked", description = "max-locked-memory", defaultValue = "2G", required = false)
	private String maxLockedMemory;

	private CliContext ctx;

	@Override
	public void run() {
		// Sizes are re-parsed on every getter call, so a malformed size string only throws when a
		// getter is invoked.
		IMMapPoolConfig config = configFromParams();
		try (MemoryMappedPool pool = Pools.factory().create(config)) {
			simulateOn(pool);
			ctx.info("{}", pool.getStats());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join or sleep cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			throw new CliException(e);
		}

	}

	private IMMapPoolConfig configFromParams() {
		return new IMMapPoolConfig() {

			@Override
			public long maxLockedInMemory() {
				return readSize(maxLockedMemory);
			}

			@Override
			public boolean isEnableStats() {
				return true;
			}

			@Override
			public long getSegmentSize() {
				return readSize(segmentSize);
			}

			@Override
			public long getMaxChunkSize() {
				return readSize(maxChunkSize);
			}

			@Override
			public Path getBaseDirectory() {
				return directory.toPath();
			}

			// parses size strings such as "256M" into a byte count
			private long readSize(String size) {
				// Uses HOCON size syntax with binary units, so "256M" becomes 268435456 bytes.
				return ConfigFactory.parseString("size: " + size).getBytes("size");
			}
		};
	}

	private void simulateOn(MemoryMappedPool pool) throws InterruptedException {
		List<Thread> threads = new ArrayList<>();
		// The buffers are filled once and shared read-only by every thread, giving 5373952 bytes
		// per cycle (128 KiB + 1 MiB + 4 MiB).
		byte[] small = new byte[128 * K];
		byte[] medium = new byte[1 * M];
		byte[] large = new byte[4 * M];
		ThreadLocalRandom.current().nextBytes(small);
		ThreadLocalRandom.current().nextBytes(medium);
		ThreadLocalRandom.current().nextBytes(large);
		// LongAdder keeps the additions from many virtual threads cheap under contention.
		LongAdder totalRead = new LongAdder();
		for (int i = 0; i < concurrency; i++) {
			Thread t = Thread.ofVirtual().name("sim-" + i).start(() -> {
				try {
					for (int c = 0; c < cycles; c++) {
						storeChunksThenReadBack(totalRead, pool, small, medium, large);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failing worker ends the whole JVM with status 1 rather than letting the
					// other threads finish.
					System.exit(1);
				}
			});
			threads.add(t);
		}
		ctx.info("Joining...");
		for (Thread t : threads) {
			t.join();
		}
		// Integer division truncates the total. With the defaults, 100 threads × 50 cycles ×
		// 5373952 bytes = 26869760000 bytes, which is reported as 25, and any total below 1 GiB
		// prints 0.
		ctx.info("Did {}GB of reads", totalRead.sum() / G);
	}

	private void storeChunksThenReadBack(LongAdder totalRead, MemoryMappedPool pool, byte[] small, byte[] medium, byte[] large)
			throws IOException, InterruptedException {
		// All three chunks are held at once before any is read, so each thread keeps up to about 5
		// MiB allocated, and the 1 ms sleeps let other threads interleave their allocations.
		IChunk sc = pool.allocateFrom(small);
		Thread.sleep(1);
		IChunk mc = pool.allocateFrom(medium);
		Thread.sleep(1);
		IChunk lc = pool.allocateFrom(large);
		Thread.sleep(1);
		reReadChunk(totalRead, sc);
		reReadChunk(totalRead, mc);
		reReadChunk(totalRead, lc);
	}

	private void reReadChunk(LongAdder totalRead, IChunk chunk) throws IOException, InterruptedException {
		try {
			try (InputStream in = chunk.openStream(); OutputStream devNull = OutputStream.nullOutputStream()) {
				totalRead.add(in.transferTo(devNull));
				Thread.sleep(1);
			}
		} finally {
			// Releasing in finally returns the chunk even when opening or draining the stream
			// fails, and each chunk is read exactly once before this release.
			chunk.release();
		}
	}

	public static class Reg implements ICmdLetRegistration {

		@Override
		public Optional<String> group() {
			// Places the command in the "inject" group.
			return Optional.of("inject");
		}

		@Override
		public Class<? extends ICmdLet> commandClass() {
			return Simulation.class;
		}

	}

	@Override
	public Runnable forContext(CliContext ctx) {
		// Kept for run and simulateOn, which log through it.
		this.ctx = ctx;
		return this;
	}

	private static final int K = 1024;
	private static final int M = K * K;
	/**
	 * G is 1073741824, which still fits in an int.
	 */
	private static final int G = K * M;

}
