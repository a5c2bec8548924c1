// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.scoreboard;

import org.bukkit.OfflinePlayer;

public interface Team {
	String getName();

	void unregister();

	void setPrefix(String prefix);

	void setSuffix(String suffix);

	/** Moves the player out of any other team of the same board. */
	void addPlayer(OfflinePlayer player);
}
