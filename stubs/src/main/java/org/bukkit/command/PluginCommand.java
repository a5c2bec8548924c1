// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.command;

public class PluginCommand extends Command {
	private CommandExecutor executor;

	public PluginCommand(String usageMessage) {
		super(usageMessage);
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public CommandExecutor getExecutor() {
		return executor;
	}
}
