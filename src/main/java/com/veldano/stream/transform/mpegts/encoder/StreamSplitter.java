/*
 * Routes packets from MuxMaster to the listener the owner returns in init, transcoding Speex audio
 * to AAC along the way. Video, metadata and non-Speex audio pass through unchanged. Speex payloads
 * are decoded to PCM into a FIFO, and flushAacFrames cuts that PCM into blocks, encodes each block
 * as AAC and sends it as an FLV-style AAC packet, with a config packet at least every two seconds.
 * setOwner must run before init, and output must be set before any packet arrives.
 */
package com.veldano.stream.transform.mpegts.encoder;

import com.veldano.media.transform.codec.AACEncoder;
import com.veldano.util.AudioFiFoSampler;

import java.io.StreamCorruptedException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AudioCodec;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.xiph.speex.Bits;
import org.xiph.speex.SpeexDecoder;

public class StreamSplitter {

  private static Logger logger = Red5LoggerFactory.getLogger(StreamSplitter.class);
  private SplitterReceiver receiver;
  private IStreamListener output;
  
  
  private SpeexDecoder speexDecoder;
  private AudioFiFoSampler fifo = new AudioFiFoSampler();
  /**
   * Counts decoded samples at two bytes each.
   */
  private long sampleCount;
  private AACEncoder aacEncoder;
  /**
   * Shared scratch space for the encoder; each frame is copied out of it before the next encode.
   */
  public byte[] outBuffer = new byte[4096];
  private long aacHandle;
  /**
   * Number of AAC frames sent so far; together with baseTimestamp it sets each frame's timestamp.
   */
  private long frameCount;
  private int baseTimestamp;
  
  public void init(String name) {
    logger.debug("init {}",name);
    if(receiver!=null) {
      output = receiver.createOutput(name);
    } else {
      logger.warn("no owner for output generation");
    }
  }

  public void audioReceived(IStreamPacket packet) {
    IoBuffer audioData = packet.getData();
    if (logger.isTraceEnabled()) {
      logger.trace("audioReceived: {}", audioData);
    }
    // check the byte
    int flv_audio_codec = ((audioData.get() & 0xF0) >> 4);
    
    // The codec id is the high nibble of the first byte, and reading it moves the buffer on by
    // one, so the Speex payload starts after it and both branches rewind before the packet goes
    // anywhere else.
    if(flv_audio_codec == AudioCodec.SPEEX.getId()) {
      if(speexDecoder==null) {
        // The first Speex packet's timestamp anchors every AAC timestamp; the rate 16000 here must
        // agree with the encoder and with the divisor in flushAacFrames.
        baseTimestamp = packet.getTimestamp();
        speexDecoder = new SpeexDecoder();
        speexDecoder.init(1, 16000, 1, false);
      }
      
      if (audioData.hasRemaining()) {
        // create a buffer
        byte[] speexBytes = new byte[audioData.remaining()];
        // take the data
        audioData.get(speexBytes);
        // decode result
        
        int ret = 0;
        // allow the decoder to decode, 
        try {
          if (logger.isDebugEnabled()) {
              Bits bits = speexDecoder.getBits();
              logger.debug("Speex decoder - {}/{} bits: {} data: {}", new Object[] { speexDecoder.getSampleRate(), speexDecoder.getChannels(), bits, Hex.encodeHexString(speexBytes) });
          }
          ret = speexDecoder.processData(speexBytes, 0, speexBytes.length);
          logger.debug("decoded ret {}   {} ",ret, speexBytes.length);
        } catch (StreamCorruptedException e) {
          logger.warn("Stream corruption in process",e);
        }
        
        // get the proccesed data
        int decSize = speexDecoder.getProcessedDataByteSize();
        if (decSize > 0) {
          byte[] decData = new byte[decSize];
          // get processed data bytes
          speexDecoder.getProcessedData(decData, 0);

          logger.debug("decoded size {}",decData.length);
          fifo.put(decData);
          // The PCM is 16-bit, so half the byte count is the sample count.
          sampleCount += (decData.length/2);
        }
        
        // The loop keeps asking for more frames while the last call returned a positive value; an
        // exception leaves ret at 0 and ends it.
        while(ret > 0) {
          ret = 0;    
          // allow the decoder to decode, 
          try {
              ret = speexDecoder.reprocessData();
              logger.debug("redecoded ret {}   {} ",ret, speexBytes.length);
          } catch (StreamCorruptedException e) {
              logger.warn("Stream corruption in reprocess",e);
          }
            
          // get the proccesed data
          int redecSize = speexDecoder.getProcessedDataByteSize();
          if (redecSize > 0) {
              byte[] redecData = new byte[redecSize];
              // get processed data bytes
              speexDecoder.getProcessedData(redecData, 0);
              logger.debug("redecoded size {}",redecData.length);
              fifo.put(redecData);
            sampleCount += (redecData.length/2);
          }
        }
               
      } else {
        logger.debug("No remaining audio data found");
      }
      // Rewinding restores the codec byte for anyone reading the packet later.
      audioData.rewind();
      flushAacFrames();
    } else {
      audioData.rewind();
      output.packetReceived(null,packet);
    }
  }

  public void videoReceived(IStreamPacket packet) {
    output.packetReceived(null,packet);
  }

  public void metaReceived(IStreamPacket packet) {
    output.packetReceived(null,packet);
  }
  
  
  /**
   * sendConfig starts true and lastConfigSentTime starts at 0, so the first frame is always
   * preceded by a config.
   */
  private boolean sendConfig = true;
  private long lastConfigSentTime;
  private void flushAacFrames() {
  

    
    byte[] audioSamples = null;
    
    // 2048 bytes of 16-bit mono PCM is 1024 samples, the AAC frame length used in the timestamp
    // below.
    while( (audioSamples = fifo.get(2048))!=null ) {//1024
      byte[] encoded = encodeAac(audioSamples);
      
      if(encoded != null) {
        // Example: with baseTimestamp 5000 and frameCount 3, this gives 5.0 + 3072/16000 = 5.192
        // s, which is sent as 5192.
        double audioTimestamp = baseTimestamp / 1000.0 + ( ( ( frameCount *1024) / 16000.0) ); // 1024 = samples per frame
        logger.debug("aac packet ready {}", audioTimestamp);
        frameCount++;
        
        // The interval is measured in wall-clock milliseconds, not stream time.
        if(System.currentTimeMillis()-lastConfigSentTime>2000) {
          sendConfig = true;// every 2 seconds send config
          lastConfigSentTime = System.currentTimeMillis();
        }
        
        if(sendConfig) {
          sendConfig = false;
          logger.debug("dispactch aac config {}", audioTimestamp);

/*
 * 6.3.5 ISO/IEC 14496-3 audioObjectType : 5 bits samplingFrequencyIndex : 4 bits if(
 * samplingFrequencyIndex == 0xf ) samplingFrequency : 24 bits channelConfiguration : 4
 * bits GASpecificConfig( ); }
 */
          int objType = 2;  //AAC-LC
          int rate    = 8; // 16000
          int channels = 1; // mono
          
          
          IoBuffer buffer = IoBuffer.allocate(4);
          buffer.put( (byte)0xaf );
          buffer.put( (byte)0x00 );
          // Example: objType 2, rate index 8 and channels 1 give (16|4)=0x14 and
          // (0<<7)|(1<<3)=0x08, so the packet body is af 00 14 08.
          buffer.put( new byte[] {  (byte)((objType<<3) | (rate>>1 &0x7)) , (byte)( ((rate &0x1) <<7) | ((channels & 0xf) <<3) ) } );
          buffer.flip();
  
  
          AudioData audioData = new AudioData(buffer);
          audioData.setHeader(new Header());
          audioData.getHeader().setTimer((int) (audioTimestamp * 1000));
          audioData.setTimestamp((int) (audioTimestamp * 1000));
          output.packetReceived(null,audioData);
        }
        
        IoBuffer buffer = IoBuffer.allocate(2+encoded.length);
        // 0xaf followed by 0x01 marks a raw AAC frame, and MuxMaster recognizes it by this first
        // byte.
        buffer.put( (byte)0xaf );
        buffer.put( (byte)0x01 );
        buffer.put(encoded);
        buffer.flip();


        AudioData audioData = new AudioData(buffer);
        audioData.setHeader(new Header());
        audioData.getHeader().setTimer((int) (audioTimestamp * 1000));
        audioData.setTimestamp((int) (audioTimestamp * 1000));
        output.packetReceived(null,audioData);
      }
    }
    
  }
  
  /**
   * Opens the encoder on first use; a handle of -1 makes every call return null, and the frame is
   * then skipped. The frame length comes big-endian from bytes 1 to 4 of lenBytes, not from
   * encode's return value.
   */
  private byte[] encodeAac(byte[] data) {
    int len;
    
    if(aacEncoder==null) {
      aacEncoder = new AACEncoder();
      aacHandle = aacEncoder.open(1, 16000);
    }
    
    if(aacHandle != -1) {
      byte[] lenBytes = new byte[6];
      if( (len = aacEncoder.encode(data, lenBytes , outBuffer, aacHandle) ) > 0 ) {
        len = ((lenBytes[1] & 0xFF) << 24) | ((lenBytes[2] & 0xFF) << 16) |
            ((lenBytes[3] & 0xFF) << 8) | (lenBytes[4] & 0xFF);
        return Arrays.copyOfRange(outBuffer, 0, len);
      }

    }
    return null;
  }

  public SplitterReceiver getOwner() {
    return receiver;
  }

  /**
   * Must be called before init, which reads the owner.
   */
  public void setOwner(SplitterReceiver owner) {
    this.receiver = owner;
  }
}
