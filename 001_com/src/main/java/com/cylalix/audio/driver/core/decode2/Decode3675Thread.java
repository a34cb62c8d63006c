/*
 * Maps pulse segment widths to raw bits for the decoder DecodeFactory builds at 12 cycles. Widths
 * 9 to 16 give one bit, 17 to 28 give two, 29 to 40 give three, and anything else gives a single
 * 0.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.PulseFrame;
import com.cylalix.audio.driver.core.util2.RecentLog;

import java.util.LinkedList;

public class Decode3675Thread extends FrameFinder {
 
 public Decode3675Thread(LinkedList<short[]> queue,DecodeManager dmmgr) {
  super(queue,dmmgr);
  peekUnit = 12;
 }

 
 @Override
 public int emitSegmentBits(PulseFrame segment) {
  int segmentWidth = segment.bitEnd - segment.bitStart;
  RecentLog.recordLine(String.valueOf(segmentWidth) + "/" + mCurrentBitQueuePoint + "/" + mCurrentBitQueunePointRead);
  // the segment width decides how many raw bits of its level are pushed
  if (segmentWidth >= 9 && segmentWidth <= 16) {
   pushRawBit(segment.positive ? 1 : -1);
   segment.bitsDecoded = 1;
   return 1;
  }

  // Reached only when the first test failed, so in practice this catches widths below 9; a width
  // of exactly 16 has already taken the one-bit branch.
  if (segmentWidth < 16)
   {
   pushRawBit(0);
   segment.bitsDecoded = 0;
   return 0;
  } else if (segmentWidth <= 28) {
   pushRawBit(segment.positive ? 1 : -1);
   pushRawBit(segment.positive ? 1 : -1);
   segment.bitsDecoded = 2;
   return 2;
  } else if (segmentWidth <= 40) {
   pushRawBit(segment.positive ? 1 : -1);
   pushRawBit(segment.positive ? 1 : -1);
   pushRawBit(segment.positive ? 1 : -1);
   segment.bitsDecoded = 3;
   return 3;
  }

  pushRawBit(0);
  segment.bitsDecoded = 0;
  return 0;

 }
}
