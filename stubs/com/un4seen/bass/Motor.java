// Stand-in internals for the BASS audio library (native code from un4seen.com that no package
// registry serves): the state behind BASS, BASSMIDI, BASS_FX and BASSenc. No sound is made.
// Positions follow android.os.SystemClock.uptimeMillis(), so under Robolectric the test's clock
// drives playback. Every call first brings playing channels up to the clock; a "BASS mixer"
// thread does the same while channels play, so syncs, filters and DSPs run on it as they do on
// BASS's own thread (or on the calling thread when a call catches up first).
package com.un4seen.bass;

import android.os.SystemClock;
import android.util.Log;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Motor {

    static final Object LOCK = new Object();

    // Error codes as BASS numbers them.
    static final int ERROR_FILEOPEN = 2, ERROR_HANDLE = 5, ERROR_POSITION = 7, ERROR_INIT = 8,
            ERROR_START = 9, ERROR_ALREADY = 14, ERROR_ILLTYPE = 19, ERROR_ILLPARAM = 20,
            ERROR_DEVICE = 23, ERROR_NOPLAY = 24, ERROR_NOTFILE = 27, ERROR_CREATE = 33,
            ERROR_NOTAVAIL = 37, ERROR_DECODE = 38, ERROR_FILEFORM = 41, ERROR_ENDED = 45;

    static final int STOPPED = 0, PLAYING = 1, PAUSED = 3, PAUSED_DEVICE = 4;
    private static final int SYNC_MIDI_TICK = 0x10005, POS_MIDI_TICK = 2;
    private static final int EV_NOTE = 1, EV_PROGRAM = 2, EV_PITCH = 4, EV_NOTESOFF = 18,
            EV_SOUNDOFF = 16, EV_MODE = 22, EV_TEMPO = 62, EV_CONTROL = 64, EV_VOICES = 0x20001;
    private static final int DSP_FLOAT = 2, STREAMPROC_END = 0x80000000;
    private static final int ATTRIB_MIDI_SPEED = 73736, ATTRIB_MIDI_TRACK_VOL = 73984;

    static final ThreadLocal<int[]> error = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    static boolean iniciado, arrancado, grabacion;
    static int frecuencia = 44100;
    private static int siguiente = 0x10000;
    private static long ultimoReloj = SystemClock.uptimeMillis();
    private static Thread mezclador;
    private static final Map<Integer, Object> handles = new HashMap<>();
    private static final Map<Integer, Integer> config = new HashMap<>();
    private static BASSMIDI.BASS_MIDI_FONTEX[] fuentesPorDefecto = new BASSMIDI.BASS_MIDI_FONTEX[0];

    private Motor() {
    }

    static boolean falla(int codigo) {
        error.get()[0] = codigo;
        return false;
    }

    static int cero(int codigo) {
        falla(codigo);
        return 0;
    }

    static int menosUno(int codigo) {
        falla(codigo);
        return -1;
    }

    static boolean ok() {
        error.get()[0] = 0;
        return true;
    }

    private static int nuevo(Object o) {
        int h = siguiente++;
        handles.put(h, o);
        return h;
    }

    // ---------------------------------------------------------------- device

    static boolean init(int device, int freq) {
        actualiza();
        if (iniciado) return falla(ERROR_ALREADY);
        if (device < -1 || device > 1) return falla(ERROR_DEVICE);
        iniciado = true;
        frecuencia = freq > 0 ? freq : 44100;
        return ok();
    }

    static boolean libera() {
        actualiza();
        if (!iniciado) return falla(ERROR_INIT);
        for (Object o : new ArrayList<>(handles.values())) {
            if (o instanceof Canal) ((Canal) o).libera();
        }
        iniciado = arrancado = grabacion = false;
        return ok();
    }

    static boolean arranca() {
        actualiza();
        if (!iniciado) return falla(ERROR_INIT);
        arrancado = true;
        despierta();
        return ok();
    }

    /** BASS_Stop stops the playing channels; BASS_Pause leaves them to resume with BASS_Start. */
    static boolean para(boolean pausa) {
        actualiza();
        if (!iniciado) return falla(ERROR_INIT);
        arrancado = false;
        if (!pausa) {
            for (Canal c : canales()) {
                if (!c.decode && c.estado != STOPPED) c.estado = STOPPED;
            }
        }
        return ok();
    }

    static boolean ponConfig(int option, int value) {
        switch (option) {
            // Only these four option numbers are accepted and any other gives ERROR_ILLTYPE, while
            // BASS accepts many more options.
            case 9: case 27: case 53: case 62:
                config.put(option, value);
                return ok();
            default:
                return falla(ERROR_ILLTYPE);
        }
    }

    static int leeConfig(int option) {
        if (option == 41) {
            ok();
            return handles.size();
        }
        Integer v = config.get(option);
        if (v == null && option != 9 && option != 27 && option != 53 && option != 62) {
            falla(ERROR_ILLTYPE);
            return -1;
        }
        ok();
        return v == null ? 0 : v;
    }

    // ---------------------------------------------------------------- clock

    /** Brings every playing channel up to the clock. */
    static void actualiza() {
        long ahora = SystemClock.uptimeMillis();
        long dt = ahora - ultimoReloj;
        ultimoReloj = ahora;
        if (!iniciado || !arrancado || dt <= 0) return;
        for (Canal c : canales()) {
            if (c.estado == PLAYING && !c.decode && handles.get(c.handle) == c) c.avanza(dt);
        }
    }

    private static boolean algoSuena() {
        if (!iniciado || !arrancado) return false;
        for (Canal c : canales()) if (c.estado == PLAYING && !c.decode) return true;
        return false;
    }

    /** Starts the mixer thread; it ends when nothing plays or the clock stands still for 5 s. */
    private static void despierta() {
        if (mezclador != null || !algoSuena()) return;
        mezclador = new Thread(() -> {
            long quieto = System.currentTimeMillis();
            long visto = -1;
            while (true) {
                synchronized (LOCK) {
                    if (Thread.currentThread() != mezclador) return;
                    try {
                        long ahora = SystemClock.uptimeMillis();
                        if (ahora != visto) {
                            visto = ahora;
                            quieto = System.currentTimeMillis();
                        }
                        if (!algoSuena() || System.currentTimeMillis() - quieto > 5000) {
                            mezclador = null;
                            return;
                        }
                        actualiza();
                    } catch (RuntimeException e) {
                        // A callback failed: this thread ends, the next BASS call starts another.
                        Log.w("BASS", "mixer thread stopped", e);
                        mezclador = null;
                        return;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    synchronized (LOCK) {
                        mezclador = null;
                    }
                    return;
                }
            }
        }, "BASS mixer");
        mezclador.setDaemon(true);
        mezclador.start();
    }

    private static List<Canal> canales() {
        List<Canal> l = new ArrayList<>();
        for (Object o : handles.values()) if (o instanceof Canal) l.add((Canal) o);
        return l;
    }

    /** The channel of a handle after catching up with the clock, or null with ERROR_HANDLE. */
    private static Canal canal(int handle) {
        actualiza();
        despierta();
        Object o = handles.get(handle);
        if (o instanceof Canal) return (Canal) o;
        falla(ERROR_HANDLE);
        return null;
    }

    // ---------------------------------------------------------------- channels

    static boolean grabacionInit(int device) {
        if (grabacion) return falla(ERROR_ALREADY);
        if (device < -1 || device > 0) return falla(ERROR_DEVICE);
        grabacion = true;
        return ok();
    }

    static int grabacionEmpieza(int freq, int chans, BASS.RECORDPROC proc, Object user) {
        actualiza();
        if (!grabacion) return cero(ERROR_INIT);
        Canal c = new Canal(Canal.GRABACION, freq, chans, false);
        c.grabar = proc;
        c.user = user;
        c.estado = PLAYING;
        ok();
        int h = c.handle = nuevo(c);
        despierta();
        return h;
    }

    static boolean grabacionLibera() {
        actualiza();
        if (!grabacion) return falla(ERROR_INIT);
        for (Canal c : canales()) if (c.tipo == Canal.GRABACION) c.libera();
        grabacion = false;
        return ok();
    }

    static int creaStreamUsuario(int freq, int chans, int flags, BASS.STREAMPROC proc, Object user) {
        actualiza();
        if (!iniciado) return cero(ERROR_INIT);
        if (proc == null || freq <= 0 || chans <= 0) return cero(ERROR_ILLPARAM);
        // Only the decode flag is read, so the stream is always 16-bit and STREAMPROC gets blocks
        // sized for 16-bit samples, whereas BASS makes a float stream when BASS_SAMPLE_FLOAT is
        // given.
        Canal c = new Canal(Canal.USUARIO, freq, chans, (flags & BASS.BASS_STREAM_DECODE) != 0);
        c.proc = proc;
        c.user = user;
        ok();
        return c.handle = nuevo(c);
    }

    static int creaStreamMidi(int channels, int flags, int freq) {
        actualiza();
        if (!iniciado) return cero(ERROR_INIT);
        if (channels < 1 || channels > 128) return cero(ERROR_ILLPARAM);
        Canal c = new Canal(Canal.MIDI, freq > 0 ? freq : frecuencia, 2, (flags & BASS.BASS_STREAM_DECODE) != 0);
        c.preparaMidi(channels);
        ok();
        return c.handle = nuevo(c);
    }

    static int creaStreamFichero(String fichero, ByteBuffer memoria, long offset, long length, int flags, int freq) {
        actualiza();
        if (!iniciado) return cero(ERROR_INIT);
        MidiFile midi;
        try {
            byte[] datos;
            if (memoria != null) {
                datos = new byte[(int) length];
                for (int i = 0; i < length; i++) datos[i] = memoria.get((int) offset + i);
            } else {
                File f = new File(fichero);
                if (!f.isFile()) return cero(ERROR_FILEOPEN);
                long fin = length > 0 ? offset + length : f.length();
                datos = new byte[(int) Math.max(0, fin - offset)];
                try (InputStream in = new FileInputStream(f)) {
                    in.skip(offset);
                    int leidos = 0, n;
                    while (leidos < datos.length && (n = in.read(datos, leidos, datos.length - leidos)) > 0) leidos += n;
                }
            }
            midi = new MidiFile(new ByteArrayInputStream(datos));
        } catch (IOException | RuntimeException e) {
            return cero(ERROR_FILEFORM);
        }
        Canal c = new Canal(Canal.MIDI, freq > 0 ? freq : frecuencia, 2, (flags & BASS.BASS_STREAM_DECODE) != 0);
        c.preparaMidi(16);
        c.cargaFichero(midi);
        ok();
        return c.handle = nuevo(c);
    }

    static boolean liberaStream(int handle) {
        Canal c = canal(handle);
        if (c == null) return false;
        if (c.tipo == Canal.GRABACION) return falla(ERROR_HANDLE);
        c.libera();
        return ok();
    }

    static boolean reproduce(int handle, boolean restart) {
        Canal c = canal(handle);
        if (c == null) return false;
        if (c.decode) return falla(ERROR_DECODE);
        if (!arrancado) return falla(ERROR_START);
        for (Canal e : c.conEnlazados()) {
            if (e.decode) continue;
            if (e.tipo == Canal.MIDI && (restart || e.alFinal())) e.salta(0);
            e.estado = PLAYING;
        }
        despierta();
        return ok();
    }

    static boolean pausa(int handle) {
        Canal c = canal(handle);
        if (c == null) return false;
        if (c.decode) return falla(ERROR_DECODE);
        if (c.estado == PAUSED) return falla(ERROR_ALREADY);
        if (c.estado != PLAYING) return falla(ERROR_NOPLAY);
        for (Canal e : c.conEnlazados()) if (e.estado == PLAYING) e.estado = PAUSED;
        return ok();
    }

    static boolean detiene(int handle) {
        Canal c = canal(handle);
        if (c == null) return false;
        for (Canal e : c.conEnlazados()) e.estado = STOPPED;
        return ok();
    }

    static int activo(int handle) {
        Canal c = canal(handle);
        if (c == null) return STOPPED;
        ok();
        if (c.estado == PLAYING && !c.decode && !arrancado) return PAUSED_DEVICE;
        return c.estado;
    }

    static boolean refresca(int handle) {
        Canal c = canal(handle);
        if (c == null) return false;
        if (c.decode) return falla(ERROR_DECODE);
        if (c.estado != PLAYING) return falla(ERROR_NOPLAY);
        // Only the channel's state is checked and no data is rendered ahead, whereas BASS fills
        // the channel's playback buffer here.
        return ok();
    }

    static boolean ponAtributo(int handle, int attrib, float value) {
        Canal c = canal(handle);
        if (c == null) return false;
        boolean valido;
        switch (attrib) {
            case 1: case 2: case 3: case 5: case 13:
                valido = true;
                break;
            case 73729: case 73731: case ATTRIB_MIDI_SPEED:
                valido = c.tipo == Canal.MIDI;
                break;
            default:
                valido = c.tipo == Canal.MIDI && attrib >= ATTRIB_MIDI_TRACK_VOL
                        && attrib < ATTRIB_MIDI_TRACK_VOL + c.pistas;
        }
        if (!valido) return falla(ERROR_ILLTYPE);
        if (attrib == ATTRIB_MIDI_SPEED && !(value > 0)) return falla(ERROR_ILLPARAM);
        c.atributos.put(attrib, value);
        return ok();
    }

    static boolean enlaza(int handle, int otro) {
        Canal c = canal(handle);
        Canal o = c == null ? null : canal(otro);
        if (o == null) return false;
        if (c == o || c.enlazados.contains(o)) return falla(ERROR_ALREADY);
        c.enlazados.add(o);
        return ok();
    }

    // ---------------------------------------------------------------- syncs, position, data

    static int ponSync(int handle, int type, long param, BASS.SYNCPROC proc, Object user) {
        Canal c = canal(handle);
        if (c == null) return 0;
        // The upper flag bits are dropped, so mixtime and one-time syncs act as plain ones and
        // fire every time, on the mixer or calling thread. Only END and MIDI tick syncs are
        // accepted, while BASS offers many more sync types.
        int tipo = type & 0x00ffffff;
        if (proc == null || (tipo != BASS.BASS_SYNC_END && tipo != SYNC_MIDI_TICK)) return cero(ERROR_ILLTYPE);
        if (tipo == SYNC_MIDI_TICK && c.tipo != Canal.MIDI) return cero(ERROR_ILLTYPE);
        Sync s = new Sync(c, tipo, param, proc, user);
        c.syncs.add(s);
        ok();
        return s.handle = nuevo(s);
    }

    static boolean quitaSync(int handle, int sync) {
        Canal c = canal(handle);
        if (c == null) return false;
        Object s = handles.get(sync);
        if (!(s instanceof Sync) || ((Sync) s).canal != c) return falla(ERROR_HANDLE);
        c.syncs.remove(s);
        handles.remove(sync);
        return ok();
    }

    static long longitud(int handle, int mode) {
        Canal c = canal(handle);
        if (c == null) return -1;
        if (c.tipo != Canal.MIDI || c.vivo) return menosUno(ERROR_NOTAVAIL);
        switch (mode & 0xff) {
            case BASS.BASS_POS_BYTE: ok(); return c.bytesEn(c.largoTicks);
            case POS_MIDI_TICK: ok(); return c.largoTicks;
            default: return menosUno(ERROR_NOTAVAIL);
        }
    }

    static long posicion(int handle, int mode) {
        Canal c = canal(handle);
        if (c == null) return -1;
        switch (mode & 0xff) {
            case BASS.BASS_POS_BYTE: ok(); return c.bytes;
            case POS_MIDI_TICK:
                if (c.tipo != Canal.MIDI) break;
                ok();
                return (long) c.tick;
        }
        return menosUno(ERROR_NOTAVAIL);
    }

    static boolean ponPosicion(int handle, long pos, int mode) {
        Canal c = canal(handle);
        if (c == null) return false;
        if (c.tipo != Canal.MIDI || c.vivo) return falla(ERROR_NOTFILE);
        long tick;
        switch (mode & 0xff) {
            case BASS.BASS_POS_BYTE:
                if (pos < 0 || pos > c.bytesEn(c.largoTicks)) return falla(ERROR_POSITION);
                tick = (long) c.tickEnSegundos(pos / (double) c.bytesPorSegundo());
                break;
            case POS_MIDI_TICK:
                if (pos < 0 || pos > c.largoTicks) return falla(ERROR_POSITION);
                tick = pos;
                break;
            default:
                return falla(ERROR_NOTAVAIL);
        }
        c.salta(tick);
        if ((mode & 0xff) == BASS.BASS_POS_BYTE) c.bytes = pos - pos % c.bloque();
        return ok();
    }

    static double bytesASegundos(int handle, long pos) {
        Canal c = canal(handle);
        if (c == null) return -1;
        ok();
        return pos / (double) c.bytesPorSegundo();
    }

    static int leeDatos(int handle, ByteBuffer buffer, int length) {
        Canal c = canal(handle);
        if (c == null) return -1;
        // Flag bits are dropped, so the result is always 16-bit samples of the asked length. BASS
        // would return floats for BASS_DATA_FLOAT and spectrum values for the FFT flags.
        int n = (length & 0x0fffffff);
        n -= n % c.bloque();
        if (c.tipo == Canal.GRABACION) {
            if (c.estado == STOPPED) return menosUno(ERROR_ENDED);
            ByteBuffer datos = ByteBuffer.allocate(n);
            // A recording channel yields zeroed buffers, unlike BASS, which returns the captured
            // input.
            c.pasaDatos(datos, n);
            copia(datos, buffer, n);
            ok();
            return n;
        }
        // A stream that is playing gives ERROR_NOTAVAIL, while BASS returns the data most recently
        // played.
        if (!c.decode) return menosUno(ERROR_NOTAVAIL);
        if (c.estado == STOPPED) return menosUno(ERROR_ENDED);
        ByteBuffer datos = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        if (c.tipo == Canal.USUARIO) {
            int r = c.proc.STREAMPROC(c.handle, datos, n, c.user);
            if ((r & STREAMPROC_END) != 0) c.estado = STOPPED;
            n = Math.min(n, r & ~STREAMPROC_END);
            c.bytes += n;
        } else {
            long largo = c.bytesEn(c.largoTicks);
            if (c.bytes >= largo) {
                c.estado = STOPPED;
                return menosUno(ERROR_ENDED);
            }
            n = (int) Math.min(n, largo - c.bytes);
            c.bytes += n;
            c.avanzaHasta(c.bytes >= largo ? c.largoTicks : c.tickEnSegundos(c.bytes / (double) c.bytesPorSegundo()));
        }
        // MIDI file data is silence, all zeros before the DSPs, unlike BASSMIDI, which renders the
        // notes with the soundfonts.
        c.pasaDatos(datos, n);
        copia(datos, buffer, n);
        ok();
        return n;
    }

    private static void copia(ByteBuffer de, ByteBuffer a, int n) {
        for (int i = 0; i < n; i++) a.put(i, de.get(i));
    }

    // ---------------------------------------------------------------- FX and DSP

    static int ponFx(int handle, int type, int priority) {
        Canal c = canal(handle);
        if (c == null) return 0;
        Object params = Fx.porDefecto(type);
        if (params == null) return cero(ERROR_ILLTYPE);
        Fx fx = new Fx(c, type, params);
        c.fx.add(fx);
        ok();
        return fx.handle = nuevo(fx);
    }

    static boolean quitaFx(int handle, int fx) {
        Canal c = canal(handle);
        if (c == null) return false;
        Object o = handles.get(fx);
        if (!(o instanceof Fx) || ((Fx) o).canal != c) return falla(ERROR_HANDLE);
        c.fx.remove(o);
        handles.remove(fx);
        return ok();
    }

    static boolean parametrosFx(int handle, Object params, boolean poner) {
        actualiza();
        Object o = handles.get(handle);
        if (!(o instanceof Fx)) return falla(ERROR_HANDLE);
        Fx fx = (Fx) o;
        if (params == null || params.getClass() != fx.params.getClass()) return falla(ERROR_ILLPARAM);
        // PEAKEQ keeps one set of values per band.
        int banda = params instanceof BASS_FX.BASS_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
        if (poner) {
            if (banda < 0 || !Fx.valido(params, frecuencia)) return falla(ERROR_ILLPARAM);
            fx.bandas.put(banda, Fx.copia(params, Fx.porDefecto(fx.tipo)));
        } else {
            Object guardado = fx.bandas.get(banda);
            if (guardado == null && banda != 0) return falla(ERROR_ILLPARAM);
            Fx.copia(guardado != null ? guardado : fx.params, params);
        }
        return ok();
    }

    static int ponDsp(int handle, BASS.DSPPROC proc, Object user, int priority, int flags) {
        Canal c = canal(handle);
        if (c == null) return 0;
        if (proc == null) return cero(ERROR_ILLPARAM);
        Dsp d = new Dsp(c, proc, user, priority, flags);
        c.dsps.add(d);
        ok();
        return d.handle = nuevo(d);
    }

    static boolean quitaDsp(int handle, int dsp) {
        Canal c = canal(handle);
        if (c == null) return false;
        Object o = handles.get(dsp);
        if (!(o instanceof Dsp) || ((Dsp) o).canal != c) return falla(ERROR_HANDLE);
        c.dsps.remove(o);
        handles.remove(dsp);
        return ok();
    }

    // ---------------------------------------------------------------- MIDI

    private static Canal canalMidi(int handle) {
        Canal c = canal(handle);
        if (c != null && c.tipo != Canal.MIDI) {
            falla(ERROR_ILLTYPE);
            return null;
        }
        return c;
    }

    static boolean eventoMidi(int handle, int chan, int event, int param) {
        Canal c = canalMidi(handle);
        if (c == null) return false;
        if (chan < 0 || chan >= c.notas.length) return falla(ERROR_ILLPARAM);
        c.aplica(chan, event, param);
        return ok();
    }

    static int leeEventoMidi(int handle, int chan, int event) {
        Canal c = canalMidi(handle);
        if (c == null) return -1;
        if (chan < 0 || chan >= c.notas.length) return menosUno(ERROR_ILLPARAM);
        ok();
        if (event == EV_VOICES) {
            int voces = 0;
            for (int v : c.notas[chan]) if (v > 0) voces++;
            return voces;
        }
        Integer v = c.valores[chan].get(event);
        // Events never set read 0 and pitch reads 8192, whereas BASSMIDI reports its reset values,
        // such as 100 for volume and 64 for pan.
        return v != null ? v : (event == EV_PITCH ? 8192 : 0);
    }

    static boolean ponFiltro(int handle, boolean seeking, BASSMIDI.MIDIFILTERPROC proc, Object user) {
        Canal c = canalMidi(handle);
        if (c == null) return false;
        c.filtro = proc;
        c.filtroEnSalto = seeking;
        c.filtroUser = user;
        return ok();
    }

    static boolean ponFuentes(int handle, BASSMIDI.BASS_MIDI_FONTEX[] fonts, int count) {
        actualiza();
        int n = count & 0xffffff;
        if (fonts == null || n > fonts.length) return falla(ERROR_ILLPARAM);
        BASSMIDI.BASS_MIDI_FONTEX[] copia = new BASSMIDI.BASS_MIDI_FONTEX[n];
        for (int i = 0; i < n; i++) {
            if (fonts[i] == null || !(handles.get(fonts[i].font) instanceof Fuente)) return falla(ERROR_HANDLE);
            copia[i] = (BASSMIDI.BASS_MIDI_FONTEX) Fx.copia(fonts[i], new BASSMIDI.BASS_MIDI_FONTEX());
        }
        if (handle == 0) {
            fuentesPorDefecto = copia;
            return ok();
        }
        Canal c = canalMidi(handle);
        if (c == null) return false;
        c.fuentes = copia;
        return ok();
    }

    static int abreFuente(BASS.Asset asset) {
        actualiza();
        if (asset == null || asset.manager == null || asset.file == null) return cero(ERROR_FILEOPEN);
        try (InputStream in = asset.manager.open(asset.file)) {
            if (in.read() < 0) return cero(ERROR_FILEFORM);
        } catch (IOException e) {
            return cero(ERROR_FILEOPEN);
        }
        ok();
        return nuevo(new Fuente());
    }

    static boolean liberaFuente(int handle) {
        actualiza();
        if (!(handles.get(handle) instanceof Fuente)) return falla(ERROR_HANDLE);
        handles.remove(handle);
        return ok();
    }

    static boolean volumenFuente(int handle, float volume) {
        actualiza();
        Object o = handles.get(handle);
        if (!(o instanceof Fuente)) return falla(ERROR_HANDLE);
        if (!(volume >= 0)) return falla(ERROR_ILLPARAM);
        return ok();
    }

    // ---------------------------------------------------------------- encoders

    static int empiezaCodificador(int handle, String fichero) {
        Canal c = canal(handle);
        if (c == null) return 0;
        Codificador cod;
        try {
            cod = new Codificador(c, fichero);
        } catch (IOException e) {
            return cero(ERROR_CREATE);
        }
        c.codificadores.add(cod);
        ok();
        return cod.handle = nuevo(cod);
    }

    static boolean paraCodificador(int handle) {
        actualiza();
        Object o = handles.get(handle);
        if (o instanceof Canal) {
            for (Codificador cod : new ArrayList<>(((Canal) o).codificadores)) cod.cierra();
            return ok();
        }
        if (o instanceof Codificador) {
            ((Codificador) o).cierra();
            return ok();
        }
        return falla(ERROR_HANDLE);
    }

    // ================================================================ state classes

    /** A loaded soundfont: the stand-in plays no samples, so only its handle counts. */
    static final class Fuente {
    }

    static final class Sync {
        final Canal canal;
        final int tipo;
        final long param;
        final BASS.SYNCPROC proc;
        final Object user;
        int handle;

        Sync(Canal canal, int tipo, long param, BASS.SYNCPROC proc, Object user) {
            this.canal = canal;
            this.tipo = tipo;
            this.param = param;
            this.proc = proc;
            this.user = user;
        }
    }

    static final class Dsp {
        final Canal canal;
        final BASS.DSPPROC proc;
        final Object user;
        final int prioridad, flags;
        int handle;

        Dsp(Canal canal, BASS.DSPPROC proc, Object user, int prioridad, int flags) {
            this.canal = canal;
            this.proc = proc;
            this.user = user;
            this.prioridad = prioridad;
            this.flags = flags;
        }
    }

    /** An effect on a channel: its parameters are checked and kept, the sound is not touched. */
    static final class Fx {
        final Canal canal;
        final int tipo;
        final Object params;
        final Map<Integer, Object> bandas = new HashMap<>();
        int handle;

        Fx(Canal canal, int tipo, Object params) {
            this.canal = canal;
            this.tipo = tipo;
            this.params = params;
        }

        /** A fresh parameter set holding the effect's defaults, or null for an unknown type. */
        static Object porDefecto(int tipo) {
            switch (tipo) {
                case BASS.BASS_FX_DX8_CHORUS: {
                    BASS.BASS_DX8_CHORUS p = new BASS.BASS_DX8_CHORUS();
                    p.fWetDryMix = 50; p.fDepth = 10; p.fFeedback = 25; p.fFrequency = 1.1f;
                    return p;
                }
                case BASS.BASS_FX_DX8_ECHO: {
                    BASS.BASS_DX8_ECHO p = new BASS.BASS_DX8_ECHO();
                    p.fWetDryMix = 50; p.fFeedback = 50; p.fLeftDelay = 500; p.fRightDelay = 500;
                    return p;
                }
                case BASS.BASS_FX_DX8_FLANGER: {
                    BASS.BASS_DX8_FLANGER p = new BASS.BASS_DX8_FLANGER();
                    p.fWetDryMix = 50; p.fDepth = 100; p.fFeedback = -50; p.fFrequency = 0.25f;
                    return p;
                }
                case BASS_FX.BASS_FX_BFX_VOLUME: {
                    BASS_FX.BASS_BFX_VOLUME p = new BASS_FX.BASS_BFX_VOLUME();
                    p.fVolume = 1;
                    return p;
                }
                case BASS_FX.BASS_FX_BFX_PEAKEQ: return new BASS_FX.BASS_BFX_PEAKEQ();
                case BASS_FX.BASS_FX_BFX_PHASER: return new BASS_FX.BASS_BFX_PHASER();
                case BASS_FX.BASS_FX_BFX_COMPRESSOR2: return new BASS_FX.BASS_BFX_COMPRESSOR2();
                case BASS_FX.BASS_FX_BFX_BQF: return new BASS_FX.BASS_BFX_BQF();
                case BASS_FX.BFX_FREEVERB: return new BASS_FX.BASS_BFX_FREEVERB();
                default: return null;
            }
        }

        private static boolean en(float v, float min, float max) {
            return v >= min && v <= max;
        }

        /** The parameter ranges the effects accept; BASS rejects a set with a value outside. */
        static boolean valido(Object p, int freq) {
            float nyquist = freq / 2f;
            if (p instanceof BASS.BASS_DX8_ECHO) {
                BASS.BASS_DX8_ECHO e = (BASS.BASS_DX8_ECHO) p;
                return en(e.fWetDryMix, 0, 100) && en(e.fFeedback, 0, 100)
                        && en(e.fLeftDelay, 1, 2000) && en(e.fRightDelay, 1, 2000);
            }
            if (p instanceof BASS.BASS_DX8_CHORUS) {
                BASS.BASS_DX8_CHORUS e = (BASS.BASS_DX8_CHORUS) p;
                return en(e.fWetDryMix, 0, 100) && en(e.fDepth, 0, 100)
                        && en(e.fFeedback, -99, 99) && en(e.fFrequency, 0, 10);
            }
            if (p instanceof BASS.BASS_DX8_FLANGER) {
                BASS.BASS_DX8_FLANGER e = (BASS.BASS_DX8_FLANGER) p;
                return en(e.fWetDryMix, 0, 100) && en(e.fDepth, 0, 100)
                        && en(e.fFeedback, -99, 99) && en(e.fFrequency, 0, 10);
            }
            if (p instanceof BASS_FX.BASS_BFX_VOLUME) return ((BASS_FX.BASS_BFX_VOLUME) p).fVolume >= 0;
            if (p instanceof BASS_FX.BASS_BFX_PEAKEQ) {
                BASS_FX.BASS_BFX_PEAKEQ e = (BASS_FX.BASS_BFX_PEAKEQ) p;
                return e.fCenter > 0 && e.fCenter < nyquist && en(e.fGain, -15, 15)
                        && e.fBandwidth >= 0 && en(e.fQ, 0, 1);
            }
            if (p instanceof BASS_FX.BASS_BFX_BQF) {
                BASS_FX.BASS_BFX_BQF e = (BASS_FX.BASS_BFX_BQF) p;
                return e.lFilter >= 0 && e.lFilter <= 8 && e.fCenter > 0 && e.fCenter < nyquist
                        && e.fBandwidth >= 0 && e.fQ >= 0 && e.fS >= 0;
            }
            if (p instanceof BASS_FX.BASS_BFX_PHASER) {
                BASS_FX.BASS_BFX_PHASER e = (BASS_FX.BASS_BFX_PHASER) p;
                return en(e.fDryMix, -2, 2) && en(e.fWetMix, -2, 2) && en(e.fFeedback, -1, 1)
                        && en(e.fRate, 0, 10) && en(e.fRange, 0, 10) && en(e.fFreq, 0, 1000);
            }
            if (p instanceof BASS_FX.BASS_BFX_COMPRESSOR2) {
                BASS_FX.BASS_BFX_COMPRESSOR2 e = (BASS_FX.BASS_BFX_COMPRESSOR2) p;
                return en(e.fGain, -60, 60) && en(e.fThreshold, -60, 0) && e.fRatio >= 1
                        && en(e.fAttack, 0.01f, 1000) && en(e.fRelease, 0.01f, 5000);
            }
            if (p instanceof BASS_FX.BASS_BFX_FREEVERB) {
                BASS_FX.BASS_BFX_FREEVERB e = (BASS_FX.BASS_BFX_FREEVERB) p;
                return en(e.fDryMix, 0, 1) && en(e.fWetMix, 0, 3) && en(e.fRoomSize, 0, 1)
                        && en(e.fDamp, 0, 1) && en(e.fWidth, 0, 1);
            }
            return false;
        }

        /** Copies every public field of one structure into another of the same class. */
        static Object copia(Object de, Object a) {
            try {
                for (Field f : de.getClass().getFields()) f.set(a, f.get(de));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return a;
        }
    }

    /** Writes the data passing through a channel to a file: 16-bit PCM in a WAV container. */
    static final class Codificador {
        final Canal canal;
        final RandomAccessFile fichero;
        long datos;
        int handle;

        Codificador(Canal canal, String nombre) throws IOException {
            this.canal = canal;
            fichero = new RandomAccessFile(nombre, "rw");
            fichero.setLength(0);
            fichero.write(new byte[44]);
        }

        void escribe(ByteBuffer buf, int n) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) b[i] = buf.get(i);
            try {
                fichero.write(b);
                datos += n;
            } catch (IOException e) {
                Log.w("BASS", "encoder write failed", e);
            }
        }

        void cierra() {
            canal.codificadores.remove(this);
            handles.remove(handle);
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt((int) (36 + datos)).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) canal.chans).putInt(canal.freq)
                    .putInt(canal.freq * canal.bloque()).putShort((short) canal.bloque()).putShort((short) 16)
                    .put("data".getBytes()).putInt((int) datos);
            try {
                fichero.seek(0);
                fichero.write(h.array());
                fichero.close();
            } catch (IOException e) {
                Log.w("BASS", "encoder close failed", e);
            }
        }
    }

    /** A stream (user, MIDI file or live MIDI) or a recording channel. */
    static final class Canal {
        static final int USUARIO = 0, MIDI = 1, GRABACION = 2;

        final int tipo, freq, chans;
        final boolean decode;
        int handle, estado;
        long bytes;
        BASS.STREAMPROC proc;
        BASS.RECORDPROC grabar;
        Object user;
        final Map<Integer, Float> atributos = new HashMap<>();
        final List<Canal> enlazados = new ArrayList<>();
        final List<Fx> fx = new ArrayList<>();
        final List<Dsp> dsps = new ArrayList<>();
        final List<Sync> syncs = new ArrayList<>();
        final List<Codificador> codificadores = new ArrayList<>();

        // MIDI
        boolean vivo = true;
        int pistas, ppq = 480, indice, saltos;
        long largoTicks;
        double tick;
        List<long[]> eventos = new ArrayList<>(); // {tick, track, event, param, chan}
        List<long[]> tempos = new ArrayList<>();  // {tick, microseconds per quarter}
        int[][] notas;
        Map<Integer, Integer>[] valores;
        BASSMIDI.MIDIFILTERPROC filtro;
        boolean filtroEnSalto;
        Object filtroUser;
        BASSMIDI.BASS_MIDI_FONTEX[] fuentes = fuentesPorDefecto;

        Canal(int tipo, int freq, int chans, boolean decode) {
            this.tipo = tipo;
            this.freq = freq;
            this.chans = chans;
            this.decode = decode;
            estado = decode ? PLAYING : STOPPED;
        }

        int bloque() {
            return chans * 2;
        }

        long bytesPorSegundo() {
            return (long) freq * bloque();
        }

        List<Canal> conEnlazados() {
            List<Canal> l = new ArrayList<>();
            l.add(this);
            for (Canal e : enlazados) if (handles.get(e.handle) == e) l.add(e);
            return l;
        }

        void libera() {
            for (Codificador c : new ArrayList<>(codificadores)) c.cierra();
            for (Sync s : syncs) handles.remove(s.handle);
            for (Fx f : fx) handles.remove(f.handle);
            for (Dsp d : dsps) handles.remove(d.handle);
            handles.remove(handle);
            estado = STOPPED;
        }

        @SuppressWarnings("unchecked")
        void preparaMidi(int canales) {
            notas = new int[canales][128];
            valores = new HashMap[canales];
            for (int i = 0; i < canales; i++) valores[i] = new HashMap<>();
        }

        void cargaFichero(MidiFile midi) {
            vivo = false;
            ppq = midi.getResolution() > 0 ? midi.getResolution() : 480;
            List<MidiTrack> lista = midi.getTracks();
            pistas = lista.size();
            for (int t = 0; t < pistas; t++) {
                for (MidiEvent ev : lista.get(t).getEvents()) {
                    long[] e = convierte(ev, t);
                    if (e != null) eventos.add(e);
                    if (ev instanceof Tempo) tempos.add(new long[]{ev.getTick(), ((Tempo) ev).getMpqn()});
                }
            }
            // Tick order; one tick's events in track order, then file order (the sort is stable).
            Collections.sort(eventos, (a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
            Collections.sort(tempos, (a, b) -> Long.compare(a[0], b[0]));
            largoTicks = midi.getLengthInTicks();
        }

        /** A file event as BASSMIDI passes it: {tick, track, event, param, chan}, or null. */
        private static long[] convierte(MidiEvent ev, int pista) {
            int evento, param, chan = 0;
            if (ev instanceof NoteOn) {
                NoteOn n = (NoteOn) ev;
                evento = EV_NOTE;
                param = BASS.Utils.MAKEWORD(n.getNoteValue(), n.getVelocity());
                chan = n.getChannel();
            } else if (ev instanceof NoteOff) {
                NoteOff n = (NoteOff) ev;
                evento = EV_NOTE;
                param = BASS.Utils.MAKEWORD(n.getNoteValue(), 0);
                chan = n.getChannel();
            } else if (ev instanceof PitchBend) {
                evento = EV_PITCH;
                param = ((PitchBend) ev).getBendAmount();
                chan = ((PitchBend) ev).getChannel();
            } else if (ev instanceof ProgramChange) {
                evento = EV_PROGRAM;
                param = ((ProgramChange) ev).getProgramNumber();
                chan = ((ProgramChange) ev).getChannel();
            } else if (ev instanceof Controller) {
                Controller c = (Controller) ev;
                chan = c.getChannel();
                param = c.getValue();
                evento = eventoDeControl(c.getControllerType());
                if (c.getControllerType() == 126) param = 1;
                else if (c.getControllerType() == 127) param = 0;
                else if (evento == EV_CONTROL) param = BASS.Utils.MAKEWORD(c.getControllerType(), c.getValue());
            } else if (ev instanceof Tempo) {
                evento = EV_TEMPO;
                param = ((Tempo) ev).getMpqn();
            } else {
                return null;
            }
            return new long[]{ev.getTick(), pista, evento, param, chan};
        }

        /** The BASSMIDI event a controller number becomes; others stay MIDI_EVENT_CONTROL. */
        private static int eventoDeControl(int cc) {
            switch (cc) {
                case 0: return 10;
                case 1: return 11;
                case 5: return 20;
                case 7: return 12;
                case 10: return 13;
                case 11: return 14;
                case 64: return 15;
                case 65: return 19;
                case 71: return 26;
                case 72: return 27;
                case 73: return 28;
                case 74: return 25;
                case 75: return 29;
                case 84: return 21;
                case 91: return 23;
                case 93: return 24;
                case 120: return EV_SOUNDOFF;
                case 121: return 17;
                case 123: return EV_NOTESOFF;
                case 126: case 127: return EV_MODE;
                default: return EV_CONTROL;
            }
        }

        /** Seconds from the start of the file to a tick, by the file's tempo map. */
        double segundosEn(double t) {
            double s = 0, desde = 0, mpqn = 500000;
            for (long[] c : tempos) {
                if (c[0] >= t) break;
                s += (c[0] - desde) * mpqn / 1e6 / ppq;
                desde = c[0];
                mpqn = c[1];
            }
            return s + (t - desde) * mpqn / 1e6 / ppq;
        }

        double tickEnSegundos(double seg) {
            double s = 0, desde = 0, mpqn = 500000;
            for (long[] c : tempos) {
                double tramo = (c[0] - desde) * mpqn / 1e6 / ppq;
                if (s + tramo >= seg) break;
                s += tramo;
                desde = c[0];
                mpqn = c[1];
            }
            return Math.min(largoTicks, desde + (seg - s) * 1e6 * ppq / mpqn);
        }

        long bytesEn(double t) {
            long b = (long) (segundosEn(t) * freq) * bloque();
            return b;
        }

        boolean alFinal() {
            return !vivo && tick >= largoTicks && indice >= eventos.size();
        }

        /** Time passes for a playing channel: events, syncs, and one block of data. */
        void avanza(long ms) {
            if (tipo == MIDI && !vivo) {
                Float v = atributos.get(ATTRIB_MIDI_SPEED);
                double seg = ms / 1000.0 * (v != null ? v : 1f);
                avanzaHasta(tickEnSegundos(segundosEn(tick) + seg));
                bytes = bytesEn(tick);
            }
            // Each step hands on at most 8192 frames however far the clock jumped. For example,
            // 1000 ms at 44100 Hz stereo gives 8192 × 4 = 32768 bytes rather than 176400, while
            // BASS renders data for all the time that passed.
            int n = (int) Math.min(ms * freq / 1000, 8192) * bloque();
            if (n <= 0 || estado != PLAYING) return;
            ByteBuffer datos = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
            if (tipo == USUARIO) {
                int r = proc.STREAMPROC(handle, datos, n, user);
                // A user stream that ends fires no END sync here, whereas BASS calls END syncs
                // when a stream reaches its end.
                if ((r & STREAMPROC_END) != 0) estado = STOPPED;
                n = Math.min(n, r & ~STREAMPROC_END);
                bytes += n;
            } else if (tipo == GRABACION) {
                bytes += n;
                // RECORDPROC gets zeroed buffers, where BASS passes the captured input.
                if (grabar != null && !grabar.RECORDPROC(handle, datos, n, user)) estado = STOPPED;
            } else if (vivo) {
                bytes += n;
            }
            pasaDatos(datos, n);
        }

        /** Plays the file's events up to a tick; fires tick syncs and the END sync. */
        void avanzaHasta(double objetivo) {
            while (true) {
                long sig = indice < eventos.size() ? eventos.get(indice)[0] : largoTicks;
                if (sig > objetivo) {
                    mueve(objetivo);
                    return;
                }
                if (!mueve(sig)) return;
                if (indice < eventos.size()) {
                    procesa(eventos.get(indice++), false);
                    continue;
                }
                int marca = saltos;
                for (Sync s : new ArrayList<>(syncs)) {
                    if (s.tipo == BASS.BASS_SYNC_END) s.proc.SYNCPROC(s.handle, handle, 0, s.user);
                }
                // An END sync that moved the position keeps the channel going from there.
                if (marca == saltos) estado = STOPPED;
                return;
            }
        }

        /** Moves the tick forward, firing tick syncs passed; false if a sync moved the position. */
        private boolean mueve(double hasta) {
            int marca = saltos;
            for (Sync s : new ArrayList<>(syncs)) {
                if (s.tipo == SYNC_MIDI_TICK && tick < s.param && s.param <= hasta) {
                    s.proc.SYNCPROC(s.handle, handle, (int) s.param, s.user);
                }
            }
            if (marca != saltos) return false;
            tick = hasta;
            return true;
        }

        /** Seeks: the state is rebuilt from the events before the tick, notes left out. */
        void salta(long destino) {
            for (int[] n : notas) java.util.Arrays.fill(n, 0);
            for (Map<Integer, Integer> v : valores) v.clear();
            indice = 0;
            while (indice < eventos.size() && eventos.get(indice)[0] < destino) {
                long[] ev = eventos.get(indice++);
                if (ev[2] != EV_NOTE) procesa(ev, true);
            }
            tick = destino;
            bytes = bytesEn(destino);
            saltos++;
            if (decode) estado = PLAYING;
        }

        /** Hands an event to the filter; a kept event (as the filter left it) takes effect. */
        private void procesa(long[] ev, boolean buscando) {
            BASSMIDI.BASS_MIDI_EVENT e = new BASSMIDI.BASS_MIDI_EVENT();
            e.event = (int) ev[2];
            e.param = (int) ev[3];
            e.chan = (int) ev[4];
            boolean pasa = true;
            if (filtro != null && (!buscando || filtroEnSalto)) {
                pasa = filtro.MIDIFILTERPROC(handle, (int) ev[1], e, buscando, filtroUser);
            }
            if (pasa && e.chan >= 0 && e.chan < notas.length) aplica(e.chan, e.event, e.param);
        }

        private boolean tieneFuente() {
            for (BASSMIDI.BASS_MIDI_FONTEX f : fuentes) if (handles.get(f.font) instanceof Fuente) return true;
            return false;
        }

        /** The channel state an event leaves: held notes (voices) and each event's last value. */
        void aplica(int chan, int evento, int param) {
            int[] n = notas[chan];
            switch (evento) {
                case EV_NOTE: {
                    int tecla = BASS.Utils.LOBYTE(param), vel = BASS.Utils.HIBYTE(param);
                    // A velocity of 0 or 255 ends the note. Any other velocity holds the note as a
                    // voice while any font in the channel's list is still loaded, whatever presets
                    // that font holds, whereas BASSMIDI plays a note only when a font provides the
                    // channel's preset.
                    if (vel == 0 || vel == 255) {
                        n[tecla] = 0;
                    } else if (tieneFuente()) {
                        // Mono and legato mode keep one note per channel.
                        Integer modo = valores[chan].get(EV_MODE);
                        if (modo != null && modo != 0) java.util.Arrays.fill(n, 0);
                        n[tecla] = vel;
                    }
                    return;
                }
                case EV_NOTESOFF:
                case EV_SOUNDOFF:
                    java.util.Arrays.fill(n, 0);
                    return;
                default:
                    valores[chan].put(evento, param);
            }
        }

        /** Data passing through: DSPs by priority (float if asked), then encoders. */
        void pasaDatos(ByteBuffer datos, int n) {
            datos.order(ByteOrder.LITTLE_ENDIAN);
            List<Dsp> orden = new ArrayList<>(dsps);
            Collections.sort(orden, (a, b) -> Integer.compare(b.prioridad, a.prioridad));
            Integer flotante = config.get(BASS.BASS_CONFIG_FLOATDSP);
            for (Dsp d : orden) {
                if (handles.get(d.handle) != d) continue;
                if ((d.flags & DSP_FLOAT) != 0 || (flotante != null && flotante != 0)) {
                    ByteBuffer f = ByteBuffer.allocateDirect(n * 2).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < n / 2; i++) f.putFloat(i * 4, datos.getShort(i * 2) / 32768f);
                    d.proc.DSPPROC(d.handle, handle, f, n * 2, d.user);
                    for (int i = 0; i < n / 2; i++) {
                        float v = Math.max(-1f, Math.min(1f, f.getFloat(i * 4)));
                        datos.putShort(i * 2, (short) Math.round(v * 32767f));
                    }
                } else {
                    d.proc.DSPPROC(d.handle, handle, datos, n, d.user);
                }
            }
            for (Codificador c : new ArrayList<>(codificadores)) c.escribe(datos, n);
        }
    }
}
