/*
 * A mutable holder with public fields and no checks; unset fields keep Java's zero and false
 * defaults.
 */
package com.cylalix.audio.driver.core.II.util;

/**
 * One run of equal-sign samples found by the frame finder.
 */
public class SampleWindow {
  public int start;
  public int end;
  public int index;
  public short value;
  public boolean polarity;
  public int kind;
  public boolean active;
}
