/*
 * Stand-in for the VeldaNo host's cluster (the host's cluster is not rebuilt): it records the
 * stream demand it is asked for.
 */
package com.veldano.cluster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cluster {

	private static final Logger log = LoggerFactory.getLogger(Cluster.class);

	private final List<String> demands = new CopyOnWriteArrayList<>();

	/**
	 * Records demand for the stream, as "<context path>/<name>".
	 */
	public void startStreamDemand(IScope scope, String name) {
		String demand = String.format("%s/%s", scope.getContextPath(), name);
		log.info("Stream demand {}", demand);
		demands.add(demand);
	}

	public List<String> getDemands() {
		return demands;
	}

}
