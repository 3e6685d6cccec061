/*
 * Logs each consumer statistics report at info level through the plugin's shared logger. The
 * plugin registers it as a statistics listener only when debug logging is on at startup.
 */
package com.veldano.stream.transform.mpegts;

import com.veldano.server.stream.mpegts.IConsumerStatistics;

class ConsumerStatsLogger implements IConsumerStatistics{

    final MPEGTransformPlugin plugin;
    
    ConsumerStatsLogger(MPEGTransformPlugin plugin){
        this.plugin=plugin;
    }
    
    public void receiveStats( String remoteAddress, String path, String name, long byteTotal, double duration ){
         MPEGTransformPlugin.log.info( "HLS receive-stats: remoteAddress {} + path {}  + name {}  + bytes {} + duration {}" ,remoteAddress, path,
                 name, byteTotal, duration );        
    }

}
