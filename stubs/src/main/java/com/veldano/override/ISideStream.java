/*
 * Stand-in for the VeldaNo host's side stream interface (the host is not served by any registry):
 * a stream made from a published ProStream, which receives its packets.
 */
package com.veldano.override;

import org.red5.server.api.stream.IStreamListener;

public interface ISideStream extends IStreamListener {

	/**
	 * Attaches the side stream to its published stream, true when it was attached.
	 */
	boolean onAttach(ProStream proStream);

	/**
	 * The published stream stopped: the side stream ends.
	 */
	void onRemove();

	/**
	 * The published stream started recording to path.
	 */
	void onRecord(String path, boolean recording);

}
