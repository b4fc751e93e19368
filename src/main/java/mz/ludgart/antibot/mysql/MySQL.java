/*
 * Wraps a single JDBC connection to MySQL, opened in the constructor from a Database's settings. A
 * failed connect is printed and leaves the connection null, which Main checks before using it. The
 * query methods return a ResultSet, or null on failure. The update methods run a statement and
 * close it, and when readOnly is set they throw before touching the connection.
 */
package mz.ludgart.antibot.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import mz.ludgart.antibot.Main;

import net.md_5.bungee.api.chat.TextComponent;

public class MySQL {
	private Database database;
	private Connection connection;
	private boolean readOnly;

	public MySQL(Database database) {
		try {
			Main.CONSOLE.sendMessage(new TextComponent("[MZBungeeAntiBot] Creating connection for '" + database.getDatabase() + "' with table '" + database.getTable() + "' ..."));

			this.database = database;
			// Credentials and the autoReconnect flag are passed as parameters in the JDBC URL.
			connection = DriverManager.getConnection("jdbc:mysql://" + database.getHost() + ":" + database.getPort() + "/" + database.getDatabase() + "?"
					+ "user=" + database.getUser() + "&password=" + database.getPassword() + "&autoReconnect=" + database.isAutoReconnect());

			Main.CONSOLE.sendMessage(new TextComponent("[MZBungeeAntiBot] Connection created."));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public Database getDatabase() {
		return database;
	}

	public void setDatabase(Database database) {
		this.database = database;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Returns null if the statement fails. The caller closes the result set, which closes the
	 * statement.
	 */
	public ResultSet query(String query) {
		ResultSet rs = null;
		try {
			Statement state = connection.createStatement();
			state.closeOnCompletion();
			rs = state.executeQuery(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	// Runs a query with its values bound as parameters; closing the result set closes the statement
	public ResultSet queryPrepared(String query, Object... params) {
		ResultSet rs = null;
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.closeOnCompletion();
			for (int i = 0; i < params.length; i++) {
				// JDBC parameter indexes start at 1, so params[0] binds to the first "?".
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	public void update(String query) {

		// This check happens before any statement is created.
		if (readOnly) {
			throw new RuntimeException("Update failed, because readOnly is enabled!");
		}

		try (Statement ps = connection.createStatement()) {
			ps.executeUpdate(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This runs the statement with no bound parameters.
	 */
	public void updatePrepared(String query) {

		if (readOnly) {
			throw new RuntimeException("Update failed, because readOnly is enabled!");
		}

		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Runs an update with its values bound as parameters
	public void updatePrepared(String query, Object... params) {

		if (readOnly) {
			throw new RuntimeException("Update failed, because readOnly is enabled!");
		}

		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteDatabase(Database database) {
		// Both references are dropped and the connection is not closed. After this, getConnection
		// returns null and the passed argument is not read.
		this.database = null;
		this.connection = null;
	}

	public void close() {
		try {
			this.connection.close();
			// The Database is printed through its toString.
			Main.CONSOLE.sendMessage(new TextComponent("§6§l[MySQL]§f '" + database + "' Connection closed."));
		} catch (SQLException ex) {
		}
	}
}
