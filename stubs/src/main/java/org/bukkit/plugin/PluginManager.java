// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
	/** Registers each @EventHandler method of the listener. */
	void registerEvents(Listener listener, Plugin plugin);
}
