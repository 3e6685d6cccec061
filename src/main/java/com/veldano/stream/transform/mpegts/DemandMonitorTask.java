/*
 * Runs a loop that wakes every 6 seconds until its thread is interrupted. On each pass it prunes
 * servlet sessions, flushes the playlist cache, checks each registered side stream for request
 * timeout and flushes stats. Each step after the session flush sits in its own try block, so an
 * exception in one does not stop the others or end the loop.
 */
package com.veldano.stream.transform.mpegts;

import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;
import com.veldano.stream.transform.mpegts.server.StatsReporterTask;
import com.veldano.stream.transform.mpegts.server.TSServlet;

import java.util.Map;

class DemandMonitorTask implements Runnable{

    final MPEGTransformPlugin plugin;
    
    DemandMonitorTask(MPEGTransformPlugin plugin){
        this.plugin=plugin;
    }
    
    public void run(){
        Thread.currentThread().setName( "HLS-stream-demand-monitor" );
        while( true ){
            try{
                // The plugin cancels this task's future with interruption on stop, and the loop
                // checks for that interrupt only through this sleep.
                Thread.sleep( 6000 );
            }catch( InterruptedException e ){
                // exit when interrupted
                return;
            }
            // flush out session map to remove stale sessions
            TSServlet.flushSessions();
            // flushes VOD playlist cache
            try{
                MPEGTransformPlugin.log.debug( "Check vod streams for timeouts." );
                TSPlaylist.flushPlaylistCache();
            }catch( Exception e ){}
            try{
                MPEGTransformPlugin.log.debug( "Check streams for timeouts." );                
                // Iterates the live concurrent map, so streams added or removed during the pass
                // may or may not be visited.
                for( Map.Entry<String,MPSideStream> entry : MPEGTransformPlugin.streams.entrySet() ){
                    MPSideStream stream = entry.getValue();
                    stream.checkTimeout();
                }
            }catch( Exception e ){}
            
            try{
                // call the stats reporting/flushing method
                StatsReporterTask.DoFlush();
            }catch( Exception ex ){
            }
        }
    }
    
}
