/*
 * Plain mutable holder with public fields and no checks; a fresh one has zero indexes and high and
 * decoded false.
 */
package com.cylalix.audio.driver.core.engine.util;

/**
 * One window of equal samples found by the frame search: its range, peak, level and decoded half bits.
 */
public class DecodeSegment {
    public int start;
    public int end;
    public int startIndex;
    public short startValue;
    public boolean high;
    public int decodedBits;
    public boolean decoded;
}
