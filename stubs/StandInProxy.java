/*
 * A stand-in for the BungeeCord proxy, which no registry serves (only its API does). It is not the
 * proxy: it only hosts plug-ins the way the proxy does, so that they can be started and tried.
 *
 * It sets itself as the ProxyServer instance, loads the jars in FOLDER/plugins through the API's own
 * PluginManager (plugin.yml is read and the main class constructed by the API's PluginClassloader),
 * calls onLoad and onEnable, then reads lines from standard input:
 *   login NAME IP [UUID]   fires PreLoginEvent and, unless cancelled, LoginEvent (which nothing
 *                          here cancels); prints "joined NAME" or "refused NAME: <reason as plain text>"
 *   quit NAME              fires PlayerDisconnectEvent for that logged-in player; prints "left NAME"
 * At the end of input it calls each plug-in's onDisable and returns from main.
 *
 * Run from the project's root, after mvn package, with the jar in FOLDER/plugins:
 *   java -cp "$(cat target/classpath.txt)" stubs/StandInProxy.java FOLDER
 * The plug-in's classes must not be on this class path: the jar alone holds them.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {
	private final File folder;
	private final Logger logger = Logger.getLogger("StandInProxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final CommandSender console = (CommandSender) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(),
			new Class<?>[] {CommandSender.class}, (self, method, args) -> {
				if (method.getName().equals("sendMessage")) {
					Object message = args[0];
					System.out.println(message instanceof BaseComponent ? ((BaseComponent) message).toPlainText()
							: message instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) message) : message);
				}
				return null;
			});

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		ProxyServer.setInstance(proxy);
		PluginManager plugins = proxy.getPluginManager();
		plugins.detectPlugins(proxy.getPluginsFolder());
		plugins.loadPlugins();
		plugins.enablePlugins();

		Map<String, ProxiedPlayer> players = new HashMap<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("login") && words.length >= 3) {
				String name = words[1];
				InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(words[2]), 25565);
				UUID uuid = words.length > 3 ? UUID.fromString(words[3]) : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
				PendingConnection connection = connection(PendingConnection.class, name, address, uuid);
				PreLoginEvent preLogin = plugins.callEvent(new PreLoginEvent(connection, (result, error) -> {}));
				if (preLogin.isCancelled()) {
					System.out.println("refused " + name + ": " + BaseComponent.toPlainText(preLogin.getCancelReasonComponents()));
					continue;
				}
				plugins.callEvent(new LoginEvent(connection, (result, error) -> {}));
				players.put(name, connection(ProxiedPlayer.class, name, address, uuid));
				System.out.println("joined " + name);
			} else if (words[0].equals("quit") && words.length == 2 && players.containsKey(words[1])) {
				plugins.callEvent(new PlayerDisconnectEvent(players.remove(words[1])));
				System.out.println("left " + words[1]);
			} else if (!line.trim().isEmpty()) {
				System.out.println("not understood: " + line);
			}
		}
		for (Plugin plugin : plugins.getPlugins()) {
			plugin.onDisable();
		}
	}

	/**
	 * A connection or player that answers getName, getAddress, getUniqueId and toString; disconnect
	 * and everything else do nothing.
	 */
	private static <T> T connection(Class<T> type, String name, InetSocketAddress address, UUID uuid) {
		return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getAddress":
				return address;
			case "getUniqueId":
				return uuid;
			default:
				return null;
			}
		}));
	}

	private StandInProxy(File folder) {
		this.folder = folder;
	}

	@Override public File getPluginsFolder() { return new File(folder, "plugins"); }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public CommandSender getConsole() { return console; }
	@Override public Logger getLogger() { return logger; }

	// Nothing calls the members below.
	@Override public String getName() { return null; }
	@Override public String getVersion() { return null; }
	@Override public String getTranslation(String name, Object... args) { return null; }
	@Override public Collection<ProxiedPlayer> getPlayers() { return null; }
	@Override public ProxiedPlayer getPlayer(String name) { return null; }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	@Override public Map<String, ServerInfo> getServers() { return null; }
	@Override public ServerInfo getServerInfo(String name) { return null; }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	@Override public ReconnectHandler getReconnectHandler() { return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler) { }
	@Override public void stop() { }
	@Override public void stop(String reason) { }
	@Override public void registerChannel(String channel) { }
	@Override public void unregisterChannel(String channel) { }
	@Override public Collection<String> getChannels() { return null; }
	@Override public String getGameVersion() { return null; }
	@Override public int getProtocolVersion() { return 0; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	@Override public TaskScheduler getScheduler() { return null; }
	@Override public int getOnlineCount() { return 0; }
	@Override public void broadcast(String message) { }
	@Override public void broadcast(BaseComponent... message) { }
	@Override public void broadcast(BaseComponent message) { }
	@Override public Collection<String> getDisabledCommands() { return null; }
	@Override public ProxyConfig getConfig() { return null; }
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
	@Override public Title createTitle() { return null; }
}
