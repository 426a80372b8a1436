package brirora.guitarsolohd;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import brirora.guitar.solo.hd.R;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import utilidades.ConstantesYBancos;

/**
 * Motor de efectos sobre el canal de salida con BASS_FX: EQ, wah, phaser,
 * compresor y amplificador.
 */
public class EfectosBassFx {


    /**
     * Indices into every per-effect array below; those arrays must keep this order and length
     * TOTAL.
     */
    public static final int EQ = 0, WAH = 1, PHASER = 2, COMP = 3, AMP = 4, TOTAL = 5;
    /** Máximo de mandos de un efecto. */
    public static final int MAX_MANDOS = 5;
    /** Mandos por efecto. */
    public static final int[] MANDOS_DE = {4, 4, 4, 4, 5};
    /**
     * These are SharedPreferences keys; renaming them loses stored settings.
     */
    public static final String[] CLAVE_ACTIVO = {
            "eqActivo", "wahActivo", "phaserActivo", "compActivo", "ampActivo"};
    public static final String[][] CLAVE_MANDO = {
            {"valorLowEq", "valorMidEq", "valorHighEq", "valorLevelEq"},
            {"valorRateWah", "valorRangeWah", "valorFreqWah", "valorMixWah"},
            {"valorRatePhaser", "valorRangePhaser", "valorFreqPhaser", "valorMixPhaser"},
            {"valorThreshComp", "valorRatioComp", "valorAttackComp", "valorGainComp"},
            {"valorGainAmp", "valorBassAmp", "valorMidAmp", "valorTrebleAmp", "valorMasterAmp"}};
    /** Valores por defecto de cada mando (0..1). */
    public static final float[][] POR_DEFECTO = {
            {0.5f, 0.5f, 0.5f, 0.5f},
            {0.696f, 0.45f, 0.515f, 0.6f},
            {0.704f, 0.5f, 0.609f, 0.55f},
            {0.450f, 0.568f, 0.731f, 0.55f},
            {0.35f, 0.5f, 0.5f, 0.5f, 0.4f}};
    /** Dibujo del pedal de cada efecto. */
    public static final int[] DIBUJO_PEDAL = {R.drawable.pedal_eq_v2, R.drawable.pedal_wah_v2,
            R.drawable.pedal_phaser_v2, R.drawable.pedal_comp_v2, R.drawable.pedal_amp_v2};
    /** Dibujo de los mandos de cada efecto. */
    public static final int[] DIBUJO_KNOB = {R.drawable.knob_eq, R.drawable.knob_wah, R.drawable.knob_phaser,
            R.drawable.knob_comp, R.drawable.knob_amp};

    /**
     * Prioridades de los efectos en la cadena de BASS: a mayor prioridad,
     * antes se procesa.
     */
    public static final int PRIO_REVERB = 100, PRIO_DELAY = 110, PRIO_FLANGER = 120,
            PRIO_CHORUS = 130, PRIO_PHASER = 140, PRIO_EQ = 150, PRIO_AMP = 170,
            PRIO_WAH = 190, PRIO_COMP = 200, PRIO_OVERDRIVE = 180;


    /** Tipo de FX de cada etapa; -1 = etapa sin FX de BASS (la ocupa el saturador). */
    private static final int[][] fxTypes = {
            {BASS_FX.BASS_FX_BFX_PEAKEQ, BASS_FX.BASS_FX_BFX_VOLUME},
            {BASS_FX.BASS_FX_BFX_BQF, BASS_FX.BASS_FX_BFX_BQF},
            {BASS_FX.BASS_FX_BFX_PHASER},
            {BASS_FX.BASS_FX_BFX_COMPRESSOR2},
            {BASS_FX.BASS_FX_BFX_BQF, -1, BASS_FX.BASS_FX_BFX_BQF, BASS_FX.BASS_FX_BFX_BQF,
                    BASS_FX.BASS_FX_BFX_BQF, BASS_FX.BASS_FX_BFX_BQF, BASS_FX.BASS_FX_BFX_BQF,
                    BASS_FX.BASS_FX_BFX_VOLUME}};
    /**
     * These match fxTypes row for row and entry for entry. Within one effect, priorities go down
     * so its stages run in array order; AMP's second slot (169) is where the saturator attaches.
     */
    private static final int[][] fxPriorities = {
            {PRIO_EQ, PRIO_EQ - 1},
            {PRIO_WAH, PRIO_WAH - 1},
            {PRIO_PHASER},
            {PRIO_COMP},
            {PRIO_AMP, PRIO_AMP - 1, PRIO_AMP - 2, PRIO_AMP - 3,
                    PRIO_AMP - 4, PRIO_AMP - 5, PRIO_AMP - 6, PRIO_AMP - 7}};

    /** Frecuencias centro del ecualizador de tres bandas: bajos, medios, agudos. */
    private static final float[] peakCenters = {120, 900, 4500};
    /** Anchos de banda (en octavas) de cada banda del ecualizador. */
    private static final float[] peakBandwidths = {2.2f, 1.6f, 2.2f};

    /**
     * Queried once. Catching Throwable also covers a native library that fails to load.
     */
    private static Boolean availableCache;

    public static boolean disponible() {
        if (availableCache == null) {
            try {
                availableCache = BASS_FX.BASS_FX_GetVersion() != 0;
            } catch (Throwable t) {
                availableCache = Boolean.FALSE;
            }
        }
        return availableCache;
    }

    /**
     * Rows are MAX_MANDOS long, but only the first MANDOS_DE[v] entries are used.
     */
    private final float[][] values = new float[TOTAL][MAX_MANDOS];
    private final boolean[] active = new boolean[TOTAL];
    /**
     * A handle of 0 means that stage is not attached.
     */
    private final int[][] fxHandles = new int[TOTAL][];
    /** Canal de BASS sobre el que se aplican los efectos. */
    private int channel;

    /** Pico de la señal medido por el DSP; alimenta el seguimiento del wah. */
    private volatile float peakLevel;
    /** Nivel suavizado (0..1) que mueve el filtro del wah. */
    private float smoothedLevel;
    /** Momento en que arrancó el reloj del wah. */
    private long lastTickTime;

    /** Handle del DSP que mide los picos. */
    private int dspHandle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 25 ms and stops on its own once the wah is off, there is no
     * channel, or its filter is detached.
     */
    private final Runnable wahTicker = new Runnable() {
        @Override
        public void run() {
            if (!active[WAH] || channel == 0 || fxHandles[WAH][0] == 0) return;
            ponParametros(WAH);
            handler.postDelayed(this, 25);
        }
    };
    private boolean wahTickEnabled = true;   // si el wah se actualiza con su propio reloj (cada 25 ms)
    /**
     * This uses the same time unit as tau in the wah decay; the default 25 matches the ticker's 25
     * ms period.
     */
    private float wahSmoothing = 25f;        // paso de tiempo de cada actualización del seguimiento del wah

    // El saturador no ocupa handle de FX; se engancha o se quita según el amp.
    private final SaturadorDsp saturador = new SaturadorDsp(2.0f);
    /**
     * Runs on BASS's thread and writes only the volatile peakLevel. It treats the buffer as 4-byte
     * floats with length in bytes, and interleaved channels all feed one peak.
     */
    private final BASS.DSPPROC peakCallback = new BASS.DSPPROC() {
        @Override
        public void DSPPROC(int handle, int channel, ByteBuffer buffer, int length,
                            Object user) {
            // Pico absoluto de las muestras float del bloque
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            float maxi = 0;
            for (int ri = 0; ri + 3 < length; ri += 4) {
                float abs = buffer.getFloat(ri);
                if (abs < 0) abs = -abs;
                if (abs > maxi) maxi = abs;
            }
            peakLevel = maxi;
        }
    };

    /**
     * Each handle row is sized to match its fxTypes row.
     */
    public EfectosBassFx() {
        for (int v = 0; v < TOTAL; v++) {
            System.arraycopy(POR_DEFECTO[v], 0, values[v], 0, MANDOS_DE[v]);
            fxHandles[v] = new int[fxTypes[v].length];
        }
    }

    private void startWahTicker() {
        handler.removeCallbacks(wahTicker);
        if (!wahTickEnabled) return;
        lastTickTime = SystemClock.elapsedRealtime();
        handler.post(wahTicker);
    }

    private void stopWahTicker() {
        handler.removeCallbacks(wahTicker);
    }

    /**
     * Only loads state; effects are not attached until aplicaActivos() runs.
     */
    public void carga(SharedPreferences p) {
        for (int v = 0; v < TOTAL; v++) {
            active[v] = p.getBoolean(CLAVE_ACTIVO[v], false);
            for (int m = 0; m < MANDOS_DE[v]; m++) {
                values[v][m] = p.getFloat(CLAVE_MANDO[v][m], POR_DEFECTO[v][m]);
            }
        }
    }

    /**
     * Stores the value without retuning the effect; ponParametros(v) applies it.
     */
    public void guardaValor(SharedPreferences p, int v, int m, float valor) {
        values[v][m] = valor;
        p.edit().putFloat(CLAVE_MANDO[v][m], valor).apply();
    }

    public void guardaActivo(SharedPreferences p, int v, boolean on) {
        active[v] = on;
        p.edit().putBoolean(CLAVE_ACTIVO[v], on).apply();
    }

    /** Fija el canal de BASS de los efectos y olvida los handles anteriores. */
    public synchronized void ponCanal(int c) {
        stopWahTicker();
        channel = c;
        for (int v = 0; v < TOTAL; v++) Arrays.fill(fxHandles[v], 0);
        saturador.olvida();
        dspHandle = 0;
    }

    public float valor(int v, int m) {
        return values[v][m];
    }

    public boolean estaActivo(int v) {
        return active[v];
    }

    /**
     * Does nothing without a channel or BASS_FX. Only empty slots are filled, so repeated calls
     * don't stack effects; a slot whose BASS_ChannelSetFX call returns 0 is tried again next time.
     * Slots typed -1 stay 0.
     */
    public synchronized void activa(int v) {
        if (channel == 0 || !disponible()) return;
        for (int f = 0; f < fxHandles[v].length; f++) {
            if (fxHandles[v][f] == 0) {
                int type = fxTypes[v][f];
                if (type != -1) {
                    fxHandles[v][f] = BASS.BASS_ChannelSetFX(channel, type,
                            fxPriorities[v][f]);
                }
            }
        }
        if (v == WAH) {
            if (dspHandle == 0) {
                dspHandle = BASS.BASS_ChannelSetDSPEx(channel, peakCallback, null,
                        191, 2);
            }
            // Tracking restarts from zero so an old envelope doesn't carry over.
            smoothedLevel = 0f; // el seguimiento parte de cero
            startWahTicker();
        }
        ponParametros(v);
    }

    /** Engancha todos los que quedaron marcados. */
    public void aplicaActivos() {
        for (int v = 0; v < TOTAL; v++) {
            if (active[v]) activa(v);
        }
    }

    /** Avanza el seguimiento del wah con el paso de tiempo indicado. */
    public synchronized void avanzaWah(float paso) {
        // Non-positive steps are ignored, since they would give alpha ≤ 0.
        if (!active[WAH] || channel == 0 || fxHandles[WAH][0] == 0 || paso <= 0f) return;
        wahSmoothing = paso;
        ponParametros(WAH);
    }

    public synchronized void desactiva(int v) {
        // The ticker stops even when no channel is set.
        if (v == WAH) stopWahTicker();
        if (channel == 0) return;
        for (int f = 0; f < fxHandles[v].length; f++) {
            if (fxHandles[v][f] != 0) {
                BASS.BASS_ChannelRemoveFX(channel, fxHandles[v][f]);
                fxHandles[v][f] = 0;
            }
        }
        // The saturator has no FX handle, so it is removed separately with the amp.
        if (v == AMP) saturador.quita();
        if (v == WAH && dspHandle != 0) {
            BASS.BASS_ChannelRemoveDSP(channel, dspHandle);
            dspHandle = 0;
        }
    }

    public void quitaTodos() {
        for (int v = 0; v < TOTAL; v++) desactiva(v);
    }

    /** Desactiva el reloj propio del wah; a partir de aquí avanza con avanzaWah(). */
    public void sinRelojWah() {
        wahTickEnabled = false;
        stopWahTicker();
    }

    private void pon_amp(float[] p) {
        int[] fx = fxHandles[AMP];
        // Paso alto a 85 Hz
        setBiquad(fx[0], 1, 85, 0, 0.70f, 0.0f);

        // Saturación según el gain; ocupa la segunda etapa de la cadena
        float drive = p[0];
        saturador.ajusta(drive, 48.0f, 0.16f);
        // At a gain of 0.05 or less the saturator is detached rather than run at low drive.
        if (drive > 0.05f) {
            saturador.engancha(channel, fxPriorities[AMP][1]);
        } else {
            saturador.quita();
        }

        // Graves, medios y agudos (±12 dB)
        setBiquad(fx[2], BASS_FX.BASS_BFX_BQF_LOWSHELF, 100, (p[1] - 0.5f) * 2f * 12f, 0.0f, 0.8f);
        setBiquad(fx[3], BASS_FX.BASS_BFX_BQF_PEAKINGEQ, 700, (p[2] - 0.5f) * 2f * 12f, 0.0f, 0.0f, 1.4f);
        setBiquad(fx[4], 8, 3000, (p[3] - 0.5f) * 2f * 12f, 0.0f, 0.8f);
        // Paso bajo a 5 kHz y realce fijo a 2,5 kHz
        setBiquad(fx[5], BASS_FX.BASS_BFX_BQF_LOWPASS, 5000, 0, 0.70f, 0.0f);
        setBiquad(fx[6], BASS_FX.BASS_BFX_BQF_PEAKINGEQ, 2500, 4, 0.0f, 0.0f, 1.2f);
        // Knob 0..1 maps to -20..+20 dB, a factor of 0.1 to 10.
        setVolume(fx[7], (p[4] - 0.5f) * 2f * 20f);   // máster de usuario en cola
    }

    private static void setBiquad(int h, int lFilter, float fCenter, float fGain,
                                  float fQ, float fS) {
        setBiquad(h, lFilter, fCenter, fGain, fQ, fS, 0.0f);
    }

    /** Ajusta un filtro BQF de BASS_FX; no hace nada si el handle es 0. */
    private static void setBiquad(int h, int lFilter, float fCenter, float fGain,
                                  float fQ, float fS, float fBandwidth) {
        if (h == 0) return;
        BASS_FX.BASS_BFX_BQF p = new BASS_FX.BASS_BFX_BQF();
        p.lFilter = lFilter;
        p.fCenter = fCenter;
        p.fGain = fGain;
        p.fBandwidth = fBandwidth;
        p.fQ = fQ;
        p.fS = fS;
        p.lChannel = BASS_FX.BASS_BFX_CHANALL;
        BASS.BASS_FXSetParameters(h, p);
    }

    /** Ajusta el volumen (en dB) de un FX VOLUME. */
    private static void setVolume(int h, float db) {
        if (h == 0) return;
        BASS_FX.BASS_BFX_VOLUME p = new BASS_FX.BASS_BFX_VOLUME();
        p.lChannel = 0; // volumen global
        // Example: -6 dB gives about 0.501 and 0 dB gives 1.0.
        p.fVolume = (float) Math.pow(10, db / 20.0);
        BASS.BASS_FXSetParameters(h, p);
    }

    public synchronized void ponParametros(int v) {
        // Only the first handle is checked; later stages are skipped individually by the zero
        // checks in setBiquad and setVolume.
        if (fxHandles[v][0] == 0) return; // not engaged: nothing to tune yet
        final float[] p = values[v];
        switch (v) {
            case EQ: {
                BASS_FX.BASS_BFX_PEAKEQ pq = new BASS_FX.BASS_BFX_PEAKEQ();
                for (int b = 0; b < 3; b++) {
                    pq.lBand = b;
                    pq.fCenter = peakCenters[b];
                    pq.fBandwidth = peakBandwidths[b];
                    pq.fQ = 0;
                    // Bands span ±15 dB; the level stage spans ±12 dB.
                    pq.fGain = (p[b] - 0.5f) * 2f * 15f;
                    pq.lChannel = BASS_FX.BASS_BFX_CHANALL;
                    BASS.BASS_FXSetParameters(fxHandles[v][0], pq);
                }
                setVolume(fxHandles[v][1], (p[3] - 0.5f) * 2f * 12f);
                break;
            }
            case WAH: {
                // Auto-wah: el centro del filtro sigue a la envolvente de picos de la señal.
                float rango = 1f + p[1] * 2.5f; // octavas de barrido
                float grave = ConstantesYBancos.escalaLog(p[2], 150, 800);

                float pico = peakLevel;
                float dB;
                if (pico > 0.0001f) {
                    dB = (float) (20 * Math.log10(pico));
                } else {
                    dB = -80;
                }

                // -42..-8 dB se lleva a 0..1
                float target = (dB - -42.0f) / 34.0f;
                if (target < 0) target = 0;
                else if (target > 1) target = 1;

                // Rises follow the signal at once; falls decay exponentially toward the target.
                if (target > smoothedLevel) {
                    smoothedLevel = target;               // ataque inmediato
                } else {
                    // caída exponencial, más lenta cuanto menor es el rate
                    float tau = ConstantesYBancos.escalaLog(1f - p[0], 40, 1000);
                    // Example: step 25 and tau 100 give alpha = 1 - e^-0.25 ≈ 0.22, so each tick
                    // closes about 22% of the gap.
                    float alpha = 1f - (float) Math.exp(-wahSmoothing / tau);
                    smoothedLevel += alpha * (target - smoothedLevel);
                }

                // Example: grave 400 Hz, rango 2 (p[1]=0.4) and level 0.5 give 400·2^1 = 800 Hz.
                float freq = grave * (float) Math.pow(2, rango * smoothedLevel);

                // Pico resonante en la frecuencia del wah
                BASS_FX.BASS_BFX_BQF band = new BASS_FX.BASS_BFX_BQF();
                band.lFilter = BASS_FX.BASS_BFX_BQF_PEAKINGEQ;
                band.fCenter = freq;
                // The resonant peak spans 6..15 dB.
                band.fGain = (p[3] * 9f + 6f);
                band.fBandwidth = 0.33f;
                band.fQ = 0;
                band.fS = 0;
                band.lChannel = BASS_FX.BASS_BFX_CHANALL;
                BASS.BASS_FXSetParameters(fxHandles[v][0], band);

                // Paso bajo que acompaña al barrido (hasta 12 kHz)
                BASS_FX.BASS_BFX_BQF pasoBajo = new BASS_FX.BASS_BFX_BQF();
                pasoBajo.lFilter = BASS_FX.BASS_BFX_BQF_LOWPASS;
                // Example: at 800 Hz the low-pass sits at 1760 Hz.
                pasoBajo.fCenter = Math.min(freq * 2.2f, 12000);
                pasoBajo.fGain = 0;
                pasoBajo.fBandwidth = 0;
                pasoBajo.fQ = 0.7f;
                pasoBajo.fS = 0;
                pasoBajo.lChannel = BASS_FX.BASS_BFX_CHANALL;
                if (fxHandles[v].length > 1 && fxHandles[v][1] != 0) {
                    BASS.BASS_FXSetParameters(fxHandles[v][1], pasoBajo);
                }

                break;
            }

            case PHASER: {
                // rate 0.1..5 Hz, rango 1..6.5, frecuencia 40..600 Hz; realimentación fija 0.6.
                BASS_FX.BASS_BFX_PHASER ph = new BASS_FX.BASS_BFX_PHASER();
                ph.fRate = ConstantesYBancos.escalaLog(p[0], 0.1f, 5f);
                ph.fRange = 1 + p[1] * 5.5f;
                ph.fFreq = ConstantesYBancos.escalaLog(p[2], 40, 600);
                // Wet spans 0.4..1.3 and dry 1.0..0.4.
                ph.fWetMix = 0.4f + p[3] * 0.9f;
                ph.fDryMix = 1 - p[3] * 0.6f;
                ph.fFeedback = 0.6f;
                ph.lChannel = BASS_FX.BASS_BFX_CHANALL;
                BASS.BASS_FXSetParameters(fxHandles[v][0], ph);
                break;
            }
            case COMP: {
                // Ratio y ataque en escala logarítmica.
                BASS_FX.BASS_BFX_COMPRESSOR2 co = new BASS_FX.BASS_BFX_COMPRESSOR2();
                // Threshold spans -48..-3 dB and make-up gain -6..+18 dB.
                co.fThreshold = -48 + p[0] * 45;
                co.fRatio = ConstantesYBancos.escalaLog(p[1], 1.2f, 12f);
                co.fAttack = ConstantesYBancos.escalaLog(p[2], 0.5f, 80f);
                co.fRelease = 200;
                co.fGain = -6 + p[3] * 24;
                co.lChannel = BASS_FX.BASS_BFX_CHANALL;
                BASS.BASS_FXSetParameters(fxHandles[v][0], co);
                break;
            }
            case AMP: {
                pon_amp(p);
                break;
            }
        }
    }

}
