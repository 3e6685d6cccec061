/*
 * Stand-in for the VeldaNo host's stream provision (the host is not served by any registry): a
 * provisioned variant with its group guid and level. The host holds the provision of each
 * provisioned stream by context path and stream name.
 */
package com.veldano.cluster.streams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Provision {

	private static final Map<String, Provision> provisions = new ConcurrentHashMap<>();

	private final String guid;

	private final int level;

	public Provision(String guid, int level) {
		this.guid = guid;
		this.level = level;
	}

	/**
	 * Holds the provision of the stream published as name in the scope at contextPath.
	 */
	public static void provision(String contextPath, String name, Provision provision) {
		provisions.put(key(contextPath, name), provision);
	}

	/**
	 * Returns the provision of the stream, or null when it is not provisioned.
	 */
	public static Provision getProvision(String contextPath, String name) {
		return provisions.get(key(contextPath, name));
	}

	private static String key(String contextPath, String name) {
		String path = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
		return path.endsWith("/") ? path + name : path + "/" + name;
	}

	public String getGuid() {
		return guid;
	}

	public int getLevel() {
		return level;
	}

}
