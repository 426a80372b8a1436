package brirora.guitarsolohd;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.iap.GestorCompras;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.splash.MyAnimationController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;
import utilidades.MyHSV;

public class GuitarSoloHDActivity extends ActividadConRotacion implements  View.OnClickListener {

    private final SparseArray pointerMap = new SparseArray();
    private Bitmap scaledBitmap;
    private Drawable fadeDrawable;
    MyApplication app;

    private final EfectosBassFx bassEffects = new EfectosBassFx();
    long tiempoInicio;
    int contadorCuerdas;
    volatile int contadorSalto;

    NotificacionHelper notificationHelper;
    MyHSV scrollMastil;

    Cuadrado[] squares, barSquares;
    RasgueoBotones botonesRasgueo;

    VistaCuerdas stringsView;
    CustomView customView;

    MyAnimationController animacionSplash;

    EstadoMastil estadoMastil;
    ClaseMidi midi;

    String nombreCancion, defaultSource;
    JSONObject songData;
    boolean autoScroll, flagGuardado;
    ControladorBanner bannerController;
    int viewMode, alturaBarraSuperior,
            notaBase, escala, acordeBase;
    ToggleButton botonBucle, botonMetronomo;

    int[] frets, stringOffsets, stringStates;
    boolean bannerShown;


    Handler handler;
    int adHomeFlag;
    /**
     * These are static so they outlive the activity instance. onResume reloads them from
     * preferences.
     */
    static long adTimeMs = (10L * 10L * 1000L), adTimeFinalMs = (45L * 1000L), adTimeInitialMs = 0;
    long adTimestamp, lastTouchTime;
    static int fadeCount;
    Boolean premium;

    int altoTecla, fretboardWidth, fretboardHeight, fretsShown, contadorCuadrados,
            stringCount;
    int porcentaje, porcentajeFinal;
    String cadenaEstado;
    long lastRefreshMillis, chordDelay;
    int horasCaducidad, chordIndex, defaultPos5;
    /**
     * Keys encode string and fret together. The key divided by this gives the string index and the
     * remainder gives the position on that string, so key 53 is string 2, position 3.
     */
    static int fretsPerString = 25;
    Button actionButton2;
    private Runnable pendingTask;
    TextView dropDLabel;

    Metronome metronome;
    int fretCount;

    static int packElegido = 2;


    void cancelaTareaPendiente() {
        handler.removeCallbacks(pendingTask);
    }

    @Override
    protected void onResume() {
        SharedPreferences prefs =
                getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // The flag is cleared before the interstitial, so each time it is set yields one attempt.
        boolean volverAnuncio=prefs.getBoolean("efectos_tocados", false);
        if (volverAnuncio) {
            prefs.edit().putBoolean("efectos_tocados", false).apply();
            muestraSiProcedeInterstitial(1.0f);
        }
        super.onResume();
        GestorCompras.get().refresca();
        {
            if (notificationHelper != null) {
                notificationHelper.actualizarUltimoUso();
                notificationHelper.inicializaComprobacionIntervalos();
            }
        }
        if (bannerController != null) {
            bannerController.resume();
        }
        // Audio setup runs on the app's task runner in this order: start the engine if needed,
        // stop the effects, create the touch stream, load fonts and pack, resume the stream unless
        // its state is 1, then apply the effects.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                if (!midi.isBassStarted()) {
                    midi.inicializaBass();
                }
                midi.paraEfectos(false);
                midi.creaStreamToques();
                loadFontsAndPack();
                if (midi.estaIniciadoStreamToques() != 1) {
                    midi.reanudaStramToques();
                }
                applyAudioEffects(false);

            }
        });


        final SharedPreferences oye =
                getSharedPreferences("Preferencias", MODE_PRIVATE);
        int adHomeFlag1;
        // getInt throws if the key holds another type. In that case the pack falls back to 0.
        try {
            final int selectedPack = oye.getInt("pack_elegido", 1);

            packElegido = selectedPack;
        } catch (Exception ex) {
            packElegido = 0;
        }
        adTimestamp = oye.getLong("tiempo_anuncio", 0);

        int valNotaBase = oye.getInt("notabase", 0);
        // Each stored value goes through validaPreferencia with its bound (fretCount or the scale
        // table size) and a default.
        final int pref = validaPreferencia("notabase", valNotaBase, fretCount, 0);
        notaBase = pref;
        escala = validaPreferencia("escala", oye.getInt("escala", 0), ClaseUtilidad.scaleTable.length, 0);
        notaBase=pref;
        acordeBase = validaPreferencia("acordebase", oye.getInt("acordebase", 3), fretCount, 3);
        // Runs only while fadeCount is 0. It backdates the last ad time by adTimeMs minus
        // adTimeInitialMs, so only the initial interval remains to wait. It uses the values from
        // before the reload just below.
        if (fadeCount == 0) adTimestamp = System.currentTimeMillis() - (adTimeMs - adTimeInitialMs);
        adTimeMs = oye.getLong("t_sin_anuncios", 60000L);
        adTimeFinalMs = oye.getLong("t_sin_anuncios_final", 45000L);
        adTimeInitialMs = oye.getLong("t_sin_anuncios_inicial", 0L);

        porcentaje = oye.getInt("porcentaje", 100);
        porcentajeFinal = oye.getInt("porcentaje_final", 100);


        // Keys pos0 to pos4 fill stringOffsets and pos5 to pos9 fill frets. The first two default
        // to chordIndex and defaultPos5, and the rest to -1.
        stringOffsets[0] = oye.getInt("pos0", chordIndex);
        stringOffsets[1] = oye.getInt("pos1", defaultPos5);
        stringOffsets[2] = oye.getInt("pos2", -1);
        stringOffsets[3] = oye.getInt("pos3", -1);
        stringOffsets[4] = oye.getInt("pos4", -1);

        frets[0] = oye.getInt("pos5", chordIndex);
        frets[1] = oye.getInt("pos6", defaultPos5);
        frets[2] = oye.getInt("pos7", -1);
        frets[3] = oye.getInt("pos8", -1);
        frets[4] = oye.getInt("pos9", -1);




        adHomeFlag1 = oye.getInt("anuncio_inicial_nuevo", 0);
        adHomeFlag = adHomeFlag1;

        lastTouchTime = oye.getLong("t_ultima_descarga_servidor", 0);
    }



    void guardaVolumenPista(int pista, float vol) {
        if (songData == null) return;
        // Volumes are stored per source and track, for example "volPista_<fuente>_2". Songs
        // without "fuente" share the defaultSource key.
        String fuente = songData.optString("fuente", defaultSource);

        getSharedPreferences("Preferencias", MODE_PRIVATE)
                .edit()
                .putFloat("volPista_" + fuente + "_" + pista, vol)
                .apply();
    }



    /**
     * Clears every tracked touch and marks each string state as -1.
     */
    public void ponUltimosInstrumentosMenos1() {
        pointerMap.clear();
        for (int j = 0; j < stringStates.length; j++)
            stringStates[j] = -1;
    }



    public boolean packSFTienePresetAcordes(int pack) {
        // True for packs 2, 3 and 6 or higher, and false for 0, 1, 4 and 5.
        return pack == 2 || pack == 3 || pack >= 6;
    }



    public void pideDatosServidor() {

        final long now = System.currentTimeMillis();
        long lastDownload = getSharedPreferences("Preferencias", MODE_PRIVATE).getLong("t_ultima_descarga_servidor", 0);

        lastTouchTime = lastDownload;
        // For example, 24 hours gives 86,400,000 ms.
        long caducidadEnMs = horasCaducidad * 3600 * 1000;
        // Within the expiry window since the last download, no request is sent, but lastTouchTime
        // is still refreshed.
        if (now - lastDownload < caducidadEnMs) return;



        JSONObject jsonBody = new JSONObject();

        String SERVER_URL = "https://config.example/apps_config/json/guitarsolohd.json";
        JSONObject[] respuesta = new JSONObject[1];

        JsonObjectRequest jsonOblect = new JsonObjectRequest(Request.Method.GET, SERVER_URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // The response is processed on the app's task runner, not in the Volley callback.
                app.ejecutaTask(new Runnable() {
                    @Override
                    public void run() {
                        processAdResponse(response);
                    }
                });


                respuesta[0] = response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                try {
                    final NetworkResponse networkResponse = error.networkResponse;
                } catch (Exception ex) {

                }


            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8" + getParamsEncoding();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Accept", "application/json");
                return headers;
            }

        };

        // Timeout is 30 s with one retry. A backoff multiplier of 1.0 keeps the retry at 30 s too.
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // With caching off, every fetch goes to the network.
        jsonOblect.setShouldCache(false);
        // Añade la petición a la cola de Volley

        VolleySingleton.getInstance(GuitarSoloHDActivity.this).addToRequestQueue(jsonOblect);
    }



    /**
     * Per-pointer state. fret is a key or -1, bend is the y where bending is measured from, activa
     * marks the touch that drives its string's bend, and legato marks whether its note may slide.
     */
    private static class BendTouch {
        int fret, string;
        float bend;
        boolean bending, activa = true, legato = true;

        BendTouch(int fret, float bend, int string, boolean bending) {
            this.fret = fret;
            this.bend = bend;
            this.string = string;
            this.bending = bending;
        }
    }




    public boolean procesaPulsacionGuitarra(View view, MotionEvent event) {


        // Until the splash is dismissed, autoScroll is false and touches are consumed without
        // effect.
        if (autoScroll) {


            if (midi == null) return true;

            final int maskedAction = event.getActionMasked();
            final int pointerIndex = event.getActionIndex();

            // In modes 0 and 1, returning false before the squares exist refuses the gesture. In
            // mode 2 the gesture is still consumed.
            if (viewMode == 1 || viewMode == 0) {

                if (squares[0] == null) {

                    return false;
                }
            } else {
                if (viewMode == 2) {

                    if (barSquares[0] == null) {

                        return true;
                    }
                }
            }

            switch (maskedAction) {

                case MotionEvent.ACTION_MOVE: {
                    final int pointerCount = event.getPointerCount();



                    // One MOVE event carries every active pointer. Pointers not tracked in
                    // pointerMap are skipped.
                    for (int i = 0; i < pointerCount; i++) {

                        final int pointerId = event.getPointerId(i);
                        BendTouch touch = (BendTouch) pointerMap.get(pointerId);
                        if (touch == null) continue;
                        final float bx = event.getX(i), by = event.getY(i);
                        final int ix = (int) bx, iy = (int) by;
                        final int s = touch.string;

                        // A bend-enabled touch resolves only on its own string, and any other
                        // touch on any string (-1).
                        int currentKey = dameTeclaEventoResuelta(ix, iy, touch.bending ? s : -1);

                        if (midi.legatoCuerdasActivo() && touch.fret != -1 && touch.legato) {
                            // A key on another string counts as a jump. Within three quarters of a
                            // fret height of the touch's own string, the touch is re-resolved on
                            // that string, or keeps its fret. Slight vertical drift therefore does
                            // not drop the note.
                            boolean saltoCuerda = currentKey != -1 && currentKey / fretsPerString != s;
                            if ((currentKey == -1 || saltoCuerda)
                                    && Math.abs(by - getCellCenter(s)) < fretHeight() * 0.75f) {
                                int fallback = dameTeclaEventoResuelta(ix, iy, s);
                                currentKey = fallback != -1 ? fallback : touch.fret;
                            } else if (currentKey == -1) {
                                currentKey = touch.fret;
                            }
                        }

                        // cambio de traste dentro de la misma cuerda sin nota propia
                        if (currentKey != touch.fret && !touch.legato
                                && (currentKey == -1 || currentKey / fretsPerString == s)) {
                            if (touch.fret != -1) estadoMastil.apagaTraste(touch.fret);
                            if (currentKey != -1) estadoMastil.enciendeTraste(currentKey);
                            touch.fret = currentKey;
                            refrescaMastil();

                        } else if (currentKey != touch.fret && touch.legato && touch.fret != -1
                                && currentKey != -1 && currentKey / fretsPerString == s
                                && midi.legatoCuerdasActivo() && !midi.cuerdaSuena(s)) {
                            // otro traste de la misma cuerda mientras la cuerda no suena
                            midi.paraNota(touch.fret);
                            estadoMastil.apagaTraste(touch.fret);
                            estadoMastil.enciendeTraste(currentKey);
                            touch.fret = currentKey;
                            touch.legato = false;
                            refrescaMastil();
                        } else if (currentKey != touch.fret) {
                            touch.legato = true;
                            final int oldFret;
                            if (touch.fret != -1 && currentKey != -1
                                    && midi.legatoCuerdasActivo()
                                    && currentKey / fretsPerString == s) {

                                // desliza desde la nota anterior de la misma cuerda
                                oldFret = touch.fret;
                                estadoMastil.apagaTraste(oldFret);
                            } else {
                                oldFret = -1;
                                if (touch.fret != -1) {
                                    estadoMastil.apagaTraste(touch.fret);
                                    midi.paraNota(touch.fret);
                                    midi.cambiaPitch(0, 64, s);
                                    estadoMastil.ponBend(s, 0, bx);
                                }
                            }

                            if (currentKey != -1) {
                                // Bend-enabled touches play at velocity 127 and the others at 126.
                                final int velocity = touch.bending ? 127 : 126;
                                final int newS = currentKey / fretsPerString;
                                estadoMastil.enciendeTraste(currentKey);
                                if (oldFret != -1) {
                                    midi.deslizaNota(oldFret, currentKey, velocity);
                                    midi.paraNota(oldFret);
                                } else {
                                    midi.tocaNota(currentKey, velocity);
                                }
                                touch.fret = currentKey;
                                touch.string = newS;
                                if (oldFret != -1) {
                                    // el deslizamiento mantiene el bend objetivo de la cuerda
                                    estadoMastil.ponBend(newS, estadoMastil.bendObjetivo[newS],
                                            touch.activa ? bx : estadoMastil.bendXs[newS]);
                                } else {
                                    touch.bend = by;
                                    estadoMastil.ponBend(newS, 0, bx);
                                }

                            } else {
                                touch.fret = -1;   // dedo fuera de cualquier traste: sin nota
                                touch.bend = by;
                            }
                            refrescaMastil();
                        } else if (touch.bending && touch.activa) {
                            // mismo traste: aplica el bend según el movimiento del dedo
                            if (Float.isNaN(touch.bend)) touch.bend = by;
                            applyBend(touch, bx, by);
                        }

                    }
                    return true;


                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // releaseTouch must remove the pointer from pointerMap, because this loop only
                    // ends when the map is empty.
                    while (pointerMap.size() > 0) {

                        releaseTouch(pointerMap.keyAt(0));
                    }

                    if (botonesRasgueo != null) botonesRasgueo.corta();

                    // After all touches are released, every note stops and each string's pitch
                    // returns to 0/64, the centre value with no bend.
                    midi.paraTodasNotas();
                    for (int j = 0; j < stringCount; j++) {

                        midi.cambiaPitch(0, 64, j);
                        estadoMastil.ponBend(j, 0, estadoMastil.bendXs[j]);
                    }
                    ponUltimosInstrumentosMenos1();
                    refrescaMastil();


                    return false;
                }

                case MotionEvent.ACTION_POINTER_UP: {     // un dedo se levanta, el resto sigue

                    releaseTouch(event.getPointerId(pointerIndex));

                    return true;
                }

                case MotionEvent.ACTION_POINTER_DOWN:

                case MotionEvent.ACTION_DOWN: {



                    int pId = event.getPointerId(pointerIndex);
                    float x = event.getX(pointerIndex),
                            y = event.getY(pointerIndex),
                            zx = x - scrollMastil.getScrollX();
                    // The play-zone test uses the x relative to the visible part of the scrolled
                    // fretboard.
                    boolean deDerechaIzq = inPlayZone(zx);
                    int st = findStringAt(y), ix = (int) x, iy = (int) y;
                    int eventToca = dameTeclaEventoResuelta(ix, iy, st);
                    // When no fret is hit, a mode 2 key from dameTeclaEvento is tracked with no
                    // note. Mode 2 touches outside the play zone are tracked empty, and any other
                    // touch is refused.
                    if (eventToca == -1) {


                        int tv = -1;
                        if (viewMode == 2) {
                            tv = dameTeclaEvento(ix, iy, true);
                        }
                        if (tv != -1) {
                            pointerMap.put(pId, new GuitarSoloHDActivity.BendTouch(-1, y, tv, deDerechaIzq));
                        } else {
                            if (!(viewMode == 2) || deDerechaIzq) return false;
                            pointerMap.put(pId, new GuitarSoloHDActivity.BendTouch(-1, y, -1, false));
                        }
                        return true;
                    }

                    int s = eventToca / fretsPerString;

                    BendTouch prev = findTouchOnString(s, null);
                    boolean hadPrev = prev != null;

                    BendTouch bt = new BendTouch(eventToca, y, s, deDerechaIzq);
                    // Only the first touch on a string drives its bend.
                    bt.activa = !hadPrev;
                    pointerMap.put(pId, bt);

                    // With legato, a fret at or below the one already held on this string is only
                    // marked and plays no note.
                    if (hadPrev && midi.legatoCuerdasActivo()
                            && eventToca % fretsPerString <= fretOf(prev)) {
                        // traste por debajo del que ya está en la cuerda: sólo se marca, sin nota
                        bt.legato = false;
                        bt.activa = false;
                        estadoMastil.enciendeTraste(eventToca);
                        refrescaMastil();

                    } else {
                        final boolean legatoMode = hadPrev && midi.legatoCuerdasActivo();
                        // A re-attack with legato stops the legato notes of other touches on this
                        // string. If the string is bent, those touches keep control of the bend
                        // and the new one does not take it.
                        if (legatoMode) {
                            // reataque: calla las notas que suenan en esta cuerda
                            final boolean bendHere = estadoMastil.bendObjetivo[s] != 0;
                            for (int k = 0; k < pointerMap.size(); k++) {
                                BendTouch other = (BendTouch) pointerMap.valueAt(k);
                                if (other == bt || other.string != s) continue;
                                if (!bendHere) other.activa = false;
                                if (other.legato && other.fret != -1) {
                                    midi.paraNota(other.fret);
                                    other.legato = false;
                                }
                            }
                            bt.activa = !bendHere;
                        }
                        estadoMastil.enciendeTraste(eventToca);
                        if (legatoMode) {
                            midi.tocaNotaReatacando(eventToca, 100);
                        } else {
                            final int nVelocity = deDerechaIzq ? 127 : 126;
                            midi.tocaNota(eventToca, nVelocity);
                        }
                        // A touch joining a string inherits the string's target bend. If it does
                        // not drive the bend, it keeps the string's stored bend x.
                        estadoMastil.ponBend(s, hadPrev ? estadoMastil.bendObjetivo[s] : 0,
                                (hadPrev && !bt.activa) ? estadoMastil.bendXs[s] : x);
                        refrescaMastil();

                    }


                    break;
                }
            }

        }


        return true;
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            programaAnimacion();
        }
    }

    public void quitamosSplashYMostramosCosas() {

        utilidades.ClaseUtilidad.Logg("se llama a quitar splash y mostrar y premium es " + premium);
        utilidades.ClaseUtilidad.Logg("se llama a quitar splash y mostrar y premium es " + premium);
        // 3 segundos desde que empezó el splash
        long tiempoTranscurridoDesdeQueEmpezoElSplash = System.currentTimeMillis() - tiempoInicio;


        // Keeps the splash up for at least 3 s in total. For example, 1200 ms already elapsed
        // leaves 1800 ms, and a negative wait becomes 0.
        long time = 3000L - tiempoTranscurridoDesdeQueEmpezoElSplash;
        if (time < 0) time = 0;
        final long time1 = time;
        final GuitarSoloHDActivity actividadActual = this;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            actividadActual.animacionSplash.setVisible(false, 800);
            actividadActual.autoScroll = true;

            if (actividadActual.premium) return;

            final SharedPreferences prefs = actividadActual.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            actividadActual.adHomeFlag = prefs.getInt("anuncio_inicial_nuevo", 1);
            actividadActual.adTimestamp = prefs.getLong("tiempo_anuncio", 0);


            // The banner flag is set only in the foreground and more than 25 s after the last
            // recorded ad.
            if (actividadActual.isAppInForeground(actividadActual) && (System.currentTimeMillis() - actividadActual.adTimestamp) > (25L * 1000L)) {
                actividadActual.bannerShown = true;


            }


            actividadActual.scheduleAdCheck();


        }, time1);
    }

}
