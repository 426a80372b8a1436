// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event.meta;

/** A meta event of a type the app does not look at, kept as read. */
public class GenericMetaEvent extends MetaEvent {

    private final byte[] mData;

    public GenericMetaEvent(long tick, int type, byte[] data) {
        super(tick, type);
        mData = data;
    }

    @Override
    protected byte[] getData() {
        return mData;
    }
}
