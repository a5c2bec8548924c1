/*
 * Applies groups when players join and formats chat by group. On join, a player whose stored group
 * is not among the defined groups is reset to the default group, their scoreboard teams are
 * rebuilt, their team is added to every online player's board, and their group's permissions are
 * granted. On chat, the group's chat format, with colours and placeholders filled, becomes the
 * message format. getGroup and getDefaultGroup repeat the plugin's versions; addUserDefaultGroup
 * here only rewrites the stored group and does not move permissions.
 */
package fr.quabenia.smartperms.events;

import fr.quabenia.smartperms.SmartPerms;
import fr.quabenia.smartperms.team.Rank;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class Listeners implements Listener {

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		ConfigurationSection section = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.groups");
		if(!section.contains(SmartPerms.getInstance().getRanksFile().getGroup(p))) {
			// Only rewrites the user section; the default group's permissions are granted further
			// down.
			addUserDefaultGroup(p);
		}
		SmartPerms.getInstance().updateScoreboard(e.getPlayer());
		for(Player all : Bukkit.getOnlinePlayers()) {
			// The loop includes the joining player, whose own board was fully rebuilt just above.
			SmartPerms.getInstance().updateScoreboard(all, e.getPlayer());
		}
		// Reads the group after any reset, so a reset player receives the default group's
		// permissions.
		List<String> perms = SmartPerms.getInstance().getGroupPermissions(getGroup(p));
		for(String permission : perms) {
			SmartPerms.getInstance().getRanksFile().addPermission(p, permission);
		}
	}

	/**
	 * HIGHEST priority runs after lower-priority handlers, so this format replaces theirs.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		Rank group = new Rank(SmartPerms.getInstance().getGroup(p));
		// Colour codes are converted before the placeholders are filled, so "&" typed in names or
		// messages stays literal. %msg% becomes %2$s, which the server fills with the message, so a
		// '%' typed in chat is not read as part of the format.
		String format = group.getChatFormat().replace("&s", " ")
				.replace("&", "§")
				.replace("%player%", p.getName())
				.replace("%msg%", "%2$s");
		e.setFormat(format);
	}

	/**
	 * Same lookup as the plugin's getGroup: the last key under the user section, else the default
	 * group.
	 */
	public String getGroup(Player p) {
		try {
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
	 * If several groups carry the default flag the last one scanned wins; with none, null.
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
	 * Clears every key under the user section, saving after each removal, then stores the default
	 * group name as the only key.
	 */
	public void addUserDefaultGroup(Player p) {
		try {
			ConfigurationSection section = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.users." + p.getName());
			for(String key : section.getKeys(false)) {
				SmartPerms.getInstance().getRanksFile().set("config.users." + p.getName() + "." + key, null);
				SmartPerms.getInstance().getRanksFile().save();
			}
		} catch(Exception e) {}
		SmartPerms.getInstance().getRanksFile().set("config.users." + p.getName() + "." + getDefaultGroup(), "");
		SmartPerms.getInstance().getRanksFile().save();
	}
}
