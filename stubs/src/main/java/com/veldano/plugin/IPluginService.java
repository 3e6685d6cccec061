/*
 * Stand-in for the VeldaNo host's plugin service interface (the host is not served by any
 * registry).
 */
package com.veldano.plugin;

import java.util.List;

import org.springframework.core.io.Resource;

public interface IPluginService {

	/**
	 * Runs the service on the given parameters, true on success.
	 */
	boolean handleRequest(Object[] params);

	/**
	 * Lists the resources the service finds for the given parameters.
	 */
	List<Resource> handleResourceRequest(Object[] params);

}
