/*
 * Runs a side stream's preroll on a plugin task after a one-second delay. The factory submits it
 * and the side stream keeps its future, so a stream stop can cancel it.
 */
package com.veldano.stream.transform.mpegts;

class PrerollTask implements Runnable{

    final MPSideStream stream;
    
    final SlantSixMPFactory factory;
    
    PrerollTask(SlantSixMPFactory factory, MPSideStream stream){
        this.factory=factory;
        this.stream=stream;
    }
    
    public void run(){
        try{
            // An interrupt during this delay ends the task before preroll.
            Thread.sleep( 1000 );
        }catch( InterruptedException e ){
            return;
        }
        stream.preroll();
        
    }

}
