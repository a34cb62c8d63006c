/*
 * Plain mutable holder with public fields; a fresh one has zero indexes and bit and valid false.
 */
package com.cylalix.audio.driver.core.VI.util;

/**
 * One peak of equal samples found by the frame finder: its range, peak, level and decoded symbols.
 */
public class FrameInfo {
	public int start;
	public int end;
	public int begin;
	public short firstSample;
	public boolean bit;
	public int symbolCount;
	public boolean valid;
}
