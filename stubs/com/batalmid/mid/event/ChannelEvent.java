// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A channel voice message (status 0x80..0xEF). Subclasses name the common kinds; others
 * (key pressure, channel pressure) read from a file stay plain ChannelEvents.
 */
public class ChannelEvent extends MidiEvent {

    public static final int NOTE_OFF = 0x8;
    public static final int NOTE_ON = 0x9;
    public static final int CONTROLLER = 0xB;
    public static final int PROGRAM_CHANGE = 0xC;
    public static final int CHANNEL_AFTERTOUCH = 0xD;
    public static final int PITCH_BEND = 0xE;

    protected final int mType;
    protected int mChannel;
    protected int mValue1;
    protected int mValue2;

    public ChannelEvent(long tick, int type, int channel, int value1, int value2) {
        super(tick);
        mType = type & 0x0F;
        mChannel = channel & 0x0F;
        mValue1 = value1 & 0x7F;
        mValue2 = value2 & 0x7F;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        mChannel = channel & 0x0F;
    }

    /** Number of data bytes that follow the status byte for a given type. */
    public static int dataLength(int type) {
        return (type == PROGRAM_CHANGE || type == CHANNEL_AFTERTOUCH) ? 1 : 2;
    }

    /** Builds the event of the matching class from a status nibble and its data bytes. */
    public static ChannelEvent create(long tick, int type, int channel, int value1, int value2) {
        switch (type) {
            case NOTE_OFF: return new NoteOff(tick, channel, value1, value2);
            case NOTE_ON: return new NoteOn(tick, channel, value1, value2);
            case CONTROLLER: return new Controller(tick, channel, value1, value2);
            case PROGRAM_CHANGE: return new ProgramChange(tick, channel, value1);
            case PITCH_BEND: return new PitchBend(tick, channel, value1, value2);
            default: return new ChannelEvent(tick, type, channel, value1, value2);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write((mType << 4) | mChannel);
        out.write(mValue1);
        if (dataLength(mType) == 2) {
            out.write(mValue2);
        }
    }
}
