package brirora.guitarsolohd;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.res.ResourcesCompat;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.splash.MyAnimationController;
import com.google.gson.Gson;
import java.util.Arrays;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;
import utilidades.ControlVoto;
import utilidades.MyHSV;

public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener {

    /**
     * Holds the chip scroll view plus the popup size and top-start position used by
     * muestraMenuVelocidad.
     */
    static final class ChipPopup {
        ScrollView scroll; int ancho; int alto; int posX; int posY;
    }

    static int packElegido = 2;
    static int fretsPerString = 25;
    static int TECLAS_TOTALES = fretsPerString * 6;

    LinearLayout chordPanel, bottomLayout, leftChordColumn, chipsLayout;
    RasgueoBotones botonesRasgueo;
    TextView bottomLabel;
    TextView timeLabel;
    TextView titleLabel;
    SeekBar barraDeslizante;
    // Tarea periódica que actualiza el tiempo y la barra durante la reproducción
    private Runnable pendingTask;
    VistaTab tabView;
    MyHSV scrollMastil;
    RelativeLayout fretboardContainer;
    NavegadorMastil fretboardNavigator;
    BlurGlowView clonView;
    ImageView fretboardImage;
    Metronome metronome;
    JSONParametros parametrosJson;
    MyAnimationController animacionSplash;
    RelativeLayout overlayLayout;
    int fretboardWidth;
    String nombreCancion;
    int screenHeight;
    int alturaBarraSuperior;
    NotificacionHelper notificationHelper;
    FrameLayout bannerContainer;
    int contadorCuerdas;
    Button actionButton;
    int compasActual;
    private Bitmap cachedBitmap;
    private Drawable backgroundDrawable;
    VistaCuerdas stringsView;
    private Bitmap scaledBitmap;
    VistaMarcadores markersView;
    int porcentajeFinal;
    ClaseMidi midi;
    Button botonPlay;
    int viewMode;
    int notaBase;
    int escala;
    Boolean grabando;
    Boolean reproduciendo;
    String defaultSource;
    JSONObject songData;
    Cuadrado[] vRects;
    boolean[] scaleNotes;
    boolean[] squareSelected;
    ToggleButton[] botonesAcorde;
    int[] frets;
    int fretCount;
    private Gson gson;
    String cadenaEstado;
    long chordDelay;
    long autoHideDelay;
    int stringCount;
    EstadoMastil estadoMastil;
    int fretboardHeight;
    View[] stringViews;
    int lastTouchedFret;
    boolean arrastrando;
    double duracionMs;
    long duracionTicks;
    int contadorActualizaciones;
    Handler handler;
    Boolean premium;
    boolean leftHanded;
    int bgScaleMode;
    final float bendSensitivity;
    long marcaTiempo;
    private int contadorPulsos;
    private boolean fretboardReady;

    void muestraMenuVelocidad(View view) {
        float velocidad = getSharedPreferences("Preferencias", 0).getFloat("velocidadReproduccion", 1.0f);
        // A one-element array lets the callback reach the popup that is only created after
        // creaPopupVelocidad returns. The null check covers a callback before that assignment.
        final PopupWindow[] popup = new PopupWindow[1];
        ChipPopup datos = creaPopupVelocidad(this, view, velocidad, nuevaVelocidad -> {
            aplicaVelocidad(nuevaVelocidad);
            PopupWindow window = popup[0];
            if (window != null) {
                window.dismiss();
            }
        });
        popup[0] = new PopupWindow(datos.scroll, datos.ancho, datos.alto, true);
        // A transparent background so only the chip list is drawn.
        popup[0].setBackgroundDrawable(new ColorDrawable(0));
        popup[0].setElevation(10.0f);
        popup[0].showAtLocation(view, Gravity.TOP | Gravity.START, datos.posX, datos.posY);
    }

    void iniciaProgresoReproduccion(double duracion) {
        // Resets the time label and bar to zero via the UI thread before periodic updates begin.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeLabel.setText("00:00");
                        barraDeslizante.setProgress(0);
                    }
                });
            }
        }).start();
        pendingTask = new Runnable() {
            @Override
            public void run() {
                if (reproduciendo) {
                    final double tick = midi.dameTickActual();
                    // Converts the MIDI tick to elapsed seconds. For example, tick 960 of 3840
                    // ticks over 120000 ms gives 30 s, shown as 00:30.
                    int segundosTotales = (int) (1.0 * tick / duracionTicks * duracionMs / 1000.0);
                    int segundos = segundosTotales % 60;
                    int minutos = segundosTotales / 60 % 60;
                    // A time past the song duration resets the display and bar to zero instead of
                    // showing an overrun.
                    if (segundos * 1000 + 60000 * minutos > duracionMs) {
                        contadorActualizaciones = 0;
                        barraDeslizante.setProgress(0);
                        minutos = 0;
                        segundos = 0;
                    }
                    // The task reposts itself every 500 ms only while reproduciendo is true. The
                    // first false value finalizes playback and stops the cycle.
                    handler.postDelayed(pendingTask, 500L);
                    final int min = minutos;
                    final int seg = segundos;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mientras el usuario arrastra la barra no se actualiza
                            if (!arrastrando) {
                                timeLabel.setText(String.format("%02d:%02d", min, seg));
                                // Bar position is the fraction of ticks scaled to the bar's max.
                                // For example, 960/3840 with max 1000 gives 250.
                                float progreso = (float) (tick * 1.0 / duracionTicks * 1.0 * barraDeslizante.getMax());
                                barraDeslizante.setProgress((int) progreso);
                            }
                        }
                    });
                    contadorActualizaciones++;
                    return;
                }
                finalizaReproduccion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actualizaEstadoReproduccion(4);
                        botonPlay.setVisibility(View.VISIBLE);
                        actualizaMastil();
                    }
                });
            }
        };
        // The handler must exist before lanzaActualizacionProgreso, because the first run of
        // pendingTask already posts through it. The no-argument Handler binds to the calling
        // thread's Looper, so this method needs a Looper thread.
        handler = new Handler();
        lanzaActualizacionProgreso();
    }

    public void limpiaMastilReproduccion() {
        // TECLAS_TOTALES is fixed at class load from fretsPerString (25 × 6 = 150) and does not
        // follow later changes to fretsPerString.
        for (int i = 0; i < TECLAS_TOTALES; i++) {
            estadoMastil.apagaTrasteReproduccion(i);
        }
        Arrays.fill(estadoMastil.proximaPlay, false);
        for (int i = 0; i < stringCount; i++) {
            // Resets each bend amount to zero and keeps its stored X position.
            estadoMastil.ponBend(i, 0.0f, estadoMastil.bendXs[i]);
        }
        refrescaMastil();
    }

    void terminaReproduccionAcordes() {
        // Ends chord playback before restoring the initial state.
        MisAcordes.get(this).acabaReproduccion();
        restauraEstadoInicial();
    }

    boolean pistaSilenciada(int pista) {
        if (songData == null) {
            return false;
        }
        // Key is "mutePista_" + source + "_" + track; guardaPistaSilenciada must build the same
        // key. With no song loaded every track reads as not muted.
        return getSharedPreferences("Preferencias", 0)
                .getBoolean("mutePista_" + songData.optString("fuente", defaultSource) + "_" + pista, false);
    }

    /**
     * Only for non-premium users and only while neither recording nor playing. The rating prompt
     * or own promo is tried only when the ad manager reports no interstitial and the base wait has
     * passed.
     */
    public void muestraSiProcedeInterstitial(float porcentaje) {
        if (!premium) {
            try {
                if (anunciosDisponibles(this) && !grabando && !reproduciendo
                        && GestorAnuncios.get().intersticial().muestraSiProcede(this)
                        == ResultadoIntersticial.SIN_ANUNCIO) {
                    long esperaBaseIntersticial = GestorAnuncios.get().config().esperaBaseIntersticial;
                    if (GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() >= esperaBaseIntersticial) {
                        boolean pideVoto = ControlVoto.pideVoto(false, this, this);
                        // Either outcome counts as an interruption, so both clocks are reset.
                        if (pideVoto || muestraPromoPropia()) {
                            GestorAnuncios.get().reloj().marcaPromoPropia();
                            GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
                        }
                    }
                    // Called whenever no interstitial was shown, even if neither prompt appeared.
                    trasIntersticial();
                }
            } catch (Exception e) {
                utilidades.ClaseUtilidad.Logg("error en muestrasiprocede " + e.toString());
            }
        }
    }

    void positionInstruments(boolean resetScroll) {
        SharedPreferences prefs = getSharedPreferences("Preferencias", 0);

        // Recuperamos el modo visual
        viewMode = validaPreferencia("modo", prefs.getInt("modo", 0), 3, 0);

        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // ── Mástil: alto proporcional al zoom ─────────────────────
        float alturaDisponible = screenHeight * 0.8695652f - alturaBarraSuperior;
        // This local tabView is the R.id.mastil view and shadows the VistaTab field; this.tabView
        // above refers to the field.
        View tabView = findViewById(brirora.guitar.solo.hd.R.id.mastil);


        if (this.tabView != null && this.tabView.getVisibility() == View.VISIBLE) {
            if (tabView != null && tabView.getHeight() > 0) {
                alturaDisponible = Math.min(alturaDisponible, tabView.getHeight());
            }
        }

        boolean isTab = isTabVisible() && tabView != null && tabView.getHeight() > 0;
        int headerBottom = isTab ? getHeaderBottom() : 0;

        if (isTab) {
            int espacioUtil = tabView.getHeight() - headerBottom;
            alturaDisponible = Math.min(alturaDisponible, espacioUtil);
        }

        float zoom = prefs.getFloat("nivelZoom", 0.95f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int nh = (int) (alturaDisponible * zoom);
        float[] bounds = isTab ? measureImageBounds() : null;
        // In tab mode zoom is ignored: the height is chosen so the band from bounds[0] to
        // bounds[1] fills the available height. For example, bounds 0.2–0.8 and 600 px available
        // give nh = 1000, and the band is then 200–800 px.
        if (isTab) nh = (int) Math.ceil(alturaDisponible / (bounds[1] - bounds[0]));
        params.height = nh;
        float ref = nh;

        // Ancho derivado del alto y la proporción de la imagen base
        int nw = (int) (7.2932863f * ref);

        float estirado = 1f;
        // When the image is narrower than the tab view it is stretched to fill it. The same factor
        // goes to the background and markers so they stay aligned.
        if (isTab && nw < tabView.getWidth()) {
            estirado = (float) tabView.getWidth() / nw;
            nw = tabView.getWidth();
        }

        updateScaledBackground(estirado, nw, nh);
        if (markersView != null) {
            markersView.ponEstirado(estirado);
        }
        params.width = nw;
        params.setMargins(0, 0, 0, 0);
        fretboardImage.setLayoutParams(params);
        fretboardImage.requestLayout();
        fretboardHeight = nh;
        View scrollPiano = findViewById(brirora.guitar.solo.hd.R.id.scrollPianoGrande);
        if (scrollPiano != null) {
            // Moves the piano scroll so the top of the clipped band (bounds[0] * ref) lands at
            // headerBottom. It also removes half of the height difference between the tab view and
            // nh.
            float ty = !isTab ? 0f :
                    headerBottom - bounds[0] * ref
                            - (tabView.getHeight() - nh) / 2f;
            scrollPiano.setTranslationY(ty);
            float tx = !isTab ? 0f :
                    Math.max(0f, (tabView.getWidth() - nw) / 2f);
            scrollPiano.setTranslationX(tx);

        }

        // Clips the image to the same band used for nh. Passing null removes the clip outside tab
        // mode.
        fretboardImage.setClipBounds(
                !isTab ? null :
                        new Rect(0, Math.round(bounds[0] * ref), nw, Math.round(bounds[1] * ref)));




        // clonView is hidden in tab mode but still sized below, so it matches when shown again.
        if (clonView != null) {
            clonView.setVisibility(isTab ? View.GONE : View.VISIBLE);
        }
        if (clonView != null) {
            RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) clonView.getLayoutParams();
            cp.height = nh;
            cp.width = nw;
            cp.setMargins(0, 0, 0, 0);
            clonView.setLayoutParams(cp);
            clonView.setShift(ref * 0.038f);

            clonView.requestLayout();
            checkBackgroundChanged();
        }
        if (fretboardNavigator != null) {
            fretboardNavigator.post(new Runnable() {
                @Override
                public void run() {
                    actualizaMastil();
                }
            });
        }
        // Este es el límite a partir del cual asumimos que es un nuevo bend
        estadoMastil.ponLimiteBend(fretHeight() * 0.75f * 2 * 0.75f);

        RelativeLayout.LayoutParams ovParams = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
        ovParams.height = nh;
        ovParams.width = nw;
        ovParams.setMargins(0, 0, 0, 0);
        overlayLayout.setLayoutParams(ovParams);
        overlayLayout.requestLayout();

        utilidades.ClaseUtilidad.Logg("situaInstrumentos nivelzoom / alturarelativa " + zoom + " / " + alturaDisponible + " / " + nw);

        // ── Panel de acordes: ocupa la mitad del ancho ──
        FrameLayout.LayoutParams chordParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, nh);
        // The chord panel takes half of contadorCuerdas. Left-handed mode shifts it onto the other
        // half.
        chordParams.width = contadorCuerdas / 2;
        chordParams.gravity = Gravity.CENTER_VERTICAL;
        if (!leftHanded)
            chordParams.setMargins(0, 0, 0, 0);
        else
            chordParams.setMargins((contadorCuerdas) / 2, 0, 0, 0);
        chordPanel.setLayoutParams(chordParams);

        chordPanel.setTranslationY(ref * 0.008f);

        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        bottomLayout.setLayoutParams(bottomParams);
        leftChordColumn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        leftChordColumn.setLayoutParams(bottomParams);
        bottomLayout.setGravity(Gravity.CENTER);
        chordPanel.requestLayout();


        // ── Botones acorde: altura por ref, anchura por escala del mástil ─────
        int margenAcorde = (int) (0.015f * ref);
        // For example, compasActual 1100 at zoom 0.95 gives a 47.5 px text size.
        float textoAcorde = compasActual / 22.0f * zoom;
        for (int i = 0; i < botonesAcorde.length; i++) {
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    0, (int) (0.15f * ref));
            // For example, a fretboardWidth of 1200 at zoom 0.95 gives 190 px per button.
            btnParams.width = (int) ((float) fretboardWidth / 6 * zoom);
            btnParams.setMargins(0, margenAcorde, 0, margenAcorde);
            botonesAcorde[i].setLayoutParams(btnParams);
            botonesAcorde[i].setPadding(0, -margenAcorde, 0, -margenAcorde);
            botonesAcorde[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textoAcorde);
            botonesAcorde[i].setAlpha(0.8f);
        }

        // ── Label inferior ──────────
        if (bottomLabel != null) {
            float density = getResources().getDisplayMetrics().density;
            int padding = (int) (16 * density);
            bottomLabel.setMaxWidth(contadorCuerdas / 2 - padding);
            // Measured here because the measured width is read below, before the next layout pass.
            bottomLabel.measure(
                    View.MeasureSpec.makeMeasureSpec((contadorCuerdas) / 2, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) bottomLabel.getLayoutParams();
            labelParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            labelParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // The label is centred on the half opposite the chord panel: 3/4 of the width normally
            // and 1/4 when left-handed. It is clamped so it never starts left of 0.
            float centroDerecha = ((contadorCuerdas) * (leftHanded ? 0.25f : 0.75f));

            int leftPos = (int) centroDerecha - bottomLabel.getMeasuredWidth() / 2;
            labelParams.leftMargin = Math.max(0, leftPos);

            labelParams.topMargin = 0;
            labelParams.bottomMargin = (int) (10 * density);

            bottomLabel.setLayoutParams(labelParams);
        }

        // ── Rasgueo ───────
        if (botonesRasgueo != null) {
            int anchoC = (int) ((float) fretboardWidth / 6 * zoom);
            botonesRasgueo.situa(contadorCuerdas, anchoC, nh, leftHanded, margenAcorde, textoAcorde);
        }

        // ── Cuerdas: grosor en px, recalculado con la nueva altura ────────
        float porcAltura = VistaCuerdas.PORCENTAJES_VERTICALES[1] - VistaCuerdas.PORCENTAJES_VERTICALES[0];
        // String thickness is 95% of the gap between the first two string lines. For example, a
        // 0.1 gap at ref 400 gives 38 px.
        int grosor = (int) (porcAltura * ref * 0.95f);
        for (int i = 0; i < stringCount; i++) {
            RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sp.width = nw;
            sp.height = grosor;
            // Reverses the string order: view i sits on the line at 5 - i, centred by subtracting
            // half the thickness.
            float topValue = 0 + ref * (VistaCuerdas.PORCENTAJES_VERTICALES[5 - i]) - grosor / 2f;
            sp.setMargins(0, (int) topValue, 0, 0);
            stringViews[i].setLayoutParams(sp);
        }
        ViewGroup.MarginLayoutParams clonParams = new RelativeLayout.LayoutParams(nw, nh);
        clonParams.setMargins(0, 0, 0, 0);
        stringsView.setLayoutParams(clonParams);
        stringsView.ponScrollGuitarra(scrollMastil);
        stringsView.ponAnchoPantalla(fretboardWidth);
        stringsView.ponModoZurdo(leftHanded);
        stringsView.ponModo(viewMode);
        stringsView.ponPackSonidos(packElegido);

        ViewGroup.MarginLayoutParams markersParams = new RelativeLayout.LayoutParams(nw, nh);
        markersParams.setMargins(0, 0, 0, 0);
        markersView.setLayoutParams(markersParams);
        markersView.ponModoZurdo(leftHanded);
        markersView.ponModo(viewMode);
        if (fretboardNavigator != null) fretboardNavigator.ponEstado(estadoMastil, leftHanded);

        if (viewMode == 2) showControls();

        fretboardContainer.requestLayout();

        // hasta que no se hayan posicionado las cuerdas no avanzamos
        stringViews[0].getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        stringViews[0].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (leftHanded) {
                            // Left-handed layouts start scrolled to the far end of the fretboard.
                            scrollMastil.setScrollX(fretboardContainer.getWidth());
                        }

                        int[] loc = new int[2];
                        GuitarSoloHDActivity.this.fretboardImage.getLocationOnScreen(loc);
                        bgScaleMode = loc[1];
                        // The note loop below reads vRects for every scale note, so this call
                        // comes first.
                        calculaAreasTeclas(resetScroll);


                        scaleNotes = ClaseUtilidad.dameArrayEscalas(escala, notaBase, leftHanded);
                        squareSelected = ClaseUtilidad.dameArrayTonicas(notaBase, leftHanded);
                        float gridY = stringViews[5].getHeight();
                        float totalPx = fretboardImage.getHeight();
                        // This callback already runs on the UI thread, so runOnUiThread executes
                        // the block immediately.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first stops repeated layout passes from stacking
                                // duplicate note markers.
                                overlayLayout.removeAllViews();
                                int len = TECLAS_TOTALES;
                                utilidades.ClaseUtilidad.Logg("Se llama a posicionar las notas de la escala");
                                for (int i = 0; i < len; i++) {
                                    if (!scaleNotes[i]) continue;

                                    FrameLayout fl = new FrameLayout(GuitarSoloHDActivity.this);

                                    RelativeLayout.LayoutParams pgp = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);

                                    float squareL = gridY * 1.05f;

                                    int sizeNotaX = (int) squareL;
                                    int sizeNotaY = (int) squareL;

                                    pgp.height = sizeNotaY;
                                    pgp.width = sizeNotaX;

                                    // Key index is string * fretsPerString + fret. For example, i
                                    // = 53 with 25 frets is string 2, fret 3.
                                    int string = (int) (i / fretsPerString * 1.0f);
                                    int fret = i % fretsPerString;
                                    // Strings are stored bottom-up, so string s uses the vertical
                                    // percentage at 5 - s, as the string views do.
                                    float pixelY = totalPx * VistaCuerdas.PORCENTAJES_VERTICALES[5 - string];
                                    float pixelX = vRects[i].x + (vRects[i].ancho - gridY) / 2.0f;

                                    pgp.setMargins((int) pixelX, (int) (pixelY - sizeNotaY / 2.0f), 0, 0);
                                    fl.setLayoutParams(pgp);
                                    fl.setAlpha(1.0f);

                                    // fondo de la nota
                                    if (squareSelected[i]) fl.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_nota_escala_base);
                                    else
                                        fl.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_nota_escala);

                                    // texto
                                    TextView tv = new TextView(GuitarSoloHDActivity.this);
                                    String nota = getNoteForFret(string, fret);
                                    tv.setText(nota);
                                    tv.setGravity(Gravity.CENTER);
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (gridY / 2.75f));
                                    tv.setTextColor(squareSelected[i] ? 0xFFFFFFFF : 0xD9ffffff);
                                    tv.setTypeface(ResourcesCompat.getFont(
                                            GuitarSoloHDActivity.this,
                                            brirora.lib.social.R.font.montserrat_bold
                                    ));

                                    FrameLayout.LayoutParams tvParams =
                                            new FrameLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT
                                            );

                                    tv.setLayoutParams(tvParams);

                                    fl.addView(tv);

                                    overlayLayout.addView(fl);
                                }
                                fretboardContainer.requestLayout();
                                // Markers are always rebuilt but stay visible only in view mode 1.
                                if (viewMode != 1) overlayLayout.setVisibility(View.GONE);

                            }
                        });
                    }
                });
    }

    void guardaPistaSilenciada(int pista, boolean silenciada) {
        // With no song loaded nothing is stored, matching pistaSilenciada's default.
        if (songData == null) {
            return;
        }
        getSharedPreferences("Preferencias", 0).edit()
                .putBoolean("mutePista_" + songData.optString("fuente", defaultSource) + "_" + pista, silenciada)
                .apply();
    }

    void lanzaActualizacionProgreso() {
        // Runs the first update synchronously on the caller's thread; later updates come through
        // the handler.
        pendingTask.run();
    }
}
