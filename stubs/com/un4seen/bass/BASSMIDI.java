// Stand-in for the BASSMIDI add-on's Java bindings (com.un4seen.bass.BASSMIDI, native code that
// no package registry serves). MIDI file streams are read with the MIDI file library
// com.batalmid.mid; events, channel state and soundfont handles are kept by Motor. No sound.
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASSMIDI {

    public static final int BASS_MIDI_FONT_EX = 0x1000000;
    public static final int BASS_POS_MIDI_TICK = 2;
    public static final int MIDI_EVENT_NOTE = 1;
    public static final int MIDI_EVENT_PITCH = 4;
    public static final int MIDI_EVENT_NOTESOFF = 18;
    public static final int MIDI_EVENT_CONTROL = 64;

    public interface MIDIFILTERPROC {
        boolean MIDIFILTERPROC(int handle, int track, BASS_MIDI_EVENT event, boolean seeking, Object user);
    }

    public static class BASS_MIDI_EVENT {
        public int event;
        public int param;
        public int chan;
    }

    public static class BASS_MIDI_FONTEX {
        public int font;
        public int spreset;
        public int sbank;
        public int dpreset;
        public int dbank;
        public int dbanklsb;
    }

    public static int BASS_MIDI_StreamCreate(int channels, int flags, int freq) {
        synchronized (Motor.LOCK) {
            return Motor.creaStreamMidi(channels, flags, freq);
        }
    }

    public static int BASS_MIDI_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
        synchronized (Motor.LOCK) {
            return Motor.creaStreamFichero(file, null, offset, length, flags, freq);
        }
    }

    public static int BASS_MIDI_StreamCreateFile(ByteBuffer file, long offset, long length, int flags, int freq) {
        synchronized (Motor.LOCK) {
            return Motor.creaStreamFichero(null, file, offset, length, flags, freq);
        }
    }

    public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
        synchronized (Motor.LOCK) {
            return Motor.eventoMidi(handle, chan, event, param);
        }
    }

    public static int BASS_MIDI_StreamGetEvent(int handle, int chan, int event) {
        synchronized (Motor.LOCK) {
            return Motor.leeEventoMidi(handle, chan, event);
        }
    }

    public static boolean BASS_MIDI_StreamSetFilter(int handle, boolean seeking, MIDIFILTERPROC proc, Object user) {
        synchronized (Motor.LOCK) {
            return Motor.ponFiltro(handle, seeking, proc, user);
        }
    }

    public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONTEX[] fonts, int count) {
        synchronized (Motor.LOCK) {
            return Motor.ponFuentes(handle, fonts, count);
        }
    }

    public static int BASS_MIDI_FontInit(BASS.Asset asset, int flags) {
        synchronized (Motor.LOCK) {
            // The flags are ignored and the soundfont is only checked to hold at least one byte,
            // whereas BASSMIDI parses the soundfont and fails on an invalid one.
            return Motor.abreFuente(asset);
        }
    }

    public static boolean BASS_MIDI_FontFree(int handle) {
        synchronized (Motor.LOCK) {
            return Motor.liberaFuente(handle);
        }
    }

    public static boolean BASS_MIDI_FontSetVolume(int handle, float volume) {
        synchronized (Motor.LOCK) {
            // The volume is checked but not kept, unlike BASSMIDI, which applies it to the
            // soundfont's sound.
            return Motor.volumenFuente(handle, volume);
        }
    }
}
