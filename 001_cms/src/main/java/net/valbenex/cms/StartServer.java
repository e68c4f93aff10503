/*
 * Acts as the Bukkit plugin entry point for the remote app. onEnable registers default login
 * config, creates the disabled folder and starts a thread that runs main. main starts a memory
 * timer, binds port 3141 and wraps each accepted socket in a Connection. Every 12 seconds the
 * timer pushes free and total memory to each live connection and drops those whose input is shut
 * down. /cms register changes the credentials, and onDisable cancels any pending command task
 * before shutdown closes everything.
 */
package net.valbenex.cms;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StartServer extends JavaPlugin{
	ServerSocket server;
	Thread thread;
	Runnable runnable;
	Socket client;
	StartServer ss;
	Scanner in;
	PrintWriter out;
	/**
	 * Vector is synchronized, which matters because the accept thread adds connections while the
	 * timer thread reads and removes them.
	 */
	Vector<Connection> connections;
	Timer timer;
	/**
	 * Shared with Connection, which stores the id of the latest scheduled console command.
	 */
	static int commandTaskId;
	public void onDisable(){
		System.out.println("Plugin Disabled");
		Bukkit.getServer().getScheduler().cancelTask(commandTaskId);
		shutdown();
		super.onDisable();
	}
	
	public void onEnable(){
		ss = this;
		connections = new Vector<>();
		
		getConfig().addDefault("#Login#.username", "defaultuser");
		getConfig().addDefault("#Login#.password", "defaultpass");
		saveConfig();
		// Connection moves disabled plugin jars into this folder.
		new File(getDataFolder(), "disabled").mkdirs();
		
		// accept blocks, so the listening loop must stay off the main server thread.
		thread = new Thread(runnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					main();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
		thread.start();
		super.onEnable();
	}
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
			if (command.getName().equalsIgnoreCase("cms")) {
				try {
					// A missing argument throws an index exception, which is caught and shows the
					// help text.
					if(args[0].contains("register")) {
						getConfig().set("#Login#.username", args[1]);
						getConfig().set("#Login#.password", args[2]);
						player.sendMessage(ChatColor.GREEN + "Changed username to " + ChatColor.YELLOW + args[1]);
						saveConfig();
					}else {
						help(player);
					}
				}catch(Exception e) {
					help(player);
				}

				return true;
			}
		}else if(command.getName().equalsIgnoreCase("cms")){
			try {
				if(args[0].contains("register")) {
					getConfig().set("#Login#.username", args[1]);
					getConfig().set("#Login#.password", args[2]);
					System.out.println("Changed username to " + args[1]);
					saveConfig();
				}else {
					System.out.println("------CMS Help------");
					System.out.println("1. /cms register <username> <password>");
				}
			}catch(Exception e) {
				System.out.println("------CMS Help------");
				System.out.println("1. /cms register <username> <password>");
			}
			return true;
		}
		// Commands other than cms are also reported as handled.
		return true;
	}
	
	public void help(Player player) {
		player.sendMessage(ChatColor.BLUE + "------" + ChatColor.RED + "CMS Help" + ChatColor.BLUE + "------");
		player.sendMessage(ChatColor.GREEN + "1. /cms register <username> <password>");
	}
	
	private void handleConnection(Socket client) throws IOException {
		connections.add(new Connection(ss, client));
	}
	
	public void main() throws IOException {
		try{
			
			//Memory Code
			initram();
			
			server = new ServerSocket();
			// Set before bind so the port can be reused while an earlier socket is still closing;
			// a BindException means the port is already taken.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(3141));
			System.out.println("-----------------------");
			System.out.println("----- CMS Enabled -----");
			System.out.println("Status: Started Server");
			System.out.println("Version: 1.0");
			System.out.println("Port: 3141");
			System.out.println("-----------------------");
			System.out.println("-----------------------");
			
			// The loop exits once shutdown closes the server and sets it to null; accept then
			// throws, and that exception is swallowed.
			while(server != null && !server.isClosed()) {
				client = null;
				try {
					if (server != null) {
						client = server.accept();
						handleConnection(client);
					}
				}catch(IOException e) {

				}
			}
		}catch(BindException e){
			System.out.println("CMS App Plugin reloaded!");
			e.printStackTrace();
			
		}
	}
	
	

	public void initram(){
		// The outer thread only creates the Timer, which then runs the task on its own thread.
		new Thread(new Runnable() {
			public void run() {
				timer = new Timer();
				// The first run comes after 12000 ms, then one every 12000 ms. remove(i--) keeps
				// the index on the next element: with three entries and index 1 removed, i drops
				// to 0, then the loop step makes it 1, which is the former third entry.
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run(){
						long availableram = Runtime.getRuntime().freeMemory();
						long totalram = Runtime.getRuntime().totalMemory();
						String mfree = "memory:" + availableram;
						String mtotal = "memory:" + totalram;
						for(int i = 0; i < connections.size();i++){
							if(!connections.get(i).client.isInputShutdown()) {
								connections.get(i).sendmemory(mfree, mtotal);
							}else {
								connections.remove(i--);
							}
						}
					}
				},12000,12000);
			}
		}).start();
	}
	
	/**
	 * The server socket is closed before the client sockets so the accept loop stops taking new
	 * ones. An IOException from any close skips the remaining steps.
	 */
	public void shutdown() {
		try {
			if(out != null) {
				out.close();
			}
			if(in != null) {
				in.close();
			}
			if(server != null) {
				server.close();
			}
			if(client != null) {
				client.close();
			}
			for(int i = 0; i < connections.size();i++){
				connections.get(i).client.close();
			}
			Logger logger = (Logger)LogManager.getRootLogger();
			if(logger.getAppenders().containsKey("ConsoleApp")) {
				logger.removeAppender(logger.getAppenders().get("ConsoleApp"));
			}
			if(timer != null) {
				timer.cancel();
			}
			server = null;
			client = null;
		}catch(IOException e) {
			System.out.println("ERROR");
		}
		
		
	}
}
