// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it): a small
// working Standard MIDI File reader/writer written from the app's calls.
package com.batalmid.mid.event;

import java.io.IOException;
import java.io.OutputStream;

/** One event of a track, placed at an absolute tick. The delta time is worked out when writing. */
public abstract class MidiEvent {

    protected long mTick;

    protected MidiEvent(long tick) {
        mTick = tick;
    }

    public long getTick() {
        return mTick;
    }

    /** Writes the event without its delta time (status byte and data). */
    public abstract void writeTo(OutputStream out) throws IOException;

    /** Writes a variable-length quantity (at most 0x0FFFFFFF). */
    public static void writeVariableLength(OutputStream out, long value) throws IOException {
        if (value < 0 || value > 0x0FFFFFFFL) {
            throw new IOException("Variable-length value out of range: " + value);
        }
        int buffer = (int) (value & 0x7F);
        while ((value >>= 7) > 0) {
            buffer <<= 8;
            buffer |= (int) ((value & 0x7F) | 0x80);
        }
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) {
                buffer >>>= 8;
            } else {
                break;
            }
        }
    }
}
