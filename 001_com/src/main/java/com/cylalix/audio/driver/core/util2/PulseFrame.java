/*
 * Plain mutable holder with public fields; a fresh one has zero indexes and positive and valid
 * false.
 */
package com.cylalix.audio.driver.core.util2;

/**
 * One run of equal-sign samples found by the frame finder.
 */
public class PulseFrame {
	public int bitStart;
	public int bitEnd;
	public int startIndex;
	public short firstSample;
	public boolean positive;
	public int bitsDecoded;
	public boolean valid;
}
