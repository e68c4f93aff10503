// Stand-in for the Minecraft server's Bukkit API: static access to the one running stand-in server.
package org.bukkit;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	/**
	 * Overwrites any earlier server; Bukkit's setServer throws once a server is set.
	 */
	static void setServer(Server running) {
		server = running;
	}

	public static File getWorldContainer() {
		return server.getWorldContainer();
	}

	public static boolean hasWhitelist() {
		return server.hasWhitelist();
	}

	public static String getMotd() {
		return server.getMotd();
	}

	public static int getMaxPlayers() {
		return server.getMaxPlayers();
	}

	public static void reload() {
		server.reload();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}
}
