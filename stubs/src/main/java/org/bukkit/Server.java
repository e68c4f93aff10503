// Stand-in for the Minecraft server, not the real one: it loads the jars in plugins/, enables them, and runs
// console commands from standard input ("NAME: /command args" is online player NAME typing it) until `stop`.
// The player names given as arguments are the online players. All that it reports goes to log4j's root logger.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private static final Logger LOG = LogManager.getRootLogger();
	private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\S+): /(.+)");
	private static final String DEFAULT_PROPERTIES = "white-list=false\nmotd=A Minecraft Server\nmax-players=20\n"
			+ "gamemode=survival\ndifficulty=easy\nenable-command-block=false\npvp=true\nspawn-animals=true\nspawn-monsters=true\n";

	private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
	private final Set<String> banned = ConcurrentHashMap.newKeySet();
	private final Set<String> whitelisted = ConcurrentHashMap.newKeySet();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = LOG::info;
	private volatile Properties properties;

	public static void main(String[] args) throws IOException {
		Server server = new Server();
		for (String name : args) {
			server.onlinePlayers.add(new Player(name));
		}
		Bukkit.setServer(server);
		server.readProperties();
		server.pluginManager.enablePlugins(new File("plugins"));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null;) {
			Matcher typed = PLAYER_COMMAND.matcher(line);
			if (!typed.matches()) {
				server.dispatchCommand(server.console, line);
			} else if (server.getPlayer(typed.group(1)) != null) {
				server.dispatchCommand(server.getPlayer(typed.group(1)), typed.group(2));
			} else {
				LOG.info(typed.group(1) + " is not online");
			}
		}
		server.stop();
	}

	private void readProperties() throws IOException {
		File file = new File(getWorldContainer(), "server.properties");
		if (!file.exists()) {
			Files.writeString(file.toPath(), DEFAULT_PROPERTIES);
		}
		Properties read = new Properties();
		try (Reader reader = new FileReader(file)) {
			read.load(reader);
		}
		properties = read;
	}

	public File getWorldContainer() {
		return new File(".");
	}

	public boolean hasWhitelist() {
		return Boolean.parseBoolean(properties.getProperty("white-list"));
	}

	public String getMotd() {
		return properties.getProperty("motd");
	}

	public int getMaxPlayers() {
		return Integer.parseInt(properties.getProperty("max-players").trim());
	}

	/** Disables the plugins, loads and enables the plugins in plugins/ anew and reads server.properties again. */
	public void reload() {
		pluginManager.disablePlugins();
		pluginManager.enablePlugins(new File("plugins"));
		try {
			readProperties();
			LOG.info("Reload complete.");
		} catch (IOException e) {
			LOG.error("Could not reload server.properties: " + e);
		}
	}

	public Player[] getOnlinePlayers() {
		return onlinePlayers.toArray(new Player[0]);
	}

	private Player getPlayer(String name) {
		for (Player player : onlinePlayers) {
			if (player.getName().equals(name)) {
				return player;
			}
		}
		return null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/** Runs a plugin's command through that plugin's onCommand, else one of the server's own commands. */
	public synchronized boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		String name = words[0];
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		// Looks up the exact name only; unlike Bukkit's command map, this stub ignores plugin.yml
		// aliases, case and the plugin:command form.
		JavaPlugin owner = pluginManager.getCommandOwner(name);
		if (owner != null) {
			// onCommand's false is just returned; Bukkit would also send the sender the command's
			// usage text from plugin.yml.
			return owner.onCommand(sender, new Command(name), name, args);
		}
		try {
			if (name.equals("say")) {
				LOG.info("[Server] " + String.join(" ", args));
			} else if (name.equals("ban")) {
				banned.add(args[0]);
				onlinePlayers.removeIf(player -> player.getName().equals(args[0]));
				LOG.info("Banned " + args[0]);
			} else if (name.equals("pardon")) {
				banned.remove(args[0]);
				LOG.info("Unbanned " + args[0]);
			} else if (name.equals("whitelist") && args[0].equals("add")) {
				whitelisted.add(args[1]);
				LOG.info("Added " + args[1] + " to the whitelist");
			} else if (name.equals("whitelist") && args[0].equals("remove")) {
				whitelisted.remove(args[1]);
				LOG.info("Removed " + args[1] + " from the whitelist");
			} else if (name.equals("stop")) {
				stop();
			} else {
				LOG.info("Unknown command: " + commandLine.trim());
				return false;
			}
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.info("Missing arguments: " + commandLine.trim());
			return false;
		}
	}

	public void stop() {
		LOG.info("Stopping the server");
		pluginManager.disablePlugins();
		System.exit(0);
	}
}
