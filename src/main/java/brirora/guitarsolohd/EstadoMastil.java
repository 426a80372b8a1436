/*
 * Tracks which frets of a 6-string, 25-fret neck are held, and animates each string's bend and
 * vibration scale with damped springs. Fret state comes from two independent sources, touch
 * (presionadaTecla) and playback (presionadaTeclaPlayA), and a fret sounds while either flag is
 * set. The enciende/apaga methods flip those flags and stamp press and release times only when the
 * combined state changes. ponBend sets each string's bend target. actualiza, called once per
 * frame, moves bendVisual and escalaVisual toward their targets, and hayActividad reports whether
 * another frame is still needed.
 */
package brirora.guitarsolohd;

/**
 * Estado lógico del mástil.
 */
public class EstadoMastil {

    public static final int NUMERO_TRASTES = 25;
    public static final int NUMERO_CUERDAS = 6;
    /**
     * Flat fret index is cuerda * NUMERO_TRASTES + fret, so string 2, fret 3 is slot 53 of 150.
     */
    public static final int NUMERO_INSTRUMENTOS = NUMERO_TRASTES * NUMERO_CUERDAS;

    public static final float X_CARRIL_STRUM = -1.0f;
    public static final float X_CARRIL_BEND = -2.0f;
    /**
     * apagaTodo writes this into every bendXs entry to clear the stored per-string coordinate.
     */
    public static final float X_SIN_DATO = 0.0f;

    /**
     * Seconds after a release during which hayActividad still reports activity.
     */
    public static final float DURACION_APAGADO = 0.15f;
    /**
     * escalaVisual target while any fret on the string sounds; actualiza keeps the scale within
     * 0.75 to 1.5.
     */
    public static final float ESCALA_VIBRANDO = 1.175f;

    /**
     * Touch and playback flags are kept apart so one source releasing a fret does not silence it
     * while the other still holds it.
     */
    public final boolean[] presionadaTecla = new boolean[NUMERO_INSTRUMENTOS];
    public final boolean[] presionadaTeclaPlayA = new boolean[NUMERO_INSTRUMENTOS];
    public final boolean[] proximaPlay = new boolean[NUMERO_INSTRUMENTOS];
    /**
     * System.nanoTime stamps; an instanteApagado of 0 is read by hayActividad as "never released".
     */
    public final long[] instantePulsacion = new long[NUMERO_INSTRUMENTOS];
    public final long[] instanteApagado = new long[NUMERO_INSTRUMENTOS];

    public final boolean[] zonaBendReproduccion = new boolean[NUMERO_CUERDAS];
    public final float[] bendObjetivo = new float[NUMERO_CUERDAS];
    public final float[] bendXs = new float[NUMERO_CUERDAS];
    public final float[] bendVisual = new float[NUMERO_CUERDAS];
    /**
     * Velocity paired with bendVisual; it is zeroed whenever the visual bend is clamped or reset.
     */
    private final float[] bendVelocity = new float[NUMERO_CUERDAS];

    public final float[] escalaVisual = new float[NUMERO_CUERDAS];
    private final float[] scaleVelocity = new float[NUMERO_CUERDAS];

    /**
     * Zero means no previous frame, so the first actualiza call only records the time.
     */
    private long lastUpdateNanos = 0L;

    /**
     * A value of zero or less disables clamping of both the bend targets and the visual bends.
     */
    private float bendLimit = 0.0f;

    /**
     * Scratch pair that integrateSpring writes (value, velocity) into, so a step returns two
     * floats without allocating.
     */
    private final float[] stepResult = new float[2];

    /**
     * A frame's dt is capped at 50 ms and then split into steps of at most 1/240 s, so 0.05 * 240
     * = 12 substeps at most, under the cap of 16.
     */
    private static final float MAX_DT_SECONDS = 0.05f;
    private static final float MAX_STEP_SECONDS = 1.0f / 240.0f;
    private static final int MAX_SUBSTEPS = 16;

    /**
     * Period 0.22 s gives omega ≈ 28.6 rad/s; damping ratio 0.7 settles with a small overshoot.
     */
    private static final float BEND_SPRING_PERIOD = 0.22f;
    private static final float BEND_SPRING_DAMPING = 0.7f;

    /**
     * Shorter period and lower damping (0.5) make the strike scale bounce more than the bend.
     */
    private static final float STRIKE_SPRING_PERIOD = 0.15f;
    private static final float STRIKE_SPRING_DAMPING = 0.5f;

    /**
     * Snap thresholds: once both the distance to the target and the speed fall below 0.01, the
     * spring is set exactly on its target.
     */
    private static final float BEND_EPSILON = 0.01f;
    private static final float VELOCITY_EPSILON = 0.01f;

    public EstadoMastil() {
        for (int cuerda = 0; cuerda < NUMERO_CUERDAS; cuerda++) {
            // Scale starts at its rest value 1; left at 0 it would first be clamped to 0.75 and
            // then spring up.
            escalaVisual[cuerda] = 1.0f;
        }
    }

    // One semi-implicit Euler step of a damped spring with the given period
    // and damping ratio; leaves (value, velocity) in stepResult.
    private void integrateSpring(
            float value,
            float velocity,
            float target,
            float period,
            float dampingRatio,
            float dtSeconds) {
        // Angular frequency from period, e.g. 0.15 s → 2π / 0.15 ≈ 41.9 rad/s.
        float omega = (float) (2.0 * Math.PI / period);
        // Acceleration is -ω²·(value − target) − 2ζω·velocity. Velocity is updated first and
        // position then uses the new velocity (semi-implicit Euler).
        float newVelocity = velocity
                + (-omega * omega * (value - target) - dampingRatio * 2.0f * omega * velocity) * dtSeconds;
        float newValue = value + dtSeconds * newVelocity;

        // Snapping exactly onto the target lets hayActividad's exact != comparisons eventually
        // become false.
        if (Math.abs(newValue - target) < BEND_EPSILON
                && Math.abs(newVelocity) < VELOCITY_EPSILON) {
            newValue = target;
            newVelocity = 0.0f;
        }

        stepResult[0] = newValue;
        stepResult[1] = newVelocity;
    }

    public void actualiza() {
        long nowNanos = System.nanoTime();
        // With no previous timestamp there is no dt to integrate, so only the time is stored.
        if (lastUpdateNanos == 0L) {
            lastUpdateNanos = nowNanos;
            return;
        }

        float dtSeconds = (nowNanos - lastUpdateNanos) / 1_000_000_000.0f;
        lastUpdateNanos = nowNanos;
        // Guards against a zero or backwards time difference.
        if (dtSeconds <= 0.0f) {
            return;
        }

        if (dtSeconds > MAX_DT_SECONDS) {
            dtSeconds = MAX_DT_SECONDS;
        }

        // E.g. dt = 0.016 s → 0.016 * 240 = 3.84 → 4 substeps of 0.004 s each.
        int subSteps = (int) Math.ceil(dtSeconds / MAX_STEP_SECONDS);
        if (subSteps < 1) {
            subSteps = 1;
        }
        if (subSteps > MAX_SUBSTEPS) {
            subSteps = MAX_SUBSTEPS;
        }

        float localDt = dtSeconds / subSteps;

        for (int cuerda = 0; cuerda < NUMERO_CUERDAS; cuerda++) {
            // Target scale is chosen once per frame from the current fret flags and used for every
            // substep.
            float targetScale = cuerdaSonando(cuerda) ? ESCALA_VIBRANDO : 1.0f;

            for (int paso = 0; paso < subSteps; paso++) {
                integrateSpring(
                        bendVisual[cuerda],
                        bendVelocity[cuerda],
                        bendObjetivo[cuerda],
                        BEND_SPRING_PERIOD,
                        BEND_SPRING_DAMPING,
                        localDt);
                bendVisual[cuerda] = stepResult[0];
                bendVelocity[cuerda] = stepResult[1];

                integrateSpring(
                        escalaVisual[cuerda],
                        scaleVelocity[cuerda],
                        targetScale,
                        STRIKE_SPRING_PERIOD,
                        STRIKE_SPRING_DAMPING,
                        localDt);
                escalaVisual[cuerda] = stepResult[0];
                scaleVelocity[cuerda] = stepResult[1];
            }

            // The bend clamp runs after all substeps; zeroing the velocity stops the spring
            // pushing past the limit on the next frame.
            if (bendLimit > 0.0f) {
                if (bendVisual[cuerda] > bendLimit) {
                    bendVisual[cuerda] = bendLimit;
                    bendVelocity[cuerda] = 0.0f;
                } else if (bendVisual[cuerda] < -bendLimit) {
                    bendVisual[cuerda] = -bendLimit;
                    bendVelocity[cuerda] = 0.0f;
                }
            }

            // Hard range for the scale; reaching either bound also kills the velocity.
            if (escalaVisual[cuerda] > 1.5f) {
                escalaVisual[cuerda] = 1.5f;
                scaleVelocity[cuerda] = 0.0f;
            } else if (escalaVisual[cuerda] < 0.75f) {
                escalaVisual[cuerda] = 0.75f;
                scaleVelocity[cuerda] = 0.0f;
            }

            // A non-finite result jumps straight to the target, or to the rest scale 1, with zero
            // velocity.
            if (Float.isNaN(bendVisual[cuerda]) || Float.isInfinite(bendVisual[cuerda])) {
                bendVisual[cuerda] = bendObjetivo[cuerda];
                bendVelocity[cuerda] = 0.0f;
            }
            if (Float.isNaN(escalaVisual[cuerda]) || Float.isInfinite(escalaVisual[cuerda])) {
                escalaVisual[cuerda] = 1.0f;
                scaleVelocity[cuerda] = 0.0f;
            }
        }
    }

    /**
     * Releases only the playback flag of each fret base..base+24 on this string; touch flags stay
     * as they are.
     */
    public void apagaCuerdaReproduccion(int cuerda) {
        int base = cuerda * NUMERO_TRASTES;
        for (int traste = base; traste < base + NUMERO_TRASTES; traste++) {
            apagaTrasteReproduccion(traste);
        }
    }

    /**
     * Clears both sources on every fret and stamps a release only on frets that were sounding.
     * Bend targets go to 0 but bendVisual is left alone, so actualiza springs it back.
     */
    public void apagaTodo() {
        long nowNanos = System.nanoTime();
        for (int traste = 0; traste < NUMERO_INSTRUMENTOS; traste++) {
            if (presionadaTecla[traste] || presionadaTeclaPlayA[traste]) {
                instanteApagado[traste] = nowNanos;
            }
            presionadaTecla[traste] = false;
            presionadaTeclaPlayA[traste] = false;
        }

        for (int cuerda = 0; cuerda < NUMERO_CUERDAS; cuerda++) {
            bendObjetivo[cuerda] = 0.0f;
            bendXs[cuerda] = X_SIN_DATO;
        }
    }

    public void apagaTraste(int traste) {
        if (traste < 0 || traste >= NUMERO_INSTRUMENTOS) {
            return;
        }
        // No release stamp when playback still holds the fret, because it keeps sounding.
        if (presionadaTecla[traste] && !presionadaTeclaPlayA[traste]) {
            instanteApagado[traste] = System.nanoTime();
        }
        presionadaTecla[traste] = false;
    }

    public void apagaTrasteReproduccion(int traste) {
        if (traste < 0 || traste >= NUMERO_INSTRUMENTOS) {
            return;
        }
        // Mirror of apagaTraste: the stamp is skipped when touch still holds the fret.
        if (presionadaTeclaPlayA[traste] && !presionadaTecla[traste]) {
            instanteApagado[traste] = System.nanoTime();
        }
        presionadaTeclaPlayA[traste] = false;
    }

    /**
     * True when any of the string's 25 frets is held by either source.
     */
    public boolean cuerdaSonando(int cuerda) {
        int base = cuerda * NUMERO_TRASTES;
        for (int traste = base; traste < base + NUMERO_TRASTES; traste++) {
            if (presionadaTecla[traste] || presionadaTeclaPlayA[traste]) {
                return true;
            }
        }
        return false;
    }

    public void enciendeTraste(int traste) {
        if (traste < 0 || traste >= NUMERO_INSTRUMENTOS) {
            return;
        }
        // Press time is stamped only on the transition from silent; pressing a fret already held
        // by either source keeps the earlier stamp.
        if (!presionadaTecla[traste] && !presionadaTeclaPlayA[traste]) {
            instantePulsacion[traste] = System.nanoTime();
        }
        presionadaTecla[traste] = true;
    }

    public void enciendeTrasteReproduccion(int traste) {
        if (traste < 0 || traste >= NUMERO_INSTRUMENTOS) {
            return;
        }
        if (!presionadaTeclaPlayA[traste] && !presionadaTecla[traste]) {
            instantePulsacion[traste] = System.nanoTime();
        }
        presionadaTeclaPlayA[traste] = true;
    }

    /**
     * True while any string's bend or scale is off target, any string sounds, or any fret was
     * released less than 0.15 s ago.
     */
    public boolean hayActividad() {
        for (int cuerda = 0; cuerda < NUMERO_CUERDAS; cuerda++) {
            // Exact comparison; this relies on integrateSpring snapping onto the target.
            if (bendVisual[cuerda] != bendObjetivo[cuerda]) {
                return true;
            }
            float escalaObjetivo = cuerdaSonando(cuerda) ? ESCALA_VIBRANDO : 1.0f;
            if (escalaVisual[cuerda] != escalaObjetivo) {
                return true;
            }
            if (cuerdaSonando(cuerda)) {
                return true;
            }
        }

        long nowNanos = System.nanoTime();
        for (int traste = 0; traste < NUMERO_INSTRUMENTOS; traste++) {
            if (instanteApagado[traste] != 0L) {
                // E.g. a release 0.1 s ago gives 0.1 < 0.15, so activity continues.
                float elapsed = (nowNanos - instanteApagado[traste]) / 1_000_000_000.0f;
                if (elapsed < DURACION_APAGADO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A non-finite bend becomes 0, and with a positive limit it is clamped to ±limit, e.g. 40 with
     * limit 30 → 30. xs is stored unchanged.
     */
    public void ponBend(int cuerda, float bendGrados, float xs) {
        if (cuerda < 0 || cuerda >= NUMERO_CUERDAS) {
            return;
        }
        if (Float.isNaN(bendGrados) || Float.isInfinite(bendGrados)) {
            bendGrados = 0.0f;
        }
        float bendClamped = bendGrados;
        if (bendLimit > 0.0f) {
            bendClamped = Math.max(-bendLimit, Math.min(bendLimit, bendGrados));
        }
        bendObjetivo[cuerda] = bendClamped;
        bendXs[cuerda] = xs;
    }

    /**
     * Affects later ponBend targets and the next actualiza clamp; targets already stored are not
     * re-clamped.
     */
    public void ponLimiteBend(float limiteGrados) {
        this.bendLimit = limiteGrados;
    }

    /**
     * Returns the lowest held fret within the string (0..24) from either source, or -1 if none is
     * held.
     */
    public int trasteSonando(int cuerda) {
        int base = cuerda * NUMERO_TRASTES;
        for (int traste = base; traste < base + NUMERO_TRASTES; traste++) {
            if (presionadaTeclaPlayA[traste] || presionadaTecla[traste]) {
                return traste - base;
            }
        }
        return -1;
    }
}
