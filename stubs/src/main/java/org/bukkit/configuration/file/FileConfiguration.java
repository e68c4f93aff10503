// Stand-in for the Minecraft server's Bukkit API: a plugin's config.yml, a path such as "a.b" nested at its dots.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> defaults = new HashMap<>();
	private final Map<String, Object> values = new LinkedHashMap<>();

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	public void set(String path, Object value) {
		// Stores null too, hiding any default; Bukkit removes the path when set to null.
		values.put(path, value);
	}

	public String getString(String path) {
		Object value = values.containsKey(path) ? values.get(path) : defaults.get(path);
		return value == null ? null : value.toString();
	}

	public void load(File file) throws IOException {
		values.clear();
		// A missing file leaves the config empty; Bukkit's load(File) throws
		// FileNotFoundException.
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				Object root = new Yaml().load(reader);
				if (root instanceof Map) {
					read("", (Map<?, ?>) root);
				}
			}
		}
	}

	private void read(String prefix, Map<?, ?> section) {
		section.forEach((key, value) -> {
			if (value instanceof Map) {
				read(prefix + key + ".", (Map<?, ?>) value);
			} else {
				values.put(prefix + key, value);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void save(File file) throws IOException {
		Map<String, Object> root = new LinkedHashMap<>();
		values.forEach((path, value) -> {
			Map<String, Object> section = root;
			String[] keys = path.split("\\.");
			for (int i = 0; i < keys.length - 1; i++) {
				section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
			}
			section.put(keys[keys.length - 1], value);
		});
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), new Yaml().dumpAsMap(root));
	}
}
