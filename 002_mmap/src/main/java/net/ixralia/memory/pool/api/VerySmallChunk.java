/*
 * Keeps writable content on the heap: appends go into one fixed-size Netty heap buffer whose
 * writer index is the chunk's position, and reads wrap that buffer's backing array up to the
 * position. A released flag, set by release and never cleared, makes appends, appendStream,
 * truncate, openBuffer and openStream fail afterwards.
 */
package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixralia.memory.pool.mmap.ChunkByteBufInputStream;

/**
 * Small content kept on the heap; it holds no segment, so release only marks it released.
 */
public class VerySmallChunk implements IWritableChunk {

	private final ByteBuf content;
	private final AtomicBoolean released = new AtomicBoolean(false);

	public VerySmallChunk(int size) {
		// Initial and maximum capacity are both size, so the buffer never grows and writableBytes
		// is the room left.
		this.content = Unpooled.buffer(size, size);
	}

	@Override
	public void append(byte[] data) {
		append(data, 0, data.length);
	}

	@Override
	public void append(byte[] data, int offset, int length) {
		// Checking before writing means a too-long append fails with IllegalArgumentException and
		// writes nothing; for size 100 with 90 written, appending 11 bytes is refused.
		checkRoom(length);
		content.writeBytes(data, offset, length);
	}

	@Override
	public void append(ByteBuffer buffer) {
		checkRoom(buffer.remaining());
		// The duplicate keeps the buffer's position where it is.
		content.writeBytes(buffer.duplicate());
	}

	private void checkOpen() {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
	}

	private void checkRoom(int length) {
		checkOpen();
		if (length > getAvailable()) {
			throw new IllegalArgumentException("Not enough space in chunk for length " + length + " (size is "
					+ content.capacity() + ", cur " + getPosition() + ")");
		}
	}

	@Override
	public int getPosition() {
		return content.writerIndex();
	}

	@Override
	public int getAvailable() {
		return content.writableBytes();
	}

	@Override
	public OutputStream appendStream() {
		checkOpen();
		return new ByteBufOutputStream(content);
	}

	@Override
	public void truncate() {
		checkOpen();
		// clear sets both indexes to 0; old bytes stay in the array but lie past the position, so
		// openBuffer no longer shows them.
		content.clear();
	}

	@Override
	public void release() {
		released.set(true);
	}

	@Override
	public boolean isReleased() {
		return released.get();
	}

	@Override
	public ByteBuf openBuffer() {
		checkOpen();
		// A new wrapper each time, so releasing one buffer leaves the content readable.
		return Unpooled.wrappedBuffer(content.array(), 0, getPosition()).asReadOnly();
	}

	@Override
	public InputStream openStream(boolean releaseChunkOnClose) {
		return new ChunkByteBufInputStream(this, openBuffer(), true, releaseChunkOnClose);
	}

	@Override
	public int getSize() {
		return getPosition();
	}

}
