package net.ixralia.cli.cmd.api;

/**
 * Stand-in for the maker's command-line host API: the failure of a command.
 */
public class CliException extends RuntimeException {

	public CliException(Throwable cause) {
		super(cause);
	}

}
