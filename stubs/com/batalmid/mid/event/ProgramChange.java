// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event;

/** Program change (0xCn), one data byte. */
public class ProgramChange extends ChannelEvent {

    public ProgramChange(long tick, int channel, int program) {
        super(tick, PROGRAM_CHANGE, channel, program, 0);
    }

    public int getProgramNumber() {
        return mValue1;
    }
}
