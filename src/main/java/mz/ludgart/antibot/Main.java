/*
 * Plugin entry point that owns the state shared by the listeners. onLoad writes the default config
 * and reads the settings. onEnable connects to MySQL and creates the table; only if a connection
 * exists does it register JoinEvent and QuitEvent and start a thread that lowers loginRate over
 * time. onDisable interrupts that thread and closes the connection.
 */
package mz.ludgart.antibot;

import gnu.trove.TCollections;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mz.ludgart.antibot.Config.Config;
import mz.ludgart.antibot.Config.FileManager;
import mz.ludgart.antibot.Events.JoinEvent;
import mz.ludgart.antibot.Events.QuitEvent;
import mz.ludgart.antibot.mysql.Database;
import mz.ludgart.antibot.mysql.MySQL;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class Main extends Plugin {
	public static Plugin PLUGIN;
	public static Configuration MAIN_CONFIG;
	public static MySQL MYSQL;
	public static CommandSender CONSOLE;

	/** Raised by JoinEvent and lowered by the decay thread, each change under the lock on Main.class. */
	public static volatile int loginRate = 0;
	/** Login time in seconds by name. Each single call on the map is synchronized. */
	public static final Map<String, Integer> CACHED_PLAYERS = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Number of counted sessions per address, raised by JoinEvent and lowered by QuitEvent. Each
	 * single call on the map is synchronized.
	 */
	public static final TObjectIntMap<InetAddress> ADDRESSES = TCollections.synchronizedMap(new TObjectIntHashMap<>());

	/**
	 * This initializer runs when the plugin object is built, before onLoad writes any defaults.
	 * onLoad reads the value again.
	 */
	private int perSecond = FileManager.MAIN.getConfig().getInt("bungee.antibot.login.perSecond");
	private Thread thread;

	@Override
	public void onLoad() {
		PLUGIN = this;
		CONSOLE = getProxy().getConsole();
		Config.generateFile();
		MAIN_CONFIG = FileManager.MAIN.getConfig();
		perSecond = MAIN_CONFIG.getInt("bungee.antibot.login.perSecond");
	}

	@Override
	public void onEnable() {
		if (MAIN_CONFIG.getBoolean("bungee.antibot.enable")) {
			createMySQL();

			// The MySQL constructor prints a connection failure and leaves the connection null,
			// and that is what is checked here.
			if (MYSQL.getConnection() != null) {
				registerEvents();
				handleLoginRate();
			} else {
				System.err.println("[MZBungeeAntiBot] Failed to start. Please check the console.");
			}

		} else {
			System.out.println("[MZBungeeAntiBot] Plugin disabled.");
		}
	}

	@Override
	public void onDisable() {
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		// MYSQL is set only if enable is true, and its connection only if it was created.
		if (MYSQL != null && MYSQL.getConnection() != null) {
			MYSQL.close();
		}
	}

	private void createMySQL() {
		Configuration mysql = FileManager.MYSQL.getConfig();

		MYSQL = new MySQL(
				new Database(
						mysql.getString("mysql.host"),
						mysql.getInt("mysql.port"),
						mysql.getString("mysql.database"),
						mysql.getString("mysql.table"),
						mysql.getString("mysql.username"),
						mysql.getString("mysql.password"),
						mysql.getBoolean("mysql.reconnect")
				));
		if (MYSQL.getConnection() != null) {
			try {
				// The uuid column is unique, so the INSERT IGNORE in QuitEvent skips a uuid that
				// is already stored.
				MYSQL.update("CREATE TABLE IF NOT EXISTS`" + mysql.getString("mysql.database") + "`.`" + mysql.getString("mysql.table")
						+ "` ( `id` INT NOT NULL AUTO_INCREMENT , "
						+ "`uuid` VARCHAR(36) NOT NULL , "
						+ "`name` VARCHAR(255) NOT NULL , "
						+ "PRIMARY KEY (`id`), "
						+ "UNIQUE (`uuid`)) "
						+ "ENGINE = InnoDB;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void registerEvents() {
		// Each listener reads its config values and the shared maps in its constructor, so both
		// must be built after onLoad.
		ProxyServer.getInstance().getPluginManager().registerListener(this, new JoinEvent());
		ProxyServer.getInstance().getPluginManager().registerListener(this, new QuitEvent());
	}

	private void handleLoginRate() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!thread.isInterrupted()) {
					try {
						// With perSecond 5 this sleeps 200 ms, so the counter drops by up to 5
						// each second. perSecond must be at least 1, because 0 makes the integer
						// division throw.
						Thread.sleep(1000 / perSecond);
						synchronized (Main.class) {
							// The counter never goes below zero.
							if (loginRate != 0) {
								loginRate--;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// sleep() clears the interrupt flag; restore it so the loop ends
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		thread.start();
	}
}
