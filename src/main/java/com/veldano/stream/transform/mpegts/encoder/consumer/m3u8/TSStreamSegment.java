package com.veldano.stream.transform.mpegts.encoder.consumer.m3u8;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * TSStreamSegment represents a segment or slice of a complete media stream.
 * 
 */
public class TSStreamSegment implements Externalizable, Comparable<TSStreamSegment> {

    private static Logger logger = Red5LoggerFactory.getLogger(TSStreamSegment.class, "veldano");
    
    // the initial/base allocation size for the internal buffer
    private static int baseAllocationSize = 256 * 320;

    // The unique identifier of the segment
    private int id;

    /**
     * Guards the first append so its time becomes startTime. Without it startTime would stay 0,
     * since times are clamped to at least 0 and could never lower it.
     */
    private AtomicBoolean firstTime = new AtomicBoolean(true);

    // Start time of the sequence / slice in seconds
    private double startTime = 0;

    // End time of the sequence / slice in seconds
    private double endTime = 0;
    
    // the stream data for durable (post processors, remote storage)
    private byte[] data;
    
    // checks whether or not the segment is ready to be read
    private AtomicBoolean prepared = new AtomicBoolean(false);

    // the internal buffer holding the appended packets
    private transient IoBuffer buffer;
    
    // the path of the segment file
    private Path path;
    
    // flag for DISCONTINUITY tag
    private boolean discontinuity;

    /**
     * Externalizable needs a public no-arg constructor to recreate the segment on read.
     */
    public TSStreamSegment() {

    }

    /**
     * Widens startTime..endTime to cover time and returns their difference; e.g. times 10.0, 9.5,
     * 12.0 give 9.5 to 12.0 and return 2.5. The bounds are updated before the packet check, so a
     * rejected packet still widens them.
     */
    public double append(byte[] data, double time, int type) {
        if (time < 0) {
            logger.debug("packet time is less than zero. {}", time);
            time = 0;
        }
        if(firstTime.compareAndSet(true, false)){
            startTime = time;
            logger.debug("setting first time. {}", time);
        }    
        if(time < startTime) {
            logger.debug("packet time is less than startTime. {}  endTime {}  time {}  type {}", new Object[]{startTime, endTime, time, type});
            //just set to the new lower value
            startTime = time;
        }
        if(time > endTime){
            endTime = time;        
        }
        // create a new buffer
        if(buffer == null) {
            // Allocated on first append, so setBaseAllocationSize only affects segments that have
            // not yet received data; the default is 256 * 320 = 81920 bytes, expanding as needed.
            buffer = IoBuffer.allocate(baseAllocationSize).setAutoExpand(true);
        }
        if((data[0] & 0xff) != 0x47 || data.length != 188) {
            logger.error("Pes format error");
            return getDuration();
        }
        buffer.put(data);
        return endTime - startTime;
    }

    /**
     * Prepares buffer for reading
     * @throws OutOfMemoryError 
     */
    public void prepare() throws OutOfMemoryError {
        logger.debug("prepare ");
        // Runs once; data holds only what was appended before the first call.
        if(prepared.compareAndSet(false, true)) {
            if(buffer != null) {
                buffer.flip();
                logger.debug("byte size of segment {}", buffer.remaining());
                data = new byte[buffer.remaining()];
                buffer.get(data);          
                //clear the buffer
                buffer.clear();
                //kill off the current buffer
                buffer.free();
            } else {
                logger.warn("null buffer while preparing for reading");
            }
        }
    }

    /**
     * Read the next packet from the segment starting at the given position.
     *
     * @param packetBuffer packet buffer
     * @param pos position / offset of data
     * @return number of bytes remaining after the packet
     */
    public int read(byte[] packetBuffer, int pos) {
        // we read 188 byte packets from the data buffer
        if (data.length - pos < 188) {
            // Returns 0 both when fewer than 188 bytes remain, leaving packetBuffer untouched, and
            // after copying the final packet; e.g. with 376 bytes, pos 0 returns 188 and pos 188
            // returns 0.
            return 0;
        }
        for (int i = 0; i < 188; i++) {
            packetBuffer[i] = data[i + pos];
        }
        return data.length - (pos + 188);
    }
    
    /**
     * Return a byte array of the underlying buffer
     * 
     * @return the segment data
     */
    public byte[] readFully() {
        return data;
    }

    public double getDuration() {
        // endTime stays 0 until a packet with a positive time arrives, so a segment of only
        // zero-time packets reports 0.
        if(endTime == 0){
            return 0;
        }
        return endTime - startTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {            
        return id;
    }
    
    /**
     * Reflects data, so this is 0 before prepare and after clear.
     */
    public int getByteLength() {
        int length = 0;
        if (data != null) {
            length = data.length;
        }
        return length;
    }
    
    /**
     * Cleanup, release, clear...
     */
    public void clear() {
        logger.debug("clear.  refs");
        if (buffer != null) {
            buffer.clear();
            buffer.free();
            buffer = null;
        }
        // Id, times and path survive clear, so a listed segment keeps its metadata after its bytes
        // are released.
        data = null;
    }

    @Override
    public void finalize() {
        // Releases the buffer when clear was never called.
        if (buffer != null) {
            buffer.clear();
            buffer.free();
            buffer = null;
        }
    }
    
    /**
     * Sets a new base allocation size to use for new TSStreamSegments
     * @param baseAllocationSize
     */
    public static void setBaseAllocationSize(int baseAllocationSize) {
        // Static and shared by all segments; applies only to buffers allocated after the call.
        TSStreamSegment.baseAllocationSize = baseAllocationSize;
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(TSStreamSegment other) {
        // Orders by id only; segments with equal ids compare as equal whatever their times.
        if (id > other.getId()) {
            return 1;
        } else if (id < other.getId()) {
            return -1;
        }
        return 0;
    }
 
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Field order must match readExternal: id, startTime, endTime, length, bytes. Path,
        // discontinuity and the prepared flag are not written.
        out.writeInt(id);
        out.writeDouble(startTime);
        out.writeDouble(endTime);
        out.writeInt(data.length);
        if(data.length > 0){
            out.write(data);
        }        
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        startTime = in.readDouble();
        endTime = in.readDouble();
        int len = in.readInt();
        // With a length of 0 no bytes follow and data is left as it was.
        if(len > 0) {
            data = new byte[len];
            in.readFully(data);
        }
    }

    @Override
    public String toString() {
        return "TSStreamSegment [id=" + id + ", startTime=" + startTime + ", endTime=" + endTime + "]";
    }
    
    public void setPath(Path path) {
		this.path = path;
	}     
    
    public Path getPath() {
		return path;
	}

	public void setDiscontinuity(boolean discontinuity) {
	    // The flag can be set here but never cleared; false is ignored.
	    if(discontinuity) {
	        this.discontinuity = discontinuity;
	    }
    }

    public boolean isDiscontinuity() {
        return discontinuity;
    }

}
