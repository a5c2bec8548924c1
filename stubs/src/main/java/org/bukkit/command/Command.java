// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.command;

public abstract class Command {
	private final String usageMessage;

	protected Command(String usageMessage) {
		this.usageMessage = usageMessage;
	}

	/** The usage line of plugin.yml, with <command> where the label goes. */
	public String getUsage() {
		return usageMessage;
	}
}
