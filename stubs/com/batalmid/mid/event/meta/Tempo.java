// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event.meta;

/** Set tempo (FF 51 03): microseconds per quarter note. Defaults to 120 bpm. */
public class Tempo extends MetaEvent {

    public static final int DEFAULT_MPQN = 500000;

    private int mMpqn = DEFAULT_MPQN;

    public Tempo() {
        this(0);
    }

    public Tempo(long tick) {
        super(tick, TEMPO);
    }

    public void setBpm(float bpm) {
        if (bpm > 0) {
            mMpqn = Math.round(60000000f / bpm);
        }
    }

    public void setMpqn(int mpqn) {
        if (mpqn > 0) {
            mMpqn = mpqn & 0xFFFFFF;
        }
    }

    public int getMpqn() {
        return mMpqn;
    }

    @Override
    protected byte[] getData() {
        return new byte[] {(byte) (mMpqn >> 16), (byte) (mMpqn >> 8), (byte) mMpqn};
    }
}
