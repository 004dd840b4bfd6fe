package net.ixralia.memory.pool.mmap;

/**
 * Shared FdCreator strategies, each built once when this class initializes.
 */
public class BackingFilesCreators {

	/**
	 * Uses memfd(2) to create a backing file for the segment.
	 */
	public static final FdCreator MEM_FD = MmapSupport.memfd();

	/**
	 * Uses a real file on the filesystem to create a backing file for the segment.
	 */
	public static final FdCreator REAL_FILE = MmapSupport.realFile();

}
