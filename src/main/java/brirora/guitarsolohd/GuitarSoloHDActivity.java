/*
 * Drives the main guitar screen: it builds the neck views, turns multi-touch input into notes,
 * slides and bends on a BASS MIDI stream, and plays, loops and records songs. Touches go from
 * procesaPulsacionGuitarra through the BendTouch map into the EstadoMastil shared with the drawing
 * views. The inner ClaseMidi sends each note to the live stream and, while recording, also to one
 * MIDI track per string. Heavy audio work runs through app.ejecutaTask and view changes through
 * runOnUiThread. Layout happens in stages: initGraphics adds the views, positionInstruments sizes
 * them from screen height and zoom, and calculaAreasTeclas maps every fret to a hit rectangle; ad
 * timing, purchases, notifications and the other screens report back through onActivityResult.
 */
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

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BlurMaskFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.bannervip.MuestraCartelVip;
import brirora.lib.iap.GestorCompras;
import brirora.lib.iap.OfertaCompra;
import brirora.lib.iap.callbacks.OnResultadoCompra;
import brirora.lib.notificaciones.NotificacionEvento;
import brirora.lib.sliderinstrumento.ParametrosInstrumentos;
import brirora.lib.sliderinstrumento.SelectorInstrumento;
import brirora.lib.splash.AnimationHelper;
import com.android.billingclient.api.BillingClient;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.Text;
import com.batalmid.mid.event.meta.TimeSignature;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import utilidades.ConstantesYBancos;
import utilidades.ControlVoto;

import utilidades.ActividadConRotacion;
import utilidades.MyHSV;

/**
 * Fields are read and written on the UI thread except where a worker task from app.ejecutaTask
 * sets them. midi is created only inside the onCreate worker task, which is why many methods
 * return early while it is null. onPause destroys the engine's BASS state and onResume starts it
 * again, so audio setup is repeated on every resume rather than done once.
 */
public class GuitarSoloHDActivity extends ActividadConRotacion  implements View.OnClickListener
{
    /** Toque activo sobre el mástil: posición de partida y cuerda que se dobla. */
    private static class BendTouch {
        /**
         * Key index of the pressed cell, string * fretsPerString + fret, or -1 when the finger is
         * on no fret; fretOf turns it back into a fret within the string.
         */
        int fret;
        /**
         * Vertical anchor of the bend. Float.NaN tells the next ACTION_MOVE to re-anchor at the
         * finger's current y, which releaseTouch sets when another touch takes over the string.
         */
        float startY;
        /**
         * String index 0 to 5, or -1 for a chord-mode touch that landed outside every string row.
         */
        int string;
        /**
         * Taken from inPlayZone at touch-down. Only such touches are locked to their own string in
         * dameTeclaEventoResuelta, bend on vertical movement and play at velocity 127 instead of
         * 126.
         */
        boolean bending;

        /**
         * activa means this touch owns the bend of its string; legato means its note is sounding,
         * so releaseTouch and the move logic must stop it with paraNota. A lower fret pressed
         * behind a held one in legato mode starts with both false.
         */
        boolean activa = true, legato = true;

        /**
         * The second argument is stored as startY, the vertical anchor for later bends.
         */
        BendTouch(int fret, float bend, int string, boolean bending) {
            this.fret = fret;
            this.startY = bend;
            this.string = string;
            this.bending = bending;
        }
    }

    /**
     * Minimum wait between ads in ms, 100 s at start; processAdResponse and onResume replace it
     * with the server value or the stored one, whose default there is 60 s.
     */
    static long adTimeMs = 1000 * 100;
    /**
     * Wait before the final ad in ms; reloaded from t_sin_anuncios_final, default 45 s.
     */
    static long adTimeFinalMs = 1000 * 45;
    /**
     * Sound pack number; applyDesign and onResume re-read it from the pack_elegido preference
     * before using it.
     */
    static int packElegido = 2;
    /** Trastes por cuerda. */
    static int fretsPerString = 25;
    /**
     * Launch count read in onCreate before the stored value is incremented, so 0 means the very
     * first launch.
     */
    static int numeroEjecuciones;
    /** Clave de las novedades de esta app. */
    public static final String ID_NOVEDADES = "novedades_tablaturas";
    /**
     * Evaluated once when the class loads: 25 * 6 = 150 cells. The square and scale arrays below
     * are sized from it, so it must stay equal to fretsPerString times six.
     */
    static int TECLAS_TOTALES = fretsPerString*6; //Calcula las casillas totales;
    /**
     * Speeds offered by the speed chip menu, in display order; buildChipMenu makes one chip per
     * entry.
     */
    static final float[] VELOCIDADES = {0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * Scale names indexed by escala; updateTitleText clamps the index to 0..13 before reading.
     */
    static final int[] scaleNameIds = {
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
    /**
     * Note names indexed by notaBase and acordeBase, starting at Mi. The relative minor of a root
     * is 9 steps further round this 12-entry cycle.
     */
    static final int[] noteNameIds = {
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
    int viewMode = MODO_ACORDE;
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
    boolean bitmapDirty = true;
    boolean hasNotes = false;
    boolean tabMaximizada = false;
    String defaultSource = null;
    JSONObject songData = null;
    boolean reproduccionPausada = false;
    // ── Bucle A–B ──────────────────────────
    double loopStart = -1;
    /**
     * Hit rectangle of every key, filled by calculaAreasTeclas once the string views have a
     * layout. Until then squares[0] is null and procesaPulsacionGuitarra refuses touches in solo
     * and scale mode.
     */
    Cuadrado[] squares = new Cuadrado[TECLAS_TOTALES];
    /**
     * One full-width rectangle per string (150 / 25 = 6), used for hit tests and string centres in
     * chord mode.
     */
    Cuadrado[] barSquares = new Cuadrado[TECLAS_TOTALES / fretsPerString];
    /**
     * Replaced by ClaseUtilidad.dameArrayEscalas and dameArrayTonicas in positionInstruments;
     * scaleNotes marks scale notes and squareSelected the tonics, both per key index.
     */
    boolean[]      scaleNotes = new boolean[TECLAS_TOTALES];
    boolean[]      squareSelected = new boolean[TECLAS_TOTALES];
    /**
     * Reset to -1 by ponUltimosInstrumentosMenos1 together with the touch map.
     */
    int[]          stringStates = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    int chordCount = 10;
    /**
     * Ten chord toggles created in initChordPanel and sized in positionInstruments.
     */
    ToggleButton[] botonesAcorde=new ToggleButton[chordCount];
    /**
     * Index of the checked chord button; chordFingering is recomputed from it whenever it changes.
     */
    int acordeSeleccionado = 5;
    int acordeBase = acordeSeleccionado;
    /**
     * Per-button offsets into the 36-entry chord name table; cargaBotonesAcorde and
     * obtieneTrastesAcorde both add acordeBase * 3 and wrap at 36, so labels and shapes agree.
     */
    int[] fretPositions = new int[] { 28, 7, 13, 6, 35, 0, 21, 15, 30, 12};
    ClaseMidi midi;
    private Handler manejador=new Handler();
    int contadorInterno=0;
    int fretsShown = 5;
    int chordIndex = 0;
    int defaultPos5 = 2;
    /**
     * Ad network codes per slot: stringOffsets takes pos0..pos4 and frets pos5..pos9, written by
     * processAdResponse and reloaded in onResume.
     */
    int[] stringOffsets = new int[] { 0, 2, -1, -1, -1}, frets = new int[] { 0, 2, -1, -1, -1};
    JSONParametros parametrosJson;
    int porcentaje = 100, porcentajeFinal = 100;
    int adHomeFlag = 0;
    int adFinalFlag = 0;
    String cadenaEstado;
    MyAnimationController animacionSplash;
    MarcasBarra barMarkers;
    int transpose = 2,  afinacion = 0;
    long tiempoInicio, ultimaDescargaServidor = 0;
    int horasCaducidad = 1;
    private Gson gson = new Gson();
    String nombreCancion = "cross.png";
    String crossImageUrl;
    boolean flagGuardado = false;
    Boolean bucleActivo = Boolean.FALSE, limpiarCambioDiseno = Boolean.FALSE;
    long lastRefreshMillis = 0;
    long chordDelay = 3500;
    // ── Dimensiones del mástil ────────────────────────────────────
    int stringCount = 6;
    int fretboardHeight = 0;
    View[] stringViews=new View[stringCount];
    int fretCount = 12;
    boolean modoSlide = false;
    /**
     * Shared neck state (pressed frets, playback lights, upcoming notes, bends) read by the
     * strings, markers and navigator views; refrescaMastil redraws them after every change.
     */
    EstadoMastil estadoMastil = new EstadoMastil();
    boolean arrastrando = false;
    /**
     * Song length in ms and in ticks; the progress task, the seek bar and tab jumps convert
     * between them.
     */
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

    private int claveFondoCache=-1;

    private final EfectosBassFx bassEffects = new EfectosBassFx();
    private final EfectosBassFx efectosAcompanamiento = new EfectosBassFx();
    TextView dropDLabel, accentLabel;
    boolean bannerShown = false;

    TextView botonUpDown, chordsLabel;
    LinearLayout leftChordColumn, chordPanel;
    LinearLayout chipsLayout;
    DrawerLayout drawerLayout;
    int botoneraHeight;
    TextView infoLabel, notaLabel, escalaLabel;
    int[] acordeNotas;
    String[] nombresAcordes;
    MastilOverlayView mastilOverlay;
    int modoOverlay;
    Metronome metronome;
    int screenWidth;
    int screenHeight;
    double densidad;
    ControladorBanner bannerController;
    ToggleButton botonGrabar;
    Button botonEfectos;
    int bannerHeight;
    private Bitmap fondoBitmap;
    private Bitmap mastilBitmap;
    private Drawable mastilDrawable;
    ToggleButton botonMetronomo, botonBucle;
    private boolean fondoCargado = false;
    private boolean mastilCargado = false;
    /**
     * Handler on the main looper that drives marcaProximasRunnable.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    volatile int generacionCarga = 0;

    /** Mientras se reproduce, marca en el mástil las notas del compás que viene. */
    private final Runnable marcaProximasRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop stops rescheduling itself as soon as playback ends or the tab view or
            // engine is missing; programaRefresco starts it again.
            if (GuitarSoloHDActivity.this.reproduciendo) {
                GuitarSoloHDActivity activity = GuitarSoloHDActivity.this;
                if (activity.tabView != null) {
                    ClaseMidi m = activity.midi;
                    if (m != null) {
                        // The window is one bar, from compasDe to finDeCompas of the current tick,
                        // but never under 480 ticks. For a bar from 1920 to 3840 and tick 2500,
                        // the window is 1920 and ticks 2501 to 4420 are marked.
                        long tick = m.dameTickActual();
                        long ventana = Math.max(480L,
                                activity.tabView.finDeCompas(tick) - activity.tabView.compasDe(tick));
                        // The neck is redrawn only when marcaProximas reports that proximaPlay
                        // changed.
                        if (activity.tabView.marcaProximas(1L + tick, tick + ventana,
                                activity.estadoMastil.proximaPlay, GuitarSoloHDActivity.fretsPerString)) {
                            activity.refrescaMastil();
                        }
                        // Runs again every 120 ms while playback continues.
                        activity.uiHandler.postDelayed(this, 120L);
                    }
                }
            }
        }
    };
    TextView textoEstado;
    NavegadorMastil fretboardNavigator;
    BlurGlowView colorSampler;
    int hashFondoMuestreado;
    int indiceGuardado;
    NotificacionHelper notificationHelper;
    int nivelActual;
    private Bitmap cachedBitmap;
    private Drawable backgroundDrawable;
    private Bitmap scaledBitmap;
    private Drawable fadeDrawable;
    int posicionActual;
    int indiceVista;
    int desplazamiento;
    private boolean pendiente;
	TextView botonVelocidadReproduccion;
	ImageView imagenExtra;
	double endPosition;
	TextView botonBucleA;
	TextView botonBucleB;
	int pistaSeleccionada;
	int indiceCompas;
	int numeroPistas;
	int contadorNotas;
	int contadorToques;
	String rutaCancion;
	RasgueoBotones botonesRasgueo;
	private Runnable pendingTask;
	ImageView botonPistas;
	SeekBar barraDeslizante;
	boolean efectosActivos;
	private Bitmap fretboardBitmap;
	VistaMarcadores markersView;
	TextView tituloTexto;
	int[] chordFingering;
	int fretboardWidth;
	private boolean fretboardReady;

    /**
     * Active touches keyed by pointer id; each value is a BendTouch. Cleared by
     * ponUltimosInstrumentosMenos1.
     */
    private final SparseArray pointerMap = new SparseArray();
    TextView auxLabel;
    MyHSV scrollMastil;
    RelativeLayout fretboardContainer;
    double factor;
    VistaCuerdas stringsView;
    ToggleButton primerToggle;
    ToggleButton segundoToggle;
    boolean tabActivada;
    int[] tablaValores;
    int cantidad;
    int[] tablaSecundaria;
    int estado;
    int nivel;
    int posicion;
    int margen;
    String texto;
    long marcaTiempo;
    double ratio;
    int seleccion;
    volatile int contadorSalto;
	ToggleButton botonConmutador;
	String[] chordNames;
	Button botonOpciones;

	//CONTROL DE ACORDES
	TextView textoTitulo;
	double tiempoTotal;
	long ultimoTiempo;

	int TECLA_ENCENDIDA;
	int ultimaTecla;
    TextView titleLabel;
    int alturaBarraSuperior;
    int contadorActualizaciones;
    private static final int RETORNO_AJUSTES = 2318;

	private static final String CLAVE_ORIENTACION_CAMBIADA = "orientacion_cambiada";

    private static final int CODIGO_RESULTADO_GRABAR = 399;
	private final static int CODIGO_SELECCION_MODO=412;

	private static final int CODIGO_CANCION = 11;

	private static final int CODIGO_EFECTOS = 12;

	static final int CODIGO_RESULTADO_SELECCIONADOR_PACK = 113;
	private static final int CODIGO_SELECCIONADOR_INSTRUMENTOS = 358;

	private static final int CODIGO_COMPRA = 359;

	// Modes returned by the mode selector
	private static final int MODO_ESCALA = 1;
	private static final int MODO_ACORDE = 2;

	private static final String CLAVE_PACK = "pack_elegido";
    private static final String CLAVE_ZURDO = "cambiado_zurdo";
    private static final String CLAVE_GRABACION = "cambiado_grabacion";
    TextView tuningText;
    ToggleButton botonAlternar;
    Button botonCambiarGuitarra;
	int bajosSonar;
    String cadenaTemporal;
	boolean cambiadoModoCancion;

	TextView keyLabel;

	TextView botonAyudaBarra;

	double pulgadasPantalla;
    CustomView customView;
    static long adTimeInitialMs = 0;

    int contadorCuadrados;
  TextView infoText;
  String extraText;
  int anchoPantalla;
  int altoPantalla;
  private Bitmap bitmap;
  FrameLayout panelFrame;
  private boolean botonesReintentados;
  private boolean pesoBotoneraCambiado;
  boolean opcionActiva;
  ImageView imagenSecundaria;
  TextView etiquetaInfo;
  TextView etiquetaSesion;
  private float[] valoresGuardados;
  RelativeLayout layoutRaiz;
  int contadorActual;
  ToggleButton botonModo;
  Button botonMenu;
  ToggleButton botonEfecto;
  int indice;
  boolean activo;
  Boolean enPrimerPlano;
  boolean cargado;
  boolean pausado;
  boolean iniciado;
  String rutaFichero;
  long ultimoRegistro;
  long ultimaPulsacion;
	boolean cambiandoModo;

	TextView etiqueta;
	int indiceSeleccion;

    /**
     * Returns true when the news dialog was shown, and in that case records an own promo on the ad
     * clock; scheduleAdCheck stops its checks when this returns true.
     */
    final boolean muestraNovedadesSiProcede() {
        boolean mostrado = construyeNovedades().muestraSiProcede(new Novedades.Presentador() {
            @Override
            public boolean muestra(View view) {
                return DialogoGlass.muestraCartelNovedades(GuitarSoloHDActivity.this, view) != null;
            }
        });
        if (mostrado) {
            GestorAnuncios.get().reloj().marcaPromoPropia();
        }
        return mostrado;
    }

    /**
     * Five showcase steps in a fixed order, on the mode button, the play toggle, the guitar
     * chooser, the effects button and the jack shortcut. scheduleAdCheck calls this on the first
     * run, after writing tutorial_mostrado.
     */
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
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botonAlternar).setShapePadding(5)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_title))
                .setContentText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_content))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botonCambiarGuitarra).setShapePadding(5)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(brirora.guitar.solo.hd.R.string.showcase_select_guitar))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botonEfectos).setShapePadding(5)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                .setTitleText(getResources().getString(brirora.guitar.solo.hd.R.string.showcase_effects))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(actionButton2).setShapePadding(5)
                .setDismissText(getResources().getString(brirora.guitar.solo.hd.R.string.ok))
                .setTitleText(getResources().getString(brirora.guitar.solo.hd.R.string.pantalla_ini_titulo_fx))
                .setContentText(getResources().getString(brirora.guitar.solo.hd.R.string.connect_guitar))
                .setDismissOnTargetTouch(true).setDismissOnTouch(true).withRectangleShape().build());
        sequence.start();
    }

    /** Diálogo con el nivel de zoom del mástil (50 %–100 %, pasos de 5 %). */
    private void muestraDialogoZoom() {
        if (estaCerrando()) {
            return;
        }
        View view = View.inflate(this, brirora.guitar.solo.hd.R.layout.dialogo_seekbar, null);
        SeekBar bar = view.findViewById(brirora.guitar.solo.hd.R.id.seekbar);
        TextView zoomLabel = view.findViewById(brirora.guitar.solo.hd.R.id.valorZoom);
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        float zoom = prefs.getFloat("nivelZoom", 0.95f);
        bar.setMax(10);
        bar.setKeyProgressIncrement(1);
        // Progress 0..10 maps linearly to zoom 0.5..1.0 in 0.05 steps; the default 0.95 gives
        // round(0.45 * 20) = 9. Stored values outside the range are clamped for the bar.
        bar.setProgress(Math.max(0, Math.min(10, Math.round((zoom - 0.5f) * 20f))));
        zoomLabel.setText(Math.round(zoom * 100f) + "%");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int ultimoProgreso = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips repeated values so the preference write and the full re-layout run once
                // per step.
                if (progress == ultimoProgreso) {
                    return;
                }
                ultimoProgreso = progress;
                // Progress 9 gives 9 / 10 * 0.5 + 0.5 = 0.95, shown as 95%.
                float nuevoZoom = progress / 10f * 0.5f + 0.5f;
                zoomLabel.setText(Math.round(100f * nuevoZoom) + "%");
                prefs.edit().putFloat("nivelZoom", nuevoZoom).apply();
                // positionInstruments reads nivelZoom back from the preferences, so the value is
                // saved before this call.
                GuitarSoloHDActivity.this.positionInstruments(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(brirora.guitar.solo.hd.R.string.ok), null);
        // Bottom gravity and zero dim keep the neck visible while the zoom changes live.
        Dialog dialog = DialogoGlass.muestraDialogoGlass(builder);
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setDimAmount(0f);
        }
    }

    private Novedades construyeNovedades() {
        // The key string is the same as ID_NOVEDADES; three rows describe tab import, the playback
        // bar and playing along with tabs.
        return Novedades.con(this, "novedades_tablaturas").titulo(brirora.guitar.solo.hd.R.string.whats_new_title)
                .fila(brirora.guitar.solo.hd.R.drawable.ic_novedad_importar,
                        brirora.guitar.solo.hd.R.string.wn_tabs_titulo, brirora.guitar.solo.hd.R.string.wn_tabs_texto)
                .fila(brirora.guitar.solo.hd.R.drawable.ic_novedad_barra,
                        brirora.guitar.solo.hd.R.string.wn_barra_titulo, brirora.guitar.solo.hd.R.string.wn_barra_texto)
                .fila(brirora.guitar.solo.hd.R.drawable.ic_novedad_tocar_tab,
                        brirora.guitar.solo.hd.R.string.wn_tabtoca_titulo, brirora.guitar.solo.hd.R.string.wn_tabtoca_texto);
    }

    private void toggleMetronome() {
        // When the metronome is off, its dialog gets the toggle to update itself; when on, it is
        // stopped and the toggle unchecked here.
        if (!metronome.isPlayingMetronome()) {
            metronome.muestraDialogoMetronomo(this, botonMetronomo);
        } else {
            metronome.setEstaPlayingMetronome(false);
            botonMetronomo.setChecked(false);
        }
    }

    private void updateJackShortcut() {
        // The jack shortcut shows only while the atajo_jack preference is true; settings results
        // call this again.
        if (actionButton2 == null) return;
        boolean show = getSharedPreferences("Preferencias", MODE_PRIVATE)
                .getBoolean("atajo_jack", false);
        actionButton2.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void addShowcaseItem(MaterialShowcaseSequence seq, int titleRes, int contentRes, View... targets) {
        // Builds one rectangle-shaped step that can highlight several views at once, as the A and
        // B loop chips do.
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

    private void applyBend(BendTouch bendTouch1,float f,float currentY) {

        // dy is the finger's travel since the anchor; f is the x passed on to ponBend for drawing.
        float dy  = currentY - bendTouch1.startY;
        float ht  = fretHeight();
        // The dead zone is 15% of a string gap, the largest travel 75%, and travel beyond the dead
        // zone is scaled by 0.45.
        float ventana = ht * 0.15f, maxSub = ht * 0.75f, factor = 0.45f;

        // Inside the dead zone the pitch returns to centre and the drawn bend to zero.
        if (Math.abs(dy) <= ventana) {
            midi.cambiaPitch(0, 64, bendTouch1.string);
            estadoMastil.ponBend(bendTouch1.string, 0f, f);
            refrescaMastil();
            return;
        }
        // Subtracting the dead zone makes the bend start from zero at its edge. With a gap of 100
        // px and dy 65, effective travel is 50 and bend 22.5.
        float efectivo = dy > 0f ? dy - ventana : dy + ventana;
        float bend = efectivo * factor;
        // Edge strings are limited on their outer side: string 0 may move at most 25% of a gap one
        // way and the last string 15% the other way; inner strings get 75% both ways.
        float limA = (bendTouch1.string == 0)               ? ht * 0.25f : maxSub;
        float limB = (bendTouch1.string == stringCount - 1) ? -ht * 0.15f : -maxSub;
        bend = Math.max(limB, Math.min(limA, bend));
        // Centro MIDI 64 = sin cambio; el desplazamiento se escala hasta 63 unidades por encima.
        int center = 64 + (int)((Math.abs(bend) / maxSub) * 63f);
        // Continuing the example, 64 + (int)(22.5 / 75 * 63) = 64 + 18 = 82. The absolute value is
        // used, so bending either way raises the pitch.
        midi.cambiaPitch(0, center, bendTouch1.string);
        estadoMastil.ponBend(bendTouch1.string, bend, f);
        refrescaMastil();
    }

    private void refreshLegato() {
        // The slide toggle is hidden in chord mode. The engine then re-sends its legato settings
        // on a worker task, since legatoCuerdasActivo depends on viewMode.
        if (botonBucle != null) botonBucle.setVisibility(viewMode == MODO_ACORDE ? View.GONE : View.VISIBLE);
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
        // At least one pixel wide so createBitmap never receives a zero width.
        int w = Math.max(1, Math.round(dstWidth));
        Bitmap wa = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas wc = new Canvas(wa);
        Paint dp = new Paint(Paint.FILTER_BITMAP_FLAG);
        wc.drawBitmap(b, new Rect(Math.round(x0), 0, Math.round(x1), b.getHeight()),
                new RectF(0f, 0f, w, h), dp);
        Paint msk = new Paint();
        // Stops at 0, 22%, 78% and 100% of the width: only the requested ends fade, each over its
        // outer 22%. For w = 100 a left fade runs from alpha 0 at x 0 to full at x 22.
        msk.setShader(new LinearGradient(0f, 0f, w, 0f,
                new int[] { fadeLeft ? 0x00000000 : 0xff000000, 0xff000000,
                        0xff000000, fadeRight ? 0x00000000 : 0xff000000 },
                new float[] { 0f, .22f, .78f, 1f }, Shader.TileMode.CLAMP));
        // DST_IN scales the copied pixels by the mask alpha, so opaque parts of the mask leave
        // them untouched.
        msk.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        wc.drawRect(0f, 0f, w, h, msk);
        canvas.drawBitmap(wa, dstLeft, 0f, null);
        // The temporary bitmap is freed right after drawing; createFretboardBitmap calls this many
        // times per build.
        wa.recycle();
    }

    /** Límites verticales (fracción del alto) de la parte opaca de la imagen del mástil; se cachean por drawable. */
    private float[] measureImageBounds() {
        Drawable d = fretboardImage != null ? fretboardImage.getDrawable() : null;
        // The identity hash of the current drawable is the cache key; a missing drawable gives 0,
        // which never counts as a hit.
        int h = d == null ? 0 : System.identityHashCode(d);
        if (h != 0 && h == cachedImageHash) return cachedBounds;

        // Fractions used when the drawable is not a bitmap or no opaque run longer than half the
        // height is found.
        float vTop = 0.03521127f, vBottom = 0.9577465f; // fallback si no se calcula
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            int x = bmp.getWidth() / 2, hh = bmp.getHeight();
            int first = -1, last = -1;
            // Scans the middle column for the first and last pixel with alpha above 128.
            for (int y = 0; y < hh; y++) {
                if (Color.alpha(bmp.getPixel(x, y)) > 128) { if (first < 0) first = y; last = y; }
            }
            // With height 284, first 10 and last 272, vTop = 11 / 284 ≈ 0.039 and vBottom = 272 /
            // 284 ≈ 0.958.
            if (first >= 0 && (last - first) > hh / 2) {
                vTop    = (first + 1f) / hh;
                vBottom = last / (float) hh;
            }
        }
        cachedBounds = new float[] { vTop, vBottom };
        cachedImageHash = h;
        return cachedBounds;
    }

    /**
     * Cache for measureImageBounds, valid while the drawable's identity hash matches
     * cachedImageHash.
     */
    private float[] cachedBounds;
    private int cachedImageHash;

    private void syncMetronomeToggle() {
        if (botonMetronomo == null || metronome == null) return;
        botonMetronomo.setChecked(metronome.isPlayingMetronome());
    }

    private static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is; other drawables are drawn once into a
        // new bitmap at their intrinsic size, which also changes their bounds. Returns null when
        // there is no intrinsic size.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) return null;
        Bitmap source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return source;
    }

    private void updateTitleText() {
        // Writes the mode button text: the upper-cased mode name, two spaces, then a smaller,
        // slightly transparent tail. Scale mode shows root and scale; chord mode shows root and
        // relative minor, or the custom set's name when MisAcordes is in use; solo mode shows the
        // name alone.
        String label = null, tail = null;
        if (viewMode == MODO_ESCALA) {
            label = getString(brirora.guitar.solo.hd.R.string.escalas);
            int noteIdx = Math.max(0, Math.min(noteNameIds.length - 1, notaBase));
            tail = getString(noteNameIds[noteIdx]) + " " + getString(scaleNameIds[Math.max(0, Math.min(scaleNameIds.length - 1, escala))]);
        } else if (viewMode == MODO_ACORDE) {
            label = getString(brirora.guitar.solo.hd.R.string.chords);
            int baseIdx = Math.max(0, Math.min(noteNameIds.length - 1, acordeBase));
            // Relative minor is 9 steps up the 12-note table: index 3 gives (3 + 9) % 12 = 0.
            tail = getString(noteNameIds[baseIdx]) + " - " + getString(noteNameIds[(baseIdx + 9) % noteNameIds.length]) + "m";
            // MisAcordes en uso: "ACORDES  <nombre>", nombre en color_mis_acordes
            MisAcordes chords = MisAcordes.get(this);
            if (chords.enUso()) {
                String chordName = chords.nombreVisible();
                SpannableStringBuilder span = new SpannableStringBuilder(label.toUpperCase(Locale.getDefault()) + "  " + chordName);
                // The span starts where the custom name begins, so only the name gets the accent
                // colour and 88% size.
                int chordsNameStart = span.length() - chordName.length();
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_mis_acordes)), chordsNameStart, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new RelativeSizeSpan(0.88f), chordsNameStart, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionButton.setText(span);
                return;
            }
        } else {
            label = getString(brirora.guitar.solo.hd.R.string.solo);
        }
        String labelUp = label.toUpperCase(Locale.getDefault());
        if (tail == null) {
            actionButton.setText(labelUp);
            return;
        }
        SpannableStringBuilder span = new SpannableStringBuilder(labelUp + "  " + tail);
        span.setSpan(new ForegroundColorSpan(0xE6FFFFFF), labelUp.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.88f), labelUp.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionButton.setText(span);
    }

    private void loadFontsAndPack() {
        // Runs inside the onResume worker task after creaStreamToques, because cargaFuenteToques
        // sets fonts on the live stream. For packs with a chord preset it also restores the saved
        // mode, validated to 0..2, into viewMode and switches the preset: chord mode gets it, solo
        // and scale mode drop it.
        utilidades.ClaseUtilidad.Logg("carga fuentes");
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        int p = prefs.getInt("pack_elegido", 1);
        midi.cargaFuenteToques(p);
        if (packSFTienePresetAcordes(p)) {
            int savedMode = prefs.getInt("modo", 0);
            savedMode = validaPreferencia("modo", savedMode, 3, 0);
            viewMode = savedMode;
            if (viewMode != 0 && viewMode != MODO_ESCALA) {
                midi.ponPackAcordes();
            } else {
                midi.quitaPackAcordes();
            }
        }
    }

    final void setChipsVisibility(int vis) {
        // Shows or hides the playback bar and its title together.
        chipsLayout.setVisibility(vis);
        chordsLabel.setVisibility(vis);
    }

    final void applyAudioEffects(boolean both) {
        // both true targets the song playback stream, false the live stream. Each enabled pedal is
        // hooked to the stream and then given its stored values; delay and reverb are on by
        // default, the others off. onResume and reloadConvertedFile remove earlier effects with
        // paraEfectos before calling this.
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        boolean useDelay = prefs.getBoolean("delayActivo", true);
        boolean useChorus = prefs.getBoolean("chorusActivo", false);
        boolean useFlanger = prefs.getBoolean("flangerActivo", false);
        boolean useReverb = prefs.getBoolean("reverbActivo", true);
        boolean useOverdrive = prefs.getBoolean("overdriveActivo", false);

        float delayMix = prefs.getFloat("valorMixDelay", 0.35f);
        float delayTime = prefs.getFloat("valorTimeDelay", 0.6993f);
        float delayFeedback = prefs.getFloat("valorFbackDelay", 0.35f);
        float flangerMix = prefs.getFloat("valorMixFlanger", 0.5f);
        float flangerSpeed = prefs.getFloat("valorSpeedFlanger", 0.3038f);
        float flangerDepth = prefs.getFloat("valorDepthFlanger", 0.99f);
        float flangerFeedback = prefs.getFloat("valorFbackFlanger", 0.25f);
        float chorusMix = prefs.getFloat("valorMixChorus", 0.5f);
        float chorusSpeed = prefs.getFloat("valorSpeedChorus", 0.5834f);
        float chorusDepth = prefs.getFloat("valorDepthChorus", 0.1f);
        float chorusFeedback = prefs.getFloat("valorFbackChorus", 0.6f);
        float reverbGain = prefs.getFloat("valorGainReverb", 1.0f);
        float reverbMix = prefs.getFloat("valorMixReverb", 0.7f);
        float reverbTime = prefs.getFloat("valorTimeReverb", 0.674f);
        float reverbRatio = prefs.getFloat("valorHFRatioReverb", 0.02f);
        float distGain = prefs.getFloat("valorGainOverdrive", 0.8f);
        float distEdge = prefs.getFloat("valorEdgeOverdrive", 0.15f);
        float distCenter = prefs.getFloat("valorCenterOverdrive", 0.739f);
        float distBandwidth = prefs.getFloat("valorBWOverdrive", 0.739f);
        float distCutoff = prefs.getFloat("valorCutOffOverdrive", 1.0f);

        if (useDelay) {
            midi.iniciaStreamEcho(both);
            midi.ponEcho(both, delayMix, delayTime, delayFeedback);
        }
        if (useFlanger) {
            midi.iniciaStreamFlanger(both);
            midi.ponFlanger(both, flangerMix, flangerSpeed, flangerDepth, flangerFeedback);
        }
        if (useChorus) {
            midi.iniciaStreamChorus(both);
            midi.ponChorus(both, chorusMix, chorusSpeed, chorusDepth, chorusFeedback);
        }
        if (useReverb) {
            midi.iniciaStreamReverb(both);
            midi.ponReverb(both, reverbGain, reverbMix, reverbTime, reverbRatio);
        }
        if (useOverdrive) {
            midi.iniciaStreamOverdrive(both);
            midi.ponOverdrive(both, distGain, distEdge, distCenter, distBandwidth, distCutoff);
        }

        // The matching EfectosBassFx set loads its own preferences and is attached to the same
        // stream handle dameCanal returns.
        EfectosBassFx effects = both ? efectosAcompanamiento : bassEffects;
        effects.carga(prefs);
        effects.ponCanal(midi.dameCanal(both));
        effects.aplicaActivos();
        utilidades.ClaseUtilidad.Logg("carga efectos los efectos son " + useDelay + " / " + useFlanger + " / " + useChorus + " / " + useReverb + " / " + useOverdrive);
    }

    private void refreshBackground(boolean enchufado, int theme, boolean mirror) {
        // clave de caché: estado de los flags y tema
        int clave = (mirror ? 2 : 0) | (enchufado ? 1 : 0) | (theme << 2) ;

        // A new 2073 x 284 bitmap is generated only when the key changes or the cached one was
        // recycled; otherwise the cached bitmap is wrapped again.
        if (cachedBitmap == null || cachedBitmap.isRecycled() || claveFondoCache != clave) {
            GuitarSoloIcon.ColorTheme tema;
            // Themes 1..3 pick the accented default, light and dark looks; any other number the
            // plain default.
            switch (theme) {
                case 1: tema = GuitarSoloIcon.ColorTheme.default_theme().withAccents(); break;
                case 2: tema = GuitarSoloIcon.ColorTheme.light_theme(); break;
                case 3: tema = GuitarSoloIcon.ColorTheme.dark_theme(); break;
                default: tema = GuitarSoloIcon.ColorTheme.default_theme(); break;
            }

            cachedBitmap = GuitarSoloIcon.buildIcon(2073, 284, tema, enchufado, mirror);
            claveFondoCache = clave;
        }

        BitmapDrawable d = new BitmapDrawable(getResources(), cachedBitmap);
		estableceSourceImage(fretboardImage, d);
    }

    private float getCellCenter(int string) {
        // Vertical centre of a string's touch area: the full-width row in chord mode, otherwise
        // the string's fret 0 cell, falling back to the row. Invalid strings or unbuilt areas give
        // -100000 so distance tests against it never succeed.
        if (string < 0 || string >= stringCount) return -100000.0f;
        Cuadrado c;
        if (viewMode == MODO_ACORDE) {
            c = barSquares[string];
        } else {
            int idx = string * fretsPerString;
            c = (squares[idx] != null) ? squares[idx] : barSquares[string];
        }
        if (c == null) return -100000.0f;
        return c.y + c.alto / 2.0f;
    }

    private void updateScaledBackground(float t, int tamX, int tamY) {
        // t is the horizontal stretch from positionInstruments; at 1.001 or less the original
        // drawable is shown. A stretched bitmap is rebuilt only when the drawable or target size
        // changed, and createFretboardBitmap cuts the source into fretsPerString slices.
        if (fretboardImage == null || backgroundDrawable == null) return;
        if (t <= 1.001f) {
            if (fretboardImage.getDrawable() != backgroundDrawable) {
                fretboardImage.setImageDrawable(backgroundDrawable);
            }
            return;
        }

        if (scaledBitmap != null && fadeDrawable == backgroundDrawable && scaledBitmap.getWidth() == tamX && scaledBitmap.getHeight() == tamY) {
            fretboardImage.setImageBitmap(scaledBitmap);
            return;
        }

        Bitmap fuente = toBitmap(backgroundDrawable);
        if (fuente == null || tamX <= 0 || tamY <= 0) return;
        scaledBitmap = createFretboardBitmap(fuente, tamX, tamY, fretsPerString);
        fadeDrawable = backgroundDrawable;
        fretboardImage.setImageBitmap(scaledBitmap);
    }

    private void scheduleAdCheck() {
        // One second after the splash: the first ever run shows the external guitar tutorial and
        // stops; otherwise a shown news dialog ends the check. Premium users go no further.
        // Otherwise, if the app is in front, this is not the first launch, more than 25 s passed
        // since the last interruption and quitamosSplashYMostramosCosas set bannerShown, the flag
        // is cleared and the VIP offer shown.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer fires on its own thread, so the activity may have closed
                        // meanwhile.
                        if (isFinishing() || isDestroyed()) return;
                        utilidades.ClaseUtilidad.Logg("se llama a splash activbitry");
                        SharedPreferences sh = getSharedPreferences("Preferencias", MODE_PRIVATE);
                        boolean primera = sh.getBoolean("tutorial_mostrado", false);
                        if (!primera) {
                            // Written before the tutorial starts so it is shown only once.
                            sh.edit().putBoolean("tutorial_mostrado", true).apply();
                            muestraTutorialGuitarraExterna();
                            return;
                        }

                        if (muestraNovedadesSiProcede()) return;

                        if (premium == true) return;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAppInForeground(GuitarSoloHDActivity.this) && numeroEjecuciones > 0) {
                                    if (GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() > 25000) {
                                        if (bannerShown) {
                                            bannerShown = false;
                                            offerVipDefault();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }, 1000);
    }

    interface ListenerValor {
        /**
         * Receives the chosen speed from a chip.
         */
        void aplicaValor(float velocidad);
    }

    /**
     * Result of buildChipMenu: the scrollable content plus the popup's size and top-left screen
     * position.
     */
    static final class ChipPopup {
        ScrollView scroll;
        int ancho;
        int alto;
        int posX;
        int posY;
    }

    static ChipPopup buildChipMenu(Context ctx, View anchor, float currentSpeed, ListenerValor listener) {
        // Builds a column of speed chips below anchor, centred on it, with the current speed
        // highlighted. Each chip is 64 dp wide and 28 to 34 dp high, shrinking so all seven fit
        // above the bottom margin; the popup is no taller than the space left.
        float d = ctx.getResources().getDisplayMetrics().density;
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int margin = (int) (8 * d);
        int top = (int) (6 * d);
        int yAnchor = loc[1] + anchor.getHeight() + top;
        int altoDisponible = ctx.getResources().getDisplayMetrics().heightPixels - yAnchor - margin;
        // With density 2, anchor bottom at 200 px and a 1080 px screen: yAnchor 212, space 852,
        // maxH (852 - 24) / 7 ≈ 118, clamped to 68 px.
        float maxH = (altoDisponible - 12 * d) / VELOCIDADES.length;
        int alturaPulsacion = (int) Math.max(28 * d, Math.min(34 * d, maxH));

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(top, top, top, top);
        Typeface chipFont = ResourcesCompat.getFont(ctx, brirora.lib.social.R.font.montserrat_bold);
        for (final float speed : VELOCIDADES) {
            TextView tv = new TextView(ctx);
            tv.setText(formatSpeed(speed));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            if (chipFont != null) tv.setTypeface(chipFont);
            tv.setGravity(Gravity.CENTER);
            boolean sel = Math.abs(speed - currentSpeed) < 0.001f;
            tv.setTextColor(sel ? 0xFF000000 : 0xFFFFFFFF);
            if (sel) tv.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_chip_glass_sel);
            // The listener receives the exact array value, so it matches stored speeds and
            // formatSpeed output.
            tv.setOnClickListener(v -> listener.aplicaValor(speed));
            root.addView(tv, new LinearLayout.LayoutParams((int) (64 * d), alturaPulsacion));
        }

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        sv.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_selector_opaco);
        sv.addView(root);
        // measure(0, 0) is UNSPECIFIED both ways, giving the natural size of the column.
        root.measure(0, 0);
        int popupW = root.getMeasuredWidth();
        int popupH = Math.min(root.getMeasuredHeight(), altoDisponible);

        int xAnchor = loc[0] + anchor.getWidth() / 2;
        ChipPopup p = new ChipPopup();
        p.scroll = sv;
        p.ancho = popupW;
        p.alto = popupH;
        p.posX = xAnchor - popupW / 2;
        p.posY = yAnchor;
        return p;
    }

    private void checkBackgroundChanged() {
        // Re-samples the glow only when the neck drawable's identity changed. The hash is stored
        // only when extraction worked, so a failed drawable is tried again on the next call.
        if (colorSampler == null || fretboardImage == null) return;
        Drawable d = fretboardImage.getDrawable();
        if (d == null) return;
        int ids = System.identityHashCode(d);
        if (ids != hashFondoMuestreado) {
            if (colorSampler.setSourceDrawable(d)) hashFondoMuestreado = ids;
        }
    }

    private void createDropDLabel() {
        // Small chip at the top-left of the content frame, hidden until updateHintVisibility finds
        // a nonzero offset.
        dropDLabel = new TextView(this);
        dropDLabel.setText("DROP D");
        dropDLabel.setAllCaps(true);
        dropDLabel.setLetterSpacing(0.1f);
        dropDLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        dropDLabel.setTextColor(ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_accent));
        dropDLabel.setTypeface(ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold));
        dropDLabel.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_chip_glass);
        // Padding and margin derive from 6 dp: 1.5 times that horizontally, half of it vertically.
        int dropDTextSize = (int) (6 * getResources().getDisplayMetrics().density);
        dropDLabel.setPadding((int) (dropDTextSize * 1.5f), dropDTextSize / 2, (int) (dropDTextSize * 1.5f), dropDTextSize / 2);
        dropDLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(dropDTextSize, dropDTextSize, 0, 0);
        contentFrame.addView(dropDLabel, lp);
    }

    private void processAdResponse(JSONObject json) {
        // Runs on a worker task with the server configuration. Only estado "1" is applied: the
        // message is parsed with Gson, intervals, network order, flags and cross-promotion
        // addresses are stored, and the fields are reloaded from the preferences. Estado "2" or
        // any other value changes nothing; JSON errors are only printed.
        try {
            String estado = json.getString("estado");
            switch (estado) {
                case "1":
                    utilidades.ClaseUtilidad.Logg("Respuesta correcta" + json.toString());
                    JSONObject mensaje = json.getJSONObject("mensaje");
                    parametrosJson = gson.fromJson(mensaje.toString(), JSONParametros.class);
                    SharedPreferences sh = getSharedPreferences("Preferencias", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sh.edit();
                    // The three intervals go to the preferences; two also go straight to the
                    // static fields used by the backdating below.
                    ed.putLong("t_sin_anuncios", Long.valueOf(parametrosJson.dameTiempoSinAnuncios()));
                    ed.putLong("t_sin_anuncios_final", Long.valueOf(parametrosJson.dameTiempoSinAnunciosFinal()));
                    ed.putLong("t_sin_anuncios_inicial", Long.valueOf(parametrosJson.dameTiempoSinAnunciosInicial()));
                    adTimeInitialMs = Long.valueOf(parametrosJson.dameTiempoSinAnunciosInicial());
                    adTimeMs = Long.valueOf(parametrosJson.dameTiempoSinAnuncios());


                    // Each network name maps to a code by exact match: one name to 0, one to 2,
                    // one to 1, any other text to -1. Slots 0..2 hold the first list, 5..7 the
                    // final one.
                    String s = parametrosJson.damePrimeraRed();
                    if (s.compareTo("ADMOB") == 0) ed.putInt("pos0", 0);
                    else if (s.compareTo("FBAN") == 0) ed.putInt("pos0", 2);
                    else if (s.compareTo("UNITY") == 0) ed.putInt("pos0", 1);
                    else ed.putInt("pos0", -1);

                    s = parametrosJson.dameSegundaRed();
                    if (s.compareTo("ADMOB") == 0) ed.putInt("pos1", 0);
                    else if (s.compareTo("FBAN") == 0) ed.putInt("pos1", 2);
                    else if (s.compareTo("UNITY") == 0) ed.putInt("pos1", 1);
                    else ed.putInt("pos1", -1);

                    s = parametrosJson.dameTerceraRed();
                    if (s.compareTo("ADMOB") == 0) ed.putInt("pos2", 0);
                    else if (s.compareTo("FBAN") == 0) ed.putInt("pos2", 2);
                    else if (s.compareTo("UNITY") == 0) ed.putInt("pos2", 1);
                    else ed.putInt("pos2", -1);

                    // Slots 3, 4, 8 and 9 are always cleared to -1.
                    for (int i = 3; i < 5; i++) ed.putInt("pos" + String.valueOf(i), -1);

                    s = parametrosJson.damePrimeraRedFinal();
                    if (s.compareTo("ADMOB") == 0) ed.putInt("pos5", 0);
                    else if (s.compareTo("FBAN") == 0) ed.putInt("pos5", 2);
                    else if (s.compareTo("UNITY") == 0) ed.putInt("pos5", 1);
                    else ed.putInt("pos5", -1);

                    s = parametrosJson.dameSegundaRedFinal();
                    if (s.compareTo("ADMOB") == 0) ed.putInt("pos6", 0);
                    else if (s.compareTo("FBAN") == 0) ed.putInt("pos6", 2);
                    else if (s.compareTo("UNITY") == 0) ed.putInt("pos6", 1);
                    else ed.putInt("pos6", -1);

                    s = parametrosJson.dameTerceraRedFinal();
                    if (s.compareTo("ADMOB") == 0) ed.putInt("pos7", 0);
                    else if (s.compareTo("FBAN") == 0) ed.putInt("pos7", 2);
                    else if (s.compareTo("UNITY") == 0) ed.putInt("pos7", 1);
                    else ed.putInt("pos7", -1);

                    for (int i = 8; i < 10; i++) ed.putInt("pos" + String.valueOf(i), -1);

                    ed.putLong("t_ultima_descarga_servidor", System.currentTimeMillis());

                    // The ad manager also receives the three new intervals.
                    GestorAnuncios.get().actualizaTiempos(Long.valueOf(parametrosJson.dameTiempoSinAnuncios()), Long.valueOf(parametrosJson.dameTiempoSinAnunciosFinal()), Long.valueOf(parametrosJson.dameTiempoSinAnunciosInicial()));
                    // Written again after the backdating below, which stores the final value.
                    ed.putLong("tiempo_anuncio", adTimestamp);
                    adHomeFlag = Integer.valueOf(parametrosJson.dameSiAnuncioHome());
                    ed.putInt("anuncio_inicial_nuevo", adHomeFlag);
                    adFinalFlag = Integer.valueOf(parametrosJson.dameSiAnuncioFinal());
                    ed.putInt("anuncio_final", adFinalFlag);
                    crossImageUrl = parametrosJson.dameUrlImagenCross();
                    cadenaEstado = parametrosJson.dameUrlCrossGP();
                    ed.putString("direccionImagen", crossImageUrl);
                    ed.putString("direccionAplicacionGP", cadenaEstado);

                    // When there is no ad timestamp yet, or numeroEjecuciones is at most 1, the timestamp is
                    // backdated by (adTimeMs - adTimeInitialMs). With 100000 and
                    // 30000 it is set to now - 70000 ms. This runs after the fields were assigned
                    // the server values, so it uses the fresh intervals.
                    if (adTimestamp == 0 || numeroEjecuciones <= 1) {
                        adTimestamp = System.currentTimeMillis() - (adTimeMs - adTimeInitialMs);
                    }
                    ed.putLong("tiempo_anuncio", adTimestamp);

                    ed.apply();

                    // apply updates the in-memory preferences at once, so these reads already see
                    // the values written above.
                    adTimeMs = sh.getLong("t_sin_anuncios", 60000);
                    adTimeFinalMs = sh.getLong("t_sin_anuncios_final", 45000);
                    adTimeInitialMs = sh.getLong("t_sin_anuncios_inicial", 0);

                    porcentaje = sh.getInt("porcentaje", 100);
                    porcentajeFinal = sh.getInt("porcentaje_final", 100);

                    // Indices 0 to 4 of stringOffsets take pos0 to pos4. Only index 0 falls back
                    // to chordIndex when the key is absent.
                    stringOffsets[0] = sh.getInt("pos0", chordIndex);
                    stringOffsets[1] = sh.getInt("pos1", -1);
                    stringOffsets[2] = sh.getInt("pos2", -1);
                    stringOffsets[3] = sh.getInt("pos3", -1);
                    stringOffsets[4] = sh.getInt("pos4", -1);

                    // Index 0 of frets falls back to defaultPos5, the others to -1.
                    frets[0] = sh.getInt("pos5", defaultPos5);
                    frets[1] = sh.getInt("pos6", -1);
                    frets[2] = sh.getInt("pos7", -1);
                    frets[3] = sh.getInt("pos8", -1);
                    frets[4] = sh.getInt("pos9", -1);

                    adHomeFlag = sh.getInt("anuncio_inicial_nuevo", 0);
                    break;
                case "2":
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	private Runnable createBendTask(float bendOffset) {
		// Wraps the activity and the value in an InterstitialDelayTask; onActivityResult posts it
		// 300 ms after an accepted mode change.
		return new InterstitialDelayTask(this, bendOffset);
	}

	private int findStringAt(float y) {
		// Finds which bent string a touch at height y belongs to: among active touches whose
		// string has a nonzero bend target, the one whose bent position (centre plus target) is
		// nearest y and within half a string gap. With a gap of 80, a centre at 300 and a target
		// of -50, y 260 is 10 px away and matches; otherwise -1.
		int found = -1;
		float bestDist = fretHeight() * .5f;
		for (int i = 0; i < pointerMap.size(); i++) {
			BendTouch bt = (BendTouch) pointerMap.valueAt(i);
			if (bt.string < 0 || !bt.activa) {
				continue;
			}
			if (estadoMastil.bendObjetivo[bt.string] != 0) {
				float dist = Math.abs(y - (getCellCenter(bt.string) + estadoMastil.bendObjetivo[bt.string]));
				if (dist < bestDist) {
					bestDist = dist;
					found = bt.string;
				}
			}
		}
		return found;
	}

	final float fretHeight() {
		// Distance between two neighbouring strings: the neck height times the gap between the
		// first two entries of the string position table.
		return fretboardHeight * (VistaCuerdas.PORCENTAJES_VERTICALES[1] - VistaCuerdas.PORCENTAJES_VERTICALES[0]);
	}

	private void openSettings() {
		// Settings receive the current transposition and metronome state and answer under
		// RETORNO_AJUSTES.
		Intent intent = new Intent(this, Settings.class);
		intent.putExtra("transpose", transpose);
		intent.putExtra("metronomo_sonando", metronome.isPlayingMetronome());
		// The result comes back tagged with request code RETORNO_AJUSTES.
		startActivityForResult(intent, RETORNO_AJUSTES);
	}

	private void refreshFretboardLater() {
		// Only in maximized tab mode, where the layout depends on the drawable's opaque bounds;
		// posting lets the new drawable be set first.
		if (fretboardImage != null && isTabVisible()) {
			fretboardImage.post(() -> positionInstruments(false));
		}
	}

	private BendTouch findTouchOnString(int s, BendTouch exclude) {
		// Returns the touch on string s with the highest fret, ignoring exclude; null when s is
		// negative or no other touch is there.
		if (s < 0) {
			return null;
		}
		BendTouch higher = null;
		for (int i = 0; i < pointerMap.size(); i++) {
			BendTouch bt = (BendTouch) pointerMap.valueAt(i);
			if (bt == exclude || bt.string != s) {
				continue;
			}
			if (higher == null || fretOf(bt) > fretOf(higher)) {
				higher = bt;
			}
		}
		return higher;
	}

	private void openRealTimeEffects() {
		// The volume warning runs first and starts the live effects screen through the action.
		SharedPreferences prefs = getSharedPreferences("Preferencias",0);
		Runnable action = new Runnable() {
			@Override
			public void run() { startActivity(new Intent(GuitarSoloHDActivity.this, EfectosTiempoReal.class)); }
		};
		SelectorPedales.avisaVolumen(this, prefs, action);
	}

	private boolean inPlayZone(float y) {
		// Receives x relative to the scroll, despite the parameter name. Outside chord mode every
		// point counts unless slide mode is on. In chord mode only the right quarter of
		// fretboardWidth, or the left quarter when left-handed, counts: with width 2000, x from
		// 1500.
		if (viewMode != MODO_ACORDE) {
			return !modoSlide;
		}
		return leftHanded ? y <= fretboardWidth * 0.25f
				: y >= fretboardWidth * 0.75f;
	}

	private Bitmap createFretboardBitmap(Bitmap fretboard, int width, int height, int numInstruments) {

		// Builds a widened neck without distorting it. The source is cut into numInstruments
		// columns, each mapped to an output column. A thin strip of each column is first stretched
		// across its output column as filler, then aspect-correct pieces with faded edges are laid
		// on top: the whole selected column, the middle of every other column and a piece over
		// each inner boundary.
		Bitmap bmResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bmResult);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		int fretboard_height = fretboard.getHeight();
		float scaled_fretboard_widtha = fretboard.getWidth()/(float)numInstruments;
		float scaled_fretboard_widthb = width/(float)numInstruments;
		// Output height over source height; each piece's width is multiplied by it so pieces keep
		// their aspect ratio.
		float fretboard_scale = height / (float)fretboard_height;

		// The edge column that keeps its full image: column 0 normally, the last one when
		// left-handed.
		int instrumentoSeleccionado = leftHanded?numInstruments-1:0;
		for(int q = 0; q < numInstruments; q++){
			if(q== instrumentoSeleccionado) continue;
			// Filler: 7% to 15% of each source column, widened by one pixel on both sides to hide
			// seams.
			tempCanvas.drawBitmap(fretboard, new Rect(Math.round(scaled_fretboard_widtha *(q+.07f)), 0,
					Math.round(scaled_fretboard_widtha*(q+.15f)), fretboard_height), new RectF(scaled_fretboard_widthb *q-1f,0, (q+1)*scaled_fretboard_widthb +1f, height), paint);
		}

		float fretboard_left = (instrumentoSeleccionado)*scaled_fretboard_widtha;
		float fretboard_right = fretboard_left+scaled_fretboard_widtha;
		float fretboard_widthf = scaled_fretboard_widtha;
		// Named height but used as the output width of the selected column. With a 2073 x 284
		// source, 25 columns and a 400 px tall output, it is 82.92 * 400 / 284 ≈ 116.8 px.
		float fretboard_heightf = fretboard_scale*fretboard_widthf;
		// Used as the left edge: right-aligned to the column's end normally, left-aligned to its
		// start when left-handed.
		float fretboard_topf = (leftHanded)?((instrumentoSeleccionado)*scaled_fretboard_widthb):((instrumentoSeleccionado+1)*scaled_fretboard_widthb-fretboard_heightf);

		// Filler under the selected column, taken from a narrow strip and stretched out to the
		// outer edge of the bitmap.
		tempCanvas.drawBitmap(fretboard, new Rect(Math.round((leftHanded?instrumentoSeleccionado+.2f:.7f)*scaled_fretboard_widtha), 0, Math.round((leftHanded?instrumentoSeleccionado+.3f:.8f)*scaled_fretboard_widtha), fretboard_height), leftHanded?new RectF(instrumentoSeleccionado*scaled_fretboard_widthb,0, width, height):new RectF(0,0,(instrumentoSeleccionado+1)*scaled_fretboard_widthb, height), paint);
		// Only the inner side fades, so the outer edge of the neck stays sharp.
		drawFadedBitmap(tempCanvas, fretboard, fretboard_left, fretboard_right, fretboard_topf, fretboard_heightf, height, !leftHanded, leftHanded);


		for(int q = 0; q < numInstruments; q++) {
			if (q == instrumentoSeleccionado) continue;
			// Middle 16% to 84% of each other column, centred on its output column and faded on
			// both sides.
			float leftf = scaled_fretboard_widtha * (q + .16f);
			float rightf = scaled_fretboard_widtha * (q + .84f);
			float bodyWidth = rightf - leftf;
			float bodyHeight = bodyWidth * fretboard_scale;
			drawFadedBitmap(tempCanvas, fretboard, leftf, rightf, (q+.5f) * scaled_fretboard_widthb - bodyHeight / 2.0f, bodyHeight, height, true, true);
		}

		for (int q = 1; q < numInstruments; q++) {
			// A piece 18% either side of every inner boundary, centred on it, covering the joins
			// between the middle pieces.
			float leftf = scaled_fretboard_widtha * (q - .18f);
			float rightf = scaled_fretboard_widtha * (q + .18f);
			float neckWidth = rightf - leftf;
			float neckHeight = neckWidth * fretboard_scale;
			drawFadedBitmap(tempCanvas, fretboard, leftf, rightf, q * scaled_fretboard_widthb - neckHeight / 2.0f, neckHeight, height, true, true);
		}
		return bmResult;
	}

	private void addTrackRow(LinearLayout parent, List displays, String name,
	                         boolean active, boolean padDestacar, final int pista,
	                         final int[] tracks, final Runnable destacar) {
		// Adds one row to the tracks popup: mute button, track name, volume bar, then a guitar
		// icon or an empty 44 dp spacer that keeps the columns aligned. displays collects the
		// labels for width equalizing; tracks lists the engine channels this row controls.
		float d = getResources().getDisplayMetrics().density;

		LinearLayout fila = new LinearLayout(this);
		fila.setOrientation(LinearLayout.HORIZONTAL);
		fila.setGravity(Gravity.CENTER_VERTICAL);
		int vert = (int) (3 * d);
		fila.setPadding(0, vert, 0, vert);

		// Altavoz: silencia o activa esta pista.
		final SeekBar[] barra = new SeekBar[1];
		// The bar is held in a one-element array because the mute listener below is created before
		// the bar exists.
		final ImageView altavoz = new ImageView(this);
		altavoz.setImageResource(pistaSilenciada(pista)
				? brirora.guitar.solo.hd.R.drawable.ic_volumen_pista_silenciada
				: brirora.guitar.solo.hd.R.drawable.ic_volumen_pistas);
		altavoz.setScaleType(ImageView.ScaleType.FIT_CENTER);
		altavoz.setContentDescription(name);
		// Toggles the saved mute flag, swaps the icon, dims the bar and sends the new effective
		// volume (0 when muted) to every channel of the row on a worker task.
		altavoz.setOnClickListener(v -> {
			boolean ahoraMuteada = pistaSilenciada(pista);
			guardaPistaSilenciada(pista, !ahoraMuteada);
			altavoz.setImageResource(!ahoraMuteada
					? brirora.guitar.solo.hd.R.drawable.ic_volumen_pista_silenciada
					: brirora.guitar.solo.hd.R.drawable.ic_volumen_pistas);
			if (barra[0] != null) {
				barra[0].setAlpha(!ahoraMuteada ? 0.4f : 1f);
			}
			float volEfectivo = volumenEfectivoPista(pista);
			app.ejecutaTask(() -> {
				for (int pt : tracks) {
					midi.ponVolumenPista(pt, volEfectivo);
				}
			});

		});
		int padIcono = (int) (7 * d);
		altavoz.setPadding(padIcono, padIcono, padIcono, padIcono);
		fila.addView(altavoz, new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d)));

		// Etiqueta: nombre de la pista o su número.
		TextView lbl = new TextView(this);
		// Blank names fall back to "#" plus the track number.
		String shown = (name != null && !name.trim().isEmpty()) ? name.trim() : ("#" + pista);
		lbl.setText(shown);
		lbl.setTextColor(active ? ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_accent) : 0xE6FFFFFF);
		lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		lbl.setMaxLines(1);
		lbl.setEllipsize(TextUtils.TruncateAt.END);
		try {
			lbl.setTypeface(ResourcesCompat.getFont(this, brirora.guitar.solo.hd.R.font.montserrat_medium));
		} catch (Exception ignored) {
		}
		LinearLayout.LayoutParams plbl = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		plbl.leftMargin = (int) (8 * d);
		fila.addView(lbl, plbl);
		displays.add(lbl);

		SeekBar seek = new SeekBar(this);
		barra[0] = seek;
		seek.setMax(100);
		seek.setProgress(Math.round(volumenPista(pista) * 100));
		seek.setAlpha(pistaSilenciada(pista) ? 0.4f : 1f);
		seek.setProgressTintList(ColorStateList.valueOf(0xFF4DD0E1));
		seek.setThumbTintList(ColorStateList.valueOf(0xFF4DD0E1));

		seek.setOnSeekBarChangeListener(new TrackVolumeListener(this, pista, altavoz, tracks));
		fila.addView(seek, new LinearLayout.LayoutParams((int) (180 * d), ViewGroup.LayoutParams.WRAP_CONTENT));

		// The active track gets an accent icon; a playable inactive one gets a dimmed icon whose
		// tap runs destacar.
		if (active || (padDestacar && destacar != null)) {
			ImageView icono = new ImageView(this);
			icono.setImageResource(brirora.guitar.solo.hd.R.drawable.guitarra_icono);
			icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (active) {
				icono.setColorFilter(ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_accent), PorterDuff.Mode.SRC_IN);
			} else {
				icono.setAlpha(0.45f);
			}
			int padI = (int) (9 * d);
			icono.setPadding(padI, padI, padI, padI);
			icono.setContentDescription(getString(brirora.guitar.solo.hd.R.string.cambiar_pista_mastil));
			if (!active) {
				icono.setBackgroundResource(android.R.drawable.list_selector_background);
				icono.setOnClickListener(v -> destacar.run());
			}
			fila.addView(icono, new LinearLayout.LayoutParams((int) (d * 44), (int) (d * 44)));
		} else {

			View hueco = new View(this);
			fila.addView(hueco, new LinearLayout.LayoutParams((int) (d * 44), (int) (d * 44)));
		}
		parent.addView(fila);
	}

	private boolean hasHelpVisible() {
		// True while any showcase view is attached to the decor view; showHelp resumes playback
		// only once the last step is gone.
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
				return true;
			}
		}
		return false;
	}

	private void releaseTouch(int pointerId) {
		// Ends one pointer. If it owned the string's bend, the highest other touch on the string
		// takes over and re-anchors on its next move. In legato mode a silent lower touch sounds
		// at velocity 100 if the string still rings, like a pull-off. Finally the released fret is
		// unlit and, if its note was sounding, stopped.
		BendTouch bt = (BendTouch) pointerMap.get(pointerId);
		if (bt == null) {
			return;
		}
		BendTouch below = findTouchOnString(bt.string, bt);
		if (below != null && bt.activa) {
			below.activa = true;
			below.startY = Float.NaN;
		}
		// Pitch and drawn bend reset when nothing else is on the string or this touch held the
		// bend.
		if (bt.string >= 0 && (below == null || bt.activa)) {
			midi.cambiaPitch(0, 64, bt.string);
			estadoMastil.ponBend(bt.string, 0f, estadoMastil.bendXs[bt.string]);
		}
		// Pull-off only when the released note was sounding, the remaining touch was silent and
		// sits on a fret.
		if (below != null && bt.legato && !below.legato && below.fret != -1
				&& midi.legatoCuerdasActivo()) {
			if (midi.cuerdaSuena(bt.string)) {
				midi.tocaNota(below.fret, 100);
				below.legato = true;
			}
			if (!below.activa) {
				below.activa = true;
				below.startY = Float.NaN;
			}
		}
		if (bt.fret != -1) {
			estadoMastil.apagaTraste(bt.fret);
			if (bt.legato) {
				midi.paraNota(bt.fret);
			}
		}
		pointerMap.remove(pointerId);
		refrescaMastil();
	}

	static String formatSpeed(float speed) {
		// 1.0 gives "1x", 0.25 gives ".25x", 1.5 gives "1.5x"; only a leading "0." is shortened.
		return (speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed).replace("0.", ".")) + "x";
	}

	private int fretOf(BendTouch bt) {
		// Fret within the string, 0..24, or -1 for a touch on no fret.
		return bt.fret == -1 ? -1 : bt.fret % fretsPerString;
	}

	private void initNotifications() {
		// Runs on the onCreate worker task. Reads premium, asks for notification permission and
		// configures the helper, logs an analytics event when the activity was opened from a
		// notification, then registers eight repeatable events, each with its own number.
		premium = getSharedPreferences("Preferencias", MODE_PRIVATE)
				.getBoolean("premium", false);

		notificationHelper = new NotificacionHelper(this, GuitarSoloHDActivity.class);
		notificationHelper.solicitarPermisosNotificaciones(this);
		notificationHelper.setPremium(premium);
		notificationHelper.setSound(brirora.guitar.solo.hd.R.raw.sample_guitarr);

		if (getIntent().hasExtra("notification_title")) {
			String title = getIntent().getStringExtra("notification_title");
			utilidades.ClaseUtilidad.Logg("se ha pinchado en notificacion");
			Bundle params = new Bundle();
			params.putString("notification_title", title);
			params.putInt("android_version", Build.VERSION.SDK_INT);
			FirebaseAnalytics.getInstance(this).logEvent("notificacion_clicada", params);
		}


		for (NotificacionEvento evento : Arrays.asList(
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_01_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_01_notificacion_guitarra),
						10
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_02_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_02_notificacion_guitarra),
						8
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_03_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_03_notificacion_guitarra),
						7
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_04_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_04_notificacion_guitarra),
						5
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_05_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_05_notificacion_guitarra),
						5
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_06_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_06_notificacion_guitarra),
						4
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_07_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_07_notificacion_guitarra),
						6
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_08_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_08_notificacion_guitarra),
						 6
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true)
		)) {
			notificationHelper.agregarEventoNotificacion(evento);

		}
	}

	final boolean isAppInForeground(Context ctx) {
		// True when a running process with this package name has foreground importance; a null
		// process list counts as not in front.
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) return false;
		String packageName = ctx.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
				return true;
		}
		return false;
	}

	void syncLoop(boolean fromLoopA) {
		// A–B loop chips. Pressing either chip while a loop is set, or A while A is set, clears
		// the loop. Otherwise A sets the start to the bar of the current tick, and B, when A
		// exists, sets the end to that bar's end plus a sync that jumps back to A. B without A
		// does nothing. A at tick 2000 in a bar from 1920 and B at 5000 in a bar ending 5760 loop
		// 5760 back to 1920.
		if (!reproduciendo || midi == null) {
			return;
		}
		if (isLoopValid() || (fromLoopA && loopStart >= 0)) {
			reiniciaEstadoBend();
		} else if (fromLoopA || !(loopStart < 0)) {
			// A se fija al compás actual; B al final del compás, siempre detrás de A
			long tick = midi.dameTickActual();
			if (fromLoopA) {
				loopStart = tabView.compasDe(tick);
			} else {
				endPosition = tabView.finDeCompas(tick);
				// If the bar end is not after A, the end of A's own bar is used instead.
				if (endPosition <= loopStart) {
					endPosition = tabView.finDeCompas((long) loopStart);
				}
				// The sync fires on the UI thread and checks the loop is still valid before
				// seeking.
				midi.ponSyncBucle((long) endPosition, () -> {
					if (isLoopValid() && reproduciendo) {
						midi.ponPosicionStreamArchivo(loopStart);
						limpiaMastilReproduccion();
					}
				});
			}
			updateLoopChips();
		}
	}

	void showHelp(boolean first) {
		// Step-by-step help for the playback bar. first is true when shown automatically and marks
		// the help as seen so preparaSesion does not show it again. Steps for the tracks button,
		// tab toggle and tab view are added only while those are visible.
		if (isFinishing()) return;
		if (first) {
			getSharedPreferences("Preferencias", MODE_PRIVATE)
					.edit().putBoolean("ayudaBarraVista", true).apply();
		}
		// Playback is paused only when it was running and reproduccionPausada was false. Each dismissed item
		// resumes it after 700 ms, but only once no showcase remains in the decor view.
		boolean pausadoPorAyuda = false;
		if (reproduciendo && !reproduccionPausada) {
			pausadoPorAyuda = true;
		}
		if (pausadoPorAyuda) {
			setPlaybackPaused(true);
		}
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(150);

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
		sequence.setConfig(config);
		if (botonPistas.getVisibility() == View.VISIBLE) {
			addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_pistas_t,
					brirora.guitar.solo.hd.R.string.ayuda_barra_pistas_c, botonPistas);
		}

		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_pausa_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_pausa_c, bannerImage);
		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_progreso_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_progreso_c, (View) barraDeslizante.getParent());
		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_bucle_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_bucle_c, botonBucleA, botonBucleB);
		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_velocidad_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_velocidad_c, botonVelocidadReproduccion);
		if (accentLabel.getVisibility() == View.VISIBLE) {
			addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_tab_t,
					brirora.guitar.solo.hd.R.string.ayuda_barra_tab_c, accentLabel);
		}
		if (tabView.getVisibility() == View.VISIBLE) {
			addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_tablatura_t,
					brirora.guitar.solo.hd.R.string.ayuda_barra_tablatura_c, tabView);
		}

		if (pausadoPorAyuda) {
				sequence.setOnItemDismissedListener((itemView, position) ->
						chipsLayout.postDelayed(() -> {
                            if (!hasHelpVisible() && reproduciendo && reproduccionPausada) {
                                setPlaybackPaused(false);
                            }
                        }, 700));

		}

		sequence.start();
	}

	void showControls() {
		// Shows the chord panel and strum column, relabels the buttons and reloads the selected
		// chord's frets.
		chordPanel.setVisibility(View.VISIBLE);
		if(botonesRasgueo!=null) botonesRasgueo.muestra(true);
		cargaBotonesAcorde(acordeBase);
		chordFingering = obtieneTrastesAcorde(acordeSeleccionado);
	}

    void updateTabVisibility() {
        if (tabView == null) return;

        // Mostrar la tablatura solo si se reproduce, está activo y hay notas
        boolean show = reproduciendo && tabActivada && hasNotes;

        boolean isCurrentlyVisible = (tabView.getVisibility() == View.VISIBLE);

        // Acts only when the wanted state differs: animates, re-weights the layout and waits for
        // the next layout to reposition the neck.
        if (show != isCurrentlyVisible) {
            tabView.setVisibility(show ? View.VISIBLE : View.GONE);

            tabView.anima(show);
            updateTabLayoutWeights();
            esperaLayoutMastil();
        }
    }

    void updateChordEditLabel() {
        if (bottomLabel == null) return;
        MisAcordes acordes = MisAcordes.get(this);
        // The hint to edit a chord shows only in chord mode with the panel visible, while the
        // chord set allows editing and has not been edited yet.
        boolean show = viewMode == MODO_ACORDE
                && chordPanel != null && chordPanel.getVisibility() == View.VISIBLE
                && acordes.sePuedeEditar()
                && !acordes.yaEditado();
        bottomLabel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void hideChordPanel() {
        chordPanel.setVisibility(View.GONE);
        if (botonesRasgueo != null) botonesRasgueo.muestra(false);
        updateChordEditLabel();
        // null clears the chord notes drawn on the strings view.
        if (stringsView != null) stringsView.ponNotasAcordeActual(null);
    }

    // Con afinación 1, en modo 0 y traste 0 se desplaza -2
    int getHintOffset(int fret) {
        // ClaseMidi.ajustaNota calls this with a string index, so with tuning 1 in solo mode
        // string 0 plays two semitones lower; updateHintVisibility asks for 0.
        if (afinacion != 1) return 0;
        return (viewMode == 0 && fret == 0) ? -2 : 0;
    }

    void setPlaybackPaused(boolean paused) {
        // Does nothing unless a song is playing and MIDI exists. reproduccionPausada holds the paused state read
        // by the button and by the reload.
        if (!reproduciendo || midi == null) return;
        reproduccionPausada = paused;
        midi.pausaFichero(paused);
        updatePlayPauseButton();
    }

    void updateTabLayoutWeights() {
        boolean tabMode = tabMaximizada && tabView.getVisibility() == View.VISIBLE;

        View scrollMastil = findViewById(R.id.mastil);
        LinearLayout.LayoutParams pScroll = (LinearLayout.LayoutParams) scrollMastil.getLayoutParams();
        LinearLayout.LayoutParams pTab = (LinearLayout.LayoutParams) tabView.getLayoutParams();

        // Maximized tab with the tab visible: neck 3.7 against tab 9.9, about 27% of the height
        // for the neck; otherwise 10 against 3.6, about 74%.
        pScroll.weight = tabMode ? 3.7f : 10f;
        pTab.weight    = tabMode ? 9.9f : 3.6f;

        scrollMastil.setLayoutParams(pScroll);
        tabView.setLayoutParams(pTab);

        tabView.ponMaximizada(tabMaximizada, 4f / 11f);
    }

    boolean offerVipDefault() {
        // Opens the VIP offer without forcing.
        return showVipDialog(false);
    }

    /**
     * Aplica los volúmenes de la pista principal y de las pistas de acompañamiento.
     */
    void applyAccompanimentVolumes() {
        if (songData == null || midi == null) return;
        // The main track's effective volume goes to channels 1..6; each accompaniment entry's
        // "pista" channel gets the effective volume saved for its "pistaGP".
        float vPrinc = volumenEfectivoPista(songData.optInt("pistaGP", -1));
        JSONArray acomps = songData.optJSONArray("acompanamiento");
        int nAcomp = acomps == null ? 0 : acomps.length();
        final int[] canales = new int[nAcomp];
        final float[] volumenes = new float[nAcomp];
        for (int i = 0; i < nAcomp; i++) {
            JSONObject jt = acomps.optJSONObject(i);
            canales[i] = jt.optInt("pista");
            volumenes[i] = volumenEfectivoPista(jt.optInt("pistaGP", -1));
        }
        // Preference reads happen above on the UI thread; only the engine calls run on the worker.
        app.ejecutaTask(() -> {
            for (int ch = 1; ch <= 6; ch++)
                midi.ponVolumenPista(ch, vPrinc);
            for (int i = 0; i < canales.length; i++) {
                midi.ponVolumenPista(canales[i], volumenes[i]);
            }
        });
    }

    boolean showVipDialog(boolean forceShow) {
        // Does nothing for premium users. Starts billing if needed and opens the VIP screen with
        // the normal price, or with the active offer's price, full price, percentage, end time and
        // campaign. Otherwise always returns true and records an own promo on the ad clock.
        if (premium) return false;
        if (!GestorCompras.get().estaListo()) {
            GestorCompras.get().arranca();
        }
        MuestraCartelVip carteles = new MuestraCartelVip();
        String priceText = GestorCompras.get().precio();
        // Si hay una oferta activa se usa su precio
        OfertaCompra snapshot = GestorCompras.get().ofertaActiva();
        if (snapshot != null) {
            carteles.oferta(snapshot.getPrecioCompleto(), snapshot.getPorcentaje(), snapshot.getFinMillis(),
                    snapshot.getCampana());
            priceText = snapshot.getPrecio();
        }
        carteles.openVipforResult(this, CODIGO_COMPRA, new int[]{-1}, priceText, false, false);
        GestorAnuncios.get().reloj().marcaPromoPropia();
        return true;
    }

    public void PonTiempoUltimoAnuncio() {
        // Records an ad as shown now in the ad clock, the field and the tiempo_anuncio preference.
        GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
        adTimestamp = System.currentTimeMillis();
        SharedPreferences sp = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("tiempo_anuncio", adTimestamp);
        editor.apply();

    }

    void updateAccentColor() {
        if (accentLabel == null) return;
        // Accent colour while the tab is on, half-transparent white when off.
        int colorLine = tabActivada ? ContextCompat.getColor(this, R.color.color_accent)
                : Color.argb(128, 255, 255, 255);
        accentLabel.setTextColor(colorLine);
    }

    /**
     * Parte inferior de la fila de chips; si aún no tiene altura, una estimación de 28dp.
     */
    int getHeaderBottom() {
        if (chipsLayout != null && chipsLayout.getHeight() > 0) return chipsLayout.getBottom();
        return (int) (28 * getResources().getDisplayMetrics().density);
    }

    void updateLoopChips() {
        if (botonBucleA == null) return;

        // Chip A lights while a start is set, chip B only while the loop is complete; the markers
        // bar receives both values, -1 meaning unset.
        botonBucleA.setBackgroundResource(loopStart >= 0 ?
                R.drawable.bg_chip_glass_sel:
                R.drawable.bg_chip_glass);
        botonBucleA.setTextColor(loopStart >= 0 ? Color.BLACK : Color.WHITE);

        botonBucleB.setBackgroundResource(isLoopValid() ?
                R.drawable.bg_chip_glass_sel :
                R.drawable.bg_chip_glass);
        botonBucleB.setTextColor(isLoopValid() ? Color.BLACK : Color.WHITE);

        if (barMarkers != null) {
            barMarkers.ponBucle(loopStart, endPosition);
        }
    }

    boolean isLoopValid() {
        // A loop exists only when A is set and B lies after it.
        return loopStart >= 0 && endPosition > loopStart;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Design

    void applyDesign(Boolean cargaDesign) {

        // Applies the chosen sound pack: background image, strings and markers views, and the neck
        // image for the current mode and hand. Non-chord modes use the full neck (the generated
        // one mirrored); chord mode uses the chord neck and resets the scroll. The pack is re-read
        // from the preferences first.
        utilidades.ClaseUtilidad.Logg("ponemos el diseño acorde y modo es "+ viewMode + "  y pack es " +packElegido);

        SharedPreferences sp = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        // The "venimos_de_cambio_diseno" flag is cleared once and limpiarCambioDiseno is reset, so this
        // write happens only on the first call after it is set.
        if (limpiarCambioDiseno) {
            // Clears venimos_de_cambio_diseno once; limpiarCambioDiseno is set in onCreate.
            limpiarCambioDiseno = false;
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("venimos_de_cambio_diseno", false);
            editor.apply();
        }
        packElegido = sp.getInt("pack_elegido", 1);

        // The scale note overlay shows only in scale mode.
        if (viewMode == MODO_ESCALA) overlayLayout.setVisibility(RelativeLayout.VISIBLE);
        else overlayLayout.setVisibility(RelativeLayout.GONE);

        if (stringsView != null) {
            stringsView.ponModo(viewMode);
            stringsView.ponModoZurdo(leftHanded);
            stringsView.ponAnchoPantalla(fretboardWidth);
            stringsView.ponScrollGuitarra(scrollMastil);
        }
        if (markersView != null) {
            markersView.ponModo(viewMode);
            markersView.ponModoZurdo(leftHanded);
        }

        // Imagen de fondo según el pack elegido
        switch (packElegido) {
            // Packs 0, 1 and 6 share one background and 3 and 7 another; 4, 8, 9 and unknown
            // numbers use the electric one.
            case 0: backgroundImage.setImageResource(R.drawable.fondo_spanish_b); break;
            case 1: backgroundImage.setImageResource(R.drawable.fondo_spanish_b); break;
            case 2: backgroundImage.setImageResource(R.drawable.fondo_strato); break;
            case 3: backgroundImage.setImageResource(R.drawable.fondo_overdrive); break;
            case 5: backgroundImage.setImageResource(R.drawable.fondo_banjo); break;
            case 6: backgroundImage.setImageResource(R.drawable.fondo_spanish_b); break;
            case 7: backgroundImage.setImageResource(R.drawable.fondo_overdrive); break;
            default: backgroundImage.setImageResource(R.drawable.fondo_electrica_b); break;
        }

        if (stringsView != null) stringsView.ponPackSonidos(packElegido);
        if (fretboardNavigator != null) fretboardNavigator.ponPackSonidos(packElegido);

        // Fuera del modo 2 se usa el mástil completo; en modo 2 el de acordes
        if (viewMode != MODO_ACORDE) {
            utilidades.ClaseUtilidad.Logg("continua fondo pantalla");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Packs 2, 4, 7, 8 and 9 use the generated neck with themes 0, 0, 3, 1 and 2;
                    // the others use bundled images with a left-handed variant.
                    switch (packElegido) {
                        case 0: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_full_zurdo); break;
                        case 1: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_full_zurdo); break;
                        case 2: refreshBackground(leftHanded,0,true); break;
                        case 3: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_full_zurdo); break;
                        case 4: refreshBackground(leftHanded,0,true); break;
                        case 5: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_full_zurdo); break;
                        case 6: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_full_zurdo); break;
                        case 7: refreshBackground(leftHanded,3,true); break;
                        case 8: refreshBackground(leftHanded,1,true); break;
                        case 9: refreshBackground(leftHanded,2,true); break;
                        default: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_full_zurdo); break;
                    }

                    acordeVisible=false;
                } // run
            }); // runOnUi
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The chord neck starts at scroll 0, or at the container's width when
                    // left-handed.
                    if (!leftHanded) scrollMastil.setScrollX(0); else scrollMastil.setScrollX(fretboardContainer.getWidth());
                    switch (packElegido) {
                        case 0: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_chords_zurdo); break;
                        case 1: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_chords_zurdo); break;
                        case 2: refreshBackground(leftHanded,0,false); break;
                        case 3: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_chords_zurdo); break;
                        case 4: refreshBackground(leftHanded,0,false); break;
                        case 5: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_chords_zurdo); break;
                        case 6: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_chords_zurdo); break;
                        case 7: refreshBackground(leftHanded,3,false); break;
                        case 8: refreshBackground(leftHanded,1,false); break;
                        case 9: refreshBackground(leftHanded,2,false); break;
                        default: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_chords_zurdo); break;
                    }

                    acordeVisible=false;
                    utilidades.ClaseUtilidad.Logg("primera carga es false ");
                } // run
            }); // runOnUi
        } // else modo

    } // applyDesign

    void updateHintVisibility() {
        if (dropDLabel == null) return;
        // The drop D chip appears exactly when getHintOffset(0) is nonzero, that is tuning 1 in
        // solo mode.
        dropDLabel.setVisibility(getHintOffset(0) == 0 ? View.GONE : View.VISIBLE);
    }

     void reloadConvertedFile(int nuevaAfinacion) {
        // Re-converts the current song's source with the given value through ImportaGuitarPro and
        // overwrites the playing file; the tracks menu uses it to put another track on the neck.
        // Conversion and writing run on a new thread, and any failure ends silently.
        if (songData == null || defaultSource == null || !reproduciendo) return;
        String urlFuente = songData.optString("fuente", null);
        if (urlFuente == null) return;

        // Captured so the result is applied only if the same file is still playing when conversion
        // ends.
        final String nombreTarget = defaultSource;
        new Thread(() -> {
            byte[] data = ImportaGuitarPro.reconvierte(this, urlFuente, nuevaAfinacion);
            if (data == null) return;
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(
                    new File(getFilesDir(), nombreTarget))) {
                fos.write(data);
            } catch (Exception ignored) { return; }
            runOnUiThread(() -> {
                // Solo si seguimos reproduciendo el mismo fichero
                if (!reproduciendo || !nombreTarget.equals(defaultSource)) return;
                // Position, pause state and saved speed are kept so playback continues where it
                // was.
                long tickActual = midi.dameTickActual();
                boolean estabaPausado = reproduccionPausada;
                float velocidadActual = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                        .getFloat("velocidadReproduccion", 1.0f);
                reiniciaEstadoBend();
                // Incremented here and again by the seek inside ponPosicionStreamArchivo.
                contadorSalto++;
                limpiaMastilReproduccion();
                // Engine work on the worker task: stream rebuilt, effects and speed re-applied,
                // old tick restored and pause re-applied before the tab is reloaded.
                app.ejecutaTask(() -> {
                    // Se recarga el fichero convertido y se vuelve a la posición anterior
                    midi.paraStreamReproduccion();
                    midi.iniciaStreamFichero(nombreTarget, false, false);
                    midi.paraEfectos(true);
                    applyAudioEffects(true);
                    midi.ponVelocidad(velocidadActual);
                    midi.ponPosicionStreamArchivo(tickActual);
                    if (estabaPausado) midi.pausaFichero(true);

                    // A positive result from cargaTablatura means the tab has notes; the zones,
                    // session and volumes are then refreshed on the UI thread.
                    int ultimaAfinacion = cargaTablatura(nombreTarget, false, false);
                    runOnUiThread(()->{
                        hasNotes = (ultimaAfinacion > 0);
                        barMarkers.ponZonas(tabView.zonas(5760));
                        preparaSesion();
                        applyAccompanimentVolumes();
                    });

                });
            }); // runOnUi
        }).start();
    }

    void updatePlayPauseButton() {
         if (bannerImage == null) return;
        // Resume icon while paused, pause icon otherwise, with matching descriptions.
        bannerImage.setImageResource(reproduccionPausada? R.drawable.ic_reanuda_reproduccion:R.drawable.ic_pausa_reproduccion);
        bannerImage.setContentDescription(getString(reproduccionPausada? R.string.leccion_reanudar:R.string.leccion_pausa));
    }

    /**
     * Engancha el banner de anuncios a los 2,5 s, en el hilo de UI.
     */
    void scheduleBannerAttach() {
        // Creates the banner controller if missing and attaches it to the top bar 2.5 s later,
        // unless the activity closed or the user is premium.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed() || premium) return;
                        if (bannerController == null) {
                            bannerController = GestorAnuncios.get().nuevoBanner();
                        }
                        bannerController.attach(bannerContainer, GuitarSoloHDActivity.this);
                    }
                });
            }
        }, 2500);
    }

	void actualizaTextoVelocidad() {
		// Shows the stored speed on the speed chip, for example ".75x".
		if (botonVelocidadReproduccion == null) return;
		SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		float currentSpeed = prefs.getFloat("velocidadReproduccion", 1.0f);

		botonVelocidadReproduccion.setText(formatSpeed(currentSpeed));
		// Si la velocidad no es 1x, el texto resalta en color de acento
		botonVelocidadReproduccion.setTextColor(currentSpeed == 1.0f ?
				Color.WHITE : ContextCompat.getColor(this, R.color.color_accent));
	}

	void cargaBotonesAcorde(int j) {
		// Labels the ten chord buttons for root j. Each root has three names (major, minor,
		// diminished), so name = fretPositions[i] + j * 3, wrapped at 36. With j 5, button 0 gets
		// 28 + 15 - 36 = 7 and button 4 gets 35 + 15 - 36 = 14.
		MisAcordes misAcordes = MisAcordes.get(this);
		if (misAcordes.enUso()) {
			// "Mis acordes": nombres de las fichas visibles.
			MisAcordes.Ficha[] fichas = misAcordes.botonesVisibles();
			// With a custom set only the first min(10, cards) buttons are relabelled, in their own
			// colour.
			for (int i = 0; i < chordCount && i < fichas.length; i++) {
				botonesAcorde[i].setText(fichas[i].nombre);
				botonesAcorde[i].setTextColor(ContextCompat.getColorStateList(this,
						R.color.selector_texto_acorde_mis));
			}
			updateChordEditLabel();
			return;
		}
		// Pinta el modo seleccionado.
		for (int i = 0; i < chordCount; i++) {
			botonesAcorde[i].setTextColor(ContextCompat.getColorStateList(this,
					R.color.selector_texto_modo));
		}
		updateChordEditLabel();
		int inicioNombres = j * 3;
		for (int i = 0; i < chordCount; i++) {
			int realCellIndex = fretPositions[i] + inicioNombres;
			if (realCellIndex >= fretCount * 3) realCellIndex = realCellIndex - (fretCount * 3);
			botonesAcorde[i].setText(chordNames[realCellIndex]);
		}
	}

	/**
	 * Devuelve true si hay grabación o reproducción en curso, mostrando el aviso.
	 */
	boolean hayReproduccionEnCurso() {
		if (grabando) {
			Toast.makeText(getApplicationContext(), R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (reproduciendo) {
			Toast.makeText(getApplicationContext(), R.string.wait_stop_playing, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	void cambiaVelocidad(float newSpeedValue) {

		// GUARDAR
		getSharedPreferences("Preferencias", MODE_PRIVATE).edit()
				.putFloat("velocidadReproduccion", newSpeedValue).apply();

		velocidadReproduccion = newSpeedValue;

		// APLICAR AL MOTOR
		if (reproduciendo && midi != null) {
			midi.ponVelocidad(newSpeedValue);
		}
		actualizaTextoVelocidad();
	}

	/**
	 * Anima la cuerda con el traste del acorde actual y devuelve su tecla,
	 * o -1 si la cuerda está fuera de rango.
	 */
	public int animaCuerdaAcorde(int cuerda) {
		if (cuerda < 0 || cuerda >= stringCount) return -1;
		// Muted (-1) or missing frets sound the open string; string 2 at fret 3 gives key 53.
		int traste = (chordFingering != null && chordFingering[cuerda] != -1) ? chordFingering[cuerda] : 0;
		int teclaValida = (fretsPerString * cuerda) + traste;
		animaCuerdaYTraste(teclaValida);
		return (cuerda * fretsPerString) + traste;
	}

	public void animaCuerdaYTraste(int tecla) {
		// Playback lights: the string's previous light is cleared first so each string shows one
		// note, and its drawn bend resets.
		if (tecla < 0 || tecla >= TECLAS_TOTALES) return;
		int string = tecla / fretsPerString;

		// Limpiamos el estado anterior de reproducción de esta cuerda
		estadoMastil.apagaCuerdaReproduccion(string);

		// Encendemos la nueva nota.
		estadoMastil.enciendeTrasteReproduccion(tecla);
		// Bend a 0 en la cuerda, según su zona de bend de reproducción.
		estadoMastil.ponBend(string, 0.0f,
				estadoMastil.zonaBendReproduccion[string] ? -2.0f : -1.0f);
		refrescaMastil();
	}

	void precargaIntersticial() {
		GestorAnuncios.get().intersticial().precargaSiNecesario();
	}

	void calculaAreasTeclas(boolean force){
		// Builds the hit rectangles from the laid-out string views. Each cell starts at the
		// fraction ClaseUtilidad.normalized(i) of the neck width and is width / 25 wide (120 px
		// for 3000 px); string 0's cells are twice its view's height. Left-handed cells are
		// mirrored from normalized(i + 1). Also refreshes leftHanded from the preferences.
		anchoMastil = fretboardContainer.getWidth();
		altoMastil = fretboardContainer.getHeight();
		
		anchoTecla = fretboardContainer.getWidth() * 1f/(float) fretsPerString;
		altoTecla = fretboardContainer.getHeight();

		SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		leftHanded = prefs.getBoolean("modoZurdo", false);

		for(int i=0; i<TECLAS_TOTALES/6; i++) {

			if (!leftHanded) {
				// Lógica original (Diestros)
				squares[0 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[0].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), stringViews[0].getTop(), anchoMastil/fretsPerString, (int) (stringViews[0].getHeight()*2f), 0);
				squares[1 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[1].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), stringViews[1].getTop(), anchoMastil/fretsPerString,stringViews[1].getHeight(), 0);
				squares[2 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[2].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), stringViews[2].getTop(), anchoMastil/fretsPerString,stringViews[2].getHeight(), 0);
				squares[3 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[3].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), stringViews[3].getTop(), anchoMastil/fretsPerString,stringViews[3].getHeight(), 0);
				squares[4 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[4].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), stringViews[4].getTop(), anchoMastil/fretsPerString,stringViews[4].getHeight(), 0);
				squares[5 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[5].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), stringViews[5].getTop(), anchoMastil/fretsPerString,stringViews[5].getHeight(), 0);
			} else {
				// Lógica ESPEJO (Zurdos)
				// Invertimos la proporción: si i=0 queremos el cuadrado más a la derecha.

				int inverseX = (int) (anchoMastil * (1f - ClaseUtilidad.normalized(i+1)));

				squares[0 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, stringViews[0].getTop(), anchoMastil/fretsPerString, (int) (stringViews[0].getHeight()*2f), 0);
				squares[1 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, stringViews[1].getTop(), anchoMastil/fretsPerString,stringViews[1].getHeight(), 0);
				squares[2 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, stringViews[2].getTop(), anchoMastil/fretsPerString,stringViews[2].getHeight(), 0);
				squares[3 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, stringViews[3].getTop(), anchoMastil/fretsPerString,stringViews[3].getHeight(), 0);
				squares[4 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, stringViews[4].getTop(), anchoMastil/fretsPerString,stringViews[4].getHeight(), 0);
				squares[5 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, stringViews[5].getTop(), anchoMastil/fretsPerString,stringViews[5].getHeight(), 0);
			}
		}

		// Áreas de cuerda completa, usadas en modo acordes
		barSquares[0] = new Cuadrado(0, stringViews[0].getTop(),fretboardContainer.getWidth(),stringViews[0].getHeight(), 0);
		barSquares[1] = new Cuadrado(0, stringViews[1].getTop(),fretboardContainer.getWidth(),stringViews[1].getHeight(), 0);
		barSquares[2] = new Cuadrado(0, stringViews[2].getTop(),fretboardContainer.getWidth(),stringViews[2].getHeight(), 0);
		barSquares[3] = new Cuadrado(0, stringViews[3].getTop(),fretboardContainer.getWidth(),stringViews[3].getHeight(), 0);
		barSquares[4] = new Cuadrado(0, stringViews[4].getTop(),fretboardContainer.getWidth(),stringViews[4].getHeight(), 0);
		barSquares[5] = new Cuadrado(0, stringViews[5].getTop(),fretboardContainer.getWidth(),stringViews[5].getHeight(), 0);
	}

    /**
	 * Cambia entre modo notas (0) y escalas (1) o acordes(2). Con forzar se
	 * cambia aunque haya grabación o reproducción en curso.
	 */
	public void cambiaModo(int idSpinner, boolean refrescar, boolean forzar) {
		switch (idSpinner) {
		case 0:
			// The preset switch and touch reset run before the playback guard, so they happen even
			// when the mode change is refused.
			if(packSFTienePresetAcordes(packElegido)) {
				app.ejecutaTask(new Runnable() {
					@Override
					public void run() {
						midi.quitaPackAcordes();
					}
				});
			}
			ponUltimosInstrumentosMenos1();

			if (!forzar && hayReproduccionEnCurso()) {
				refreshLegato();
				return;
			}
			viewMode = 0;
			actualizaMastil();
			// applyDesign receives the opposite of refrescar.
			applyDesign(!refrescar);
			hideChordPanel();
			updateTitleText();
			break;
		case 1:
			if(packSFTienePresetAcordes(packElegido)) {
				app.ejecutaTask(new Runnable() {
					@Override
					public void run() {
						midi.quitaPackAcordes();
					}
				});
			}
			ponUltimosInstrumentosMenos1();

			if (!forzar && hayReproduccionEnCurso()) {
				refreshLegato();
				return;
			}
			utilidades.ClaseUtilidad.Logg("sobrepasamos el cambio de escalas");
			viewMode = MODO_ESCALA;updateTitleText();
			actualizaMastil();
			applyDesign(!refrescar);
			hideChordPanel();
			break;
		case 2:
			utilidades.ClaseUtilidad.Logg("cambiamodo acordes");
			if(packSFTienePresetAcordes(packElegido)) {
				app.ejecutaTask(new Runnable() {
					@Override
					public void run() {
						midi.ponPackAcordes();
					}
				});
			}

			ponUltimosInstrumentosMenos1();

			if (!forzar && hayReproduccionEnCurso()) {
				refreshLegato();
				return;
			}
			viewMode = MODO_ACORDE;
			updateTitleText();
			// Marcamos el botón del acorde seleccionado.
			botonesAcorde[acordeSeleccionado].setChecked(true);
			// The neck navigator is hidden in chord mode.
			fretboardNavigator.setVisibility(View.INVISIBLE);

			botonesAcorde[acordeSeleccionado].setChecked(true);

			cargaBotonesAcorde(acordeBase);

			applyDesign(!refrescar);
			showControls();
			compruebaVisibilidadAcorde();
			break;
		default:
			break;
		}
		// Every accepted change ends by pushing the legato settings for the new mode and updating
		// the drop D chip.
		refreshLegato();
		updateHintVisibility();
	}

	public void compruebaConsentimiento(boolean forzarFormulario) {
		if (forzarFormulario) {
			// Muestra las opciones de privacidad y vuelve a comprobar al cerrarlas.
			GestorAnuncios.get().mostrarOpcionesPrivacidad(this, () -> compruebaConsentimiento(false));
			return;
		}
		// Starts the ad manager; once it is ready the banner is scheduled unless the activity
		// closed or the user is premium.
		GestorAnuncios.get().arranca(this, () -> {
			if(!isFinishing() && !isDestroyed() && !premium){
				scheduleBannerAttach();
			}
		});
	}

	public void compruebaVisibilidadAcorde() {
		// Draws the current chord's frets on the strings view.
		if (stringsView != null) {
			stringsView.ponNotasAcordeActual(chordFingering);
		}
	}

	public int dameTeclaEvento(int x,int y,boolean isBar){
		// Linear hit test: with isBar false it returns the first key cell containing the point,
		// with isBar true the string row index; -1 when none.
		if(!isBar){
			for(int i = 0;i< TECLAS_TOTALES;i++) {
				if(squares[i].PuntoDentroCuadrado(x, y)){
					return i;
				}
			}
		}else{
			for(int i=0;i<stringCount;i++)
				if(barSquares[i].PuntoDentroCuadrado(x, y))
					return i;
		}
		return -1;
	}

	/**
	 * Resuelve la tecla real a la que corresponde un toque. En modo acordes usa
	 * el traste del acorde actual en la cuerda tocada; fuera de él busca el
	 * traste en la cuerda indicada o, sin ella, en todo el mástil.
	 */
	public int dameTeclaEventoResuelta(int x, int y, int stringHint) {
		if (viewMode == MODO_ACORDE) {
			if (chordFingering == null) return -1;
			int string = stringHint >= 0 ? stringHint : dameTeclaEvento(x, y, true);
			if (string < 0 || string >= chordFingering.length) return -1;
			int fret = chordFingering[string];
			if (fret == -1) return -1;
			// String 3 at fret 1 gives 3 * 25 + 1 = 76.
			return (string * fretsPerString) + fret;
		}
		// With a string given only x is tested, so a bending finger stays on its string however
		// far it moves vertically; points exactly on a cell edge match nothing.
		if (stringHint >= 0) {
			int startSquare = stringHint * fretsPerString;
			for (int i = startSquare; i < startSquare + fretsPerString; i++) {
				Cuadrado c = squares[i];
				if (c != null && x > c.x && x < c.x + c.ancho) return i;
			}
			return -1;
		}
		return dameTeclaEvento(x, y, false);
	}

	public boolean dimeSiActualizacionOPrimeraEjecucion() {
		// True on first run, after an app update, or when the package info cannot be read; the new
		// version code is saved synchronously with commit.
		int versionCode;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return true; // severe error
		}
		SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		if (versionCode > prefs.getInt("lastVersion", -1)) {
			// set it for future.
			prefs.edit().putInt("lastVersion", versionCode).commit();
			return true;
		}
		return false;
	}

	/**
	 * Quita las marcas del bucle y su sincronización en el motor.
	 */
	void reiniciaEstadoBend() {
		loopStart = -1;
		endPosition = -1;
		// midi is null until the onCreate worker task has created it.
		if(midi!=null) {
			midi.quitaSyncBucle();
		}
		updateLoopChips();
	}

	public void estableceSourceImage(ImageView view, Drawable def) {
		// Setting the neck image also records it as the source for stretching, re-samples the glow
		// and, in maximized tab mode, re-lays out.
		view.setImageDrawable(def);
		if (view == fretboardImage) {
			backgroundDrawable = def;
			checkBackgroundChanged();
            refreshFretboardLater();
		}
	}

	void programaAnimacion() {
		// Hides the system bars 500 ms after focus returns.
		manejador.postDelayed(() -> {
			ocultaBarrasSistema();
		}, 500);
	}
	void esperaLayoutMastil() {
		// One-shot: waits for the next layout of the neck container so positionInstruments reads
		// measured sizes.
		final View contenedor = findViewById(R.id.mastil);
		final View padre = contenedor;
		contenedor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Nos desregistramos para ejecutar esto una sola vez
				padre.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// Con el mástil ya medido, colocamos los elementos.
				positionInstruments(false);
			}
		});
	}

	public int getID_CAMBIO_MODO() {
		return CODIGO_SELECCION_MODO;
	}

	public String getNoteForFret(int cuerda, int traste) {
		// Mapeo de cuerdas (Afinación estándar: E, A, D, G, B, E)
		String[] root = new String[]{"E", "A", "D", "G", "B", "E"};
		String[] notasCromaticas = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
		// 1. Buscamos el índice de la nota en el array
		int indiceInicial = -1;
		for (int i = 0; i < 12; i++) {
			if (notasCromaticas[i].equals(root[cuerda])) {
				indiceInicial = i;
				break;
			}
		}
		// 2. Sumamos el traste al índice de la nota raíz
		// % 12 hace que si pasamos del traste 11, vuelva a empezar en 0.
		int indiceDestino = (indiceInicial + traste) % 12;
		return notasCromaticas[indiceDestino];
	}

	/** Trastes del acorde para una casilla concreta. */
	int[] obtieneTrastesAcorde(int casilla) {
		MisAcordes misAcordes = MisAcordes.get(this);
		// Custom cards return a copy of their frets, so callers cannot change the stored card;
		// boxes out of the visible range fall back to the built-in table.
		if (misAcordes.enUso()) {
			MisAcordes.Ficha[] visibles = misAcordes.botonesVisibles();
			if (casilla >= 0 && casilla < visibles.length) {
				return visibles[casilla].trastes.clone();
			}
		}
		// Built-in chord index, reduced by fretCount*3 when it reaches that value, as the labels
		// are.
		int indice = (acordeBase * 3) + fretPositions[casilla];
		if (indice >= (fretCount * 3)) indice -= (fretCount * 3);
		// With acordeBase 3 and box 5, whose offset is 0, the index is 9.
		return ClaseUtilidad.chordShape(indice);
	}

	/**
	 * Abre el editor para la casilla pulsada. Sólo en modo Acordes, sin grabar
	 * ni reproducir; el rasgueo prueba el acorde mientras se edita.
	 */
	boolean editaAcorde(int casilla) {
		if (viewMode != MODO_ACORDE || grabando || reproduciendo) return false;
		if (!MisAcordes.get(this).sePuedeEditar()) return false;
		// The first callback saves the edited chord and refreshes the panel; the listener previews
		// frets by strumming and stops the strum when the dialog closes.
		ChordEditorDialog.showChordEditorDialog(this, casilla, acorde -> {
			MisAcordes.get(GuitarSoloHDActivity.this).cambia(casilla, acorde);
			actualizaAcordeActual();
		}, new ChordEditorDialog.ChordEditorListener() {
			@Override
			public void onFretsChanged(int[] fretesnuevos) {
				if (botonesRasgueo != null) botonesRasgueo.prueba(fretesnuevos);
			}

			@Override
			public void onDismissed() {
				if (botonesRasgueo != null) botonesRasgueo.corta();
			}
		});
		// Returning true consumes the long click.
		return true;
	}

	/** Refresca botones, acorde actual y título tras editar. */
	void actualizaAcordeActual() {
		if (chordPanel == null) return;
		cargaBotonesAcorde(acordeBase);
		chordFingering = obtieneTrastesAcorde(acordeSeleccionado);
		compruebaVisibilidadAcorde();
		updateTitleText();
	}
	/**
	 * Devuelve el valor si está en [0, max); si no, avisa a Crashlytics, guarda
	 * el valor por defecto y lo devuelve.
	 */
	int validaPreferencia(String nombre, int valor, int max, int porDefecto) {
		// For "modo" 5 with max 3, the error is reported, 0 is saved and 0 returned.
		if (valor >= 0 && valor < max) return valor;
		registraErrorRango("preferencia " + nombre, valor);
		getSharedPreferences("Preferencias", MODE_PRIVATE).edit().putInt(nombre, porDefecto).apply();
		return porDefecto;
	}

	/**
	 * Ajusta el navegador del mástil a las medidas y al scroll actuales;
	 * en modo acordes queda oculto.
	 */
	void actualizaMastil() {
		if (fretboardNavigator == null | scrollMastil == null | fretboardContainer==null) {
			return;
		}
		fretboardNavigator.ponMedidas(fretboardContainer.getWidth(),scrollMastil.getWidth());
		fretboardNavigator.ponPosicion(scrollMastil.getScrollX());
		// Visible only outside chord mode and when the navigator reports it is needed.
		fretboardNavigator.setVisibility(viewMode != MODO_ACORDE && fretboardNavigator.haceFalta() ? View.VISIBLE : View.INVISIBLE);
	}

	void muestraMenuPistas(View anchor) {
		// Popup listing the song's tracks: the main track first, controlling channels 1..6, then
		// each accompaniment entry controlling its own channel. An entry flagged "mastil" in a
		// song with a "fuente" can go on the neck, which closes the popup and reconverts the song
		// with that track.
		if (songData == null) return;
		float dp = getResources().getDisplayMetrics().density;
		LinearLayout lista = new LinearLayout(this);
		lista.setOrientation(LinearLayout.VERTICAL);
		lista.setBackgroundResource(R.drawable.bg_sidebar_glass_todo_redondeado);
		lista.setPadding((int) (12 * dp), (int) (6 * dp), (int) (4 * dp), (int) (6 * dp));
		List<View> filas = new ArrayList<>();
		// Se crea antes de las filas para poder cerrarlo desde dentro.
		final PopupWindow[] popw = new PopupWindow[1];
		int pistaPrincipal = songData.optInt("pistaGP", -1);
		addTrackRow(lista, filas, songData.optString("pista"), true, true, pistaPrincipal, new int[]{1, 2, 3, 4, 5, 6}, null);
		JSONArray extras = songData.optJSONArray("acompanamiento");
		for (int i = 0; extras != null && i < extras.length(); i++) {
			JSONObject e = extras.optJSONObject(i);
			int pistaGP = e.optInt("pistaGP", -1);
			final boolean tocable = e.optBoolean("mastil", false) && songData.has("fuente");
			addTrackRow(lista, filas, e.optString("nombre"), false, tocable, pistaGP,
					new int[]{e.optInt("pista")}, tocable
							? () -> {
							if (popw[0] != null) popw[0].dismiss();
							reloadConvertedFile(pistaGP);
							} : null);
		}
		// Todas las filas con el ancho de la más ancha.
		int ancho = 0;
		// Rows are measured unconstrained and all set to the widest width.
		for (View v : filas) {
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			ancho = Math.max(ancho, v.getMeasuredWidth());
		}
		for (View v : filas) {
			v.getLayoutParams().width = ancho;
		}
		lista.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int separacion = (int) (5 * dp);
		int maxAnchoPantalla = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
		// If list plus gap exceeds 90% of the screen, rows shrink by the excess but not below 120
		// dp: on a 1000 px screen a 950 px list with a 10 px gap is 60 px over, so 700 px rows
		// become 640 px.
		int exceso = lista.getMeasuredWidth() + separacion - maxAnchoPantalla;
		if (exceso > 0) {
			int anchoNombres = Math.max((int) (120 * dp), ancho - exceso);
			for (View v : filas) v.getLayoutParams().width = anchoNombres;
		}
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		int y = loc[1] + anchor.getHeight() + (int) (6 * dp);
		// ALTURA: Calculamos cuánto espacio hay desde el punto Y hasta el final de la pantalla
		int alturaDisponible = getResources().getDisplayMetrics().heightPixels - y - (int) (8 * dp);
		lista.setBackground(null); // El fondo lo aporta la ScrollView envolvente
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundResource(R.drawable.bg_sidebar_glass_todo_redondeado);
		scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // Barra de desplazamiento en el padding derecho
		scroll.setPadding(0, 0, separacion, 0);
		scroll.addView(lista);
		lista.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int alturaMedida = lista.getMeasuredHeight();
		// The popup is as tall as the list but no taller than the space below the anchor; the
		// scroll view takes the rest.
		int altoFinal = Math.min(alturaMedida, alturaDisponible);
		
		popw[0] = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, altoFinal, true);
		popw[0].setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popw[0].setElevation(10f);
		popw[0].showAtLocation(anchor, Gravity.TOP | Gravity.START, (int) (12 * dp), y);
	}

	void programaRefresco() {
		// Removing before posting keeps a single copy of the refresh loop running.
		uiHandler.removeCallbacks(marcaProximasRunnable);
		uiHandler.post(marcaProximasRunnable);
	}

	void registraErrorRango(String nombre, int valor) {
		// Reports an out-of-range value to Crashlytics as a non-fatal exception; errors while
		// reporting are swallowed.
		try {
			FirebaseCrashlytics.getInstance().recordException(
					new IllegalStateException(nombre + " fuera de rango: " + valor));
		} catch (Exception ignorado) {
		}
	}

    void muestraMenuVelocidad(View view) {
        float velocidad = getSharedPreferences("Preferencias", MODE_PRIVATE).getFloat("velocidadReproduccion", 1.0f);
        // A one-element array lets the callback reach the popup that is only created after
        // buildChipMenu returns. The null check covers a callback before that assignment.
        final PopupWindow[] popup = new PopupWindow[1];
        ChipPopup datos = buildChipMenu(this, view, velocidad, nuevaVelocidad -> {
            cambiaVelocidad(nuevaVelocidad);
            PopupWindow window = popup[0];
            if (window != null) {
                window.dismiss();
            }
        });
        popup[0] = new PopupWindow(datos.scroll, datos.ancho, datos.alto, true);
        popup[0].setBackgroundDrawable(new ColorDrawable(0));
        popup[0].setElevation(10.0f);
        popup[0].showAtLocation(view, Gravity.TOP | Gravity.START, datos.posX, datos.posY);
    }

    void iniciaProgresoReproduccion(double duracion) {
        // Resets time label and bar, then starts the progress task. While reproduciendo is true
        // the task turns the current tick into minutes and seconds, updates label and bar unless
        // the user drags, and posts itself again after 500 ms. Once reproduciendo is false it ends
        // chord playback, hides the playback bar and shows the mode button, without reposting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        keyLabel.setText("00:00");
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
                    // Seconds = tick / duracionTicks * duracionMs / 1000: tick 48000 of 96000 in a
                    // 240000 ms song gives 120 s, shown as 02:00.
                    int segundosTotales = (int) (1.0 * tick / duracionTicks * duracionMs / 1000.0);
                    int segundos = segundosTotales % 60;
                    int minutos = segundosTotales / 60 % 60;
                    // A time past the song length resets the display to 00:00.
                    if (segundos * 1000 + 60000 * minutos > duracionMs) {
                        contadorActualizaciones = 0;
                        barraDeslizante.setProgress(0);
                        minutos = 0;
                        segundos = 0;
                    }
                    handler.postDelayed(pendingTask, 500L);
                    final int min = minutos;
                    final int seg = segundos;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mientras el usuario arrastra la barra no se actualiza
                            if (!arrastrando) {
                                keyLabel.setText(String.format("%02d:%02d", min, seg));
                                float progreso = (float) (tick * 1.0 / duracionTicks * 1.0 * barraDeslizante.getMax());
                                barraDeslizante.setProgress((int) progreso);
                            }
                        }
                    });
                    contadorActualizaciones++;
                    return;
                }
                terminaReproduccionAcordes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChipsVisibility(View.INVISIBLE);
                        actionButton.setVisibility(View.VISIBLE);
                        actualizaMastil();
                    }
                });
            }
        };
        // A new Handler bound to the calling thread's looper; cancelaTareaPendiente removes
        // pendingTask from it.
        handler = new Handler();
        lanzaActualizacionProgreso();
    }

    public void limpiaMastilReproduccion() {
        // Turns off every playback light, clears the upcoming-note marks and resets all drawn
        // bends; used after seeks, stops and reloads.
        for (int i = 0; i < TECLAS_TOTALES; i++) {
            estadoMastil.apagaTrasteReproduccion(i);
        }
        Arrays.fill(estadoMastil.proximaPlay, false);
        for (int i = 0; i < stringCount; i++) {
            estadoMastil.ponBend(i, 0.0f, estadoMastil.bendXs[i]);
        }
        refrescaMastil();
    }

    void terminaReproduccionAcordes() {
        // Tells the chord set that playback ended and refreshes the chord panel.
        MisAcordes.get(this).acabaReproduccion();
        actualizaAcordeActual();
    }

    boolean pistaSilenciada(int pista) {
        // Mute flags are stored per song source and track as mutePista_<source>_<track>; without
        // session data nothing is muted.
        if (songData == null) {
            return false;
        }
        return getSharedPreferences("Preferencias", MODE_PRIVATE)
                .getBoolean("mutePista_" + songData.optString("fuente", defaultSource) + "_" + pista, false);
    }

    public void muestraSiProcedeInterstitial(float porcentaje) {
        // For non-premium users while neither recording nor playing. When ads are available and
        // the interstitial answers SIN_ANUNCIO, and the base wait has passed since the last
        // interruption, a rating request or the VIP offer is shown and the ad clock updated;
        // trasIntersticial runs on every SIN_ANUNCIO answer. Exceptions are only logged.
        if (!premium) {
            try {
                if (anunciosDisponibles(this) && !grabando && !reproduciendo
                        && GestorAnuncios.get().intersticial().muestraSiProcede(this)
                        == ResultadoIntersticial.SIN_ANUNCIO) {
                    long esperaBaseIntersticial = GestorAnuncios.get().config().esperaBaseIntersticial;
                    if (GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() >= esperaBaseIntersticial) {
                        boolean pideVoto = ControlVoto.pideVoto(false, this, this);
                        if (pideVoto || offerVipDefault()) {
                            GestorAnuncios.get().reloj().marcaPromoPropia();
                            GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
                        }
                    }
                    trasIntersticial();
                }
            } catch (Exception e) {
                utilidades.ClaseUtilidad.Logg("error en muestrasiprocede " + e.toString());
            }
        }
    }

    void positionInstruments(boolean resetScroll) {
        // Sizes the neck and everything on it from the screen height, zoom and tab state,
        // re-reading the mode validated to 0..2; then, after the string views are laid out,
        // rebuilds hit areas and the scale note overlay. resetScroll is passed only to
        // calculaAreasTeclas.
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);

        // Recuperamos el modo visual
        viewMode = validaPreferencia("modo", prefs.getInt("modo", 0), 3, 0);

        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // ── Mástil: alto proporcional al zoom ─────────────────────
        float alturaDisponible = screenHeight * 0.8695652f - alturaBarraSuperior;
        View tabView = findViewById(brirora.guitar.solo.hd.R.id.mastil);


        if (this.tabView != null && this.tabView.getVisibility() == View.VISIBLE) {
            if (tabView != null && tabView.getHeight() > 0) {
                alturaDisponible = Math.min(alturaDisponible, tabView.getHeight());
            }
        }

        // isTab holds only for a visible, maximized tab whose container is measured; the neck then
        // sits below the chip row.
        boolean isTab = isTabVisible() && tabView != null && tabView.getHeight() > 0;
        int headerBottom = isTab ? getHeaderBottom() : 0;

        if (isTab) {
            int espacioUtil = tabView.getHeight() - headerBottom;
            alturaDisponible = Math.min(alturaDisponible, espacioUtil);
        }

        float zoom = prefs.getFloat("nivelZoom", 0.95f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // With a 1080 px screen and a 150 px top bar the space is 1080 * 0.8695652 - 150 ≈ 789 px;
        // zoom 0.95 gives about 749 px.
        int nh = (int) (alturaDisponible * zoom);
        float[] bounds = isTab ? measureImageBounds() : null;
        // Tab mode ignores zoom and enlarges the image so its opaque part alone fills the space:
        // with the fallback bounds and 400 px, ceil(400 / 0.9225) = 434.
        if (isTab) nh = (int) Math.ceil(alturaDisponible / (bounds[1] - bounds[0]));
        params.height = nh;
        float ref = nh;

        // Ancho derivado del alto y la proporción de la imagen base
        int nw = (int) (7.2932863f * ref);

        float estirado = 1f;
        // Width keeps the base image ratio, so 749 px tall gives about 5462 px wide. In tab mode a
        // narrower neck is stretched to the container width and the factor goes to the background
        // and markers.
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
            // Tab mode shifts the scroll view so the opaque top of the image meets the header
            // bottom, and centres it horizontally when narrower.
            float ty = !isTab ? 0f :
                    headerBottom - bounds[0] * ref
                            - (tabView.getHeight() - nh) / 2f;
            scrollPiano.setTranslationY(ty);
            float tx = !isTab ? 0f :
                    Math.max(0f, (tabView.getWidth() - nw) / 2f);
            scrollPiano.setTranslationX(tx);

        }

        // Clipping to the opaque rows hides the transparent margins in tab mode.
        fretboardImage.setClipBounds(
                !isTab ? null :
                        new Rect(0, Math.round(bounds[0] * ref), nw, Math.round(bounds[1] * ref)));




        // colorSampler is hidden in tab mode but still sized below, so it matches when shown again.
        if (colorSampler != null) {
            // The glow is sized below even while hidden, so it matches when shown again.
            colorSampler.setVisibility(isTab ? View.GONE : View.VISIBLE);
        }
        if (colorSampler != null) {
            RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) colorSampler.getLayoutParams();
            cp.height = nh;
            cp.width = nw;
            cp.setMargins(0, 0, 0, 0);
            colorSampler.setLayoutParams(cp);
            colorSampler.setShift(ref * 0.038f);

            colorSampler.requestLayout();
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
        // The chord panel takes half of fretboardWidth, the screen width. Left-handed mode shifts it
        // onto the other half.
        chordParams.width = fretboardWidth / 2;
        chordParams.gravity = Gravity.CENTER_VERTICAL;
        if (!leftHanded)
            chordParams.setMargins(0, 0, 0, 0);
        else
            chordParams.setMargins((fretboardWidth) / 2, 0, 0, 0);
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
        // For example, a screenHeight of 1100 at zoom 0.95 gives a 47.5 px text size.
        float textoAcorde = screenHeight / 22.0f * zoom;
        // Chord buttons are 15% of the neck tall with 1.5% margins and a sixth of the screen width
        // times zoom wide: 2000 * 0.95 / 6 ≈ 316 px; negative padding cancels the margin inside.
        // Text size is screen height / 22 * zoom.
        for (int i = 0; i < botonesAcorde.length; i++) {
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    0, (int) (0.15f * ref));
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
            bottomLabel.setMaxWidth(fretboardWidth / 2 - padding);
            bottomLabel.measure(
                    View.MeasureSpec.makeMeasureSpec((fretboardWidth) / 2, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) bottomLabel.getLayoutParams();
            labelParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            labelParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // The hint is centred under the chord panel, at 75% of the width normally and 25% when
            // left-handed, and never past the left edge.
            float centroDerecha = ((fretboardWidth) * (leftHanded ? 0.25f : 0.75f));

            int leftPos = (int) centroDerecha - bottomLabel.getMeasuredWidth() / 2;
            labelParams.leftMargin = Math.max(0, leftPos);

            labelParams.topMargin = 0;
            labelParams.bottomMargin = (int) (10 * density);

            bottomLabel.setLayoutParams(labelParams);
        }

        // ── Rasgueo ───────
        if (botonesRasgueo != null) {
            int anchoC = (int) ((float) fretboardWidth / 6 * zoom);
            botonesRasgueo.situa(fretboardWidth, anchoC, nh, leftHanded, margenAcorde, textoAcorde);
        }

        // ── Cuerdas: grosor en px, recalculado con la nueva altura ────────
        float porcAltura = VistaCuerdas.PORCENTAJES_VERTICALES[1] - VistaCuerdas.PORCENTAJES_VERTICALES[0];
        // String thickness is 95% of a string gap; string i is centred on entry 5 - i of the
        // position table, so string 0 uses the last entry.
        int grosor = (int) (porcAltura * ref * 0.95f);
        for (int i = 0; i < stringCount; i++) {
            RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sp.width = nw;
            sp.height = grosor;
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
        // The navigator gets the shared neck state to show sounding notes.
        if (fretboardNavigator != null) fretboardNavigator.ponEstado(estadoMastil, leftHanded);

        if (viewMode == MODO_ACORDE) showControls();

        fretboardContainer.requestLayout();

        // hasta que no se hayan posicionado las cuerdas no avanzamos
        stringViews[0].getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so later layouts do not rebuild the overlay again.
                        stringViews[0].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (leftHanded) {
                            scrollMastil.setScrollX(fretboardContainer.getWidth());
                        }

                        int[] loc = new int[2];
                        GuitarSoloHDActivity.this.fretboardImage.getLocationOnScreen(loc);
                        // Stores the neck image's screen top in bgScaleMode.
                        bgScaleMode = loc[1];
                        // The note loop below reads squares for every scale note, so this call
                        // comes first.
                        calculaAreasTeclas(resetScroll);


                        // Scale notes and tonics for the current root and scale, one flag per key
                        // index.
                        scaleNotes = ClaseUtilidad.dameArrayEscalas(escala, notaBase, leftHanded);
                        squareSelected = ClaseUtilidad.dameArrayTonicas(notaBase, leftHanded);
                        float gridY = stringViews[5].getHeight();
                        float totalPx = fretboardImage.getHeight();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The overlay is rebuilt from scratch: one square label per scale
                                // note, 1.05 times the height of stringViews[5], placed on its
                                // fret cell and centred on its string's vertical position.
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

                                    int string = (int) (i / fretsPerString * 1.0f);
                                    int fret = i % fretsPerString;
                                    float pixelY = totalPx * VistaCuerdas.PORCENTAJES_VERTICALES[5 - string];
                                    float pixelX = squares[i].x + (squares[i].ancho - gridY) / 2.0f;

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
                                // Built in every mode but kept hidden outside scale mode.
                                if (viewMode != MODO_ESCALA) overlayLayout.setVisibility(View.GONE);

                            }
                        });
                    }
                });
    }

    void guardaPistaSilenciada(int pista, boolean silenciada) {
        // Stores the mute flag per song source and track; nothing happens without session data.
        if (songData == null) {
            return;
        }
        getSharedPreferences("Preferencias", MODE_PRIVATE).edit()
                .putBoolean("mutePista_" + songData.optString("fuente", defaultSource) + "_" + pista, silenciada)
                .apply();
    }

    void lanzaActualizacionProgreso() {
        // Runs the first tick at once on the calling thread; the task reposts itself from then on.
        pendingTask.run();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==CODIGO_CANCION){
			 // The song list was cancelled, so undo what the play click did: uncheck and re-enable
			 // play, re-enable record, and clear the playing flag.
			 if(resultCode!=RESULT_OK) {
                 botonAlternar.setChecked(false);
                 botonAlternar.setEnabled(true);
                 botonGrabar.setEnabled(true);
                 reproduciendo=false;
                 updateTabVisibility();
                 return;
             }
			// The song list can ask for the privacy form instead of a song; the controls are
			// restored and nothing loads.
			if(data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado,false)){
				compruebaConsentimiento(true);
				botonAlternar.setChecked(false);
				botonAlternar.setEnabled(true);
				botonGrabar.setEnabled(true);
				return;
			}
			int codigo=data.getIntExtra("codigo",0);
			// Play and record stay disabled while LoadSongTask loads the song on its own
			// thread.
			botonAlternar.setEnabled(false);
			botonGrabar.setEnabled(false);
			botonGrabar.setChecked(false);
			botonAlternar.setChecked(false);
			String nombreArchivo=data.getStringExtra("nombre_archivo");
			boolean backpressed=data.getBooleanExtra("backpressed",false);
			boolean demoPremium=data.getBooleanExtra("demo_premium",false);
			// Closed with back: nothing loads and the method returns.
			if(!backpressed)
				new Thread(new LoadSongTask(this, codigo, nombreArchivo,demoPremium)).start();
			else{
				return;
			}
		}else if(requestCode==CODIGO_RESULTADO_SELECCIONADOR_PACK){//RESULTADO DE CAMBIAR PACK
            // Pack chooser result: only the chosen pack is re-read.
            packElegido=getSharedPreferences("Preferencias",0).getInt(CLAVE_PACK,1);
        }else if(requestCode==CODIGO_COMPRA){
			// A purchase flow reported as successful that compraPremium does not confirm shows the
			// no-response notice.
			if(resultCode==RESULT_OK && !GestorCompras.get().compraPremium(this)) {
				DialogoGlass.muestraAvisoCompraSinRespuesta(this);
			}
        }else if(requestCode==CODIGO_RESULTADO_GRABAR){
			if(resultCode==RESULT_OK){
				boolean votar=data.getBooleanExtra(ConstantesYBancos.claveDeterminarVotarSocial,false);
				utilidades.ClaseUtilidad.Logg("votar es "+votar);
				// After a saved recording the result may request a rating prompt, which is then
				// forced.
				if(votar){
                    ControlVoto.pideVoto(true, this,this);
                }
			}
        }else if(requestCode==CODIGO_SELECCIONADOR_INSTRUMENTOS){
			// The instrument selector's closing is counted whatever the result.
			ContadorPreferencias.registraCierreSelector(this, getSharedPreferences("Preferencias",0));
			if(resultCode==RESULT_OK) {
                boolean pulsadoVip=data.getBooleanExtra("pulsado_vip",false);
                utilidades.ClaseUtilidad.Logg("Es instrumento vip "+pulsadoVip);
                if(pulsadoVip){
                    showVipDialog(true);
                }else if(data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado,false)){
					compruebaConsentimiento(true);
				}else {
                    // A plain instrument pick redraws the design and may show an interstitial.
                    applyDesign(true);
					muestraSiProcedeInterstitial(1.0f);
				}
			}
		}else if (requestCode==RETORNO_AJUSTES) {
            // Settings result, handled in order: VIP, effects, metronome and zoom requests each
            // end the handling there; tuning and speed are applied before the zoom check,
            // handedness, recording option, orientation and transposition after it.
            if(data==null)  return;
			boolean cambiadoGrabacion=data.getBooleanExtra(CLAVE_GRABACION,false);
			boolean cambiadoZurdo=data.getBooleanExtra(CLAVE_ZURDO,false);
            boolean cambiadoOrientacion=data.getBooleanExtra(CLAVE_ORIENTACION_CAMBIADA,false);
            if(data.getBooleanExtra("pulsado_vip",false)){
                showVipDialog(true);
                return;
            }
            updateJackShortcut();
			syncMetronomeToggle();
            if(data.getBooleanExtra("abrir_efectos",false)){
                openRealTimeEffects();
                return;
            }
            if(data.getBooleanExtra("abrir_metronomo",false)){
                toggleMetronome();
                return;
            }
			if(data.getBooleanExtra("cambiada_afinacion",false)){
				afinacion=getSharedPreferences("Preferencias",0).getInt("afinacion_instrumento",0);
				updateHintVisibility();
			}
			if(data.getBooleanExtra("cambiada_velocidad",false)){
				velocidadReproduccion=getSharedPreferences("Preferencias",0).getFloat("velocidadReproduccion",1.0f);
				midi.ponVelocidad(velocidadReproduccion);
			}
            if(data.getBooleanExtra("abrir_zoom",false)){
                muestraDialogoZoom();
                return;
            }
            // Handedness change: redesign, re-layout, redraw the chord and scroll to the player's
            // side.
            if(cambiadoZurdo){
				leftHanded=getSharedPreferences("Preferencias",0).getBoolean("modoZurdo",false);
                applyDesign(true);
                positionInstruments(false);
				compruebaVisibilidadAcorde();
				if(leftHanded){
					scrollMastil.setScrollX(fretboardContainer.getWidth());
				}else{
					scrollMastil.setScrollX(0);
				}
			}
            utilidades.ClaseUtilidad.Logg("cambiado grabacion es "+cambiadoGrabacion);
			if(cambiadoGrabacion){
				utilidades.ClaseUtilidad.Logg("entramos en cambiado grabacion");
				// Recording option changed: BASS is torn down and started again on the worker
				// task.
				app.ejecutaTask(new Runnable() {
					@Override
					public void run(){
						midi.destruyeBass();
						midi.inicializaBass();
					}
				});
			}
			 if(cambiadoOrientacion){
                recreate();
                return;
            }
			// Transposition defaults to 2, the neutral value for ajustaNota.
			transpose=data.getIntExtra("transpose",2);
			midi.ponTransposicion(transpose);
        }else if(requestCode==CODIGO_SELECCION_MODO){//SELECCIONÓ TIPO DE MODO
		if(resultCode==RESULT_OK){
            // Mode chooser result: the mode and its root and chord or scale are saved before
            // switching, so later preference reads agree.
            int nuevoModo=data.getIntExtra(ConstantesYBancos.claveCambioModo, 0);
            SharedPreferences prefrencias=getSharedPreferences("Preferencias", MODE_PRIVATE);
            SharedPreferences.Editor edit=prefrencias.edit();
            edit.putInt("modo", nuevoModo);
            if(nuevoModo==MODO_ACORDE){//Selecciona el nuevo acorde
                acordeBase=data.getIntExtra(ConstantesYBancos.claveNuevoAcordeBase, 0);
                edit.putInt("acordebase", acordeBase);
            }else if(nuevoModo==MODO_ESCALA){
                escala=data.getIntExtra(ConstantesYBancos.claveNuevaEscala, 0);
                notaBase=data.getIntExtra(ConstantesYBancos.claveNuevaNotaBase, 0);
				utilidades.ClaseUtilidad.Logg("Activityresult escala / notabase son "+escala+"/"+notaBase);
                edit.putInt("notabase", notaBase);
                edit.putInt("escala", escala);
            }
            edit.apply();
            viewMode=nuevoModo;
            // Not forced, so an active recording or playback blocks the switch.
            cambiaModo(viewMode, false,false);
            if(viewMode==MODO_ESCALA){
                // Scale mode needs the overlay rebuilt for the new root and scale.
                positionInstruments(false);
            }
                // Posted 300 ms later for every accepted mode result.
                mainHandler.postDelayed(createBendTask(2.0f),300);
			}
		}
    }

    @Override
	public void onClick(View v) {
		// Clicks are ignored until the splash is gone and autoScroll is set.
		if(!autoScroll) return;
		final int idBoton=v.getId();
		for(int i=0;i<chordCount;i++){
			// Chord buttons act as a radio group: the tapped one is checked, the others unchecked,
			// and its frets become current; while recording the change is written to the chord
			// track.
			if(v==botonesAcorde[i]) {
                botonesAcorde[i].setChecked(true);
				acordeSeleccionado=i;
                chordFingering=obtieneTrastesAcorde(acordeSeleccionado);
				compruebaVisibilidadAcorde();

                if(grabando)
                    midi.cambiaAcordeGrabacion(acordeSeleccionado);
				for(int j=0;j<chordCount;j++)
					if(j!=i)
						botonesAcorde[j].setChecked(false);
                cargaBotonesAcorde(acordeBase);
                return;
			}
		}
		switch(idBoton){
        case R.id.botonEfectos:
            GestorCompras.get().consumeParaPruebas("premium", new Runnable() {
				@Override
				public void run(){
					utilidades.ClaseUtilidad.Logg("consumido");
				}
			});
            if(hayReproduccionEnCurso())break;
            // Live effects are removed while the selector is open; onResume hooks them again.
            startActivityForResult(new Intent(this, SelectorEfectos.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), CODIGO_EFECTOS);
			midi.paraEfectos(false);
			return;
        case R.id.botonJack:
			openRealTimeEffects();
			return;
		case R.id.botonMetronomo:
			toggleMetronome();
			return;
		case R.id.selectorModos:
			if(hayReproduccionEnCurso())break;
			startActivityForResult(new Intent(this, SeleccionarModo.class), CODIGO_SELECCION_MODO);
			return;
		case R.id.cambiarGuitarra:
			// Configures and opens the instrument slider; each anadeInstrumento takes a pack
			// number, name, image, two flags and a sample.
			ParametrosInstrumentos instrumentParams = new ParametrosInstrumentos();
			instrumentParams.setClavePack("pack_selector");
			ContadorPreferencias.registraAperturaSelector(getSharedPreferences("Preferencias", MODE_PRIVATE));
			instrumentParams.setFactorSeparacion(1.1f);
			instrumentParams.setIdImagenOscurecer(R.drawable.ui_oscurecer_suave);
			instrumentParams.setFactorAnchuraHalo(1.25f);
			instrumentParams.setIdImagenAd(R.drawable.slide_guitar_ad);
			instrumentParams.setIdImagenFoco(R.drawable.ui_luz);
			instrumentParams.setIdImagenVIP(R.drawable.slide_guitar_vip);
			instrumentParams.setVip(premium);
			instrumentParams.setCodigoBloqueRewarded("ca-app-pub-0000000000000000/0000000000");
			instrumentParams.setTituloSuperior(getResources().getString(R.string.slider_parametro_titulo));
			instrumentParams.setClaveDialogoPersonalizada(ConstantesYBancos.claveDialogoPersonalizado);
			final SelectorInstrumento instrumentSelector = new SelectorInstrumento(this, instrumentParams);
			instrumentSelector.anadeInstrumento(5, getResources().getString(R.string.clean_electric), R.drawable.slide_guitar_limpia, false, false, R.raw.e_clean);
			instrumentSelector.anadeInstrumento(1, getResources().getString(R.string.guitarra_flam), R.drawable.slide_guitar_spanish, false, true, R.raw.spanish);
			instrumentSelector.anadeInstrumento(2, getResources().getString(R.string.guitarra_acust), R.drawable.slide_guitar_acustic, false, true, R.raw.acustica);
			instrumentSelector.anadeInstrumento(3, getResources().getString(R.string.guitarra_pop), R.drawable.slide_guitar_pop, false, true, R.raw.brit);
			instrumentSelector.anadeInstrumento(4, getResources().getString(R.string.guitarra_rock), R.drawable.slide_guitar_overdrive, false, true, R.raw.overdrive);
			instrumentSelector.anadeInstrumento(6, getResources().getString(R.string.banjo), R.drawable.slide_guitar_banjo, false, true, R.raw.banjo);
			instrumentSelector.anadeInstrumento(7, getResources().getString(R.string.twelve_strings), R.drawable.slide_guitar_twelvestrings, false, true, R.raw.twelve_strings);
			instrumentSelector.anadeInstrumento(8, getResources().getString(R.string.guitarra_solista), R.drawable.slide_guitar_solista, false, true, R.raw.solowah);
			instrumentSelector.anadeInstrumento(9, getResources().getString(R.string.guitarra_elect), R.drawable.slide_guitar_electrica, false, true, R.raw.electric);
			instrumentSelector.anadeInstrumento(10, getResources().getString(R.string.guitarra_jazz), R.drawable.slide_guitar_jazz, false, true, R.raw.jazz);
			// The interstitial is preloaded for when the selector closes.
			precargaIntersticial();
			instrumentSelector.muestraSliderInstrumentos(CODIGO_SELECCIONADOR_INSTRUMENTOS);
			return;

		case R.id.play:
			 // Not playing: the song list opens. Play is checked and disabled, and record
			 // disabled, until its result arrives.
			 if(!reproduciendo)  {
                 precargaIntersticial();
                 botonAlternar.setChecked(true);
                 botonAlternar.setEnabled(false);
                 botonGrabar.setEnabled(false);
                 Intent i = new Intent(this, ListadoPlayParaFragmentos.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                 i.putExtra(ConstantesYBancos.claveDialogoPersonalizado, ConstantesYBancos.claveDialogoPersonalizado);
                 startActivityForResult(i, CODIGO_CANCION);
                 i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                 return;
             }
			 // Stop order: halt MIDI, clear the neck, reset flags and bend, then refresh the
			 // button and re-enable record.
			 if(reproduciendo){
                 midi.paraReproduccion();
                 limpiaMastilReproduccion();
                 reproduciendo=false;
                 stopPlayback();
                 updateTabVisibility();
                 reiniciaEstadoBend();
                 reproduccionPausada=false;
                 updatePlayPauseButton();
                 botonGrabar.setEnabled(true);
                 muestraSiProcedeInterstitial(1.0f);
                 return;
             }
			 break;
		 case R.id.record:
			if(!grabando) {
				// The take's first note stores the mode's settings: root and selected chord in
				// chord mode, root and scale in scale mode, zeros in solo mode.
				int lower=0;
				int upper=0;
				if(viewMode==MODO_ACORDE){
					lower=acordeBase;
					upper=acordeSeleccionado;
				}
				if(viewMode==MODO_ESCALA){
					lower=notaBase;
					upper=escala;
				}
				// Tempo 120 matches the 480 ticks per 500 ms used when events are stamped.
				midi.iniciaArchivoMidi(120,viewMode,lower,upper);
				grabando = true;
				botonAlternar.setEnabled(false);
			}else{
				grabando=false;
				botonAlternar.setEnabled(true);
                if(botonesRasgueo!=null)
                    botonesRasgueo.corta();
				// A take with no notes is discarded with a toast and no file.
				if(midi.dimeNumeroTeclasGrabadas()!=0) {
                    midi.grabaArchivoMidi();
                }else{
					Toast.makeText(getApplicationContext(),R.string.no_sound,Toast.LENGTH_SHORT).show();
                    botonAlternar.setEnabled(true);
                }
			}
			return;
		 default:
			 break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		app = (MyApplication) getApplicationContext();
		ocultaBarrasSistema();

		// Real metrics include system bar areas; height and width feed layout, button sizes and
		// the chord panel.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		this.screenHeight = metrics.heightPixels;
		this.fretboardWidth = metrics.widthPixels;
		bannerController = GestorAnuncios.get().nuevoBanner();
		// The top bar keeps the banner height even for premium users, so the layout is the same
		// for both.
		alturaBarraSuperior = bannerController.alturaPxIgnorandoPremium(this) ;
		float dpiX = metrics.xdpi;
		float dpiY = metrics.ydpi;
		double anchoPulgadas = this.fretboardWidth / dpiX;
		double altoPulgadas = this.screenHeight / dpiY;

		// Screen diagonal in inches from the width and height over their dpi.
		this.pulgadasPantalla = Math.sqrt(Math.pow(anchoPulgadas, 2) + Math.pow(altoPulgadas, 2));
		utilidades.ClaseUtilidad.Logg("el dispositivo tiene pulgadas " + this.pulgadasPantalla);
		SharedPreferences miPreferencia = getSharedPreferences("Preferencias", MODE_PRIVATE);
		SharedPreferences.Editor editorPreferencia = miPreferencia.edit();
		premium = miPreferencia.getBoolean("premium", false);
		packElegido = miPreferencia.getInt("pack_elegido", 1);
		// Preferences are read before super.onCreate; views are set up after it.
		super.onCreate(savedInstanceState);

		this.metronome = new Metronome(this);
		// numeroEjecuciones gets the launch count stored before this run, so registra receives true only
		// on the very first launch.
		ContadorPreferencias.registra(this, miPreferencia,(numeroEjecuciones = miPreferencia.getInt("ejecuciones", 0)) == 0);
		packElegido = miPreferencia.getInt("pack_elegido", 1);

		ultimaDescargaServidor = System.currentTimeMillis();

		// Carga en segundo plano de analytics, midi y preferencias
		app.ejecutaTask(new Runnable()
			{
				public void run()
				{
					//Elementos pesados; todos a thread secundario
					analytics = FirebaseAnalytics.getInstance(GuitarSoloHDActivity.this);
					// The engine is created here, off the UI thread, so midi stays null until this
					// runs; touch handling and many other methods return early meanwhile.
					midi = new ClaseMidi();

					SharedPreferences miPreferencia = getSharedPreferences("Preferencias", MODE_PRIVATE);
					transpose = miPreferencia.getInt("transpose", 2);
					afinacion = miPreferencia.getInt("afinacion_instrumento", 0);
					midi.ponTransposicion(transpose);
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							updateHintVisibility();
						}
					});
					// Fetches the server configuration on this worker thread; the consent check is
					// posted to the UI afterwards.
					pideDatosServidor();
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							compruebaConsentimiento(false);
						}
					});
					// From API level TIRAMISU notifications are set up only once the launch count
					// is above 2; below it on every launch.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
					{
						//Para android 13: solo a partir de la tercera ejecución
						if (numeroEjecuciones > 2)
						{
							initNotifications();
						}
					}
					else
					{
						initNotifications();
					}

				}
			});



		// The stored count becomes numeroEjecuciones + 1, while numeroEjecuciones keeps the earlier value for the
		// rest of this run.
		editorPreferencia.putInt("ejecuciones", numeroEjecuciones + 1);
		editorPreferencia.apply();

		leftHanded = miPreferencia.getBoolean("modoZurdo", false);
		ultimaDescargaServidor = miPreferencia.getLong("t_ultima_descarga_servidor", 0);
		setContentView(R.layout.activity_main_drawerlayout);
		FrameLayout animacionBase = findViewById(R.id.FrameLayout1);
		animacionSplash = AnimationHelper.inflateAndCreateController(GuitarSoloHDActivity.this,animacionBase);
		// The splash shows at once; quitamosSplashYMostramosCosas, the premium timer or the 10 s
		// fallback hide it.
		animacionSplash.setVisible(true,0);
		tiempoInicio = System.currentTimeMillis();
		bannerContainer = findViewById(R.id.barrasuperior);
		ViewGroup. LayoutParams params = bannerContainer.getLayoutParams();
		params.height = alturaBarraSuperior;
		bannerContainer.setLayoutParams(params);

		// Non-premium: StartupTimerTask runs after 3.1 s.
		if (!premium)
		{
			Timer t = new Timer();
			t.schedule(new StartupTimerTask(this), 3100L);
		}
	 	if(premium==true)
		{
			bannerContainer.setVisibility(View.INVISIBLE);
			Timer t = new Timer();
			t.schedule(new TimerTask()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									animacionSplash.setVisible(false,800);
									autoScroll=true;
									scheduleAdCheck();
								}
							});

					}
				},3000);
		}
		Timer t2 = new Timer();

		// Fallback after 10 s: if the splash's isVisible() still returns 0, it is hidden and touch
		// enabled.
		t2.schedule(new TimerTask()
			{
				public void run()
				{
					runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								utilidades.ClaseUtilidad.Logg( "Aninmador splash es visible es " + animacionSplash.isVisible() );
								if(animacionSplash.isVisible()==0){animacionSplash.setVisible(false,800);
									autoScroll=true;
								}
							}
						});
				}
			},10000);

		scrollMastil = findViewById(R.id.scrollPianoGrande);

		scrollMastil.setOnScrollChangeListener(new View.OnScrollChangeListener()
			{
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
				{
					if (stringsView != null)
					{
						stringsView.invalidate();
					}
				}
			});
		fretboardContainer = findViewById(R.id.piano_solo);
		// All neck touches go to procesaPulsacionGuitarra.
		fretboardContainer.setOnTouchListener(new RelativeLayout.OnTouchListener()
			{
											  
				public boolean onTouch(View v, MotionEvent event)
				{
					return procesaPulsacionGuitarra(v, event);
				}
			});

		// Six entries, one fret per string, until a chord is selected.
		chordFingering = new int[6];
		loadChordNames();
		this.botonGrabar = findViewById(R.id.record);
		this.botonGrabar.setOnClickListener(this);

		this.botonAlternar = findViewById(R.id.play);
		this.botonAlternar.setOnClickListener(this);

		this.actionButton = findViewById(R.id.selectorModos);
		this.actionButton.setOnClickListener(this);

		fretboardNavigator = findViewById(R.id.navegadorMastil);
		fretboardNavigator.ponColorAcento(ContextCompat.getColor(this, R.color.color_accent));
		// Dragging the navigator scrolls the neck to the given x.
		fretboardNavigator.ponOyente(new NavegadorMastil.AlMover()
			{
				public void mueveA(int fretNum)
				{
					scrollMastil.scrollTo(fretNum, 0);
				}
			});
		// Replaces the listener set above; each scroll moves the navigator and redraws the neck
		// views, stringsView included.
		scrollMastil.setOnScrollChangeListener(new View.OnScrollChangeListener()
			{
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
				{
					fretboardNavigator.ponPosicion(scrollX);
					refrescaMastil();
				}
			});
		contentFrame = findViewById(R.id.mastil);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.limpiarCambioDiseno = true;
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		this.botonCambiarGuitarra = findViewById(R.id.cambiarGuitarra);
		this.botonCambiarGuitarra.setOnClickListener(this);
		this.botonera = findViewById(R.id.botonera);

		this.botonOpciones= findViewById(R.id.opciones);
		this.botonOpciones.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					openSettings();

				}
			});

		botonEfectos = findViewById(R.id.botonEfectos);
		botonEfectos.setOnClickListener(this);
		botonMetronomo = findViewById(R.id.botonMetronomo);
		botonMetronomo.setOnClickListener(this);
		syncMetronomeToggle();
		actionButton2 = findViewById(R.id.botonJack);
		actionButton2.setOnClickListener(this);
		updateJackShortcut();

		this.botonBucle = findViewById(R.id.slideButton);
		// The slide toggle is saved at once; in solo and scale mode it decides inPlayZone.
		this.botonBucle.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					modoSlide = botonBucle.isChecked();

					SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
					editor.putBoolean("modoSlideGuitarra", modoSlide);
					editor.apply();
					Toast.makeText(getApplicationContext(), (modoSlide ? R.string.modo_slide_activado : R.string.modo_estirar_activado), Toast.LENGTH_SHORT).show();
				}
			});
		this.modoSlide = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("modoSlideGuitarra", false);
		this.botonBucle.setChecked(modoSlide);
		// Hidden in chord mode.
		this.botonBucle.setVisibility(viewMode==MODO_ACORDE ? View.GONE:View.VISIBLE);

		this.backgroundImage = findViewById(R.id.fondoDetrasGuitarra);

		chipsLayout = findViewById(R.id.controlMP3);
		chordsLabel = findViewById(R.id.tituloCancionMp3);
		setChipsVisibility(View.INVISIBLE);
		keyLabel = findViewById(R.id.posicionActualMp3);
		duracionMp3 = findViewById(R.id.duracionMP3);

		tabView = findViewById(R.id.vistaTab);
		// The tab reads the playback tick through this clock, 0 before the engine exists.
		tabView.ponReloj(() -> midi != null ? midi.dameTickActual() : 0L);
		// Taps in the tab seek: the tick is clamped to 0..duracionTicks - 1, lights cleared and
		// the bar follows. With 9600 ticks and a bar of 1000, tick 4800 puts it at 500.
		tabView.alSaltar(tick -> {
			if (midi != null && reproduciendo && duracionTicks > 0)
			{
				tick = Math.max(0, Math.min(tick, duracionTicks - 1));
				midi.ponPosicionStreamArchivo(tick);
				limpiaMastilReproduccion();
				if (barraDeslizante != null)
				{
					barraDeslizante.setProgress((int) (tick * (long) barraDeslizante.getMax() / duracionTicks));
				}
			}
		});

		botonAyudaBarra = findViewById(R.id.botonAyudaBarra);
		botonAyudaBarra.setOnClickListener(v -> showHelp(false));

		accentLabel = findViewById(R.id.botonTab);
		tabActivada = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("tabActivada", true);

		updateAccentColor();
		// Toggling the tab is saved and applied at once.
		accentLabel.setOnClickListener(v -> {
			tabActivada = !tabActivada;
			getSharedPreferences("Preferencias", MODE_PRIVATE).edit().putBoolean("tabActivada", tabActivada).apply();
			updateAccentColor();
			updateTabVisibility();
		});

		tabMaximizada = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("tabMaximizada", false);
		updateTabLayoutWeights();
		// The tab's own button toggles maximized mode; the neck is repositioned after the next
		// layout while the tab shows.
		tabView.alTocarBoton(() -> {
			tabMaximizada = !tabMaximizada;
			getSharedPreferences("Preferencias", MODE_PRIVATE).edit().putBoolean("tabMaximizada", tabMaximizada).apply();
			updateTabLayoutWeights();
			if (tabView.getVisibility() == View.VISIBLE)
			{
				esperaLayoutMastil();
			}
		});

		bannerImage = findViewById(R.id.botonPausaReproduccion);
		botonBucleA = findViewById(R.id.botonBucleA);
		botonBucleB = findViewById(R.id.botonBucleB);
		botonVelocidadReproduccion = findViewById(R.id.botonVelocidadReproduccion);
		barMarkers = findViewById(R.id.marcasBarra);
		// Pause chip toggles pause; A and B set the loop; the speed chip opens the speed menu.
		bannerImage.setOnClickListener(v -> setPlaybackPaused(!reproduccionPausada));
		botonBucleA.setOnClickListener(v -> syncLoop(true));
		botonBucleB.setOnClickListener(v -> syncLoop(false));
		botonVelocidadReproduccion.setOnClickListener(v -> muestraMenuVelocidad(v));
		botonPistas = findViewById(R.id.botonPistas);
		botonPistas.setOnClickListener(this::muestraMenuPistas);
		etiquetaSesion = findViewById(R.id.etiquetaSesion);
		actualizaTextoVelocidad();
		barraDeslizante = findViewById(R.id.barraMP3);
		barMarkers.ponBarra(barraDeslizante);
		for (int v : new int[]{ R.id.posicionActualMp3, R.id.duracionMP3 })
		{
			TextView te = findViewById(v);
			// Time labels are as wide as "00:00" plus 6%, so the bar does not shift as digits
			// change.
			te.setMinWidth((int) Math.ceil(te.getPaint().measureText("00:00") * 1.06f));
			te.setGravity(Gravity.CENTER);
		}
		TextView botonVelocidadReproduccion2 = botonVelocidadReproduccion;
		// The speed chip fits ".25x" plus 10% and its padding.
		botonVelocidadReproduccion2.setMinWidth((int) Math.ceil(botonVelocidadReproduccion2.getPaint().measureText(".25x") * 1.1f + botonVelocidadReproduccion.getPaddingLeft() + botonVelocidadReproduccion.getPaddingRight()));




		this.barraDeslizante.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// While a song plays, dragging only updates the time label: progress 500 of 1000
				// in a 200000 ms song shows 01:40.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					try
					{
						if (reproduciendo)
						{
							float frac = seekBar.getProgress() * 1.0f / seekBar.getMax();
							float segundos = (float) (frac * duracionMs) / 1000;

							int seg = (int) segundos % 60;

							keyLabel.setText(String.format("%02d:%02d", (int) (segundos / 60 % 60), seg));
						}
					}
					catch (Exception e)
					{
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Stops the progress task from moving the bar under the finger.
					arrastrando = true;
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
					try
					{
						// The seek happens when the finger lifts, followed by clearing the lights.
						if (reproduciendo)
						{
							float frac = seekBar.getProgress() * 1.0f / seekBar.getMax();
							double tick = frac * duracionTicks;
							midi.ponPosicionStreamArchivo(tick);
							limpiaMastilReproduccion();
						}
					}
					catch (Exception e)
					{
					}
					arrastrando = false;
				}

			});

		// Entitlement changes: losing premium shows and re-attaches the banner, gaining it hides
		// the banner; the ad manager is told either way.
		GestorCompras.get().setOnEstadoDerechos((conectado, premium) ->
		{
			if (!premium)
			{
				GuitarSoloHDActivity.this.premium = false;
				try
				{
					bannerContainer.setVisibility(View.VISIBLE);
					scheduleBannerAttach();
				}
				catch (Exception e)
				{
				}
				GestorAnuncios.get().notificaPremiumRevocado();
			} else
			{
				GuitarSoloHDActivity.this.premium = true;
				try
				{
					bannerContainer.setVisibility(View.INVISIBLE);
				}
				catch (Exception e)
				{
				}
				GestorAnuncios.get().notificaPremiumComprado();
			}
		});

		GestorCompras.get().setOnResultadoCompra(new OnResultadoCompra()
			{
				@Override
				public void onCompletada(String productId)
				{
				}

				@Override
				public void onCancelada()
				{
				}

				@Override
				public void onPendiente(String productId)
				{
				}

				@Override
				public void onError(int responseCode, int googleResponseCode, String mensaje)
				{
					// A failed purchase shows the no-response notice, except when the user
					// cancelled or already owns the item.
					if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED
						&&
							responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
					   )
					{
						DialogoGlass.muestraAvisoCompraSinRespuesta(GuitarSoloHDActivity.this);
					}
				}
			});
		GestorCompras.get().ataListenersA(this);
		// The saved chord root is checked against 0..11, defaulting to 3.
		acordeBase = validaPreferencia("acordebase",
									   miPreferencia.getInt("acordebase", 3),
									   fretCount,
									   3);
		// initChordPanel runs before initGraphics, whose layout pass sizes the chord buttons and
		// shows the panel in chord mode.
		initChordPanel();
		initGraphics(true);
		cargaBotonesAcorde(acordeBase);
		velocidadReproduccion = miPreferencia.getFloat("velocidadReproduccion", 1.0f);
	}

	@Override
	public void onDestroy()
	{
		// Frees BASS on the worker task as the activity goes.
		app.ejecutaTask(new Runnable()
			{
				public void run()
				{
					midi.destruyeBass();
				}
			});
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys may bring back the system bars; they are hidden again after 500 ms.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			handler.postDelayed(() -> GuitarSoloHDActivity.this.ocultaBarrasSistema(), 500);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		enPrimerPlano = false;
		if (this.bannerController != null)
		{
			this.bannerController.pause();
		}

		// Strumming stops and its use is recorded.
		if (this.botonesRasgueo != null)
		{
			this.botonesRasgueo.corta();
			this.botonesRasgueo.anotaUso();
		}

		// Stopping playback restores the controls: the play toggle is unchecked, record is enabled
		// again, the fretboard and bend state are reset, and reproduccionPausada is cleared.
		if (reproduciendo)
		{
			this.reproduciendo = false;
			this.botonAlternar.setChecked(false);
			this.botonGrabar.setEnabled(true);
			stopPlayback();
			limpiaMastilReproduccion();
			updateTabVisibility();
			reiniciaEstadoBend();
			reproduccionPausada = false;
			updatePlayPauseButton();
		}

		// A recording in progress is dropped without writing a file; only the flags and buttons
		// are reset.
		if (grabando)
		{
			this.grabando = false;
			this.botonGrabar.setChecked(false);
			this.botonAlternar.setEnabled(true);}
		// BASS is torn down on every pause; onResume starts it again if needed.
		app.ejecutaTask(new Runnable()
			{
				public void run()
				{
					midi.destruyeBass();
				}
			});
		metronome.setEstaPlayingMetronome(false);

		if (this.notificationHelper != null)
		{
			this.notificationHelper.actualizarUltimoUso();
			this.notificationHelper.inicializaComprobacionIntervalos();
		}
		// Ad time and the current root, scale and chord root are saved for the next resume.
		SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
		editor.putLong("tiempo_anuncio", adTimestamp);
		editor.putInt("notabase", notaBase);
		editor.putInt("escala", escala);
		editor.putInt("acordebase", acordeBase);
		editor.apply();
		super.onPause();
	}

    void cancelaTareaPendiente() {
        // Cancels the next scheduled progress tick.
        handler.removeCallbacks(pendingTask);
    }

    void stopPlayback() {
        // The progress task finishes playback on its first run with reproduciendo false: run it
        // now instead of at its next tick.
        cancelaTareaPendiente();
        if (pendingTask != null) pendingTask.run();
    }

    @Override
    protected void onResume() {
        SharedPreferences prefs =
                getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // Set when the effects screen was used; it is cleared and may lead to an interstitial on
        // return.
        boolean volverAnuncio=prefs.getBoolean("efectos_tocados", false);
        if (volverAnuncio) {
            prefs.edit().putBoolean("efectos_tocados", false).apply();
            muestraSiProcedeInterstitial(1.0f);
        }
        super.onResume();
        enPrimerPlano = true;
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
        // Audio is rebuilt on the worker: BASS started if needed, old live effects removed, a new
        // live stream created, the pack's font loaded, the stream resumed if idle and live effects
        // applied.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                if (!midi.isBassStarted()) {
                    midi.inicializaBass();
                }
                midi.paraEfectos(false);
                midi.creaStreamToques();
                loadFontsAndPack();
                if (midi.estaIniciadoStreamToques() != BASS.BASS_ACTIVE_PLAYING) {
                    midi.reanudaStreamToques();
                }
                applyAudioEffects(false);

            }
        });


        final SharedPreferences preferencias =
                getSharedPreferences("Preferencias", MODE_PRIVATE);
        try {
            packElegido = preferencias.getInt("pack_elegido", 1);
        } catch (Exception ex) {
            packElegido = 0;
        }
        adTimestamp = preferencias.getLong("tiempo_anuncio", 0);

        int valNotaBase = preferencias.getInt("notabase", 0);
        // notaBase is checked against 0..11 and escala against the scale table size.
        final int pref = validaPreferencia("notabase", valNotaBase, fretCount, 0);
        notaBase = pref;
        escala = validaPreferencia("escala", preferencias.getInt("escala", 0), ClaseUtilidad.scaleTable.length, 0);
        notaBase=pref;
        acordeBase = validaPreferencia("acordebase", preferencias.getInt("acordebase", 3), fretCount, 3);
        // Runs only while numeroEjecuciones is 0. It backdates the last ad time by adTimeMs minus
        // adTimeInitialMs, so only the initial interval remains to wait. It uses the values from
        // before the reload just below.
        if (numeroEjecuciones == 0) adTimestamp = System.currentTimeMillis() - (adTimeMs - adTimeInitialMs);
        // Intervals default to 60 s, 45 s and 0 ms when never downloaded.
        adTimeMs = preferencias.getLong("t_sin_anuncios", 60000L);
        adTimeFinalMs = preferencias.getLong("t_sin_anuncios_final", 45000L);
        adTimeInitialMs = preferencias.getLong("t_sin_anuncios_inicial", 0L);

        porcentaje = preferencias.getInt("porcentaje", 100);
        porcentajeFinal = preferencias.getInt("porcentaje_final", 100);


        // Defaults differ from processAdResponse: here pos0 and pos5 fall back to chordIndex and
        // pos1 and pos6 to defaultPos5.
        stringOffsets[0] = preferencias.getInt("pos0", chordIndex);
        stringOffsets[1] = preferencias.getInt("pos1", defaultPos5);
        stringOffsets[2] = preferencias.getInt("pos2", -1);
        stringOffsets[3] = preferencias.getInt("pos3", -1);
        stringOffsets[4] = preferencias.getInt("pos4", -1);

        frets[0] = preferencias.getInt("pos5", chordIndex);
        frets[1] = preferencias.getInt("pos6", defaultPos5);
        frets[2] = preferencias.getInt("pos7", -1);
        frets[3] = preferencias.getInt("pos8", -1);
        frets[4] = preferencias.getInt("pos9", -1);




        adHomeFlag = preferencias.getInt("anuncio_inicial_nuevo", 0);

        ultimaDescargaServidor = preferencias.getLong("t_ultima_descarga_servidor", 0);
    }

    void guardaVolumenPista(int pista, float vol) {
        // Volumes are stored per song source and track, like the mute flags.
        if (songData == null) return;
        String fuente = songData.optString("fuente", defaultSource);

        getSharedPreferences("Preferencias", MODE_PRIVATE)
                .edit()
                .putFloat("volPista_" + fuente + "_" + pista, vol)
                .apply();
    }

    public void ponUltimosInstrumentosMenos1() {
        // Forgets every touch and string state without stopping notes; mode changes and ACTION_UP
        // call it.
        pointerMap.clear();
        for (int j = 0; j < stringStates.length; j++)
            stringStates[j] = -1;
    }

    public boolean packSFTienePresetAcordes(int pack) {
        // Packs 2, 3 and 6 upward have a chord preset; 0, 1, 4 and 5 do not.
        return pack == 2 || pack == 3 || pack >= 6;
    }

    public void pideDatosServidor() {

        // Requests the server configuration at most once an hour: with the last download 30
        // minutes ago it returns at once. The response is processed on a worker task; errors are
        // ignored, leaving the stored values in place.
        final long now = System.currentTimeMillis();
        long lastDownload = getSharedPreferences("Preferencias", MODE_PRIVATE).getLong("t_ultima_descarga_servidor", 0);

        ultimaDescargaServidor = lastDownload;
        long caducidadEnMs = horasCaducidad * 3600 * 1000;
        // Within the expiry window since the last download, no request is sent, but ultimaDescargaServidor
        // is still refreshed.
        if (now - lastDownload < caducidadEnMs) return;



        JSONObject jsonBody = new JSONObject();

        String SERVER_URL = "https://config.example/apps_config/json/guitarsolohd.json";
        JSONObject[] respuesta = new JSONObject[1];

        JsonObjectRequest peticionJson = new JsonObjectRequest(Request.Method.GET, SERVER_URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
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

        // 30 s timeout, one retry, backoff multiplier 1.0; responses are not cached.
        peticionJson.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        peticionJson.setShouldCache(false);
        // Añade la petición a la cola de Volley

        VolleySingleton.getInstance(GuitarSoloHDActivity.this).addToRequestQueue(peticionJson);
    }

    /**
     * Multi-touch handler for the neck. Until the splash ends every event is consumed and ignored.
     * Each pointer becomes a BendTouch in pointerMap: down picks key and string, move handles
     * slides, fret changes and bends, and pointer-up or up releases notes. Returning false from a
     * down event makes the view drop the rest of that gesture.
     */
    public boolean procesaPulsacionGuitarra(View view, MotionEvent event) {


        if (autoScroll) {


            // The engine may still be loading; the event is consumed without effect.
            if (midi == null) return true;

            final int maskedAction = event.getActionMasked();
            final int pointerIndex = event.getActionIndex();

            if (viewMode == MODO_ESCALA || viewMode == 0) {

                // Solo and scale mode need the key cells; before they exist the gesture is
                // refused.
                if (squares[0] == null) {

                    return false;
                }
            } else {
                if (viewMode == MODO_ACORDE) {

                    if (barSquares[0] == null) {

                        return true;
                    }
                }
            }

            switch (maskedAction) {

                // Every tracked pointer is re-evaluated on each move event.
                case MotionEvent.ACTION_MOVE: {
                    final int pointerCount = event.getPointerCount();



                    for (int i = 0; i < pointerCount; i++) {

                        final int pointerId = event.getPointerId(i);
                        BendTouch touch = (BendTouch) pointerMap.get(pointerId);
                        if (touch == null) continue;
                        final float bx = event.getX(i), by = event.getY(i);
                        final int ix = (int) bx, iy = (int) by;
                        final int s = touch.string;

                        // Bending touches are resolved only along their own string.
                        int currentKey = dameTeclaEventoResuelta(ix, iy, touch.bending ? s : -1);

                        // Legato hold: a sounding finger that slips off the neck or onto another
                        // string but stays within 0.75 string gaps of its own string's centre is
                        // kept on its string, at the cell under x or at its current fret.
                        if (midi.legatoCuerdasActivo() && touch.fret != -1 && touch.legato) {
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
                            // A silent touch only moves its light; no note is played.
                            if (touch.fret != -1) estadoMastil.apagaTraste(touch.fret);
                            if (currentKey != -1) estadoMastil.enciendeTraste(currentKey);
                            touch.fret = currentKey;
                            refrescaMastil();

                        } else if (currentKey != touch.fret && touch.legato && touch.fret != -1
                                && currentKey != -1 && currentKey / fretsPerString == s
                                && midi.legatoCuerdasActivo() && !midi.cuerdaSuena(s)) {
                            // otro traste de la misma cuerda mientras la cuerda no suena
                            midi.paraNota(touch.fret);
                            // The string no longer rings, so the note stops and the touch becomes
                            // silent at its new fret.
                            estadoMastil.apagaTraste(touch.fret);
                            estadoMastil.enciendeTraste(currentKey);
                            touch.fret = currentKey;
                            touch.legato = false;
                            refrescaMastil();
                        } else if (currentKey != touch.fret) {
                            // Any other fret change makes the touch sounding.
                            touch.legato = true;
                            final int oldFret;
                            // Same-string move in legato mode keeps the old fret for a slide;
                            // otherwise the old note stops and the string's pitch and drawn bend
                            // reset.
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
                                // Velocity 127 for touches started in the play zone, 126 for the
                                // rest.
                                final int velocity = touch.bending ? 127 : 126;
                                final int newS = currentKey / fretsPerString;
                                estadoMastil.enciendeTraste(currentKey);
                                if (oldFret != -1) {
                                    // Slide: deslizaNota glides from the old note and plays the
                                    // new one, then the old note stops.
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
                                    // A fresh note re-anchors the bend at the finger's y.
                                    touch.startY = by;
                                    estadoMastil.ponBend(newS, 0, bx);
                                }

                            } else {
                                touch.fret = -1;   // dedo fuera de cualquier traste: sin nota
                                touch.startY = by;
                            }
                            refrescaMastil();
                        } else if (touch.bending && touch.activa) {
                            // mismo traste: aplica el bend según el movimiento del dedo
                            if (Float.isNaN(touch.startY)) touch.startY = by;
                            // A NaN anchor left by releaseTouch is replaced first, so the bend
                            // restarts from the current y.
                            applyBend(touch, bx, by);
                        }

                    }
                    return true;


                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Last finger up or cancel: every touch is released, strumming stops, all live
                    // notes are silenced and each string's pitch and bend reset before the map is
                    // cleared.
                    while (pointerMap.size() > 0) {

                        releaseTouch(pointerMap.keyAt(0));
                    }

                    if (botonesRasgueo != null) botonesRasgueo.corta();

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



                    // zx is x relative to the visible part of the scroll, which inPlayZone
                    // measures from.
                    int pId = event.getPointerId(pointerIndex);
                    float x = event.getX(pointerIndex),
                            y = event.getY(pointerIndex),
                            zx = x - scrollMastil.getScrollX();
                    boolean deDerechaIzq = inPlayZone(zx);
                    // A finger near a bent string's displaced position belongs to that string.
                    int st = findStringAt(y), ix = (int) x, iy = (int) y;
                    int eventToca = dameTeclaEventoResuelta(ix, iy, st);
                    // No key: in chord mode a tap on a muted string row is kept as a silent touch
                    // on that string, and a touch outside the play zone is kept with no string;
                    // anything else refuses the gesture.
                    if (eventToca == -1) {


                        int tv = -1;
                        if (viewMode == MODO_ACORDE) {
                            tv = dameTeclaEvento(ix, iy, true);
                        }
                        if (tv != -1) {
                            pointerMap.put(pId, new GuitarSoloHDActivity.BendTouch(-1, y, tv, deDerechaIzq));
                        } else {
                            if (!(viewMode == MODO_ACORDE) || deDerechaIzq) return false;
                            pointerMap.put(pId, new GuitarSoloHDActivity.BendTouch(-1, y, -1, false));
                        }
                        return true;
                    }

                    int s = eventToca / fretsPerString;

                    // The highest existing touch on this string decides: without one the new touch
                    // owns the bend.
                    BendTouch prev = findTouchOnString(s, null);
                    boolean hadPrev = prev != null;

                    BendTouch bt = new BendTouch(eventToca, y, s, deDerechaIzq);
                    bt.activa = !hadPrev;
                    pointerMap.put(pId, bt);

                    // In legato mode a fret at or below the held one only lights up, silent and
                    // passive; it can sound later as a pull-off in releaseTouch. With a touch at
                    // fret 5, fret 3 stays silent and fret 7 re-attacks.
                    if (hadPrev && midi.legatoCuerdasActivo()
                            && eventToca % fretsPerString <= fretOf(prev)) {
                        // traste por debajo del que ya está en la cuerda: sólo se marca, sin nota
                        bt.legato = false;
                        bt.activa = false;
                        estadoMastil.enciendeTraste(eventToca);
                        refrescaMastil();

                    } else {
                        // Re-attack in legato mode: other sounding notes on the string stop; if
                        // the string is bent they keep the bend and the new touch stays passive,
                        // otherwise the new touch takes the bend.
                        final boolean legatoMode = hadPrev && midi.legatoCuerdasActivo();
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
                            // tocaNotaReatacando stamps a recorded note one tick later.
                            midi.tocaNotaReatacando(eventToca, 100);
                        } else {
                            final int nVelocity = deDerechaIzq ? 127 : 126;
                            midi.tocaNota(eventToca, nVelocity);
                        }
                        // With an earlier touch the string's bend target is kept, drawn at the old
                        // x when the new touch is passive.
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
        // Focus regained: the system bars are hidden again after 500 ms.
        if (hasFocus) {
            programaAnimacion();
        }
    }

    /**
     * Hides the splash no earlier than 3 s after it appeared: with 1200 ms gone it waits 1800 ms.
     * Then touch is enabled and, for non-premium users, bannerShown is set when the app is in
     * front and the last ad is over 25 s old, before the ad check is scheduled.
     */
    public void quitamosSplashYMostramosCosas() {

        utilidades.ClaseUtilidad.Logg("se llama a quitar splash y mostrar y premium es " + premium);
        utilidades.ClaseUtilidad.Logg("se llama a quitar splash y mostrar y premium es " + premium);
        // 3 segundos desde que empezó el splash
        long tiempoTranscurridoDesdeQueEmpezoElSplash = System.currentTimeMillis() - tiempoInicio;


        long time = 3000L - tiempoTranscurridoDesdeQueEmpezoElSplash;
        if (time < 0) time = 0;
        final GuitarSoloHDActivity actividadActual = this;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            actividadActual.animacionSplash.setVisible(false, 800);
            actividadActual.autoScroll = true;

            if (actividadActual.premium) return;

            final SharedPreferences prefs = actividadActual.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            actividadActual.adHomeFlag = prefs.getInt("anuncio_inicial_nuevo", 1);
            actividadActual.adTimestamp = prefs.getLong("tiempo_anuncio", 0);


            if (actividadActual.isAppInForeground(actividadActual) && (System.currentTimeMillis() - actividadActual.adTimestamp) > (25L * 1000L)) {
                actividadActual.bannerShown = true;


            }


            actividadActual.scheduleAdCheck();


        }, time);
    }

  /**
   * Rebuilds the neck container from scratch, in drawing order: glow, neck image, strings view,
   * six string image views, scale overlay and markers. After the next layout it sizes the buttons
   * when desdeVista, positions everything and re-applies the current mode without forcing.
   */
  void initGraphics(boolean desdeVista) {
    utilidades.ClaseUtilidad.Logg("llamada a inicializa graficos");

    fretboardContainer.removeAllViews();

    overlayLayout = new RelativeLayout(this);

    fretboardImage = null;

    for (int n = 0; n < stringCount; n++)
      stringViews[n] = null;

    for (int n = 0; n < stringCount; n++)
      stringViews[n] = new ImageView(this);

    fretboardContainer.setClipChildren(false);
    fretboardContainer.setClipToPadding(false);

    colorSampler = new BlurGlowView(this);
    fretboardContainer.addView(colorSampler, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT));
    // Reset so checkBackgroundChanged samples the drawable into the new glow view.
    hashFondoMuestreado = 0;

    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);

    fretboardImage = new ImageView(this);
    fretboardImage.setAdjustViewBounds(true);
    fretboardImage.setScaleType(ImageView.ScaleType.FIT_XY);
    fretboardContainer.addView(fretboardImage, imageParams);

    RelativeLayout.LayoutParams stringsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    fretboardContainer.setGravity(Gravity.CENTER_VERTICAL);

    stringsView = new VistaCuerdas(this);
    stringsView.ponEstado(estadoMastil);
    stringsView.ponTextosZonas(getResources().getString(brirora.guitar.solo.hd.R.string.fretboard_strum_slide),
        getResources().getString(brirora.guitar.solo.hd.R.string.fretboard_pitch_bend));
    fretboardContainer.addView(stringsView, stringsParams);
    for (int n = 0; n < stringCount; n++) {
      RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      fretboardContainer.addView(stringViews[n], p);
    }

    fretboardContainer.addView(overlayLayout);

    markersView = new VistaMarcadores(this);
    markersView.ponEstado(estadoMastil);
    markersView.ponVistaCuerdas(stringsView);
    fretboardContainer.addView(markersView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT));

    fretboardContainer.requestLayout();
    fretboardContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        fretboardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        screenHeight = getResources().getDisplayMetrics().heightPixels;

        if (desdeVista) {
          situaBotones();
        }

        positionInstruments(desdeVista);
        // refrescar true makes cambiaModo call applyDesign with false.
        cambiaModo(viewMode, true, false);
      }
    });
  }

  boolean isTabVisible() {
    // True only while tabMaximizada is set and the tab view exists and is visible.
    return tabMaximizada && tabView != null
        && tabView.getVisibility() == View.VISIBLE;
  }

  /**
   * Redraws the three views that read estadoMastil; every change to the neck state is followed by
   * this.
   */
  public void refrescaMastil() {
    if (stringsView != null)
      stringsView.invalidate();

    if (markersView != null)
      markersView.invalidate();

    if (fretboardNavigator != null)
      fretboardNavigator.refrescaSonando();
  }

  /**
   * Builds the chord panel: ten toggles, the first five in leftChordColumn and the rest in
   * bottomLayout, with bottomLayout added first so buttons 5..9 sit left of 0..4. Long presses
   * open the chord editor. Also creates the strum column, the edit hint and the drop D chip; all
   * start hidden.
   */
  void initChordPanel() {
    chordPanel = new LinearLayout(this);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    chordPanel.setLayoutParams(params);
    chordPanel.setOrientation(LinearLayout.HORIZONTAL);

    bottomLayout = new LinearLayout(this);
    bottomLayout.setOrientation(LinearLayout.VERTICAL);

    leftChordColumn = new LinearLayout(this);
    leftChordColumn.setOrientation(LinearLayout.VERTICAL);

    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    for (int n = 0; n < chordCount; n++) {
      botonesAcorde[n] = new ToggleButton(this);
      final int indiceAcorde = n;
      botonesAcorde[n].setOnClickListener(this);
      botonesAcorde[n].setOnLongClickListener(v -> editaAcorde(indiceAcorde));

      botonesAcorde[n].setLayoutParams(params);
      botonesAcorde[n].setAllCaps(false);
      botonesAcorde[n].setTextOn("");
      botonesAcorde[n].setTextOff("");
      botonesAcorde[n].setBackground(ContextCompat.getDrawable(this, brirora.guitar.solo.hd.R.drawable.bg_acorde));

      botonesAcorde[n].setTextColor(
          ContextCompat.getColorStateList(this, brirora.guitar.solo.hd.R.color.selector_texto_modo));

      botonesAcorde[n].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

      Typeface typeface = ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold);

      botonesAcorde[n].setTypeface(typeface);

      if (n < chordCount / 2) {
        leftChordColumn.addView(botonesAcorde[n]);
      }
      else {
        bottomLayout.addView(botonesAcorde[n]);
      }

    }

    chordPanel.addView(bottomLayout);
    chordPanel.addView(leftChordColumn);

    contentFrame.addView(chordPanel);

    chordPanel.setVisibility(View.GONE);

    // Bridge for the strum buttons: toca and para forward to tocaNota and paraNota, indiceEnAcorde
    // maps string c to its key in the current chord or -1, and ilumina lights or unlights a key.
    botonesRasgueo = new RasgueoBotones(this, stringCount, new RasgueoBotones.Mastil() {

      @Override
      public void toca(int c, int t) {
        if (midi != null)
          midi.tocaNota(c, t);
      }

      @Override
      public void para(int c) {
        if (midi != null)
          midi.paraNota(c);
      }

      @Override
      public int indiceEnAcorde(int c) {
        // String 2 at fret 2 gives 52; a muted string gives -1.
        if (chordFingering == null || c < 0 || c >= chordFingering.length) return -1;
        int t = chordFingering[c];
        return t < 0 ? -1 : c * fretsPerString + t;
      }

      @Override
      public void ilumina(int t, boolean on) {
        if (on) {
          estadoMastil.enciendeTraste(t);
        }
        else {
          estadoMastil.apagaTraste(t);
        }

        refrescaMastil();
      }
    });

    contentFrame.addView(botonesRasgueo.columna);
    botonesRasgueo.columna.setVisibility(View.GONE);

    bottomLabel = new TextView(this);
    bottomLabel.setText(brirora.guitar.solo.hd.R.string.pista_editar_acorde);
    bottomLabel.setTextColor(ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_mis_acordes));
    bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    bottomLabel.setTypeface(ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold));
    bottomLabel.setGravity(Gravity.CENTER);
    android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
    float dpLocal = dm.density;
    GradientDrawable bordes = new GradientDrawable();
    bordes.setColor(0xB3000000);
    bordes.setCornerRadius(100 * dpLocal);
    bottomLabel.setBackground(bordes);
    int padH = (int) (14 * dpLocal), padV = (int) (7 * dpLocal);
    bottomLabel.setPadding(padH, padV, padH, padV);
    bottomLabel.setClickable(false);
    bottomLabel.setFocusable(false);
    bottomLabel.setVisibility(View.GONE);
    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.LEFT);
    contentFrame.addView(bottomLabel, params2);

    createDropDLabel();
  }

  /**
   * Fills 36 chord names, three per root starting at Mi: the root, root plus minor suffix, root
   * plus diminished suffix, so index = root * 3 + quality. Index 16 is La minor.
   */
  void loadChordNames() {
    String[] nombres = new String[36];
    nombres[0] = getResources().getString(brirora.guitar.solo.hd.R.string.notaMi);
    nombres[1] = getResources().getString(brirora.guitar.solo.hd.R.string.notaMi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[2] = getResources().getString(brirora.guitar.solo.hd.R.string.notaMi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[3] = getResources().getString(brirora.guitar.solo.hd.R.string.notaFa);
    nombres[4] = getResources().getString(brirora.guitar.solo.hd.R.string.notaFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[5] = getResources().getString(brirora.guitar.solo.hd.R.string.notaFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[6] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostFa);
    nombres[7] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[8] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[9] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSol);
    nombres[10] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSol) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[11] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSol) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[12] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostSol);
    nombres[13] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostSol)
        + getResources().getString(brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[14] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostSol)
        + getResources().getString(brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[15] = getResources().getString(brirora.guitar.solo.hd.R.string.notaLa);
    nombres[16] = getResources().getString(brirora.guitar.solo.hd.R.string.notaLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[17] = getResources().getString(brirora.guitar.solo.hd.R.string.notaLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[18] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostLa);
    nombres[19] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[20] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[21] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSi);
    nombres[22] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[23] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[24] = getResources().getString(brirora.guitar.solo.hd.R.string.notaDo);
    nombres[25] = getResources().getString(brirora.guitar.solo.hd.R.string.notaDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[26] = getResources().getString(brirora.guitar.solo.hd.R.string.notaDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[27] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostDo);
    nombres[28] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[29] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[30] = getResources().getString(brirora.guitar.solo.hd.R.string.notaRe);
    nombres[31] = getResources().getString(brirora.guitar.solo.hd.R.string.notaRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[32] = getResources().getString(brirora.guitar.solo.hd.R.string.notaRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[33] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostRe);
    nombres[34] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[35] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    chordNames = nombres;
  }

  /**
   * Sizes the top bar buttons from the icon band height, capped by the row height. If real heights
   * are missing or the row weight just changed, it runs once more after the next layout.
   */
  public void situaBotones() {

    // LA ALTURA DE LOS BOTONES VIENE DADA POR LA BOTONERA Y LA BANDA DE ICONOS,
    // QUE SOLO TIENEN ALTURA UNA VEZ COLOCADO EL LAYOUT

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    anchoPantalla = size.x;
    altoPantalla = size.y;

    // Fallback height used while a view has no height yet.
    int alturaBarras = (int) ((screenHeight - alturaBarraSuperior) * 0.13043478f);

    View vistaBotonera = findViewById(brirora.guitar.solo.hd.R.id.botonera);

    // La botonera lleva peso 1.5 en su fila
    if (vistaBotonera != null && vistaBotonera.getLayoutParams() instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams peso = (LinearLayout.LayoutParams) vistaBotonera.getLayoutParams();
      // Changing the weight changes the heights, so pesoBotoneraCambiado forces the retry.
      if (peso.weight != 1.5f) {
        peso.weight = 1.5f;
        vistaBotonera.setLayoutParams(peso);
        pesoBotoneraCambiado = true;
      }
    }

    // USAMOS LA ALTURA REAL DE LA FILA DE ICONOS PARA ESCALAR LOS BOTONES, ASÍ CRECEN SEGÚN LA RESOLUCIÓN
    int alturaFila = (vistaBotonera != null && vistaBotonera.getHeight() > 0) ? vistaBotonera.getHeight() : alturaBarras;
    View vistaBandaAcordes = findViewById(brirora.guitar.solo.hd.R.id.bandaIconos);
    int alturaBandaAcordes = (vistaBandaAcordes != null && vistaBandaAcordes.getHeight() > 0) ? vistaBandaAcordes.getHeight() : alturaBarras;
    // UN BOTÓN NO PUEDE SER MÁS ALTO QUE LA FILA: COGEMOS EL MENOR DE AMBOS
    alturaBandaAcordes = Math.min(alturaBandaAcordes, alturaFila);

    // SI AÚN NO HAY ALTURAS REALES (O EL PESO ACABA DE CAMBIAR) SE REPITE UNA VEZ TRAS EL SIGUIENTE LAYOUT
    if (!botonesReintentados && (pesoBotoneraCambiado || vistaBandaAcordes == null || vistaBandaAcordes.getHeight() <= 0
        || vistaBotonera == null || vistaBotonera.getHeight() <= 0)) {
      View vistaEspera = vistaBotonera;
      if (vistaEspera == null) {
        vistaEspera = vistaBandaAcordes;
      }
      if (vistaEspera != null) {
        vistaEspera.post(new Runnable() {
          @Override
          public void run() {
            botonesReintentados = true;
            situaBotones();
          }
        });
      }
    }

    float std = 0.82f, stm = 2.3214285f, mcf = 0.74f, bcm = 0.18f, sdf = 0.9f;

    int diametroBoton, margenBoton;
    // Button diameter is 90% of the band height and the margin 18% of that: a 100 px band gives 90
    // px buttons with 16 px margins.
    diametroBoton = (int) (sdf * alturaBandaAcordes);
    float diametro = diametroBoton;
    margenBoton = (int) (bcm * diametro);

    ViewGroup.LayoutParams lpOpciones = botonOpciones.getLayoutParams();
    lpOpciones.height = diametroBoton;
    lpOpciones.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpOpciones).setMargins(margenBoton, 0, 0, 0);
    botonOpciones.setLayoutParams(lpOpciones);

    ViewGroup.LayoutParams lpAlternar = botonAlternar.getLayoutParams();
    lpAlternar.height = diametroBoton;
    lpAlternar.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpAlternar).setMargins(margenBoton, 0, 0, 0);
    botonAlternar.setLayoutParams(lpAlternar);

    ViewGroup.LayoutParams lpGrabar = botonGrabar.getLayoutParams();
    lpGrabar.height = diametroBoton;
    lpGrabar.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpGrabar).setMargins(margenBoton, 0, 0, 0);
    botonGrabar.setLayoutParams(lpGrabar);

    ViewGroup.LayoutParams lpEfectos = botonEfectos.getLayoutParams();
    lpEfectos.height = diametroBoton;
    lpEfectos.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpEfectos).setMargins(margenBoton, 0, 0, 0);
    botonEfectos.setLayoutParams(lpEfectos);

    // EL ÚLTIMO DE LA FILA LLEVA TAMBIÉN MARGEN A LA DERECHA
    ViewGroup.LayoutParams lpGuitarra = botonCambiarGuitarra.getLayoutParams();
    lpGuitarra.height = diametroBoton;
    lpGuitarra.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpGuitarra).setMargins(margenBoton, 0, margenBoton, 0);
    botonCambiarGuitarra.setLayoutParams(lpGuitarra);

    // LOS BOTONES DEL BANNER SE CENTRAN VERTICALMENTE EN LA BARRA SUPERIOR
    LinearLayout bannerGroup = this.findViewById(brirora.guitar.solo.hd.R.id.botonesEnBanner);
    ViewGroup.LayoutParams lpb = bannerGroup.getLayoutParams();
    // Centres the banner buttons vertically in the top bar, never above its top.
    int topBtn = Math.max(0, (int) ((alturaBarraSuperior - diametroBoton) / 2.0f));
    ((ViewGroup.MarginLayoutParams) lpb).setMargins(0, topBtn, 0, 0);
    bannerGroup.setLayoutParams(lpb);

    ViewGroup.MarginLayoutParams navParams =
        (ViewGroup.MarginLayoutParams) fretboardNavigator.getLayoutParams();
    float palo = stm * diametro;
    // ~1/4 de pantalla como mínimo
    navParams.width = Math.max((int) (anchoPantalla * 0.25f), (int) palo * 2);
    // With 90 px buttons the navigator is the larger of a quarter screen and 2 * 2.32 * 90 ≈ 417
    // px, and 66 px high.
    navParams.height = (int) (mcf * diametro);
    navParams.rightMargin = 0;
    fretboardNavigator.setLayoutParams(navParams);

    View[] vistas = new View[]{botonBucle, botonMetronomo, actionButton2};
    for (int n = 0; n < 3; n++) {
      View vista2 = vistas[n];
      ViewGroup.MarginLayoutParams p =
          (ViewGroup.MarginLayoutParams) vista2.getLayoutParams();
      p.height = diametroBoton;
      p.width = diametroBoton;
      p.leftMargin = margenBoton;
      p.rightMargin = vista2 == actionButton2 ? margenBoton : 0;
      vista2.setLayoutParams(p);
    }
    // SI EL ÚLTIMO ESTÁ OCULTO, EL MARGEN DERECHO PASA AL ANTERIOR
    if (actionButton2.getVisibility() != View.VISIBLE) {
      ((ViewGroup.MarginLayoutParams) botonMetronomo.getLayoutParams()).rightMargin = margenBoton;
      botonMetronomo.requestLayout();
    }
    // LA CAJA DE TEXTO CRECE Y SU LETRA SE AJUSTA SEGÚN EL DIÁMETRO
    ViewGroup.LayoutParams mParams = actionButton.getLayoutParams();
    // Mode button height is 82% of the diameter and its text a seventh of 2.32 diameters: 73 px
    // and 29 px for 90 px buttons.
    mParams.height = (int) (diametro * std);
    mParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (palo / 7.0f));
    ((ViewGroup.MarginLayoutParams) mParams).setMargins(margenBoton, 0, 0, 0);
    // ANCHO MÁXIMO ~3/8 DE PANTALLA
    actionButton.setMaxWidth((int) (anchoPantalla * 0.375f) - margenBoton * 2);
    actionButton.setLayoutParams(mParams);
  }

  float volumenPista(int pista) {
    // Saved volume for a track of this song, 1 when none is stored or there is no session.
    if (songData == null) {
      return 1.0f;
    }
    return getSharedPreferences("Preferencias", MODE_PRIVATE)
        .getFloat("volPista_" + songData.optString("fuente", defaultSource) + "_" + pista, 1.0f);
  }

  // una pista silenciada suena a volumen 0
  float volumenEfectivoPista(int pista) {
    if (pistaSilenciada(pista)) {
      return 0.0f;
    }
    return volumenPista(pista);
  }

  // busca en los eventos de texto del MIDI guardado las fichas de acordes
  MisAcordes.Ficha[] leeFichasAcordes(String nombreArchivo, String[] nombresAcordes) {
    try {
      // Reads tracks in order and returns the first text event MisAcordes accepts as cards, such
      // as the one iniciaArchivoMidi writes into a take's meta track.
      Iterator<MidiTrack> pistas = new MidiFile(new File(getFilesDir(), nombreArchivo)).getTracks().iterator();
      while (pistas.hasNext()) {
        for (MidiEvent evento : pistas.next().getEvents()) {
          if (!(evento instanceof Text)) {
            continue;
          }
          MisAcordes.Ficha[] fichas = MisAcordes.fichaDesdeJSON(((Text) evento).getText(), nombresAcordes);
          if (fichas != null) {
            return fichas;
          }
        }
      }
    } catch (Exception e) {
      // archivo ausente o ilegible: sin fichas
    }
    return null;
  }

  void preparaSesion() {
    // Parses the session JSON embedded in the tab, if any. The tracks button shows only with
    // accompaniment entries and the session label with any session. The bar help is shown once,
    // 900 ms later, if the activity is still in front.
    songData = null;
    try {
      if (tabView.textoSesion != null) {
        songData = new JSONObject(tabView.textoSesion);
      }
    } catch (Exception e) {
      // una sesion no valida se trata como si no hubiera sesion
    }
    boolean hayAcompanamiento = songData != null && songData.optJSONArray("acompanamiento") != null
        && songData.optJSONArray("acompanamiento").length() > 0;
    botonPistas.setVisibility(hayAcompanamiento ? View.VISIBLE : View.GONE);
    etiquetaSesion.setVisibility(songData != null ? View.VISIBLE : View.GONE);
    if (songData != null && !getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("ayudaBarraVista", false)) {
      chipsLayout.postDelayed(() -> {
        if (enPrimerPlano && songData != null) {
          showHelp(true);
        }
      }, 900L);
    }
  }

  int cargaTablatura(String nombre, boolean desdeAssets, boolean premium) {
    // Loads the tab from assets (music or musicpremium) or the files directory; the array is the
    // open-string MIDI notes, lowest string first. Any failure returns 0, which callers treat as
    // no notes.
    try (InputStream stream = desdeAssets
        ? getAssets().open((premium ? "musicpremium/" : "music/") + nombre)
        : new FileInputStream(new File(getFilesDir(), nombre))) {
      return tabView.lee(stream, new int[]{40, 45, 50, 55, 59, 64}, fretsPerString);
    } catch (Exception e) {
      return 0;
    }
  }

  void ocultaBarrasSistema() {
    // Draws edge to edge and hides both system bars; a swipe shows them briefly.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat controller =
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    controller.hide(WindowInsetsCompat.Type.systemBars());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  public void estableceSourceImage(ImageView view, int recurso) {
    // Same as the drawable overload, for a resource id.
    view.setImageDrawable(ResourcesCompat.getDrawable(getResources(), recurso, getTheme()));
    if (view == fretboardImage) {
      backgroundDrawable = view.getDrawable();
      checkBackgroundChanged();
      refreshFretboardLater();
    }
  }

  /**
   * Draws a soft shadow for the neck: a blurred alpha mask of the neck bitmap, scaled to the view
   * and shifted down by shift.
   */
  private static class BlurGlowView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF drawRect = new RectF();
    private Bitmap blurBitmap;
    private int blurOffsetX;
    private int blurOffsetY;
    private int blurSourceWidth;
    private int blurSourceHeight;
    private float shift;
    private boolean blurErrorReported;

    BlurGlowView(Context context) {
      super(context);
      setWillNotDraw(false);
    }

    private BlurMaskFilter.Blur findNormalBlur() {
      // Looks the NORMAL style up by name, falling back to the first value; a failure is reported
      // to Crashlytics once and returns null.
      try {
        BlurMaskFilter.Blur[] values = BlurMaskFilter.Blur.values();
        for (BlurMaskFilter.Blur value : values) {
          if ("NORMAL".equals(value.name())) return value;
        }
        return values.length > 0 ? values[0] : null;
      } catch (Throwable t) {
        if (!blurErrorReported) {
          blurErrorReported = true;
          FirebaseCrashlytics.getInstance().recordException(t);
        }
        return null;
      }
    }

    void setShift(float value) {
      shift = value;
      invalidate();
    }

    boolean setSourceDrawable(Drawable drawable) {
      // Returns false for non-bitmap, missing or recycled sources and when blurring fails;
      // otherwise stores the mask, its offset and the source size.
      if (!(drawable instanceof BitmapDrawable)) return false;
      Bitmap source = ((BitmapDrawable) drawable).getBitmap();
      if (source == null || source.isRecycled()) return false;
      BlurMaskFilter.Blur blur = findNormalBlur();
      if (blur == null) return false;
      Paint blurPaint = new Paint();
      // Radius 13 px in source pixels; extractAlpha writes the mask's offset relative to the
      // source into offset.
      blurPaint.setMaskFilter(new BlurMaskFilter(13f, blur));
      int[] offset = new int[2];
      try {
        blurBitmap = source.extractAlpha(blurPaint, offset);
      } catch (Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        blurBitmap = null;
        return false;
      }
      blurOffsetX = offset[0];
      blurOffsetY = offset[1];
      blurSourceWidth = source.getWidth();
      blurSourceHeight = source.getHeight();
      invalidate();
      return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (blurBitmap == null || blurSourceWidth == 0 || blurSourceHeight == 0
          || getWidth() == 0 || getHeight() == 0) return;
      // Maps source coordinates to the view: a 2073 px source in a 4000 px view scales by about
      // 1.93, so a -13 px offset lands near -25 px.
      float scaleX = (float) getWidth() / blurSourceWidth;
      float scaleY = (float) getHeight() / blurSourceHeight;
      drawRect.set(
          blurOffsetX * scaleX,
          blurOffsetY * scaleY + shift,
          (blurOffsetX + blurBitmap.getWidth()) * scaleX,
          (blurOffsetY + blurBitmap.getHeight()) * scaleY + shift);
      // The mask is painted in semi-transparent black.
      paint.setColor(0xB3000000);
      canvas.drawBitmap(blurBitmap, null, drawRect, paint);
    }
  }

  /**
   * Audio engine on BASS and BASSMIDI. It owns a live stream whose channels 0..5 are the six
   * strings, a playback stream for songs and, for the app's own tabs, a linked accompaniment
   * stream. Key indices become MIDI notes as open-string note plus fret, shifted by ajustaNota.
   * While recording, notes, pitch and controllers also go into one MidiTrack per string, stamped
   * from the wall clock.
   */
  public class ClaseMidi {
    final GuitarSoloHDActivity activity = GuitarSoloHDActivity.this;
    private MidiTrack pistaInicial;
    private MidiTrack pistaAcordes;
    private BASSMIDI.BASS_MIDI_FONTEX[] fuentes;
    private int streamToques = 0;
    private int fuenteActual = 0;
    private int numeroPack = 0;
    /**
     * Open-string MIDI notes, lowest string first; tocaNota adds the fret.
     */
    final int[] cuerdasAfinacion = {40, 45, 50, 55, 59, 64 };
    private boolean grabando = false;
    /**
     * Recording channels chosen by agregaNotaFicheroMidi: 0 for type 0, 5 for type 1, 6 otherwise.
     */
    private final int canalTipoCero = 0;
    private final int tipoNotaUno = 1;
    private final int canalInicial = 2;
    private final int canalTipoUno = 5;
    private final int canalFinal = 6;
    /**
     * Channel of chord-change events in the chord track.
     */
    int canalAcordes = 10;
    /**
     * Effect handles from PedalesClasicos for the live stream, 0 until hooked.
     */
    int idEcho = 0, idFlanger = 0, idChorus = 0;
    int canalActivo = 0;
    int bancoActivo = 0;
    int idFlangerAcompanamiento = 0;
    int controlActual = 0;
    int idReverbAcompanamiento = 0;
    final PedalOverdrive overdriveGuitarra =
        new PedalOverdrive(false, 50.0f);
    final PedalOverdrive overdriveAcompanamiento =
        new PedalOverdrive(false, 50.0f);
    /**
     * Transposition; ajustaNota adds desplazamiento - 2, so the default 2 leaves notes unchanged
     * and 4 raises them two semitones.
     */
    private int desplazamiento = 2;
    boolean banderaLegato = false;
    int streamAcompanamiento = 0;
    /**
     * Loaded once for app tabs in actualizaFuentes and freed in destruyeBass.
     */
    private int[] fuentesAcompanamiento = null;
    // drum_pack4, bass_picked, grand_piano, synth_pad, flute, choirs, synth_lead
    private final String[] ficherosAcompanamiento = {"drum_pack4.sf2pack", "bass_picked.sf2pack", "grand_piano.sf3", "synth_pad.sf2pack", "flute.sf2pack", "choirs.sf3", "synth_lead.sf2pack"};
    /**
     * Per accompaniment file: source preset, source bank, destination preset, destination bank.
     */
    private final int[][] configuracionPresets = {{0, 0, 0, 128}, {1, 0, 33, 0}, {0, 0, 1, 0}, {0, 0, 89, 0}, {0, 0, 73, 0}, {0, 0, 52, 0}, {0, 0, 81, 0}     };
    /**
     * Volume for each accompaniment font, same order as the files.
     */
    private final float[] ganancias = {0.69f, 1.0f, 2.36f, 1.21f, 0.89f, 1.08f, 0.64f};
    /**
     * 1 only during tocaNotaReatacando, added to the recorded NoteOn tick.
     */
    private int reatacando = 0;
    /**
     * Per-string note counts used up by asignaCuerda and cleared on each seek and new file.
     */
    final int[][] contadorNotas = new int[6][128];
    final int[] notasCuerdaA = {-1, -1, -1, -1, -1, -1};
    final int[] notasCuerdaB = {-1, -1, -1, -1, -1, -1};
    final int[] notasCuerdaC = {-1, -1, -1, -1, -1, -1};
    private int contadorEventos = 0;
    /**
     * Wall-clock start of the recording; every recorded tick is measured from it.
     */
    long inicioGrabacion = 0L;
		int streamReproduccion=0;
		private MidiTrack pistaMeta;
		private MidiTrack pistaMiGrave;
		private MidiTrack pistaLa;
		private MidiTrack pistaRe;
		private MidiTrack pistaSol;
		private MidiTrack pistaSi;
		private MidiTrack pistaMiAgudo;

		int idReverb;
		int acompañamientoDelayId, idChorusAcompañamiento;
		BASSMIDI.MIDIFILTERPROC filtroMidi;
		boolean tablaturaPerteneceAApp;
		private int idSyncBucle;
		BASS.SYNCPROC syncFinal;

    public ClaseMidi() {
      // Al terminar la reproduccion se espera medio segundo y se pulsa el boton de reproducir
      syncFinal = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              SystemClock.sleep(500L);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // With a song playing this click runs the stop sequence in onClick.
                  botonAlternar.performClick();
                }
              });
            }
          }).start();
        }
      };
      // MidiEventFilter animates the neck from the played song and hands each event to filtraEvento.
      filtroMidi = new MidiEventFilter(this);
    }

    /**
     * Applies a change to the song streams while the main one is paused, but pauses only when an
     * accompaniment stream exists and the main one is playing; the accompaniment buffer is
     * refreshed before playback resumes so both stay aligned.
     */
    private void ejecutaPausado(Runnable accion) {
      final boolean estabaReproduciendo =
          streamAcompanamiento != 0 && BASS.BASS_ChannelIsActive(streamReproduccion) == BASS.BASS_ACTIVE_PLAYING;
      if (estabaReproduciendo) BASS.BASS_ChannelPause(streamReproduccion);
      accion.run();
      if (streamAcompanamiento != 0) BASS.BASS_ChannelUpdate(streamAcompanamiento, 0);
      if (estabaReproduciendo) BASS.BASS_ChannelPlay(streamReproduccion, false);
    }

    /**
     * Writes a controller event to a string's track; a negative tick means now, at 480 ticks per
     * 500 ms, so 1000 ms gives 960. Strings outside 0..5 are ignored.
     */
    private void insertaEvento(int type, int value, int string, long tick) {
      final long resolvedTick =
          tick >= 0 ? tick : (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      Controller event = new Controller(resolvedTick, 0, type, value);
      switch (string) {
        case 0:
          pistaMiGrave.insertEvent(event);
          break;
        case 1:
          pistaLa.insertEvent(event);
          break;
        case 2:
          pistaRe.insertEvent(event);
          break;
        case 3:
          pistaSol.insertEvent(event);
          break;
        case 4:
          pistaSi.insertEvent(event);
          break;
        case 5:
          pistaMiAgudo.insertEvent(event);
          break;
      }
    }

    /**
     * Sends the legato or normal settings to each string channel of the live stream; skipped until
     * the stream exists.
     */
    private void aplicaLegato() {
      if (streamToques == 0) return;
      boolean legato = legatoCuerdasActivo();
      for (int cuerda = 0; cuerda < stringCount; cuerda++) {
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 22, legato ? 2 : 0);
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 20, legato ? 40 : 0);
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 19, 0);
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 27, legato ? 90 : 64);
      }
    }

    /**
     * Picks the string for a song note: the expected one if it has a pending count for the note,
     * else the first string that does, else the expected string (0 if invalid). A found count is
     * used up. For note 57 with counts on strings 1 and 2 and expected string 3, string 1 is
     * chosen.
     */
    final int asignaCuerda(int nota, int cuerdaPrevista) {
      if (nota < 0 || nota >= 128) return 0;
      int cuerda = -1;
      if (cuerdaPrevista >= 0 && cuerdaPrevista < stringCount && contadorNotas[cuerdaPrevista][nota] > 0) {
        cuerda = cuerdaPrevista;
      }
      for (int cuerdaTmp = 0; cuerda == -1 && cuerdaTmp < stringCount; cuerdaTmp++) {
        if (contadorNotas[cuerdaTmp][nota] > 0) {
          cuerda = cuerdaTmp;
        }
      }
      if (cuerda == -1) {
        return (cuerdaPrevista >= 0 && cuerdaPrevista < stringCount) ? cuerdaPrevista : 0;
      }
      contadorNotas[cuerda][nota]--;
      return cuerda;
    }

    private long tiempoTranscurrido() {
      return System.currentTimeMillis() - inicioGrabacion;
    }

    /**
     * Writes the legato settings into every string track at tick 0 of a take.
     */
    private void aplicaLegatoCanales() {
      boolean legato = legatoCuerdasActivo();
      for (int cuerda = 0; cuerda < stringCount; cuerda++) {
        insertaEvento(68, legato ? 127 : 0, cuerda, 0);
        if (legato) {
          insertaEvento(5, 40, cuerda, 0);
          insertaEvento(72, 90, cuerda, 0);
        }
      }
    }

    /**
     * Live note after transposition and tuning offset: with desplazamiento 2, tuning 1 in solo
     * mode, string 0 note 40 becomes 38.
     */
    final int ajustaNota(int nota, int cuerda) {
      int pista = cuerda >= 0 && cuerda < stringCount ? getHintOffset(cuerda) : 0;
      return nota + (desplazamiento - 2) + pista;
    }

    private void reiniciaInicio() {
      inicioGrabacion = System.currentTimeMillis();
    }

    private void recogeCuerdasSonando() {
      // The recording clock starts here; a fret already held gets its NoteOn at the start, so the
      // NoteOff paraNota writes on release ends a note.
      reiniciaInicio();
      for (int cuerda = 0; cuerda < stringCount; cuerda++) {
        for (int traste = 0; traste < fretsPerString; traste++) {
          if (estadoMastil.presionadaTecla[cuerda * fretsPerString + traste]) {
            agregaNotaFicheroMidi(traste + cuerdasAfinacion[cuerda], 0, cuerda, 127);
          }
        }
      }
    }

    /**
     * Filter for song events; handle is read as the string number plus one. Only channel 0 events
     * for a valid string pass, moved to that string's channel, and only notes, pitch, controller
     * 68 and events 20, 27 and 21 are kept. Controller 68 becomes event 22 with 2 or 0, as
     * aplicaLegato sends, and event 21 is shifted like live notes.
     */
    final boolean filtraEvento(int handle, BASSMIDI.BASS_MIDI_EVENT event) {
      int cuerda = handle - 1;
      if (event.chan != 0 || cuerda < 0 || cuerda >= stringCount) return false;
      // Note events whose high byte is zero are dropped here, before the allow-list below, so
      // they never reach the live stream.
      if (event.event == BASSMIDI.MIDI_EVENT_NOTE && BASS.Utils.HIBYTE(event.param) == 0) return false;
      boolean ctrlPortamento = event.event == BASSMIDI.MIDI_EVENT_CONTROL && BASS.Utils.LOBYTE(event.param) == 68;
      if (!(event.event == BASSMIDI.MIDI_EVENT_NOTE || event.event == BASSMIDI.MIDI_EVENT_PITCH
          || ctrlPortamento || event.event == 20
          || event.event == 27 || event.event == 21)) {
        return false;
      }
      event.chan = cuerda;
      if (ctrlPortamento) {
        event.event = 22;
        event.param = BASS.Utils.HIBYTE(event.param) >= 64 ? 2 : 0;
      } else if (event.event == 21) {
        event.param = ajustaNota(event.param, cuerda);
      }
      return true;
    }

    /**
     * Clears the per-string counts and the three per-string note arrays.
     */
    private void limpiaContadores() {
      for (int[] contadores : contadorNotas) {
        Arrays.fill(contadores, 0);
      }
      Arrays.fill(notasCuerdaA, -1); Arrays.fill(notasCuerdaB, -1); Arrays.fill(notasCuerdaC, -1);
    }

    /**
     * Appends a NoteOn to the string's track at the current recording time plus reatacando; live
     * play passes type 0.
     */
    public void agregaNotaFicheroMidi(int nota, int tipoNota, int cuerda, int vel) {
      int canal;
      if (tipoNota == 0) {
        canal = canalTipoCero;
      } else {
        canal = tipoNota == 1 ? canalTipoUno : canalTipoUno + 1;
      }
      long timeMultiplied = (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      utilidades.ClaseUtilidad.Logg("nota / tiponota / cuerda / channel " + nota + " " + tipoNota + " " + cuerda
          + " " + canal);
      NoteOn noteEvent = new NoteOn(timeMultiplied + reatacando, canal, nota, vel);
      switch (cuerda) {
        case 0:
          pistaMiGrave.insertEvent(noteEvent);
          break;
        case 1:
          pistaLa.insertEvent(noteEvent);
          break;
        case 2:
          pistaRe.insertEvent(noteEvent);
          break;
        case 3:
          pistaSol.insertEvent(noteEvent);
          break;
        case 4:
          pistaSi.insertEvent(noteEvent);
          break;
        case 5:
          pistaMiAgudo.insertEvent(noteEvent);
          break;
      }
    }

    /**
     * Clamps to 14 bits and splits into 7-bit halves: 8192 becomes 0 and 64.
     */
    public void agregaPitchFicheroMidi(int pitch, int cuerda) {
      pitch = Math.max(0, Math.min(16383, pitch));
      long track_ticks = (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      PitchBend pitchEvent = new PitchBend(track_ticks, 0, pitch & 0x7f, (pitch >> 7) & 0x7f);
      switch (cuerda) {
        case 0:
          pistaMiGrave.insertEvent(pitchEvent);
          break;
        case 1:
          pistaLa.insertEvent(pitchEvent);
          break;
        case 2:
          pistaRe.insertEvent(pitchEvent);
          break;
        case 3:
          pistaSol.insertEvent(pitchEvent);
          break;
        case 4:
          pistaSi.insertEvent(pitchEvent);
          break;
        case 5:
          pistaMiAgudo.insertEvent(pitchEvent);
          break;
      }
    }

    /**
     * Records a chord change as a NoteOn whose note is the chord index, velocity 1, on channel 10
     * of the chord track.
     */
    public void cambiaAcordeGrabacion(int id) {
      long timeMultiplied = (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      NoteOn noteEvent = new NoteOn(timeMultiplied, canalAcordes, id, 1);
      pistaAcordes.insertEvent(noteEvent);
    }

    /**
     * Builds the pitch from two bytes and halves it: (0, 64) gives 16384 / 2 = 8192 and (0, 82)
     * gives 10496. Sent to the string's channel and recorded while recording.
     */
    public void cambiaPitch(int lsb, int msb, int string) {
      if (string < 0 || string >= stringCount) return;
      int pitch = BASS.Utils.MAKEWORD(lsb, msb) / 2;
      BASSMIDI.BASS_MIDI_StreamEvent(streamToques, string, BASSMIDI.MIDI_EVENT_PITCH, pitch);
      if (estaGrabando()) agregaPitchFicheroMidi(pitch, string);
    }

    /**
     * Loads the pack's preset file from assets as the live stream's font and as the default font,
     * then frees the previous font. Makes sure the live stream is playing first. Returns the new
     * font handle, 0 when loading failed.
     */
    public int cargaFuenteToques(int paquete) {
      numeroPack = paquete;
      if (BASS.BASS_ChannelIsActive(streamToques) != BASS.BASS_ACTIVE_PLAYING) {
        BASS.BASS_ChannelPlay(streamToques, false);
      }
      String nombrePreset = ConstantesYBancos.dameNombrePresetPorNumero(paquete);
      BASS.Asset bassAsset = new BASS.Asset(getAssets(), nombrePreset);
      final int nuevaFuente = BASSMIDI.BASS_MIDI_FontInit(bassAsset, 0);
      fuentes = new BASSMIDI.BASS_MIDI_FONTEX[1];
      if (nuevaFuente == 0) {
        utilidades.ClaseUtilidad.Logg("Error de bass " + BASS.BASS_ErrorGetCode());
      } else {
        try {
          fuentes[0] = new BASSMIDI.BASS_MIDI_FONTEX();
          fuentes[0].font = nuevaFuente;
          fuentes[0].spreset = 0;
          fuentes[0].sbank = 0;
          fuentes[0].dbank = 0;
          fuentes[0].dpreset = 0;
          fuentes[0].dbanklsb = 0;
          BASSMIDI.BASS_MIDI_StreamSetFonts(streamToques, fuentes, BASSMIDI.BASS_MIDI_FONT_EX | 1);
          BASSMIDI.BASS_MIDI_StreamSetFonts(0, fuentes, BASSMIDI.BASS_MIDI_FONT_EX | 1);
        } catch (NullPointerException npe) {
          return 0;
        }
      }
      BASSMIDI.BASS_MIDI_FontFree(fuenteActual);
      utilidades.ClaseUtilidad.Logg("numero de streams " + BASS.BASS_GetConfig(41) + "  / se libera fuente " + fuenteActual);
      fuenteActual = nuevaFuente;
      return nuevaFuente;
    }

    /**
     * Creates the 16-channel live stream, sets three attributes, applies legato and starts it.
     */
    public void creaStreamToques() {
      streamToques = BASSMIDI.BASS_MIDI_StreamCreate(16, 0, 0);
      utilidades.ClaseUtilidad.Logg("Stream tocar notas es " + streamToques + " y error es " + BASS.BASS_ErrorGetCode());
      BASS.BASS_ChannelSetAttribute(streamToques, 73729, 70.0f);
      BASS.BASS_ChannelSetAttribute(streamToques, 13, 0f);
      BASS.BASS_ChannelSetAttribute(streamToques, 73731, 30.0f);
      aplicaLegato();
      utilidades.ClaseUtilidad.Logg("Channel play es " + BASS.BASS_ChannelPlay(streamToques, false));
    }

    /**
     * Queries the string's channel on the live stream; a positive value counts as sounding.
     */
    public boolean cuerdaSuena(int numCuerda) {
      return BASSMIDI.BASS_MIDI_StreamGetEvent(streamToques, numCuerda, 131073) > 0;
    }

    /**
     * Effects and volume calls pick their stream here: playback when true, live otherwise.
     */
    public int dameCanal(boolean reproduciendo) {
      return reproduciendo ? streamReproduccion : streamToques;
    }

    /**
     * Length of the loaded song in seconds; dameDuracionTicks gives it in ticks.
     */
    public double dameDuracionInicial() {
      return BASS.BASS_ChannelBytes2Seconds(streamReproduccion,
          BASS.BASS_ChannelGetLength(streamReproduccion, BASS.BASS_POS_BYTE));
    }

    public long dameDuracionTicks() {
      return BASS.BASS_ChannelGetLength(streamReproduccion, BASSMIDI.BASS_POS_MIDI_TICK);
    }

    public int damePack() {
      return numeroPack;
    }

    public long dameTickActual() {
      return BASS.BASS_ChannelGetPosition(streamReproduccion, BASSMIDI.BASS_POS_MIDI_TICK);
    }

    public void deslizaNota(int indice, int teclaDestino, int velocidad) {
      // El indice codifica cuerda y traste: cuerda = indice / trastes, traste = indice % trastes
      int cuerda = indice / fretsPerString, traste = indice % fretsPerString;
      int notaMidi = cuerdasAfinacion[cuerda] + traste;
      // The old note, adjusted like a live note, is sent as event 21 on the string before the new
      // one plays; when recording, controller 84 stores the unadjusted old note.
      BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 21,
          ajustaNota(notaMidi, cuerda));
      if (estaGrabando()) {
        insertaEvento(84, notaMidi, cuerda, -1);
      }
      tocaNota(teclaDestino, velocidad);
    }

    /**
     * Stops and frees the song streams, pauses the live stream, frees the guitar and accompaniment
     * fonts, then stops and frees BASS.
     */
    public void destruyeBass() {
      long t2 = System.currentTimeMillis();
      paraStreamReproduccion();
      pausaStreamToques();
      BASSMIDI.BASS_MIDI_FontFree(fuenteActual);

      if (fuentesAcompanamiento != null) {
        for (int fontAcompanamiento : fuentesAcompanamiento) if (fontAcompanamiento != 0) BASSMIDI.BASS_MIDI_FontFree(fontAcompanamiento);
        fuentesAcompanamiento = null;
      }
      BASS.BASS_Stop();
      BASS.BASS_Free();
      utilidades.ClaseUtilidad.Logg("BASS Destroyed Tiempo en matar bass " + (System.currentTimeMillis() - t2));
    }

    public int dimeNumeroTeclasGrabadas() {
      // Only notes count: aplicaLegatoCanales puts its controllers in every string track at the
      // start of each take.
      int teclas = 0;
      for (MidiTrack pista : new MidiTrack[]{pistaMiGrave, pistaLa, pistaRe, pistaSol, pistaSi, pistaMiAgudo})
        for (MidiEvent evento : pista.getEvents()) if (evento instanceof NoteOn) teclas++;
      return teclas;
    }

    public boolean estaGrabando() {
      return grabando;
    }

    public int estaIniciadoStreamToques() {
      return BASS.BASS_ChannelIsActive(streamToques);
    }

		/**
		 * Closes the take: a NoteOff 500 ms past now on every string track (10000 ms gives 10080
		 * ticks), then meta, six string tracks, the initial track and, in chord mode, the chord
		 * track go to a timestamped .mid file. Recording ends even on failure.
		 */
		public void grabaArchivoMidi(){
			//evento final en las pistas de las cuerdas
			long tiempo=(long)((tiempoTranscurrido()+500)*480.0f/500.0f);
			NoteOff noff=new NoteOff(tiempo,0,0,0);
			pistaMiGrave.insertEvent(noff);
			pistaLa.insertEvent(noff);
			pistaRe.insertEvent(noff);
			pistaSol.insertEvent(noff);
			pistaSi.insertEvent(noff);
			pistaMiAgudo.insertEvent(noff);
			Date date=new Date();
			SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd_HHmmss");
			String cadenaFecha=formatter.format(date);
			try{
				MidiFile archivo=new MidiFile(480);
				archivo.addTrack(pistaMeta);
				archivo.addTrack(pistaMiGrave);
				archivo.addTrack(pistaLa);
				archivo.addTrack(pistaRe);
				archivo.addTrack(pistaSol);
				archivo.addTrack(pistaSi);
				archivo.addTrack(pistaMiAgudo);
				if(pistaInicial!=null) {
					archivo.addTrack(pistaInicial);
				}
				if(pistaAcordes!=null) {
					archivo.addTrack(pistaAcordes);
				}

				File archivoGrabado=new File(getFilesDir()+"//"+cadenaFecha+".mid");
				try{
					archivo.writeToFile(archivoGrabado);
					Toast.makeText(GuitarSoloHDActivity.this,R.string.file_saved,Toast.LENGTH_SHORT).show();
				}catch(IOException e){e.printStackTrace();
					Toast.makeText(GuitarSoloHDActivity.this,R.string.error,Toast.LENGTH_SHORT).show();
				}
				FirebaseCrashlytics.getInstance().setCustomKey("archivos_guardados",contadorArchivos);
				contadorArchivos++;
				grabando=false;
			}
			catch(Exception e){
				grabando=false;//algo ha fallado
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		/**
		 * Starts a take: new tracks (a chord track only in chord mode), 4/4 and the tempo in the
		 * meta track, custom chord cards as a text event, a first NoteOn on channel mode + 1
		 * carrying nota and velocidad, legato settings and the notes already held.
		 */
		public void iniciaArchivoMidi(int tempo,int tipoEvento,int nota,int velocidad) {
			if(pistaMeta!=null) {pistaMeta=null;}
			//instancia el archivo correspondiente con una pista correspondiente a cada track y un evento inicial
			if(pistaMiGrave!=null) {pistaMiGrave=null;}
			if(pistaLa!=null) {pistaLa=null;}
			if(pistaRe!=null) {pistaRe=null;}
			if(pistaSol!=null) {pistaSol=null;}
			if(pistaSi!=null) {pistaSi=null;}
			if(pistaMiAgudo!=null) {pistaMiAgudo=null;}
			if(pistaInicial!=null) {pistaInicial=null;}
			if(pistaAcordes!=null) {pistaAcordes=null;}
			if((tipoEvento==2)) {pistaAcordes=new MidiTrack();}
			pistaMeta=new MidiTrack();pistaMiGrave=new MidiTrack();
			pistaLa=new MidiTrack();pistaRe=new MidiTrack();
			pistaSol=new MidiTrack();pistaSi=new MidiTrack();
			pistaMiAgudo=new MidiTrack();pistaInicial=new MidiTrack();
			TimeSignature tiempoSonido=new TimeSignature();
			tiempoSonido.setTimeSignature(4, 4,24,8);
			Tempo tempoCancion=new Tempo();tempoCancion.setBpm(tempo);
			pistaMeta.insertEvent(tiempoSonido);pistaMeta.insertEvent(tempoCancion);
			if(tipoEvento==2){
				if(MisAcordes.get(GuitarSoloHDActivity.this).enUso()) {
					String cadenaJSON=MisAcordes.get(GuitarSoloHDActivity.this).fichaJSON();
					if(cadenaJSON!=null) {
						Text texto = new Text(0,0,cadenaJSON);
						pistaMeta.insertEvent(texto);
					}
				}
			}
			int velocidadNota=velocidad;
			// In chord mode the velocity is at least 1, since a NoteOn with velocity 0 reads as a
			// note-off.
			if(tipoEvento==2){velocidadNota=Math.max(1,velocidad);}
			NoteOn noteOn=new NoteOn(0,tipoEvento+1,nota,velocidadNota);
			pistaInicial.insertEvent(noteOn);
			aplicaLegatoCanales();
			// The chord track starts with the chord index passed as velocidad.
			if(tipoEvento==2){cambiaAcordeGrabacion(velocidad);}
			recogeCuerdasSonando();
			grabando=true;
		}

		public void iniciaStreamChorus(boolean guitarra){
			// guitarra true hooks the pedal to the playback stream, false to the live stream; the
			// other iniciaStream methods follow the same rule.
			if(!guitarra){idChorus=PedalesClasicos.enganchaChorus(streamToques);}
			else {//para el correspondiente stream
				idChorusAcompañamiento=PedalesClasicos.enganchaChorus(streamReproduccion);
			}
		}
		public void iniciaStreamEcho(boolean guitarra){
			//enganchamos el delay al canal
			if(!guitarra){idEcho=PedalesClasicos.enganchaDelay(streamToques);}
			else {
				acompañamientoDelayId = PedalesClasicos.enganchaDelay(streamReproduccion);
			}
		}
		/**
		 * Opens a song: bundled songs are read from assets into a buffer, others opened from the
		 * files directory. Files under tablaturas/ also get a second stream from the same file,
		 * linked and filtered. Fonts and the filter are set, then playback starts with an end sync
		 * that presses play.
		 */
		public void iniciaStreamFichero(String nombre,boolean predeterminados,boolean suscrito){
			if (predeterminados) {//iniciamos el stream de reproducción
				try {
					InputStream recurso=null;
					if(!suscrito){
					recurso=getAssets().open("music/"+nombre);
					}else{
						recurso=getAssets().open("musicpremium/"+nombre);
					}
					// The buffer is sized by available() and filled one byte at a time.
					ByteBuffer buffer=ByteBuffer.allocate(recurso.available());
					while (recurso.available()>0) {
						byte valor=(byte)recurso.read();
						buffer.put(valor);
					}
					recurso.close();

					streamReproduccion= BASSMIDI.BASS_MIDI_StreamCreateFile(buffer,0,buffer.position(),0,0);

				} catch (IOException exception) {exception.printStackTrace();}
			} else {
				streamReproduccion = BASSMIDI.BASS_MIDI_StreamCreateFile(getFilesDir()+"//"+nombre,0,0,0,0);
			}
			tablaturaPerteneceAApp =(!predeterminados)&&(nombre.startsWith("tablaturas/"));//si la tablatura pertenece a la aplicación
			streamAcompanamiento=0;
			if((tablaturaPerteneceAApp)&&(streamReproduccion!=0)) {
				streamAcompanamiento=BASSMIDI.BASS_MIDI_StreamCreateFile(getFilesDir()+"//"+nombre,0,0,0,0);
				if(streamAcompanamiento!=0) {
					BASS.BASS_ChannelSetAttribute(streamAcompanamiento, 13,0.25f);
					BASS.BASS_ChannelSetAttribute(streamAcompanamiento, 73729,70.0f);
					BASSMIDI.BASS_MIDI_StreamSetFilter(streamAcompanamiento, true, filtroMidi, null);
					// Linked so starting, pausing and stopping the main stream applies to the
					// accompaniment too.
					BASS.BASS_ChannelSetLink(streamReproduccion,streamAcompanamiento);
				}
				utilidades.ClaseUtilidad.Logg("acompañamiento en su sonido: "+streamAcompanamiento+" error "+BASS.BASS_ErrorGetCode());
			}

			actualizaFuentes();
			BASS.BASS_ChannelSetAttribute(streamReproduccion, 13, 0.0F);
			BASS.BASS_ChannelSetAttribute(streamReproduccion, 73729,70.0f);

			// Counts from a previous song are cleared before the filter sees new events.
			limpiaContadores();
			try {
				BASSMIDI.BASS_MIDI_StreamSetFilter(streamReproduccion, true, filtroMidi, null);
			}catch(Exception e){}
			if(streamAcompanamiento!=0) {
				BASS.BASS_ChannelUpdate(streamAcompanamiento, 0);
			}
			BASS.BASS_ChannelPlay(streamReproduccion,false);
			BASS.BASS_ChannelSetSync(streamReproduccion,BASS.BASS_SYNC_END|BASS.BASS_SYNC_MIXTIME,0,syncFinal,0);

			long interruptor=BASS.BASS_ChannelGetLength(streamReproduccion,BASS.BASS_POS_BYTE);
			BASS.BASS_ChannelBytes2Seconds(streamReproduccion,interruptor);
		}
		public void iniciaStreamFlanger(boolean guitarra){
			if(!guitarra){idFlanger=PedalesClasicos.enganchaFlanger(streamToques);}
			else {
				idFlangerAcompanamiento = PedalesClasicos.enganchaFlanger(streamReproduccion);
			}

		}
		public void iniciaStreamOverdrive(boolean guitarra){
			final PedalOverdrive overdrive=guitarra?overdriveAcompanamiento:overdriveGuitarra;
			int canalActivo=dameCanal(guitarra);
			overdrive.engancha(canalActivo);
		}
		public void iniciaStreamReverb(boolean guitarra){
			if(!guitarra) {idReverb=PedalesClasicos.enganchaReverb(streamToques);}
			else {
				idReverbAcompanamiento = PedalesClasicos.enganchaReverb(streamReproduccion);
			}

		}
		public void inicializaBass(){
			// Sets buffer options and a recording-dependent option before BASS_Init at 44100 Hz;
			// if init fails it returns without starting BASS or loading the FLAC plugin.
			utilidades.ClaseUtilidad.Logg("inicializa bass");
			SharedPreferences misPreferencias=getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
			boolean grabacionExterna=misPreferencias.getBoolean(ConstantesYBancos.CADENA_GRABACION_EXTERNA_PANTALLA,false);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER,4);
			BASS.BASS_SetConfig(53,4);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP,1);
			if(!grabacionExterna){
				utilidades.ClaseUtilidad.Logg("grabacion desactivada");
				BASS.BASS_SetConfig(62,-1);
			}else{
				utilidades.ClaseUtilidad.Logg("grabacion activada");
				BASS.BASS_SetConfig(62,0);

			}
			if (!BASS.BASS_Init(-1, 44100, 0)) {
				return;
			}

			utilidades.ClaseUtilidad.Logg("inicializa bass correcto");
			BASS.BASS_Start();
			BASS.BASS_PluginLoad("libbassflac.so", 0);
		}

		public boolean isBassStarted(){
			boolean iniciado=false;
			if(BASS.BASS_IsStarted()!=0 ){iniciado=true;}
			return iniciado;
		}

		public boolean legatoCuerdasActivo(){
			// Legato applies in every mode except chords.
			return viewMode!=MODO_ACORDE;
		}

		public void paraEfectos(boolean guitarra){//quita los efectos del stream de toques o del de reproducción
			// Removes all effects from the live stream (false) or the playback stream (true).
			final EfectosBassFx efectos=guitarra?efectosAcompanamiento:bassEffects;
			efectos.quitaTodos();
			int canalActivo;
			canalActivo=dameCanal(guitarra);
			if(!guitarra) {
				PedalesClasicos.quita(canalActivo, idFlanger);
				PedalesClasicos.quita(canalActivo, idEcho);
				PedalesClasicos.quita(canalActivo, idChorus);
				PedalesClasicos.quita(canalActivo, idReverb);
				overdriveGuitarra.quita();
			}else {
				PedalesClasicos.quita(canalActivo, idFlangerAcompanamiento);
				PedalesClasicos.quita(canalActivo, acompañamientoDelayId);
				PedalesClasicos.quita(canalActivo, idChorusAcompañamiento);
				PedalesClasicos.quita(canalActivo, idReverbAcompanamiento);
				overdriveAcompanamiento.quita();
			}
		}

		public void paraNota(int nota){
			// nota packs string and fret as string*fretsPerString+fret, and the string index
			// doubles as the MIDI channel. For example, nota 57 gives string 2, fret 7, and MIDI
			// note 50+7=57. nota must be below 6*25=150 or cuerdasAfinacion is indexed out of
			// range.
			int canal= nota/fretsPerString;
			int notaMidi=nota%fretsPerString+cuerdasAfinacion[canal];
			int nota2=ajustaNota(notaMidi,canal);
			BASSMIDI.BASS_MIDI_StreamEvent(streamToques, canal, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota2, 0));
			if (estaGrabando()) {
				paraNotaFicheroMidi(notaMidi,0,canal);
			}
		}

		public void paraNotaFicheroMidi(int nota,int tipoNota,int canal){
			// Appends a NoteOff to the string's track, on channel 0, 5 or 6 by type as for NoteOn.
			NoteOff evento=null;
			int canalFinal=0;
			switch(tipoNota){
				case 0:canalFinal=0;break;
				case 1:canalFinal=5;break;
				default:canalFinal=6;break;
			}
			long tick=(long)(tiempoTranscurrido()*480.0f/500.0f);
			evento=new NoteOff(tick,canalFinal,nota,0);

			switch(canal){
				case 0:pistaMiGrave.insertEvent(evento);break;
				case 1:pistaLa.insertEvent(evento);break;
				case 2:pistaRe.insertEvent(evento);break;
				case 3:pistaSol.insertEvent(evento);break;
				case 4:pistaSi.insertEvent(evento);break;
				case 5:pistaMiAgudo.insertEvent(evento);break;
				default:break;
			}
		}
		public void paraReproduccion(){BASS.BASS_ChannelStop(streamReproduccion);}

		public void paraStreamReproduccion() {
			// Stops and frees the song stream and, if present, the accompaniment stream.
			BASS.BASS_ChannelStop(streamReproduccion);
			BASS.BASS_StreamFree(streamReproduccion);
			if(streamAcompanamiento!=0) {
				BASS.BASS_ChannelStop(streamAcompanamiento);
				BASS.BASS_StreamFree(streamAcompanamiento);
				streamAcompanamiento=0;
			}
		}

		public void paraStreamToques() {
			utilidades.ClaseUtilidad.Logg("para stream toques");

			BASS.BASS_ChannelStop(streamToques);
			BASS.BASS_StreamFree(streamToques);
		}

		public void paraTodasNotas(){
			// Sends all-notes-off to each string channel of the live stream.
			for (int i = 0; i < stringCount; i++) {
				BASSMIDI.BASS_MIDI_StreamEvent(streamToques, i, BASSMIDI.MIDI_EVENT_NOTESOFF, 0);
			}
		}

		public void pausaBass(){
			boolean valor=BASS.BASS_Pause();
			utilidades.ClaseUtilidad.Logg("se pausa bass "+valor);
		}
		public void pausaFichero(boolean pausa){
			// Ignored while no song stream exists.
			if(streamReproduccion==0){return;}
			if(pausa){
				BASS.BASS_ChannelPause(streamReproduccion);
			}else{
				BASS.BASS_ChannelPlay(streamReproduccion,false);
			}
		}

		public void pausaStreamToques(){
			BASS.BASS_ChannelPause(streamToques);
		}

		public void ponChorus(boolean guitarra,float rate,float depth,float delay,float feedback){
			PedalesClasicos.ponChorus(guitarra?idChorusAcompañamiento:idChorus,rate,depth,delay,feedback);
		}
		public void ponEcho(boolean guitarra,float delay,float echo,float wetDry){
			PedalesClasicos.ponDelay(guitarra?acompañamientoDelayId:idEcho,delay,echo,wetDry);
		}
		public void ponFlanger(boolean guitarra,float wetDry,float speed,float range,float phase){
			PedalesClasicos.ponFlanger(guitarra?idFlangerAcompanamiento:idFlanger,wetDry,speed,range,phase);
		}

		public void ponLegatoCuerdas(){
			 aplicaLegato();
		}

		public void ponOverdrive(boolean guitarra,float fGain,float fDrive,float fTone,float fLevelGuitarra,float fLevelBajo){
			final PedalOverdrive overdrive=guitarra?overdriveAcompanamiento:overdriveGuitarra;
			overdrive.pon(fGain,fDrive,fTone,fLevelGuitarra,fLevelBajo);
		}

		public void ponPackAcordes(){
			// Switches the live font to preset 1 and refreshes the playback fonts; no effect
			// before a font is loaded.
			utilidades.ClaseUtilidad.Logg("pon  pack acordes");
			if (fuentes!=null) {
				BASSMIDI.BASS_MIDI_FONTEX miFuente=fuentes[0];//actualizamos el tipo fuente que ya existe.
				miFuente.spreset=1;
				miFuente.sbank=0;
				miFuente.dpreset=0;
				miFuente.dbank=0;
				miFuente.dbanklsb=0;
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamToques, fuentes, BASSMIDI.BASS_MIDI_FONT_EX|1);
				actualizaFuentes();
				BASS.BASS_ChannelSetAttribute(streamReproduccion, 73729, 70.0f);
			}
		}

		public void ponPosicionStreamArchivo(double posicion){
			// Seeks both song streams to a tick while paused and clears the note counts.
			contadorSalto++;
			ejecutaPausado(() -> {
				BASS.BASS_ChannelSetPosition(streamReproduccion, (long) posicion, BASSMIDI.BASS_POS_MIDI_TICK);
				if(streamAcompanamiento!=0) {BASS.BASS_ChannelSetPosition(streamAcompanamiento, (long) posicion, BASSMIDI.BASS_POS_MIDI_TICK);}
			});
			if(streamAcompanamiento!=0) {
				utilidades.ClaseUtilidad.Logg("salto: guitarra " + BASS.BASS_ChannelGetPosition(streamReproduccion, BASS.BASS_POS_BYTE) + " acompañamiento " + BASS.BASS_ChannelGetPosition(streamAcompanamiento, BASS.BASS_POS_BYTE));
			}
			limpiaContadores();
		}

		public void ponReverb(boolean guitarra,float gain,float mix,float mezcla,float tamaño){
			PedalesClasicos.ponReverb(guitarra?idReverbAcompanamiento:idReverb,gain,mix,mezcla,tamaño);
		}

		public void ponSyncBucle(long longitud,final Runnable runnable){
			// Replaces any loop sync with one at tick longitud whose callback runs on the UI
			// thread; nothing is set without a song.
			quitaSyncBucle();
			if(streamReproduccion==0){return;}
			idSyncBucle = BASS.BASS_ChannelSetSync(streamReproduccion,65541, longitud, (handle, channel, data, user) -> actividadExterna().runOnUiThread(runnable),0);
		}
	 public void ponTransposicion(int semitonos){
			// Stored for ajustaNota; 2 is neutral.
			desplazamiento=semitonos;
	 }

		public void ponVelocidad(final float fVelocidad){
			// Sets the speed on both streams while paused and re-aligns the accompaniment to the
			// main stream's tick.
			ejecutaPausado(() -> {
				BASS.BASS_ChannelSetAttribute(streamReproduccion, 73736, fVelocidad);
				if (streamAcompanamiento != 0) {
					BASS.BASS_ChannelSetAttribute(streamAcompanamiento, 73736, fVelocidad);
					BASS.BASS_ChannelSetPosition(streamAcompanamiento, BASS.BASS_ChannelGetPosition(streamReproduccion, BASSMIDI.BASS_POS_MIDI_TICK), BASSMIDI.BASS_POS_MIDI_TICK);
				}
			});

		}
		public void ponVolumenPista(int pista,float fVolumen){
			//las pistas desde la 8 van al stream de acompañamiento si existe
			int objetoReal=streamAcompanamiento;
			if((objetoReal==0)||(pista<8)){objetoReal=streamReproduccion;}
			if(objetoReal!=0) {
				BASS.BASS_ChannelSetAttribute(objetoReal, 73984 + pista, fVolumen);
			}
		}
		public void quitaPackAcordes(){
			// Back to preset 0 on the live font and refreshes playback fonts; nothing when no font
			// is loaded.
			utilidades.ClaseUtilidad.Logg("quita pack acordes");
			if ((fuentes==null)||(fuentes.length==0)) {return;}
			try {
				BASSMIDI.BASS_MIDI_FONTEX miFuente = fuentes[0];//actualizamos el tipo fuente que ya existe.
				miFuente.spreset = 0;
				miFuente.sbank = 0;
				miFuente.dpreset = 0;
				miFuente.dbank = 0;
				miFuente.dbanklsb = 0;
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamToques,fuentes, BASSMIDI.BASS_MIDI_FONT_EX|1);
				actualizaFuentes();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		public void quitaSyncBucle(){
			// Removes the loop sync if set and forgets its id.
			if(idSyncBucle!=0){
				if(streamReproduccion!=0) {BASS.BASS_ChannelRemoveSync(streamReproduccion, idSyncBucle);}
			}
			idSyncBucle=0;
		}
		public void reanudaBASS(){
			boolean iniciado=BASS.BASS_Start();
			utilidades.ClaseUtilidad.Logg("Se reanuda bass es "+iniciado);
		}
		public void reanudaStreamToques(){
			boolean reanudado=BASS.BASS_ChannelPlay(streamToques,false);
			utilidades.ClaseUtilidad.Logg("se reanuda stream toques es "+reanudado);
		}

		public void tocaNota(int nota,int velocidad){
			// Key 57 is channel 2, fret 7, note 50 + 7 = 57, then ajustaNota. The recording stores
			// the unadjusted note.
			int canal= nota/fretsPerString;
			int notaMidi=nota%fretsPerString+cuerdasAfinacion[canal];
			int nota2=ajustaNota(notaMidi,canal);
			int idMensaje=BASS.Utils.MAKEWORD(nota2, velocidad);
			BASSMIDI.BASS_MIDI_StreamEvent(streamToques, canal, BASSMIDI.MIDI_EVENT_NOTE, idMensaje);
			if (estaGrabando()) {
				agregaNotaFicheroMidi(notaMidi,0,canal,velocidad);
			}
		}

		public void tocaNotaReatacando(int nota,int velocidad){
			// Same as tocaNota, but a recorded note is stamped one tick later.
			reatacando=1;
			tocaNota(nota,velocidad);
			reatacando=0;
		}

		void actualizaFuentes(){
			// Sets fonts on the song streams. Other songs use the guitar font only. App tabs load
			// the accompaniment fonts once with their gains; the main stream keeps the guitar
			// font, and the accompaniment stream gets the guitar font plus each loaded
			// accompaniment font mapped to its preset, the array trimmed to those that loaded.
			if(streamReproduccion==0){return;}
			if ((fuentes==null)) return;
			if (!tablaturaPerteneceAApp){
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamReproduccion, fuentes, BASSMIDI.BASS_MIDI_FONT_EX|1);
				return;
			}
			//si las reproduce la tablatura
				if(fuentesAcompanamiento ==null){
					fuentesAcompanamiento =new int[ficherosAcompanamiento.length];
					for(int j = 0; j<ficherosAcompanamiento.length; j++){
						fuentesAcompanamiento[j]=BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getAssets(), "acompanamiento/"+ficherosAcompanamiento[j]),0);
						if(fuentesAcompanamiento[j]!=0) {BASSMIDI.BASS_MIDI_FontSetVolume(fuentesAcompanamiento[j], ganancias[j]);}
					}
				}
			BASSMIDI.BASS_MIDI_FONTEX[] fuentesEx=new BASSMIDI.BASS_MIDI_FONTEX[1+ficherosAcompanamiento.length];//reservamos el espacio y lo rellenamos a medida que se pueda
				fuentesEx[0]=fuentes[0];
			int contador=1;
			for(int j = 0; j<ficherosAcompanamiento.length; j++){
					if (fuentesAcompanamiento[j]!=0){
					BASSMIDI.BASS_MIDI_FONTEX fuente = new BASSMIDI.BASS_MIDI_FONTEX();
					fuente.font=fuentesAcompanamiento[j];
					fuente.spreset=configuracionPresets[j][0];
					fuente.sbank=configuracionPresets[j][1];
					fuente.dpreset=configuracionPresets[j][2];
					fuente.dbank=configuracionPresets[j][3];
					fuente.dbanklsb=0;
					fuentesEx[contador]=fuente;
					contador=contador+1;
					}
			}
			BASSMIDI.BASS_MIDI_StreamSetFonts(streamReproduccion,fuentes,BASSMIDI.BASS_MIDI_FONT_EX|1);
			if(streamAcompanamiento!=0) {
				fuentesEx= Arrays.copyOf(fuentesEx,contador);
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamAcompanamiento,fuentesEx,BASSMIDI.BASS_MIDI_FONT_EX|contador);
			}
		}

		/**
		 * Lets the loop sync callback reach the activity's UI thread.
		 */
		private GuitarSoloHDActivity actividadExterna(){return GuitarSoloHDActivity.this;}
  }
}
