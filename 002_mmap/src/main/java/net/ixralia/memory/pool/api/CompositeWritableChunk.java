package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixralia.memory.pool.mmap.ChunkByteBufInputStream;

/**
 * Large content split into sub-chunks of subChunkSize (the last one shorter), each allocated from
 * a segment when an append needs room, so no piece spans two segments. Reads see the sub-chunks
 * in order, as one.
 */
public class CompositeWritableChunk implements IWritableChunk {

	/** Allocates one sub-chunk of the given size from a segment. */
	@FunctionalInterface
	public interface SubChunkAllocator {
		IWritableChunk allocate(int size) throws IOException;
	}

	private final int size;
	private final int subChunkSize;
	private final SubChunkAllocator allocator;
	private final List<IWritableChunk> parts = new ArrayList<>();
	private final AtomicBoolean released = new AtomicBoolean(false);
	// Sum of the sub-chunks' capacities, and bytes written across them.
	private int allocated;
	private int position;

	public CompositeWritableChunk(int size, int subChunkSize, SubChunkAllocator allocator) {
		this.size = size;
		this.subChunkSize = subChunkSize;
		this.allocator = allocator;
	}

	@Override
	public void append(byte[] data) {
		append(data, 0, data.length);
	}

	@Override
	public void append(byte[] data, int offset, int length) {
		append(ByteBuffer.wrap(data, offset, length));
	}

	@Override
	public void append(ByteBuffer buffer) {
		try {
			write(buffer);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Fails with the sub-chunk allocation's own exception; the buffer's position does not move. */
	private void write(ByteBuffer buffer) throws IOException {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
		int length = buffer.remaining();
		if (position + length > size) {
			throw new IllegalArgumentException("Not enough space in chunk for length " + length + " (size is " + size
					+ ", cur " + position + ")");
		}
		for (int done = 0; done < length;) {
			IWritableChunk part = parts.isEmpty() ? null : parts.getLast();
			if (part == null || part.getAvailable() == 0) {
				part = allocator.allocate(Math.min(subChunkSize, size - allocated));
				parts.add(part);
				allocated += part.getAvailable();
			}
			int n = Math.min(length - done, part.getAvailable());
			part.append(buffer.slice(buffer.position() + done, n));
			done += n;
			position += n;
		}
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public int getAvailable() {
		return size - position;
	}

	@Override
	public OutputStream appendStream() {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
		return new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				CompositeWritableChunk.this.write(ByteBuffer.wrap(b, off, len));
			}
		};
	}

	/** Releases the sub-chunks; appends then take new ones. */
	@Override
	public void truncate() {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
		parts.forEach(IChunk::release);
		parts.clear();
		allocated = 0;
		position = 0;
	}

	/** Releases the sub-chunks lying wholly inside the first consumedBytes. */
	@Override
	public void releaseConsumed(int consumedBytes) {
		int end = 0;
		for (IWritableChunk part : parts) {
			end += part.getPosition() + part.getAvailable();
			if (end > consumedBytes) {
				return;
			}
			part.release();
		}
	}

	@Override
	public void release() {
		if (released.compareAndSet(false, true)) {
			parts.forEach(IChunk::release);
		}
	}

	@Override
	public boolean isReleased() {
		return released.get();
	}

	@Override
	public ByteBuf openBuffer() {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
		return Unpooled.wrappedBuffer(parts.stream().map(IChunk::openBuffer).toArray(ByteBuf[]::new)).asReadOnly();
	}

	@Override
	public InputStream openStream(boolean releaseChunkOnClose) {
		return new ChunkByteBufInputStream(this, openBuffer(), true, releaseChunkOnClose);
	}

	@Override
	public int getSize() {
		return position;
	}

}
