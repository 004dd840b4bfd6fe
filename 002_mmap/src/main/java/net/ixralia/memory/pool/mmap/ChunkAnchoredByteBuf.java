/*
 * Wraps a chunk's memory slice as a Netty direct buffer whose unread fields keep the chunk and an
 * optional caller object reachable as long as the buffer is.
 */
package net.ixralia.memory.pool.mmap;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledDirectByteBuf;

import java.nio.ByteBuffer;

import net.ixralia.memory.pool.api.IChunk;

final class ChunkAnchoredByteBuf extends UnpooledDirectByteBuf {
    @SuppressWarnings("unused")
    private final IChunk anchor;
    @SuppressWarnings("unused")
    private final Object keepAlive;

    ChunkAnchoredByteBuf(ByteBuffer buffer, IChunk anchor, Object keepAlive) {
        super(UnpooledByteBufAllocator.DEFAULT, buffer, buffer.remaining());
        this.anchor = anchor;
        this.keepAlive = keepAlive;
    }
}
