/*
 * Holds the seven MySQL connection settings. The constructor sets them once, and nothing here
 * changes or checks them afterwards, so a null name or an out-of-range port passes through as
 * given.
 */
package mz.ludgart.antibot.mysql;

/**
 * Connection settings read from mysql.yml.
 */
public class Database {
	private String host;
	private int port;
	private String database;
	private String table;
	private String user;
	private String password;
	private boolean autoReconnect;

	/**
	 * Several String parameters sit side by side, so swapped arguments still compile; callers must
	 * keep this order: host, port, database, table, user, password, autoReconnect.
	 */
	public Database(String host, int port, String database, String table, String user, String password, boolean autoReconnect) {
		this.host = host;
		this.port = port;
		this.database = database;
		this.table = table;
		this.user = user;
		this.password = password;
		this.autoReconnect = autoReconnect;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDatabase() {
		return database;
	}

	public String getTable() {
		return table;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	/**
	 * The database's name, which MySQL.close() prints.
	 */
	@Override
	public String toString() {
		return database;
	}
}
