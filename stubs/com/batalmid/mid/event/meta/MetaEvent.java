// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

import java.io.IOException;
import java.io.OutputStream;

/** A meta event: FF type length data. */
public abstract class MetaEvent extends MidiEvent {

    public static final int TEXT = 0x01;
    public static final int END_OF_TRACK = 0x2F;
    public static final int TEMPO = 0x51;
    public static final int TIME_SIGNATURE = 0x58;

    protected final int mType;

    protected MetaEvent(long tick, int type) {
        super(tick);
        mType = type;
    }

    protected abstract byte[] getData();

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] data = getData();
        out.write(0xFF);
        out.write(mType);
        writeVariableLength(out, data.length);
        out.write(data);
    }

    /** Builds the meta event of the matching class from its type and data (unknown types kept raw). */
    public static MetaEvent create(long tick, int type, byte[] data) {
        switch (type) {
            case TEXT:
                return new Text(tick, 0, new String(data, java.nio.charset.StandardCharsets.UTF_8));
            case TEMPO:
                if (data.length == 3) {
                    Tempo tempo = new Tempo(tick);
                    tempo.setMpqn(((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
                    return tempo;
                }
                break;
            case TIME_SIGNATURE:
                if (data.length == 4) {
                    TimeSignature ts = new TimeSignature(tick);
                    ts.setTimeSignature(data[0] & 0xFF, 1 << (data[1] & 0x1F), data[2] & 0xFF, data[3] & 0xFF);
                    return ts;
                }
                break;
            default:
                break;
        }
        return new GenericMetaEvent(tick, type, data);
    }
}
