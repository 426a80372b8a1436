package brirora.guitarsolohd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.notificaciones.NotificacionHelper;
import com.google.gson.Gson;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;
import utilidades.ClaseUtilidad;

public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener {

    static long tiempoSinAnuncios = 100000L;
    static long tiempoSinAnunciosFinal = 45000L;
    static long tiempoSinAnunciosInicial;
    /**
     * This is also the stride between strings in cuadrados.
     */
    static int fretsPerString = 25;
    static int adCount;
    /**
     * The order of this array is the order of the speed menu rows. 1f is normal speed.
     */
    static final float[] playbackSpeeds = {0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
    LinearLayout chipsLayout;
    TextView chordsLabel;
    TextView textoEstado;
    MyApplication app;
    TextView dropDLabel;
    NavegadorMastil fretboardNavigator;
    BlurGlowView colorSampler;
    ImageView fretboardImage;
    int imageCount;
    JSONParametros parametrosJson;
    RelativeLayout overlayLayout;
    String crossImageUrl;
    int indiceGuardado;
    String cadenaEstado;
    int contadorInterno;
    NotificacionHelper notificationHelper;
    int nivelActual;
    private Bitmap cachedBitmap;
    private Drawable backgroundDrawable;
    private Bitmap scaledBitmap;
    private Drawable fadeDrawable;
    DrawerLayout drawerLayout;
    int posicionActual;
    ClaseMidi midi;
    FrameLayout contentFrame;
    Button actionButton;
    long tiempoAnuncio;
    int viewMode;
    int notaBase;
    int escala;
    Cuadrado[] cuadrados;
    Cuadrado[] barras;
    int acordeBase;
    int defaultPos0;
    int defaultPos5;
    int[] stringOffsets;
    int[] frets;
    int porcentaje;
    int porcentajeFinal;
    int adHomeFlag;
    int adFinalFlag;
    long momentoInicio;
    private Gson gson;
    long momentoUltimoEvento;
    int numCuerdas;
    int indiceVista;
    Handler handler;
    Boolean premium;
    int desplazamiento;
    private int contadorPulsos;
    private boolean pendiente;
    private final EfectosBassFx bassEffects;
    private final EfectosBassFx efectosAcompanamiento;
    boolean bannerShown;

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size cannot be rasterized this way, so null is returned
        // and callers must handle it.
        if (w <= 0 || h <= 0) return null;
        Bitmap source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        // Bounds must be set before draw, or the drawable paints into whatever bounds it already
        // had.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return source;
    }

    private void updateTitleText() {
        String label = null, tail = null;
        if (viewMode == 1) {
            label = getString(brirora.guitar.solo.hd.R.string.escalas);
            int noteIdx = Math.max(0, Math.min(noteNameIds.length - 1, notaBase));
            tail = getString(noteNameIds[noteIdx]) + " " + getString(scaleNameIds[Math.max(0, Math.min(scaleNameIds.length - 1, escala))]);
        } else if (viewMode == 2) {
            label = getString(brirora.guitar.solo.hd.R.string.chords);
            int baseIdx = Math.max(0, Math.min(noteNameIds.length - 1, acordeBase));
            // The second name is the one nine places on, wrapping around the note array, with "m"
            // appended.
            tail = getString(noteNameIds[baseIdx]) + " - " + getString(noteNameIds[(baseIdx + 9) % noteNameIds.length]) + "m";
            // MisAcordes en uso: "ACORDES  <nombre>", nombre en color_mis_acordes
            MisAcordes chords = MisAcordes.get(this);
            // When custom chords are in use, they replace the note tail entirely. The method
            // returns early with the chord name coloured and reduced in size.
            if (chords.enUso()) {
                String chordName = chords.nombreVisible();
                SpannableStringBuilder span = new SpannableStringBuilder(label.toUpperCase(Locale.getDefault()) + "  " + chordName);
                // The chord name is the end of the string, so its span starts at the total length
                // minus the name length.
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
        ClaseUtilidad.Logg("carga fuentes");
        SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
        int p = prefs.getInt("pack_elegido", 1);
        midi.cargaFuenteToques(p);
        // The saved mode is restored only for packs with chord presets. Modes 0 and 1 drop the
        // chord pack; any other mode loads it.
        if (packSFTienePresetAcordes(p)) {
            int savedMode = prefs.getInt("modo", 0);
            savedMode = validaPreferencia("modo", savedMode, 3, 0);
            viewMode = savedMode;
            if (viewMode != 0 && viewMode != 1) {
                midi.ponPackAcordes();
            } else {
                midi.quitaPackAcordes();
            }
        }
    }

    /**
     * The chips and their label are always shown or hidden together.
     */
    final void setChipsVisibility(int vis) {
        chipsLayout.setVisibility(vis);
        chordsLabel.setVisibility(vis);
    }

    final void applyAudioEffects(boolean both) {
        SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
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

        // Each enabled effect has its stream started before its parameters are set. Disabled
        // effects are not touched here.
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

        // The both flag chooses the accompaniment effect chain and its channel; otherwise the main
        // chain is used.
        EfectosBassFx effects = both ? efectosAcompanamiento : bassEffects;
        effects.carga(prefs);
        effects.ponCanal(midi.dameCanal(both));
        effects.aplicaActivos();
        ClaseUtilidad.Logg("carga efectos los efectos son " + useDelay + " / " + useFlanger + " / " + useChorus + " / " + useReverb + " / " + useOverdrive);
    }

    private void refreshBackground(boolean enchufado, int theme, boolean mirror) {
        // clave de caché: estado de los flags y tema
        int clave = (mirror ? 2 : 0) | (enchufado ? 1 : 0) | (theme << 2) ;

        // The 2073x284 bitmap is rendered again only when it is missing, has been recycled or the
        // key changed. Otherwise the cached one is wrapped in a new drawable.
        if (cachedBitmap == null || cachedBitmap.isRecycled() || contadorPulsos != clave) {
            GuitarSoloIcon.ColorTheme tema;
            switch (theme) {
                case 1: tema = GuitarSoloIcon.ColorTheme.createDefault().withAccents(); break;
                case 2: tema = GuitarSoloIcon.ColorTheme.createLight(); break;
                case 3: tema = GuitarSoloIcon.ColorTheme.createDark(); break;
                default: tema = GuitarSoloIcon.ColorTheme.createDefault(); break;
            }

            cachedBitmap = GuitarSoloIcon.renderBitmap(2073, 284, tema, enchufado, mirror);
            contadorPulsos = clave;
        }

        BitmapDrawable d = new BitmapDrawable(getResources(), cachedBitmap);
		estableceSourceImage(fretboardImage, d);
    }

    private float getCellCenter(int string) {
        // -100000 is returned for an out-of-range string or a missing cell, so callers get a far
        // off-screen position instead of an exception.
        if (string < 0 || string >= numCuerdas) return -100000.0f;
        Cuadrado c;
        if (viewMode == 2) {
            c = barras[string];
        } else {
            // Cells are stored string by string, fretsPerString per string, so the first cell of
            // string 2 is at index 50 with 25 frets. If that cell is empty, the string's bar is
            // used instead.
            int idx = string * fretsPerString;
            c = (cuadrados[idx] != null) ? cuadrados[idx] : barras[string];
        }
        if (c == null) return -100000.0f;
        return c.y + c.alto / 2.0f;
    }

    private void updateScaledBackground(float t, int tamX, int tamY) {
        if (fretboardImage == null || backgroundDrawable == null) return;
        // Scales up to 1.001 count as unscaled, allowing for float error. The original drawable is
        // shown and nothing is rebuilt.
        if (t <= 1.001f) {
            if (fretboardImage.getDrawable() != backgroundDrawable) {
                fretboardImage.setImageDrawable(backgroundDrawable);
            }
            return;
        }

        // The scaled bitmap is reused only if it was built from the same background drawable,
        // which fadeDrawable records, and at the same size.
        if (scaledBitmap != null && fadeDrawable == backgroundDrawable && scaledBitmap.getWidth() == tamX && scaledBitmap.getHeight() == tamY) {
            fretboardImage.setImageBitmap(scaledBitmap);
            return;
        }

        Bitmap fuente = toBitmap(backgroundDrawable);
        // A drawable with no intrinsic size, or a non-positive target size, leaves the current
        // image unchanged.
        if (fuente == null || tamX <= 0 || tamY <= 0) return;
        scaledBitmap = createFretboardBitmap(fuente, tamX, tamY, fretsPerString);
        fadeDrawable = backgroundDrawable;
        fretboardImage.setImageBitmap(scaledBitmap);
    }

    private void scheduleAdCheck() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClaseUtilidad.Logg("se llama a splash activbitry");
                        SharedPreferences sh = getSharedPreferences("Preferencias", 0);
                        boolean primera = sh.getBoolean("tutorial_mostrado", false);
                        // The flag is saved before the tour starts, so the tour shows only once
                        // even if it is interrupted.
                        if (!primera) {
                            sh.edit().putBoolean("tutorial_mostrado", true).apply();
                            runShowcaseTour();
                            return;
                        }

                        // The what's-new screen takes precedence over any ad offer on this run.
                        if (showWhatsNew()) return;

                        if (premium == true) return;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The VIP offer needs the app in the foreground, at least one
                                // counted ad and more than 25 s since the last interruption.
                                // Clearing bannerShown limits it to one offer each time the flag
                                // is set.
                                if (isAppInForeground(GuitarSoloHDActivity.this) && adCount > 0) {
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
        void aplicaValor(float velocidad);
    }

    static final class ChipPopup {
        ScrollView scroll;
        int ancho;
        int alto;
        int posX;
        int posY;
    }

    static ChipPopup buildChipMenu(Context ctx, View anchor, float currentSpeed, ListenerValor listener) {
        float d = ctx.getResources().getDisplayMetrics().density;
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int margin = (int) (8 * d);
        int top = (int) (6 * d);
        int yAnchor = loc[1] + anchor.getHeight() + top;
        int altoDisponible = ctx.getResources().getDisplayMetrics().heightPixels - yAnchor - margin;
        // Each of the seven rows gets an equal share of the space below the anchor, minus the 6 dp
        // padding top and bottom. The share is clamped to 28 to 34 dp. For example, at density 2
        // with 384 px available, (384 - 24) / 7 ≈ 51 px is raised to the 56 px minimum.
        float maxH = (altoDisponible - 12 * d) / playbackSpeeds.length;
        int alturaPulsacion = (int) Math.max(28 * d, Math.min(34 * d, maxH));

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(top, top, top, top);
        Typeface chipFont = ResourcesCompat.getFont(ctx, brirora.lib.social.R.font.montserrat_bold);
        for (final float speed : playbackSpeeds) {
            TextView tv = new TextView(ctx);
            tv.setText(formatSpeed(speed));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            if (chipFont != null) tv.setTypeface(chipFont);
            tv.setGravity(Gravity.CENTER);
            // Speeds are matched with a 0.001 tolerance because float values may not compare
            // exactly equal.
            boolean sel = Math.abs(speed - currentSpeed) < 0.001f;
            tv.setTextColor(sel ? 0xFF000000 : 0xFFFFFFFF);
            if (sel) tv.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_chip_glass_sel);
            tv.setOnClickListener(v -> listener.aplicaValor(speed));
            root.addView(tv, new LinearLayout.LayoutParams((int) (64 * d), alturaPulsacion));
        }

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        sv.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_selector_opaco);
        sv.addView(root);
        root.measure(0, 0);
        int popupW = root.getMeasuredWidth();
        // The height is capped to the space below the anchor, so with clamped rows the scroll view
        // scrolls instead of running off screen.
        int popupH = Math.min(root.getMeasuredHeight(), altoDisponible);

        int xAnchor = loc[0] + anchor.getWidth() / 2;
        ChipPopup p = new ChipPopup();
        p.scroll = sv;
        p.ancho = popupW;
        p.alto = popupH;
        // The popup is centred horizontally under the anchor and starts 6 dp below it.
        p.posX = xAnchor - popupW / 2;
        p.posY = yAnchor;
        return p;
    }

    private void checkBackgroundChanged() {
        if (colorSampler == null || fretboardImage == null) return;
        Drawable d = fretboardImage.getDrawable();
        if (d == null) return;
        int ids = System.identityHashCode(d);
        // The identity hash is used as a cheap change marker. It is stored only when the sampler
        // accepts the drawable, so a rejected drawable is tried again on the next call.
        if (ids != imageCount) {
            if (colorSampler.setSourceDrawable(d)) imageCount = ids;
        }
    }

    private void createDropDLabel() {
        dropDLabel = new TextView(this);
        dropDLabel.setText("DROP D");
        dropDLabel.setAllCaps(true);
        dropDLabel.setLetterSpacing(0.1f);
        dropDLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        dropDLabel.setTextColor(ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_accent));
        dropDLabel.setTypeface(ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold));
        dropDLabel.setBackgroundResource(brirora.guitar.solo.hd.R.drawable.bg_chip_glass);
        // A 6 dp unit gives 9 dp horizontal padding, 3 dp vertical padding and a 6 dp margin from
        // the top-start corner. The label starts hidden.
        int dropDTextSize = (int) (6 * getResources().getDisplayMetrics().density);
        dropDLabel.setPadding((int) (dropDTextSize * 1.5f), dropDTextSize / 2, (int) (dropDTextSize * 1.5f), dropDTextSize / 2);
        dropDLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(dropDTextSize, dropDTextSize, 0, 0);
        contentFrame.addView(dropDLabel, lp);
    }

    private void processAdResponse(JSONObject json) {
        try {
            // Only estado "1" changes any state. "2" and any other value leave everything as it
            // was. Only JSONException is caught here.
            String estado = json.getString("estado");
            switch (estado) {
                case "1":
                    ClaseUtilidad.Logg("Respuesta correcta" + json.toString());
                    JSONObject mensaje = json.getJSONObject("mensaje");
                    parametrosJson = gson.fromJson(mensaje.toString(), JSONParametros.class);
                    SharedPreferences sh = getSharedPreferences("Preferencias", 0);
                    SharedPreferences.Editor ed = sh.edit();
                    ed.putLong("t_sin_anuncios", Long.valueOf(parametrosJson.dameTiempoSinAnuncios()));
                    ed.putLong("t_sin_anuncios_final", Long.valueOf(parametrosJson.dameTiempoSinAnunciosFinal()));
                    ed.putLong("t_sin_anuncios_inicial", Long.valueOf(parametrosJson.dameTiempoSinAnunciosInicial()));
                    tiempoSinAnunciosInicial = Long.valueOf(parametrosJson.dameTiempoSinAnunciosInicial());
                    tiempoSinAnuncios = Long.valueOf(parametrosJson.dameTiempoSinAnuncios());


                    String s = parametrosJson.damePrimeraRed();
                    // Network names map to codes: ADMOB is 0, UNITY is 1 and FBAN is 2. Any other
                    // name stores -1. The same mapping is repeated for each slot.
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

                    // Slots pos3 and pos4 are always cleared to -1, so only the first three home
                    // slots can be set by the server.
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

                    // Likewise pos8 and pos9 are always cleared, leaving pos5 to pos7 as the
                    // final-slot positions.
                    for (int i = 8; i < 10; i++) ed.putInt("pos" + String.valueOf(i), -1);

                    ed.putLong("t_ultima_descarga_servidor", System.currentTimeMillis());

                    GestorAnuncios.get().actualizaTiempos(Long.valueOf(parametrosJson.dameTiempoSinAnuncios()), Long.valueOf(parametrosJson.dameTiempoSinAnunciosFinal()), Long.valueOf(parametrosJson.dameTiempoSinAnunciosInicial()));
                    ed.putLong("tiempo_anuncio", tiempoAnuncio);
                    adHomeFlag = Integer.valueOf(parametrosJson.dameSiAnuncioHome());
                    ed.putInt("anuncio_inicial_nuevo", adHomeFlag);
                    adFinalFlag = Integer.valueOf(parametrosJson.dameSiAnuncioFinal());
                    ed.putInt("anuncio_final", adFinalFlag);
                    crossImageUrl = parametrosJson.dameUrlImagenCross();
                    cadenaEstado = parametrosJson.dameUrlCrossGP();
                    ed.putString("direccionImagen", crossImageUrl);
                    ed.putString("direccionAplicacionGP", cadenaEstado);

                    // When there is no ad timestamp yet, or adCount is at most 1, the timestamp is
                    // backdated by (tiempoSinAnuncios - tiempoSinAnunciosInicial). With 100000 and
                    // 30000 it is set to now - 70000 ms. This runs after the fields were assigned
                    // the server values, so it uses the fresh intervals.
                    if (tiempoAnuncio == 0 || adCount <= 1) {
                        tiempoAnuncio = System.currentTimeMillis() - (tiempoSinAnuncios - tiempoSinAnunciosInicial);
                    }
                    // This overrides the earlier tiempo_anuncio put in the same editor, so the
                    // possibly backdated value is the one stored.
                    ed.putLong("tiempo_anuncio", tiempoAnuncio);

                    ed.apply();

                    // After apply() the in-memory preferences already hold the values written
                    // above. These defaults only take effect for keys that were never written.
                    tiempoSinAnuncios = sh.getLong("t_sin_anuncios", 60000);
                    tiempoSinAnunciosFinal = sh.getLong("t_sin_anuncios_final", 45000);
                    tiempoSinAnunciosInicial = sh.getLong("t_sin_anuncios_inicial", 0);

                    porcentaje = sh.getInt("porcentaje", 100);
                    porcentajeFinal = sh.getInt("porcentaje_final", 100);

                    // Indices 0 to 4 of stringOffsets take pos0 to pos4. Only index 0 falls back
                    // to defaultPos0 when the key is absent.
                    stringOffsets[0] = sh.getInt("pos0", defaultPos0);
                    stringOffsets[1] = sh.getInt("pos1", -1);
                    stringOffsets[2] = sh.getInt("pos2", -1);
                    stringOffsets[3] = sh.getInt("pos3", -1);
                    stringOffsets[4] = sh.getInt("pos4", -1);

                    // Indices 0 to 4 of frets take pos5 to pos9. Only index 0 falls back to
                    // defaultPos5.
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
}
