/*
 * Decides, for every MIDI event of the two BASSMIDI streams held by the shared ClaseMidi object,
 * whether BASSMIDI plays it; returning false drops the event. Accompaniment events pass only from
 * track 0 and the accompaniment tracks. Playback events are routed by channel: non-zero channels
 * other than the chord channel carry mode marks, the chord channel carries chord changes, and
 * channel 0 carries the string tracks' notes, bends and fret hints. Per-string state lives in
 * ClaseMidi arrays written inside the callback, and every visible change is posted to the UI
 * thread.
 */
package brirora.guitarsolohd;

import static com.un4seen.bass.BASS.Utils.HIBYTE;
import static com.un4seen.bass.BASS.Utils.LOBYTE;
import static com.un4seen.bass.BASS.Utils.MAKEWORD;

import android.content.Context;
import android.content.SharedPreferences;

import com.un4seen.bass.BASSMIDI;

import brirora.guitarsolohd.guitarpro.ConversorGP;

/**
 * Filtro de eventos MIDI: en el acompañamiento sólo pasan la pista 0 y de la 8 en
 * adelante; en la reproducción se procesan las marcas de modo, los cambios de acorde,
 * el traste indicado por el control 20, las notas y el pitch bend.
 */
class MidiEventFilter implements BASSMIDI.MIDIFILTERPROC {

    /**
     * Shared player state: both stream handles, the chord channel, the per-string arrays and the
     * activity whose fields and views this filter updates.
     */
    final GuitarSoloHDActivity.ClaseMidi clase;

    MidiEventFilter(GuitarSoloHDActivity.ClaseMidi clase) {
        this.clase = clase;
    }

    /**
     * Order matters here. Legato drops the accompaniment tracks of the playback stream first.
     * During a seek every remaining event passes after filtraEvento, without touching mode, chords
     * or the fretboard, so a jump does not replay animations.
     */
    @Override
    public boolean MIDIFILTERPROC(int handle, int track, BASSMIDI.BASS_MIDI_EVENT e,
                                  boolean seeking, Object user) {
        // The handle!=0 test stops a zero streamAcompanamiento from matching a zero handle.
        if (handle!=0 && handle==clase.streamAcompanamiento) {
            // En el acompañamiento sólo pasan la pista 0 y de la 8 en adelante
            return (track==0 || track >= ConversorGP.PRIMERA_PISTA_ACOMPANAMIENTO);
        } else if (handle==clase.streamReproduccion) {
            if (clase.banderaLegato && track >= ConversorGP.PRIMERA_PISTA_ACOMPANAMIENTO) return false;
            if (seeking) { clase.filtraEvento(track, e); return true; } // en un salto sólo se filtra el evento
            if (e.chan != 0 && e.chan != clase.canalAcordes) { return procesaMetadato(e); }
            else if (e.chan==clase.canalAcordes) { // cambio de acordes
                procesaCambioAcordes(e);
                // Chord-change events only drive the UI and are never played.
                return false;
            } else {
                return procesaCuerpoEvento(e, track);
            }
        }
        // Events of any other handle are dropped, except event 62, which also passes unfiltered in
        // procesaCuerpoEvento.
        return e.event == 62;
    }

    /* ================================================================
       1) MARCAS DE MODO: el canal menos uno es el modo; el primer byte es la
          nota base y, en el modo 1, el segundo es el índice de la escala.
    ================================================================ */
    private boolean procesaMetadato(BASSMIDI.BASS_MIDI_EVENT e) {
        // LOBYTE holds the base note or chord, and HIBYTE holds the scale index, which is used
        // only in scale mode.
        int valor = LOBYTE(e.param);
        int valorAlto = HIBYTE(e.param);
        // chan is never 0 here, so channel 1 gives mode 0.
        final int modo = e.chan - 1;
        // Only note events whose mode does not exceed MODO_ACORDE count as marks; anything else on
        // these channels is dropped by the final return false.
        if (e.event == BASSMIDI.MIDI_EVENT_NOTE && modo <= SeleccionarModo.MODO_ACORDE) {
            // Example: channel 2 with a low byte of 4 and a high byte of 3 is mode 1, base note 4,
            // scale 3. It is accepted only if 4 < fretCount and 3 < scaleTable.length.
            if (valor < clase.activity.fretCount && (modo != SeleccionarModo.MODO_ESCALA || valorAlto < ClaseUtilidad.scaleTable.length)) {
                // The mode fields are written at once, so later events in this callback already
                // see the new viewMode, while the preference and the visible switch wait for the
                // UI thread.
                clase.activity.viewMode = modo;
                if (modo == SeleccionarModo.MODO_ACORDE) clase.activity.acordeBase = valor;
                else if (modo == SeleccionarModo.MODO_ESCALA) {
                    clase.activity.notaBase = valor;
                    clase.activity.escala = valorAlto;
                }
                clase.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor editor = clase.activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                        editor.putInt("modo", clase.activity.viewMode);
                        editor.apply();
                        utilidades.ClaseUtilidad.Logg("en Filtro se recibe modo " + clase.activity.viewMode);
                        // The runnable assigns its captured modo again, so cambiaModo receives
                        // this mark's mode even if viewMode changed before the runnable ran.
                        clase.activity.cambiaModo(clase.activity.viewMode = modo, false, true);
                    }});
                return false;
            }
            // marca fuera de rango
            clase.activity.registraErrorRango("marca de modo de la toma", modo * 1000 + valor * 100 + valorAlto);
        }
        // Out-of-range marks are reported with the code modo*1000+valor*100+valorAlto; for
        // example, mode 1, base 2 and scale 9 give 1209. Like every mark, they are never played.
        return false;
    }

    /* ================================================================
       2) CAMBIO DE ACORDES
    ================================================================ */
    private void procesaCambioAcordes(BASSMIDI.BASS_MIDI_EVENT e) {
        // LOBYTE yields 0 to 255, so numeroAcorde is read as a button index.
        final int numeroAcorde=LOBYTE(e.param);
        utilidades.ClaseUtilidad.Logg("canal cambio de acordes y numerocambio acorde "+numeroAcorde);
        clase.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if (numeroAcorde!=-1) {
            // The loop unchecks every button except numeroAcorde and loads that chord's fingering.
            // If no index matches, acordeSeleccionado keeps its previous value and the line after
            // the loop checks that button again.
            for (int i=0;i<clase.activity.chordCount;i++)
                if (i==numeroAcorde) {
                    (clase.activity.botonesAcorde[i]).setChecked(true);
                    clase.activity.acordeSeleccionado=i;
                    clase.activity.chordFingering=clase.activity.obtieneTrastesAcorde(i);
                }
                else (clase.activity.botonesAcorde[i]).setChecked(false);
            (clase.activity.botonesAcorde[clase.activity.acordeSeleccionado]).setChecked(true);
            // The buttons are reloaded from acordeBase, the base stored by the last chord-mode
            // mark.
            clase.activity.cargaBotonesAcorde(clase.activity.acordeBase);
            clase.activity.compruebaVisibilidadAcorde();
        }
            }});
    }

    /* ================================================================
       3) EL RESTO: traste indicado, NOTE_ON/OFF, PITCH.
    ================================================================ */
    private boolean procesaCuerpoEvento(final BASSMIDI.BASS_MIDI_EVENT e, final int track) {
        boolean continuar=true;
        // String tracks start at track 1, so track 3 is string 2; track 0 gives -1 and fails every
        // string range check.
        final int cuerda=track-1;
        // A control with low byte 20 and high byte 7 on track 3 stores fret 7 for string 2; the
        // next note-on of that string consumes the hint, and the control itself is dropped.
        if (e.event==BASSMIDI.MIDI_EVENT_CONTROL && LOBYTE(e.param)==20) { // control 20: traste de la siguiente nota de la cuerda
            if (cuerda >= 0 && cuerda < clase.activity.stringCount)
                clase.notasCuerdaA[cuerda] = HIBYTE(e.param);
            return false;
        }
        switch (e.event) {
            case BASSMIDI.MIDI_EVENT_NOTE: {
                int nota = LOBYTE(e.param);
                int velocidad = HIBYTE(e.param);
                int trasteCuerda = -1;
                // A velocity of 0 is handled as a note-off: the fret lit for this note is released
                // and the event is moved to the string that played it.
                if (velocidad == 0) { // nota apagada
                        int cuerdaPrevista=-1;
                        // First pass: a note-on that used a fret hint recorded the note in
                        // notasCuerdaB and the fret index in notasCuerdaC. Both are reset to -1 so
                        // a later note-off cannot release the same fret twice.
                        for (int iB = 0; iB < clase.activity.stringCount; iB++) { // Buscar la cuerda en la que sigue sonando esta nota
                                if (clase.notasCuerdaB[iB]==nota && clase.notasCuerdaC[iB]>=0) { // ya pisada
                                    int trasteASoltar=clase.notasCuerdaC[iB];
                                    clase.notasCuerdaB[iB] = -1;
                                    clase.notasCuerdaC[iB] = -1;
                                    // cuerdaPrevista keeps the first string found, so this pass
                                    // takes precedence over the tuning-based pass below.
                                    if (cuerdaPrevista==-1) cuerdaPrevista=iB;
                                    final int cuerdaAdelantada=iB;
                                    clase.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        clase.activity.estadoMastil.apagaTrasteReproduccion(trasteASoltar);
                                        clase.activity.estadoMastil.ponBend(cuerdaAdelantada,0,(clase.activity.estadoMastil.zonaBendReproduccion[cuerdaAdelantada] ? EstadoMastil.X_CARRIL_BEND:EstadoMastil.X_CARRIL_STRUM));
                                        clase.activity.refrescaMastil();
                                        }});
                                }
                            }
                        // Second pass: the fret is derived from the tuning. For example, note 50
                        // on a string tuned to 45 gives fret 5 and index fretsPerString*iB+5,
                        // which is released only if presionadaTeclaPlayA shows it pressed.
                        for (int iB = 0; iB < clase.activity.stringCount; iB++) { // Buscar los trastes pisados que dan esta nota
                                int tc=nota-clase.cuerdasAfinacion[iB];
                                if (tc>=0 && tc<GuitarSoloHDActivity.fretsPerString) {
                                    int iC=GuitarSoloHDActivity.fretsPerString*iB+tc;
                                    if (clase.activity.estadoMastil.presionadaTeclaPlayA[iC]) { // ya pisada
                                        if (cuerdaPrevista==-1) cuerdaPrevista=iB;
                                        final int cuerdaAdelantada=iB;
                                        clase.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            clase.activity.estadoMastil.apagaTrasteReproduccion(iC);
                                            clase.activity.estadoMastil.ponBend(cuerdaAdelantada,0,(clase.activity.estadoMastil.zonaBendReproduccion[cuerdaAdelantada] ? EstadoMastil.X_CARRIL_BEND:EstadoMastil.X_CARRIL_STRUM));
                                            clase.activity.refrescaMastil();
                                        }});
                                    }
                                }
                            }
                        // asignaCuerda receives the string found above, or the track's own string
                        // when none was found. Its result becomes the channel, and the note is
                        // rebuilt with ajustaNota and velocity 0, so the event stays a note-off.
                        int cuerdaDevuelta=clase.asignaCuerda(nota,(cuerdaPrevista!=-1)?cuerdaPrevista:cuerda);
                        e.chan=cuerdaDevuelta;
                        e.param=MAKEWORD(clase.ajustaNota(nota,cuerdaDevuelta), 0);
                        continuar=true;
                } else { // nota pulsada
                    if (cuerda >= 0 && cuerda < clase.activity.stringCount) {
                        // Velocity 127 moves the string's bends to the bend lane, and 126 or chord
                        // mode moves them to the strum lane; other velocities keep the previous
                        // lane.
                        if (velocidad==127) clase.activity.estadoMastil.zonaBendReproduccion[cuerda] = true;
                        else if (velocidad == 126 || clase.activity.viewMode == SeleccionarModo.MODO_ACORDE) clase.activity.estadoMastil.zonaBendReproduccion[cuerda] = false;
                    }
                    int trasteIndicado = -1;
                    if (cuerda >= 0 && cuerda < clase.activity.stringCount) {
                        // The hint is cleared to -1 as it is read, so it applies to one note only.
                        trasteIndicado = clase.notasCuerdaA[cuerda];
                        clase.notasCuerdaA[cuerda] = -1;
                    }
                    if (clase.activity.viewMode == SeleccionarModo.MODO_ESCALA || clase.activity.viewMode == SeleccionarModo.MODO_NOTAS) {
                        if (cuerda >= 0 && cuerda < clase.activity.stringCount) {
                            // Without a hint the fret comes from the tuning, so a note below the
                            // open string gives a negative fret and no animation.
                            if (trasteIndicado >= 0) trasteCuerda = trasteIndicado;
                            else trasteCuerda = nota - clase.cuerdasAfinacion[cuerda];
                        }
                        if (trasteCuerda >= 0 && trasteCuerda < GuitarSoloHDActivity.fretsPerString) {
                            int iC = GuitarSoloHDActivity.fretsPerString * cuerda + trasteCuerda;
                            // Only hinted frets are remembered for the note-off's first pass;
                            // derived frets are found again from the tuning.
                            if (trasteIndicado >= 0) {
                                clase.notasCuerdaB[cuerda]=nota;
                                clase.notasCuerdaC[cuerda]=iC; // traste pisado en la reproducción
                            }
                            // contadorSalto is captured now. If it differs when the runnable runs,
                            // a jump happened in between and the animation is skipped; the chord
                            // and bend paths below use the same check.
                            final int saltoSheet = clase.activity.contadorSalto;
                            clase.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (saltoSheet!=clase.activity.contadorSalto) return;
                                    clase.activity.animaCuerdaYTraste(iC);
                                }});
                        }
                    } else {
                        // Outside scale and notes modes, velocities below 126 release the lit fret
                        // 160 ms after the animation, while 126 and 127 leave it lit.
                        final boolean sostenida = velocidad< 126;
                        final int saltoActual=clase.activity.contadorSalto;
                        clase.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (saltoActual!=clase.activity.contadorSalto) return;
                                final int tc=clase.activity.animaCuerdaAcorde(cuerda);
                                if (sostenida && tc>=0) clase.activity.uiHandler.postDelayed(() -> { // retrasar un momento apagar la toma
                                    clase.activity.estadoMastil.apagaTrasteReproduccion(tc);
                                    clase.activity.refrescaMastil();
                                }, 160);                            }});
                    }
                    // The event keeps its velocity but takes the note from ajustaNota for this
                    // string before filtraEvento sees it.
                    e.param=MAKEWORD(clase.ajustaNota(nota,cuerda), velocidad);
                    clase.filtraEvento(track,e);
                    // contadorNotas counts note-ons per channel and note, only for channels below
                    // stringCount and for notes 0 to 127, since LOBYTE can reach 255.
                    if (e.chan < clase.activity.stringCount) {
                        if (nota >= 0 && nota < 128) clase.contadorNotas[e.chan][nota]++;
                    }
                    continuar = true;
                }
                break;
            }
            case BASSMIDI.MIDI_EVENT_PITCH: // pitch bend de la cuerda
                clase.filtraEvento(track,e);
                if (cuerda>=0 && cuerda<clase.activity.stringCount) { // Cuerda
                    // The pitch value is centred on 8192: 12288 gives 0.5 and 0 gives -1. On
                    // string 1, which is reversed, 12288 becomes -0.5*fretHeight()*0.75, or -0.375
                    // fret heights; on string 4 it becomes +0.375.
                    final float recorrido = ((float) e.param - 8192) / 8192;
                    // las tres primeras cuerdas se doblan en sentido contrario
                    final float recorridoReal = (cuerda<3 ? -recorrido:recorrido) * clase.activity.fretHeight() *0.75f;
                    final int saltoBend = clase.activity.contadorSalto;
                    clase.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        if (saltoBend!=clase.activity.contadorSalto) return;
                        clase.activity.estadoMastil.ponBend(cuerda, recorridoReal, (clase.activity.estadoMastil.zonaBendReproduccion[cuerda] ? EstadoMastil.X_CARRIL_BEND:EstadoMastil.X_CARRIL_STRUM));
                        clase.activity.refrescaMastil();
                    }});
                }
                // Pitch events always pass after filtraEvento, even on tracks outside the string
                // range.
                continuar = true;
                break;
            // Any other event passes only when filtraEvento returns true.
            default:
                if (e.event==62) continuar=true; // el evento 62 pasa sin filtrar
                else continuar= clase.filtraEvento(track,e);
        }
        return(continuar);
    }
}
