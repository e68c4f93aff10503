// Stand-in for the Minecraft server's Bukkit API: the chat colours that plugins call, printing as their colour codes.
package org.bukkit;

public enum ChatColor {
	GREEN('a'), YELLOW('e'), BLUE('9'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
