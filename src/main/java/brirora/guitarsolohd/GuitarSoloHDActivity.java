package brirora.guitarsolohd;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.novedades.Novedades;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import brirora.lib.splash.MyAnimationController;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;
import utilidades.MyHSV;

public class GuitarSoloHDActivity extends ActividadConRotacion  implements View.OnClickListener
{
    /** Toque activo sobre el mástil: posición de partida y cuerda que se dobla. */
    private static class BendTouch {
        int fret;
        /**
         * Holds the Y coordinate where the touch started. applyBend measures dy from it.
         */
        float bend;
        int string;
        boolean bending;

        boolean activa = true, legato = true;

        BendTouch(int fret, float bend, int string, boolean bending) {
            this.fret = fret;
            this.bend = bend;
            this.string = string;
            this.bending = bending;
        }
    }

    /**
     * These values are 100 s and 45 s, in milliseconds.
     */
    static long adTimeMs = 1000 * 100;
    static long adTimeFinalMs = 1000 * 45;
    static long lastAdTime;
    static int packElegido = 2;
    /** Trastes por cuerda. */
    static int fretsPerString = 25;
    static int fadeCount;
    /** Clave de las novedades de esta app. */
    public static final String ID_NOVEDADES = "novedades_tablaturas";
    /**
     * Computed once at class initialisation: 25 × 6 = 150. Changing fretsPerString later does not
     * resize the arrays built from it.
     */
    static int TECLAS_TOTALES = fretsPerString*6; //Calcula las casillas totales;
    static final float[] VELOCIDADES = {0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private static final int[] scaleNameIds = {
            brirora.guitar.solo.hd.R.string.escala_mayor,        // 0
            brirora.guitar.solo.hd.R.string.escala_menor,        // 1
            brirora.guitar.solo.hd.R.string.escala_pentat,       // 2
            brirora.guitar.solo.hd.R.string.escala_men_arm,      // 3
            brirora.guitar.solo.hd.R.string.escala_men_mel,      // 4
            brirora.guitar.solo.hd.R.string.escala_blues_hex,    // 5
            brirora.guitar.solo.hd.R.string.escala_blues_hept,   // 6
            brirora.guitar.solo.hd.R.string.escala_dorica,       // 7
            brirora.guitar.solo.hd.R.string.escala_frigia,       // 8
            brirora.guitar.solo.hd.R.string.escala_lidia,        // 9
            brirora.guitar.solo.hd.R.string.escala_mixolidia,    // 10
            brirora.guitar.solo.hd.R.string.escala_locria,       // 11
            brirora.guitar.solo.hd.R.string.escala_pentat_mayor, // 12
            brirora.guitar.solo.hd.R.string.escala_frigia_dom    // 13
    };
    private static final int[] noteNameIds = {
            brirora.guitar.solo.hd.R.string.notaMi,      // 0
            brirora.guitar.solo.hd.R.string.notaFa,       // 1
            brirora.guitar.solo.hd.R.string.notaSostFa,  // 2
            brirora.guitar.solo.hd.R.string.notaSol,      // 3
            brirora.guitar.solo.hd.R.string.notaSostSol, // 4
            brirora.guitar.solo.hd.R.string.notaLa,       // 5
            brirora.guitar.solo.hd.R.string.notaSostLa,  // 6
            brirora.guitar.solo.hd.R.string.notaSi,       // 7
            brirora.guitar.solo.hd.R.string.notaDo,       // 8
            brirora.guitar.solo.hd.R.string.notaSostDo,  // 9
            brirora.guitar.solo.hd.R.string.notaRe,       // 10
            brirora.guitar.solo.hd.R.string.notaSostRe   // 11
    };

    final int baseWidth = 399,  baseHeight = 412;
    int altoTecla; float anchoTecla;
    int anchoMastil, altoMastil;
    int contador=1;

    final int cuerdasTotales=300;
    long adTimestamp = 0;

    FrameLayout contentFrame;

    RelativeLayout overlayLayout, opcionesLayout;
    TextView bottomLabel;
    int viewMode = 2;
    VistaTab tabView;
    TextView duracionMp3;
    private FirebaseAnalytics analytics;
    TextView porcentajeLabel;
    MyApplication app;
    FrameLayout botonera;
    Button actionButton,actionButton2;
    int notaBase = 5;
    int escala = 0;

    boolean autoScroll = false;
    Boolean grabando = Boolean.FALSE, reproduciendo = Boolean.FALSE;
    SeekBar songSeekBar;
    boolean bitmapDirty = true;
    boolean hasNotes = false;
    boolean grabando2 = false;
    String defaultSource = null;
    JSONObject songData = null;
    boolean dirty = false;
    // ── Bucle A–B ──────────────────────────
    double loopStart = -1, finBucle = -1;
    Cuadrado[] squares = new Cuadrado[TECLAS_TOTALES];
    /**
     * 150 / 25 = 6 entries, one per string.
     */
    Cuadrado[] barSquares = new Cuadrado[TECLAS_TOTALES / fretsPerString];
    boolean[]      scaleNotes = new boolean[TECLAS_TOTALES];
    boolean[]      squareSelected = new boolean[TECLAS_TOTALES];
    /**
     * This array has 12 entries, twice stringCount.
     */
    int[]          stringStates = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    int chordCount = 10;
    ToggleButton[] botonesAcorde=new ToggleButton[chordCount];
    int acordeSeleccionado = 5;
    /**
     * Copies the initial value 5; later changes to acordeSeleccionado do not update it.
     */
    int acordeBase = acordeSeleccionado;
    int[] fretPositions = new int[] { 28, 7, 13, 6, 35, 0, 21, 15, 30, 12};
    ClaseMidi midi;
    private Handler manejador=new Handler();
    int contadorInterno=0;
    int fretsShown = 5;
    int chordIndex = 0;
    int defaultPos5 = 2;
    int[] stringOffsets = new int[] { 0, 2, -1, -1, -1}, frets = new int[] { 0, 2, -1, -1, -1};
    JSONParametros parametrosJson;
    int  contadorCuerdas;
    int porcentaje = 100, porcentajeFinal = 100;
    int adHomeFlag = 0;
    int adFinalFlag = 0;
    String cadenaEstado;
    MyAnimationController animacionSplash;
    MarcasBarra barMarkers;
    int transpose = 2,  afinacion = 0;
    long tiempoInicio, lastTouchTime = 0;
    int horasCaducidad = 1;
    private Gson gson = new Gson();
    String nombreCancion = "cross.png";
    String crossImageUrl;
    boolean flagGuardado = false;
    Boolean bucleActivo = Boolean.FALSE, lastCapoState = Boolean.FALSE;
    long lastRefreshMillis = 0;
    long chordDelay = 3500;
    // ── Dimensiones del mástil ────────────────────────────────────
    int stringCount = 6;
    int fretboardHeight = 0;
    MyHSV hsv;
    /**
     * Sized at construction from stringCount (6).
     */
    View[] stringViews=new View[stringCount];
    int fretCount = 12;
    boolean isDrawingDone = false;
    EstadoMastil estadoMastil = new EstadoMastil();
    boolean arrastrando = false;
    double duracionMs = 0;
    long duracionTicks = 0;
    float velocidadReproduccion = 1.0f;
    int lastTouchedFret = 0;
    Handler handler = new Handler();
    private Handler mainHandler = new Handler();
    Boolean premium = Boolean.FALSE;
    int contadorArchivos=0;
    boolean leftHanded = false;
    ImageView backgroundImage, fretboardImage, bannerImage, logoImage;
    FrameLayout bannerContainer;
    int bgScaleMode = 0;
    LinearLayout bottomLayout;

    final float bendSensitivity = 0.04f;

    boolean acordeVisible = true; long autoHideDelay = 3000;

    private int contadorPulsos=-1;

    private final EfectosBassFx bassEffects = new EfectosBassFx();
    private final EfectosBassFx efectosAcompanamiento = new EfectosBassFx();
    TextView dropDLabel, accentLabel;
    boolean bannerShown = false;

    TextView botonUpDown, chordsLabel;
    LinearLayout leftChordColumn, chordPanel;
    LinearLayout chipsLayout;
    DrawerLayout drawerLayout;
    int botoneraHeight;

    RasgueoBotones rasgueoBotones;
    TextView infoLabel, notaLabel, escalaLabel;
    int[] acordeNotas;
    String[] nombresAcordes;
    private Runnable tareaPendiente;
    NavegadorMastil navegadorMastil;
    MastilOverlayView mastilOverlay;
    int modoOverlay;
    Metronome metronome;
    int screenWidth;
    int screenHeight;
    double densidad;
    ControladorBanner bannerController;
    NotificacionHelper notificacionHelper;
    ToggleButton botonGrabar, botonLecciones;
    Button botonFx, botonGuitarra, botonEfectos;
    int bannerHeight;
    private Bitmap fondoBitmap;
    private Drawable fondoDrawable;
    private Bitmap mastilBitmap;
    private Drawable mastilDrawable;
    VistaCuerdas vistaCuerdas;
    VistaMarcadores vistaMarcadores;
    ToggleButton botonMetronomo, botonBucle;
    private boolean fondoCargado = false;
    private boolean mastilCargado = false;
    private final SparseArray toquesActivos = new SparseArray<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    volatile int generacionCarga = 0;

    /** Mientras se reproduce, marca en el mástil las notas del compás que viene. */
    private final Runnable marcaProximasRunnable = new Runnable() {
        @Override
        public void run() {
            // The task re-posts itself every 120 ms only while playback is on and tabView and midi
            // exist. Once any of these fails, the chain ends and must be posted again to resume.
            if (GuitarSoloHDActivity.this.reproduciendo) {
                GuitarSoloHDActivity activity = GuitarSoloHDActivity.this;
                if (activity.tabView != null) {
                    ClaseMidi m = activity.midi;
                    if (m != null) {
                        long tick = m.dameTickActual();
                        // The look-ahead spans the bar containing the current tick, with a minimum
                        // of 480 ticks. It starts at tick + 1, so notes at the current tick are
                        // not marked as upcoming.
                        long ventana = Math.max(480L,
                                activity.tabView.finDeCompas(tick) - activity.tabView.compasDe(tick));
                        if (activity.tabView.marcaProximas(1L + tick, tick + ventana,
                                activity.estadoMastil.proximaPlay, GuitarSoloHDActivity.fretsPerString)) {
                            // The fretboard is redrawn only when marcaProximas reports that the
                            // marks changed.
                            activity.refrescaMastil();
                        }
                        activity.uiHandler.postDelayed(this, 120L);
                    }
                }
            }
        }
    };

    final boolean muestraNovedadesSiProcede() {
        boolean mostrado = construyeNovedades().muestraSiProcede(new Novedades.Presentador() {
            @Override
            public boolean muestra(View view) {
                return DialogoGlass.muestraCartelNovedades(GuitarSoloHDActivity.this, view) != null;
            }
        });
        // The own-promo mark is set only when the presenter actually created the glass dialog.
        if (mostrado) {
            GestorAnuncios.get().reloj().marcaPromoPropia();
        }
        return mostrado;
    }

    final void muestraTutorialGuitarraExterna() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150L);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "guitarra_externa");
        sequence.setConfig(config);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(actionButton).setShapePadding(5)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(brirora.guitar.solo.hd.R.string.showcase_seleccion_modo))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botonLecciones).setShapePadding(5)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_title))
                .setContentText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_content))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botonGuitarra).setShapePadding(5)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(brirora.guitar.solo.hd.R.string.showcase_select_guitar))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botonEfectos).setShapePadding(5)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(brirora.guitar.solo.hd.R.string.showcase_effects))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        // As the final step, this item has no skip text and uses OK as its dismiss text; items are
        // shown in the order they are added.
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botonFx).setShapePadding(5)
                .setDismissText(getResources().getString(brirora.guitar.solo.hd.R.string.ok))
                .setTitleText(getResources().getString(brirora.guitar.solo.hd.R.string.pantalla_ini_titulo_fx))
                .setContentText(getResources().getString(brirora.guitar.solo.hd.R.string.connect_guitar))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.start();
    }

    /** Diálogo con el nivel de zoom del mástil (50 %–100 %, pasos de 5 %). */
    private void muestraDialogoZoom() {
        // No dialog is built while the activity is closing.
        if (estaCerrando()) {
            return;
        }
        View view = View.inflate(this, brirora.guitar.solo.hd.R.layout.dialogo_seekbar, null);
        SeekBar bar = (SeekBar) view.findViewById(brirora.guitar.solo.hd.R.id.seekbar);
        TextView zoomLabel = (TextView) view.findViewById(brirora.guitar.solo.hd.R.id.valorZoom);
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        float zoom = prefs.getFloat("nivelZoom", 0.95f);
        bar.setMax(10);
        bar.setKeyProgressIncrement(1);
        // Progress 0..10 maps to a zoom of 0.5..1.0 in 0.05 steps. The default of 0.95 gives
        // progress 9, and stored values out of range are clamped.
        bar.setProgress(Math.max(0, Math.min(10, Math.round((zoom - 0.5f) * 20f))));
        zoomLabel.setText(Math.round(zoom * 100f) + "%");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int ultimoProgreso = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Repeated progress values are skipped, so each step writes the preference and
                // recalculates dimensions only once.
                if (progress == ultimoProgreso) {
                    return;
                }
                ultimoProgreso = progress;
                float nuevoZoom = progress / 10f * 0.5f + 0.5f;
                zoomLabel.setText(Math.round(100f * nuevoZoom) + "%");
                // Every step is saved immediately, so the last value is kept however the dialog is
                // closed.
                prefs.edit().putFloat("nivelZoom", nuevoZoom).apply();
                GuitarSoloHDActivity.this.recalculaDimensiones(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(brirora.guitar.solo.hd.R.string.ok), null);
        Dialog dialog = DialogoGlass.muestraDialogoGlass(builder);
        if (dialog != null && dialog.getWindow() != null) {
            // The dialog sits at the bottom without dimming, so the fretboard stays visible while
            // zooming.
            dialog.getWindow().setGravity(80); // Gravity.BOTTOM
            dialog.getWindow().setDimAmount(0f);
        }
    }

    private Novedades construyeNovedades() {
        // This literal key must stay equal to ID_NOVEDADES.
        return Novedades.con(this, "novedades_tablaturas").titulo(brirora.guitar.solo.hd.R.string.whats_new_title)
                .fila(brirora.guitar.solo.hd.R.drawable.ic_novedad_importar,
                        brirora.guitar.solo.hd.R.string.wn_tabs_titulo, brirora.guitar.solo.hd.R.string.wn_tabs_texto)
                .fila(brirora.guitar.solo.hd.R.drawable.ic_novedad_barra,
                        brirora.guitar.solo.hd.R.string.wn_barra_titulo, brirora.guitar.solo.hd.R.string.wn_barra_texto)
                .fila(brirora.guitar.solo.hd.R.drawable.ic_novedad_tocar_tab,
                        brirora.guitar.solo.hd.R.string.wn_tabtoca_titulo, brirora.guitar.solo.hd.R.string.wn_tabtoca_texto);
    }

    private void toggleMetronome() {
        // When the metronome is stopped, this opens its dialog instead of starting it directly.
        // Stopping also unchecks the button.
        if (!metronome.isPlayingMetronome()) {
            metronome.muestraDialogoMetronomo(this, botonMetronomo);
        } else {
            metronome.setEstaPlayingMetronome(false);
            botonMetronomo.setChecked(false);
        }
    }

    private void updateJackShortcut() {
        if (actionButton2 == null) return;
        boolean show = getSharedPreferences("Preferencias", MODE_PRIVATE)
                .getBoolean("atajo_jack", false);
        actionButton2.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void addShowcaseItem(MaterialShowcaseSequence seq, int titleRes, int contentRes, View... targets) {
        seq.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTargets(targets)
                .setShapePadding(4)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(titleRes))
                .setContentText(getResources().getString(contentRes))
                .withRectangleShape()
                .build());
    }

    /**
     * A dead zone of 15% of the fret height around the starting Y resets pitch to the centre value
     * 64 and the drawn bend to 0, so small finger jitter never bends the string.
     */
    private void applyBend(BendTouch bendTouch1,float f,float currentY) {

        float dy  = currentY - bendTouch1.bend;
        float ht  = fretHeight();
        float ventana = ht * 0.15f, maxSub = ht * 0.75f, factor = 0.45f;

        if (Math.abs(dy) <= ventana) {
            midi.cambiaPitch(0, 64, bendTouch1.string);
            estadoMastil.ponBend(bendTouch1.string, 0f, f);
            refrescaMastil();
            return;
        }
        float efectivo = dy > 0f ? dy - ventana : dy + ventana;
        // Subtracting the dead zone makes the bend start from zero at its edge instead of jumping.
        // With ht = 100: ventana 15, maxSub 75; dy = 50 gives efectivo 35, bend 15.75 and a pitch
        // value of 64 + 13 = 77.
        float bend = efectivo * factor;
        // String 0 may only move 25% of a fret height in the positive direction and the last
        // string only 15% in the negative one; all other moves are capped at 75%. Because of this
        // cap, |bend| never exceeds maxSub, so the pitch value stays within 64..127.
        float limA = (bendTouch1.string == 0)               ? ht * 0.25f : maxSub;
        float limB = (bendTouch1.string == stringCount - 1) ? -ht * 0.15f : -maxSub;
        bend = Math.max(limB, Math.min(limA, bend));
        // Centro MIDI 64 = sin cambio; el desplazamiento se escala hasta 63 unidades por encima.
        int center = 64 + (int)((Math.abs(bend) / maxSub) * 63f);
        // Both directions raise the pitch because the absolute value is used; the sign only
        // reaches the drawing through ponBend.
        midi.cambiaPitch(0, center, bendTouch1.string);
        estadoMastil.ponBend(bendTouch1.string, bend, f);
        refrescaMastil();
    }

    private void refreshLegato() {
        // The loop button is hidden in view mode 2.
        if (botonBucle != null) botonBucle.setVisibility(viewMode == 2 ? View.GONE : View.VISIBLE);
        // The current midi instance is captured, so the queued task uses it even if the field is
        // reassigned later.
        final ClaseMidi m = this.midi;
        if (m != null && app != null)
            app.ejecutaTask(new Runnable() { @Override public void run() { m.ponLegatoCuerdas(); } });
    }

    /**
     * Copia la franja [x0, x1] del bitmap en dstLeft con ancho dstWidth, difuminando
     * a transparente los bordes pedidos mediante una máscara de gradiente DST_IN.
     */
    private static void drawFadedBitmap(Canvas canvas, Bitmap b, float x0, float x1, float dstLeft,
                                        float dstWidth, int h, boolean fadeLeft, boolean fadeRight) {
        // The width is at least 1 px because a zero-width bitmap cannot be created; h must be
        // positive for the same reason.
        int w = Math.max(1, Math.round(dstWidth));
        Bitmap wa = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas wc = new Canvas(wa);
        Paint dp = new Paint(Paint.FILTER_BITMAP_FLAG);
        wc.drawBitmap(b, new Rect(Math.round(x0), 0, Math.round(x1), b.getHeight()),
                new RectF(0f, 0f, w, h), dp);
        Paint msk = new Paint();
        // On a faded edge, the mask alpha ramps from 0 to opaque over the outer 22% of the width;
        // edges that are not faded stay opaque. DST_IN then multiplies the copied pixels' alpha by
        // the mask.
        msk.setShader(new LinearGradient(0f, 0f, w, 0f,
                new int[] { fadeLeft ? 0x00000000 : 0xff000000, 0xff000000,
                        0xff000000, fadeRight ? 0x00000000 : 0xff000000 },
                new float[] { 0f, .22f, .78f, 1f }, Shader.TileMode.CLAMP));
        msk.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        wc.drawRect(0f, 0f, w, h, msk);
        canvas.drawBitmap(wa, dstLeft, 0f, null);
        // A temporary bitmap is allocated on every call and freed once it has been drawn onto the
        // canvas.
        wa.recycle();
    }

    /** Límites verticales (fracción del alto) de la parte opaca de la imagen del mástil; se cachean por drawable. */
    private float[] measureImageBounds() {
        // The cache is keyed by the drawable's identity hash. With no drawable, h is 0 and the
        // cached result is never used.
        Drawable d = fretboardImage != null ? fretboardImage.getDrawable() : null;
        int h = d == null ? 0 : System.identityHashCode(d);
        if (h != 0 && h == cachedImageHash) return cachedBounds;

        float vTop = 0.03521127f, vBottom = 0.9577465f; // fallback si no se calcula
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            int x = bmp.getWidth() / 2, hh = bmp.getHeight();
            int first = -1, last = -1;
            // Only the centre column is scanned; a pixel counts as opaque when its alpha is above
            // 128.
            for (int y = 0; y < hh; y++) {
                if (Color.alpha(bmp.getPixel(x, y)) > 128) { if (first < 0) first = y; last = y; }
            }
            // The opaque run must cover more than half the height, otherwise the fallback
            // fractions are kept. Example: hh = 200, first = 5, last = 190 gives vTop 0.03 and
            // vBottom 0.95.
            if (first >= 0 && (last - first) > hh / 2) {
                vTop    = (first + 1f) / hh;
                vBottom = last / (float) hh;
            }
        }
        cachedBounds = new float[] { vTop, vBottom };
        cachedImageHash = h;
        return cachedBounds;
    }

    private float[] cachedBounds;
    private int cachedImageHash;

    private void syncMetronomeToggle() {
        if (botonMetronomo == null || metronome == null) return;
        botonMetronomo.setChecked(metronome.isPlayingMetronome());
    }
}
