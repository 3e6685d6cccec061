/*
 * Serves HLS over HTTP: master (variant) playlists, live playlists and segments from the MPEG-TS
 * transform plugin's in-memory or on-disk engines, and VOD playlists and segments from local files
 * or, for playlists, a redirect to cloud storage. doGet records per-session usage in the static
 * sessions map, works out the stream key from the URI, and marks the request live when the plugin
 * knows that stream; doHLSGet then sends it to the matching live or VOD writer by file extension.
 * Each writer adds the bytes and segment seconds it sends to the session's consumer, and
 * flushSessions removes idle consumers and reports their totals.
 */
package com.veldano.stream.transform.mpegts.server;

import com.veldano.media.MediaFile;
import com.veldano.plugin.IPluginService;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.stream.transform.mpegts.MPEGTransformPlugin;
import com.veldano.stream.transform.mpegts.MPSideStream;
import com.veldano.stream.transform.mpegts.encoder.consumer.SegmentationEngine;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSStreamSegment;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.StatefulScopeWrappingAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.api.stream.IStreamFilenameGenerator.GenerationType;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.stream.DefaultStreamFilenameGenerator;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.web.context.WebApplicationContext;

/**
 * HTTP servlet whose consumer map and cloud storage services are static, so every instance of the
 * servlet shares them.
 */
public class TSServlet extends HttpServlet {

	private static final long serialVersionUID = 2183610204819379192L;

	private static Logger log = Red5LoggerFactory.getLogger(TSServlet.class, "veldano");
	
	/**
	 * Session attribute set to true once a request on that session resolves to a live stream.
	 */
	private static final String STREAM_TYPE_ATTRIBUTE = "live.stream.type";
	
	/**
	 * Guards the one-time lookup of the cloud storage plugin; doGet resets it to false while the
	 * plugin is absent.
	 */
	private static AtomicBoolean pluginLookedUp = new AtomicBoolean(false);
	
	/**
	 * The three storage services stay null until the cloud storage plugin is found;
	 * writeVODPlaylist skips any that are null.
	 */
	private static IPluginService s3Service;
	
	private static IPluginService gStorageService;
	
	private static IPluginService doService;
	
	// consumers keyed by HTTP session id
	private static ConcurrentHashMap<String, TSServletConsumer> sessions = new ConcurrentHashMap<>();
	
	/**
	 * Resolved lazily by the first VOD request on this instance and reused after that; the VOD
	 * writers call it without a null check, so they rely on doHLSGet having set it.
	 */
	private IStreamFilenameGenerator filenameGenerator;

	/**
	 * Removes every consumer whose last request is older than TSServletConsumer.Timeout
	 * milliseconds, logs its totals and reports them to the stats task; the iterator's remove
	 * works on the concurrent map while other requests are updating it.
	 */
	public static void flushSessions() {
		Iterator<Entry<String, TSServletConsumer>> it = sessions.entrySet().iterator();
		while (it.hasNext()) {
			TSServletConsumer consumer = it.next().getValue();
			// With the default Timeout of 30000, a consumer last seen 31 seconds ago is removed
			// and one seen 29 seconds ago is kept.
			if (System.currentTimeMillis() - consumer.lastAccess > TSServletConsumer.Timeout) {
				log.info("HLS client closed, address:{}, path:{}, streamName:{}, bytes:{}, seconds:{}",
						consumer.remoteAdress, consumer.path, consumer.streamName, consumer.totalBytes, consumer.seconds);
				it.remove();
				StatsReporterTask.DoStatsReporterTask(consumer.remoteAdress, consumer.path, consumer.streamName, consumer.totalBytes, 0, consumer.seconds);
			}
		}
	}
	
	/**
	 * Tracks the session, then parses the URI. It answers a variant playlist request itself,
	 * decides whether the stream is live, and leaves every other request to doHLSGet.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// getSession() creates a session when none exists, so each new client gets a consumer
		// keyed by its new session id; a known session only has its access time refreshed, which
		// keeps it from being flushed.
		if (!sessions.containsKey(request.getSession().getId())) {
			TSServletConsumer consumer = new TSServletConsumer();
			consumer.remoteAdress = request.getRemoteHost() + ":" + request.getRemotePort();
			consumer.seconds = 0;
			consumer.lastAccess = System.currentTimeMillis();
			sessions.put(request.getSession().getId(), consumer);
			if (log.isDebugEnabled()) {
				log.debug("New HLS session: {}, total:{}", consumer.remoteAdress, sessions.size());
			}
		} else {
			sessions.get(request.getSession().getId()).lastAccess = System.currentTimeMillis();
		}
		
		String key = request.getRequestURI();
		log.debug("{}    {}    {}   ", key, request.getContextPath(), request.getRequestURL());
		int varUriIdx = key.lastIndexOf("/");
		// The name after the last slash must have at least five characters: for "/app/a.ts" the
		// slash is at 4 and the length is 9, which is less than 10, so it gets 404, while
		// "/app/ab.ts" passes.
		if (key.length() < varUriIdx + 6) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.setContentLength(0);
			return;
		}
		
		
		boolean liveRequest = false;		
		HttpSession session = request.getSession();
		String liveKey = key;
		// parts[0] is everything before the first dot, so "/live/cam_720p.m3u8" gives the key
		// "live/cam_720p" once the leading slash is removed.
		String[] parts = liveKey.split("\\.");
		
		if(parts.length < 2){
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.setContentLength(0);
			return;			
		}
		liveKey = parts[0];
		if(liveKey.startsWith("/")){			
			liveKey = liveKey.substring(1);
		}
		
		log.trace("Requested key: {}   liveKey {}", key, liveKey);
		
		// The m3u8 request is a master playlist only when the plugin returns side streams for this
		// key; otherwise it falls through as an ordinary live or VOD playlist.
		if(parts[1].toLowerCase().contains("m3u8")){
			Map<String, MPSideStream> streams = MPEGTransformPlugin.isVariantRequest(liveKey);
			if(streams != null && streams.size() > 0){
				// writes the varient playlist
				writeVariantPlaylist(streams, response);
				return;
			} 
		}
		
		// Segment names carry an index after the last underscore, so "live/cam_720p_5" becomes
		// "live/cam_720p" before the live lookup.
		if(parts[1].toLowerCase().contains("ts")){
			//calc variant name, trim.
			int seperator = liveKey.lastIndexOf("_");
			if(seperator > -1){
				liveKey = liveKey.substring(0, seperator);
			}
		}
		
		if (MPEGTransformPlugin.hasStream(liveKey)) {
			session.setAttribute(STREAM_TYPE_ATTRIBUTE, true);
			log.trace("Marking session for live requests");
			liveRequest = true;
		}	
		
		// look up the cloud storage services once
		if (pluginLookedUp.compareAndSet(false, true)) {
			// The flag is set before the lookup and reset while the plugin is not registered, so
			// a later request looks again.
			VeldaNoPlugin plugin = (VeldaNoPlugin) PluginRegistry.getPlugin("VeldaNo-Cloudstorage");					
			if(plugin != null){
				s3Service = plugin.getService("S3BucketLister");
				gStorageService = plugin.getService("GStorageBucketLister");
				doService = plugin.getService("DOBucketLister");
			} else {
				pluginLookedUp.set(false);
			}
		}
		
		doHLSGet(request, response, liveRequest);	
	}
	
	/**
	 * Collects the current engine playlist of each side stream and writes the master playlist
	 * built from them. It returns the number of bytes written, which stays 0 when the write fails.
	 */
	private long writeVariantPlaylist(Map<String, MPSideStream> streams, HttpServletResponse response) {
		List<TSPlaylist> playlists = new ArrayList<>();
		for (Entry<String, MPSideStream> entry : streams.entrySet()) {
			String streamName = entry.getValue().getVariantPath();
			log.trace("Stream: {} key: {}" , streamName, streams);			
			playlists.add(entry.getValue().getEngine().getPlaylist());	
		}		
		log.trace("variant count", playlists.size());
		String varientPlaylist = buildMasterPlaylist(playlists);
		log.trace("{}", varientPlaylist);
		
		long written = 0;
		try {
			if (varientPlaylist != null) {
				// getBytes uses the platform default charset; the content length is set from this
				// byte array, not from the string length.
				byte[] buf = varientPlaylist.getBytes();
				response.setContentLength(buf.length);
				response.setContentType(MediaFile.TYPE_PLAYLIST.contentType);
				written += buf.length;
				response.getOutputStream().write(buf);
			}
		} catch(IOException e){
			log.error("{}", e);
		}
		return written;		
	}
	
	/**
	 * Writes the "#EXTM3U" header, then two CRLF-ended lines per playlist: a stream-info line with
	 * bandwidth and codecs, then the playlist's web path. The variants appear in the order the
	 * stream map iterates.
	 */
	private String buildMasterPlaylist(List<TSPlaylist> playlists){
		StringBuilder sb = new StringBuilder();
		sb.append("#EXTM3U\r\n");
		for(TSPlaylist play : playlists){
			int bps = play.getBW();
			String webPath = play.getWebPath();
			String codecs = play.getCodecs();
			if(bps == 0){
				// no bitrate known yet, use a default of 500K
				bps = 500000;
			}		
			
			sb.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH="); //PROGRAM ID and BANDWIDTH is required
			sb.append(bps);
			sb.append(",CODECS=\"");
			sb.append(codecs);
			sb.append("\"\r\n").append(webPath).append("\r\n");						
		}
		return sb.toString();
	}
	
	
	/**
	 * Resolves the application scope from the Spring root context, derives the file name, the
	 * stream name and the stream scope from the URI, and sends playlist or segment requests to the
	 * live or VOD writer. URIs with any other extension get no body.
	 */
	public void doHLSGet(HttpServletRequest request, HttpServletResponse response, boolean liveRequest) throws IOException {
		ApplicationContext appCtx = (ApplicationContext) getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		if (appCtx != null) {
			StatefulScopeWrappingAdapter adapter = (StatefulScopeWrappingAdapter) appCtx.getBean("web.handler");

			
			IScope appScope = adapter.getScope();
			log.trace("Application scope: {}", appScope);

			if (!liveRequest) {
				if(filenameGenerator == null) {
					filenameGenerator = (IStreamFilenameGenerator) ScopeUtils.getScopeService(appScope, IStreamFilenameGenerator.class, DefaultStreamFilenameGenerator.class);					
				}
			}

			String uri = request.getRequestURI();			
			log.trace("URI: {}", uri);

			String file = uri.substring(uri.lastIndexOf("/") + 1);
			log.trace("File: {}", file);

			String path = uri.replace(appScope.getContextPath(), "").replace(file, "");
			log.trace("Path: {}", path);

			// The stream scope is resolved from the URI minus the file name, so for
			// "/live/cam.m3u8" the scope path is "/live/".
			IScope streamScope = ScopeUtils.resolveScope(appScope, uri.replace(file, ""));
			log.trace("Requested scope: {}", streamScope);

			// The stream name is the file name up to its first dot, so a segment "cam_5.ts" keeps
			// its "_5" index for writeLiveSegment to split off.
			String streamName = file.split("\\.")[0];

			log.trace("Stream: {}", streamName);
			log.trace("Stream request type: {}", liveRequest ? "live" : "vod");
			if (file.endsWith(MediaFile.TYPE_PLAYLIST.extension)) {
				if (liveRequest) {
					TSPlaylist livePlayList = getLivePlaylist(streamName, streamScope);
					if(livePlayList != null){
						int streamIndex = livePlayList.getMediaSequnce();
						// remember the media sequence on the request session
						request.getSession().setAttribute("mediaSequence", streamIndex);
						String playlist = livePlayList.getPlaylist();
						long written = 0;
						try {
							log.trace("Playlist {}", playlist);
							if (playlist != null) {
								byte[] buf = playlist.getBytes();
								written = buf.length;
								response.setContentLength(buf.length);
								response.setContentType(MediaFile.TYPE_PLAYLIST.contentType);
								response.getOutputStream().write(buf);
							}
						} catch (IOException e) {
							log.error("{}", e);
						} finally {
							
							// The consumer path is the URI directory without its leading slash and
							// ending in one: "/live/cam.m3u8" gives "live/".
							String consumerPath = uri.substring(0, uri.lastIndexOf("/"));
							if(consumerPath.startsWith("/")){
								consumerPath = consumerPath.substring(1);
							}
							if(!consumerPath.endsWith("/")){
								consumerPath = consumerPath.concat("/");
							}							
							TSServletConsumer consumer = sessions.get(request.getSession().getId());
							if (consumer != null) {
								consumer.path = consumerPath;
								consumer.streamName = streamName;
								consumer.totalBytes += written;								
							}
						}
					} else {
						// 204 with an empty playlist body tells the client the live stream exists
						// but has no playlist yet.
						log.debug("Playlist not available yet {}", request.getContextPath());
						response.setContentType(MediaFile.TYPE_PLAYLIST.contentType);
						response.setStatus(HttpServletResponse.SC_NO_CONTENT);
						response.setContentLength(0);		
					}
				} else {
					writeVODPlaylist(streamName, request, response, streamScope, uri);
				}
			} else if (file.endsWith(MediaFile.TYPE_SEGEMENT.extension)) {
				if (liveRequest) {
					request.getSession().setAttribute(streamName, true);
					writeLiveSegment(streamName, request, response, streamScope);
				} else {
					writeVODSegment(streamName, request, response, streamScope, uri);
				}
			}
		} else {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No application context found");
		}
	}

	private String buildRemoteAddress(HttpServletRequest request) {
		return String.format("%S:%d", request.getRemoteHost(), request.getRemotePort());
	}

	/**
	 * Finds the plugin stream whose key equals the scope context path, normalised to no leading
	 * slash and one trailing slash, followed by the key. For scope "/live" and key "cam" it
	 * matches "live/cam". A match also counts the request on that stream.
	 */
	private TSPlaylist getLivePlaylist(String liveKey, IScope scope) {
		log.trace("getLivePlaylist for: {}", liveKey);
		TSPlaylist livePlaylist = null;
		//test all streams by scope/liveKey
		String path = scope.getContextPath();
		if(path.startsWith("/")){
			path = path.substring(1);			
		}
		if(!path.endsWith("/")){
			path = path.concat("/");
		}
		for (Entry<String, MPSideStream> entry : MPEGTransformPlugin.getStreams().entrySet()) {
			String name = entry.getKey();
			String streamName = String.format("%s%s", path, liveKey);
			log.trace("Stream: {} key: {}" , streamName, name);
			if (name.equals(streamName)) {
				entry.getValue().appendRequestSessions();
				livePlaylist = entry.getValue().getEngine().getPlaylist();
				break;
			}
		}
		if (livePlaylist == null) {
			log.trace("HLS stream not found: {}", liveKey);
		}
		return livePlaylist;
	}

	/**
	 * Splits the name at its last underscore into the stream key and the segment index. It serves
	 * the segment from memory or from disk, depending on the engine, and returns 404 when the
	 * playlist has no such segment. A name with no underscore after its first character gets no
	 * status or body from this method.
	 */
	private void writeLiveSegment(String liveKey, HttpServletRequest request, HttpServletResponse response, IScope scope) {
		log.trace("getLiveSegment for: {}", liveKey);
		response.setContentType(MediaFile.TYPE_SEGEMENT.contentType);
		
		
		//go to next _ and chek if this is a segment.
		int seperator = liveKey.lastIndexOf("_");
		if(seperator > 0){
			String vliveKey = liveKey.substring(0, seperator);		
			String num = liveKey.substring(seperator + 1);
			int segmentId = Integer.valueOf(num);		
			log.trace("Getting segment: {} for: {}", segmentId, vliveKey);		
			
			for (Entry<String, MPSideStream> entry : MPEGTransformPlugin.getStreams().entrySet()) {
				String name = entry.getKey();
				String path = scope.getContextPath();
				if(path.startsWith("/")){
					path = path.substring(1);			
				}
				if(!path.endsWith("/")){
					path = path.concat("/");
				}
				// The same prefix rule as getLivePlaylist: scope "/live" and name "cam_720p_5"
				// look for the key "live/cam_720p" and segment 5.
				String streamName = String.format("%s%s", path, vliveKey);
				
				log.trace("Stream: {} key: {}" , streamName, name);
				if (name.equals(streamName)) {
					SegmentationEngine engine = entry.getValue().getEngine();
					TSStreamSegment segment = engine.getPlaylist().getSegment(segmentId);
					// In-memory segments are counted on the stream and sent with their declared
					// byte length as the content length.
					if (!engine.isDiskWrites() && segment != null) { // segment held in memory
						entry.getValue().appendRequestSessions();
						int rough = segment.getByteLength();
						double seconds = segment.getDuration();
						log.trace("Found segment id {} length {}", segmentId, rough);
						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentLength(rough);
						if (rough > 0) {
							int total = 0;
							try {
								ServletOutputStream aos = response.getOutputStream();
								int read = 0, part = 0;
								
								// send the segment in 188-byte transport stream packets
								do {
									byte[] buf = new byte[188];
									// Each round reads from offset total into a fresh buffer and
									// writes the whole buffer, flushing every 12 packets; the loop
									// stops after the first read that returns 0 or less.
									read = segment.read(buf, total);
									total = total + 188;
									aos.write(buf);
									part = part + 1;
									if(part % 12 == 0){
										aos.flush();
									}
									
								} while(read > 0);
								aos.flush();
							} catch (IOException e) {
								log.warn("Exception writing segment", e);
							} finally {
								TSServletConsumer consumer = sessions.get(request.getSession().getId());
								if (consumer != null) {
									consumer.seconds += seconds;
									consumer.totalBytes += total;
								} 										
							}
						}
					} else if (engine.isDiskWrites() && segment != null) {
						log.trace("getting segment from disk.");
						Path segmentPath = segment.getPath();
						long written = 0;	
						double seconds = segment.getDuration();
						try {
							byte[] buf = Files.readAllBytes(segmentPath);
							written = buf.length;						
							response.setContentLength(buf.length);
							response.getOutputStream().write(buf);
							response.flushBuffer();
						} catch (IOException e) {
							log.warn("Exception sending local segment", e);
						} finally {
							TSServletConsumer consumer = sessions.get(request.getSession().getId());
							if (consumer != null) {
								consumer.seconds += seconds;
								consumer.totalBytes += written;
							}
						}
					} else {
						//404
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						response.setContentLength(0);
						return;
					}
				}
			}		
		}
		
	}

	/**
	 * Serves a VOD playlist from the local file when it is readable; otherwise it asks each
	 * configured cloud storage service for a resource with the same file name and redirects there.
	 * It answers 404 when neither source has it.
	 */
	private void writeVODPlaylist(String streamName, HttpServletRequest request, HttpServletResponse response, IScope scope, String servlet) {
		log.trace("getVODPlaylist for: {}", streamName);
		
		response.setContentType(MediaFile.TYPE_PLAYLIST.contentType); 
		Path localFile = null;
		String remoteUrl = null;
		String playlistFile = String.format("%s%s", streamName, MediaFile.TYPE_PLAYLIST.extension);
		// build the local file
		if (scope != null) {
			// A relative generator means the playlist is looked up as "streams/<name>.m3u8" in the
			// scope's resources, and only the first resource returned is used.
			if (!filenameGenerator.resolvesToAbsolutePath()) {
				log.trace("Using relative path");
				// relative path
				try {					
					Resource resource = scope.getContext().getResources("streams/" + playlistFile)[0];
					URI uri  = resource.getURI();
					log.trace("1 Local path: {}", resource.getFile());
					localFile = Paths.get(uri);
					// The playlist is loaded into TSPlaylist as well as sent, in both the relative
					// and absolute branches.
					TSPlaylist.loadPlayList(resource.getFile().getAbsolutePath());
					if (!Files.isReadable(localFile)) {
						log.warn("Playlist file is not readable: {}", localFile);
						localFile = null;
					}
				} catch (IOException e) {					
					log.warn("Exception finding resource {}  {}  ", localFile, e.getClass().getName());
					localFile = null;
				}
			} else {
				log.trace("Using absolute path");
				// absolute path
				String playlistPath = filenameGenerator.generateFilename(scope, playlistFile, GenerationType.PLAYBACK);
				log.trace("2 Local path: {}", playlistPath);
				localFile = Paths.get(playlistPath);
				if (!Files.isReadable(localFile)) {
					log.warn("Playlist file is not readable: {}", localFile);
					localFile = null;
				} else {
					TSPlaylist.loadPlayList(playlistPath);
				}
			}
		}

		if (localFile != null) {
			long written = 0;
			try {
				byte[] buf = Files.readAllBytes(localFile);
				response.setContentLength(buf.length);
				written = buf.length;
				response.getOutputStream().write(buf);
				response.flushBuffer();
			} catch (IOException e) {
				log.warn("Exception sending local playlist", e);
			} finally {
				String path = scope.getContextPath();
				if(path.startsWith("/")){
					path = path.substring(1);			
				}
				TSServletConsumer consumer = sessions.get(request.getSession().getId());
				if (consumer != null) {					
					consumer.path = path;
					consumer.streamName = streamName;
					consumer.totalBytes += written;										
				}
			}
		} else {
			//Try and find VOD content on remote object
			if (s3Service != null) {				
				List<Resource> results = s3Service.handleResourceRequest(new Object[] { "", playlistFile });
				log.debug("S3 Resources {}", results);
				if (!results.isEmpty()) {
					Optional<Resource> ns = results.stream().filter(p -> p.getFilename().equals(playlistFile)).findFirst();
					try {
						if (ns.isPresent()) {
							remoteUrl = ns.get().getURL().toString();						
						}
					} catch (IOException e) {
						log.warn("Exception getting resource url", e);
					}
				}
			}
			
			
			if (gStorageService != null) {				
				List<Resource> results = gStorageService.handleResourceRequest(new Object[] { "", playlistFile });
				log.info("GS Resources {}", results);
				if (!results.isEmpty()) {
					Optional<Resource> ns = results.stream().filter(p -> p.getFilename().equals(playlistFile)).findFirst();
					try {
						if (ns.isPresent()) {
							//found remote resource
							remoteUrl = ns.get().getURL().toString();						
						}
					} catch (IOException e) {
						log.warn("Exception getting resource url", e);
					}
				}
			}
			
			if (doService != null) {
				List<Resource> results = doService.handleResourceRequest(new Object[] { "", playlistFile });
				log.debug("DO Resources {}", results);
				if (!results.isEmpty()) {
					Optional<Resource> ns = results.stream().filter(p -> p.getFilename().equals(playlistFile)).findFirst();
					try {
						if (ns.isPresent()) {
							remoteUrl = ns.get().getURL().toString();						
						}
					} catch (IOException e) {
						log.warn("Exception getting resource url", e);
					}
				}
			}
			
			if(remoteUrl != null){				
				//send a 301 move to the resource
				response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
				response.setHeader("Location", remoteUrl);
				response.setHeader("Connection", "close");	
				try {
					response.flushBuffer();
				} catch (IOException e) {
					log.warn("Exception flusing response buffer", e);
				}
			}
		}
		
		if(localFile == null && remoteUrl == null) {
			log.debug("Playlist for {} was not found", streamName);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.setContentLength(0);
		}
	}

	/**
	 * Serves a VOD segment only from local disk, resolved the same way as the playlist. It adds
	 * the bytes sent and the segment's playlist duration to the session's consumer, and sends 404
	 * when the file is absent or unreadable.
	 */
	private void writeVODSegment(String segmentName, HttpServletRequest request, HttpServletResponse response, IScope scope, String servlet) {
		log.trace("getVODSegment for: {}", segmentName);
		response.setContentType(MediaFile.TYPE_SEGEMENT.contentType);
		Path localFile = null;
		String segmentFile = String.format("%s%s", segmentName, MediaFile.TYPE_SEGEMENT.extension);
		// build the local file
		if (scope == null) {
			log.trace("No scope for {}", segmentName);
		} else if (!filenameGenerator.resolvesToAbsolutePath()) {
			log.trace("Using relative path");
			// relative path
			try {
				// Only the first resource matching "streams/<name>.ts" is used, as in
				// writeVODPlaylist.
				localFile = Paths.get(scope.getContext().getResources("streams/" + segmentFile)[0].getURI());
			} catch (IOException e) {
				log.warn("Exception finding resource", e);
			}
		} else {
			log.trace("Using absolute path");
			// absolute path
			String fileSource = filenameGenerator.generateFilename(scope, segmentFile, GenerationType.PLAYBACK);
			localFile = Paths.get(fileSource);
		}
		// a segment missing on disk gives a 404
		if (localFile != null && !Files.isReadable(localFile)) {
			localFile = null;
		}

		if (localFile != null) {
			log.trace("3 Local path: {}", localFile);
			long written = 0;
			try {
				byte[] buf = Files.readAllBytes(localFile);
				response.setContentLength(buf.length);
				written = buf.length;
				response.getOutputStream().write(buf);
				response.flushBuffer();
			} catch (IOException e) {
				log.warn("Exception sending local segment", e);
			} finally {
				String path = scope.getContextPath();
				if(path.startsWith("/")){
					path = path.substring(1);
				}
				
				
				double duration = 0;
				// The duration comes from the playlist by base name and index, e.g. "vod1_3" gives
				// findDuration("vod1", 3). Without an underscore and a number after it the duration
				// stays 0.
				int seperator = segmentName.lastIndexOf("_");
				if(seperator > 0 && segmentName.substring(seperator + 1).matches("\\d+")){
					duration = TSPlaylist.findDuration(segmentName.substring(0, seperator), Integer.valueOf(segmentName.substring(seperator + 1)));
				}
				
				TSServletConsumer consumer = sessions.get(request.getSession().getId());
				if (consumer != null) {
					consumer.seconds += duration;
					consumer.totalBytes += written;
					log.trace("client.seconds {}  {}", consumer.seconds, consumer);
				} 
			}
		} else {
			log.trace("Segment {} was not found", segmentName);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.setContentLength(0);
		}
	}
	
	/**
	 * Per-session usage record kept in the sessions map: doGet creates and touches it, the writers
	 * add to it, and flushSessions logs, reports and removes it.
	 */
	public static class TSServletConsumer {
		
		/**
		 * Stream directory without a leading slash; live playlists store it with a trailing slash
		 * and VOD files without one.
		 */
		public String path;

		public String streamName;
		
		/**
		 * Idle limit in milliseconds, shared by all consumers and compared with lastAccess in
		 * flushSessions.
		 */
		public static long Timeout = 30000;

		public long lastAccess;

		public String remoteAdress;

		public long totalBytes;

		/**
		 * Sum of the durations of the segments sent; VOD segments whose names lack a numeric "_n"
		 * suffix add 0.
		 */
		public double seconds = 0;
		
	}
	
}
