/*
 * Maintains a live HLS media playlist over MPEG-TS segments, and keeps a static, time-evicted
 * cache of parsed on-disk playlists for on-demand lookups. Packet bytes enter through appendPacket
 * into the current segment. newSegment only raises a rollover request, and createSegment carries
 * it out at once when no segment exists, or on the next appendPacket called with create set. A
 * rollover finalizes the segment, can write it to disk, adds it to a sliding window, rebuilds the
 * playlist text and notifies the listeners. init, newSegment or getCurrentSegment must create the
 * first segment, because appendPacket drops data while currentSegment is null.
 */
package com.veldano.stream.transform.mpegts.encoder.consumer.m3u8;

import com.veldano.override.ProStream;
import com.veldano.stream.transform.mpegts.MPEGTransformPlugin;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class TSPlaylist {

    static Logger logger = Red5LoggerFactory.getLogger(TSPlaylist.class, "veldano");

	/**
	 * Parsed playlists keyed by their trimmed file path; flushPlaylistCache evicts entries by
	 * their lastAccessTime.
	 */
	private static ConcurrentHashMap<String, VoDTSPlaylist> playlistCache = new ConcurrentHashMap<String, VoDTSPlaylist>();

	/**
	 * Sliding window of finished segments that makePlaylist lists; createSegment trims it to
	 * numberOfItems.
	 */
	ConcurrentLinkedQueue<TSStreamSegment> segments = new ConcurrentLinkedQueue<TSStreamSegment>();
	
	/**
	 * Finished segments by id for getSegment; createSegment evicts the smallest id once the map
	 * holds more than twice numberOfItems.
	 */
	LinkedHashMap<Integer, TSStreamSegment> segmentMap = new LinkedHashMap<Integer, TSStreamSegment>();
	
	/**
	 * Segments whose files were written; unless recording, the oldest file is deleted once more
	 * than twice numberOfItems are queued.
	 */
	ConcurrentLinkedQueue<TSStreamSegment> diskSegments = new ConcurrentLinkedQueue<TSStreamSegment>();
	
	/**
	 * Segment receiving packets; it is replaced with a fresh segment right after each rollover.
	 */
	AtomicReference<TSStreamSegment> currentSegment = new AtomicReference<TSStreamSegment>();
	
	/**
	 * Running counter whose low 32 bits become segment ids, so index 4294967296 yields id 0.
	 */
	private long index;
	
	/**
	 * Window size, default 0; with 0 each finished segment is dropped from the window as soon as
	 * it is added, leaving no entries.
	 */
	private int numberOfItems;
	
	private int segmentLength = 10;

    private String baseDirectoryPath = "webapps";
	
    String name = "streamName";

    /**
     * Latest playlist text, replaced after every rollover and by init.
     */
    private AtomicReference<String> playlist = new AtomicReference<String>();

    /**
     * Serializes segment rollover in createSegment, including listener notification.
     */
    Object lock = new Object();

    private int mediaSequence;
    
    /**
     * Set by newSegment as a pending rollover request, cleared when createSegment claims it.
     */
    private AtomicBoolean creatingSegment = new AtomicBoolean(false);
    
    private boolean diskWrites = true;
    
    private boolean recording;
    
    private String appPath = "";

    private String roomPath = "";

    private String directoryPath;

    private String webPath;
    
    private ProStream proStream;
    
    private int videoBitrate;
    
    private List<INewSegmentListener> listeners = new ArrayList<>();
    
    public static class VoDTSPlaylist {
    	
    	/**
    	 * Refreshed by each getPlayList hit and read by flushPlaylistCache.
    	 */
    	long lastAccessTime = System.currentTimeMillis();
    	
    	public double totalDuration;
    	public double targetDuration;
    	public String path;
    	
    	public CopyOnWriteArrayList<VoDTSPlaylistEntry> entries = new CopyOnWriteArrayList<VoDTSPlaylistEntry>();
    
    }
    
    public static class VoDTSPlaylistEntry {
    	
    	/**
    	 * Sequence number: the playlist's MEDIA-SEQUENCE value plus the entry's position, counting
    	 * from 1.
    	 */
    	public int id;
    	public String path;
    	public double duration;
    
    }

    /**
     * Removes playlists not requested for more than 60 seconds (60000 ms), using the iterator's
     * remove on the concurrent map.
     */
    public static void flushPlaylistCache() {
    	Iterator<Entry<String, VoDTSPlaylist>> it = playlistCache.entrySet().iterator();
    	long t = System.currentTimeMillis();
    	while (it.hasNext()) {
    		if (t - it.next().getValue().lastAccessTime > 1000 * 60) {
    			it.remove();
    		}
    	} 
    }
    
    public static void loadPlayList(String playlistPath) {
		TSPlaylist.getPlayList(playlistPath);
    }
    
    
    /**
     * Scans every cached playlist whose path contains the given text and takes the duration of its
     * entry with that id; returns 0 when nothing matches, and a later matching playlist replaces
     * an earlier result.
     */
    public static double findDuration(String path, int segment) {
    	
		double d = 0;
		
    	for (Entry<String, VoDTSPlaylist> pentry : playlistCache.entrySet()) {
    		
    		VoDTSPlaylist list = pentry.getValue();
    		if (list.path.contains(path)) {
    			for (VoDTSPlaylistEntry entry : list.entries) {
    				if (entry.id == segment) {
    					d = entry.duration;
    					break;
    				}
    			}
    		}
    		
    	}
    	return d;
    }
    
    public static VoDTSPlaylist getPlayList(String playlistPath) {
    	
    	// The trimmed path is the cache key, so paths differing only in surrounding whitespace
    	// share one entry.
    	playlistPath = playlistPath.trim();
    	
    	if (playlistCache.containsKey(playlistPath)) { 	
    		// A hit refreshes the access time and hands back the shared cached instance.
    		playlistCache.get(playlistPath).lastAccessTime = System.currentTimeMillis();
    		return playlistCache.get(playlistPath);
    	} else {
    		VoDTSPlaylist list = TSPlaylist.parsePlaylist(playlistPath);
    		
    		if (list != null) {
    			playlistCache.put(playlistPath, list);
    		}
    		list.lastAccessTime = System.currentTimeMillis();
    		return list ;
    	}

    }
	
    /**
     * Reads the file line by line. An EXTINF line sets the duration d and marks the next line as
     * that segment's URI. MEDIA-SEQUENCE resets the id counter, and TARGETDURATION also writes d.
     * Any read or number error is logged, and the entries parsed so far are returned.
     */
    private static VoDTSPlaylist parsePlaylist(String path) {
    	
    	VoDTSPlaylist playlist = new VoDTSPlaylist();
    	playlist.path = path;
    	double totalDuration = 0;
    	
		boolean segLine = false;
		int id = 0;
		double d = 0;
		
    	try {
    		List<String> lines = Files.readAllLines(Paths.get(path));
    		for (String line : lines) {
    			
    			// Runs before the tag checks, so the line after an EXTINF becomes an entry
    			// carrying the duration parsed from that EXTINF.
    			if (segLine) {
    				VoDTSPlaylistEntry entry = new VoDTSPlaylistEntry();
    				// With MEDIA-SEQUENCE:5, the first entry gets id 6 and the next gets id 7.
    				id++;
    				segLine = false;
    				totalDuration += d;
    				
    				logger.trace("{} {}  {} ", id, d, line);
    				entry.id = id;
    				entry.duration = d;
    				entry.path = line;
    				
    				playlist.entries.add(entry);
    			}
    			
    			if (line.toUpperCase().contains("TARGETDURATION") && line.contains(":")) {
    				String[] s = line.trim().split(":");
    				
    				if (s[1].trim().length() > 0) {
    					if (s[1].contains(".")) {
    						d = Double.valueOf(s[1]);
    					} else {
    						d = Integer.valueOf(s[1]);	
    					}
    				}
    				
    			} else if (line.toUpperCase().contains("EXTINF") && line.contains(":")) {
    				segLine = true;
    				String[] s = line.trim().split(":");
    				if (s[1].trim().length() > 0) {
    					// "#EXTINF:9.97,title" splits on ':' into "9.97,title", and then on ',' to
    					// "9.97".
    					String[] x = s[1].split(",");
    					if (x[0].contains(".")) {
    						d = Double.valueOf(x[0]);
    					}else {
    						d = Integer.valueOf(x[0]);
    					}
    				}
    				
    			} else if (line.toUpperCase().contains("MEDIA-SEQUENCE") && line.contains(":")) {
    				String[] s = line.trim().split(":");
    				if (s[1].trim().length() > 0) {
    					id = Integer.valueOf(s[1]);
    				}
    				// targetDuration takes whatever d holds when MEDIA-SEQUENCE is read:
    				// TARGETDURATION:10 followed by MEDIA-SEQUENCE gives 10, while a
    				// MEDIA-SEQUENCE line before any duration tag gives 0.
    				playlist.targetDuration = d;
    				logger.trace("target d {} {} ", d, id);
    			}
    		}   				
    	
    		// Skipped when an exception escapes the loop, so totalDuration then stays 0.
    		playlist.totalDuration = totalDuration;
		} catch (Exception e) {
			logger.warn("", e);
		}
    	
    	return playlist;
    	
    }
    

    public TSPlaylist(String relativePath, String streamName, boolean disk) {
    	logger.info("Setting up hls for {} in {} using: {}", new Object[]{streamName, relativePath, disk ? "disk" : "memory"});
    	// The web path is the stream name plus ".m3u8", with no directory part.
    	webPath = streamName.concat(".m3u8");
    	logger.info("Relative Web Path {}", webPath);
    	this.name = streamName;
    	this.diskWrites = disk;
    	parsePaths(relativePath);
    }
    
    public void addSegmentationEventListener(INewSegmentListener listener) {
    	// Duplicate registrations are ignored, compared by equals.
    	if (!listeners.contains(listener)) {
    		listeners.add(listener);
    	}
    }

    /**
     * Splits the path into its first segment (the app) and the rest (the room). For "/live/room1":
     * the slash is stripped with off=1, appPath becomes "live", off becomes 5, and roomPath
     * becomes "/room1" with its leading slash. "/live" leaves roomPath empty.
     */
    private void parsePaths(String appStr) {

        appPath = appStr;

        int off = 0;
        if (appPath.indexOf("/") == 0) {
            appPath = appPath.substring(1);
            off++;
        }
        int tmp = appPath.indexOf("/");
        if (tmp > -1) {
            appPath = appPath.substring(0, tmp);
        }

        off += appPath.length();

        roomPath = "";
        if (appStr.length() > appPath.length() + 2) {
            roomPath = appStr.substring(off);
        }

        logger.debug("appPath {}  roomPath {}", appPath, roomPath);

    }

    private void cleanUpFiles() {

        // The streams directory without its trailing slash, plus "/vod/" and the stream name, for
        // example "webapps/live/streams/vod/streamName".
        String dest = getStreamsDirectory();
        if (dest.endsWith("/")) {
            dest = dest.substring(0, dest.length() - 1);
        }

        dest = String.format("%s/vod/%s", dest, name);


        logger.debug("Deleting vod files in {}", dest);

        Path p = Paths.get(dest);
        
        try {
            if (p != null && p.toFile().exists()) {
                Files.walkFileTree(p, new FileDeleteVisitor(this));
            } else {
                logger.info("nothing to pre-clean for hls writing");
            }
        } catch (IOException e1) {
            logger.warn("Exception nuking directory", e1);
        }

        /*
         * delete recorded segments
         * */
        try {
            // Replacing the substring changes the path only when dest contains "/hls/vod/"
            // followed by the name; otherwise the same directory is walked again with the segment
            // visitor.
            p = Paths.get(dest.replace("/hls/vod/" + name, "/streams/"));
            logger.debug("Deleting segments {}", p);
            if (p != null && p.toFile().exists()) {
                logger.debug("It does exist {}", p);
                Files.walkFileTree(p, new TsSegmentCleanupVisitor(this));
            }
        } catch (IOException e1) {
            logger.warn("Exception nuking directory", e1);
        }

    }

    public String getDirectoryPath() {
        if (logger.isDebugEnabled()) {
            logger.debug("getDirectoryPath: {}", directoryPath);
        }
        
        // Computed once and cached, so later changes to baseDirectoryPath or recording have no
        // effect on it. Directories are created only on that first call, when disk writes or
        // recording are on.
        if (directoryPath == null) {
            directoryPath = getStreamsDirectory();

            if (diskWrites || recording) {
                Path dir;
                try {
                    dir = Files.createDirectories(Paths.get(directoryPath));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Directory path created: {}", dir.toAbsolutePath());
                    }
                } catch (IOException e) {
                    logger.warn("Exception creating directory: {}", directoryPath, e);
                }
            }
        }

        return directoryPath;
    }

    /**
     * "/live/room1" gives "webapps/live/streams//room1/", since roomPath keeps its leading slash;
     * without a room it gives "webapps/live/streams/".
     */
    private String getStreamsDirectory() {
        if (roomPath.length() > 0) {
            return String.format("%s/%s/streams/%s/", baseDirectoryPath, appPath, roomPath);
        } else {
            return String.format("%s/%s/streams/", baseDirectoryPath, appPath);
        }
    }

    public String getFullPath() {
        if (roomPath.length() > 0) {
            // For "/live/room1" this gives "/live/room1/streamName", relying on the slash at the
            // start of roomPath.
            return String.format("/%s%s/%s", appPath, roomPath, name);
        } else {
            return String.format("/%s/%s", appPath, name);
        }
    }


    public String getAppPath() {
        return appPath;
    }

    public String getRoomPath() {
        return roomPath;
    }

    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        logger.debug("Writing VOD to disk? {}", recording);
        this.recording = recording;
        // Turning recording on creates the directory before cleanUpFiles walks it.
        if (recording) {
            /* assure dir exists */
            this.getDirectoryPath();
            cleanUpFiles();
        }
    }

    public String getPlaylist() {
        return playlist.get();
    }

    /**
     * Creates the first segment and an initial, entry-less playlist so getPlaylist has text before
     * any rollover.
     */
    public void init() {
        newSegment(false);
        playlist.set(makePlaylist(false));
    }

    public String makePlaylist(boolean eos) {

        // MEDIA-SEQUENCE is the id of the oldest segment in the window; with an empty window the
        // previous value stays.
        TSStreamSegment seg = segments.peek();
        if (seg != null) {
            mediaSequence = seg.getId();
        }

        StringBuilder sb = new StringBuilder("#EXTM3U\r\n");
        sb.append("#EXT-X-TARGETDURATION:");
        sb.append(segmentLength);
        sb.append("\r\n");

        sb.append("#EXT-X-VERSION:3\r\n");

        sb.append("#EXT-X-MEDIA-SEQUENCE:");
        sb.append(mediaSequence);
        sb.append("\r\n");

        boolean discontinuity = false;
        boolean discontEntry = false;

        // Adds a leading tag while the sequence is still below the window size, for example first
        // id 3 with numberOfItems 5.
        if (mediaSequence < numberOfItems) {
            sb.append("#EXT-X-DISCONTINUITY\r\n");
        }

        // Tags mark each change of the discontinuity flag: flags false, true, true, false produce
        // tags before the second and fourth entries only.
        for (TSStreamSegment s : segments) {
            if (s.isDiscontinuity() && !discontinuity) {
                discontEntry = true;
                sb.append("#EXT-X-DISCONTINUITY\r\n");
            } else if (discontinuity && !s.isDiscontinuity()) {
                discontEntry = false;
                sb.append("#EXT-X-DISCONTINUITY\r\n");
            }

            sb.append("#EXTINF:");
            sb.append(String.format("%.4f", s.getDuration()));
            sb.append(",\r\n");
            // The URI "name_id.ts" matches the file name createSegment writes into the same
            // directory.
            sb.append(name);
            sb.append("_");
            sb.append(s.getId());
            sb.append(".ts");
            sb.append("\r\n");
            discontinuity = discontEntry;
        }

        if (eos) {
            sb.append("#EXT-X-ENDLIST\r\n\r\n");
        }

        String playlist = sb.toString();

        if (logger.isDebugEnabled()) {
            logger.debug("\n{}", playlist);
        }

        if (diskWrites) {
            writePlaylist(playlist);
        }

        return playlist;
    }

    /**
     * Lists every segment written to disk, starting at sequence 0 and closed with ENDLIST, and
     * overwrites the same name.m3u8 file as makePlaylist.
     */
    public String diskWritePlaylist() {
        StringBuilder sb = new StringBuilder("#EXTM3U\r\n");
        sb.append("#EXT-X-TARGETDURATION:");
        sb.append(segmentLength);
        sb.append("\r\n");
        sb.append("#EXT-X-VERSION:3\r\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:");
        sb.append("0");
        sb.append("\r\n");

        for (TSStreamSegment s : diskSegments) {
            sb.append("#EXTINF:");
            sb.append(String.format("%.4f", s.getDuration()));
            sb.append(",\r\n");
            sb.append(name);
            sb.append("_");
            sb.append(s.getId());
            sb.append(".ts");
            sb.append("\r\n");
        }
        sb.append("#EXT-X-ENDLIST\r\n\r\n");
        String playlist = sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("{}", playlist);
        }
        if (diskWrites) {
            writePlaylist(playlist);
        }
        return playlist;
    }

    public int getMediaSequnce() {
        return mediaSequence;
    }

    public TSStreamSegment getSegment(int id) {
        if (segmentMap.containsKey(id)) {
            return segmentMap.get(id);
        }
        return null;
    }

    /**
     * Lazily starts a segment, so callers never receive null when no rollover is pending.
     */
    public TSStreamSegment getCurrentSegment() {
        //it must not be null
        if (currentSegment.get() == null) {
            newSegment(false);
        }
        return currentSegment.get();
    }

    /**
     * Marks a rollover as requested. It runs immediately only when there is no current segment;
     * otherwise the flag waits for appendPacket with create set.
     */
    public void newSegment(boolean discontinuity) {
        if (creatingSegment.compareAndSet(false, true)) {
            logger.debug("Needs new segment  discontinuity:{} ", discontinuity);
        } else {
            logger.debug("Already requested new segment");
        }
        if (currentSegment.get() == null) {
            logger.debug("Force new segment");
            createSegment(discontinuity);
        }
    }

    private void createSegment(boolean discontinuity) {
        // Claiming the flag lets only one caller proceed per request. A concurrent call without a
        // pending request just logs.
        if (creatingSegment.compareAndSet(true, false)) {
            logger.debug("Creating new segment, discontinuity:{}", discontinuity);
            if (currentSegment.get() != null) {
                logger.debug("segment duration {}", currentSegment.get().getDuration());
                // Integer division: with segmentLength 10 the threshold is 2, so a segment shorter
                // than 2.0 is kept. The request is dropped here because the flag is already
                // cleared, and it must be re-raised with newSegment.
                if (currentSegment.get().getDuration() < segmentLength / 4) {
                    logger.warn("too early to create new segment");
                    return;
                }
            }
            synchronized (lock) {
                if (currentSegment.get() == null) {
                    TSStreamSegment segment = new TSStreamSegment();
                    index++;
                    // The id is the low 32 bits of index, so index 2147483648 becomes
                    // Integer.MIN_VALUE.
                    segment.setId((int) (index & 0xffffffffL));
                    segment.setDiscontinuity(discontinuity);
                    currentSegment.set(segment);
                } else {

                    TSStreamSegment segment = currentSegment.get();

                    segment.setDiscontinuity(discontinuity);

                    try {
                    	segment.prepare();
                    } catch (OutOfMemoryError err) {
                    	segment.clear();
                    	segment = new TSStreamSegment();
                        index++;
                        segment.setId((int) (index & 0xffffffffL));
                        currentSegment.set(segment);
                        creatingSegment.set(false);
                        return;
                    }
                    
                    
                    if (diskWrites || recording) {

                        //remove unused segment from disk
                        if (!recording && diskSegments.size() > (numberOfItems * 2)) {
                            TSStreamSegment seg = diskSegments.remove();
                            try {
                                if (!Files.deleteIfExists(seg.getPath())) {
                                    logger.debug("Segment file delete failed: {}", seg.getPath().toAbsolutePath());
                                }
                            } catch (IOException ioe) {
                                logger.warn("Exception removing segment file: {}", seg.getPath().toAbsolutePath(), ioe);
                            }
                        }

                        //write current segment
                        try {
                            Path tsFile = Paths.get(String.format("%s%s_%d.ts", getDirectoryPath(), name, segment.getId()));
                            if (logger.isTraceEnabled()) {
                                logger.trace("Segment path: {}", tsFile.toAbsolutePath());
                            }

                            writeSegment(tsFile, segment);
                            segment.setPath(tsFile);
                            // Cleared only after the file is written, so the data stays on disk
                            // only. If the write throws, the segment keeps its data and is still
                            // added to the map and window below.
                            segment.clear();
                            diskSegments.add(segment);
                        } catch (IOException ioe) {
                            logger.error("Error writing segment file", ioe);
                        }
                    }

                    segmentMap.put(segment.getId(), segment);

                    segments.add(segment);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Segment size: {} entry count: {}", segments.size(), numberOfItems);
                    }

                    // The window never exceeds numberOfItems, and the playlist is rebuilt from it
                    // in both branches.
                    if (segments.size() > numberOfItems) {
                        segments.remove();
                        playlist.set(makePlaylist(false));

                        // evict the segment with the lowest id from the map
                        if (segmentMap.size() > (numberOfItems * 2)) {
                            Integer min = Integer.MAX_VALUE;
                            for (Entry<Integer, TSStreamSegment> entry : segmentMap.entrySet()) {
                                if (entry.getKey() < min) {
                                    min = entry.getKey();
                                }
                            }
                            if (min < Integer.MAX_VALUE) {
                                segmentMap.remove(min).clear();
                            }
                        }

                    } else {
                        playlist.set(makePlaylist(false));
                    }

                    // The following packets go into a new segment with the next id, which is never
                    // added to the window until its own rollover.
                    TSStreamSegment nextSegment = new TSStreamSegment();
                    index++;
                    nextSegment.setId((int) (index & 0xffffffffL));
                    currentSegment.set(nextSegment);
                }

                // Listeners run under the lock after both a first-segment creation and a rollover;
                // an exception from one is logged and the rest still run.
                for (INewSegmentListener l : listeners) {
                	try {
                		l.onNewSegment(this);
                	}catch (Exception e) {
                		logger.warn("", e);
                	}
                }
                
                creatingSegment.set(false);
            }
        } else {
            logger.debug("Already creating new segment");
        }
    }


    /**
     * Reads the segment in 188-byte TS packets at increasing offsets, writing each one, until read
     * returns 0 or less; an existing file is truncated and replaced.
     */
    public void writeSegment(Path path, TSStreamSegment segment) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
        int off = 0;
        int l;
        
        do {
        	byte[] data = new byte[188];
            l = segment.read(data, off);   
            off += 188;
            // every TS packet must start with the 0x47 sync byte
            if ((data[0] & 0xff) != 0x47) {
            	logger.error("Super error");
            }
            bos.write(data);
        
        } while (l > 0);
        bos.flush();
        bos.close();
        if (logger.isTraceEnabled()) {
            logger.trace("Wrote segment: {}", segment.getId());
        }
    }

    public void writePlaylist(String playlist) {
        writePlaylist(getDirectoryPath(), playlist);
    }

    /**
     * Writes name.m3u8 into the directory, creating it first. Returns null if creating the
     * directory fails, and otherwise the file path even when the write itself fails.
     */
    public Path writePlaylist(String directory, String playlist) {
        Path filePath = null;
        try {
            Path dir = Files.createDirectories(Paths.get(directory));

            if (logger.isDebugEnabled()) {
                logger.debug("Directory path created: {}", dir.toAbsolutePath());
            }

            filePath = Paths.get(directory, String.format("%s.m3u8", name));
            BufferedWriter bw = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            bw.write(playlist);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            logger.error("Error writing playlist file", e);
        }
        return filePath;
    }

    /**
     * Returns what the segment's append yields, or 0 when there is no current segment.
     */
    public double appendPacket(byte[] data, double duration, boolean create, boolean first, boolean discontinuity) {

    	double dur = 0;
    	
        if (currentSegment.get() != null) {
            //force segment creation if needed
            if (creatingSegment.get() && create) {
            	createSegment(discontinuity);
            }
            if (currentSegment.get() != null) {
                // Each packet overwrites the segment's discontinuity flag, so the last packet
                // appended decides it.
                currentSegment.get().setDiscontinuity(discontinuity);
                dur = currentSegment.get().append(data, duration, first ? 1 : 0);
            } else {
            	logger.warn("null segment");
            }
        } else {
        	logger.trace("null segment");
        }
        return dur;
    }

    public String getName() {
        return name;
    }

    public String getBaseDirectoryPath() {
        return baseDirectoryPath;
    }

    public void setBaseDirectoryPath(String baseDirectoryPath) {
        this.baseDirectoryPath = baseDirectoryPath;
    }

    public ConcurrentLinkedQueue<TSStreamSegment> getDiskWrites() {
        return diskSegments;
    }

	public void close() {
		double d = 0;
		// Sums the durations of the segments still in the window, which sets the delay computed
		// below.
		for (TSStreamSegment s : segments) {
			d += s.getDuration();
		}
		// The delay is 1250 times the summed duration of the window: three segments of
		// 10.0 give 37500.
		MPEGTransformPlugin.submit(new PlaylistCloseTask(this, (long) (1250 * d)));
		logger.debug("close {}", name);
	}

	public long getIndex() {
		return index;
	}
	
	/**
	 * Adds 64000 for audio to the explicit video bitrate, or to the stream's average when none is
	 * set: audio plus 1000000 gives 1064000. Returns 0 without a stream.
	 */
	public int getBW() {
		if (proStream != null) {
			int abr = 0;
			if (proStream.getCodecInfo().hasAudio()) {
				abr = 64 * 1000;
			}
			
			if (videoBitrate > 0) {
				return abr + videoBitrate;
			} else {
				int vbr = Double.valueOf(proStream.getAverageVideoBitrate()).intValue();
				return abr + vbr;
			}
		}
		
		return 0;
	}

	public String getCodecs() {
		
		StringBuilder sb = new StringBuilder();
		if (proStream != null) {
			if (proStream.getCodecInfo().hasVideo()) {
				
				
				sb.append("avc1.");
				
				// Reading three bytes from position 6 leaves the buffer's position at 9 after this
				// call.
				IoBuffer b = proStream.getCodecInfo().getVideoCodec().getDecoderConfiguration();
				if (b != null) {
					// profile, compatibility and level bytes of the AVC configuration
					b.position(6);
					byte[] o = new byte[3];
					b.get(o);
					sb.append(Hex.encodeHexString(o));
				}else {
					sb.append("42e00a");		
				}
				
			}  
			
			if (proStream.getCodecInfo().hasAudio()) {	
				if (proStream.getCodecInfo().hasVideo()) {
					sb.append(",");
				}
				
				sb.append("mp4a.40.2");
			}
		} else {
			// Without a stream, a fixed video and audio codec string is returned.
			sb.append("avc1.42e00a,mp4a.40.2");
		}
	
		return sb.toString();
	}

	public boolean isDiskWrites() {
		return diskWrites;
	}
	
	public String getWebPath() {
		return webPath;
	}

	/**
	 * Parses a fixed local playlist through the cache and logs each entry's id and duration.
	 */
	public static void main(String[] args) {
		
		VoDTSPlaylist list = TSPlaylist.getPlayList("X:/streaming/server-build/webapps/live/streams/and.m3u8");
		
		logger.info("segment count: {}   duration: {}  path: {}  ", list.entries.size(), list.totalDuration, list.path);
		list.entries.forEach(entry -> {
			logger.info("entry  {}   {}", entry.id, entry.duration);
		});
	}

	public void setProStream(ProStream proStream) {
		this.proStream = proStream;
	}

	public void setVideoBitrate(int vbr) {
		this.videoBitrate = vbr;
	}
}
