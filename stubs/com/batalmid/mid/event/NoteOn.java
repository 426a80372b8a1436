// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event;

/** Note on (0x9n). A velocity of 0 is kept as a NoteOn, as read. */
public class NoteOn extends ChannelEvent {

    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, NOTE_ON, channel, note, velocity);
    }

    public int getNoteValue() {
        return mValue1;
    }

    public int getVelocity() {
        return mValue2;
    }

    public void setVelocity(int velocity) {
        mValue2 = velocity & 0x7F;
    }
}
