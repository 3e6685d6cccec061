/*
 * Stand-in for the VeldaNo host's HLS consumer statistics interface (the host is not served by
 * any registry): the host's listeners of HLS consumer reports.
 */
package com.veldano.server.stream.mpegts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IConsumerStatistics {

	List<IConsumerStatistics> listeners = new CopyOnWriteArrayList<>();

	void receiveStats(String remoteAddress, String path, String name, long byteTotal, double duration);

}
