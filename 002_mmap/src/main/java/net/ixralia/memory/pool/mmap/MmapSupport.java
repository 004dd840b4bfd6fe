/*
 * Binds libc memory and file functions through the Foreign Function and Memory API once, at class
 * load, and uses them to back pool storage with shared read-write mappings. A caller picks an
 * FdCreator (memfd or a real temporary file). mmap then opens the descriptor, reserves the size
 * with fallocate, maps it and wraps the result in a MappedSegment that adds its byte counts to a
 * SizeRecorder. MappedSegment.cleanup later advises, unmaps and closes, in that order, and takes
 * the same counts back off. Native calls signal failure with -1, which becomes an IOException
 * carrying the errno text, and checked failures leave as unchecked exceptions.
 */
package net.ixralia.memory.pool.mmap;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.ixralia.memory.pool.mmap.FdCreator.FdAndSizes;

public class MmapSupport {

	/**
	 * Owns one mapping together with its descriptor. The recorder totals rise when the record is
	 * built and fall in cleanup, so the totals stay balanced only if each instance is cleaned up
	 * exactly once.
	 */
	public record MappedSegment(MemorySegment seg, FdAndSizes fd, SizeRecorder sizeRec) {

		/**
		 * Adds both counts as soon as the record exists, before any caller can touch the mapping.
		 */
		public MappedSegment {
			sizeRec.updateLockedIn(fd.locked());
			sizeRec.updateFlushable(fd.flushable());
		}

		/**
		 * Releases in dependency order: madvise and munmap need the range still mapped, and the
		 * descriptor is closed only after the mapping that uses it is gone. A failure at any step
		 * is propagated, and the later steps are not run.
		 */
		public void cleanup() {
			try {
				MmapSupport.madvise(seg, Advice.DONTNEED);
				MmapSupport.munmap(seg);
				close_handle.invoke(fd.fd());
			} catch (Throwable e) {
				MmapSupportRTE.propagate(e);
			} finally {
				// The finally block subtracts the counts even when a native call fails, so the
				// recorder does not keep totals for a mapping that cleanup has already given up
				// on.
				sizeRec.updateLockedIn(-fd.locked());
				sizeRec.updateFlushable(-fd.flushable());
			}
		}

	}

	/**
	 * Each constant carries the number passed unchanged as madvise's third argument; only DONTNEED
	 * is used within this class.
	 */
	public enum Advice {
		// Free up a given range of pages and its associated backing store.
		REMOVE(9),
		// Deactivate a given range of pages and make it a priority reclamation target
		COLD(20),
		// Reclaim a given range of pages.
		PAGEOUT(21),
		// Do not expect access in the near future.
		DONTNEED(4);

		private final int value;

		private Advice(int value) {
			this.value = value;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(MmapSupport.class);

	// Protection and mapping flags
	private static final int PROT_READ = 0x1;
	private static final int PROT_WRITE = 0x2;
	private static final int MAP_SHARED = 0x01;
	private static final int MAP_PRIVATE = 0x02;
	/**
	 * mmap reports failure with this all-ones address rather than NULL, so results are compared by
	 * raw address.
	 */
	private static final long MAP_FAILED = -1L;

	// File operation flags
	private static final int O_RDWR = 2;
	private static final int O_CREAT = 0100; // 64
	private static final int O_TMPFILE = 020200000;

	// File permissions
	private static final int S_IRUSR = 0400; // 256
	private static final int S_IWUSR = 0200; // 128

	// Memory File flags
	public static final int MFD_CLOEXEC = 0x0001;

	private static final Linker LINKER = Linker.nativeLinker();

	// MethodHandles
	private static final MethodHandle madvise;
	private static final MethodHandle strerror;
	private static final MethodHandle errno_location;
	private static final MethodHandle mmap_handle;
	private static final MethodHandle munmap_handle;
	private static final MethodHandle open_handle;
	private static final MethodHandle close_handle;
	private static final MethodHandle fallocate_handle;
	/**
	 * Empty when the C library lacks memfd_create; memfd() then hands out the real-file creator
	 * instead.
	 */
	private static final Optional<MethodHandle> memfd_handle;

	private static final String MEMFD_LABEL = "bm-mmap-pool";
	/**
	 * Gives each fallback file in this process its own name, starting at segment-0.dat; the
	 * counter is shared by all threads.
	 */
	private static final AtomicLong FALLBACK_COUNTER = new AtomicLong();

	static {
		// Every required symbol must resolve, or class initialization fails with
		// ExceptionInInitializerError and the class cannot be used; only memfd_create is looked up
		// in a way that tolerates its absence.
		try {
			SymbolLookup lookup = LINKER.defaultLookup();

			// madvise
			MemorySegment madviseAddr = lookup.find("madvise")
					.orElseThrow(() -> new RuntimeException("madvise not found"));
			FunctionDescriptor madviseDesc = FunctionDescriptor.of(ValueLayout.JAVA_INT, // return type
					ValueLayout.ADDRESS, // void* addr
					ValueLayout.JAVA_LONG, // size_t length
					ValueLayout.JAVA_INT); // int advise
			madvise = LINKER.downcallHandle(madviseAddr, madviseDesc);

			// strerror
			MemorySegment strerrorAddr = lookup.find("strerror")
					.orElseThrow(() -> new RuntimeException("strerror not found"));
			FunctionDescriptor strerrorDesc = FunctionDescriptor.of(ValueLayout.ADDRESS, // return type (char*)
					ValueLayout.JAVA_INT // errno
			);
			strerror = LINKER.downcallHandle(strerrorAddr, strerrorDesc);

			// errno
			MemorySegment errno_location_addr = lookup.find("__errno_location").or(() -> lookup.find("__error"))
					.orElseThrow(() -> new RuntimeException("errno function not found"));
			// The lookup tries __errno_location, then __error. The pointer carries a JAVA_INT
			// target layout, so the thread's errno can be read at offset 0 without reinterpreting.
			FunctionDescriptor errno_location_desc = FunctionDescriptor
					.of(ValueLayout.ADDRESS.withTargetLayout(ValueLayout.JAVA_INT));
			errno_location = LINKER.downcallHandle(errno_location_addr, errno_location_desc);

			// mmap
			MemorySegment mmapAddr = lookup.find("mmap").orElseThrow(() -> new RuntimeException("mmap not found"));
			FunctionDescriptor mmapDesc = FunctionDescriptor.of(ValueLayout.ADDRESS, // return type (void*)
					ValueLayout.ADDRESS, // void* addr
					ValueLayout.JAVA_LONG, // size_t length
					ValueLayout.JAVA_INT, // int prot
					ValueLayout.JAVA_INT, // int flags
					ValueLayout.JAVA_INT, // int fd
					ValueLayout.JAVA_LONG // off_t offset
			);
			mmap_handle = LINKER.downcallHandle(mmapAddr, mmapDesc);

			// munmap
			MemorySegment munmapAddr = lookup.find("munmap")
					.orElseThrow(() -> new RuntimeException("munmap not found"));
			FunctionDescriptor munmapDesc = FunctionDescriptor.of(ValueLayout.JAVA_INT, // return type
					ValueLayout.ADDRESS, // void* addr
					ValueLayout.JAVA_LONG // size_t length
			);
			munmap_handle = LINKER.downcallHandle(munmapAddr, munmapDesc);

			// open
			MemorySegment openAddr = lookup.find("open").orElseThrow(() -> new RuntimeException("open not found"));
			FunctionDescriptor openDesc = FunctionDescriptor.of(ValueLayout.JAVA_INT, // return type
					ValueLayout.ADDRESS, // const char* pathname
					ValueLayout.JAVA_INT, // int flags
					ValueLayout.JAVA_INT // mode_t mode
			);
			open_handle = LINKER.downcallHandle(openAddr, openDesc);

			// close
			MemorySegment closeAddr = lookup.find("close").orElseThrow(() -> new RuntimeException("close not found"));
			FunctionDescriptor closeDesc = FunctionDescriptor.of(ValueLayout.JAVA_INT, // return type
					ValueLayout.JAVA_INT // int fd
			);
			close_handle = LINKER.downcallHandle(closeAddr, closeDesc);

			// fallocate
			MemorySegment fallocate_addr = lookup.find("fallocate")
					.orElseThrow(() -> new RuntimeException("fallocate not found"));
			FunctionDescriptor fallocate_desc = FunctionDescriptor.of(ValueLayout.JAVA_INT, // return type
					ValueLayout.JAVA_INT, // int fd
					ValueLayout.JAVA_INT, // int mode
					ValueLayout.JAVA_LONG, // off_t offset
					ValueLayout.JAVA_LONG // off_t length
			);
			fallocate_handle = LINKER.downcallHandle(fallocate_addr, fallocate_desc);

			// Try to load memfd_create (optional)
			memfd_handle = getMemFdCreate(lookup);

		} catch (Throwable e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Catches the RuntimeException from orElseThrow and turns a missing symbol into an empty
	 * Optional plus an info log, instead of failing class loading.
	 */
	private static Optional<MethodHandle> getMemFdCreate(SymbolLookup lookup) {
		try {
			MemorySegment memfdAddr = lookup.find("memfd_create")
					.orElseThrow(() -> new RuntimeException("memfd_create not found"));
			FunctionDescriptor memfdDesc = FunctionDescriptor.of(ValueLayout.JAVA_INT, // return type
					ValueLayout.ADDRESS, // const char* name
					ValueLayout.JAVA_INT // unsigned int flags
			);
			return Optional.of(LINKER.downcallHandle(memfdAddr, memfdDesc));
		} catch (Exception e) {
			logger.info("memfd_create is not available in this environment");
			return Optional.empty();
		}
	}

	/**
	 * Unchecked carrier for checked failures from native calls, so the public methods here need no
	 * throws clause.
	 */
	private static class MmapSupportRTE extends RuntimeException {

		public MmapSupportRTE(String message, Throwable cause) {
			super(message, cause);
		}

		public MmapSupportRTE(Throwable cause) {
			super(cause);
		}

		/**
		 * Always throws: runtime exceptions pass through unchanged, and everything else, including
		 * IOException and Errors, is wrapped.
		 */
		public static void propagate(Throwable e) {
			if (e instanceof RuntimeException t) {
				throw t;
			}
			throw new MmapSupportRTE(e);
		}

		/**
		 * Typed to return T so that a caller can write return propagate(e, null) in a method that
		 * needs a value; it never actually returns.
		 */
		public static <T> T propagate(Throwable e, T val) {
			if (e instanceof RuntimeException t) {
				throw t;
			}
			throw new MmapSupportRTE(e);
		}

	}

	/** Get current errno value */
	private static int getErrno() {
		try {
			// Must run right after the failing native call, before anything else on this thread
			// can change errno.
			MemorySegment errnoPtr = (MemorySegment) errno_location.invoke();
			return errnoPtr.get(ValueLayout.JAVA_INT, 0);
		} catch (Throwable e) {
			throw new MmapSupportRTE("Failed to get errno", e);
		}
	}

	/** Get error message for errno */
	private static String getErrorMessage(int errno) {
		try {
			MemorySegment errorMsgPtr = (MemorySegment) strerror.invoke(errno);
			// strerror's pointer comes back as a zero-length segment; widening it to
			// Long.MAX_VALUE lets getString scan up to the NUL terminator.
			return errorMsgPtr.reinterpret(Long.MAX_VALUE).getString(0);
		} catch (Throwable e) {
			// Never throws, so a failed lookup cannot hide the error that is being reported.
			return "Unknown error: " + errno + " (" + e.getMessage() + ')';
		}
	}

	public static FdCreator realFile() {
		return MmapSupport::realFileImpl;
	}

	public static FdCreator memfd() {
		// Decided on each call from the load-time lookup: without memfd_create, callers get the
		// real-file creator with no error.
		return memfd_handle.isPresent() ? MmapSupport::memfdImpl : realFile();
	}

	private static FdAndSizes realFileImpl(Path baseDir, Arena a, long size) throws Throwable {
		// allocateFrom writes a NUL-terminated copy of the path into arena a, which open reads as
		// a C string.
		MemorySegment pathMemSegment = a.allocateFrom(baseDir.toString());
		// O_TMPFILE on the directory asks for an unnamed file inside it; a result of -1 sends the
		// call down the named-file route.
		int fd = (int) open_handle.invoke(pathMemSegment, O_RDWR | O_TMPFILE, S_IRUSR | S_IWUSR);
		if (fd != -1) {
			return new FdAndSizes(fd, 0, size);
		}
		// For example, the first fallback in a process is baseDir/segment-0.dat and the next is
		// segment-1.dat.
		Path fallbackPath = baseDir.resolve("segment-" + FALLBACK_COUNTER.getAndIncrement() + ".dat");
		MemorySegment fallbackPathMem = a.allocateFrom(fallbackPath.toString());
		int fd2 = (int) open_handle.invoke(fallbackPathMem, O_RDWR | O_CREAT, S_IRUSR | S_IWUSR);
		ioExceptionOnError("open", fd2);
		// Unlinking right after open leaves the data reachable only through fd2, so the storage
		// goes away once that descriptor is closed.
		Files.deleteIfExists(fallbackPath);
		return new FdAndSizes(fd2, 0, size);

	}

	/**
	 * baseDir is unused because memfd_create makes a memory-only file; MFD_CLOEXEC keeps the
	 * descriptor out of exec'd child processes.
	 */
	private static FdAndSizes memfdImpl(Path ignored, Arena a, long size) throws Throwable {
		MemorySegment labelMemSegment = a.allocateFrom(MEMFD_LABEL);
		int fd = (int) memfd_handle.get().invoke(labelMemSegment, MFD_CLOEXEC);
		ioExceptionOnError("memfd_create", fd);
		// The size goes where realFileImpl puts 0, and 0 goes where it puts the size, so the
		// recorder can tell memory-only backing from file backing.
		return new FdAndSizes(fd, size, 0);
	}

	public static MappedSegment mmap(Arena a, Path baseDir, FdCreator fdCreator, SizeRecorder sizeRec, long size) {
		int fd = -1;
		try {
			// fd stays -1 until the creator succeeds, which tells the catch block whether a
			// descriptor needs closing.
			FdAndSizes fds = fdCreator.newFd(baseDir, a, size);
			fd = fds.fd();
			// Reserves size bytes before mapping. A fresh descriptor starts empty, and touching a
			// shared mapping past the end of its file faults.
			fallocate(fd, size);
			MemorySegment mmapResult = (MemorySegment) mmap_handle.invoke(
					MemorySegment.NULL, // addr - let kernel choose
					size, // length
					PROT_READ | PROT_WRITE, // prot
					MAP_SHARED, // flags
					fd, // file descriptor
					0L // offset
			);
			// errno is read immediately, before any other call can overwrite it.
			if (mmapResult.address() == MAP_FAILED) {
				int errno = getErrno();
				String errorMsg = getErrorMessage(errno);
				throw new IOException("mmap failed: " + errorMsg + " (errno=" + errno + ")");
			}

			// The raw result has zero length. This bounds it to size and ties access to arena a
			// with no cleanup action, so closing the arena ends access while MappedSegment.cleanup
			// does the unmapping.
			MemorySegment result = mmapResult.reinterpret(size, a, null);
			MappedSegment ms = new MappedSegment(result, fds, sizeRec);
			if (logger.isInfoEnabled()) {
				// Logged in whole megabytes, rounded down: 1,572,864 bytes logs as 1.
				logger.info("Mapped {} MB, sizes: {}", (size / 1024 / 1024), sizeRec);
			}
			return ms;
		} catch (Throwable e) {
			// A descriptor opened before fallocate or mmap failed is closed with its storage.
			if (fd != -1) {
				try {
					// Errors from close are swallowed so that the original failure is the one
					// rethrown.
					close_handle.invoke(fd);
				} catch (Throwable ignored) {
				}
			}
			// The null only satisfies the return type; propagate always throws.
			return MmapSupportRTE.propagate(e, null);
		}

	}

	/**
	 * Mode 0 allocates the range from offset 0 to size and grows the file to that length.
	 */
	private static void fallocate(int fd, long size) throws Throwable {
		// fallocate returns 0 on success, -1 on error
		int result = (int) fallocate_handle.invoke(fd, 0, 0L, size);
		ioExceptionOnError("fallocate", result);
	}

	private static void munmap(MemorySegment mmapSegment) {
		try {
			// A null or NULL segment is logged and skipped instead of being passed to munmap.
			if (mmapSegment == null || mmapSegment == MemorySegment.NULL) {
				logger.warn("Attempted to munmap null segment");
				return;
			}

			// The segment's byteSize is the mapped length, because mmap set it through
			// reinterpret.
			long length = mmapSegment.byteSize();
			int result = (int) munmap_handle.invoke(mmapSegment, length);

			ioExceptionOnError("munmap", result);

		} catch (Throwable e) {
			MmapSupportRTE.propagate(e);
		}
	}

	public static void madvise(MemorySegment mmapSegment, MmapSupport.Advice advice) {
		try {
			// The advice always covers the whole segment, from its base address for byteSize
			// bytes.
			int result = (int) madvise.invoke(mmapSegment, mmapSegment.byteSize(), advice.value);
			ioExceptionOnError("madvise", result);
		} catch (Throwable e) {
			MmapSupportRTE.propagate(e);
		}

	}

	private static void ioExceptionOnError(String function, int result) throws IOException {
		// Only -1 counts as failure; any other result, including a positive descriptor, passes
		// through.
		if (result == -1) {
			int errno = getErrno();
			String errorMsg = getErrorMessage(errno);
			throw new IOException("Failed to '" + function + "' " + errorMsg + " (errno=" + errno + ")");
		}
	}

}
