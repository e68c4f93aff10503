/*
 * Serves one client socket on its own reader thread, taking newline-separated commands and
 * answering with newline-separated text. Until a login succeeds, every line is treated as a
 * username and the line after it as the password, both checked against the plugin config. After
 * login, keyword lines can read or rewrite server.properties, list players and plugins, move
 * plugin jars to and from the disabled folder, run console commands on the server thread, or
 * attach a log appender. StartServer builds one instance per accepted socket and pushes memory
 * lines through sendmemory. The thread ends when the client's input runs out.
 */
package net.valbenex.cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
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
	boolean loggedIn;
	
	public Connection(StartServer startServer, Socket client) {
		this.client = client;
		try {
			this.ss = startServer;
			this.in = new Scanner(client.getInputStream());
			// Autoflush is on, so each println reaches the client at once without an explicit
			// flush.
			this.out = new PrintWriter(client.getOutputStream(), true);
			
			// The read loop runs on a separate thread, so the constructor returns at once to
			// StartServer's accept loop.
			new Thread(new Runnable() {
				public void run() {
					while(true) {
						try {
							String befehl = in.nextLine();
							// Commands are matched with contains and tried in order, so a line
							// holding several keywords takes the first matching branch; for
							// example "saveinterface" is handled as interface.
							if(loggedIn && befehl.contains("interface")) {
								Properties properties = new Properties();
								FileReader fileReader = new FileReader(new File(Bukkit.getWorldContainer(), "server.properties"));
								properties.load(fileReader);
								fileReader.close();
								// The reply is nine lines in fixed order: whitelist flag, motd and
								// max players from Bukkit, then six values read from the
								// properties file.
								out.println(Bukkit.hasWhitelist());
								out.println(Bukkit.getMotd());
								out.println(Bukkit.getMaxPlayers());
								out.println(properties.getProperty("gamemode"));
								out.println(properties.getProperty("difficulty"));
								out.println(properties.getProperty("enable-command-block"));
								out.println(properties.getProperty("pvp"));
								out.println(properties.getProperty("spawn-animals"));
								out.println(properties.getProperty("spawn-monsters"));
							}else if(loggedIn && befehl.contains("save")) {
								Properties properties = new Properties();
								File propfile = new File(Bukkit.getWorldContainer(), "server.properties");
								FileInputStream inStream = new FileInputStream(propfile);
								properties.load(inStream);
								inStream.close();
								// The client must send nine more lines in the same order as the
								// interface reply; any whitelist line containing "true" stores
								// true. Because the file is loaded first, keys that are not sent
								// keep their values when it is written back.
								if(in.nextLine().contains("true")) {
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
							}else if(loggedIn && befehl.contains("reload")) {
								Bukkit.reload();
				                
							} else if(loggedIn && befehl.contains("sendconsole")){
								Logger logger = (Logger)LogManager.getRootLogger();
								// The client socket is handed to a root-logger appender named
								// "ConsoleApp"; StartServer.shutdown removes it by that name.
								Console appender = new Console("ConsoleApp", null, null, client, null);
								appender.start();
								logger.addAppender(appender);
								
							} else if(loggedIn && befehl.contains("command")){
								final String cmd = in.nextLine();
								// The scheduler runs the task on the main server thread. The task
								// id is held in a shared static, so onDisable can cancel it, and a
								// newer command overwrites it.
								StartServer.commandTaskId = Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(Bukkit.getPluginManager().getPlugin("CMSPlugin"), new Runnable() {
									public void run() {
										Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd);
										Bukkit.getScheduler().cancelTask(StartServer.commandTaskId);
									}
								});
							} else if(loggedIn && befehl.contains("getplayers")){
								for(int i = 0; i < ss.getServer().getOnlinePlayers().length;i++){
									// Each name carries a marker prefix, and the list ends with
									// "stop".
									out.println("---//ppp//---" + ss.getServer().getOnlinePlayers()[i].getName());
								}
								out.println("stop");
							}else if(loggedIn && befehl.contains("getplugins")){
								Plugin[] plugins = ss.getServer().getPluginManager().getPlugins();
								for(int i = 0; i < plugins.length;i++){
									out.println(plugins[i].getDescription().getName());
								}
								out.println("stop");
								// A second list follows: .jar file names in the disabled folder,
								// ended by "secoundstop".
								final File folder = new File(ss.getDataFolder() + "/disabled/");
								File[] listOfFiles = folder.listFiles();
								for (int i = 0; i < listOfFiles.length; i++) {
									if (listOfFiles[i].isFile()) {
										if(listOfFiles[i].getName().contains(".jar")){
											out.println(listOfFiles[i].getName());
										}
									}
								}
								out.println("secoundstop");
							}else if(loggedIn && befehl.contains("disableplugin")){
								String pluginname = in.nextLine();
								// The jar is located through the plugin class's code source, then
								// copied and deleted, which moves it to disabled/<name>.jar.
								URL url = Bukkit.getPluginManager().getPlugin(pluginname).getClass().getProtectionDomain()
								.getCodeSource().getLocation();
								File source = new File(url.toURI());
								File dest =  new File(ss.getDataFolder() + "/disabled/" + pluginname + ".jar");
								try {
									copyFileUsingStream(source, dest);
									source.delete();
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (Exception e){
									
								}finally {
									// Runs in finally, so "removed" is sent even when the copy
									// fails.
									out.println("removed" + Bukkit.getPluginManager().getPlugin(pluginname).getClass().getProtectionDomain().getCodeSource().getLocation().getFile());
								}
						

							}else if(loggedIn && befehl.contains("enabledplugin")){
								// getName drops any directory part of the client's text; only the
								// source name is trimmed, not the destination.
								String pluginname = new File(in.nextLine()).getName();
								File source = new File(ss.getDataFolder() + "/disabled/" + pluginname.trim());
							    File dest = new File("plugins/"+pluginname);
								try {
									copyFileUsingStream(source, dest);
									source.delete();
									out.println("enabled");
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (Exception e){
									
								}
							}else {
								String password = in.nextLine();
								System.out.println("Connection from CMS App");
								// The config is reloaded on every attempt, so credentials changed
								// with /cms register apply without a restart.
								ss.reloadConfig();
								
								String configuser = ss.getConfig().getString("#Login#.username");
								String configpass = ss.getConfig().getString("#Login#.password");
								if(befehl.equals(configuser) && password.equals(configpass)) {
									loggedIn = true;
									out.println("Version: " + ss.getDescription().getVersion());
									out.println("isloggedin");
									System.out.println("The user " + configuser + " connected from CMS App");
								}else {
									// A failed attempt also clears an earlier login.
									loggedIn = false;
									System.out.println("A user tried to login from App with wrong password or username");
									out.println("wrong");
								}
							}
						}catch(NoSuchElementException e) {
							//Client Disconnected from CMS App
							break;
						}catch(IOException e) {
							
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}catch(IOException e) {
			
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, and closes both streams in finally whether
	 * or not the copy succeeds.
	 */
	private static void copyFileUsingStream(File source, File dest) throws IOException {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = is.read(buffer)) > 0) {
	            os.write(buffer, 0, length);
	        }
	    } finally {
	        if (is != null) {
	            is.close();
	        }
	        if (os != null) {
	            os.close();
	        }
	    }
	}

	public void sendmemory(String memory, String memory2){
		out.println(memory);
		out.println(memory2);
	}

	/**
	 * Returns true only when the constructor could not obtain the socket streams; it does not
	 * detect a later disconnect.
	 */
	public boolean isclosed() {
		if(in == null || out == null) {
			return true;
		}
		return false;
	}

}
