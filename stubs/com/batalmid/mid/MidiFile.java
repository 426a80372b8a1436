// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it): a small
// working Standard MIDI File reader/writer written from the app's calls.
package com.batalmid.mid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A Standard MIDI File: division (ticks per quarter note) and tracks. Written as format 1. */
public class MidiFile {

    private int mResolution;
    private final List<MidiTrack> mTracks = new ArrayList<>();

    public MidiFile(int resolution) {
        mResolution = resolution;
    }

    public MidiFile(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            read(in);
        }
    }

    public MidiFile(InputStream in) throws IOException {
        read(in);
    }

    public int getResolution() {
        return mResolution;
    }

    /** The tracks, index = track number in the file (live list). */
    public List<MidiTrack> getTracks() {
        return mTracks;
    }

    public void addTrack(MidiTrack track) {
        mTracks.add(track);
    }

    /** Removes a track; later ones move down. An index out of range does nothing. */
    public void removeTrack(int index) {
        if (index >= 0 && index < mTracks.size()) {
            mTracks.remove(index);
        }
    }

    /** Tick of the last event in any track. */
    public long getLengthInTicks() {
        long length = 0;
        for (MidiTrack track : mTracks) {
            length = Math.max(length, track.getLengthInTicks());
        }
        return length;
    }

    public void writeToFile(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(1);
            out.writeShort(mTracks.size());
            out.writeShort(mResolution);
            for (MidiTrack track : mTracks) {
                byte[] body = track.toBytes();
                out.writeBytes("MTrk");
                out.writeInt(body.length);
                out.write(body);
            }
        }
    }

    private void read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"MThd".equals(new String(id, "US-ASCII"))) {
            throw new IOException("Not a MIDI file (no MThd header)");
        }
        int headerLength = in.readInt();
        if (headerLength < 6) {
            throw new IOException("MIDI header too short");
        }
        in.readUnsignedShort(); // format: 0, 1 or 2 are read the same way
        int trackCount = in.readUnsignedShort();
        mResolution = in.readUnsignedShort();
        in.skipBytes(headerLength - 6);
        while (mTracks.size() < trackCount) {
            in.readFully(id);
            long length = in.readInt() & 0xFFFFFFFFL;
            if (length > Integer.MAX_VALUE) {
                throw new IOException("MIDI chunk too long");
            }
            byte[] body = new byte[(int) length];
            in.readFully(body);
            if ("MTrk".equals(new String(id, "US-ASCII"))) {
                mTracks.add(MidiTrack.read(body));
            }
        }
    }
}
