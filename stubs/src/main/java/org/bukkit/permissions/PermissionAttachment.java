// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** Permission nodes set true or false for the player it was made for. */
public class PermissionAttachment {
	private final Map<String, Boolean> permissions = new LinkedHashMap<String, Boolean>();

	public void setPermission(String name, boolean value) {
		permissions.put(name, value);
	}

	public void unsetPermission(String name) {
		permissions.remove(name);
	}

	public Map<String, Boolean> getPermissions() {
		return permissions;
	}
}
