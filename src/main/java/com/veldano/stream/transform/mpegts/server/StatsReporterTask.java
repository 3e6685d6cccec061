/*
 * Consumer reports wait in one static lock-free queue shared by every stream, and they reach the
 * listeners only on the thread that calls DoFlush. Callers of DoStatsReporterTask therefore never
 * run listener code. Each report passes all its fields except type to every registered listener;
 * type appears only in the debug log.
 */
package com.veldano.stream.transform.mpegts.server;

import com.veldano.server.stream.mpegts.IConsumerStatistics;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * One report of an HLS consumer that went away. DoStatsReporterTask queues the report and
 * DoFlush hands every queued report to the IConsumerStatistics listeners.
 */
public class StatsReporterTask implements Runnable {

	private static Logger log = Red5LoggerFactory.getLogger(StatsReporterTask.class, "veldano");

	private static ConcurrentLinkedQueue<StatsReporterTask> reports = new ConcurrentLinkedQueue<>();

	final String remoteAddress;

	final String path;

	final String streamName;

	final long totalBytes;

	final int type;

	final double seconds;

	StatsReporterTask(String remoteAddress, String path, String streamName, long totalBytes, int type, double seconds) {
		this.remoteAddress = remoteAddress;
		this.path = path;
		this.streamName = streamName;
		this.totalBytes = totalBytes;
		this.type = type;
		this.seconds = seconds;
	}

	public static void DoStatsReporterTask(String remoteAddress, String path, String streamName, long totalBytes, int type, double seconds) {
		reports.add(new StatsReporterTask(remoteAddress, path, streamName, totalBytes, type, seconds));
	}

	/**
	 * Reports every queued consumer, in the order they were queued.
	 */
	public static void DoFlush() {
		StatsReporterTask report;
		// poll removes a report before it runs, so each report reaches the listeners at most once,
		// even when two threads flush together. Reports queued while this loop is running are
		// taken by the same loop.
		while ((report = reports.poll()) != null) {
			report.run();
		}
	}

	@Override
	public void run() {
		log.debug("Reporting {} {}{} type {}", remoteAddress, path, streamName, type);
		for (IConsumerStatistics listener : IConsumerStatistics.listeners) {
			// A listener that throws is logged and skipped, so the rest still get this report and
			// the flush goes on.
			try {
				listener.receiveStats(remoteAddress, path, streamName, totalBytes, seconds);
			} catch (Exception e) {
				log.warn("Exception reporting stats to {}", listener, e);
			}
		}
	}

}
