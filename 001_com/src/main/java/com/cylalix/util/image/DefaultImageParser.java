package com.cylalix.util.image;

/**
 * The parser ImageUtilFactory creates when none was set.
 */
public class DefaultImageParser implements ImageParser {
}
