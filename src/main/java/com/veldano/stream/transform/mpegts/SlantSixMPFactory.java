/*
 * Builds the HLS side stream for a newly published stream. It derives the variant path and id from
 * the scope and name, wires the shared HLS config into a new segmentation engine and TS container
 * writer, and submits a preroll task whose future the side stream keeps for cancellation.
 * Registration in the plugin's map happens later, in onAttach.
 */
package com.veldano.stream.transform.mpegts;

import com.veldano.cluster.streams.Provision;
import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.stream.transform.mpegts.encoder.ContainerWriterTS;
import com.veldano.stream.transform.mpegts.encoder.consumer.SegmentationEngine;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlantSixMPFactory implements SideStreamFactory{

	private static Logger log = LoggerFactory.getLogger( SlantSixMPFactory.class );

	public ISideStream create( IScope scope, String publishName, ProStream stream ) throws Exception{
		log.debug( "Starting transform for {}  in  {}   {}", publishName, scope.getContextPath(), stream.getPublishedName() );
		MPSideStream ms = new MPSideStream();
		// Registered first, so the side stream hears termination through streamStopped.
		stream.addTerminationEventListener( ms );

		// Example: context path "/live" and publish name "cam1" give variant path "live/cam1" and
		// id "hls//live/cam1"; a context path already ending in "/" gets no second slash.
		String varpath = scope.getContextPath();
		if( varpath.startsWith( "/" ) ){
			varpath = varpath.substring( 1 );
		}
		if( !varpath.endsWith( "/" ) ){
			varpath = varpath.concat( "/" );
		}
		varpath=varpath.concat( publishName );
		ms.id = "hls//".concat( varpath);
		ms.variantPath = varpath;
		
		ms.config = MPEGTransformPlugin.getHLSConfig();
		log.info( "create side stream {} from {} Force VOD Record {} " , ms.id, stream.getPublishedName(), ms.config.isForceVODRecord() );
		// The engine receives the raw context path, leading slash included, while the map key uses
		// the trimmed form.
		ms.engine = new SegmentationEngine( scope.getContextPath(), publishName, ms.config.getItemCount(), ms.config.getItemLength(), ms.config.isUseDiskWrites(), stream );
		ms.containerWriter = new ContainerWriterTS( ms.engine,ms.config.getItemLength(), ms.config.getItemThreshold(), stream );

		if( ms.config.isForceVODRecord() ){
			ms.engine.setRecording( true );
		}
		ms.containerWriter.setContext( scope.getContextPath(), publishName );
		if( ms.containerWriter.getProvision() != null ){
			Provision prov = ms.containerWriter.getProvision();
			log.info( "provision guid:{}, level:{}", prov.getGuid(),ms.containerWriter.getProvisionLevel() );
		}
		
		// Returns at once, and preroll starts about a second later on the plugin's task thread.
		ms.future = MPEGTransformPlugin.submit( new PrerollTask( this, ms ) );

		return ms;
	}

}
