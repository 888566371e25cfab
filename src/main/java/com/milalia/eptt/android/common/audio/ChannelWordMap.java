/*
 * Fills a HashMap from digit to clip file name at construction. Callers look up a digit's clip by
 * its key, and a subclass constructor may add more keys after this one has run.
 */
package com.milalia.eptt.android.common.audio;

import java.util.HashMap;

/**
 * The spoken digit clips of a channel announcement: key i is the file, under
 * beeps/channels/&lt;language&gt;/, that speaks digit i.
 */
public class ChannelWordMap extends HashMap<Integer, String> {
    public ChannelWordMap() {
        // With the default 0.75 load factor, a capacity of 16 allows 12 entries before a resize,
        // so the ten digits plus the subclass's key 10 fit without one.
        super(16);
        put(0, "word_zero.pcm");
        put(1, "word_one.pcm");
        put(2, "word_two.pcm");
        put(3, "word_three.pcm");
        put(4, "word_four.pcm");
        put(5, "word_five.pcm");
        put(6, "word_six.pcm");
        put(7, "word_seven.pcm");
        put(8, "word_eight.pcm");
        put(9, "word_nine.pcm");
    }
}
