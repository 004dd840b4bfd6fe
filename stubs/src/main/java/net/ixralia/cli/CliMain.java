/*
 * Adds each ServiceLoader-registered command under a shared per-group picocli subcommand, then
 * runs the last parsed command's ICmdLet runnable and exits with the resulting code.
 */
package net.ixralia.cli;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import net.ixralia.cli.cmd.api.CliContext;
import net.ixralia.cli.cmd.api.ICmdLet;
import net.ixralia.cli.cmd.api.ICmdLetRegistration;

import picocli.CommandLine;
import picocli.CommandLine.Model.CommandSpec;

/**
 * Stand-in for the maker's command-line host: adds every registered command under its group and
 * runs the parsed one, for example "inject mmap-pool-sim DIR".
 */
public class CliMain {

	public static void main(String[] args) {
		CommandLine root = new CommandLine(CommandSpec.create().name("cli"));
		Map<String, CommandLine> groups = new HashMap<>();
		for (ICmdLetRegistration reg : ServiceLoader.load(ICmdLetRegistration.class)) {
			CommandLine parent = reg.group().map(g -> groups.computeIfAbsent(g, name -> {
				CommandLine group = new CommandLine(CommandSpec.create().name(name));
				root.addSubcommand(group);
				return group;
			})).orElse(root);
			parent.addSubcommand(new CommandLine(reg.commandClass()));
		}
		root.setExecutionStrategy(parsed -> {
			Integer help = CommandLine.executeHelpRequest(parsed);
			if (help != null) {
				return help;
			}
			CommandLine last = parsed.asCommandLineList().getLast();
			if (!(last.getCommand() instanceof ICmdLet cmd)) {
				last.usage(System.err);
				return 2;
			}
			cmd.forContext(new CliContext()).run();
			return 0;
		});
		System.exit(root.execute(args));
	}

}
