/*
 * Plain mutable holder with public fields; a fresh one has zero indexes and polarity and valid
 * false.
 */
package com.cylalix.audio.driver.core.dovila.util;

/**
 * One run of equal-sign samples found by the frame finder.
 */
public class SampleWindow {
    public int startIndex;
    public int endIndex;
    public int peakIndex;
    public short peakValue;
    public boolean polarity;
    public int symbolCount;
    public boolean valid;
}
