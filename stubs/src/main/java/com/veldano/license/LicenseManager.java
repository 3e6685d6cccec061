/*
 * Stand-in for the VeldaNo host's licence manager (the host is not served by any registry). Its
 * licence server refuses every licence. It also holds the plugins that started, by name.
 */
package com.veldano.license;

import com.veldano.plugin.VeldaNoPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseManager {

	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

	private static final LicenseManager instance = new LicenseManager();

	private final Map<String, VeldaNoPlugin> plugins = new ConcurrentHashMap<>();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * Asks the licence server for the plugin's licence. The stand-in licence server refuses every
	 * licence, so this always returns null.
	 */
	public String requestLicense(String pluginName) {
		log.warn("Licence server refused the licence of {}", pluginName);
		return null;
	}

	public VeldaNoPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void register(VeldaNoPlugin plugin) {
		plugins.put(plugin.getName(), plugin);
	}

	public void unregister(VeldaNoPlugin plugin) {
		plugins.remove(plugin.getName(), plugin);
	}

}
