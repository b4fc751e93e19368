/*
 * On disconnect, lowers the address count that JoinEvent raised and drops entries that reach zero.
 * If the session lasted at least whitelist.time seconds, the player's uuid and name are written to
 * the MySQL table, so JoinEvent lets that name in when logins surge.
 */
package mz.ludgart.antibot.Events;

import gnu.trove.map.TObjectIntMap;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import mz.ludgart.antibot.Config.FileManager;
import mz.ludgart.antibot.Main;
import mz.ludgart.antibot.mysql.MySQL;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class QuitEvent implements Listener {

	private MySQL MYSQL;
	private Map<String, Integer> CACHED_PLAYERS;
	private TObjectIntMap<InetAddress> ADDRESSES;
	private String table;
	private int time;

	public QuitEvent() {
		MYSQL = Main.MYSQL;
		CACHED_PLAYERS = Main.CACHED_PLAYERS;
		ADDRESSES = Main.ADDRESSES;
		table = FileManager.MYSQL.getConfig().getString("mysql.table");
		time = FileManager.MAIN.getConfig().getInt("bungee.antibot.whitelist.time");
	}

	@EventHandler
	public void onPlayerQuit(PlayerDisconnectEvent e) throws SQLException {
		ProxiedPlayer p = e.getPlayer();
		InetAddress addr = p.getAddress().getAddress();

		// Trove's adjustValue leaves the map unchanged when the address has no entry.
		ADDRESSES.adjustValue(addr, -1);
		if (ADDRESSES.get(addr) <= 0) {
			// Removing the entry once it reaches zero keeps the map limited to addresses that have
			// open sessions.
			ADDRESSES.remove(addr);
		}

		// For example, a login at second 1000 and a quit at second 1400 give 400, which is at
		// least the default 300, so the player is stored.
		long sessionLength = (System.currentTimeMillis() / 1000) - CACHED_PLAYERS.get(p.getName());
		if (sessionLength >= time) {
			UUID uuid = p.getUniqueId();

			try (ResultSet sql = Main.MYSQL.query("SELECT `uuid` FROM `" + table + "` WHERE `uuid` = '" + uuid + "' LIMIT 1")) {
				// A known uuid gets its name refreshed, because JoinEvent looks players up by name. After
				// a failed lookup (null) the insert is tried, which ignores a known uuid.
				if (sql != null && sql.first()) {
					// This keeps the stored name current when a known uuid joins under a new name.
					MYSQL.updatePrepared("UPDATE `" + table + "` SET `name` = ? WHERE `" + table + "`.`uuid` = ?", p.getName(), uuid.toString());
				} else {
					MYSQL.updatePrepared("INSERT IGNORE INTO `" + table + "` (`id`, `uuid`, `name`) VALUES (NULL, ?, ?)", uuid.toString(), p.getName());
				}
			}
		}
	}
}
