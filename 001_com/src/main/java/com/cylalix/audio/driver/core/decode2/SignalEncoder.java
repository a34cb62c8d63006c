/*
 * Turns bytes into a square-wave sample array. It writes a preamble of 0-bit cells, then groups of
 * up to four bytes, each led by a start mark and sent low bit first, then an end mark and a
 * trailer of 0-bit cells and silence. Each bit cell is cyclesPerBit samples with a level change in
 * the middle; its first half depends on the bit and on the last sample written, so the writers
 * read back the array they fill. countSamples sizes the array to the same cell counts, and
 * encodeIdle and encodeAck build short frames carrying one 0 or 1 bit.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.PerfTimer;

public class SignalEncoder {
  
  public static int syncCycles = 100;
  public static int pauseCycles = 100;
  public static int preambleCycles = 64; 
  public static int silenceCycles = 300;
  
  public static int frameCount = 0;
  public static int errorCount = 0;
  
  public static final int MODE_NORMAL  = 0;	//波特率 normal:3675
  public static final int MODE_HIGH    = 1;
  public static final int MODE_LOW     = 2;
  public static final int MODE_FAST    = 3;	// fast: 14700
  
  public static final int RATE_44100 = 44100;
  public static final int RATE_22050 = 22050;
  public static final int RATE_11025 = 11025;
  
  /**
   * Samples per bit cell for normal mode at each rate, picked by bitCyclesFor; fast mode always
   * uses CYCLES_11K.
   */
  public static final int CYCLES_11K  = 6;
  public static final int CYCLES_22K  = 12;
  public static final int CYCLES_44K  = 24;

  public static short highLevel = 0x3FFF;
  public static short lowLevel  = (short)0xC000;
  
  public static short getHighLevel() {
    return highLevel;
  }
  public static void setHighLevel(short highLevel) {
    SignalEncoder.highLevel = highLevel;
  }
  public static short getLowLevel() {
    return lowLevel;
  }
  public static void setLowLevel(short lowLevel) {
    SignalEncoder.lowLevel = lowLevel;
  }
  
  /**
   * Follows encodeBytes cell by cell. 5 bytes at 12 samples per bit give 768 preamble + 2 start
   * marks of 24 + 480 for the bytes + 36 end + 3600 trailer = 4932 samples. Zero bytes still count
   * one start mark, matching the do-while in encodeBytes.
   */
  private int countSamples(int bytes,int cyclesPerBit){
    int total = 0;
    
    total += (preambleCycles*cyclesPerBit);
    int unit = 2*cyclesPerBit; // HL
    int byteIndex = 0;
    do{
      total += unit;
      int bitIndex = 0;
      for(;bitIndex<4 && byteIndex<bytes; byteIndex++,bitIndex++){
        total += (8*cyclesPerBit);
      }
    }while(byteIndex<bytes);
    
    total += 3*cyclesPerBit;
    // The trailer writes silenceCycles*7/10 plus silenceCycles*3/10 cells. That equals 300 for
    // 300, but for 305 it is 213 + 91 = 304, leaving zero samples at the end.
    total += silenceCycles*cyclesPerBit;
    
    return total;
  }
  
  private int writeLowThenHigh(short[] samples,int offset,int count){
    for(int i=0; i<count; i++){
      // count/2 rounds down, so an odd count gives the second half the extra sample.
      if(i<count/2){
        samples[offset+i] = SignalEncoder.lowLevel;
      }else{
        samples[offset+i] = SignalEncoder.highLevel;
      }
    }
    return offset + count;
  }
  
  /**
   * Every sample is 0, and a 0 last sample counts as not high in the later level checks.
   */
  private int writeSilence(short[] samples,int offset,int count){
    for(int i=0; i<count; i++){
        if(i<count/2){
            samples[offset+i] = 0;
          }else{
            samples[offset+i] = 0;
          }
    }
    return offset + count;
  }
  
  private int writeHighThenLow(short[] samples,int offset,int count){
    for(int i=0; i<count; i++){
      if(i<count/2){
        samples[offset+i] = SignalEncoder.highLevel;
      }else{
        samples[offset+i] = SignalEncoder.lowLevel;
      }
    }
    return offset + count;
  }
  
  private int writeHigh(short[] samples,int offset,int count){
    for(int i=0; i<count; i++){
        samples[offset+i] = SignalEncoder.highLevel;
    }
    return offset + count;
}
  
  private int writeLow(short[] samples,int offset,int count){
    for(int i=0; i<count; i++){
      samples[offset+i] = SignalEncoder.lowLevel;
    }
    return offset + count;
  }

  /**
   * A 0 bit starts on the level opposite the previous sample, and a 1 bit continues it; both flip
   * mid-cell. Any previous sample that is not exactly highLevel counts as low. After a high
   * sample, bit 0 writes low then high and bit 1 writes high then low.
   */
  private int writeTransition(int bit, short[] samples, int offset,int count){
     if(offset==0){
      return writeLowThenHigh(samples,offset,count);
    }else{
     switch(bit){
     case 0:
      if(samples[offset-1] == SignalEncoder.highLevel){
       return writeLowThenHigh(samples,offset,count);
      }else{
       return writeHighThenLow(samples,offset,count);
      }
     default:
      if(samples[offset-1] == SignalEncoder.highLevel){
       return writeHighThenLow(samples,offset,count);
      }else{
       return writeLowThenHigh(samples,offset,count);
      }
     }
    }
  }
  /**
   * Sends the low bit first: 0x05 sends 1,0,1,0,0,0,0,0. The sign-extending shift does not matter
   * because only bit 0 is tested each time.
   */
  private int writeByte(byte b, short[] samples, int offset,int count){
   for(int i=0;i<8;i++){// 是一个字节，所以for(;;))i++)
      if((b&0x01) == 1){
          offset = writeTransition(1,samples,offset,count);
       }else{
        offset = writeTransition(0,samples,offset,count);
       }
       b=(byte)(b>>1);
   }
    return offset;
  }
  private int writePreamble(short[] samples, int offset,int count){
   for(int i=0; i < preambleCycles; i++){
    offset = writeTransition(0,samples,offset,count);
   }
   return offset;
  }
  
  private int writeTrailer(short[] samples,int offset,int count){
      for(int i=0; i< silenceCycles*7/10; i++){
          offset = writeTransition(0,samples,offset,count);
      }
      for(int i=0; i< silenceCycles*3/10; i++){
          offset = writeSilence(samples,offset,count);
      }
      
    return offset;
  }

  /**
   * Reads samples[offset-1], so something must already be written, which the preamble ensures.
   * Writes one full cell opposite the last level, then a 0-bit cell: the 2 cells countSamples adds
   * per group.
   */
  private int writeStart(short[] samples,int offset,int count){
    if(samples[offset-1] == SignalEncoder.highLevel){
     offset = writeLow(samples,offset,count);
      return writeTransition(0,samples,offset,count);
    }else{
     offset = writeHigh(samples,offset,count);
     return writeTransition(0,samples,offset,count);
    }
  }

  /**
   * Writes three full cells alternating from the level opposite the last sample, matching the 3
   * cells countSamples reserves.
   */
  private int writeEnd(short[] samples,int offset,int count){
    if(samples[offset-1] == SignalEncoder.highLevel){
     offset = writeLow(samples,offset,count);
     offset = writeHigh(samples,offset,count);
     offset = writeLow(samples,offset,count);
     return offset;
    }else{
     offset = writeHigh(samples,offset,count);
     offset = writeLow(samples,offset,count);
     offset = writeHigh(samples,offset,count);
     return offset;
    }
  }
  
  /**
   * Returns -1 for MODE_HIGH, MODE_LOW, any other mode, or a normal-mode rate other than the three
   * listed, and callers then return null; fast mode ignores frequency.
   */
  private int bitCyclesFor(int phase ,int frequency){
    int cyclesPerBit = -1;
    switch(phase){
    case MODE_NORMAL:
      switch(frequency){
      case RATE_44100:
        cyclesPerBit = CYCLES_44K;
        break;
      case RATE_22050:
        cyclesPerBit = CYCLES_22K;
        break;
      case RATE_11025:
        cyclesPerBit = CYCLES_11K;
        break;
      }
      break;
    case MODE_FAST:
     cyclesPerBit = CYCLES_11K;
    }
    return cyclesPerBit;
  }
  
  public short[] encodeBytes(byte[] bytes,int frequency,int phase){//数据编码
    PerfTimer.markEncodeStart();
  int cyclesPerBit = bitCyclesFor(phase,frequency);
  if(cyclesPerBit==-1)
   return null;
  
  short[] allSamples = new short[countSamples(bytes.length,cyclesPerBit)];
  int byteIndex = 0;
  int offset = writePreamble(allSamples,0,cyclesPerBit);//音头
  // The do-while writes a start mark even for an empty array, so empty input still gives a
  // preamble, a start mark, an end mark and a trailer.
  do{
   offset = writeStart(allSamples,offset,cyclesPerBit);
   int bitIndex = 0;
   // up to four bytes follow each start mark
   for(;bitIndex<4 && byteIndex<bytes.length; byteIndex++,bitIndex++){
    offset = writeByte(bytes[byteIndex],allSamples,offset,cyclesPerBit);
   }
  }while(byteIndex<bytes.length);
  offset = writeEnd(allSamples,offset,cyclesPerBit);
  writeTrailer(allSamples,offset,cyclesPerBit);
  
  PerfTimer.markEncodeEnd();
  return allSamples;
}
  
  public short[] encodeIdle(int phase, int frequency){
    int cyclesPerBit = bitCyclesFor(phase,frequency);
    if(cyclesPerBit==-1)
   return null;
   
    // The array is the preamble plus 6 cells: 2 for the start mark, 1 data cell and 3 for the end
    // mark, so it is filled exactly.
    short[] allSamples = new short[preambleCycles*cyclesPerBit+cyclesPerBit*6];
    int offset = writePreamble(allSamples,0,cyclesPerBit);
    offset = writeStart(allSamples,offset,cyclesPerBit);
    offset = writeTransition(0,allSamples,offset,cyclesPerBit);
    offset = writeEnd(allSamples,offset,cyclesPerBit);
  
    return allSamples;
  }
  
  /**
   * Same layout as encodeIdle, but its one data cell carries a 1 bit instead of 0.
   */
  public short[] encodeAck(int phase, int frequency){
    int cyclesPerBit = bitCyclesFor(phase,frequency);
    if(cyclesPerBit==-1)
     return null;
    
    short[] allSamples = new short[preambleCycles*cyclesPerBit+cyclesPerBit*6];
    int offset = writePreamble(allSamples,0,cyclesPerBit);
    offset = writeStart(allSamples,offset,cyclesPerBit);
    offset = writeTransition(1,allSamples,offset,cyclesPerBit);
    offset = writeEnd(allSamples,offset,cyclesPerBit);
    
    return allSamples;
  }
  
}
