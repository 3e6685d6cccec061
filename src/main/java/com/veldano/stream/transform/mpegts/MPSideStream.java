/*
 * Adapts one published stream to HLS. The factory fills its fields, onAttach registers it in the
 * plugin's streams map, preroll activates the TS container writer once audio and video show up,
 * and each packet is handed to that writer. Viewer requests are tracked through
 * appendRequestSessions and checkTimeout, which send consumer connect and disconnect events to the
 * ProStream and, when clustered, start stream demand. When the stream stops, it removes itself
 * from the map and cancels its preroll task.
 */
package com.veldano.stream.transform.mpegts;

import com.veldano.cluster.streams.Provision;
import com.veldano.override.IProStream;
import com.veldano.override.ISideStream;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.stream.transform.mpegts.encoder.ContainerWriterTS;
import com.veldano.stream.transform.mpegts.encoder.consumer.SegmentationEngine;

import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.PipeConnectionEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPSideStream implements ISideStream, ProStreamTerminationEventListener{

	/**
	 * Milliseconds without a request before checkTimeout releases demand. Because the monitor
	 * wakes every 6 s, the release happens between 30 s and about 36 s after the last request.
	 */
	public static long Stream_On_Demand_Session_Timeout = 30000;

	private static Logger log = LoggerFactory.getLogger( MPSideStream.class );

	HLSConfig config;

	ProStream stream;

	String id;

	String variantPath;

	SegmentationEngine engine;

	ContainerWriterTS containerWriter;

	Future<?> future;

	private AtomicLong sessionCount = new AtomicLong();

	/**
	 * Zero until the first request, so a checkTimeout before any request sees a gap far above the
	 * timeout.
	 */
	private long lastRequestTime;

	@Override
	public void streamStopped( IProStream stream ){
		log.info( "Stream stopped {}", stream.getScope().getContextPath(), stream.getPublishedName() );
		// Passes this instance so that a newer side stream under the same path stays in the map.
		MPEGTransformPlugin.removeStream( variantPath, this );
		// The future belongs to the preroll task; cancelling it interrupts its sleep, so preroll
		// returns without activating the writer.
		if( future != null && !future.isDone() ){
			future.cancel( true );
		}
	}

	public Provision getProvision(){
		return containerWriter.getProvision();
	}

	public int  getProvisionLevel(){
		return containerWriter.getProvisionLevel();
	}
	/**
	 * Returns early once audio and video are both seen. Otherwise it waits about 10 s, and keeps
	 * waiting past that while no stream is attached. An interrupt ends the preroll without activating
	 * the writer.
	 */
	public void preroll(){
		log.info( "doing preroll " );
		long prerollEnd = System.currentTimeMillis() + ( 1000 * 10 );
		// Sleeps one second per pass, so both the audio/video check and the deadline are tested at
		// 1 s granularity.
		while( stream == null || prerollEnd > System.currentTimeMillis() ){
			try{
				Thread.sleep( 1000 );
			}catch( InterruptedException e ){
				return;
			}
			if( stream != null ){
				if( containerWriter.getMuxer().isHasAud() && containerWriter.getMuxer().isHasVid() ){
					break;
				}
			}
		}
		// This point is reached either by the break or by the deadline, so the writer may be
		// activated with only audio or only video.
		if( stream.isRecording() ){
			engine.setRecording(  true );
		}
		log.info( "activating hls container a-{}  v-{}  recording: {}", containerWriter.getMuxer().isHasAud(), containerWriter.getMuxer().isHasVid(), stream.isRecording() );
		containerWriter.activate();
	}

	public void packetReceived( IBroadcastStream stream, IStreamPacket packet ){
		containerWriter.packetReceived( stream, packet );
	}
	/**
	 * Releases the connection demand once no request was seen within the timeout window.
	 */
	public void checkTimeout(){		
		// Example: with the last request at t=0, a check at t=29,000 ms keeps the session, while a
		// check at t=30,000 ms releases it.
		if( System.currentTimeMillis() - lastRequestTime >= Stream_On_Demand_Session_Timeout ){
			log.debug( "ending request session" );
			releaseRequestSession();
		}else{
			log.debug( "maintain request session" );  
		}
	}
		
	/**
	 * Records a request against the stream and opens connection demand on the first one.
	 */
	public void appendRequestSessions(){
		//capture last request time
		lastRequestTime = System.currentTimeMillis();
		// getAndIncrement returns the count before the increment, so only the 0 to 1 transition
		// sends CONSUMER_CONNECT_PUSH and starts cluster demand.
		if( this.sessionCount.getAndIncrement( )  == 0 ){
			PipeConnectionEvent pce = PipeConnectionEvent.build( ProStream.NULL_SUBSCRIBER_PIPE, PipeConnectionEvent.EventType.CONSUMER_CONNECT_PUSH, ProStream.NULL_CONSUMER, Collections.<String,Object>emptyMap()  );
			this.stream.onPipeConnectionEvent( pce );			
			if( VeldaNoPlugin.getCluster() != null ){
				VeldaNoPlugin.getCluster().startStreamDemand( stream.getScope(), stream.getPublishedName() );
			}
		}
		// Clamps back to 1, so the count acts as a flag for open demand rather than a tally of
		// clients, and a single timeout release then closes it.
		if( sessionCount.get() > 1 ){
			sessionCount.set( 1 );
		}
		
	}
	
	private void releaseRequestSession(){
		// Only the 1 to 0 step sends CONSUMER_DISCONNECT. From 0, the count drops to -1, no event
		// fires, and the clamp below restores 0.
		if( this.sessionCount.decrementAndGet( ) ==  0 ){
			PipeConnectionEvent pce = PipeConnectionEvent.build( ProStream.NULL_SUBSCRIBER_PIPE, PipeConnectionEvent.EventType.CONSUMER_DISCONNECT, ProStream.NULL_CONSUMER, Collections.<String,Object>emptyMap()  );
			this.stream.onPipeConnectionEvent( pce );
		}
		if( sessionCount.get() < 0 ){
			sessionCount.set( 0 );
		}
	}
	
	public String getId(){
		return id;
	}

	public void onActivate(){
		log.info( "on Activate" );
	}

	public void onAddSubscriber( ISideStreamSubscriber subscriber ){

	}

	public boolean onAttach( ProStream proStream ){
		log.info( "on attach {}", proStream.getPublishedName() );
		MPEGTransformPlugin.replaceStream(  this.variantPath, this );
		stream = proStream;
		this.stream.addStreamListener( this );
		return true;
	}

	public void onDeactivate(){
		log.info( "on Deactivate" );
	}

	public void onRemove(){
		// Undoes the listener added in onAttach, then stops the writer and after it the engine the
		// writer was built with.
		stream.removeStreamListener( this );
		containerWriter.stop();
		engine.stop();
	}

	public void onRemoveSubscriber( ISideStreamSubscriber subscriber ){

	}

	public ProStream getStream(){
		return stream;
	}

	public HLSConfig getConfig(){
		return config;
	}

	public void setConfig( HLSConfig config ){
		this.config = config;
	}
	
	public void onRecord( String path, boolean recording ){
		engine.setRecording( true );
	}
	
	public SegmentationEngine getEngine(){
		return engine;
	}

	public boolean isVariant(String reqpath){
		boolean is = false; 
		// Only provisioned streams can match. The request path loses one leading slash and must
		// equal the provision GUID exactly, for example "/abc" matches GUID "abc".
		if( this.getProvisionLevel() > 0 ){
			// test using guid
			String guidPath = reqpath;
			if( guidPath.startsWith( "/" ) ){
				guidPath = guidPath.substring( 1 );
			}
			log.debug( "isvariant ?  {}  {}  " , guidPath, containerWriter.getProvision() != null ? containerWriter.getProvision().getGuid() : null );
			if( containerWriter.getProvision() != null ){
				if( containerWriter.getProvision().getGuid().equals( guidPath ) ){
					is=true;
				}
			}else{
				log.warn( "No provision" );
			}
		}else{
			log.debug( "Provision level is 0" );
		}
		return is;
	}

	public String getVariantPath(){
		return variantPath;
	}

	
}
