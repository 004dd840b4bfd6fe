/*
 * Reads pool settings from the "mmap-pool" section of a Typesafe Config and fills two optional
 * keys with defaults. It validates them in the constructor, so an inconsistent configuration fails
 * with IllegalArgumentException at construction. load merges an optional per-product file under
 * /etc/bm over a classpath resource before building the instance.
 */
package net.ixralia.memory.pool.mmap;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import net.ixralia.memory.pool.api.IMMapPoolConfig;

public class MMapPoolConfig implements IMMapPoolConfig {

	private final long segmentSize;
	private final Path baseDirectory;
	private final boolean enableStats;
	private final long maxLockedInMemory;
	private final int samplePeriod;
	private final int preparedChunks;
	private final int backfillThreads;
	private final int compositeThreshold;
	private final int subChunkSize;
	private final String metricsProvider;
	private final Duration segmentWaitTimeout;

	public MMapPoolConfig(Config config) {
		config = config.getConfig("mmap-pool");
		this.segmentSize = config.getBytes("segment-size");
		this.baseDirectory = Paths.get(config.getString("base-directory"));
		this.enableStats = config.getBoolean("enable-stats");
		this.maxLockedInMemory = config.getBytes("max-locked-memory");
		this.samplePeriod = config.getInt("sample-every-n-alloc");
		this.preparedChunks = config.getInt("prepared-chunks");
		this.backfillThreads = config.getInt("backfill-threads");
		// Byte sizes are read as long; toIntExact throws ArithmeticException for values above
		// Integer.MAX_VALUE.
		this.compositeThreshold = Math.toIntExact(config.getBytes("composite-threshold"));
		this.subChunkSize = Math.toIntExact(config.getBytes("sub-chunk-size"));
		// When the key is absent the provider is the empty string.
		this.metricsProvider = config.hasPath("metrics-provider") ? config.getString("metrics-provider") : "";
		// Without the key, the timeout comes from the interface's default method.
		this.segmentWaitTimeout = config.hasPath("segment-wait-timeout") ? config.getDuration("segment-wait-timeout")
				: IMMapPoolConfig.super.segmentWaitTimeout();
		validate();
	}

	public static MMapPoolConfig loadDefault() {
		return load("resources/application.conf");
	}

	public static MMapPoolConfig load(String path) {
		Config config = ConfigFactory.load(MMapPoolConfig.class.getClassLoader(), path);
		// With no product property set the path is /etc/bm/all-memory-pool.conf; with value x it
		// is /etc/bm/x-memory-pool.conf.
		String configFilePath = "/etc/bm/" + System.getProperty("net.ixralia.property.product", "all")
				+ "-memory-pool.conf";
		File configFile = new File(configFilePath);
		if (configFile.exists()) {
			Config userConfig = ConfigFactory.parseFile(configFile);
			// Keys from the file override the classpath values, and keys it omits fall back to
			// them.
			config = userConfig.withFallback(config);
		}
		return new MMapPoolConfig(config);
	}

	private void validate() {
		if (segmentSize <= 0) {
			throw new IllegalArgumentException("segment-size must be positive");
		}
		// With a 64m segment, composite-threshold must lie between 1 and 67108864 bytes.
		if (compositeThreshold <= 0 || compositeThreshold > segmentSize) {
			throw new IllegalArgumentException("composite-threshold must be positive and <= segment-size");
		}
		// Accepted sizes are 4096, 8192 and so on up to 1048576. So 65536 passes, 5000 fails the
		// multiple check and 2097152 exceeds the cap.
		if (subChunkSize <= 0 || subChunkSize > 1024 * 1024 || subChunkSize % 4096 != 0) {
			throw new IllegalArgumentException(
					"sub-chunk-size must be positive, 1m or less and a multiple of 4096");
		}
		// Together with the threshold check this gives sub-chunk-size <= composite-threshold <=
		// segment-size.
		if (subChunkSize > compositeThreshold) {
			throw new IllegalArgumentException("sub-chunk-size must be <= composite-threshold");
		}
		// Zero and negative durations are rejected alike.
		if (segmentWaitTimeout.isNegative() || segmentWaitTimeout.isZero()) {
			throw new IllegalArgumentException("segment-wait-timeout must be positive");
		}
	}

	@Override
	public long maxLockedInMemory() {
		return maxLockedInMemory;
	}

	@Override
	public int getSamplePeriod() {
		return samplePeriod;
	}

	@Override
	public long getSegmentSize() {
		return segmentSize;
	}

	@Override
	public Path getBaseDirectory() {
		return baseDirectory;
	}

	public boolean isEnableStats() {
		return enableStats;
	}

	@Override
	public int preparedChunks() {
		return preparedChunks;
	}

	@Override
	public int backfillThreads() {
		return backfillThreads;
	}

	@Override
	public int getCompositeThreshold() {
		return compositeThreshold;
	}

	@Override
	public int getSubChunkSize() {
		return subChunkSize;
	}

	@Override
	public String metricsProvider() {
		return metricsProvider;
	}

	@Override
	public Duration segmentWaitTimeout() {
		return segmentWaitTimeout;
	}

}
