/*
 * Stand-in for the VeldaNo host's stream termination listener (the host is not served by any
 * registry).
 */
package com.veldano.override.api;

import com.veldano.override.IProStream;

public interface ProStreamTerminationEventListener {

	void streamStopped(IProStream stream);

}
