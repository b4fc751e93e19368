/*
 * Gates logins on the proxy. On PreLoginEvent it raises Main's shared loginRate counter and
 * refuses an address that already has ipLimit or more counted sessions. Once the counter reaches
 * perSecond, it refuses any name that is neither cached nor stored in the MySQL table. On an
 * uncancelled LoginEvent it records the login time and adds one to the address count, which
 * QuitEvent lowers again. Main's thread lowers the counter over time.
 */
package mz.ludgart.antibot.Events;

import gnu.trove.map.TObjectIntMap;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import mz.ludgart.antibot.Config.FileManager;
import mz.ludgart.antibot.Main;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class JoinEvent implements Listener {
	private TextComponent cancelReason;
	private TextComponent ipLimitReason;
	private Map<String, Integer> CACHED_PLAYERS;
	private TObjectIntMap<InetAddress> ADDRESSES;
	private int maxConnection;
	private int perSecond;
	private int ipLimit;
	private String table;

	public JoinEvent() {
		// "&" is replaced with "§", the colour-code prefix that the Minecraft client renders.
		cancelReason = new TextComponent(Main.MAIN_CONFIG.getString("bungee.antibot.login.message").replaceAll("&", "§"));
		ipLimitReason = new TextComponent(Main.MAIN_CONFIG.getString("bungee.antibot.login.message2").replaceAll("&", "§"));
		CACHED_PLAYERS = Main.CACHED_PLAYERS;
		ADDRESSES = Main.ADDRESSES;
		// These limits are read once, when the listener is built, so a later config change has no
		// effect on this instance.
		maxConnection = FileManager.MAIN.getConfig().getInt("bungee.antibot.login.maxConnection");
		perSecond = FileManager.MAIN.getConfig().getInt("bungee.antibot.login.perSecond");
		ipLimit = FileManager.MAIN.getConfig().getInt("bungee.antibot.login.ipLimit");
		table = FileManager.MYSQL.getConfig().getString("mysql.table");
	}

	/**
	 * LOWEST runs before handlers at the default priority, NORMAL.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerJoinEvent(PreLoginEvent event) throws SQLException {
		synchronized (Main.class) {
			// The counter stops at maxConnection + 1. For example, with maxConnection 2500 it
			// rises to 2501 and then stays there, which is the level at which the table lookup
			// below is skipped.
			if (Main.loginRate <= maxConnection) {
				Main.loginRate++;
			}
		}
		// An address with no entry reads as Trove's default value of 0. With ipLimit 2, a third
		// login from an address that already has two open sessions is refused.
		if (ADDRESSES.get(event.getConnection().getAddress().getAddress()) >= ipLimit) {
			cancelEvent(event, ipLimitReason);
			return;
		}
		if (Main.loginRate >= perSecond) {
			// A name that is in the cache passes without a database lookup.
			if (!CACHED_PLAYERS.containsKey(event.getConnection().getName())) {

				// Past maxConnection, the table is not queried and the name is refused. A failed lookup
				// (null) counts as not stored.
				if (Main.loginRate <= maxConnection) {
					try (ResultSet sql = Main.MYSQL.queryPrepared("SELECT `name` FROM `" + table + "` WHERE `name` = ? LIMIT 1", event.getConnection().getName())) {
						if (sql != null && sql.first()) {
							// A name found in the table keeps the event uncancelled, so the login
							// goes ahead.
							return;
						}
					}
				}

				cancelEvent(event, cancelReason);
			}
		}
	}

	/**
	 * HIGHEST runs after the other handlers, so a login that one of them cancels, and that is
	 * never followed by a disconnect, is not counted.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onLoginEvent(LoginEvent e) {
		if (e.isCancelled()) {
			return;
		}
		PendingConnection con = e.getConnection();
		// The login time is stored in whole seconds. QuitEvent subtracts it from the current time
		// to get the session length.
		CACHED_PLAYERS.put(con.getName(), (int) (System.currentTimeMillis() / 1000));
		// This adds one to the address's count, or creates the entry with 1.
		ADDRESSES.adjustOrPutValue(con.getAddress().getAddress(), 1, 1);
	}

	private void cancelEvent(PreLoginEvent event, TextComponent reason) {
		// The connection is disconnected with the reason and the event is also cancelled with that
		// reason.
		event.getConnection().disconnect(reason);
		event.setCancelReason(reason);
		event.setCancelled(true);
	}
}
