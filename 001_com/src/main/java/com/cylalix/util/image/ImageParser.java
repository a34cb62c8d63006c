package com.cylalix.util.image;

/**
 * The image parser ImageUtilFactory hands out; nothing in the SDK calls a member of it yet.
 */
public interface ImageParser {
}
