/*
 * Adds the spoken lead word under key 10 to the digit clips, so one map resolves all eleven clip
 * names.
 */
package com.milalia.eptt.android.common.audio;

/**
 * Every clip under beeps/channels/&lt;language&gt;/: the ten digit words and, under key 10, the
 * lead word "channel". AudioClipLoader loads no other name from there.
 */
public class ChannelBeepMap extends ChannelWordMap {
    public ChannelBeepMap() {
        put(10, "word_channel.pcm");
    }
}
