// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event.meta;

import java.nio.charset.StandardCharsets;

/** Text meta event (FF 01), UTF-8 both ways. The delta argument is not kept: deltas come from ticks. */
public class Text extends MetaEvent {

    private String mText;

    public Text(long tick, long delta, String text) {
        super(tick, TEXT);
        mText = text == null ? "" : text;
    }

    public String getText() {
        return mText;
    }

    @Override
    protected byte[] getData() {
        return mText.getBytes(StandardCharsets.UTF_8);
    }
}
