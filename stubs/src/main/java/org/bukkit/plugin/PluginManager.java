// Stand-in for the Minecraft server's Bukkit API: the plugins that the stand-in server loaded from plugins/.
package org.bukkit.plugin;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();

	public Plugin getPlugin(String name) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	public void enablePlugins(File folder) {
		// Jars load in listFiles order; Bukkit orders them by depend and softdepend.
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			try {
				JavaPlugin plugin = JavaPlugin.load(jar);
				LogManager.getRootLogger().info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
				plugins.add(plugin);
				plugin.onEnable();
			} catch (Exception e) {
				LogManager.getRootLogger().error("Could not load " + jar + ": " + e);
			}
		}
	}

	public void disablePlugins() {
		// Disables in load order; Bukkit disables plugins in reverse order.
		for (JavaPlugin plugin : plugins) {
			LogManager.getRootLogger().info("Disabling " + plugin.getDescription().getName());
			plugin.onDisable();
		}
		plugins.clear();
	}

	/** The plugin whose plugin.yml names this command, or null. */
	public JavaPlugin getCommandOwner(String command) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getDescription().hasCommand(command)) {
				return plugin;
			}
		}
		return null;
	}
}
