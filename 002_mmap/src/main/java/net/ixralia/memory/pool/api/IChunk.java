package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;

/**
 * Content held by the pool. It must be released once, when no longer needed.
 */
public interface IChunk {

	/** Gives the memory back; later calls do nothing. */
	void release();

	boolean isReleased();

	/** A read-only view of the content. */
	ByteBuf openBuffer();

	/** Same as openBuffer(); keepAlive stays reachable as long as the buffer, where the chunk supports it. */
	default ByteBuf openBuffer(Object keepAlive) {
		return openBuffer();
	}

	/** Reads the content; with releaseChunkOnClose, closing the stream releases the chunk. */
	InputStream openStream(boolean releaseChunkOnClose);

	default InputStream openStream() {
		return openStream(false);
	}

	/** Number of bytes of content. */
	int getSize();

}
