/*
 * Buffers a live RTMP stream's audio, video and metadata packets and, once activated, hands them
 * out in timestamp order in windows of about one second. addPacket copies each packet and either
 * holds it in preQueue or dispatches it to a StreamSplitter. That splitter was given this object
 * as owner and, through createOutput, as its output, so every packet comes back into
 * packetReceived. packetReceived drops video until a sequence header and a keyframe arrive, and
 * audio until its config arrives, then queues the rest by type. activate sends the codec decoder
 * configurations through the same path and sets active, after which take and takeAll merge the
 * three queues. firstTimestamp and lastTimestamp track the span still buffered, which getDuration
 * reports.
 */
package com.veldano.stream.transform.mpegts.encoder;

import com.veldano.override.ProStream;
import com.veldano.server.stream.VeldaNoIO;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.IAudioStreamCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.IVideoStreamCodec;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;

public class MuxMaster implements SplitterReceiver, IStreamListener {
  
  private static Logger logger = Red5LoggerFactory.getLogger(MuxMaster.class);
  
  /**
   * Filled only by packetReceived and drained by take, takeAll and deactivate; only queue heads
   * are compared when merging, so each queue is relied on to hold rising timestamps.
   */
  private ConcurrentLinkedQueue<AudioData> audioQueue = new ConcurrentLinkedQueue<>();
  private ConcurrentLinkedQueue<VideoData> videoQueue = new ConcurrentLinkedQueue<>();
  private ConcurrentLinkedQueue<Notify> notifyQueue = new ConcurrentLinkedQueue<>();
  /**
   * Holds copies from addPacket that arrive before activation and are not configs; it is emptied
   * in arrival order by the first addPacket after activation or by clearAll, and discarded by
   * deactivate.
   */
  private ConcurrentLinkedQueue<IStreamPacket> preQueue = new ConcurrentLinkedQueue<>();
  
  public StreamSplitter splitter;
  /**
   * Set once by videoPresent and audioPresent and never cleared here.
   */
  boolean hasVid;
  boolean hasAud;

  public boolean isHasVid() {
    return hasVid;
  }

  public boolean isHasAud() {
    return hasAud;
  }

  public String streamName;
   
  /**
   * awaitingVideoKey starts false, so the keyframe wait only begins once videoPresent sees video;
   * both config waits start true.
   */
  private boolean awaitingVideoKey; 
  private boolean awaitingVideoConfig = true; 
  private boolean awaitingAudioConfig = true; 
  private AtomicBoolean active = new AtomicBoolean();
  private ProStream proStream;
  private boolean draining;
  /**
   * Long.MAX_VALUE means no packet seen yet, and getDuration returns 0 then; packetReceived lowers
   * it and take/takeAll raise it to the newest timestamp handed out.
   */
  private long firstTimestamp = Long.MAX_VALUE;
  private long lastTimestamp = 0;
    
  public MuxMaster(ProStream proStream) {
    this.proStream = proStream;
    streamName = "temp";
    if(proStream !=null) {
      streamName = proStream.getPublishedName();
    }
    
    logger.debug("mux wake {}",streamName);

    // The owner must be set before init, because init asks the owner for the output listener;
    // createOutput answers with this object when the name matches.
    splitter = new StreamSplitter();
    splitter.setOwner(this);
    splitter.init(streamName);
  }
  
  public void addPacket(IStreamPacket packet, String type) {
    
    IStreamPacket streamPacket = null;
    
    try {
      // Only the copy is queued or dispatched; if copying throws, the original still marks audio
      // or video presence below but is otherwise dropped.
      streamPacket = VeldaNoIO.copy(packet);
    } catch (Exception e) {
      logger.warn("Exception making packet copy",e);
    }
    
    if(packet instanceof VideoData) {
      videoPresent();
    } else if(packet instanceof AudioData) {
      audioPresent();
    }
    
    if(streamPacket!=null) {
      // We are not active and we have received a config.
      if(!active.get() && isConfigPacket(streamPacket)) {
        dispatch(streamPacket);
      } else if(active.get()) {
        // Flushing first keeps packets held before activation ahead of the new one.
        if(!preQueue.isEmpty()) flushPreQueue();
        dispatch(streamPacket);
      } else {
        preQueue.add(streamPacket);
      }
    }
    
  }
  
  /**
   * Given incoming packet, check if it is config data for video or audio
   * @param packet incoming packet to check for
   * @return true if video or audio config or false if normal stream
   */
  private boolean isConfigPacket(IStreamPacket packet) {
    final IoBuffer buffer = packet.getData();
    if (buffer != null && buffer.remaining() > 1) { // if this is streaming AMF we will get audio spec and start of image as byte
      // This reads the first two bytes, so a shorter body is no config; rewind returns the
      // position to 0, not to where it was. 0x17 with type 0 is the AVC sequence header and 0xaf
      // with type 0 is the AAC sequence header.
      int frametype = buffer.get() & 0xff; // frametype 4b, videocodec 4b
      int command = buffer.get() & 0xff; // packet type      
      buffer.rewind();
      if(frametype == 0x17 && command == 0x0) {
        return true;
      }
      if(frametype == 0xaf && command == 0x0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Decodes the frametype and command type of Audio or Video packets
   * @param packet incoming packet to check for
   * @return true if video or audio config or false if normal stream
   */
  private boolean isConfigOrRawAudio(IStreamPacket packet) {
    final IoBuffer buffer = packet.getData();
    if (buffer != null && buffer.remaining() > 1) { // if this is streaming AMF we will get audio spec and start of image as byte
      int frametype = buffer.get() & 0xff; // frametype 4b, videocodec 4b
      int command = buffer.get() & 0xff; // packet type      
      buffer.rewind();
      if(frametype == 0x17 && command == 0x0) {
        return true;
      }
      if(frametype == 0xaf && command == 0x0) {
        return true;
      }
      // Audio whose first byte is not 0xaf is not AAC and has no sequence header to wait for, so
      // this clears awaitingAudioConfig as a side effect and lets the packet pass.
      if(packet instanceof AudioData && frametype != 0xaf) {
        logger.debug("aud config not required {} ", frametype);
        awaitingAudioConfig = false;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Decodes the frametype of RTMP video packets, checking for keyframes
   * @param packet incoming packet to check for
   * @return true if keyframe or false if not
   */
  private boolean isKeyframe(IStreamPacket packet) {
    final IoBuffer buffer = packet.getData();
    if (buffer != null && buffer.remaining() > 1) {
      int frametype = buffer.get() & 0xff; // frametype 4b, videocodec 4b
      int command = buffer.get() & 0xff; // packet type      
      buffer.rewind();
      // 0x17 is an AVC keyframe in the FLV video tag header; requiring a packet type other than 0
      // keeps a sequence header from counting as the keyframe.
      if(frametype == 0x17 && command != 0x0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Packets of any other type are ignored.
   */
  private void dispatch(IStreamPacket packet) {
      if (packet instanceof AudioData) {
        splitter.audioReceived(packet);
      } else if (packet instanceof VideoData) {
        splitter.videoReceived(packet);
      } else if (packet instanceof Notify) {
        splitter.metaReceived(packet);
      }
  }
  
  /**
   * Heads are compared each round: metadata goes first when it is not later than either head,
   * video only when strictly earlier than audio, and otherwise audio, so audio wins a tie with
   * video. With video at 0,40,… and audio at 0,23,…, audio 0 comes first, then video 0, and the
   * loop stops after taking the first packet stamped 1000 or more above the earliest one taken.
   */
  public Queue<IStreamPacket> take() {
    Queue<IStreamPacket> output = new ConcurrentLinkedQueue<>();
    
    long min = Long.MAX_VALUE;
    long max = 0;
 
    long timeLimit = 0;
    
    // Snapshotting the count caps the polls at what was queued when the call began.
    int nAvailable = notifyQueue.size() + videoQueue.size() + audioQueue.size();
    
    if(active.get()) {
      while(nAvailable > 0 && timeLimit < 1000 ) {
        long nTimestamp = Long.MAX_VALUE;
        long vTimestamp = Long.MAX_VALUE;
        long aTimestamp = Long.MAX_VALUE;
        
        if(notifyQueue.size() > 0 ) {
          nTimestamp  = notifyQueue.peek().getTimestamp();
        }
        
        if(videoQueue.size() > 0 ) {
          vTimestamp = videoQueue.peek().getTimestamp();
        }
        
        if(audioQueue.size() > 0 ) {
          aTimestamp = audioQueue.peek().getTimestamp();
        }
        
        if(draining && preQueue.size()+videoQueue.size()+audioQueue.size()==0) {
          draining = false;
        }
        
        if(nTimestamp < Long.MAX_VALUE && nTimestamp <= aTimestamp && nTimestamp <= vTimestamp) {
          min = Math.min(min,nTimestamp);
          max = Math.max(max,nTimestamp);
          output.add(notifyQueue.poll());
          nAvailable--;
        } else if(vTimestamp < aTimestamp)  {
          min = Math.min(min,vTimestamp);
          max = Math.max(max,vTimestamp);
          output.add(videoQueue.poll());
          nAvailable--;
        } else if(aTimestamp <= vTimestamp && aTimestamp < Long.MAX_VALUE ) {
          min = Math.min(min,aTimestamp);
          max = Math.max(max,aTimestamp);
          output.add(audioQueue.poll());
          nAvailable--;
        }
        
        // All heads stay at MAX_VALUE only when the queues are empty, for instance when deactivate
        // emptied them under the count. Nothing is polled then, so breaking here keeps the loop
        // from spinning.
        if(nTimestamp == Long.MAX_VALUE && vTimestamp == Long.MAX_VALUE && aTimestamp == Long.MAX_VALUE) {
          break;
        }
        
        timeLimit = max-min;
      }


    }
  
    // Raising firstTimestamp to the newest timestamp handed out makes getDuration cover only what
    // is still buffered; when nothing was taken, max stays 0 and nothing changes.
    if(firstTimestamp< max ) firstTimestamp = max;

    return output;
  }
  
  @Override
  public IStreamListener createOutput(String name) {
    logger.debug("createOutput {} {}",streamName,name);
    // Any other name gets null, which leaves the splitter with no listener.
    if(streamName!=null && streamName.equals(name)) {
      return this;
    }
    return null;
  }

  public long getDuration() {
    if(firstTimestamp == Long.MAX_VALUE) return 0;
    return lastTimestamp-firstTimestamp; 
  }

  @Override
  public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {

    // The bounds are updated before the gates below, so dropped packets still count toward the
    // duration.
    firstTimestamp = Math.min(firstTimestamp, packet.getTimestamp());
    lastTimestamp = Math.max(lastTimestamp, packet.getTimestamp());
    if (packet instanceof VideoData) {
      // For video the raw-audio branch cannot match, so this is true only for the two
      // sequence-header byte patterns.
      boolean isConfig = isConfigOrRawAudio(packet);
      if(!active.get()) logger.debug("vd conf  {}  ",isConfig);
      if(awaitingVideoConfig && isConfig) {
        logger.debug("hls vid config found");
        awaitingVideoConfig = false;
      }
      // Only a keyframe that is not a header ends the wait; headers still pass while waiting, so
      // the decoder config is not lost.
      if(awaitingVideoKey && isKeyframe(packet) && !isConfig) {
        logger.debug("hls vid key found");
        awaitingVideoKey = false;
      }

      if(awaitingVideoConfig) {
        logger.debug("drop video for conf");
        return;
      }
      
      if(awaitingVideoKey && !isConfig) {
        logger.debug("drop video for key");
        return;
      }
      
      videoQueue.add((VideoData) packet);
    } else if (packet instanceof Notify) {
      notifyQueue.add((Notify) packet);
    } else if (packet instanceof AudioData) {
      boolean isConfig = isConfigOrRawAudio(packet);
      // Audio is dropped until an AAC header or any non-AAC packet arrives; that first passing
      // packet is itself queued.
      if(awaitingAudioConfig && !isConfig) {
        logger.debug("drop audio for aud config {}", packet.getTimestamp());
        return;
      } else if(awaitingAudioConfig) {
        logger.debug("hls aud config found");
        awaitingAudioConfig = false;
      }
      
      audioQueue.add((AudioData) packet);
    }
  }
  
  /**
   * Uses the same merge order as take but with no one-second window, draining everything counted
   * at the call; it returns an empty queue while inactive.
   */
  public Queue<IStreamPacket> takeAll() {
    Queue<IStreamPacket> output = new ConcurrentLinkedQueue<>();
    
    long max = 0;
    
    int nAvailable = notifyQueue.size() + videoQueue.size() + audioQueue.size();
    
    if(active.get()) {
      while(nAvailable > 0) {
        long nTimestamp = Long.MAX_VALUE;
        long vTimestamp = Long.MAX_VALUE;
        long aTimestamp = Long.MAX_VALUE;
        
        if(notifyQueue.size() > 0 ) {
          nTimestamp  = notifyQueue.peek().getTimestamp();
        }
        
        if(videoQueue.size() > 0 ) {
          vTimestamp = videoQueue.peek().getTimestamp();
        }
        
        if(audioQueue.size() > 0 ) {
          aTimestamp = audioQueue.peek().getTimestamp();
        }
        
        if(draining && preQueue.size()+videoQueue.size()+audioQueue.size()==0) {
          draining = false;
        }
        
        if(nTimestamp < Long.MAX_VALUE && nTimestamp <= aTimestamp && nTimestamp <= vTimestamp) {
          max = Math.max(max,nTimestamp);
          output.add(notifyQueue.poll());
          nAvailable--;
        } else if(vTimestamp < aTimestamp)  {
          max = Math.max(max,vTimestamp);
          output.add(videoQueue.poll());
          nAvailable--;
        } else if(aTimestamp <= vTimestamp && aTimestamp < Long.MAX_VALUE ) {
          max = Math.max(max,aTimestamp);
          output.add(audioQueue.poll());
          nAvailable--;
        }
        
        if(nTimestamp == Long.MAX_VALUE && vTimestamp == Long.MAX_VALUE && aTimestamp == Long.MAX_VALUE) {
          break;
        }
      }
    }
  
    if(firstTimestamp< max ) firstTimestamp = max;

    return output;
  }


  /**
   * Decoder configs are dispatched before active is set, so they reach packetReceived ahead of
   * later packets. The audio one is stamped 0, while the video one gets no timestamp here. Held
   * preQueue packets are not sent until the next addPacket.
   */
  public void activate() {
    logger.debug("{} activate, draining pre-que packet count: {}", streamName, preQueue.size());
    IAudioStreamCodec aCodec = null;
    IVideoStreamCodec vCodec = null;
    VideoData vConfig = null;
    AudioData aConfig = null;
    
    if(proStream!=null) {
      IStreamCodecInfo codecInfo = proStream.getCodecInfo();
      if(codecInfo!=null) {
        aCodec = codecInfo.getAudioCodec();
        if (aCodec!=null) {
          IoBuffer conf = aCodec.getDecoderConfiguration();
          if (conf != null) {
            aConfig = new AudioData(conf,true);
            aConfig.setTimestamp(0);
            dispatch(aConfig);
            logger.debug("activated audio codec");
          }
        }
        
        vCodec = codecInfo.getVideoCodec();
        if(vCodec!=null) {
          IoBuffer conf = vCodec.getDecoderConfiguration();
          if (conf != null) {
            vConfig = new VideoData(conf,true);
            dispatch(vConfig);
            logger.debug("activated video codec");
          }
        }
      }
    }
    
    if(hasVid==true && vConfig==null) {
      logger.debug("video private data not present");
    }
    
    if(hasAud==true && aConfig==null) {
      logger.debug("audio private data not present");
    }
    
    active.set(true);
  }
  
  
  /**
   * Empties all four queues but leaves active, the gating flags and the timestamps unchanged.
   */
  public void deactivate() {
    logger.debug("{} deactivate, clearing everything - preQue: {} rpcs: {} audio: {} video: {}", streamName, preQueue.size(), notifyQueue.size(), audioQueue.size(), videoQueue.size());
    preQueue.clear();
    notifyQueue.clear();
    audioQueue.clear();
    videoQueue.clear();
  }
  
  /**
   * preQueue is not counted here.
   */
  public int getQueuedSizes() {
    return notifyQueue.size() + audioQueue.size() + videoQueue.size();
  }
  
  private void flushPreQueue() {
    while(preQueue.size() > 0) {
      dispatch(preQueue.poll());
    }
  }
  
  /**
   * The non-short-circuit | reads every size, and the result says whether any queue held packets;
   * the held packets are then dispatched whether or not the stream is active.
   */
  public boolean clearAll() {
    boolean ret = preQueue.size() > 0 | notifyQueue.size() > 0 | audioQueue.size() > 0 | videoQueue.size() > 0;    
    
    draining = true;
    while(preQueue.size() > 0) {
      dispatch(preQueue.poll());
    }    
    
    return ret;
  }
  
  /**
   * Only the first audio packet changes state, so the audio-config wait is armed once per
   * instance.
   */
  public void audioPresent() {
    
    if(hasAud == false) {
      logger.debug("toggle audio present true");
      hasAud = true;
      awaitingAudioConfig = true;
    }
  }
  
  public void videoPresent() {
    if(hasVid == false) {
      logger.debug("toggle video present true");
      hasVid = true;
      awaitingVideoKey = true;
      awaitingVideoConfig = true;
    }
    
  }

  /**
   * Widens getDuration by 1000 with no packet; packetReceived keeps the larger value because it
   * takes a maximum.
   */
  public void bumpTime() {
    lastTimestamp+=1000;
  }
}
