/*
 * Keeps permission groups and each player's group in a RanksFile, under "config.groups.<group>"
 * (prefix, suffix, chatformat, tabpriority, default, permissions) and "config.users.<player
 * name>". On enable it seeds four groups if the file has no "config" key, registers the listener
 * and both command names, then re-applies group, permissions and scoreboard teams to every online
 * player. A player's group is the last key in their user section, with the group flagged default
 * as the fallback. Per-player scoreboard teams named "rp" + tab weight + entity id carry the
 * group's coloured prefix and suffix. Most helpers reach the file through the static instance, so
 * onEnable must have run first.
 */
package fr.quabenia.smartperms;

import fr.quabenia.smartperms.commands.SmartPermsCommand;
import fr.quabenia.smartperms.events.Listeners;
import fr.quabenia.smartperms.file.RanksFile;
import fr.quabenia.smartperms.team.Rank;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class SmartPerms extends JavaPlugin {

	/**
	 * Set at the start of onEnable; getInstance returns null before that.
	 */
	public static SmartPerms instance;
	private RanksFile rankFile;
	private String tabweight;
	private Rank rank;

	@Override
	public void onEnable() {
		instance = this;

		saveDefaultConfig();  
		// The rank data lives in settings.yml inside the plugin's data folder.
		this.rankFile = new RanksFile(getDataFolder().getAbsolutePath(), "settings.yml");
		getServer().getPluginManager().registerEvents(new Listeners(), this);

		// A file without a "config" key is treated as a first run; addGroup also writes the
		// default tab order then.
		if(!rankFile.contains("config")) {
			// Player is the only group seeded with the default flag, which getDefaultGroup and
			// every fallback rely on.
			addGroup("Player", true);

			addGroup("Moderator", false);
			addGroup("Admin", false);

			addGroup("Owner", false);
		}

		getCommand("sp").setExecutor(new SmartPermsCommand());
		getCommand("smartperms").setExecutor(new SmartPermsCommand());
		rankFile.save();
		rankFile.reload();
		for(Player all : Bukkit.getOnlinePlayers()) {
			// getGroup falls back to the default group for a player with no user entry, so this
			// writes that group into their section explicitly and grants its permissions.
			if(getGroup(all).equals(getDefaultGroup())) {
				addUserDefaultGroup(all);
			}
			rank = new Rank(getGroup(all));
			getInstance().getRanksFile().updatePlayers(all);
			// Rebuilds every online player's team on this player's board, then re-adds the
			// player's own team.
			getInstance().updateScoreboard(all);
			getInstance().updateScoreboard(all, all);
		}
	}

	/**
	 * Re-reads both files, then reruns onEnable, which registers the listener and command
	 * executors again and re-applies groups to online players.
	 */
	public void reloadPlugin() {
		saveDefaultConfig();
		try {
			reloadConfig();
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			rankFile.reload();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// onEnable registers a new Listeners, so the old one is dropped first.
		HandlerList.unregisterAll(this);
		this.onEnable();
	}

	/**
	 * Groups are looked up by their exact key; "config.groups.Admin.permissions" serves the group
	 * "Admin".
	 */
	public List<String> getGroupPermissions(String name) {
		return SmartPerms.getInstance().getRanksFile().getStringList("config.groups." + name + ".permissions");
	}

	/**
	 * Replaces the player's stored group with the default group and swaps their permissions: for
	 * example, old group Moderator with ["a.b"] and default Player with ["c"] removes a.b, then
	 * adds c.
	 */
	public void addUserDefaultGroup(Player p) {
		// Read before the keys are cleared so it holds the old group's permissions. Read afterwards,
		// it would not find the old group.
		List<String> delperms = getGroupPermissions(getGroup(p));
		try {
			ConfigurationSection section = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.users." + p.getName());
			for(String key : section.getKeys(false)) {
				SmartPerms.getInstance().getRanksFile().set("config.users." + p.getName() + "." + key, null);
				SmartPerms.getInstance().getRanksFile().save();
			}
		} catch(Exception e) {}
		SmartPerms.getInstance().getRanksFile().set("config.users." + p.getName() + "." + getDefaultGroup(), "");
		SmartPerms.getInstance().getRanksFile().save();

		List<String> addperms = getGroupPermissions(getDefaultGroup());

		// Removal runs before addition, so when the old group is already the default its
		// permissions end up granted again.
		for(String permission : delperms) {
			rankFile.removePermission(p, permission);
		}
		for(String permission : addperms) {
			rankFile.addPermission(p, permission);
		}
	}

	@Override
	public void onDisable() {
		// Clears the static rank table held by Rank.
		Rank.ranks = null;
	}

	public String getTABWeight(){
		return tabweight;
	}

	/**
	 * Falls back to the default group when the user section is missing or empty.
	 */
	public String getGroup(Player p) {
		// Any failure reading the user section, such as a player never stored, yields the default
		// group.
		try {
			// The player's group is the last key stored under their user section
			ConfigurationSection section = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.users." + p.getName());
			String rank = null;
			for(String key : section.getKeys(false)) {
				rank = key;
			}
			if(rank == null) {
				return getDefaultGroup();
			}
			return rank;
		} catch(Exception e) {
			return getDefaultGroup();
		}
	}

	/**
	 * Sets every group's default flag to false, saving after each change; getDefaultGroup returns
	 * null until a flag is set again.
	 */
	public void removeDefaultGroup() {
		ConfigurationSection section = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.groups");
		for(String groups : section.getKeys(false)) {
			ConfigurationSection groupSection = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.groups." + groups);
			if(groupSection.getBoolean("default")) {
				SmartPerms.getInstance().getRanksFile().set("config.groups." + groups + ".default", false);
				SmartPerms.getInstance().getRanksFile().save();
			}
		}
	}

	/**
	 * Does nothing for an existing group name; on a first run the groups section is absent, the
	 * lookup throws, and the empty catch lets the group be written.
	 */
	public void addGroup(String group, boolean defaut) {
		try {
			ConfigurationSection section = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.groups");
			if(section.contains(group)) {
				return;
			}
		} catch(Exception e) {

		}
		SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".prefix", "");
		SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".suffix", "");
		SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".chatformat", "");
		SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".tabpriority", 1);
		// Only a default group gets a ready chat format: grey player name, then the message in
		// white.
		if(defaut) {
			SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".default", true);
			SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".chatformat", "&7%player% > §f%msg%");
		} else {
			SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".default", false);
		}
		SmartPerms.getInstance().getRanksFile().set("config.groups." + group + ".permissions", Arrays.asList(""));

		// The order list is written once with four fixed names; groups added later are not
		// appended, so getRank returns null for them.
		if(!SmartPerms.getInstance().getRanksFile().contains("config.settings.order")) {
			SmartPerms.getInstance().getRanksFile().set("config.settings.order", Arrays.asList("Owner", "Admin", "Moderator", "Player"));
		}
		SmartPerms.getInstance().getRanksFile().save();
	}

	/**
	 * Scans every group; if several carry the default flag, the last in key order wins, and with
	 * none the result is null.
	 */
	public String getDefaultGroup() {
		String group = null;
		ConfigurationSection section = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.groups");
		for(String groups : section.getKeys(false)) {
			ConfigurationSection groupSection = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.groups." + groups);
			if(groupSection.getBoolean("default")) {
				group = groups;
			}
		}
		return group;
	}

	/**
	 * Returns a Rank only when the player's group appears in "config.settings.order"; otherwise
	 * null.
	 */
	public static Rank getRank(Player p) {
		String playerGroup = SmartPerms.getInstance().getGroup(p);
		for(String rank : SmartPerms.getInstance().getRanksFile().getStringList("config.settings.order")) {
			if(rank.equals(playerGroup)) {
				return Rank.get(rank);
			}
		}
		return null;
	}

	/**
	 * Drops this plugin's teams (named "rp...") on p's board, then rebuilds one team per online
	 * player. Other plugins' teams on the board stay.
	 */
	public void updateScoreboard(Player p) {
		Scoreboard scoreboard = getScoreboard(p);
		for(Team t : scoreboard.getTeams()) {
			if(t.getName().startsWith("rp")) {
				t.unregister();
			}
		}
		for(Player player : Bukkit.getOnlinePlayers()) {
			loadScoreboardTeam(scoreboard, player);
		}
		p.setScoreboard(scoreboard);
	}

	/**
	 * Adds just one player's team to p's board without removing older teams; used when a player
	 * joins.
	 */
	public void updateScoreboard(Player p, Player player) {
		Scoreboard scoreboard = getScoreboard(p);
		loadScoreboardTeam(scoreboard, player);
		p.setScoreboard(scoreboard);
	}

	private void loadScoreboardTeam(Scoreboard scoreboard, Player p) {
		Rank group = new Rank(getGroup(p));
		// With tab weight "1" and entity id 42 the team is "rp142", so each player gets a separate
		// team.
		String id = "rp" + group.getTABWeight() + p.getEntityId();
		Team team = scoreboard.getTeam(id);
		// Prefix and suffix are set only when the team is created; an existing team with the same
		// id keeps its earlier text.
		if (team == null) {
			team = scoreboard.registerNewTeam(id);
			if(!group.getPrefix().equalsIgnoreCase("")) {
				// "&s" becomes a space before "&" becomes the colour sign, so "&c[Admin]&s" turns
				// into "§c[Admin] ".
				team.setPrefix(group.getPrefix().replace("&s", " ").replace("&", "§"));
			}
			if(!group.getSuffix().equalsIgnoreCase("")) {
				team.setSuffix(group.getSuffix().replace("&s", " ").replace("&", "§"));
			}
		}
		team.addPlayer(p);
	}

	public void setTabWeight(String tabweight) {
		this.tabweight = tabweight;
	}

	/**
	 * Players normally start on the server's main scoreboard, so teams usually land on that shared
	 * board rather than a new one.
	 */
	private static Scoreboard getScoreboard(Player p) {
		if (p.getScoreboard() != null) {
			return p.getScoreboard();
		}
		return Bukkit.getScoreboardManager().getNewScoreboard();

	}

	public static SmartPerms getInstance() {
		return instance;
	}

	public RanksFile getRanksFile() {
		return rankFile;
	}
}
