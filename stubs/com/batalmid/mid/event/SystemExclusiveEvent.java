// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event;

import java.io.IOException;
import java.io.OutputStream;

/** A sysex event (F0 or F7 + length + data), kept as read so a file saved again keeps it. */
public class SystemExclusiveEvent extends MidiEvent {

    private final int mStatus;
    private final byte[] mData;

    public SystemExclusiveEvent(long tick, int status, byte[] data) {
        super(tick);
        mStatus = status;
        mData = data;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(mStatus);
        writeVariableLength(out, mData.length);
        out.write(mData);
    }
}
