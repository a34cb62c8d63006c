/*
 * Turns each pulse segment found in the sample queue into zero to three raw bits, by the segment's
 * width. DecodeFactory builds this decoder when the rate divides to 3 cycles. advanceSegment
 * decodes into dt_retentSignal and then swaps it with right_retentSignal, so the same two
 * PulseFrame objects are reused in turn. It returns 0 on every path, and a failed search or a
 * zero-bit segment sets state 0.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.PerfTimer;
import com.cylalix.audio.driver.core.util2.PulseFrame;
import com.cylalix.audio.driver.core.util2.RecentLog;

import java.util.LinkedList;

public class Decode14700Thread extends FrameFinder {

 public Decode14700Thread(LinkedList<short[]> queue, DecodeManager dmmgr) {
  super(queue, dmmgr);
  peekUnit = 3;
 }

 @Override
 public int advanceSegment() {
  PerfTimer.markAnalyseStart();
  if (findNextSegment() == -1) {
   this.setState(0);
   return 0;
  }

  // A zero result means the width fit no range, so no swap happens and the analysis end time is
  // not recorded.
  if (emitSegmentBits(dt_retentSignal) == 0) {
   this.setState(0);
   return 0;
  }
  dt_retentSignal.valid = true;
  // swap the current and the previous segment
  PulseFrame temp = right_retentSignal;
  right_retentSignal = dt_retentSignal;
  dt_retentSignal = temp;

  // After the swap, dt_retentSignal is the object that held right_retentSignal before, so
  // dataIndex takes that frame's bitEnd.
  dataIndex = dt_retentSignal.bitEnd;

  PerfTimer.markAnalyseEnd();
  return 0;
 }

 @Override
 public int emitSegmentBits(PulseFrame segment) {
  // Width counts both end bits: bitStart 10 and bitEnd 15 give 6, which is in the 5 to 7 range and
  // pushes two bits of the segment's level.
  int segmentWidth = segment.bitEnd - segment.bitStart + 1;
  RecentLog.recordLine(String.valueOf(segmentWidth) + "/" + mCurrentBitQueuePoint + "/" + mCurrentBitQueunePointRead);
  // the segment width decides how many raw bits of its level are pushed
  if (segmentWidth <= 4) {
   pushRawBit(segment.positive ? 1 : -1);
   segment.bitsDecoded = 1;
   return 1;
  } else if (segmentWidth <= 7) {
   pushRawBit(segment.positive ? 1 : -1);
   pushRawBit(segment.positive ? 1 : -1);
   segment.bitsDecoded = 2;
   return 2;
  } else if (segmentWidth <= 11) {
   pushRawBit(segment.positive ? 1 : -1);
   pushRawBit(segment.positive ? 1 : -1);
   pushRawBit(segment.positive ? 1 : -1);
   segment.bitsDecoded = 3;
   return 3;
  }

  // Widths of 12 or more push a single 0 and report no decoded bits.
  pushRawBit(0);
  segment.bitsDecoded = 0;
  return 0;

 }
}
