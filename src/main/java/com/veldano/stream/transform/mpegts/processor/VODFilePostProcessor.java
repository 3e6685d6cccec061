package com.veldano.stream.transform.mpegts.processor;

import com.veldano.media.MediaFile;
import com.veldano.media.PostProcessMode;
import com.veldano.media.processor.OrientationPostProcessor;
import com.veldano.plugin.IPluginService;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.stream.transform.mpegts.MPEGTransformPlugin;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSStreamSegment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.red5.media.processor.IPostProcessor;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles the VOD files of a playlist and hands them to the cloud storage upload services.
 * 
 */
public class VODFilePostProcessor implements IPostProcessor {

	Logger logger = LoggerFactory.getLogger(VODFilePostProcessor.class);
	
	// plugins
	private static VeldaNoPlugin cloudStoragePlugin;
	/**
	 * Static, so the plugin and its upload services are looked up once and shared by all
	 * instances. While the plugin is absent the lookup repeats on each run and uploadServices
	 * stays null.
	 */
	private static Set<IPluginService> uploadServices;
	// the playlist we're working with
	TSPlaylist playlist;
	
	/** {@inheritDoc} */
	@Override
	public void init(Object... args) {
		playlist = (TSPlaylist) args[0];
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		logger.info("Running VOD post processor");
		// get the cloudstorage plugin and its services
		if (cloudStoragePlugin == null) {
			cloudStoragePlugin = (VeldaNoPlugin) PluginRegistry.getPlugin("VeldaNo-Cloudstorage");
	    	if(cloudStoragePlugin != null) {
	    		uploadServices = new HashSet<>();
	    		Set<IPluginService> services = cloudStoragePlugin.getServices();
	    		for(IPluginService s : services) {
	    			String className = s.getClass().getName();
	    			logger.debug("Cloudstorage service name: {}", className);
	    			// all our upload service contain Upload in the name
	    			if (className.contains("Upload")) {
	    				uploadServices.add(s);
	    			}
	    		}
	    	}
		}
		// directory of the hls files
		String baseDir = playlist.getDirectoryPath();
		logger.debug("Original src dir: {}", baseDir);
		Path basePath = Paths.get(baseDir);
		logger.debug("Streams dir: {}", basePath);
		// context path of the stream
		String roomPath = playlist.getFullPath();
		logger.debug("Context/app path: {}", roomPath);
		// path of the file
		String name = playlist.getName();
		// strip the trailing slash if present
        if (baseDir.endsWith("/")) {
            // writePlaylist and the log below receive the directory without its trailing slash.
            baseDir = baseDir.substring(0, baseDir.length() - 1);
        }
        // VOD dir - <streamsDir>
		if (logger.isDebugEnabled()) {
		    logger.debug("VOD dir: {}", baseDir);		    
		}
		PostProcessMode mode = MPEGTransformPlugin.getHLSConfig().getPostProcessMode();
		// LEGACY uploads a playlist built from this playlist's disk writes plus those segment
		// files; other modes regenerate the playlist from the recorded file.
		if (PostProcessMode.LEGACY == mode) {
			try {		
				// add all local segments to list
				ConcurrentLinkedQueue<TSStreamSegment> segments = playlist.getDiskWrites();
				if (logger.isDebugEnabled()) {
    				logger.debug("Loaded {} segments", segments.size());
                }
				// process only if list is not empty
				if (!segments.isEmpty()) {
					String playlistData = playlist.diskWritePlaylist();
					Path playlistPath = playlist.writePlaylist(baseDir, playlistData);
					// the playlist and segment paths to upload
					List<Path> paths = new ArrayList<>();
					// The playlist path goes first, followed by segment paths in queue order.
					paths.add(playlistPath);
					for(TSStreamSegment seg : segments) {
						paths.add(seg.getPath());
					}
					// upload the files to cloud storage
					upload(playlist, roomPath, paths);
				} else {
					logger.info("No segments found for {}", name);
				}
			} catch (Exception e) {
				logger.warn("Exception assembling VOD distributables at: {}", baseDir, e);
			}
		} else {
			// do post processing
			try {
				logger.debug("Clearing any existing hls files");
				// the playlist <name>.m3u8 and the segments <name>_<id>.ts only
				BiPredicate<Path, BasicFileAttributes> streamFiles = (p, bfa) -> {
					File file = p.toFile();
					String fname = file.getName();
					return fname.equals(name + MediaFile.TYPE_PLAYLIST.extension) || fname.matches(Pattern.quote(name + "_") + "\\d+" + Pattern.quote(MediaFile.TYPE_SEGEMENT.extension));  
				};
				// Read all the files associated with our name and
				// compile them into a list
				List<Path> paths;
				try (Stream<Path> found = Files.find(basePath, 1, streamFiles)) {
					paths = found.collect(Collectors.toList());
				}
				// remove any existing
				paths.forEach(p -> {
					try {
						Files.deleteIfExists(p);
					} catch (IOException e) {
					}
				});
				paths.clear();
				// create a new post processor
				OrientationPostProcessor pp = new OrientationPostProcessor();
				// grab the file path from the stream - should be <base-stream-path>/<[**] playbackId>/<name>.flv OR .mp4
				String appDir = System.getProperty("red5.root") + File.separatorChar + "webapps";
				//if we re uploading to a cloud storage system, set the appDir to the local storage
				if (uploadServices != null && !uploadServices.isEmpty()) {
				    appDir = (String) cloudStoragePlugin.getProperty("streams.dir");
				}
				String app = playlist.getAppPath();
				String room = playlist.getRoomPath(); 
				String streamsDir = String.format("%s/%s/streams/", appDir, app);
				if(room.length() > 0) {
					// e.g. appDir "/opt/webapps" and app "live" give "/opt/webapps/live/streams/",
					// or "/opt/webapps/live/streams/r1/" with room "r1".
					streamsDir = String.format("%s/%s/streams/%s/", appDir, app, room);
				}
				Path streamsPath = Paths.get(streamsDir);
				logger.debug("basePath: {}", streamsPath.toString());
				Path path = Paths.get(streamsPath.toString(), String.format("%s.flv", name));
				logger.debug("AbsolutePath: {}", path.toAbsolutePath());
				Path mp4Path = Paths.get(streamsPath.toString(), String.format("%s.mp4", name));
				// if the lock file is present, recording is in-progress
				Path lock = Paths.get(streamsPath.toString(), String.format("%s.lock", name));
				// Polls every 60 seconds, with no upper bound, for as long as the lock file
				// exists, holding this thread.
				while(Files.exists(lock)) {
					Thread.sleep(60000);
				}
				// The MP4 is preferred and copied without re-encoding; otherwise the FLV path is
				// used.
				if(Files.exists(mp4Path) && Files.notExists(lock)) {
					// update the base path
					pp.init(mp4Path.toAbsolutePath());
					pp.setCodecCopy(true);
				} else {
					pp.init(path.toAbsolutePath());
				}
				pp.setOutputType(MediaFile.TYPE_PLAYLIST.extension);
				// run it now
				pp.run();
	            // find all playlist and segment files matching our name
				List<Path> segPaths;
				try (Stream<Path> found = Files.find(streamsPath, 1, streamFiles)) {
					segPaths = found.collect(Collectors.toList());
				}
				// doUpload the files to cloud storage
				upload(playlist, roomPath, segPaths);
			} catch (Exception e) {
				logger.warn("Orientation post processing failed", e);
			}
		}
		logger.info("VOD post processor exit");
	}
	
    private void upload(TSPlaylist playlist, String streamContext, List<Path> segPaths) {
        logger.debug("doUpload: {} {} {}", playlist.getName(), streamContext, segPaths);
        // upload only while recording and when there are files
        if (playlist.isRecording() && !segPaths.isEmpty() && uploadServices != null) {
            for (IPluginService s : uploadServices) {
                if (s != null) {
                    Object[] parms = new Object[] { streamContext, segPaths };
                    if (!s.handleRequest(parms)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("File upload failed, moving them to streams directory");
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Files uploaded successfully");
                        }
                    }
                }
            }
        }
    }

	/**
	 * Load all segments from disk into a list
	 * 
	 * @param streamDir {playbackId}
	 * @return List<TSStreamSegment>
	 */
	private List<TSStreamSegment> loadSegments(String streamDir) throws IOException, ClassNotFoundException {
		logger.debug("loadSegments: {}", streamDir);
		List<TSStreamSegment> segments = new ArrayList<>();
		// walk
		try {
		    Files.walkFileTree(Paths.get(streamDir), new SegmentLoadVisitor(this, segments));
		} catch (NoSuchFileException e) {
			if (logger.isDebugEnabled()) {
				logger.warn("File not found", e);
			}
		}
		return segments;
	}	

	/**
	 * Create a m3u8 file
	 * 
	 * @param contextRoot
	 * @param segments
	 * @return the playlist content
	 */
	private String makePlaylist(String contextRoot, List<TSStreamSegment> segments) {
		// segments must not be empty, since its first entry supplies the media sequence.
		if (logger.isDebugEnabled()) {
			logger.debug("makePlaylist: {} segment count: {}", contextRoot, segments.size());
		}
		// the starting seq #
        int sequence = 0;
        // get the first element
    	TSStreamSegment entry = segments.get(0);    	
		if (entry != null) {
		    sequence = entry.getId();
		}
		// the max segment length in seconds
		int segmentLength = playlist.getSegmentLength();
		// create the playlist
        StringBuilder sb = new StringBuilder("#EXTM3U\r\n");
        // Lines end in CRLF. TARGETDURATION is the configured length while each EXTINF is capped
        // at twice it; e.g. with length 6, a 13.5 duration is written as 12.0000.
        sb.append("#EXT-X-TARGETDURATION:").append(segmentLength).append("\r\n");
        sb.append("#EXT-X-VERSION:3").append("\r\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append("\r\n");
        // create an extended playlist
        for (TSStreamSegment e : segments) {
            sb.append("#EXTINF:");
            // cap the duration at twice the segment length
            double duration = Math.min(e.getDuration(), (segmentLength * 2.0));
            // format the duration as 0.0000
            sb.append(String.format("%.4f", duration));
            sb.append(", no desc\r\n");
            // using the segment id as the index for the file
            sb.append(contextRoot);
            sb.append('_');
            sb.append(e.getId());
            sb.append(".ts");
            sb.append("\r\n");
        }
        // ENDLIST marks the playlist as complete, with no further segments.
        sb.append("#EXT-X-ENDLIST\r\n");
        String data = sb.toString();
        if (logger.isTraceEnabled()) {
            logger.trace("{}", data);
        }
        return data;
	}
	
}
