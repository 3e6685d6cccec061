/*
 * Stand-in for the VeldaNo host's side stream factory (the host is not served by any registry).
 */
package com.veldano.override.internal;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;

public interface SideStreamFactory {

	/**
	 * Makes the side stream of a stream that starts publishing.
	 */
	ISideStream create(IScope scope, String publishName, ProStream stream) throws Exception;

}
