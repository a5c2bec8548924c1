// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.command;

public interface CommandExecutor {
	/** False makes the server send the command's usage line. */
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
