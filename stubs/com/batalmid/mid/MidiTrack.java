// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it): a small
// working Standard MIDI File reader/writer written from the app's calls.
package com.batalmid.mid;

import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.SystemExclusiveEvent;
import com.batalmid.mid.event.meta.MetaEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A track: events kept in tick order, events of one tick in the order they were inserted/read.
 * Events hold absolute ticks only, so one event object may sit in several tracks.
 */
public class MidiTrack {

    private final List<MidiEvent> mEvents = new ArrayList<>();

    public MidiTrack() {
    }

    /** Inserts after every event whose tick is not later than the new one. */
    public void insertEvent(MidiEvent event) {
        if (event == null) {
            return;
        }
        long tick = event.getTick();
        int lo = 0;
        int hi = mEvents.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (mEvents.get(mid).getTick() <= tick) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        mEvents.add(lo, event);
    }

    /** The events in tick order (read-only view). */
    public List<MidiEvent> getEvents() {
        return Collections.unmodifiableList(mEvents);
    }

    /** Number of events of every kind (end of track not counted). */
    public int getSize() {
        return mEvents.size();
    }

    /** Tick of the last event. */
    public long getLengthInTicks() {
        return mEvents.isEmpty() ? 0 : mEvents.get(mEvents.size() - 1).getTick();
    }

    /** Reads the body of an MTrk chunk. */
    static MidiTrack read(byte[] data) throws IOException {
        MidiTrack track = new MidiTrack();
        int[] pos = {0};
        long tick = 0;
        int running = -1;
        while (pos[0] < data.length) {
            tick += readVariableLength(data, pos);
            int status = readByte(data, pos);
            if (status == 0xFF) {
                running = -1;
                int type = readByte(data, pos);
                byte[] body = readBytes(data, pos, (int) readVariableLength(data, pos));
                if (type == MetaEvent.END_OF_TRACK) {
                    break;
                }
                track.mEvents.add(MetaEvent.create(tick, type, body));
            } else if (status == 0xF0 || status == 0xF7) {
                running = -1;
                byte[] body = readBytes(data, pos, (int) readVariableLength(data, pos));
                track.mEvents.add(new SystemExclusiveEvent(tick, status, body));
            } else {
                int value1;
                if (status < 0x80) {
                    if (running < 0) {
                        throw new IOException("Data byte without a status byte at track offset " + (pos[0] - 1));
                    }
                    value1 = status;
                    status = running;
                } else if (status >= 0xF0) {
                    throw new IOException("Unexpected status byte " + Integer.toHexString(status));
                } else {
                    value1 = readByte(data, pos);
                    running = status;
                }
                int type = status >> 4;
                int value2 = ChannelEvent.dataLength(type) == 2 ? readByte(data, pos) : 0;
                track.mEvents.add(ChannelEvent.create(tick, type, status & 0x0F, value1, value2));
            }
        }
        return track;
    }

    /** The body of the MTrk chunk: deltas from the ticks, end of track appended. */
    byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long previous = 0;
        for (MidiEvent event : mEvents) {
            long tick = Math.max(event.getTick(), previous);
            MidiEvent.writeVariableLength(out, tick - previous);
            event.writeTo(out);
            previous = tick;
        }
        out.write(0x00);
        out.write(0xFF);
        out.write(MetaEvent.END_OF_TRACK);
        out.write(0x00);
        return out.toByteArray();
    }

    private static int readByte(byte[] data, int[] pos) throws IOException {
        if (pos[0] >= data.length) {
            throw new IOException("Track data ends inside an event");
        }
        return data[pos[0]++] & 0xFF;
    }

    private static byte[] readBytes(byte[] data, int[] pos, int length) throws IOException {
        if (length < 0 || pos[0] + length > data.length) {
            throw new IOException("Track data ends inside an event");
        }
        byte[] out = new byte[length];
        System.arraycopy(data, pos[0], out, 0, length);
        pos[0] += length;
        return out;
    }

    private static long readVariableLength(byte[] data, int[] pos) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int b = readByte(data, pos);
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Variable-length value longer than 4 bytes");
    }
}
