/*
 * Writes bytes sequentially into a fixed slice of a parent Segment's mapped memory that starts at
 * startOffset and holds at most size bytes. Every append path checks that the chunk is not
 * released and that the data fits. It then copies to startOffset plus currentPosition and advances
 * currentPosition, which is also what getSize reports. The OutputStream view goes through the same
 * array append, and truncate rewinds the position so that later writes overwrite earlier ones.
 */
package net.ixralia.memory.pool.mmap;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;

import net.ixralia.memory.pool.api.IWritableChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WritableChunk extends Chunk implements IWritableChunk {

    private static final Logger logger = LoggerFactory.getLogger(WritableChunk.class);

    /**
     * Plain unsynchronized field; it advances only after a copy has succeeded.
     */
    private int currentPosition = 0;

    public WritableChunk(Segment parent, int samplePeriod, long startOffset, int size) {
        super(parent, samplePeriod, startOffset, size);
    }

    @Override
    public void append(byte[] data) {
        append(data, 0, data.length);
    }

    @Override
    public int getSize() {
	// Reports the bytes written so far, not the capacity; capacity minus this value is
	// getAvailable.
	return getPosition();
    }

    /**
     * Append length bytes of data, starting at offset, at the current position
     *
     * @param data
     * @param offset
     * @param length
     */
    public void append(byte[] data, int offset, int length) {
	if (released.get()) {
	    throw new IllegalStateException("Chunk is released");
	}

	// Data fits while its end stays within size: with size 100 and position 90, a length of 10 is
	// accepted and 11 throws.
	if (currentPosition + length > size) {
	    throw new IllegalArgumentException("Not enough space in chunk for offset " + offset + " length " + length
		    + " (size is " + size + ", cur " + currentPosition + ")");
	}
	copyByteArrayToDestination(data, offset, length);
    }

    private void copyByteArrayToDestination(byte[] data, int offset, int length) throws InternalError {
	// getMemorySegment throws IllegalStateException once the parent segment is closed.
	MemorySegment ms = this.parent.getMemorySegment();
	try {
	    MemorySegment.copy(data, offset, ms, ValueLayout.JAVA_BYTE, startOffset + currentPosition, length);
	} catch (InternalError e) {
	    logger.error("Error writing to {}, start: {}, currentPos: {}, length: {}", ms, startOffset, currentPosition,
		    length);
	    throw e;
	}
	// Advanced only after the copy returns, so a failed copy leaves the position unchanged.
	currentPosition += length;
    }

    @Override
    public void append(ByteBuffer buffer) {
        if (released.get()) {
            throw new IllegalStateException("Chunk is released");
        }

        int remaining = buffer.remaining();
        // Only the bytes between position and limit are written, and the buffer's own position is
        // left where it was.
        if (currentPosition + remaining > size) {
            throw new IllegalArgumentException("Not enough space in chunk");
        }

        if (buffer.hasArray()) {
            // A heap buffer is copied from its backing array, where the first unread byte sits at
            // arrayOffset plus position.
            copyByteArrayToDestination(buffer.array(), buffer.arrayOffset() + buffer.position(), remaining);
        } else {
            // Copy efficiently using FFM
            copy(MemorySegment.ofBuffer(buffer), 0, remaining);
        }

    }

    /**
     * MemorySegment.ofBuffer on a direct buffer starts at its position, so a srcOffset of 0 is the
     * first unread byte.
     */
    private void copy(MemorySegment source, int srcOffset, int length) {
        MemorySegment ms = this.parent.getMemorySegment();
        // Copy efficiently using FFM
        try {
            MemorySegment.copy(source, srcOffset, ms, startOffset + currentPosition, length);
        } catch (InternalError e) {
            logger.error("Error writing to {}, start: {}, currentPos: {}, length: {}", ms, startOffset, currentPosition,
                    length);
            throw e;
        }
        currentPosition += length;
    }

    /**
     * Get current position in chunk
     */
    public int getPosition() {
        return currentPosition;
    }

    /**
     * Get remaining space in chunk
     */
    public int getAvailable() {
        return size - currentPosition;
    }

    /**
     * Create OutputStream for appending to this chunk
     */
    public OutputStream appendStream() {
        if (released.get()) {
            throw new IllegalStateException("Chunk is released");
        }
        return new ChunkOutputStream();
    }

    /**
     * OutputStream implementation for chunk appending
     */
    private class ChunkOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            // Keeps only the low 8 bits of b and goes through the full append checks, so running
            // out of space shows up as IllegalArgumentException, not IOException.
            append(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            append(b, off, len);
        }
    }

    public void truncate() {
	if (released.get()) {
	    throw new IllegalStateException("Chunk is released");
	}
	// Only rewinds; the old bytes stay in memory until they are overwritten.
	currentPosition = 0;
    }

}
