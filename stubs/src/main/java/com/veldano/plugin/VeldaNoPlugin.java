/*
 * Stand-in for the VeldaNo host's plugin base class (the host is not served by any registry).
 * The host starts a plugin through doStart, which asks the licence manager for the plugin's
 * licence; the stand-in licence server refuses every licence, so doStartProPlugin is never
 * reached that way. Behind the licence, doStartProPlugin activates the plugin, runs its tasks on
 * its own executors and makes it findable through LicenseManager.getPlugin.
 */
package com.veldano.plugin;

import com.veldano.cluster.Cluster;
import com.veldano.license.LicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public abstract class VeldaNoPlugin extends Red5Plugin {

	private static final Logger log = LoggerFactory.getLogger(VeldaNoPlugin.class);

	private static final Cluster cluster = new Cluster();

	/**
	 * The licence granted to this plugin, null while none was.
	 */
	protected String valid;

	private final Map<String, IPluginService> services = new ConcurrentHashMap<>();

	private final Properties properties = new Properties();

	private ExecutorService executor;

	private ScheduledExecutorService scheduler;

	private ExecutorService queue;

	/**
	 * The host's start of a plugin: the plugin starts only with a licence.
	 */
	@Override
	public void doStart() throws Exception {
		super.doStart();
		valid = LicenseManager.getInstance().requestLicense(getName());
		if (valid == null) {
			log.error("Licence of {} was refused, the plugin is not started", getName());
			return;
		}
		doStartProPlugin(context instanceof FileSystemXmlApplicationContext ? (FileSystemXmlApplicationContext) context : null);
	}

	@Override
	public void doStop() throws Exception {
		doStopProPlugin();
		super.doStop();
	}

	/**
	 * Activates the plugin: its executors start, it becomes findable through the licence manager
	 * and its cluster is activated.
	 */
	public void doStartProPlugin(FileSystemXmlApplicationContext ctx) throws IOException {
		executor = Executors.newCachedThreadPool();
		scheduler = Executors.newScheduledThreadPool(1);
		queue = Executors.newSingleThreadExecutor();
		LicenseManager.getInstance().register(this);
		activateCluster();
	}

	public void doStopProPlugin() throws Exception {
		LicenseManager.getInstance().unregister(this);
		for (ExecutorService service : new ExecutorService[] { executor, scheduler, queue }) {
			if (service != null) {
				service.shutdownNow();
			}
		}
	}

	public void activateCluster() {
	}

	public static Cluster getCluster() {
		return cluster;
	}

	public Future<?> submitTask(Runnable task) {
		return executor.submit(task);
	}

	/**
	 * Runs the task after delay ms, then every rate ms.
	 */
	public Future<?> scheduleTask(Runnable task, long delay, long rate) {
		return scheduler.scheduleAtFixedRate(task, delay, rate, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the tasks one at a time, in the order they were submitted.
	 */
	public Future<?> submitQueuedTask(Runnable task) {
		return queue.submit(task);
	}

	/**
	 * Reads a main attribute of the manifest of the jar (or classes folder) holding this plugin.
	 */
	public String getManifestValue(String name) {
		try {
			URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
			String base = location.toString();
			URL url = new URL(base.endsWith(".jar") ? "jar:" + base + "!/META-INF/MANIFEST.MF" : base + "META-INF/MANIFEST.MF");
			try (InputStream in = url.openStream()) {
				return new Manifest(in).getMainAttributes().getValue(name);
			}
		} catch (Exception e) {
			log.debug("No manifest value {}", name, e);
			return null;
		}
	}

	public Set<IPluginService> getServices() {
		return new HashSet<>(services.values());
	}

	public IPluginService getService(String name) {
		return services.get(name);
	}

	protected void addService(String name, IPluginService service) {
		services.put(name, service);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

}
