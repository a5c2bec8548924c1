// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Paths are keys joined by dots, as in "config.groups.Admin.prefix". */
public interface ConfigurationSection {
	/** The keys right under this section, in insertion and file order (deep keys are not served). */
	Set<String> getKeys(boolean deep);

	boolean contains(String path);

	/** A live view of the section at path, or null where there is none. */
	ConfigurationSection getConfigurationSection(String path);

	/** The value's text, or null when missing. */
	String getString(String path);

	/** False when missing or not a boolean. */
	boolean getBoolean(String path);

	/** A new mutable list of the values' texts, empty when missing. */
	List<String> getStringList(String path);

	/** A null value removes the key. */
	void set(String path, Object value);
}
