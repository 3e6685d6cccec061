/*
 * Attaches an MPEG-TS segmenting pipeline to a live broadcast stream. run() submits an AttachTask
 * with a two-count latch and waits up to 20 seconds. It then builds a SegmentationEngine and a
 * ContainerWriterTS from the configured item count, length and threshold, registers for pipe
 * events, and adds the writer as a stream listener. Later pipe events drive the rest: a provider
 * connect attaches when no client stream is held yet, and a provider disconnect drops the map
 * entry and stops the writer and engine. Item settings must be set before run(), since only run()
 * reads them.
 */
package com.veldano.stream.transform.mpegts;

import com.veldano.override.ProStream;
import com.veldano.stream.transform.mpegts.encoder.ContainerWriterTS;
import com.veldano.stream.transform.mpegts.encoder.consumer.SegmentationEngine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.red5.codec.IStreamCodecInfo;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.PipeConnectionEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastPipeListener implements Runnable, IPipeConnectionListener {

    static Logger log = LoggerFactory.getLogger(BroadcastPipeListener.class);

    String streamName;

    IScope scope;

    private ContainerWriterTS containerWriter;

    private SegmentationEngine segmentationEngine;

    private int itemCount;

    private int itemLength;

    private double itemThreshold;

    // whether we want to record, or just deliver as live
    private boolean recording;

    // broadcast stream reference
    ProStream clientStream;

    IBroadcastScope broadcastScope;

    /**
     * Lookup key in the plugin's stream map; for context path "/app" and stream "cam1" it is
     * "/app/cam1".
     */
    private final String key;

    private boolean forceRecording;

    /**
     * The key is computed once here, so later changes to streamName do not move the map entry.
     */
    public BroadcastPipeListener(IScope scope, String streamName, boolean recording) {
        this.streamName = streamName;
        this.scope = scope;
        this.recording = recording;
        this.key = String.format("%s/%s", scope.getContextPath(), streamName);
    }

    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName("pipe-listener@" + streamName);

        // run() proceeds only if the latch reaches zero within 20 seconds, so whatever holds it
        // through AttachTask must count down twice.
        CountDownLatch latch = new CountDownLatch(2);
        Future<?> future = null;
        try {
            // ACQUIRE HLS STREAM
            future = MPEGTransformPlugin.submit(new AttachTask(this, latch));
            // WAIT UP TO 20 SECONDS FOR STREAM
            if (latch.await(20, TimeUnit.SECONDS)) {

                // Reaching zero is not enough: both package-visible fields must also have been
                // filled in before the writer is built.
                if (broadcastScope != null && clientStream != null) {
                    IStreamCodecInfo codec = clientStream.getCodecInfo();

                    log.debug("Found IStreamCodecInfo {}  {} ", codec.hasAudio(), codec.hasVideo());

                    // The engine and writer read itemCount, itemLength and itemThreshold only
                    // here, so setting them after this point has no effect.
                    segmentationEngine = new SegmentationEngine(scope.getContextPath(), streamName, itemCount,
                            itemLength, recording);
                    containerWriter = new ContainerWriterTS(segmentationEngine, itemLength, itemThreshold,
                            clientStream.getPublishedName());

                    // Recording is enabled when the publishing connection carries record.type
                    // equal to "record", or when forceRecording is set; nothing here switches it
                    // back off.
                    boolean clientRecord = false;
                    IConnection conn = clientStream.getConnection();
                    if (conn.hasAttribute("record.type") && "record".equals(conn.getAttribute("record.type")))  {
                        log.debug("Client connection has record flag set");
                        clientRecord = true;
                    }
                    if (forceRecording || clientRecord) {
                        // Enabled "recording"
                        log.debug("Recording enabled for {}", streamName);
                        segmentationEngine.setRecording(true);
                    }

                    // Add listener for additional broadcast stream events
                    log.debug("Adding pipe listener");
                    // Registered before attaching, so a provider disconnect that follows can reach
                    // detach() through onPipeConnectionEvent.
                    broadcastScope.addPipeConnectionListener(this);

                    // ATTACH PIPE TO STREAM
                    attach();

                    // Give the muxer time to sort its codecs
                    long limit = System.currentTimeMillis() + 10000;
                    // Polls every 100 ms; an audio-only stream never sets both flags, so it waits
                    // the full 10 seconds and is then activated anyway.
                    while (limit > System.currentTimeMillis()) {
                        // just wait up to 10 seconds until both audio and video has been detected
                        Thread.sleep(100L);
                        if (containerWriter.getMuxer().isHasAud() && containerWriter.getMuxer().isHasVid()) {
                            break;
                        }
                    }
                    log.warn("activating hls container a-{}  v-{}", containerWriter.getMuxer().isHasAud(), containerWriter.getMuxer().isHasVid());

                    // activate the container writer
                    containerWriter.activate();

                } else {
                    log.info("HLS stream attachment timed out, latch count: {}", latch.getCount());
                }

            } else {
                log.info("HLS stream attachment failed, latch count: {}", latch.getCount());
            }
        } catch (Exception ex) {
            log.warn("Latch exception for {}", streamName, ex);

            if (future != null) {
                future.cancel(true);
            }
        }

        Thread.currentThread().setName(oldName);
    }

    /**
     * Adds the writer as a stream listener and stores this listener under the key, replacing any
     * entry already held for the same stream.
     */
    private void attach() {
        log.debug("Attaching to {}", streamName);
        clientStream.addStreamListener(containerWriter);
        MPEGTransformPlugin.replaceStream(key, this);
    }

    /**
     * Stream and scope are null-checked, but the writer and engine are not, so this needs run() to
     * have built them first.
     */
    public void detach() {
        log.debug("Detaching from {}", streamName);
        if (clientStream != null) {
            clientStream.removeStreamListener(containerWriter);
        }
        if (broadcastScope != null) {
            broadcastScope.removePipeConnectionListener(this);
        }
        containerWriter.stop();

        // terminate final segment
        segmentationEngine.stop();
    }

    @Override
    public void onPipeConnectionEvent(PipeConnectionEvent event) {
        log.trace("onPipeConnectionEvent {}", event.getType());
        switch (event.getType()) {
            // On a provider connect, this only attaches when a scope is known and no client stream
            // is held yet, which avoids adding the writer twice.
            case PROVIDER_CONNECT_PULL:
            case PROVIDER_CONNECT_PUSH:
                if (broadcastScope != null) {
                    if (clientStream == null) {
                        // A "record" key in the event parameters, or forceRecording, turns
                        // recording on before the stream is taken from the scope.
                        if (forceRecording || event.getParamMap() != null && event.getParamMap().containsKey("record")) {
                            // Enabled "recording"
                            log.debug("Recording enabled for {}", streamName);
                            segmentationEngine.setRecording(true);
                        }
                        clientStream = (ProStream) broadcastScope.getClientBroadcastStream();
                        // attach stream listener
                        attach();
                    }
                }
                break;
            // The map entry is removed before detaching, so this listener is no longer found under
            // its key while it shuts down.
            case PROVIDER_DISCONNECT:
                // Assume the stream has ended and will no longer be published.
                log.debug("Stream: {} ended, removing transform", streamName);
                // Remove from the MPEGTransformPlugin map.
                MPEGTransformPlugin.removeStream(key);
                // Detach from the broadcaster and terminate the final segment
                detach();
                break;
            // Consumer connect and disconnect events are received but ignored.
            case CONSUMER_CONNECT_PULL:
                break;
            case CONSUMER_CONNECT_PUSH:
                break;
            case CONSUMER_DISCONNECT:
                break;
            default:
        }
    }

    /**
     * Replaces the writer that attach and detach use; a later run() overwrites it with the one it
     * builds.
     */
    public void setCwriter(ContainerWriterTS cw) {
        this.containerWriter = cw;
    }

    public SegmentationEngine getEngine() {
        return segmentationEngine;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getItemLength() {
        return itemLength;
    }

    public void setItemLength(int itemLength) {
        this.itemLength = itemLength;
    }

    public double getItemThreshold() {
        return itemThreshold;
    }

    public void setItemThreshold(double itemThreshold) {
        this.itemThreshold = itemThreshold;
    }

    /**
     * Read both in run() and on each provider connect event.
     */
    public void setForceRecording(boolean forceRecording) {
        this.forceRecording = forceRecording;
    }

}
