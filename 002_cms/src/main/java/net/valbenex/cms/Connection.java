/*
 * Serves one remote app client over its socket: a background thread reads command lines from the
 * client and writes plain-text reply lines back. Until a username line and a password line match
 * the plugin config, every line pair is treated as a login. After login, keywords read or rewrite
 * server.properties, reload the server, stream the log, run console commands, or list players and
 * plugins. Lists end with a "stop" line. The out writer is also used by the plugin's memory timer
 * through sendmemory, so both threads write to the same stream.
 */
package net.valbenex.cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Connection {

	Scanner in;
	PrintWriter out;
	StartServer ss;
	Socket client;
	/**
	 * Starts false, so each keyword is ignored and lines fall through to the login code until
	 * credentials match; a failed login later sets it back to false.
	 */
	boolean loggedIn;

	public Connection(StartServer ss, final Socket client) {
		this.client = client;
		try {
			this.ss = ss;
			in = new Scanner(client.getInputStream());
			out = new PrintWriter(client.getOutputStream(), true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends only when the input stream runs out and nextLine throws
					// NoSuchElementException; other exceptions are caught inside and reading goes
					// on.
					while (true) {
						try {
							String befehl = in.nextLine();
							if (loggedIn) {
							// Keywords are matched with contains in this order, so the first
							// keyword found anywhere in the line wins; a line such as "mysave"
							// still runs the save branch.
							if (befehl.contains("interface")) {
								Properties properties = new Properties();
								FileReader fileReader = new FileReader(new File(
										Bukkit.getWorldContainer(),
										"server.properties"));
								properties.load(fileReader);
								fileReader.close();
								// Nine reply lines in a fixed order: whitelist flag, motd, max
								// players, then six server.properties values; getProperty returns
								// null for a missing key, which prints "null".
								out.println(Bukkit.hasWhitelist());
								out.println(Bukkit.getMotd());
								out.println(Bukkit.getMaxPlayers());
								out.println(properties.getProperty("gamemode"));
								out.println(properties
										.getProperty("difficulty"));
								out.println(properties
										.getProperty("enable-command-block"));
								out.println(properties.getProperty("pvp"));
								out.println(properties
										.getProperty("spawn-animals"));
								out.println(properties
										.getProperty("spawn-monsters"));
								continue;
							}else if (befehl.contains("save")) {
								Properties properties = new Properties();
								File propfile = new File(Bukkit.getWorldContainer(), "server.properties");
								FileInputStream inStream = new FileInputStream(propfile);
								// The file is loaded first so keys this branch does not set are
								// written back unchanged by store.
								properties.load(inStream);
								inStream.close();
								// After "save" the client must send nine more lines in the same
								// order as the interface reply; for the first one, any text
								// containing "true" becomes "true" and anything else "false".
								if (in.nextLine().contains("true")) {
									properties.setProperty("white-list", "true");
								}else {
									properties.setProperty("white-list", "false");
								}
								properties.setProperty("motd", in.nextLine());
								properties.setProperty("max-players", in.nextLine());
								properties.setProperty("gamemode", in.nextLine());
								properties.setProperty("difficulty", in.nextLine());
								properties.setProperty("enable-command-block", in.nextLine());
								properties.setProperty("pvp", in.nextLine());
								properties.setProperty("spawn-animals", in.nextLine());
								properties.setProperty("spawn-monsters", in.nextLine());
								FileOutputStream output = new FileOutputStream(propfile);
								properties.store(output, null);
								output.close();
								System.out.println("Saved Data from App");
								continue;
							}else if (befehl.contains("reload")) {
								Bukkit.reload();
								continue;
							}else if (befehl.contains("sendconsole")) {
								Logger logger = (Logger) LogManager.getRootLogger();
								// Each "sendconsole" attaches another appender under the same
								// name, and from then on every root log event is written to this
								// client's socket.
								Console appender = new Console("ConsoleApp", null, null, client, null);
								appender.start();
								logger.addAppender(appender);
								continue;	
							}else if (befehl.contains("command")) {
								String cmd = in.nextLine();
								// The command text comes from the line after the keyword; the ban,
								// pardon and whitelist branches below work the same way with a
								// prefix, e.g. "whitelistadd" then "Steve" runs "whitelist add
								// Steve".
								dispatch(cmd);
								continue;
							}else if (befehl.contains("getplayers")) {
								for (int i = 0; i < ss.getServer()
										.getOnlinePlayers().length; i++) {
									out.println(ss.getServer()
											.getOnlinePlayers()[i]
											.getName());
								}
								out.println("stop");
								continue;	
							}else if (befehl.contains("banlistadd")) {
								String cmd = "ban " + in.nextLine();
								dispatch(cmd);
								continue;
							}else if (befehl.contains("banlistremove")) {
								String cmd = "pardon " + in.nextLine();
								dispatch(cmd);
								continue;	
							}else if (befehl.contains("whitelistadd")) {
								String cmd = "whitelist add " + in.nextLine();
								dispatch(cmd);
								continue;
							}else if (befehl.contains("whitelistremove")) {
								String cmd = "whitelist remove " + in.nextLine();
								dispatch(cmd);
								continue;	
							}else if (befehl.contains("getplugins")) {
								Plugin[] plugins = ss.getServer().getPluginManager().getPlugins();
								for (int i = 0; i < plugins.length; i++) {
									out.println(plugins[i].getDescription().getName());
								}
								out.println("stop");
								continue;	
							}
							}
							// Before a login, and for any other line afterwards, the line is taken as a login: this line is the username, the next one the password
							String password = in.nextLine();
							System.out.println("Connection from CMS App");
							ss.reloadConfig();
							String configuser = ss.getConfig().getString(
									"#Login#.username");
							String configpass = ss.getConfig().getString(
									"#Login#.password");
							// Here befehl holds the username line read at the top of the loop.
							if (befehl.equals(configuser)
									&& password.equals(configpass)) {
								loggedIn = true;
								out.println("Version: " + ss.getDescription().getVersion());
								out.println("isloggedin");
								System.out.println("The user " + configuser
										+ " connected from CMS App");
							} else {
								loggedIn = false;
								System.out
										.println("A user tried to login from App with wrong password or username");
								out.println("wrong");
							}
						} catch (IOException e) {
							
						} catch (NoSuchElementException e) {
							// The client has closed the stream, so the reader thread stops.
							break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} catch (IOException e) {
		}
	}

	/** Runs a console command on the server's main thread. */
	void dispatch(final String cmd) {
		// The reader thread is not the server's main thread, so the command is queued through the
		// Bukkit scheduler to run on the next server tick.
		ss.getServer().getScheduler().scheduleSyncDelayedTask(ss, new Runnable() {
			@Override
			public void run() {
				ss.getServer().dispatchCommand(ss.getServer().getConsoleSender(), cmd);
			}
		});
	}

	/**
	 * Called by the plugin's timer with two "memory:" lines, free memory first, then total.
	 */
	public void sendmemory(String memory, String memory2) {
		out.println(memory);
		out.println(memory2);
	}

	public boolean isclosed() {
		// Both streams are set together in the constructor, so this is true only when getting the
		// socket streams failed there; it does not detect a client that has disconnected.
		if (in == null || out == null) {
			return true;
		}
		return false;
	}
}
