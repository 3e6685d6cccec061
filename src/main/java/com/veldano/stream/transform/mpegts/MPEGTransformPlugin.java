/*
 * Starts the MPEG-TS/HLS transform. It loads the HLS settings, registers a factory that builds an
 * HLS side stream per published stream, and attaches itself as publish security to every
 * application scope, both those that exist now and those created later. The static streams map,
 * keyed by variant path, is the shared registry: side streams add and remove themselves, the
 * demand monitor scans it, and lookups such as isVariantRequest read it. Background work goes
 * through submit, schedule and submitQueued, which run tasks on the plugin instance that the
 * license manager holds under NAME.
 */
package com.veldano.stream.transform.mpegts;

import com.veldano.license.LicenseManager;
import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.mpegts.IConsumerStatistics;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class MPEGTransformPlugin extends VeldaNoPlugin implements IStreamPublishSecurity{

	static Logger log = LoggerFactory.getLogger( MPEGTransformPlugin.class );

	public final static String NAME = "VeldaNo-MPEG-TS";

	/**
	 * Keyed by variant path, the context path without its leading slash plus the publish name. An
	 * entry is replaced on re-attach and removed only when the same instance is passed.
	 */
	static ConcurrentMap<String,MPSideStream> streams = new ConcurrentHashMap<>();

	private int itemCount;

	private int itemLength;

	private double itemThreshold;

	private AbstractApplicationContext applicationContext;

	private IScopeListener scopeListener;
	
	private Future<?> monitorFuture;

	/**
	 * Static so factories and side streams can read it through getHLSConfig; it stays null until
	 * doStartProPlugin runs.
	 */
	private static HLSConfig hlsConfig;
	public MPEGTransformPlugin(){
		super();

	}

	@Override
	public void doStartProPlugin( FileSystemXmlApplicationContext ctx ) throws IOException{
		log.info( "Starting MPEGTransform plugin version {}\ncontext: {}", getManifestValue( "MPEGTransformPlugin-Version" ), ctx );

		try{
			String root = System.getProperty( "red5.config_root" );
			// Builds a leading slash, the config root system property, the file separator and
			// hlsconfig.xml into one path. Any exception from loading the file or the bean falls
			// into the defaults branch below.
			applicationContext = new FileSystemXmlApplicationContext( String.format( "/%s%shlsconfig.xml", root, File.separator ) );
			hlsConfig = (HLSConfig) applicationContext.getBean( "hlsConfig" );
			setItemCount( hlsConfig.getItemCount() );
			setItemLength( hlsConfig.getItemLength() );
			setItemThreshold( hlsConfig.getItemThreshold() );
		}catch( Exception e ){
			log.warn( "Setting HLS defaults, due to load exception", e );
			// These defaults use an item count of 5, while a new HLSConfig defaults to 4. Only the
			// count is copied into the fresh config, so its length and threshold keep the
			// HLSConfig defaults of 4 and 0.7.
			setItemCount( 5 );
			setItemLength( 4 );
			setItemThreshold( 0.7 );
			hlsConfig = new HLSConfig();
			hlsConfig.setItemCount( itemCount );
		}
		if( hlsConfig != null ){
			log.info( "HLS config\n\tItemCount {}\n\tItemLength {}\n\tItemThreshold {}\n\tDisk writing enabled {}", itemCount, itemLength, itemThreshold, hlsConfig.isUseDiskWrites() );
		}else{
			log.info( "HLS config\n\tItemCount {}\n\tItemLength {}\n\tItemThreshold {}", itemCount, itemLength, itemThreshold );

		}
		// From here on each ProStream can create an MPSideStream through this factory, which reads
		// hlsConfig, so the config must already be set.
		ProStream.addSideStreamFactory( new SlantSixMPFactory() );

		scopeListener = new ScopeListener( this );
		server.addListener( scopeListener );
		Iterator<IGlobalScope> it = server.getGlobalScopes();
		while( it.hasNext() ){
			IGlobalScope gscope = it.next();
			log.info( "Getting scope {}", gscope.getName() );
			Set<String> names = gscope.getBasicScopeNames( ScopeType.APPLICATION );
			for( String name : names ){
				log.info( "Setting up mpeg-ts scope for {}", name );
				IScope scope = (IScope) gscope.getBasicScope( ScopeType.APPLICATION, name );
				if( scope != null ){
					// Only a MultiThreadedApplicationAdapter handler takes publish security; other
					// handlers are skipped.
					MultiThreadedApplicationAdapter adapter = scope.getHandler() instanceof MultiThreadedApplicationAdapter ? (MultiThreadedApplicationAdapter) scope.getHandler() : null;
					if( adapter != null ){
						adapter.registerStreamPublishSecurity( this );
					}
				}
			}
		}
		// Checked once at start, so enabling debug later does not add the stats logger.
		if( log.isDebugEnabled() ){
			IConsumerStatistics.listeners.add( new ConsumerStatsLogger( this ) );
		}
		super.doStartProPlugin( ctx );
	}

	@Override
	public void doStopProPlugin() throws Exception{
		server.removeListener( scopeListener );
		// ends monitor task
		if( monitorFuture != null ){
			// Interrupting the monitor makes its sleep throw, which ends its loop.
			monitorFuture.cancel( true );
		}
		super.doStopProPlugin();
		// close application context
		if( applicationContext != null ){
			applicationContext.close();
		}
	}

	public boolean isPublishAllowed( IScope scope, String name, String mode ){
		return true;
	}

	public String getName(){
		return NAME;
	}

	/**
	 * Monitors on-demand streams and flushes any stale ones.
	 */
	public void activateMonitor(){
		// The handle is kept so doStopProPlugin can cancel it. Calling this twice replaces the
		// handle, and only the newest task is cancelled on stop.
		monitorFuture = submit( new DemandMonitorTask( this ) );
	}

	public void activateCluster(){
		activateMonitor();
	}

	public void setValidatedLicense( String v ){
		valid = v;
	}

	public int getItemCount(){
		return itemCount;
	}

	public void setItemCount( int itemCount ){
		this.itemCount = itemCount;
	}

	public int getItemLength(){
		return itemLength;
	}

	public void setItemLength( int itemLength ){
		this.itemLength = itemLength;
	}

	public double getItemThreshold(){
		return itemThreshold;
	}

	public void setItemThreshold( double itemThreshold ){
		this.itemThreshold = itemThreshold;
	}

	public static HLSConfig getHLSConfig(){
		return hlsConfig;
	}

	public static Map<String,MPSideStream> getStreams(){
		// A read-only view over the live map, so later additions and removals show through it.
		return Collections.unmodifiableMap( streams );
	}

	public static Map<String,MPSideStream> isVariantRequest( String variantPath ){
		log.debug( "is variant request {} ", variantPath );
		// Collects every registered stream whose provision GUID equals the path; an empty map
		// means nothing matched.
		Map<String,MPSideStream> map = new ConcurrentHashMap<>();
		for( Map.Entry<String,MPSideStream> en : streams.entrySet() ){
			if( en.getValue().isVariant( variantPath ) ){
				map.put( en.getKey() , en.getValue() );
			}
		}
		log.debug( "v-r {}  {}", map.size(), streams.size() );
		return map;
	}

	public static boolean hasStream( String key ){
		log.debug( "look up key {}", key );
		return streams.containsKey( key );
	}

	public static void replaceStream( String key, MPSideStream sideStream ){
		log.info( "registering {}", key );
		// replace changes only an existing entry and returns the old value. A null result means
		// the key was absent, so the put adds it.
		MPSideStream old = streams.replace( key, sideStream );
		if( old != null ){
			log.info( "Old HLS transform has been replaced" );
		}else{
			streams.put( key, sideStream );
		}
	}
	public static void removeStream( String key, MPSideStream sideStream ){
		// Two-argument remove drops the entry only if it still maps to this instance, so a stopped
		// stream cannot remove a newer side stream registered under the same path.
		if( streams.remove( key, sideStream ) ){
			log.debug("{} removed from streams map", key  );
		}
	}
	public static Future<?> submit( Runnable task ){
		// Looks up the plugin registered under NAME on every call, so these helpers depend on the
		// license manager already holding that plugin.
		return LicenseManager.getInstance().getPlugin( NAME ).submitTask( task );
	}

	/**
	 * Schedules a task with the given delay and rate.
	 *
	 * @param command
	 * @param delay
	 * @param rate
	 * @return handle to future task
	 */
	public static Future<?> schedule( Runnable command, long delay, long rate ){
		return LicenseManager.getInstance().getPlugin( NAME ).scheduleTask( command, delay, rate );
	}
	
	public static Future<?> submitQueued( Runnable command ){
		return LicenseManager.getInstance().getPlugin( NAME ).submitQueuedTask( command );
	}
}
