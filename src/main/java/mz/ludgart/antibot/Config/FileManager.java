package mz.ludgart.antibot.Config;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plugin's YAML files in plugins/MZBungeeAntiBot. Each is loaded once, when the enum is first
 * used, and the folder and file are created if missing. The folder comes from the proxy rather than
 * Main.PLUGIN, because Main reads MAIN while it is constructed, before onLoad sets PLUGIN.
 */
public enum FileManager {
	MAIN("config.yml"),
	MYSQL("mysql.yml");

	private final File file;
	private Configuration config;

	FileManager(String name) {
		File folder = new File(ProxyServer.getInstance().getPluginsFolder(), "MZBungeeAntiBot");
		file = new File(folder, name);
		try {
			folder.mkdirs();
			file.createNewFile();
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Configuration getConfig() {
		return config;
	}

	/**
	 * Sets the value and saves the whole file.
	 */
	public void set(String path, Object value) {
		config.set(path, value);
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
