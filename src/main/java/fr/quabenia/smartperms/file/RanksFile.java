package fr.quabenia.smartperms.file;

import fr.quabenia.smartperms.SmartPerms;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * settings.yml: groups under "config.groups", each user's group as the key under
 * "config.users.<name>". Every change is saved at once.
 */
public class RanksFile extends YamlConfiguration {

	// Static, because /sp reload builds a new RanksFile and the nodes granted before it must still
	// be taken back after it.
	private static Map<Player, PermissionAttachment> attachments = new HashMap<Player, PermissionAttachment>();
	private File file;

	public RanksFile(String folder, String fileName) {
		this.file = new File(folder, fileName);
		if(file.exists()) {
			reload();
		} else {
			save();
		}
	}

	public void save() {
		try {
			save(file);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void reload() {
		try {
			load(file);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public List<String> getGroups() {
		return new ArrayList<String>(getConfigurationSection("config.groups").getKeys(false));
	}

	public boolean existGroup(String group) {
		return contains("config.groups." + group);
	}

	public String getGroup(Player p) {
		return SmartPerms.getInstance().getGroup(p);
	}

	public String getDefaultGroup() {
		return SmartPerms.getInstance().getDefaultGroup();
	}

	public void removeDefaultGroup() {
		SmartPerms.getInstance().removeDefaultGroup();
	}

	public List<String> getGroupPermissions(String group) {
		return SmartPerms.getInstance().getGroupPermissions(group);
	}

	public boolean isDefaultGroup(String group) {
		return getBoolean("config.groups." + group + ".default");
	}

	public void setDefaultGroup(String group) {
		set("config.groups." + group + ".default", true);
		save();
	}

	/**
	 * The online players whose group is this one.
	 */
	public List<Player> getGroupPlayers(String group) {
		List<Player> players = new ArrayList<Player>();
		for(Player all : Bukkit.getOnlinePlayers()) {
			if(group.equals(getGroup(all))) {
				players.add(all);
			}
		}
		return players;
	}

	/**
	 * The group becomes the player's only stored group.
	 */
	public void addUserGroup(Player p, String group) {
		set("config.users." + p.getName(), null);
		set("config.users." + p.getName() + "." + group, "");
		save();
	}

	/**
	 * The default group takes the place of the removed one.
	 */
	public void removeUserGroup(String group, Player p) {
		set("config.users." + p.getName() + "." + group, null);
		set("config.users." + p.getName() + "." + getDefaultGroup(), "");
		save();
	}

	public void removeGroup(String group) {
		set("config.groups." + group, null);
		save();
	}

	public void setPrefix(String group, String prefix) {
		set("config.groups." + group + ".prefix", prefix);
		save();
	}

	public void setSuffix(String group, String suffix) {
		set("config.groups." + group + ".suffix", suffix);
		save();
	}

	public void setChatFormat(String group, String chatFormat) {
		set("config.groups." + group + ".chatformat", chatFormat);
		save();
	}

	/**
	 * One attachment per player, made the first time a node is granted to them.
	 */
	public void addPermission(Player p, String permission) {
		if(!attachments.containsKey(p)) {
			attachments.put(p, p.addAttachment(SmartPerms.getInstance()));
		}
		attachments.get(p).setPermission(permission, true);
	}

	public void removePermission(Player p, String permission) {
		if(attachments.containsKey(p)) {
			attachments.get(p).unsetPermission(permission);
		}
	}

	/**
	 * Grants the player the permissions of their current group.
	 */
	public void updatePlayers(Player p) {
		for(String permission : getGroupPermissions(getGroup(p))) {
			addPermission(p, permission);
		}
	}
}
