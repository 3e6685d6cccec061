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
            // An interrupt during this delay is swallowed, and preroll still runs.
            Thread.sleep( 1000 );
        }catch( InterruptedException e ){
        }
        stream.preroll();
        
    }

}
