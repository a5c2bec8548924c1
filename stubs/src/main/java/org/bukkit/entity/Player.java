// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends CommandSender, OfflinePlayer {
	String getName();

	int getEntityId();

	Scoreboard getScoreboard();

	void setScoreboard(Scoreboard scoreboard);

	PermissionAttachment addAttachment(Plugin plugin);
}
