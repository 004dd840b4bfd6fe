/*
 * Runs the CLI's inject command for the pool simulation in a child JVM and checks its exit code
 * and output. inject builds the command line from this JVM's own java binary and class path, sends
 * standard error to a file in the temporary directory, and returns both streams with the exit
 * code; each test passes only the simulation's own options.
 */
package net.ixralia.memory.pool.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command as a user does: through the host's main, in its own JVM.
 */
class SimulationTest {

	@TempDir
	Path dir;

	/** Standard output, then the log lines of standard error. */
	private record Run(int exitCode, String output, String errors) {
	}

	private Run inject(String... args) throws IOException, InterruptedException {
		// The child gets the same class path as the test, and the flag grants native access to
		// code on that class path.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"net.ixralia.cli.CliMain", "inject", "mmap-pool-sim", dir.toString()));
		cmd.addAll(List.of(args));
		Path errors = dir.resolve("stderr.log");
		Process p = new ProcessBuilder(cmd).redirectError(errors.toFile()).start();
		// Reading standard output to its end before waiting drains the pipe, so the child cannot
		// stall on a full one.
		String output = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), output);
		return new Run(p.exitValue(), output, Files.readString(errors));
	}

	@Test
	void simulationStoresAndReadsBackThenPrintsStats() throws Exception {
		Run run = inject("-c", "4", "-l", "3", "-s", "16M", "--chunk", "2M");
		assertEquals(0, run.exitCode(), run.errors());
		assertTrue(run.output().matches("Joining...\nDid 0GB of reads\nPoolStats\\[totalSegments=\\d+, .*activeChunks=0, .*\n"),
				run.output());
	}

	@Test
	void malformedSizeEndsInAnError() throws Exception {
		Run run = inject("-s", "12Q");
		assertNotEquals(0, run.exitCode(), run.output());
		assertTrue(run.errors().contains("Could not parse size-in-bytes unit 'Q'"), run.errors());
	}

}
