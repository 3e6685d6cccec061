/*
 * Stand-in for the VeldaNo server itself (the host is not served by any registry; a whole server
 * is not rebuilt): a Red5 Server with a global scope "default" and application scopes whose
 * handler is a MultiThreadedApplicationAdapter, each with an application context that holds it as
 * "web.handler" and finds resources under webapps/<app>/. It loads a plugin jar as the host does,
 * by the manifest's Red5-Plugin-Main-Class, and starts it with doStart.
 */
package com.veldano.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import org.red5.server.Context;
import org.red5.server.CoreHandler;
import org.red5.server.Server;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.plugin.IRed5Plugin;
import org.red5.server.api.scheduling.ISchedulingService;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.scheduling.JDKSchedulingService;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.WebScope;
import org.red5.server.stream.ConsumerService;
import org.red5.server.stream.IConsumerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class VeldaNoHost {

	private static final Logger log = LoggerFactory.getLogger(VeldaNoHost.class);

	private final Server server = new Server();

	private final GlobalScope global = new GlobalScope();

	private final GenericApplicationContext core = new GenericApplicationContext();

	public VeldaNoHost() throws Exception {
		// the applications' contexts have the core context as parent
		System.setProperty("red5.deployment.type", "host");
		JDKSchedulingService scheduler = new JDKSchedulingService();
		scheduler.afterPropertiesSet();
		core.getBeanFactory().registerSingleton(ISchedulingService.BEAN_NAME, scheduler);
		core.getBeanFactory().registerSingleton(IConsumerService.KEY, new ConsumerService());
		core.refresh();
		server.setApplicationContext(core);
		server.afterPropertiesSet();
		global.setName("default");
		global.setServer(server);
		global.setHandler(new CoreHandler());
		// refreshed, as Red5's recording takes the scheduling service from it
		GenericApplicationContext globalContext = new GenericApplicationContext(core);
		globalContext.refresh();
		global.setContext(new Context(globalContext, "/"));
		global.setPersistenceClass("org.red5.server.persistence.RamPersistence");
		global.register();
	}

	/**
	 * Creates and starts the application scope at /name.
	 */
	public WebScope addApplication(String name) throws Exception {
		final String root = String.format("webapps/%s/", name);
		GenericApplicationContext appContext = new GenericApplicationContext(core);
		appContext.setResourceLoader(new DefaultResourceLoader() {
			@Override
			protected Resource getResourceByPath(String path) {
				return new FileSystemResource(root + path) {
					@Override
					public URI getURI() throws IOException {
						// as a servlet context resource: a missing file has no URI
						if (!exists()) {
							throw new FileNotFoundException(getDescription());
						}
						return super.getURI();
					}
				};
			}
		});
		MultiThreadedApplicationAdapter handler = new MultiThreadedApplicationAdapter();
		appContext.getBeanFactory().registerSingleton("web.handler", handler);
		appContext.refresh();
		WebScope scope = new WebScope();
		scope.setServer(server);
		scope.setGlobalScope(global);
		scope.setContextPath("/" + name);
		// no context path, as Red5's "web.context": "streams/x" resolves under webapps/<app>/
		scope.setContext(new Context(appContext, ""));
		scope.setHandler(handler);
		scope.register();
		return scope;
	}

	public Server getServer() {
		return server;
	}

	public GlobalScope getGlobalScope() {
		return global;
	}

	/**
	 * Loads the plugin named by the jar's Red5-Plugin-Main-Class, registers it and starts it.
	 */
	public IRed5Plugin startPlugin(File jar) throws Exception {
		String mainClass;
		try (JarFile file = new JarFile(jar)) {
			mainClass = file.getManifest().getMainAttributes().getValue("Red5-Plugin-Main-Class");
		}
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		IRed5Plugin plugin = (IRed5Plugin) Class.forName(mainClass, true, loader).getDeclaredConstructor().newInstance();
		plugin.setServer(server);
		PluginRegistry.register(plugin);
		log.info("Starting plugin {} from {}", plugin.getName(), jar);
		plugin.doStart();
		return plugin;
	}

	/**
	 * Starts a host with the application "live" and the plugin jar given as argument.
	 */
	public static void main(String[] args) throws Exception {
		VeldaNoHost host = new VeldaNoHost();
		host.addApplication("live");
		host.startPlugin(new File(args[0]));
		System.exit(0);
	}

}
