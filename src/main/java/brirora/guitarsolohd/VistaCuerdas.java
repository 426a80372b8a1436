/*
 * Draws the six strings of a guitar neck as a custom View. Each string is a path that can bend
 * toward a point, and each gets a soft drop shadow, a tapered shadow near the string end and
 * material-specific layered strokes chosen by the sound pack. onDraw first advances the shared
 * EstadoMastil, then computes the horizontal range visible through the scroll view and clips to
 * it. It draws each string and keeps requesting frames while the state reports activity. Paints
 * and paths are reused across helpers, so caminoContornos must be clipped right after
 * buildStrokeOutline fills it, and drawStrandTexture depends on the visible range that onDraw
 * sets.
 */
package brirora.guitarsolohd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import brirora.lib.social.R;

/**
 * Dibuja el conjunto de cuerdas del mastil.
 */
public class VistaCuerdas extends View {

    /**
     * Material codes returned by indiceImagenCuerda and switched on in dibujaCuerda to pick the
     * drawing routine.
     */
    public static final int MATERIAL_ACERO = 0;
    public static final int MATERIAL_BRONCE = 1;
    public static final int MATERIAL_NYLON = 2;
    public static final int MATERIAL_DOBLE_ACERO = 3;
    public static final int MATERIAL_DOBLE_BRONCE = 4;

    //Grosor de las cuerdas en relacion al alto de la vista
    private static final float[] stringThicknesses = new float[]{0.02919708f, 0.023722628f, 0.018248174f, 0.01459854f, 0.010948905f, 0.00729927f};
    /**
     * Vertical position of each on-screen row as a fraction of view height, top to bottom; onDraw
     * indexes it by loop order, so state index 5 lands at 11% and state index 0 at 86%.
     */
    public static final float[] PORCENTAJES_VERTICALES = new float[]{0.11f, 0.26f, 0.41f, 0.56f, 0.71f, 0.86f};

    /**
     * Source of bend amounts, bend positions, scale and sounding frets; onDraw draws nothing while
     * it is null.
     */
    private EstadoMastil estado;
    /**
     * Given DST_IN in both constructors, so drawing with it keeps existing layer pixels only where
     * its gradient is opaque.
     */
    private final android.graphics.Paint maskPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 2, which falls to the default branch of indiceImagenCuerda, so every string draws
     * as plain steel until a pack is set.
     */
    private int packSonido = 2;
    private int modo = 0;
    private boolean modoZurdo = false;
    private View scrollView;
    /**
     * Screen width used to place the chord-mode divider and the two lanes around it; it stays 0
     * until ponAnchoPantalla is called.
     */
    private int anchoPantalla = 0;
    /**
     * One entry per state string index; -1 marks a string that is muted in the current chord.
     */
    private int[] notasAcordeActual = null;
    private String textoZonaIzq = "";
    private String textoZonaDer = "";

    /**
     * Starts in STROKE style with round caps and joins; fillPath switches it to FILL only for its
     * own draw, and buildStrokeOutline relies on the round caps and joins.
     */
    private final android.graphics.Paint pinturaContornos = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Paint pinturaTextoZona = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Paint pinturaLineas = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    /**
     * Paths reset and rebuilt on every use so no allocation happens per frame; caminoLinea is
     * shared by the divider line and the strand texture.
     */
    private final android.graphics.Path caminoCuerda = new android.graphics.Path();
    private final android.graphics.Path caminoLinea = new android.graphics.Path();
    private final android.graphics.Path caminoContornos = new android.graphics.Path();
    private final android.graphics.Path caminoVientre = new android.graphics.Path();

    private float densidad = 1f;
    /**
     * Horizontal span of the view worth drawing, recomputed by actualizarRangoVisible on each
     * frame.
     */
    private float inicioVisible = 0f;
    private float finVisible = 0f;
    /**
     * Upper bound on texture lines per pass; drawStrandTexture draws nothing at all above it
     * rather than a partial set.
     */
    private static final int MAX_LINEAS = 6000;
    /**
     * Extra margin on each side of the visible span, as a fraction of the visible width.
     */
    private static final float AMPLIACION_VISIBLE = 0.15f;

    public VistaCuerdas(Context contexto) {
        super(contexto);
        // The mask mode must be set before the first frame because dibujaCuerda uses maskPaint to
        // fade out the shadow layer.
        maskPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        inicializa(contexto);
    }

    public VistaCuerdas(Context contexto, AttributeSet atributos) {
        super(contexto, atributos);
        maskPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        inicializa(contexto);
    }

    /** Calcula la franja horizontal visible segun el scroll, con un margen a cada lado. */
    private void actualizarRangoVisible(float ancho) {
        // Without a scroll view the offset is 0 and the whole view width counts as visible.
        int sx = (scrollView != null) ? scrollView.getScrollX() : 0;
        int anchoVisible = (scrollView != null && scrollView.getWidth() > 0) ? scrollView.getWidth() : (int) ancho;
        // Example: content width 3000, scroll 1000 and visible width 800 give a margin of 120, so
        // the range is 880 to 1920.
        float margen = anchoVisible * AMPLIACION_VISIBLE;
        inicioVisible = Math.max(0f, (float) sx - margen);
        finVisible = Math.min(ancho, (float) sx + (float) anchoVisible + margen);
        // When the scroll is past the content the range collapses, so everything is drawn rather
        // than nothing.
        if (finVisible <= inicioVisible) {
            inicioVisible = 0f;
            finVisible = ancho;
        }
    }

    /** En el modo 2, una cuerda sin nota en el acorde actual (-1) se pinta atenuada. */
    private boolean cuerdaActiva(int indice) {
        // Outside chord mode every string is drawn at full strength.
        if (modo != SeleccionarModo.MODO_ACORDE) {
            return true;
        }
        // A null or short chord array leaves the extra strings active instead of failing on the
        // index.
        if (notasAcordeActual == null || indice >= notasAcordeActual.length) {
            return true;
        }
        return notasAcordeActual[indice] != -1;
    }

    /** Material con el que se pinta cada cuerda segun el pack de sonidos. */
    private int indiceImagenCuerda(int indiceCuerda) {
        // State indices 0 to 2 are the thicker strings, so each branch gives those the wound
        // bronze look; only pack 0 uses nylon for the other three, and any unlisted pack draws all
        // six as steel.
        switch (packSonido) {
            case 0:
                return indiceCuerda < 3 ? MATERIAL_BRONCE : MATERIAL_NYLON;
            case 1:
            case 5:
                return indiceCuerda < 3 ? MATERIAL_BRONCE : MATERIAL_ACERO;
            case 6:
                return indiceCuerda < 3 ? MATERIAL_DOBLE_BRONCE : MATERIAL_DOBLE_ACERO;
            default:
                return MATERIAL_ACERO;
        }
    }

    /**
     * Eleven colors running dark, light and back to dark. drawMetalString lays them as horizontal
     * bands from the top to the bottom of the string, which shades it like a round wire.
     */
    private static final int[] ACERO_TYPEWAY = new int[]{
            Color.rgb(38, 38, 42), Color.rgb(92, 93, 98), Color.rgb(146, 147, 152), Color.rgb(188, 189, 193),
            Color.rgb(212, 213, 216), Color.rgb(196, 197, 200), Color.rgb(166, 167, 171), Color.rgb(134, 135, 140),
            Color.rgb(108, 109, 114), Color.rgb(84, 85, 90), Color.rgb(46, 46, 50)
    };

    /**
     * Nine band colors laid top to bottom by drawWoundString, whose band count matches this
     * length.
     */
    private static final int[] BASE_NYLON = new int[]{
            Color.rgb(136, 99, 60), Color.rgb(251, 218, 180), Color.rgb(255, 235, 170), Color.rgb(255, 248, 210),
            Color.rgb(248, 220, 165), Color.rgb(218, 176, 125), Color.rgb(179, 135, 83), Color.rgb(161, 117, 65),
            Color.rgb(85, 57, 32)
    };

    /**
     * Fakes a Gaussian blur of a filled shape. It draws progressively narrower strokes of the
     * path, widest first, and then a final fill.
     */
    private void drawBlurredPath(android.graphics.Canvas canvas, android.graphics.Path path,
                                 int color, float baseAlpha, float blur) {
        if (baseAlpha <= 0f) return;
        if (blur <= 0f) {
            fillPath(canvas, path, color, baseAlpha);
            return;
        }

        // Dividing by sigma = blur*0.5*sqrt(2) makes 0.5*(1-erf) the tail of a normal curve with
        // deviation blur/2. The target is the coverage wanted at each sample distance.
        final float sigma = (float) (blur * 0.5 * Math.sqrt(2.0));
        final int samples = 5;
        float totalApplied = 0f;
        for (int i = samples; i >= 1; i--) {
            float offset = 3f * blur * 0.5f * i / samples;
            // Example: blur 4 and i = 1 give offset 1.2; erf(1.2/2.83) is about 0.45, so the
            // target is about 0.27 of baseAlpha.
            float target = baseAlpha * 0.5f * (1f - erf64(offset / sigma));
            if (target <= totalApplied) continue;
            // Each stroke composites over what is already drawn, so a new factor f raises coverage
            // a to a + f(1-a). The factor is solved so the total reaches exactly the target.
            float factor = (target - totalApplied) / (1f - totalApplied);
            // The stroke width is twice the offset so the stroke reaches that distance outside the
            // path edge on each side.
            drawStrokeWithAlpha(canvas, path, color, factor, Math.max(0.5f, offset * 2f));
            totalApplied += factor * (1f - totalApplied);
        }
        // Inside the shape the coverage is topped up to the full baseAlpha with a fill.
        if (baseAlpha > totalApplied) {
            float factor = (baseAlpha - totalApplied) / (1f - totalApplied);
            fillPath(canvas, path, color, factor);
        }
    }

    /** Aproximacion polinomica de la funcion de error. */
    private static float erf64(float x) {
        // The approximation is written for x >= 0; the sign restores the odd symmetry erf(-x) =
        // -erf(x).
        float sign = x < 0f ? -1f : 1f;
        x = Math.abs(x);
        float t = 1f / (1f + 0.3275911f * x);
        // At x = 0, t is 1 and the polynomial coefficients sum to about 1, so the result is about
        // 0; for large x the exp term vanishes and the result tends to 1.
        float y = 1f - (((((1.061405429f * t - 1.453152027f) * t) + 1.421413741f) * t - 0.284496736f) * t + 0.254829592f) * t * (float) Math.exp(-x * x);
        return sign * y;
    }

    private void dibujaCuerda(android.graphics.Canvas canvas, int indiceCuerda,
                              float grosorCuerda, float y, float anchoContenedor,
                              float alturaContenedor, float withBend, float bendX, int alphaCuerda) {
        // Scale for the shadow geometry. Example: a view 400 high gives 96, then a shadow offset
        // of 14.4, a shadow width of 2.88 and a blur of 3.84 for an unbent string.
        float amplitudBend = alturaContenedor * 0.24f;
        // A NaN or infinite bend would corrupt the path, so it is treated as no bend and then
        // clamped to plus or minus the view height.
        float sinBend = (Float.isNaN(withBend) || Float.isInfinite(withBend)) ? 0f : withBend;
        withBend = Math.max(-alturaContenedor, Math.min(alturaContenedor, sinBend));

        caminoCuerda.reset();
        caminoCuerda.moveTo(0f, y);
        // Two cubic segments meet at (bx, y+bend) with horizontal tangents there, giving a smooth
        // hump. Bends of 0.1 px or less draw a straight line.
        if (Math.abs(withBend) > 0.1f && anchoContenedor > 0f) {
            // Keeps the peak at least 1 px inside each edge so neither cubic segment has zero
            // length.
            float bx = Math.max(1f, Math.min(anchoContenedor - 1f, bendX));
            float byBend = y + withBend;
            caminoCuerda.cubicTo(bx * 0.5f, y, bx - bx * 0.25f, byBend, bx, byBend);
            float resto = anchoContenedor - bx;
            caminoCuerda.cubicTo(bx + resto * 0.25f, byBend, bx + resto * 0.5f, y, anchoContenedor, y);
        } else {
            caminoCuerda.lineTo(anchoContenedor, y);
        }

        float tapeWidth = grosorCuerda * 2.0f;
        // Vertical extent of the string, padded by twice its thickness; the texture passes use it
        // as their line height.
        float svgTop = Math.min(y, y + withBend) - tapeWidth;
        float svgBottom = Math.max(y, y + withBend) + tapeWidth;
        svgTop = Math.max(-tapeWidth, svgTop);
        svgBottom = Math.min(alturaContenedor + tapeWidth, svgBottom);

        float shadowOffsetY = amplitudBend * 0.15f + withBend * 0.12f;
        float sw = amplitudBend * 0.03f + Math.abs(withBend) * 0.05f;
        // Larger bends relative to view width weaken the shadow, down to a floor of 0.1 of the
        // full strength.
        float bendT = Math.abs(withBend) / anchoContenedor;
        float shadowAlphaFactor = Math.max(0.1f, 0.74f - (bendT * 1.5f));
        float shadowBlur = amplitudBend * 0.04f;

        float shadowPad = shadowBlur * 2.0f;
        float shadowMaxBottom = svgBottom + shadowOffsetY;
        float saveMinTop = svgTop - shadowPad;
        float saveMaxBottom = shadowMaxBottom + shadowPad;
        float effectiveAlpha = shadowAlphaFactor * alphaCuerda / 255.0f;

        // The shadow goes into its own layer so the DST_IN mask below only erases shadow pixels,
        // not earlier strings. The translate is undone before masking so the mask covers the same
        // rectangle.
        int saveLayer = canvas.saveLayer(0f, saveMinTop, anchoContenedor, saveMaxBottom, null);
        canvas.translate(0f, shadowOffsetY);
        drawStrokeShadow(canvas, caminoCuerda, Color.BLACK, effectiveAlpha, sw, shadowBlur);
        canvas.translate(0f, -shadowOffsetY);

        // About 4% of the width from the string end, the shadow is fully cut. It fades in over at
        // least 2.5 px, and in left-handed mode the same fade is mirrored from the right edge.
        float bottomX = anchoContenedor * 0.0405209851f;
        float feather = anchoContenedor * 0.0015f;
        float innerLimitX = bottomX + Math.max(2.5f, feather);
        if (modoZurdo) { bottomX = anchoContenedor - bottomX; innerLimitX = anchoContenedor - innerLimitX; }
        
        maskPaint.setShader(new LinearGradient(bottomX, 0f, innerLimitX, 0f,
                new int[]{Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP));
        // Must be drawn before restoreToCount; after the restore the mask would erase the canvas
        // underneath.
        canvas.drawRect(0f, saveMinTop, anchoContenedor, saveMaxBottom, maskPaint);
        canvas.restoreToCount(saveLayer);

        // Example: width 2000 gives pullLen 65.6 and feather 3, so about 62.6 px of capsule is
        // drawn; short views below 2 px skip it.
        float pullLen = anchoContenedor * 0.0328027f;
        float pullMask = Math.max(1.5f, feather);
        float pullVisibleLen = pullLen - pullMask;

        if (pullVisibleLen > 2f) {
            float shadowCapsuleLeft = modoZurdo ? (anchoContenedor - pullVisibleLen) : 0f;
            float shadowCapsuleRight = modoZurdo ? anchoContenedor : pullVisibleLen;
            float capsuleMinTop = svgTop - shadowBlur * 4f;
            float capsuleMaxBottom = shadowMaxBottom + shadowBlur * 4f;
            
            // Builds a closed tapered outline from the string end. Along it the center drops from
            // 15% to 100% of the shadow offset, and the width narrows from 1.7 to 1 times the
            // shadow width; the second loop walks back along the lower edge.
            caminoVientre.reset();
            int steps = 14;
            for (int i = 0; i <= steps; i++) {
                float t = (float) i / (float) steps;
                float sx = modoZurdo ? (anchoContenedor - pullVisibleLen * t) : (pullVisibleLen * t);
                float py = y + (0.85f * t + 0.15f) * shadowOffsetY;
                float width = sw * (1.7f - 0.7f * t);
                float halfW = width * 0.5f;
                if (i == 0) caminoVientre.moveTo(sx, py - halfW);
                else caminoVientre.lineTo(sx, py - halfW);
            }
            for (int i = steps; i >= 0; i--) {
                float t = (float) i / (float) steps;
                float sx = modoZurdo ? (anchoContenedor - pullVisibleLen * t) : (pullVisibleLen * t);
                float py = y + (0.85f * t + 0.15f) * shadowOffsetY;
                float width = sw * (1.7f - 0.7f * t);
                float halfW = width * 0.5f;
                caminoVientre.lineTo(sx, py + halfW);
            }
            caminoVientre.close();
            // The layer bounds confine the blurred capsule to its own horizontal span.
            int capsuleSave = canvas.saveLayer(shadowCapsuleLeft, capsuleMinTop, shadowCapsuleRight, capsuleMaxBottom, null);
            drawBlurredPath(canvas, caminoVientre, Color.BLACK, effectiveAlpha * 0.38f, shadowBlur * 2.2f);
            canvas.restoreToCount(capsuleSave);
        }

        int img = indiceImagenCuerda(indiceCuerda);

        switch (img) {
            case MATERIAL_BRONCE: {
                float k = grosorCuerda;
                drawWoundString(canvas, caminoCuerda, 0f, k, alphaCuerda,
                        svgTop, svgBottom, anchoContenedor);
                break;
            }
            case MATERIAL_NYLON:
                drawNylonString(canvas, caminoCuerda, grosorCuerda, alphaCuerda);
                break;
            case MATERIAL_DOBLE_ACERO: {
                float k = grosorCuerda;
                // Double courses draw two strokes offset up and down by 0.575 of the thickness,
                // one at 0.65 and one at 0.45 of it.
                float separacion = k * 1.15f;
                drawMetalString(canvas, caminoCuerda, separacion / 2f, k * 0.65f, alphaCuerda,
                        svgTop, svgBottom, anchoContenedor, false);
                drawMetalString(canvas, caminoCuerda, -separacion / 2f, k * 0.45f, alphaCuerda,
                        svgTop, svgBottom, anchoContenedor, false);
                break;
            }
            case MATERIAL_DOBLE_BRONCE: {
                float k = grosorCuerda;
                float separacion = k * 1.15f;
                drawWoundString(canvas, caminoCuerda, separacion / 2f, k * 0.65f, alphaCuerda,
                        svgTop, svgBottom, anchoContenedor);
                drawWoundString(canvas, caminoCuerda, -separacion / 2f, k * 0.45f, alphaCuerda,
                        svgTop, svgBottom, anchoContenedor);
                break;
            }
            case MATERIAL_ACERO:
                drawMetalString(canvas, caminoCuerda, 0f, grosorCuerda, alphaCuerda,
                        svgTop, svgBottom, anchoContenedor, indiceCuerda < 3);
                break;
        }
    }

    /**
     * Only drawn in chord mode. It draws a faint dashed vertical line from 10% to 90% of the
     * height at the divider x, with dashes 2% and gaps 4% of the height.
     */
    private void drawDividerLine(android.graphics.Canvas canvas, float dw, float dh) {
        float x = dameXLineaDivisoria();
        caminoLinea.reset();
        caminoLinea.moveTo(x, dh * 0.1f);
        caminoLinea.lineTo(x, dh * 0.9f);

        pinturaLineas.setColor(Color.BLACK);
        pinturaLineas.setAlpha(38);
        pinturaLineas.setStrokeWidth(3.5f * densidad);
        pinturaLineas.setPathEffect(new android.graphics.DashPathEffect(new float[]{dh * 0.02f, dh * 0.04f}, 0f));
        canvas.drawPath(caminoLinea, pinturaLineas);
        // The path effect is cleared because pinturaLineas is shared with the strand texture.
        pinturaLineas.setPathEffect(null);

        if (!textoZonaIzq.isEmpty() || !textoZonaDer.isEmpty()) {
            float ts = 10f * densidad;
            float off = 62.5f * densidad;
            float ty = dh * 0.025f + ts * 0.5f;
            pinturaTextoZona.setTextSize(ts);
            pinturaTextoZona.setLetterSpacing(0.15f);
            
            // In left-handed mode the divider sits at 25% instead of 75%, so the labels swap sides
            // to stay mirrored.
            String izqText = modoZurdo ? textoZonaDer : textoZonaIzq;
            String derText = modoZurdo ? textoZonaIzq : textoZonaDer;
            
            // Labels are centered 62.5 dp to each side of the divider, since the text is
            // center-aligned.
            dibujaTextoZona(canvas, izqText, x - off, ty);
            dibujaTextoZona(canvas, derText, x + off, ty);
        }
    }

    /**
     * Draws a dark copy one density pixel lower first, so the white text reads as having a shadow.
     */
    private void dibujaTextoZona(android.graphics.Canvas canvas, String texto, float cx, float bl) {
        pinturaTextoZona.setColor(Color.BLACK);
        pinturaTextoZona.setAlpha(200);
        canvas.drawText(texto, cx, bl + densidad, pinturaTextoZona);
        pinturaTextoZona.setColor(Color.WHITE);
        pinturaTextoZona.setAlpha(165);
        canvas.drawText(texto, cx, bl, pinturaTextoZona);
    }

    private void inicializa(Context contexto) {
        // Without this a View skips onDraw.
        setWillNotDraw(false);
        densidad = getResources().getDisplayMetrics().density;
        pinturaContornos.setStyle(android.graphics.Paint.Style.STROKE);
        pinturaContornos.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        pinturaContornos.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        pinturaLineas.setStyle(android.graphics.Paint.Style.STROKE);
        pinturaLineas.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        pinturaTextoZona.setTextAlign(android.graphics.Paint.Align.CENTER);
        try {
            // A null font keeps the default typeface; an exception falls back to the default bold
            // typeface.
            Typeface tf = ResourcesCompat.getFont(contexto, R.font.montserrat_bold);
            if (tf != null) pinturaTextoZona.setTypeface(tf);
        } catch (Exception e) { pinturaTextoZona.setTypeface(Typeface.DEFAULT_BOLD); }
    }

    /**
     * Reads the table in reverse of the index, clamped to its range. Example: index 0 returns
     * 0.0073, index 5 returns 0.0292, and -3 maps to 8, which clamps to 5.
     */
    public static float grosorRelativo(int indiceGuitarra) {
        int idx = 5 - indiceGuitarra;
        idx = Math.max(0, Math.min(stringThicknesses.length - 1, idx));
        return stringThicknesses[idx];
    }

    /**
     * Picks the x where a string's bend peaks. In chord mode it snaps to one of two lanes beside
     * the divider; otherwise a negative x falls back to the sounding fret or the middle.
     */
    public float calculaBendX(int indiceGuitarra, float bendX) {
        float traste = getWidth() / 25f;
        if (modo == SeleccionarModo.MODO_ACORDE) {
            float targetX = dameXLineaDivisoria();
            // Example: screen width 1000, no scroll, right-handed: the divider is at 750, so the
            // lanes are 675 and 825.
            float corridos = anchoPantalla * 0.075f;
            float corrIzq = targetX - corridos;
            float corrDer = targetX + corridos;
            // Bends go to the lane on the right and strums to the left in right-handed mode,
            // swapped when left-handed. A missing x counts as the strum side, and any other x
            // snaps to the nearer side.
            if (bendX == EstadoMastil.X_CARRIL_BEND) return modoZurdo ? corrIzq : corrDer;
            if (bendX == EstadoMastil.X_CARRIL_STRUM) return modoZurdo ? corrDer : corrIzq;
            if (bendX == EstadoMastil.X_SIN_DATO) bendX = modoZurdo ? corrDer : corrIzq;
            return (bendX < targetX) ? corrIzq : corrDer;
        }
        if (bendX < 0) {
            int trastesSonando = (estado != null) ? estado.trasteSonando(indiceGuitarra) : -1;
            if (trastesSonando >= 0) {
                // Centre of the sounding fret, with the view split into 25 frets. Example: width
                // 2500 and fret 3 give 300 + 50 = 350, mirrored in left-handed mode.
                float resultX = (trastesSonando * traste) + (traste / 2f);
                return modoZurdo ? (getWidth() - resultX) : resultX;
            }
            return getWidth() / 2f;
        }
        return bendX;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (estado == null) return;
        // Advances the state before its arrays are read for this frame.
        estado.actualiza();

        float alto = getHeight();
        float ancho = getWidth();
        if (alto <= 0f || ancho <= 0f) return;
        actualizarRangoVisible(ancho);
        // The clip keeps every layer and stroke inside the visible span; the strand texture uses
        // the same range to limit its line count.
        canvas.clipRect(inicioVisible, 0f, finVisible, alto);

        for (int i = 0; i < 6; i++) {
            int indiceEstado = 5 - i;
            // State index 0 gets the thickest entry and is placed on the lowest row.
            float g = alto * stringThicknesses[indiceEstado];
            float y = PORCENTAJES_VERTICALES[5 - indiceEstado] * alto;
            float bend = estado.bendVisual[indiceEstado];
            float bx = calculaBendX(indiceEstado, estado.bendXs[indiceEstado]);
            int alpha = cuerdaActiva(indiceEstado) ? 255 : 64;
            
            float scale = estado.escalaVisual[indiceEstado];
            // Maps a scale of 1.0 to 1.175 onto 0 to 1. The alpha is then reduced by up to 25%;
            // example: scale 1.0875 gives s 0.5 and alpha 255*0.875 = 223. Muted chord strings
            // start from 64.
            float s = Math.max(0f, Math.min(1f, (scale - 1f) / 0.17499995f));
            alpha = (int) (alpha * (1f - s * 0.25f));

            canvas.save();
            // Stretching about the string's own y makes it grow in thickness without moving.
            canvas.scale(1f, scale, 0f, y);
            dibujaCuerda(canvas, indiceEstado, g, y, ancho, alto, bend, bx, alpha);
            canvas.restore();
        }
        if (modo == SeleccionarModo.MODO_ACORDE) drawDividerLine(canvas, ancho, alto);
        // Requests another frame only while something is still animating; otherwise the view
        // redraws only on invalidate.
        if (estado.hayActividad()) postInvalidateOnAnimation();
    }

    private void fillPath(android.graphics.Canvas canvas, android.graphics.Path path, int color, float alpha) {
        pinturaContornos.setStyle(android.graphics.Paint.Style.FILL);
        pinturaContornos.setColor(color);
        // Alpha is given as 0 to 1 and clamped after scaling to 0 to 255.
        pinturaContornos.setAlpha(Math.max(0, Math.min(255, (int) (alpha * 255f))));
        canvas.drawPath(path, pinturaContornos);
        // Restores STROKE because the other helpers share this paint and expect stroke style.
        pinturaContornos.setStyle(android.graphics.Paint.Style.STROKE);
    }

    /** Convierte el trazo del path en una forma cerrada, guardada en caminoContornos. */
    private void buildStrokeOutline(android.graphics.Path stroke, float strokeWidth) {
        pinturaContornos.setStrokeWidth(strokeWidth);
        caminoContornos.reset();
        // The outline uses the paint's round caps and joins from inicializa; a later call
        // overwrites caminoContornos, so callers clip to it at once.
        pinturaContornos.getFillPath(stroke, caminoContornos);
    }

    private void drawStrokeShadow(android.graphics.Canvas canvas, android.graphics.Path path,
                                  int color, float baseAlpha, float strokeWidth, float blur) {
        if (strokeWidth <= 0f || baseAlpha <= 0f) return;
        if (blur <= 0f) {
            drawStrokeWithAlpha(canvas, path, color, baseAlpha, strokeWidth);
            return;
        }

        // The shadow is treated as a band of half-width contentHalf blurred with deviation blur/2.
        // The radius adds three deviations. Example: width 2.88 and blur 3.84 give radius 1.44 +
        // 5.76 = 7.2, and sample offsets 7.2, 5.76, 4.32, 2.88 and 1.44.
        final float sigma = blur * 0.5f;
        final int samples = 5;
        float totalApplied = 0f;
        float contentHalf = strokeWidth * 0.5f;
        float radius = contentHalf + sigma * 3f;
        for (int i = samples - 1; i >= 0; i--) {
            float offset = (i + 1) * radius / samples;
            // The innermost sample reads the profile at distance 0, so the centre of the stroke
            // reaches the peak coverage.
            float profile = blurSample(i == 0 ? 0f : offset, contentHalf, sigma);
            float target = profile * baseAlpha;
            if (target <= totalApplied) continue;
            // Same compositing correction as in drawBlurredPath: each stroke raises coverage to
            // exactly its target.
            float factor = (target - totalApplied) / (1f - totalApplied);
            drawStrokeWithAlpha(canvas, path, color, factor, Math.max(0.5f, offset * 2f));
            totalApplied += factor * (1f - totalApplied);
        }
    }

    /** Solo pinta con ancho y alpha positivos. */
    private void drawStrokeWithAlpha(android.graphics.Canvas canvas, android.graphics.Path path,
                                     int color, float alpha, float strokeWidth) {
        if (strokeWidth <= 0f || alpha <= 0f) return;
        pinturaContornos.setColor(color);
        // Uses whatever style pinturaContornos has, which is STROKE outside fillPath.
        pinturaContornos.setAlpha(Math.max(0, Math.min(255, (int) (alpha * 255f))));
        pinturaContornos.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, pinturaContornos);
    }

    /**
     * Coverage of a band of half-width contentHalf blurred by a normal curve, read at distance
     * dist from the centre. At the band edge it is about 0.5, and at the centre of a band much
     * wider than sigma it is about 1.
     */
    private static float blurSample(float dist, float contentHalf, float sigma) {
        float s = (float) (sigma * Math.sqrt(2.0));
        return 0.5f * (erf64((contentHalf - dist) / s) + erf64((contentHalf + dist) / s));
    }

    /**
     * Draws parallel slanted lines across the visible range; callers clip to the string outline,
     * so only the part inside the string shows.
     */
    private void drawStrandTexture(android.graphics.Canvas canvas, float top, float bottom,
                                   float w, float spacingPx, float slope, int color,
                                   float alpha, float strokeWidth, float offsetX) {
        if (alpha <= 0f || strokeWidth <= 0f || w <= 0f) return;
        float spacing = spacingPx;
        if (spacing < 0.75f) spacing = 0.75f;

        float h = bottom - top;
        if (h <= 0f) return;
        // The slope times the height is the horizontal lean of each line between top and bottom.
        float dx = slope * h;

        float halfLine = Math.abs(dx);
        // Starting on a multiple of the spacing anchors the lines to view x = 0, so they don't
        // shift as the scroll changes. Example: spacing 3, range start 880 and lean 10 start at
        // 870.
        float start = (float) (Math.floor((inicioVisible - halfLine) / spacing) * spacing);
        float endX = finVisible + halfLine;
        int lineCount = (int) ((endX - start) / spacing) + 1;
        if (lineCount > MAX_LINEAS) return;

        caminoLinea.reset();
        float x = start;
        while (x < endX) {
            caminoLinea.moveTo(x + dx + offsetX, top);
            caminoLinea.lineTo(x + offsetX, bottom);
            x += spacing;
        }

        pinturaLineas.setColor(color);
        pinturaLineas.setAlpha(Math.max(0, Math.min(255, (int) (alpha * 255f))));
        pinturaLineas.setStrokeWidth(strokeWidth);
        pinturaLineas.setPathEffect(null);
        canvas.drawPath(caminoLinea, pinturaLineas);
    }

    private void drawWoundString(android.graphics.Canvas canvas, android.graphics.Path path,
                                 float centerXOffset,
                                 float strengthPx, int alpha, float top, float bottom,
                                 float anchoContenedor) {
        // Spacing of the winding lines is 61% of the thickness; the light and dark lines are about
        // a fifth of that wide.
        float spiralSpacing = strengthPx * 0.61f;
        float darkStrokeWidth = spiralSpacing * 0.19f;
        float lightStrokeWidth = spiralSpacing * 0.2f;

        canvas.save();
        // The offset is applied as a vertical translate so a doubled course can draw each string
        // above or below the shared path.
        canvas.translate(0f, centerXOffset);

        float effectiveAlphaForStrand = alpha / 255f;

        // Fondo oscuro de la cuerda entorchada
        drawStrokeWithAlpha(canvas, path, Color.rgb(60, 35, 15), effectiveAlphaForStrand, strengthPx);

        canvas.save();
        // The clip is slightly narrower than the dark base, so a thin dark rim stays visible
        // around the colored bands.
        buildStrokeOutline(path, strengthPx * 0.95f);
        canvas.clipPath(caminoContornos);

        int numStrands = 9;
        float strandWidthPx = strengthPx / numStrands;

        for (int i = 0; i < numStrands; i++) {
            canvas.save();
            // Each band is centred in its slice of the thickness and drawn 1.5 times as wide, so
            // adjacent bands overlap with no gaps.
            canvas.translate(0f, -strengthPx / 2f + (i + 0.5f) * strandWidthPx);
            drawStrokeWithAlpha(canvas, path, BASE_NYLON[i], effectiveAlphaForStrand, strandWidthPx * 1.5f);
            canvas.restore();
        }

        // Two white passes offset by a quarter and three quarters of the spacing and one black
        // pass at zero form the winding pattern.
        drawStrandTexture(canvas, top, bottom, anchoContenedor, spiralSpacing, 0.4f,
                Color.WHITE, 0.19f * alpha / 255f, lightStrokeWidth, spiralSpacing * 0.25f);

        drawStrandTexture(canvas, top, bottom, anchoContenedor, spiralSpacing, 0.4f,
                Color.WHITE, 0.21f * alpha / 255f, lightStrokeWidth, spiralSpacing * 0.75f);

        drawStrandTexture(canvas, top, bottom, anchoContenedor, spiralSpacing, 0.4f,
                Color.BLACK, 0.23f * alpha / 255f, darkStrokeWidth, 0f);

        // The two restores undo the clip save and the outer translate save, in that order.
        canvas.restore();
        canvas.restore();
    }

    private void drawNylonString(android.graphics.Canvas canvas, android.graphics.Path path,
                                 float strengthPx, int alpha) {
        // 1. Dibujar la sombra principal
        drawStrokeWithAlpha(canvas, path, Color.BLACK,
                0.12f * alpha / 255f, strengthPx);

        // 2. Brillo ancho desplazado hacia arriba
        canvas.save();
        // The highlights narrow and move upward in turn, giving a light source from above.
        canvas.translate(0f, -strengthPx * 0.05f);
        drawStrokeWithAlpha(canvas, path, Color.WHITE,
                0.25f * alpha / 255f, strengthPx * 0.85f);
        canvas.restore();

        // 3. Núcleo con luz media
        canvas.save();
        canvas.translate(0f, -strengthPx * 0.15f);
        drawStrokeWithAlpha(canvas, path, Color.WHITE,
                0.45f * alpha / 255f, strengthPx * 0.40f);
        canvas.restore();

        // 4. Punto de luz direccional intensa
        canvas.save();
        canvas.translate(0f, -strengthPx * 0.20f);
        drawStrokeWithAlpha(canvas, path, Color.WHITE,
                alpha * 0.55f / 255f, strengthPx * 0.15f);
        canvas.restore();
    }

    private void drawMetalString(android.graphics.Canvas canvas, android.graphics.Path path,
                                 float centerXOffset,
                                 float strengthPx, int alpha, float top, float bottom,
                                 float anchoContenedor, boolean entorchada) {
        // Offset, clipping and banding follow the same scheme as drawWoundString, with eleven
        // bands 1.6 times their slice width.
        float alphaFactor = alpha / 255f;
        
        canvas.save();
        canvas.translate(0f, centerXOffset);

        // 1. Sombra del trazo
        drawStrokeWithAlpha(canvas, path, Color.BLACK,
                0.55f * alphaFactor, strengthPx * 1.06f);

        // 2. Textura interna en capa superior
        canvas.save();
        buildStrokeOutline(path, strengthPx);
        canvas.clipPath(caminoContornos);

        int numGauges = ACERO_TYPEWAY.length;
        float gaugeWidth = strengthPx / numGauges;
        
        for (int i = 0; i < numGauges; i++) {
            canvas.save();
            canvas.translate(0f, -strengthPx / 2f + (i + 0.5f) * gaugeWidth);
            drawStrokeWithAlpha(canvas, path, ACERO_TYPEWAY[i],
                    alphaFactor, gaugeWidth * 1.6f);
            canvas.restore();
        }
        
        // Only when entorchada is true are slanted winding lines added, and the highlight is then made
        // dimmer.
        if (entorchada) {
            // Winding spacing is 17% of the thickness, but never under 1.2 px, so thin strings
            // don't produce dense lines.
            float textureSpacingPx = Math.max(1.2f, strengthPx * 0.17f);
            // Lineas inclinadas del entorchado
            drawStrandTexture(canvas, top, bottom, anchoContenedor, textureSpacingPx, 0.1f, Color.BLACK,
                    0.30f * alphaFactor, textureSpacingPx * 0.28f, 0f);

            drawStrandTexture(canvas, top, bottom, anchoContenedor, textureSpacingPx, 0.1f, Color.WHITE,
                    0.16f * alphaFactor, textureSpacingPx * 0.3f, textureSpacingPx * 0.5f);
        }
        // Ends the clip so the highlights below are not limited to the outline.
        canvas.restore();

        // 3. Destello de luz desplazado hacia arriba
        canvas.save();
        canvas.translate(0f, -strengthPx * 0.20f);
        
        float highlightAlphaFactor = entorchada ? 0.14f : 0.18f;
        drawStrokeWithAlpha(canvas, path, Color.WHITE,
                highlightAlphaFactor * alphaFactor, strengthPx * 0.30f);
        
        float coreAlphaFactor = entorchada ? 0.38f : 0.60f;
        drawStrokeWithAlpha(canvas, path, Color.WHITE,
                coreAlphaFactor * alphaFactor, strengthPx * 0.10f);
        
        canvas.restore();
        canvas.restore();
    }

    /**
     * Setters that change appearance call invalidate; ponEstado, ponScrollGuitarra and
     * ponTextosZonas take effect on the next frame.
     */
    public void ponAnchoPantalla(int w) { anchoPantalla = w; invalidate(); }
    public void ponEstado(EstadoMastil e) { estado = e; }
    public void ponScrollGuitarra(View v) { scrollView = v; }
    public void ponModo(int m) { modo = m; invalidate(); }
    public void ponModoZurdo(boolean z) { modoZurdo = z; invalidate(); }
    public void ponNotasAcordeActual(int[] notas) { notasAcordeActual = notas; invalidate(); }
    public void ponPackSonidos(int pack) { this.packSonido = pack; invalidate(); }
    public void ponTextosZonas(String izq, String der) { this.textoZonaIzq = izq; this.textoZonaDer = der; }
    /**
     * Divider in view coordinates at 75% of the screen width past the scroll offset, or 25% when
     * left-handed. Example: width 1000 and scroll 400 give 1150.
     */
    public float dameXLineaDivisoria() {
        int sx = (scrollView != null) ? scrollView.getScrollX() : 0;
        return modoZurdo ? (sx + anchoPantalla * 0.25f) : (sx + anchoPantalla * 0.75f);
    }
}
