// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
	Collection<? extends Player> getOnlinePlayers();

	/** The online player of that name, ignoring case, else null. */
	Player getPlayer(String name);

	ScoreboardManager getScoreboardManager();

	PluginManager getPluginManager();
}
