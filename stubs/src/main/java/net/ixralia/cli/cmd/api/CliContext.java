package net.ixralia.cli.cmd.api;

import org.slf4j.helpers.MessageFormatter;

/**
 * Stand-in for the maker's command-line host API: prints messages for the user on standard
 * output, with {} placeholders filled as slf4j does.
 */
public class CliContext {

	public void info(String pattern, Object... args) {
		System.out.println(MessageFormatter.arrayFormat(pattern, args).getMessage());
	}

}
