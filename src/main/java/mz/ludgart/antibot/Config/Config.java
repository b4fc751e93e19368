/*
 * Writes default settings into the main and MySQL config files, each block guarded by its own
 * setup flag, so later runs leave edited values in place. The perSecond, maxConnection and ipLimit
 * values drive the login checks, and whitelist.time sets how long a session must last before the
 * player is stored in the database.
 */
package mz.ludgart.antibot.Config;

public class Config {
	public static void generateFile() {
		FileManager MAIN_CONFIG = FileManager.MAIN;
		FileManager MYSQL_CONFIG = FileManager.MYSQL;

		// A missing setup key reads as false, so a new file gets every default.
		if (!MAIN_CONFIG.getConfig().getBoolean("bungee.antibot.setup")) {

			MAIN_CONFIG.set("bungee.antibot.enable", true);
			// perSecond is the counter level at which unknown names start to be checked, and also
			// the rate at which Main's thread lowers that counter.
			MAIN_CONFIG.set("bungee.antibot.login.perSecond", 5);
			MAIN_CONFIG.set("bungee.antibot.login.maxConnection", 2500);
			MAIN_CONFIG.set("bungee.antibot.login.ipLimit", 2);
			MAIN_CONFIG.set("bungee.antibot.login.message", "&cToo many players are connecting. Please try it again.");
			MAIN_CONFIG.set("bungee.antibot.login.message2", "&cToo many connections from this IP address.");
			// This is in seconds, because QuitEvent compares it with a session length counted in
			// whole seconds.
			MAIN_CONFIG.set("bungee.antibot.whitelist.time", 300);
			MAIN_CONFIG.set("bungee.antibot.setup", true);
			MAIN_CONFIG.set("bungee.antibot.version", 0.1);
		}
		if (!MYSQL_CONFIG.getConfig().getBoolean("mysql.setup")) {

			MYSQL_CONFIG.set("mysql.host", "127.0.0.1");
			MYSQL_CONFIG.set("mysql.database", "antibot");
			MYSQL_CONFIG.set("mysql.port", 3306);
			MYSQL_CONFIG.set("mysql.username", "antibot");
			MYSQL_CONFIG.set("mysql.password", "!password?");
			MYSQL_CONFIG.set("mysql.table", "_antibot");
			MYSQL_CONFIG.set("mysql.reconnect", true);
			MYSQL_CONFIG.set("mysql.setup", true);
			MYSQL_CONFIG.set("mysql.version", 0.1);
		}
		System.out.println("[MZBungeeAntiBot] Config files loaded.");
	}
}
