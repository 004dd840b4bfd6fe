package net.ixralia.memory.pool.mmap;

import java.lang.foreign.Arena;
import java.nio.file.Path;

/**
 * Single abstract method, so a lambda can serve as the strategy.
 */
@FunctionalInterface
public interface FdCreator {

	/**
	 * Creates a file descriptor for a segment of given size.
	 * 
	 * @param tmpRoot    root directory for the file
	 * @param arena      arena used during the creation
	 * @param sizeInByte requested size in octet
	 * @return file descriptor, locked number of octet and flushable number of
	 *         octet.
	 * @throws Throwable if the creation failed for any reason
	 */
	FdAndSizes newFd(Path tmpRoot, Arena arena, long sizeInByte) throws Throwable;

	/**
	 * fd is the raw descriptor number; locked and flushable are counts in octets.
	 */
	public record FdAndSizes(int fd, long locked, long flushable) {
	};
}
