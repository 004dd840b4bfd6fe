package net.ixralia.memory.pool.mmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.ixralia.memory.pool.api.IMmapPoolMetrics;

/** Small pools for the tests, and a metrics that records what it is told. */
public class TestPools {

	/**
	 * The settings file with 1 MiB segments in dir, a composite threshold of 512 KiB, sub-chunks of
	 * 64 KiB and one prepared segment, then the given HOCON overrides.
	 */
	public static MMapPoolConfig config(Path dir, String overrides) {
		return new MMapPoolConfig(ConfigFactory.parseString(overrides)
				.withFallback(ConfigFactory.parseMap(Map.of("mmap-pool.base-directory", dir.toString())))
				.withFallback(ConfigFactory.parseString("mmap-pool { segment-size = 1M, composite-threshold = 512K, "
						+ "sub-chunk-size = 64K, prepared-chunks = 1, segment-wait-timeout = 2s }"))
				.withFallback(ConfigFactory.load("resources/application.conf")));
	}

	public static void eventually(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/** Segment handles are "seg" + id, chunk handles segment handle + "@" + offset. */
	public static class RecordingMetrics implements IMmapPoolMetrics<String, String> {

		/** Every instance, the newest last, for those made from a metrics-provider name. */
		public static final List<RecordingMetrics> INSTANCES = Collections.synchronizedList(new ArrayList<>());

		public final List<String> events = new CopyOnWriteArrayList<>();

		public RecordingMetrics() {
			INSTANCES.add(this);
		}

		@Override
		public String onSegmentCreated(long id, long size, SegmentBacking backing) {
			events.add("created seg" + id + " " + backing);
			return "seg" + id;
		}

		@Override
		public void onSegmentClosed(String segment) {
			events.add("closed " + segment);
		}

		@Override
		public String onChunkAllocated(String segment, long offset, int size) {
			events.add("allocated " + segment + "@" + offset);
			return segment + "@" + offset;
		}

		@Override
		public void onChunkReleased(String chunk) {
			events.add("released " + chunk);
		}

		@Override
		public void onChunkLeaked(String chunk, Throwable allocationTrace) {
			events.add("leaked " + chunk);
		}

	}

}
