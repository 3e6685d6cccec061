/*
 * Moves stream packets from the writer's packet queue into packetPrivate on a dedicated thread.
 * Packets are taken in batches once the queue holds more than 2000 ms of packets, or all at once
 * after 2000 ms without a new packet. During such idle spells the worker also pushes an estimated
 * timestamp forward through write. It shares receivedPackets, lastPacketTime, the last timestamps,
 * stopped and packetQueue with ContainerWriterTS. The loop ends on interrupt or when stopped is
 * set, after which the queue is drained and deactivated.
 */
package com.veldano.stream.transform.mpegts.encoder;

import java.util.Queue;

import org.red5.server.api.stream.IStreamPacket;

class ContainerWriterWorker implements Runnable {
    final String streamName;

    final ContainerWriterTS writer;

    ContainerWriterWorker(ContainerWriterTS writer, String streamName) {
        this.writer = writer;
        this.streamName = streamName;
    }

    @Override
    public void run() {
        // Keeps the pool thread's name so it can be restored when the worker exits.
        String tn = Thread.currentThread().getName();
        Thread.currentThread().setName("transform-ts-" + streamName);
        ContainerWriterTS.log.info("worker started {}", Thread.currentThread().getName());
        Queue<IStreamPacket> queue = null;
        do {
            long now = System.currentTimeMillis();
            try {
                // The same idle test as below: packets have arrived before but none for more than
                // 2000 ms.
                if (writer.receivedPackets && (now - writer.lastPacketTime) > 2000) {
                    writer.handleIdle();
                }
                if (writer.packetQueue.getDuration() > 2000) {
                    // queue has 2s+ of packets
                    queue = writer.packetQueue.take();
                } else if (writer.receivedPackets && (now - writer.lastPacketTime) > 2000) {
                    // check for inactivity > 2s to grab remaining
                    queue = writer.packetQueue.takeAll();
                }

                // The queue variable outlives each iteration, but the poll loop empties it, so a
                // batch is never handled twice.
                if (queue == null || queue.isEmpty()) {
                    Thread.sleep(250);
                    if (writer.receivedPackets && ((now - writer.lastPacketTime) > 2000)) {
                        // in order to adjust our ts advancing, collect time diff since last pkt
                        long delta = ((now - writer.lastPacketTime) + (writer.lastVideoTimestamp > writer.lastAudioTimestamp ? writer.lastVideoTimestamp : writer.lastAudioTimestamp) - 200);
                        // Resetting lastPacketTime means the next estimate waits for another 2000
                        // ms of silence.
                        writer.lastPacketTime = now;
                        writer.estimatedTime = delta * 1000L;
                        ContainerWriterTS.log.debug("dry estimate{}", writer.estimatedTime / 1000L);
                        // Only one PID is advanced, and video takes precedence when both are
                        // present.
                        if (writer.hasVideo) {
                            // advance video ts
                            writer.write((short) ContainerWriterTS.VIDEO_PID, writer.estimatedTime / 1000000F);
                        } else if (writer.hasAudio) {
                            // advance audio ts
                            writer.write((short) ContainerWriterTS.AUDIO_PID, writer.estimatedTime / 1000000F);
                        }
                    }
                } else {
                    // pull packets off the queue
                    while (queue.size() > 0) {
                        writer.packetPrivate(queue.poll());
                    }
                }
            } catch (InterruptedException e) {
                // worker is finished
                break;
            } catch (Throwable e) {
                // Errors are logged, and the loop keeps running.
                if (ContainerWriterTS.log.isWarnEnabled()) {
                    ContainerWriterTS.log.warn("packetPrivate send error", e);
                }
            }
            // keep going until stopped
        } while (!writer.stopped);
        // Packets still queued after stop are flushed so the tail of the stream is written.
        try {
            // drain the queue
            queue = writer.packetQueue.takeAll();
            queue.stream().forEach(packet -> writer.packetPrivate(packet));
        } catch (Throwable e) {
            if (ContainerWriterTS.log.isWarnEnabled()) {
                ContainerWriterTS.log.warn("packetPrivate send error in drain", e);
            }
        } finally {
            // In finally so the queue is deactivated even if the drain throws.
            writer.packetQueue.deactivate();
        }
        Thread.currentThread().setName(tn);
        ContainerWriterTS.log.debug("Container writer worker for transform-ts-{} exiting", streamName);
    }
}
