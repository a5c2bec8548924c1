// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class HandlerList {
	/** Drops every event handler the plugin registered. */
	public static void unregisterAll(Plugin plugin) {
		((StandInServer) Bukkit.getServer()).unregisterAll(plugin);
	}
}
