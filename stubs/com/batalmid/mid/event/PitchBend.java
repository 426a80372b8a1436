// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event;

/** Pitch bend (0xEn): two 7-bit halves of 0..16383, centre 8192. */
public class PitchBend extends ChannelEvent {

    public PitchBend(long tick, int channel, int lsb, int msb) {
        super(tick, PITCH_BEND, channel, lsb, msb);
    }

    public int getBendAmount() {
        return (mValue2 << 7) | mValue1;
    }
}
