/*
 * Stand-in for the VeldaNo host's published stream interface (the host is not served by any
 * registry).
 */
package com.veldano.override;

import org.red5.server.api.stream.IClientBroadcastStream;

public interface IProStream extends IClientBroadcastStream {

}
