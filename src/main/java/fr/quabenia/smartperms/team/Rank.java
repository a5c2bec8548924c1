package fr.quabenia.smartperms.team;

import fr.quabenia.smartperms.SmartPerms;

import java.util.HashMap;
import java.util.Map;

/**
 * A group's tags, read from settings.yml on each call, so a change made by a command shows at once.
 */
public class Rank {

	public static Map<String, Rank> ranks = new HashMap<String, Rank>();
	private String name;

	public Rank(String name) {
		this.name = name;
		ranks.put(name, this);
	}

	public static Rank get(String name) {
		return ranks.get(name);
	}

	public String getPrefix() {
		return SmartPerms.getInstance().getRanksFile().getString("config.groups." + name + ".prefix");
	}

	public String getSuffix() {
		return SmartPerms.getInstance().getRanksFile().getString("config.groups." + name + ".suffix");
	}

	public String getChatFormat() {
		return SmartPerms.getInstance().getRanksFile().getString("config.groups." + name + ".chatformat");
	}

	/**
	 * The tabpriority as text, "1" for a new group.
	 */
	public String getTABWeight() {
		return SmartPerms.getInstance().getRanksFile().getString("config.groups." + name + ".tabpriority");
	}
}
