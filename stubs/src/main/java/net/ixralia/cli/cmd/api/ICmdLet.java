package net.ixralia.cli.cmd.api;

/**
 * Stand-in for the maker's command-line host API: a picocli command that the host runs through
 * the runnable it hands back for the given context.
 */
public interface ICmdLet {

	Runnable forContext(CliContext ctx);

}
