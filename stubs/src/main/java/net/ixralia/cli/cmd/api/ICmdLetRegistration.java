package net.ixralia.cli.cmd.api;

import java.util.Optional;

/**
 * Stand-in for the maker's command-line host API: registered in META-INF/services, it tells the
 * host which command to add and under which group.
 */
public interface ICmdLetRegistration {

	Optional<String> group();

	Class<? extends ICmdLet> commandClass();

}
