/*
 * Backs a writable chunk with a temporary file mapped into memory. The constructor maps the file
 * in a shared arena, unlinks it and wraps the mapping in one ByteBuf. That buffer's writer index
 * marks the end of written data, and appends and seeks move it. Readers get duplicates that share
 * the bytes. release() frees the buffer and unmaps the file once.
 */
package net.ixralia.memory.pool.mmap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixralia.memory.pool.api.IWritableChunk;

public class OversizedChunk implements IWritableChunk {

	private final AtomicBoolean released;
	private final ByteBuf wrapped;
	private final Arena arena;
	private final MemorySegment segment;

	public OversizedChunk(Path parent, long size) throws IOException {
		Path file = Files.createTempFile(parent, "oversized-chunk", ".mmap");
		this.arena = Arena.ofShared();
		try {
			try (FileChannel chan = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
				chan.truncate(size);
				this.segment = chan.map(FileChannel.MapMode.READ_WRITE, 0, size, arena);
			}
			this.wrapped = Unpooled.wrappedBuffer(segment.asByteBuffer());
		} catch (IOException | RuntimeException e) {
			// no chunk is returned to release, so the mapping is unmapped here
			arena.close();
			throw e;
		} finally {
			// the mapping stays valid once the file is unlinked
			Files.deleteIfExists(file);
		}
		// Wrapping a ByteBuffer leaves the writer index at its limit, so a new 1024-byte chunk
		// would look full; resetting makes it empty with 1024 bytes available.
		this.wrapped.writerIndex(0).readerIndex(0);
		this.released = new AtomicBoolean(false);
	}

	public void release() {
		// Only the first call wins the compare-and-set; closing the shared arena unmaps the
		// segment, so buffers opened earlier become unusable.
		if (released.compareAndSet(false, true)) {
			wrapped.release();
			arena.close();
		}
	}

	public boolean isReleased() {
		return released.get();
	}


	public ByteBuf openBuffer() {
		// The duplicate has its own indexes, so reading it leaves getSize and getPosition
		// unchanged.
		return wrapped.duplicate();
	}

	public InputStream openStream() {
		// The stream reads a duplicate, so the chunk's indexes stay, and leaves release to release().
		return new ByteBufInputStream(wrapped.duplicate(), false);
	}

	public InputStream openStream(boolean releaseChunkOnClose) {
		return new ChunkByteBufInputStream(this, wrapped.duplicate(), false, releaseChunkOnClose);
	}

	public int getSize() {
		// The reader index of wrapped stays 0, so this equals the writer index.
		return wrapped.readableBytes();
	}

	@Override
	public void append(byte[] bytes) {
		// The wrapped buffer cannot grow past the mapped size, so overfilling throws
		// IndexOutOfBoundsException.
		wrapped.writeBytes(bytes);
	}

	public void append(byte[] bytes, int offset, int length) {
		wrapped.writeBytes(bytes, offset, length);
	}

	@Override
	public void append(ByteBuffer data) {
		wrapped.writeBytes(data);
	}

	public void seek(int position) {
		// Later appends overwrite from here, and bytes past it drop out of getSize.
		wrapped.writerIndex(position);
	}

	public void truncate() {
		seek(0);
	}

	public int getPosition() {
		return wrapped.writerIndex();
	}

	public int getAvailable() {
		return wrapped.capacity() - wrapped.writerIndex();
	}

	public OutputStream appendStream() {
		// False keeps closing the stream from releasing the buffer.
		return new ByteBufOutputStream(wrapped, false);
	}

	@Override
	public String toString() {
		return "Oversized{" + wrapped + "}";
	}

}
