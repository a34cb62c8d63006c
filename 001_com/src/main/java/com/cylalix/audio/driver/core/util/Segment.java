/*
 * Plain mutable holder with public fields and no checks; a fresh one has zero indexes and counts,
 * and active and polarity are false.
 */
package com.cylalix.audio.driver.core.util;

/**
 * One run of equal-signed samples found by the decoders: where it starts and ends, the sample it
 * was searched from, how many half-bit levels it gave and its sign.
 */
public class Segment {
    public int start;
    public int end;
    public int peekIndex;
    public short peekValue;
    public int bitCount;
    public boolean active;
    public boolean polarity;
}
