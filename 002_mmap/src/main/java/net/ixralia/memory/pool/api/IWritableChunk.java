package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A chunk filled by appends, up to the capacity it was allocated with.
 */
public interface IWritableChunk extends IChunk {

	void append(byte[] data);

	void append(byte[] data, int offset, int length);

	/** Appends the remaining bytes of the buffer. */
	void append(ByteBuffer buffer);

	/** Appends the readable bytes of the buffer; like append(ByteBuffer), its indexes do not move. */
	default void append(ByteBuf buffer) {
		append(buffer.nioBuffer());
	}

	int getPosition();

	int getAvailable();

	OutputStream appendStream();

	/** Restarts writing at position 0. */
	void truncate();

	/**
	 * The first consumedBytes were read and are no longer needed. A single chunk can only be
	 * released whole, so it frees nothing early.
	 */
	default void releaseConsumed(int consumedBytes) {
	}

}
