// Stand-in for the Bukkit API, which no registry here serves: only the members SmartPerms calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Reads and writes YAML files as UTF-8, whatever the locale; SnakeYAML does the parsing. */
public class YamlConfiguration extends FileConfiguration {

	/** The file's configuration; a file that can't be read is reported and gives an empty one. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(file);
		} catch(IOException e) {
			e.printStackTrace();
		}
		return config;
	}

	public void load(File file) throws IOException {
		Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
		map.clear();
		if(loaded instanceof Map) {
			map.putAll(withTextKeys((Map<?, ?>) loaded));
		}
	}

	/** Makes the folders it needs. */
	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
	}

	/** Keys such as 1 or true are read as their text, as the paths name them. */
	private static Map<String, Object> withTextKeys(Map<?, ?> loaded) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for(Map.Entry<?, ?> entry : loaded.entrySet()) {
			Object value = entry.getValue();
			map.put(String.valueOf(entry.getKey()), value instanceof Map ? withTextKeys((Map<?, ?>) value) : value);
		}
		return map;
	}
}
