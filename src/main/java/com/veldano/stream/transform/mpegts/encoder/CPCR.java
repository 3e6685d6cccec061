package com.veldano.stream.transform.mpegts.encoder;

/**
 * Holds one clock reference as seconds plus a base and extension. Nothing masks the base to 33
 * bits or the extension to 9 bits.
 */
public class CPCR {

  public double seconds;

  public CPCR() {
  }
  
  /*
   *    PCR(i) is encoded in the form of a 48-bit field, where PCR(i) is
        the 33-bit base, PCR_base(i), followed by a 6-bit reserved field
        followed by the 9-bit extension, PCR_ext(i).

        The value of the program's System Clock Reference (PCR) is defined
   */
  public long PcrReferenceBase; //33bits  base 'time' in 'system clock (27Mhz)  / 300'
  public long PcrReferenceExtension; //9bits  base 'time' in 'system clock (27Mhz)  % 300'

  /*
   *   The full time encoded by PCR_base and PCR_ext (using rollover to the
     beginning to seconds time format) at the start of the incoming packet
     in clock periods of the 27MHz System Clock
   */
  public static CPCR toPCR(double seconds)
  {
    CPCR re = new CPCR();
    re.seconds = seconds;
    // Dividing by 1/90000 counts 90 kHz ticks, so 2.5 s gives base 225000. Math.abs makes a
    // negative input give the same base as a positive one.
    re.PcrReferenceBase = (long)Math.abs(re.seconds / (1/90000.0));
    re.PcrReferenceExtension = 0;
    return re;
  }
  
  /*
   *   base * 300 + ext: the combined value in periods of the 27MHz system clock
   */
  public static CPCR fromPCR(long base, long ext)
  {
    CPCR re = new CPCR();
    re.PcrReferenceBase = base;
    re.PcrReferenceExtension = ext;
    // The seconds field here holds 27 MHz periods, not seconds. For example, base 90000 with ext 0
    // gives 27000000.
    re.seconds = base*300.0 + (ext);
    return re;
  }
}
