/*
 * Holds the HLS segmenting settings that the plugin loads as a bean from its XML file, or builds
 * with defaults when loading fails. Every field is a plain getter and setter value except the
 * post-processor list and the mode.
 */
package com.veldano.stream.transform.mpegts;

import com.veldano.media.PostProcessMode;

import java.util.LinkedList;
import java.util.Set;

import org.red5.media.processor.IPostProcessor;

public class HLSConfig{

	/**
	 * Default 4, but the plugin's load-failure path sets 5 on a fresh instance instead.
	 */
	private int itemCount = 4;

	private int itemLength = 4;

	private double itemThreshold = 0.7;

	/**
	 * When true, the factory creates each segmentation engine with disk writes enabled, and the
	 * plugin logs this value at startup.
	 */
	private boolean useDiskWrites = true;

	/**
	 * Null until setWriterPostProcessors is first called, so getWritePostProcessors can return
	 * null.
	 */
	private LinkedList<Class<IPostProcessor>> writePostProcessors;

	/**
	 * When true, the factory turns recording on for every new segmentation engine.
	 */
	private boolean forceVODRecord;

	private boolean debug;

	private PostProcessMode postProcessMode = PostProcessMode.LEGACY;


	public HLSConfig(){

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

	public boolean isUseDiskWrites(){
		return useDiskWrites;
	}

	public void setUseDiskWrites( boolean useDiskWrites ){
		this.useDiskWrites = useDiskWrites;
	}

	public LinkedList<Class<IPostProcessor>> getWritePostProcessors(){
		return writePostProcessors;
	}

	/**
	 * Calling this again adds to the existing list rather than replacing it. Names that fail to
	 * load are logged and dropped. The cast is unchecked, so a loaded class that does not
	 * implement IPostProcessor is still kept.
	 */
	@SuppressWarnings( "unchecked" )
	public void setWriterPostProcessors( Set<String> postprocessors ){
		if( writePostProcessors == null ){
			writePostProcessors = new LinkedList<>();
		}
		for( String name : postprocessors ){
			try{
				writePostProcessors.add( ( Class<IPostProcessor> ) Class.forName( name ) );
			}catch( Exception e ){
				// skip classes that cannot be loaded
				MPEGTransformPlugin.log.warn( "Post processor {} could not be loaded", name, e );
			}
		}
	}

	public boolean isForceVODRecord(){
		return forceVODRecord;
	}

	public void setForceVODRecord( boolean forceVODRecord ){
		this.forceVODRecord = forceVODRecord;
	}

	public boolean getDebug(){
		return debug;
	}

	public void setDebug( boolean enableDebug ){
		debug = enableDebug;
	}

	public void setPostProcessMode( int mode ){
		// Maps an ordinal to the enum constant: mode 0 gives the first declared constant, and any
		// mode outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
		postProcessMode = PostProcessMode.values()[mode];
	}

	public PostProcessMode getPostProcessMode(){
		return postProcessMode;
	}

}
