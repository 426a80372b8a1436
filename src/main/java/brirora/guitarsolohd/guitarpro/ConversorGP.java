/*
 * Turns a parsed tablature song into Standard MIDI File bytes for one chosen track, with the
 * song's other tracks added as backing. convierte first flattens the bar headers into playback
 * order with expandRepeats. It then builds a TempoMap over that order so every beat can be placed
 * in seconds. buildNoteEvents and accompanimentTracks both read times through that map by position
 * in the playback list, not by bar index. buildMidi then shifts everything so the file starts one
 * second before the earliest note, converts seconds to ticks at a fixed 960 per second, and
 * assembles the tracks through MidiTrackBuilder and midiTrackBytes.
 */
package brirora.guitarsolohd.guitarpro;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Pasa una pista elegida de la canción (Pista/Compas/Golpe/Nota) a un MIDI de tipo 1:
 *   · pista 0: compás, tempo y un meta-evento de texto con los datos de la canción en JSON
 *     (afinación, inicio de cada compás en ticks y pistas de acompañamiento);
 *   · pistas de 1 a 6: una por cuerda (pista 1 = cuerda grave … 6 = aguda), con Pitch Bend
 *     para bendings y vibratos;
 *   · pista 7: vacía;
 *   · desde la 8: las pistas de acompañamiento.
 *
 * Compases y repeticiones: el MIDI se genera siguiendo el orden real de reproducción
 * (repeticiones, finales alternativos y saltos).
 */
public final class ConversorGP {

    /**
     * Category codes index CANAL_POR_CLASE, PROGRAMA_CAT and NOMBRE_CAT, so their values must stay
     * 0 to 7 and in step with the order of those arrays.
     */
    public static final int CAT_BAJO = 2;
    public static final int CAT_BATERIA = 1;
    public static final int CAT_COROS = 6;
    public static final int CAT_GUITARRA = 0;
    public static final int CAT_LEAD = 7;
    public static final int CAT_MELODIA = 5;
    public static final int CAT_PAD = 4;
    public static final int CAT_PIANO = 3;
    /**
     * MIDI track index of the first backing track: buildMidi writes track 0, six string tracks and
     * the empty track 7 before them, and the JSON reports each backing track as this value plus
     * its position in the list.
     */
    public static final int PRIMERA_PISTA_ACOMPANAMIENTO = 8;

    /** Notas MIDI de las cuerdas al aire, de la grave a la aguda. */
    static final int[] CUERDAS_VACIAS = {40, 45, 50, 55, 59, 64};
    /** Armónicos naturales: traste → semitonos sobre la cuerda al aire. */
    static final Map<Integer, Integer> HARMONICOS_NATURALES = new HashMap<>();
    /** Canal MIDI de cada categoría. */
    static final int[] CANAL_POR_CLASE;
    public static final int[] PROGRAMA_CAT;
    public static final String[] NOMBRE_CAT;
    /**
     * Saltos: {bit en saltos, destinos donde cae (0 = primer compás),
     * bit de saltos que lo continúa (-1 = hasta el Fine), destinos a los que continúa}.
     */
    private static final int[][] JUMP_BUCKETS;

    static {
        // Each pair is fret, then semitones above the open string; frets not listed fall back to
        // 12 in buildNoteEvents.
        int[][] armonicos = {{12, 12}, {7, 19}, {19, 19}, {5, 24}, {24, 24}, {4, 28}, {9, 28}, {16, 28}, {3, 31}};
        for (int[] par : armonicos) HARMONICOS_NATURALES.put(par[0], par[1]);
        // Indexed by category; drums get channel index 9, the zero-based General MIDI percussion
        // channel, and guitar's 6 is replaced by 6, 7 or 8 in accompanimentTracks.
        CANAL_POR_CLASE = new int[]{6, 9, 11, 12, 13, 14, 15, 10};
        PROGRAMA_CAT = new int[]{0, 0, 33, 1, 89, 73, 52, 81};
        NOMBRE_CAT = new String[]{"guitarra", "bateria", "bajo", "piano", "pad", "melodia", "coros", "lead"};
        // expandRepeats tests the rows in this order and takes the first whose bit is set in a
        // bar's saltos and whose destination is found; a second column of 0 sends playback
        // straight to bar 0 without searching.
        JUMP_BUCKETS = new int[][]{{1, 0, 0, 0}, {2, 0, 4096, 1}, {4, 0, 8192, 2}, {8, 0, -1, 0}, {16, 4, 0, 0}, {32, 4, 4096, 1},
                {64, 4, 8192, 2}, {128, 4, -1, 0}, {256, 8, 0, 0}, {512, 8, 4096, 1}, {1024, 8, 8192, 2},
                {2048, 8, -1, 0}};
    }

    /** Pista de acompañamiento, con sus notas en segundos de canción. */
    static final class AccompanimentTrack {
        String name;
        int category;       // CAT_*: especie detectada (bajo/batería/coros/…), sirve para canal y programa
        int channel;        // 6..15
        int program;        // GM 0-127
        int volume;         // 0-127
        /**
         * Song track number, written to the JSON so a backing track can be matched to its source
         * even though empty tracks are dropped and list positions shift.
         */
        int sourceTrackNumber;
        /**
         * True when pistasDeGuitarra lists the source track; reported in the JSON as "mastil".
         */
        boolean isMastil;
        final List notes = new ArrayList(); // cada una: double[] {start,end,pitch,velocity}
    }

    /**
     * Pistas de acompañamiento: todas las de la canción menos la principal. Cada una se escribe
     * en el canal y con el programa de su categoría.
     */
    static List accompanimentTracks(CancionGP s, PistaGP principal, List recorrido, TempoMap tempo) {
        List out = new ArrayList();
        List<PistaGP> mastil = pistasDeGuitarra(s);
        // Counts the guitar-category tracks seen so far, to spread them over channels.
        int guitarras = 0;
        for (PistaGP p : s.pistas) {
            if (p == principal) continue;
            AccompanimentTrack at = new AccompanimentTrack();
            at.name = p.nombre;
            at.sourceTrackNumber = p.numero;
            at.isMastil = mastil.contains(p);
            at.category = categoryOfTrack(p);
            at.channel = CANAL_POR_CLASE[at.category];
            // las guitarras se reparten los canales 6, 7 y 8
            if (at.category == CAT_GUITARRA) {
                // Math.min caps the offset at 2, so the fourth and later guitars all share channel
                // 8 with the third.
                at.channel = Math.min(2, guitarras) + 6;
                guitarras++;
            }
            at.program = PROGRAMA_CAT[at.category];
            // Volume is clamped to 0-127 first; melody is then scaled, e.g. 100 becomes 70, and
            // backing vocals are raised to at least 100.
            int vol = Math.max(0, Math.min(127, p.volumen));
            if (at.category == CAT_MELODIA) vol = (int) Math.round(vol * 0.70);
            if (at.category == CAT_COROS) vol = Math.max(100, vol);
            at.volume = vol;
            // Last note started on each string, kept across the bars of this track so a tie or a
            // new note can extend or cut it; percussion notes are keyed by their string number
            // too.
            Map abiertas = new HashMap(); // cuerda -> {start,end,pitch,vel}
            // k is the position in the playback order, which is what TempoMap.secondsAt expects;
            // ci is the bar index into the headers and into this track's bars.
            for (int k = 0; k < recorrido.size(); k++) {
                int ci = ((Integer) recorrido.get(k)).intValue();
                // A track with fewer bars than the song contributes nothing past its last bar.
                if (ci >= p.compases.size()) continue;
                CabeceraGP c = s.cabeceras.get(ci);
                ArrayList golpes = new ArrayList();
                // All voices are merged and sorted by start, so cutting the previous note of a
                // string happens in time order.
                for (Iterator v = p.compases.get(ci).voces.iterator(); v.hasNext(); ) golpes.addAll((List) v.next());
                Collections.sort(golpes, new java.util.Comparator() {
                    public int compare(Object a, Object b) { return Long.compare(((GolpeGP) a).inicio, ((GolpeGP) b).inicio); }
                });
                for (Iterator it = golpes.iterator(); it.hasNext(); ) {
                    GolpeGP g = (GolpeGP) it.next();
                    // Beat starts are absolute ticks in the song, so the bar's start is subtracted
                    // to get the offset inside bar k.
                    double a = tempo.secondsAt(k, g.inicio - c.inicio);
                    double b = tempo.secondsAt(k, g.inicio - c.inicio + g.duracion);
                    for (Iterator ni = g.notas.iterator(); ni.hasNext(); ) {
                        NotaGP n = (NotaGP) ni.next();
                        double[] prev = (double[]) abiertas.get(Integer.valueOf(n.cuerda));
                        if (n.tipo == 2) { // nota ligada: alarga la anterior de esa cuerda
                            // A tie with no earlier note on that string is dropped.
                            if (prev != null) prev[1] = b;
                            continue;
                        }
                        int pitch;
                        if (!p.percusion) {
                            // Notes on strings outside the tuning array, or on a track without
                            // tuning, are skipped.
                            if (p.afinacion == null || n.cuerda < 1 || n.cuerda > p.afinacion.length) continue;
                            // Pitch is the tuned open string plus fret plus capo, e.g. 40 + 3 + 2
                            // = 45.
                            pitch = p.afinacion[n.cuerda - 1] + n.traste + p.cejilla;
                        } else {
                            pitch = n.traste;
                        }
                        // Out-of-range pitches are dropped before they can cut the previous note.
                        if (pitch < 0 || pitch > 127) continue;
                        // A new note ends the previous one on the same string at this start if
                        // that note was still sounding.
                        if (prev != null && prev[1] > a) prev[1] = a;
                        // velocidad comprimida al rango ~60-127
                        int vel = (int) Math.round(60 + Math.max(1, Math.min(127, n.velocidad)) * 0.53);
                        // las notas muertas (tipo 3) duran 35 ms; las demás, 8 s como mucho
                        double fin = Math.min(b, n.tipo == 3 ? a + 0.035 : a + 8.0);
                        // Backing vocals last at least 0.6 s even past the beat's end, unless a
                        // later note on the same string cuts them.
                        if (at.category == CAT_COROS && n.tipo != 3) fin = Math.max(fin, a + 0.6);
                        // Dead notes keep 60% of the compressed velocity, e.g. 100 becomes 60; the
                        // compression itself maps 1 to 61 and 127 to 127.
                        if (n.tipo == 3) vel = Math.max(1, (vel * 6) / 10);
                        // The same array object is stored in abiertas, so later ties and cuts edit
                        // the note already added to the list.
                        double[] dur = {a, fin, pitch, vel};
                        at.notes.add(dur);
                        abiertas.put(Integer.valueOf(n.cuerda), dur);
                    }
                }
            }
            // un pad con notas cortas (mediana < 0,5 s) pasa a LEAD
            if (at.category == CAT_PAD && !at.notes.isEmpty()) {
                java.util.List durs = new java.util.ArrayList();
                for (Iterator dn = at.notes.iterator(); dn.hasNext(); ) { double[] dd = (double[]) dn.next(); durs.add(Double.valueOf(dd[1] - dd[0])); }
                java.util.Collections.sort(durs);
                // With an even count this picks the upper of the two middle values, e.g. index 2
                // of four durations.
                double medianaDur = ((Double) durs.get(durs.size() / 2)).doubleValue();
                if (medianaDur < 0.5) {
                    // Only category, channel and program change; the volume already chosen for the
                    // pad stays.
                    at.category = CAT_LEAD;
                    at.channel = CANAL_POR_CLASE[CAT_LEAD];
                    at.program = PROGRAMA_CAT[CAT_LEAD];
                }
            }
            // Tracks with no playable notes are left out, so list positions, and the MIDI track
            // numbers derived from them, do not follow the source numbering.
            if (!at.notes.isEmpty()) out.add(at);
        }
        return out;
    }

    /** Categoría (CAT_*) de una pista según si es percusión, su nombre y su programa GM. */
    static int categoryOfTrack(PistaGP p) {
        // Percussion is decided before any name or program test.
        if (p.percusion) return CAT_BATERIA;
        String nombre = p.nombre == null ? "" : p.nombre.toLowerCase();
        // Only consulted when the track counts as voice: e.g. "Backing Vocals" matches both lists
        // and becomes CAT_COROS, while "Lead Vox" becomes CAT_MELODIA.
        boolean coros = nombre.contains("back") || nombre.contains("coro") || nombre.contains("choir")
                || nombre.contains("harm") || nombre.contains("bgv");
        boolean voz = nombre.contains("voc") || nombre.contains("voice") || nombre.contains("voz")
                || nombre.contains("chant") || nombre.contains("sing") || nombre.contains("melod")
                || nombre.contains("vox");
        int programa = p.programa;
        // Voice names and programs 52, 53, 54 and 85 skip the range tests below; the ranges are
        // tested in this order, so any program up to 23 is piano and every program left over
        // becomes pad.
        if (!voz && programa != 52 && programa != 53 && programa != 54 && programa != 85) {
            if (programa >= 24 && programa <= 31) return CAT_GUITARRA;
            if (programa >= 32 && programa <= 39) return CAT_BAJO;
            if (programa <= 23) return CAT_PIANO;
            if (programa >= 72 && programa <= 79) return CAT_MELODIA;
            if (programa >= 80 && programa <= 87) return CAT_LEAD;
            return CAT_PAD;
        }
        return coros ? CAT_COROS : CAT_MELODIA;
    }

    /** Pistas de seis cuerdas que no son percusión; si alguna es de guitarra, solo esas. */
    public static List<PistaGP> pistasDeGuitarra(CancionGP s) {
        // Only non-percussion tracks with exactly six tuned strings qualify; when none of them is
        // a guitar by category, the whole six-string list is returned, which may be empty.
        List<PistaGP> seisCuerdas = new ArrayList<>();
        List<PistaGP> guitarras = new ArrayList<>();
        for (PistaGP p : s.pistas) {
            if (!p.percusion && p.afinacion != null && p.afinacion.length == 6) {
                seisCuerdas.add(p);
                if (categoryOfTrack(p) == CAT_GUITARRA) guitarras.add(p);
            }
        }
        return guitarras.isEmpty() ? seisCuerdas : guitarras;
    }

    // =====================================================================
    // Repeticiones, finales alternativos y saltos → orden real de
    // reproducción (índices de compás).
    // =====================================================================

    static List expandRepeats(List cab) {
        // Walks the headers and emits bar indices as they play: gen is the current pass through a
        // repeat and selects which alternative endings sound, usadas counts the passes already
        // taken at each closing bar, and bucle holds the jump row being followed until its
        // continuation point. The loop stops at the end or once the output reaches 20 times the
        // bar count, which bounds it even if jumps keep sending playback back.
        List out = new ArrayList();
        int n = cab.size();
        Map usadas = new HashMap();
        // repIni is the bar to return to on a repeat close; maskAct holds the alternative-ending
        // bits of the ending currently in force.
        int i = 0, repIni = 0, gen = 1, maskAct = 0;
        boolean volviendo = false; // se acaba de volver al inicio de la repetición
        boolean skipAlt = false;   // tras el último salto se ignoran repeticiones y finales alternativos
        int[] bucle = null;        // salto en curso (fila de JUMP_BUCKETS)
        Set saltado = new HashSet();
        while (i < n && out.size() < n * 20) {
            CabeceraGP c = (CabeceraGP) cab.get(i);
            // Coming back from a closing bar sets volviendo, so reaching the opening bar again
            // keeps gen and does not restart the repeat.
            if (c.abreRepeticion && !volviendo) {
                // A repeat entered through a jump is played as its last pass, so only its final
                // alternative ending sounds.
                gen = (bucle != null) ? lastAlternativePass(cab, i) : 1;
                maskAct = 0;
                skipAlt = false;
                repIni = i;
            }
            if (!skipAlt && c.finalAlternativo != 0) {
                maskAct = c.finalAlternativo;
            }
            // A bar sounds when no ending is active or when bit gen-1 of the ending mask is set,
            // e.g. mask 0b10 plays only on the second pass.
            if (skipAlt || maskAct == 0 || (((maskAct >> (gen - 1)) & 1) != 0)) {
                out.add(Integer.valueOf(i));
                if (c.cierraRepeticion > 0 && !skipAlt) {
                    if (bucle == null) {
                        int u = usadas.containsKey(Integer.valueOf(i)) ? ((Integer) usadas.get(Integer.valueOf(i))).intValue() : 0;
                        // Trace: bars 0-2, with bar 0 opening and bar 2 closing with count 1, give
                        // 0, 1, 2, a return to 0 with gen 2, then 0, 1, 2 and onward.
                        if (u < c.cierraRepeticion) {
                            usadas.put(Integer.valueOf(i), Integer.valueOf(u + 1));
                            gen++;
                            maskAct = 0;
                            volviendo = true;
                            i = repIni;
                            continue;
                        }
                        // Resetting the counter lets the same repeat play again if a later jump
                        // comes back to it.
                        usadas.put(Integer.valueOf(i), Integer.valueOf(0));
                    }
                    maskAct = 0;
                }
                // While a jump row is active only its continuation mark is checked here, so
                // further jumps are not taken.
                if (bucle != null) {
                    int tp = bucle[2];
                    if (tp == -1) {
                        // Returning here ends the playback order at this bar.
                        if ((c.destinos & 0x10) != 0) return out;
                    } else if (tp != 0 && (c.saltos & tp) != 0) {
                        // The continuation target is searched forward first from this bar; after
                        // landing, skipAlt makes the rest play straight through without repeats or
                        // endings.
                        int dest = findDestination(cab, bucle[3], i, true);
                        if (dest >= 0) {
                            i = dest;
                            repIni = i;
                            gen = 1;
                            skipAlt = true;
                            volviendo = false;
                            maskAct = 0;
                            bucle = null;
                            continue;
                        }
                    }
                    i++;
                } else if (c.saltos != 0 && !saltado.contains(Integer.valueOf(i)) && (skipAlt || !hasPendingRepeat(cab, i, gen, usadas))) {
                    for (int[] b : JUMP_BUCKETS) {
                        if ((c.saltos & b[0]) == 0) continue;
                        int arg = b[1];
                        // A failed search (-1) moves on to the next matching row.
                        int d = (arg == 0) ? 0 : findDestination(cab, arg, i, false);
                        if (d >= 0) {
                            saltado.add(Integer.valueOf(i));
                            // Pass number is set so the landing section plays as its last pass.
                            gen = lastAlternativePass(cab, d);
                            maskAct = 0;
                            skipAlt = false;
                            i = d;
                            repIni = i;
                            bucle = b;
                            break;
                        }
                    }
                    // No row found a destination, so the bar is treated as ordinary.
                    if (bucle == null) i++;
                } else {
                    i++;
                }
            } else {
                i++;
            }
            // Cleared on every path except the repeat-close continue, so it only affects the very
            // next bar.
            volviendo = false;
        }
        return out;
    }

    /**
     * True si, desde el compás de salto from, se llega a un cierre de repetición de la vuelta gen
     * que aún tiene vueltas pendientes, antes de que empiece otra repetición.
     */
    static boolean hasPendingRepeat(List cab, int from, int gen, Map usadas) {
        // Scans forward from the jump bar. A closing on the jump bar itself does not count, and
        // meeting another opening first means nothing is pending. A closing bar whose ending
        // excludes pass gen is passed over and the scan goes on.
        for (int m = from; m < cab.size(); m++) {
            CabeceraGP c = (CabeceraGP) cab.get(m);
            if (m > from && c.abreRepeticion) return false;
            if (c.cierraRepeticion > 0) {
                if (m == from) return false;
                if (c.finalAlternativo == 0 || (((c.finalAlternativo >> (gen - 1)) & 1) != 0)) {
                    int u = usadas.containsKey(Integer.valueOf(m)) ? ((Integer) usadas.get(Integer.valueOf(m))).intValue() : 0;
                    return u < c.cierraRepeticion;
                }
            }
        }
        return false;
    }

    /**
     * Compás más cercano cuyos destinos coinciden con mask: hacia delante y luego hacia atrás
     * (o al revés si forward es false). -1 si no hay ninguno.
     */
    static int findDestination(List cab, int mask, int from, boolean forward) {
        // Both scans include from itself, so a bar that is its own destination is returned at
        // once.
        if (forward) {
            for (int m = from; m < cab.size(); m++) {
                if ((((CabeceraGP) cab.get(m)).destinos & mask) != 0) return m;
            }
            for (int m = from; m >= 0; m--) {
                if ((((CabeceraGP) cab.get(m)).destinos & mask) != 0) return m;
            }
        } else {
            for (int m = from; m >= 0; m--) {
                if ((((CabeceraGP) cab.get(m)).destinos & mask) != 0) return m;
            }
            for (int m = from; m < cab.size(); m++) {
                if ((((CabeceraGP) cab.get(m)).destinos & mask) != 0) return m;
            }
        }
        return -1;
    }

    /** Última vuelta de la repetición que contiene el compás i (la de su final alternativo más alto; 1 si no tiene). */
    static int lastAlternativePass(List cab, int i) {
        while (i > 0 && !((CabeceraGP) cab.get(i)).abreRepeticion) i--;
        // From the opening bar (or bar 0), ORs the ending masks up to the next opening and returns
        // the position of the highest set bit, e.g. masks 0b01 and 0b10 give 0b11 and pass 2.
        int bits = 0;
        for (int m = i; m < cab.size() && (m <= i || !((CabeceraGP) cab.get(m)).abreRepeticion); m++) {
            bits |= ((CabeceraGP) cab.get(m)).finalAlternativo;
        }
        if (bits == 0) return 1;
        return 32 - Integer.numberOfLeadingZeros(bits);
    }

    /**
     * Same as the three-argument form with no source name, so the JSON gets no "fuente" key.
     */
    public static Resultado convierte(CancionGP s, PistaGP principal) {
        return convierte(s, principal, null);
    }

    public static Resultado convierte(CancionGP s, PistaGP principal, String fuente) {
        // Playback order comes first; TempoMap and both note builders index it by position.
        List rec = expandRepeats(s.cabeceras);
        TempoMap tempo = new TempoMap(s, rec);
        List porCuerda = buildNoteEvents(s, principal, rec, tempo);

        Resultado r = new Resultado();
        for (Iterator it = porCuerda.iterator(); it.hasNext(); ) r.notas += ((List) it.next()).size();
        // With no notes on the chosen track, midi stays null and segundos stays 0.
        if (r.notas == 0) return r; // nada que exportar

        // tiempos (en segundos, desde el inicio de la canción) del principio de cada compás del recorrido
        List etiquetas = new ArrayList();
        // One start time per entry of the playback order, so a repeated bar appears once per pass.
        for (int k = 0; k < rec.size(); k++) etiquetas.add(Double.valueOf(tempo.barStart(k)));

        // Backing tracks are built only after the main track is known to have notes.
        List paraMidi = accompanimentTracks(s, principal, rec, tempo);
        r.midi = buildMidi(porCuerda, s, principal, etiquetas, paraMidi, fuente, r);
        return r;
    }

    /** Resultado de la conversión: el MIDI, el número de notas y la duración en segundos. */
    public static final class Resultado {
        /**
         * Null when the chosen track had no notes.
         */
        public byte[] midi;
        public int notas;
        /**
         * Span from the MIDI origin to the last note end, set by buildMidi.
         */
        public double segundos;
    }

    /** Nota de una cuerda de la pista principal; los tiempos van en segundos de canción. */
    static final class NoteEvent {
        double startSec, endSec;
        int pitch;
        /**
         * "normal", "ligado" or "slide"; copied from the previous note's linkType when this note
         * follows it closely.
         */
        String kind = "normal";
        /**
         * Set from this note's own hammer or slide flags; the next note on the string reads it to
         * get its kind.
         */
        String linkType = null;
        double[][] bendPoints; // {{proporción, semitonos}}
        /**
         * Vibrato depth in semitones used by buildMidi; 0 means no vibrato.
         */
        double vibratoAmount = 0.0;
        double vibratoStart = 0.0;
        int slideFromPitch = -1, harmonicFret = -1; // nota de la que viene el slide; traste del armónico
        /**
         * isSlideStep marks the in-between semitone notes created for a slide.
         */
        boolean muted, isSlideStep;
    }

    /** Mapa tiempo→segundos con los cambios de tempo del recorrido y las rampas. */
    static final class TempoMap {
        /**
         * One entry per position in the playback order: start second, segment start ticks within
         * the bar, and the BPM of each segment.
         */
        final List barStartSeconds = new ArrayList();
        final List barTicks = new ArrayList();   // long[] por compás
        final List barTempos = new ArrayList();  // double[] BPM por tramo
        /**
         * Ramp state carried from bar to bar along the playback order.
         */
        private double rampStartTempo, rampEndTempo;
        private long rampLength, rampElapsed;
        private double tempoActual;
        private boolean enRampa;

        TempoMap(CancionGP s, List rec) {
            // Beats carrying a tempo, per bar index and tick offset; when several tracks change
            // tempo at the same place, the one read last is kept.
            Map eventos = new HashMap();
            for (Iterator it = s.pistas.iterator(); it.hasNext(); ) {
                PistaGP p = (PistaGP) it.next();
                for (int ci = 0; ci < p.compases.size() && ci < s.cabeceras.size(); ci++) {
                    long c0 = s.cabeceras.get(ci).inicio;
                    for (Iterator v = p.compases.get(ci).voces.iterator(); v.hasNext(); ) {
                        for (Iterator gi = ((List) v.next()).iterator(); gi.hasNext(); ) {
                            GolpeGP g = (GolpeGP) gi.next();
                            if (g.tempo <= 0) continue;
                            TreeMap porPos = (TreeMap) eventos.get(Integer.valueOf(ci));
                            if (porPos == null) eventos.put(Integer.valueOf(ci), porPos = new TreeMap());
                            porPos.put(Long.valueOf(g.inicio - c0), g);
                        }
                    }
                }
            }
            // Starts from the song tempo; tempoActual and the ramp state then carry across bars in
            // playback order.
            tempoActual = s.tempo;
            double t = 0;
            for (Iterator it = rec.iterator(); it.hasNext(); ) {
                int ci = ((Integer) it.next()).intValue();
                long dur = s.cabeceras.get(ci).duracion;
                // Reaching bar 0, e.g. after a jump back to the start, restarts at the song tempo
                // with no ramp.
                if (ci == 0) { tempoActual = s.tempo; enRampa = false; }
                TreeMap porPos = (TreeMap) eventos.get(Integer.valueOf(ci));
                List posiciones = new ArrayList();
                List bpms = new ArrayList();
                long x = 0;
                // Splits the bar into segments of constant BPM, each ending at the next tempo
                // event, the edge of a ramp frame or the bar end.
                while (true) {
                    if (porPos != null && porPos.containsKey(Long.valueOf(x))) applyTempoChange((GolpeGP) porPos.get(Long.valueOf(x)));
                    double bpm = tempoActual;
                    long finRampa = Long.MAX_VALUE;
                    if (enRampa) {
                        // dentro de una rampa el tempo cambia cada 120 ticks
                        long frame = rampElapsed / 120, finFrame = Math.min((frame + 1) * 120, rampLength);
                        // A ramp advances in frames of 120 ticks and each frame uses the tempo at
                        // its midpoint, e.g. 100 to 140 BPM over 480 ticks gives 105 for the first
                        // frame.
                        bpm = rampStartTempo + (rampEndTempo - rampStartTempo) * ((frame * 120 + finFrame) / 2.0) / rampLength;
                        // finRampa is the tick inside this bar where the current frame ends.
                        finRampa = finFrame - rampElapsed + x;
                    }
                    // Two values at the same tick would make a zero-length segment, so the later
                    // one replaces the earlier.
                    if (!posiciones.isEmpty() && ((Long) posiciones.get(posiciones.size() - 1)).longValue() == x) bpms.set(bpms.size() - 1, Double.valueOf(bpm));
                    else {
                        posiciones.add(Long.valueOf(x));
                        bpms.add(Double.valueOf(bpm));
                    }
                    long siguiente = Long.MAX_VALUE;
                    Long proximoEvento = (porPos == null) ? null : (Long) porPos.higherKey(Long.valueOf(x));
                    if (proximoEvento != null) siguiente = proximoEvento.longValue();
                    long fin = Math.min(finRampa, Math.min(dur, siguiente));
                    // Ramp progress advances by the ticks actually spent; once it reaches the
                    // length, the tempo settles at the ramp's end value.
                    advanceRamp(fin - x);
                    x = fin;
                    if (x >= dur) break;
                }
                // Events placed at or past the bar's length still take effect, for the bars after
                // it.
                if (porPos != null) for (Iterator ei = porPos.tailMap(Long.valueOf(dur), true).entrySet().iterator(); ei.hasNext();) applyTempoChange((GolpeGP) ((Map.Entry) ei.next()).getValue());
                long[] posArr = new long[posiciones.size()];
                double[] bpmArr = new double[bpms.size()];
                for (int idx = 0; idx < posArr.length; idx++) {
                    posArr[idx] = ((Long) posiciones.get(idx)).longValue();
                    bpmArr[idx] = ((Double) bpms.get(idx)).doubleValue();
                }
                barStartSeconds.add(Double.valueOf(t));
                barTicks.add(posArr);
                barTempos.add(bpmArr);
                // The next bar starts where this one ends, so times accumulate along the playback
                // order.
                t = secondsUntil(t, posArr, bpmArr, dur);
            }
        }

        private void applyTempoChange(GolpeGP g) {
            long rampa = g.tempoRampa;
            if (rampa > 0) {
                // With no explicit start tempo, a ramp starts from the point the running ramp has
                // reached, or from the current tempo.
                double inicio = (g.tempoDesde > 0) ? (double) g.tempoDesde : (enRampa ? rampStartTempo + (rampEndTempo - rampStartTempo) * rampElapsed / rampLength : tempoActual);
                enRampa = true;
                rampStartTempo = inicio;
                rampEndTempo = g.tempo;
                rampLength = rampa;
                rampElapsed = 0;
                tempoActual = inicio;
            } else {
                // A plain tempo change cancels any running ramp.
                enRampa = false;
                tempoActual = g.tempo;
            }
        }

        private void advanceRamp(long n) {
            if (!enRampa) return;
            rampElapsed += n;
            if (rampElapsed >= rampLength) {
                enRampa = false;
                tempoActual = rampEndTempo;
            }
        }

        /**
         * Adds each segment before pos at its own BPM, counting 960 ticks per quarter note, e.g.
         * 1440 ticks at 120 BPM add 0.75 s; segment starts at or past pos are ignored, and the
         * first position is taken as tick 0.
         */
        static double secondsUntil(double t, long[] posiciones, double[] bpms, long pos) {
            double bpm = bpms[0];
            long prev = 0;
            for (int i = 1; i < posiciones.length && posiciones[i] < pos; i++) {
                t += (posiciones[i] - prev) / 960.0 * 60.0 / bpm;
                bpm = bpms[i];
                prev = posiciones[i];
            }
            return t + (pos - prev) / 960.0 * 60.0 / bpm;
        }

        double barStart(int reIdx) { return ((Double) barStartSeconds.get(reIdx)).doubleValue(); }
        /**
         * reIdx is a position in the playback order, not a bar index.
         */
        double secondsAt(int reIdx, long ticks) {
            return secondsUntil(((Double) barStartSeconds.get(reIdx)).doubleValue(), (long[]) barTicks.get(reIdx),
                    (double[]) barTempos.get(reIdx), ticks);
        }
    }

    /**
     * Builds the chosen track's notes per string in playback order, cutting each note at the next
     * one on its string, extending it on ties, and turning links into slide or legato kinds. Each
     * string list stays in start order, which buildMidi relies on when it looks at the following
     * note.
     */
    static List buildNoteEvents(CancionGP s, PistaGP principal, List rec, TempoMap tempo) {
        // notas agrupadas por cuerda: índice 0 = cuerda grave (6.ª) … 5 = aguda (1.ª)
        List porCuerda = new ArrayList();
        for (int p = 0; p < 6; p++) porCuerda.add(new ArrayList());

        for (int k = 0; k < rec.size(); k++) {
            int cabIdx = ((Integer) rec.get(k)).intValue();
            if (cabIdx >= principal.compases.size()) continue;
            long c0 = s.cabeceras.get(cabIdx).inicio;
            List golpes = new ArrayList();
            for (Iterator v = principal.compases.get(cabIdx).voces.iterator(); v.hasNext(); ) {
                for (Iterator gi = ((List) v.next()).iterator(); gi.hasNext(); ) golpes.add(gi.next());
            }
            Collections.sort(golpes, new java.util.Comparator() {
                public int compare(Object a, Object b) { return Long.compare(((GolpeGP) a).inicio, ((GolpeGP) b).inicio); }
            });

            for (Iterator v = golpes.iterator(); v.hasNext(); ) {
                GolpeGP g = (GolpeGP) v.next();
                long ticks = g.inicio - c0;
                double inicioSec = tempo.secondsAt(k, ticks);
                double finSec = tempo.secondsAt(k, ticks + g.duracion);
                for (Iterator ni = g.notas.iterator(); ni.hasNext(); ) {
                    NotaGP n = (NotaGP) ni.next();
                    // Strings 1 to 6 map to lists 5 to 0; any other string number is ignored.
                    int track = 6 - n.cuerda;
                    if (track < 0 || track > 5) continue;
                    double grupo = 0.0;
                    // Beat-wide vibrato (0.5) takes precedence over note vibrato (0.25).
                    if (g.vibratoAncho) grupo = 0.5;
                    else if (n.vibrato) grupo = 0.25;
                    List notes = (List) porCuerda.get(track);
                    NoteEvent nota = null;
                    NoteEvent previa = notes.isEmpty() ? null : (NoteEvent) notes.get(notes.size() - 1);
                    if (n.tipo == 2) { // nota ligada: alarga la anterior
                        if (previa != null) {
                            previa.endSec = finSec;
                            // A tie adds vibrato to a plain note from the tie's start, leaving any
                            // vibrato the note already had.
                            if (grupo != 0 && previa.vibratoAmount == 0.0) {
                                previa.vibratoAmount = grupo;
                                previa.vibratoStart = inicioSec;
                            }
                        }
                        continue;
                    }

                    // la nota nueva corta la anterior de la misma cuerda
                    if (previa != null) previa.endSec = Math.min(previa.endSec, inicioSec);

                    boolean muteada = n.tipo == 3;
                    // Frets 0 to 24 are kept; other frets are dropped after they have already cut
                    // the previous note.
                    if (n.traste >= 0 && n.traste < 25) {
                        nota = new NoteEvent();
                        nota.startSec = inicioSec;
                        nota.endSec = finSec;
                        // Pitch comes from the fixed open-string table, e.g. string 6 at fret 3 is
                        // 40 + 3 = 43.
                        nota.pitch = CUERDAS_VACIAS[track] + n.traste;
                        nota.vibratoAmount = grupo;
                        nota.vibratoStart = inicioSec;
                        nota.muted = muteada;
                        if (muteada) {
                            // Dead notes last 35 ms at most and skip harmonics, slides and bends.
                            nota.endSec = Math.min(finSec, inicioSec + 0.035);
                            notes.add(nota);
                            continue;
                        }
                        if (n.armonico != 0) {
                            // A natural harmonic sounds at the table's interval above the open
                            // string whatever the fret, e.g. fret 7 on the fifth string gives 45 +
                            // 19; any other harmonic type sounds an octave above the fretted note.
                            if (n.armonico == 1) { // armónico natural
                                Integer semitonos = HARMONICOS_NATURALES.get(n.traste);
                                nota.pitch = CUERDAS_VACIAS[track] + (semitonos != null ? semitonos.intValue() : 12);
                            } else {
                                nota.pitch = CUERDAS_VACIAS[track] + n.traste + 12;
                            }
                            nota.harmonicFret = n.traste;
                        }
                        // The previous end was already cut to this start, so this test holds when
                        // the previous note reached this one within 20 ms; only then does the link
                        // flag it carries make this note a slide or legato target.
                        if (previa != null && Math.abs(previa.endSec - inicioSec) < .02 && previa.linkType != null) {
                            nota.kind = previa.linkType;
                            // The slide starts from the previous note's pitch.
                            nota.slideFromPitch = previa.pitch;
                            // Slides of two semitones or more get one step note for each semitone
                            // between the pitches.
                            if (previa.linkType.equals("slide") && Math.abs(nota.pitch - previa.pitch) > 1) {
                                int dir = nota.pitch > previa.pitch ? 1 : -1;
                                List steps = new ArrayList();
                                for (int st = previa.pitch + dir; st != nota.pitch; st += dir) steps.add(Integer.valueOf(st));
                                // el slide empieza al 40% de la nota anterior y recorre los semitonos intermedios
                                double from = previa.startSec + (inicioSec - previa.startSec) * 0.40;
                                // Example: previous note 50 from 0 s, target 54 at 1 s: steps
                                // 51-53 start at 0.4 s with unit 0.6/4 = 0.15 s, so they cover
                                // 0.4-0.85 s and the previous note now ends at 0.4 s.
                                double unit = (inicioSec - from) / (steps.size() + 1);
                                previa.endSec = from;
                                int from_arg = previa.pitch;
                                for (int st = 0; st < steps.size(); st++) {
                                    NoteEvent pp = new NoteEvent();
                                    pp.startSec = from + st * unit;
                                    pp.endSec = from + (st + 1) * unit;
                                    pp.pitch = (Integer) steps.get(st);
                                    pp.kind = "slide";
                                    pp.slideFromPitch = from_arg;
                                    pp.isSlideStep = true;
                                    notes.add(pp);
                                    from_arg = (Integer) steps.get(st);
                                }
                                // The target then slides from the last step rather than from the
                                // original note.
                                nota.slideFromPitch = from_arg;
                            }
                        }
                        if (n.estirado != null && n.estirado.length > 0) {
                            nota.bendPoints = new double[n.estirado.length][2];
                            for (int bp = 0; bp < n.estirado.length; bp++) {
                                // Bend x is divided by 12 to give a fraction of the note, and y by
                                // 4 to give semitones.
                                nota.bendPoints[bp][0] = n.estirado[bp][0] / 12.0;
                                nota.bendPoints[bp][1] = n.estirado[bp][1] / 4.0;
                            }
                        }
                        // These flags describe the link out of this note; a slide flag of 1 or 2
                        // overrides a hammer.
                        if (n.hammer) nota.linkType = "ligado";
                        if (n.slides.contains(1) || n.slides.contains(2)) nota.linkType = "slide";
                        notes.add(nota);
                    }
                }
            }
        }
        return porCuerda;
    }

    // =====================================================================
    //  Generación del MIDI tipo 1
    // =====================================================================

    /** Pista MIDI en construcción: eventos con prioridad para ordenar los empates en el mismo tick. */
    static final class MidiTrackBuilder {
        static final class MidiEvent2 {
            /**
             * order is the insertion index, the last tie breaker, so events with equal tick and
             * priority keep their insertion order.
             */
            final long tick; final int priority, order; final byte[] data;
            MidiEvent2(long tick, int priority, int order, byte[] data) { this.tick = tick; this.priority = priority; this.order = order; this.data = data; }
        }
        final List events = new ArrayList();

        /**
         * Used only by controlChange and by callers that build status bytes themselves; the string
         * tracks leave it at 0.
         */
        int channel = 0;

        void addEvent(long tick, int priority, int... bytes) {
            byte[] data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
            // Ints are cut to their low byte, so callers must pass values of 0-255, and 0-127 for
            // data bytes.
            events.add(new MidiEvent2(tick, priority, events.size(), data));
        }

        void controlChange(long tick, int priority, int controller, int value) {
            addEvent(tick, priority, 0xB0 | channel, controller, value);
        }
        // noteOn, noteOff y pitchBend van siempre al canal 0
        void noteOn(long tick, int priority, int pitch, int velocity) {
            addEvent(tick, priority, 0x90, pitch, velocity);
        }
        void noteOff(long tick, int priority, int pitch) {
            addEvent(tick, priority, 0x80, pitch, 0);
        }
        void pitchBend(long tick, int priority, double semitones) {
            // One semitone maps to the full range: e.g. 0.5 gives rint(4095.5) = 4096, plus the
            // 8192 center = 12288, sent as LSB 0 and MSB 96; values past one semitone either way
            // are clipped.
            int value = (int) Math.max(-8192, Math.min(8191, Math.rint(semitones * 8191)));
            value += 8192;
            int lsv = value & 0x7F, msv = (value >> 7) & 0x7F;
            addEvent(tick, priority, 0xE0, lsv, msv);
        }
    }

    /**
     * Sorts the events by tick, then priority, then insertion order. It then writes each as a
     * delta from the previous event followed by its bytes, and wraps the result in an MTrk chunk
     * with its byte length.
     */
    static byte[] midiTrackBytes(MidiTrackBuilder b) {
        List eventos = new ArrayList(b.events);
        Collections.sort(eventos, new java.util.Comparator() {
            public int compare(Object oa, Object ob) {
                MidiTrackBuilder.MidiEvent2 a = (MidiTrackBuilder.MidiEvent2) oa, c = (MidiTrackBuilder.MidiEvent2) ob;
                if (a.tick != c.tick) return Long.compare(a.tick, c.tick);
                if (a.priority != c.priority) return Integer.compare(a.priority, c.priority);
                return Integer.compare(a.order, c.order);
            }
        });
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        long ultimoTick = 0;
        for (Iterator it = eventos.iterator(); it.hasNext(); ) {
            MidiTrackBuilder.MidiEvent2 e = (MidiTrackBuilder.MidiEvent2) it.next();
            // Deltas are never negative because the events are sorted by tick.
            writeVarLength(datos, e.tick - ultimoTick);
            datos.write(e.data, 0, e.data.length);
            ultimoTick = e.tick;
        }
        writeVarLength(datos, 0); // end of track justo tras el último evento
        datos.write(0xFF);
        datos.write(0x2F);
        datos.write(0x00);

        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        writeAscii(chunk, "MTrk");
        // The chunk length must come before the data, which is why the events go to a separate
        // buffer first.
        writeInt(chunk, datos.size());
        chunk.write(datos.toByteArray(), 0, datos.size());
        return chunk.toByteArray();
    }

    /**
     * Big-endian, as MIDI chunk headers require.
     */
    static void writeShort(ByteArrayOutputStream out, int value) { out.write((value >>> 8) & 0xFF); out.write(value & 0xFF); }
    /**
     * Writes the low byte of each char, so only ASCII text comes out unchanged.
     */
    static void writeAscii(ByteArrayOutputStream out, String value) { for (char c : value.toCharArray()) out.write(c); }

    static void writeInt(ByteArrayOutputStream out, int value) {
        out.write((value >>> 24) & 0xFF); out.write((value >>> 16) & 0xFF); out.write((value >>> 8) & 0xFF); out.write(value & 0xFF);
    }

    /**
     * Places everything on one MIDI timeline starting one second before the earliest note of any
     * track, and stores the covered span in stats. It then writes the JSON meta track, the six
     * string tracks, the empty track and the backing tracks, and puts the header in front. The
     * JSON bar list and all note ticks use the same origin, so their tick values line up.
     */
    static byte[] buildMidi(List porCuerda, CancionGP s, PistaGP principal, List barTimes, List acompanamiento, String nombreAlt, Resultado stats) {
        // porCuerda is known to hold at least one note, so f and maxSec end up finite.
        double f = Double.MAX_VALUE, maxSec = -Double.MAX_VALUE;
        for (Iterator c = porCuerda.iterator(); c.hasNext(); )
            for (Iterator it = ((List) c.next()).iterator(); it.hasNext(); ) { NoteEvent d = (NoteEvent) it.next(); f = Math.min(f, d.startSec); maxSec = Math.max(maxSec, d.endSec); }
        for (Iterator ai = acompanamiento.iterator(); ai.hasNext(); )
            for (Iterator nn = ((AccompanimentTrack) ai.next()).notes.iterator(); nn.hasNext(); ) {
                double[] dur = (double[]) nn.next();
                f = Math.min(f, dur[0]);
                maxSec = Math.max(maxSec, dur[1]);
            }
        double origen = f - 1.0;
        double segundos = maxSec - origen; // el MIDI empieza 1 s antes de la primera nota
        stats.segundos = segundos;

        // datos de la canción en JSON para el meta-evento de texto
        StringBuilder json = new StringBuilder();
        json.append("{\"version\": 1, \"origen\": \"guitarpro\", \"titulo\": ");
        json.append(escapeJson(s.titulo));
        json.append(", \"artista\": ").append(escapeJson(s.artista));
        json.append(", \"pista\": ").append(escapeJson(principal.nombre));
        json.append(", \"pistaGP\": ").append(principal.numero);
        json.append(nombreAlt != null ? ", \"fuente\": " + escapeJson(nombreAlt) : "");
        json.append(", \"afinacion\": [");
        for (int i = 0; principal.afinacion != null && i < principal.afinacion.length; i++) json.append(i > 0 ? ", " : "").append(principal.afinacion[i]);
        json.append("], \"compases\": [");
        boolean primero = true;
        for (Iterator it = barTimes.iterator(); it.hasNext(); ) {
            double segs = ((Double) it.next()).doubleValue();
            // Bars that start before the origin, or more than one second past the end, are left
            // out of the list.
            if (segs < origen || segs - origen > segundos + 1) continue;
            json.append(primero ? "" : ", ").append(toTicks(segs, origen));
            primero = false;
        }
        json.append("]");
        json.append(", \"acompanamiento\": [");
        for (int ai = 0; ai < acompanamiento.size(); ai++) {
            AccompanimentTrack at = (AccompanimentTrack) acompanamiento.get(ai);
            json.append(ai > 0 ? ", " : "");
            json.append("{\"pista\": ").append(PRIMERA_PISTA_ACOMPANAMIENTO + ai);
            json.append(", \"nombre\": ").append(escapeJson(at.name));
            json.append(", \"instrumento\": \"").append(NOMBRE_CAT[at.category]).append("\"");
            json.append(", \"canal\": ").append(at.channel);
            json.append(", \"pistaGP\": ").append(at.sourceTrackNumber);
            json.append(", \"mastil\": ").append(at.isMastil);
            json.append("}");
        }
        json.append("]");
        json.append("}");

        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        List pistas = new ArrayList();

        // pista 0: compás, tempo y JSON
        MidiTrackBuilder t0 = new MidiTrackBuilder();
        t0.addEvent(0, 0, 0xFF, 0x58, 4, 4, 2, 24, 8);
        // toTicks counts 960 ticks per second, so this tempo and the 480 division in the header
        // have to stay consistent with that rate.
        t0.addEvent(0, 0, 0xFF, 0x51, 3, 7, 0xA1, 0x20);
        ByteArrayOutputStream texto = new ByteArrayOutputStream();
        texto.write(0xFF);
        texto.write(0x01);
        // escapeJson leaves only ASCII, so encoding as US-ASCII loses nothing; the length prefix
        // is a variable-length number, as meta events require.
        writeVarLength(texto, json.toString().getBytes(StandardCharsets.US_ASCII).length);
        texto.write(json.toString().getBytes(StandardCharsets.US_ASCII), 0, json.toString().getBytes(StandardCharsets.US_ASCII).length);
        List eventosT0 = t0.events;
        // Added directly because addEvent takes int values; its order index places it after the
        // two meta events above, also at tick 0.
        eventosT0.add(new MidiTrackBuilder.MidiEvent2(0, 0, eventosT0.size(), texto.toByteArray()));
        pistas.add(midiTrackBytes(t0));

        // pistas 1-6: una por cuerda
        for (int p = 0; p < 6; p++) {
            MidiTrackBuilder b = new MidiTrackBuilder();
            b.controlChange(0, 0, 68, 0);   // CC#68 (legato) apagado
            b.controlChange(0, 0, 5, 40);   // CC#5 (tiempo de portamento)
            b.controlChange(0, 0, 72, 90);  // CC#72 (tiempo de release)
            // Index 0 is the low string, so MIDI track 1 holds it.
            List notes = (List) porCuerda.get(p);
            // bendOn tracks the last CC 68 state sent and enModoVibrato the last CC 72 state, so
            // each is only sent when it changes.
            boolean bendOn = false; boolean enModoVibrato = false;
            for (int i = 0; i < notes.size(); i++) {
                NoteEvent dur = (NoteEvent) notes.get(i);
                long on = toTicks(dur.startSec, origen), off = toTicks(dur.endSec, origen);
                // Non-dead notes last at least 30 ticks and at most 2880, about 31 ms to 3 s.
                if (!dur.muted) off = Math.min(Math.max(on + 30, off), on + 2880);
                NoteEvent siguiente = i + 1 < notes.size() ? (NoteEvent) notes.get(i + 1) : null;
                boolean ligada = dur.kind.equals("ligado") || dur.kind.equals("slide");
                // Each case gets its own velocity: 0x50 dead, 0x64 legato, 0x65 slide step, 0x70
                // harmonic, 0x7E plain; 127 stays for bent or vibrato notes.
                int vel = 127;
                // si la siguiente entra con slide antes de que acabe esta, el note-off va detrás de su note-on
                boolean willThin = siguiente != null && siguiente.kind.equals("slide") && toTicks(siguiente.startSec, origen) <= off;
                // Priority 3 sorts the note-off after the next note-on (priority 2) when both fall
                // on the same tick.
                int offPriority = willThin ? 3 : 1;
                if (ligada != bendOn) {
                    // For legato notes the switch comes one tick late, on the same tick the
                    // note-on is moved to below, and priority 0 keeps it ahead of the note.
                    b.controlChange(on + (dur.kind.equals("ligado") ? 1 : 0), 0, 68, ligada ? 0x7F : 0);
                    bendOn = ligada;
                }
                if (dur.muted) {
                    vel = 0x50;
                    // A run of dead notes sets CC 72 to 4 once and restores 90 at the next
                    // sounding note.
                    if (!enModoVibrato) { b.controlChange(on, 1, 72, 4); enModoVibrato = true; }
                } else {
                    if (enModoVibrato) { b.controlChange(on, 1, 72, 90); enModoVibrato = false; }
                    if (dur.kind.equals("ligado")) {
                        on++; vel = 0x64;
                    } else if (dur.isSlideStep) {
                        vel = 0x65;
                    } else if (dur.bendPoints == null && dur.vibratoAmount == 0.0) {
                        vel = (dur.harmonicFret >= 0) ? 0x70 : 0x7E;
                    }
                }
                // CC 84 carries the pitch the slide comes from and CC 20 the harmonic's fret, both
                // at priority 1 so they precede the note-on.
                if (dur.kind.equals("slide") && dur.slideFromPitch >= 0) b.controlChange(on, 1, 84, dur.slideFromPitch);
                if (dur.harmonicFret >= 0) b.controlChange(on, 1, 20, dur.harmonicFret);
                b.noteOn(on, 2, dur.pitch, vel);
                // bend y vibrato como una curva de Pitch Bend cada 19 ticks
                if (dur.bendPoints != null || dur.vibratoAmount != 0.0) {
                    long span = Math.max(1, off - on);
                    long vibStart = toTicks(dur.vibratoStart, origen);
                    // Points every 19 ticks, about 20 ms, from note-on to note-off; each adds the
                    // bend curve at the note's fraction to the vibrato.
                    for (long pos = on; pos < off; pos += 19) {
                        double st = interpolateStretch(dur.bendPoints, (double) (pos - on) / span);
                        double extra = (pos - vibStart) / 960.0; // segundos desde que empezó el vibrato
                        // Vibrato runs 5.5 cycles per second for 2 s from its start and only bends
                        // upward, from 0 to vibratoAmount; env stays 1 until 1.5 s and then falls
                        // to 0, e.g. 0.5 at 1.75 s.
                        if (dur.vibratoAmount != 0 && extra >= 0 && extra < 2.0) {
                            double env = Math.min(1, (2.0 - extra) / 0.5); // se apaga en el último medio segundo
                            st += dur.vibratoAmount * env * (1 - Math.cos(5.5 * extra * (2 * Math.PI))) / 2;
                        }
                        b.pitchBend(pos, 2, st);
                    }
                    // The reset at priority 0 precedes this note's off and any next note-on at the
                    // same tick.
                    b.pitchBend(off, 0, 0);
                }
                b.noteOff(off, offPriority, dur.pitch);
            }
            // Restores CC 72 if the track ended inside a run of dead notes.
            if (enModoVibrato) b.controlChange(toTicks(segundos + origen, origen) + 1, 1, 72, 90);
            // A note-off half a second past the end, with priority 4 sorting it last, gives every
            // string track the same length.
            b.noteOff(toTicks(segundos + origen + .5, origen), 4, 0); // marca el final de la pista
            pistas.add(midiTrackBytes(b));
        }

        // pista 7: vacía (un note-on a velocidad 0 en el canal 1)
        MidiTrackBuilder b = new MidiTrackBuilder();
        b.addEvent(0, 0, 0x91, 0, 0);
        pistas.add(midiTrackBytes(b));

        // pistas de acompañamiento: canal y programa de su categoría
        for (Iterator ai = acompanamiento.iterator(); ai.hasNext(); ) {
            AccompanimentTrack at = (AccompanimentTrack) ai.next();
            MidiTrackBuilder track = new MidiTrackBuilder();
            track.channel = at.channel;
            // Program change and volume go first, at tick 0, on the track's own channel.
            track.addEvent(0, 0, 0xC0 | track.channel, at.program);
            track.controlChange(0, 0, 7, at.volume);
            for (Iterator nn = at.notes.iterator(); nn.hasNext(); ) {
                double[] note = (double[]) nn.next();
                long on = toTicks(note[0], origen);
                // Notes last at least 10 ticks; at equal ticks the off (priority 1) precedes a new
                // on (priority 2), so a repeated pitch is not cut.
                long off = Math.max(on + 10, toTicks(note[1], origen));
                track.addEvent(on, 2, 0x90 | track.channel, (int) note[2], (int) note[3]);
                track.addEvent(off, 1, 0x80 | track.channel, (int) note[2], 0);
            }
            pistas.add(midiTrackBytes(track));
        }

        writeAscii(midi, "MThd");
        writeInt(midi, 6);
        writeShort(midi, 1); // formato 1
        // Track count is 8 plus the number of backing tracks.
        writeShort(midi, pistas.size());
        // 480 ticks per quarter note.
        writeShort(midi, 480);
        for (Iterator it = pistas.iterator(); it.hasNext(); ) { byte[] pista = (byte[]) it.next(); midi.write(pista, 0, pista.length); }
        return midi.toByteArray();
    }

    /**
     * Writes value as a MIDI variable-length number, 7 bits per byte with the high bit set on
     * every byte except the last: e.g. 200 becomes 0x81 0x48, and 0 a single 0x00. The groups are
     * packed into buffer lowest first, then emitted from the top.
     */
    static void writeVarLength(ByteArrayOutputStream out, long value) {
        long buffer = value & 0x7F;
        while ((value >>= 7) > 0) buffer = (buffer << 8) | ((value & 0x7F) | 0x80);
        while (true) {
            out.write((int) (buffer & 0xFF));
            if ((buffer & 0x80) != 0) buffer >>= 8; else break;
        }
    }

    /** Segundos de canción → ticks del MIDI (960 por segundo) contados desde origen. */
    static long toTicks(double segundos, double origen) {
        // Times before the origin clamp to 0; e.g. 1.5 s after origen gives 1440.
        return Math.max(0L, (long) Math.rint((segundos - origen) * 960.0));
    }

    /** Interpola una curva de bend {proporción, semitonos} en la proporción t. */
    static double interpolateStretch(double[][] puntos, double t) {
        // Before the first point the first value holds, and after the last point the last value;
        // in between it is linear, e.g. points {0,0},{0.5,1} at 0.25 give 0.5. Points are read in
        // proportion order, and equal proportions return the earlier value.
        if (puntos == null || puntos.length == 0) return 0;
        if (t <= puntos[0][0]) return puntos[0][1];
        for (int i = 0; i + 1 < puntos.length; i++) {
            double t0 = puntos[i][0], v0 = puntos[i][1], t1 = puntos[i + 1][0], v1 = puntos[i + 1][1];
            if (t <= t1) return t1 == t0 ? v0 : v0 + (v1 - v0) * (t - t0) / (t1 - t0);
        }
        return puntos[puntos.length - 1][1];
    }

    static String escapeJson(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7E) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
