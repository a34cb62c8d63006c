/*
 * Picks a FrameFinder subclass from a cycle count: the sample rate divided by the mode's baud in
 * integer division. It returns null for any other mode or count.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.Logger;

import java.util.LinkedList;

public class DecodeFactory {
 public static final String TAG = "DecodeFactory";
 public static FrameFinder create(int samplerate,int rate,LinkedList<short[]> frameQueue,DecodeManager dmmgr){
  int cycles = 0;
  switch(rate){
  case SignalEncoder.MODE_NORMAL:
   // 44100 gives 12 (Decode3675Thread), 22050 gives 6 (Decode22050Thread), and 11025 gives 3,
   // which also selects Decode14700Thread.
   cycles = samplerate/3675;
   break;
  case SignalEncoder.MODE_FAST:
   // 44100 gives 3; 22050 gives 1 and falls to the null default.
   cycles = samplerate/14700;
   break;
  default:
   return null;
  }
  
  switch(cycles){
  case 9:
   return null;
  case 6:
   Logger.info(TAG, "create D22050 thread!");
   return new Decode22050Thread(frameQueue,dmmgr);
  case 12:
   Logger.info(TAG, "create D3675 thread!");
   return new Decode3675Thread(frameQueue,dmmgr);
  case 3:
   Logger.info(TAG, "create D14700 thread!");
   return new Decode14700Thread(frameQueue,dmmgr);
  default:
   return null;
  }
 }
}
