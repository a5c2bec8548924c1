// Stand-in for a Minecraft server's scoreboard and its teams (no server is served here).
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Keeps teams in a map keyed by name, in the order they were registered; here an unregistered team
 * still accepts every call, unlike Bukkit, where it throws IllegalStateException.
 */
public class StandInScoreboard implements Scoreboard {
	private final Map<String, StandInTeam> teams = new LinkedHashMap<String, StandInTeam>();

	@Override
	public Set<Team> getTeams() {
		return new LinkedHashSet<Team>(teams.values());
	}

	@Override
	public Team getTeam(String name) {
		return teams.get(name);
	}

	@Override
	public Team registerNewTeam(String name) {
		if(teams.containsKey(name)) {
			throw new IllegalArgumentException("Team name '" + name + "' is already in use");
		}
		StandInTeam team = new StandInTeam(name);
		teams.put(name, team);
		return team;
	}

	/** The team holding that entry, else null. */
	StandInTeam getEntryTeam(String entry) {
		for(StandInTeam team : teams.values()) {
			if(team.entries.contains(entry)) {
				return team;
			}
		}
		return null;
	}

	class StandInTeam implements Team {
		final String name;
		String prefix = "";
		String suffix = "";
		private final Set<String> entries = new LinkedHashSet<String>();

		StandInTeam(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void unregister() {
			teams.remove(name);
		}

		@Override
		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public void setSuffix(String suffix) {
			this.suffix = suffix;
		}

		@Override
		public void addPlayer(OfflinePlayer player) {
			for(StandInTeam team : teams.values()) {
				team.entries.remove(player.getName());
			}
			entries.add(player.getName());
		}
	}
}
