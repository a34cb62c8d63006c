/*
 * A plain mutable holder; a fresh one has every index at 0 and positive and done false.
 */
package com.cylalix.audio.driver.core.IV.util;

/**
 * One run of equal samples found by the frame finder: its range, peak, level and decoded symbols.
 */
public class FrameState {
	public int startIndex;
	public int endIndex;
	public int peekIndex;
	public short peekValue;
	public boolean positive;
	public int symbolCount;
	public boolean done;
}
