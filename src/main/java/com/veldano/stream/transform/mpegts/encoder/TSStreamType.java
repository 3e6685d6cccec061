/*
 * Lists the stream_type codes that an MPEG transport stream's program map table uses to say what
 * each elementary stream carries. As interface fields, they are implicitly public, static and
 * final.
 */
package com.veldano.stream.transform.mpegts.encoder;

public interface TSStreamType {

  /**
   * Every code here is at most 0x7f, so each fits a signed byte without a cast; a code of 0x80 or
   * higher would need one.
   */
  final static byte MPEG_TS_STREAM_TYPE_RESERVED_00 = 0x00;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_MPEG1 = 0x01;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_MPEG2 = 0x02;
  final static byte MPEG_TS_STREAM_TYPE_AUDIO_MPEG1 = 0x03;
  final static byte MPEG_TS_STREAM_TYPE_AUDIO_MPEG2 = 0x04;
  final static byte MPEG_TS_STREAM_TYPE_PRIVATE_SECTIONS = 0x05;
  final static byte MPEG_TS_STREAM_TYPE_PRIVATE_PES_PACKETS = 0x06;
  final static byte MPEG_TS_STREAM_TYPE_MHEG = 0x07;
  final static byte MPEG_TS_STREAM_TYPE_DSM_CC = 0x08;
  final static byte MPEG_TS_STREAM_TYPE_H_222_1 = 0x09;
  final static byte MPEG_TS_STREAM_TYPE_DSMCC_A = 0x0a;
  final static byte MPEG_TS_STREAM_TYPE_DSMCC_B = 0x0b;
  final static byte MPEG_TS_STREAM_TYPE_DSMCC_C = 0x0c;
  final static byte MPEG_TS_STREAM_TYPE_DSMCC_D = 0x0d;
  final static byte MPEG_TS_STREAM_TYPE_AUXILIARY = 0x0e;
  /**
   * AAC framed with an ADTS header on each frame.
   */
  final static byte MPEG_TS_STREAM_TYPE_AUDIO_AAC_ADTS = 0x0f;
  /**
   * visual part of MPEG-4
   */
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_MPEG4 = 0x10;
  /**
   * AAC carried in LATM framing rather than ADTS.
   */
  final static byte MPEG_TS_STREAM_TYPE_AUDIO_AAC_LATM = 0x11;
  final static byte MPEG_TS_STREAM_TYPE_SL_FLEXMUX_PES_PACKETS = 0x12;
  final static byte MPEG_TS_STREAM_TYPE_SL_FLEXMUX_SECTIONS = 0x13;
  final static byte MPEG_TS_STREAM_TYPE_SYNCHRONIZED_DOWNLOAD = 0x14;
  final static byte MPEG_TS_STREAM_TYPE_METADATA_PES_PACKETS = 0x15;
  final static byte MPEG_TS_STREAM_TYPE_METADATA_SECTIONS = 0x16;
  final static byte MPEG_TS_STREAM_TYPE_METADATA_DATA_CAROUSEL = 0x17;
  final static byte MPEG_TS_STREAM_TYPE_METADATA_OBJECT_CAROUSEL = 0x18;
  final static byte MPEG_TS_STREAM_TYPE_METADATA_SYNCHRONIZED_DOWNLOAD = 0x19;
  final static byte MPEG_TS_STREAM_TYPE_MPEG2_IPMP = 0x1a;
  /**
   * H.264
   */
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_H264 = 0x1b;
  /**
   * AAC without any audio stream transport mechanism
   */
  final static byte MPEG_TS_STREAM_TYPE_AUDIO_AAC_CLEAN = 0x1c;
  final static byte MPEG_TS_STREAM_TYPE_MPEG4_TIMED_TEXT = 0x1d;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_RVC = 0x1e;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_H264_SVC_SUB_BITSTREAM = 0x1f;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_H264_MVC_SUB_BITSTREAM = 0x20;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_JP2K = 0x21;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_MPEG2_STEREO_ADDITIONAL_VIEW = 0x22;
  final static byte MPEG_TS_STREAM_TYPE_VIDEO_H264_STEREO_ADDITIONAL_VIEW = 0x23;
  /**
   * The largest code listed here, and still within the signed byte range.
   */
  final static byte MPEG_TS_STREAM_TYPE_IPMP_STREAM = 0x7f;

}
