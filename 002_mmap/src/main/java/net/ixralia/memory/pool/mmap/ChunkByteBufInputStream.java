/*
 * Input stream over a chunk's buffer that can also release the chunk when closed.
 */
package net.ixralia.memory.pool.mmap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

import net.ixralia.memory.pool.api.IChunk;

public class ChunkByteBufInputStream extends ByteBufInputStream {
	private final IChunk chunk;
	private final boolean releaseChunkOnClose;

	public ChunkByteBufInputStream(IChunk chunk, ByteBuf buf, boolean releaseOnClose, boolean releaseChunkOnClose) {
		super(buf, releaseOnClose);
		this.releaseChunkOnClose = releaseChunkOnClose;
		this.chunk = chunk;
	}

	@Override
	public void close() throws IOException {
		// The finally block releases the chunk even when closing the buffer throws.
		try {
			super.close();
		} finally {
			if (this.releaseChunkOnClose) {
				chunk.release();
			}
		}
	}
}
