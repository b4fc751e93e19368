/*
 * Tests the packaged plugin jar end to end. Each test copies the jar into a fresh temporary
 * folder, drops the _antibot table, and starts a separate Java process that feeds the plugin
 * scripted login, quit and wait lines. Results are judged by the printed console text, the YAML
 * files under plugins/MZBungeeAntiBot, and rows read over JDBC.
 */
package mz.ludgart.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each start is the stand-in proxy (stubs/) in a process of its own, loading the packaged jar from
 * its plugins/ folder and fed lines as a user types them, against the MariaDB that .ci/run starts.
 */
@Timeout(120)
class AntiBotTest {
	/**
	 * The default message, with its &c colour code printed as §c, as a throttled login's reason
	 * appears in the output.
	 */
	private static final String THROTTLED = "§cToo many players are connecting. Please try it again.";
	private static final String UUID1 = "00000000-0000-0000-0000-000000000001";
	private static final String UUID4 = "00000000-0000-0000-0000-000000000004";

	@TempDir
	Path proxy;
	/**
	 * Numbers the burst logins. JUnit makes a new test instance per test, so this starts at 0 each
	 * time; 127.0.9.N stays a valid address only while N is below 256.
	 */
	private int players;

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(proxy.resolve("plugins"));
		Files.copy(Paths.get("target/MZBungeeAntiBot-0.1.jar"), proxy.resolve("plugins/MZBungeeAntiBot-0.1.jar"));
		// No stored players carry over from an earlier test; the plugin creates the table again
		// when it starts.
		sql("DROP TABLE IF EXISTS _antibot");
	}

	@Test
	void settingsGetDefaultsOnceAndAgainWhenSetupIsCleared() throws Exception {
		assertTrue(start("").contains("[MZBungeeAntiBot] Config files loaded."));
		String config = read("config.yml") + read("mysql.yml");
		for (String line : new String[] {"enable: true", "perSecond: 5", "maxConnection: 2500", "ipLimit: 2",
				"message: '&cToo many players are connecting. Please try it again.'",
				"message2: '&cToo many connections from this IP address.'", "time: 300", "setup: true", "version: 0.1",
				"host: 127.0.0.1", "database: antibot", "port: 3306", "username: antibot", "password: '!password?'",
				"table: _antibot", "reconnect: true"}) {
			assertTrue(config.contains(line), line);
		}
		// A changed value survives a restart while setup stays true; setting setup to false makes
		// the next start rewrite the defaults, setup: true included.
		edit("config.yml", "perSecond: 5", "perSecond: 7");
		start("");
		assertTrue(read("config.yml").contains("perSecond: 7"));
		edit("config.yml", "setup: true", "setup: false");
		start("");
		assertTrue(read("config.yml").contains("perSecond: 5"));
		assertTrue(read("config.yml").contains("setup: true"));
	}

	@Test
	void enableConnectsOrLeavesLoginsAlone() throws Exception {
		String out = start("");
		assertTrue(out.contains("[MZBungeeAntiBot] Creating connection for 'antibot' with table '_antibot' ...\n"
				+ "[MZBungeeAntiBot] Connection created."), out);
		assertEquals(Arrays.asList("_antibot"), sql("SHOW TABLES LIKE '_antibot'"));

		edit("config.yml", "perSecond: 5", "perSecond: 1");
		// With enable false, u1 still joins; with port 1 below, the connection fails and u2 still
		// joins, so a failed start does not block logins.
		edit("config.yml", "enable: true", "enable: false");
		out = start("login u1 127.0.3.1");
		assertTrue(out.contains("[MZBungeeAntiBot] Plugin disabled.") && out.contains("joined u1"), out);

		edit("config.yml", "enable: false", "enable: true");
		edit("mysql.yml", "port: 3306", "port: 1");
		out = start("login u2 127.0.3.2");
		assertTrue(out.contains("[MZBungeeAntiBot] Failed to start. Please check the console.") && out.contains("joined u2"), out);
	}

	@Test
	void throttleRefusesUnknownNamesOnceTheRateIsUsedUp() throws Exception {
		start("");
		sql("INSERT INTO _antibot (uuid, name) VALUES (?, 'stored1'), (?, 'stored2')", UUID1, UUID4);
		edit("config.yml", "perSecond: 5", "perSecond: 3");
		edit("config.yml", "maxConnection: 2500", "maxConnection: 12");
		// With perSecond 3 and maxConnection 12, after a, b and four burst logins, the unseen name
		// c is refused, while a (seen earlier in this run) and stored1 (which has a row) still
		// join; after twelve more logins, even stored2 is refused.
		String out = start("login a 127.0.4.1\nlogin b 127.0.4.2\nquit a\n" + burst(4) + "login c 127.0.4.3\n"
				+ "login a 127.0.4.1\nlogin stored1 127.0.4.4\n" + burst(12) + "login stored2 127.0.4.5");
		assertTrue(out.contains("joined a\njoined b\n"), out);
		assertTrue(out.contains("refused c: " + THROTTLED + "\njoined a\njoined stored1\n"), out);
		assertTrue(out.contains("refused stored2: " + THROTTLED), out);
	}

	@Test
	void ipLimitCapsLiveLoginsPerAddress() throws Exception {
		String out = start("login x1 127.0.6.1\nlogin x2 127.0.6.1\nlogin x3 127.0.6.1\nquit x1\nlogin x4 127.0.6.1");
		assertTrue(out.contains("joined x1\njoined x2\nrefused x3: §cToo many connections from this IP address.\nleft x1\njoined x4"), out);
	}

	@Test
	void playersWhoStayedAreStoredAndPassLater() throws Exception {
		start("");
		sql("INSERT INTO _antibot (uuid, name) VALUES (?, 'oldname')", UUID1);
		// With time 2, w1 and w4 stay 3.5 s before quitting and are stored under their given
		// UUIDs, with w1 replacing oldname on UUID1; w2 quits at once and is not stored.
		edit("config.yml", "time: 300", "time: 2");
		start("login w1 127.0.7.1 " + UUID1 + "\nlogin w4 127.0.7.2 " + UUID4 + "\nwait 3500\nquit w1\nquit w4\n"
				+ "login w2 127.0.7.3\nquit w2");
		assertEquals(Arrays.asList(UUID1 + " w1", UUID4 + " w4"), sql("SELECT CONCAT(uuid, ' ', name) FROM _antibot ORDER BY name"));

		edit("config.yml", "perSecond: 5", "perSecond: 1");
		// w4 now logs in without a UUID, so the host derives one from the name, yet it joins at
		// perSecond 1 while the unseen w2 is refused.
		String out = start("login w4 127.0.7.2\nlogin w2 127.0.7.3");
		assertTrue(out.contains("joined w4\nrefused w2: " + THROTTLED), out);
	}

	@Test
	void rateDecaysOnAFirstStart() throws Exception {
		// With no stored players, twenty logins use up the rate and late is refused; after five
		// seconds without logins, again joins.
		String out = start(burst(20) + "login late 127.0.8.1\nwait 5000\nlogin again 127.0.8.2");
		assertTrue(out.contains("refused late: " + THROTTLED + "\njoined again"), out);
	}

	/** Logins of new names, each from an address of its own. */
	private String burst(int count) {
		StringBuilder lines = new StringBuilder();
		// players advances in the loop header, so a later burst continues the numbering and reuses
		// no name or address.
		for (int i = 0; i < count; i++, players++) {
			lines.append("login p").append(players).append(" 127.0.9.").append(players).append('\n');
		}
		return lines.toString();
	}

	/**
	 * Starts the proxy and types the lines, each once the previous one is answered ("wait MS" pauses
	 * instead), then ends the input. Returns what it printed, once the process has ended.
	 */
	private String start(String script) throws Exception {
		String classPath = new String(Files.readAllBytes(Paths.get("target/classpath.txt")), UTF_8).trim();
		// Runs the host as a single source file with this JVM's java; stderr is merged, so plugin
		// logs and answers arrive in one ordered stream.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				"stubs/StandInProxy.java", proxy.toString()).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
		Writer to = new OutputStreamWriter(process.getOutputStream(), UTF_8);
		StringBuilder out = new StringBuilder();
		// An empty script splits into one empty line, which is skipped, so start("") only starts
		// the plugin and ends the input.
		for (String line : script.split("\n")) {
			if (line.startsWith("wait ")) {
				Thread.sleep(Long.parseLong(line.substring(5)));
			} else if (!line.isEmpty()) {
				to.write(line + "\n");
				to.flush();
				String answer;
				// Log lines printed before the answer are collected too; the loop stops at the
				// first joined, refused or left line.
				do {
					answer = in.readLine();
					out.append(answer).append('\n');
				} while (!answer.matches("(joined|refused|left) .*"));
			}
		}
		// Closing the input ends the host's read loop, which disables the plugin; what it prints
		// then is read after the exit.
		to.close();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the proxy ends at the end of input");
		for (String line; (line = in.readLine()) != null;) {
			out.append(line).append('\n');
		}
		return out.toString();
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(proxy.resolve("plugins/MZBungeeAntiBot/" + file)), UTF_8);
	}

	private void edit(String file, String from, String to) throws Exception {
		String text = read(file);
		// Failing on missing text stops a mistyped edit from silently leaving the setting
		// unchanged; replace changes every occurrence.
		assertTrue(text.contains(from), text);
		Files.write(proxy.resolve("plugins/MZBungeeAntiBot/" + file), text.replace(from, to).getBytes(UTF_8));
	}

	/** Runs a statement with its values bound and returns the first column of its rows. */
	private static List<String> sql(String statement, Object... values) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/antibot", "antibot", "!password?");
				PreparedStatement ps = connection.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			// execute returns true only for a result set, so DROP and INSERT statements return an
			// empty list.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}
}
