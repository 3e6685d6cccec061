/*
 * Lets a StreamSplitter ask its owner, in init, for the listener that receives its packets.
 */
package com.veldano.stream.transform.mpegts.encoder;

import org.red5.server.api.stream.IStreamListener;

public interface SplitterReceiver {
  public IStreamListener createOutput(String name);
}
