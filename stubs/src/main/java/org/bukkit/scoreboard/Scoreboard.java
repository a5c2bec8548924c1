// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
	/** A copy: callers may unregister teams while they loop over it. */
	Set<Team> getTeams();

	/** Null when no team has that name. */
	Team getTeam(String name);

	/** Throws IllegalArgumentException when the name is taken. */
	Team registerNewTeam(String name);
}
