/*
 * Draws a guitar-neck strip as a custom View and lets the user drag a window along it. onDraw
 * paints, in order: a rounded body with a vertical gradient, fixed-seed wood grain, top and bottom
 * shading, frets, and inlay markers, all clipped to the rounded shape. After that it draws a
 * position slider (only when some frets are hidden), the pressed notes taken from EstadoMastil,
 * and a border. The sound pack chooses the palette; the three cached gradients are rebuilt after a
 * palette or size change. Touches move the slider, set pos, and report the new value through
 * AlMover.
 */
package brirora.guitarsolohd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class NavegadorMastil extends View {

    /**
     * Receives the slider position computed in onTouchEvent, a rounded integer from 0 to
     * totalTrastes - numTrastes.
     */
    public interface AlMover { void mueveA(int pos); }

    private AlMover mover;
    /**
     * pos is not clamped by ponPosicion; onDraw clamps only the slider's x, so an out-of-range pos
     * draws the slider pinned at an edge.
     */
    private int totalTrastes, numTrastes, pos;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private int colorSld = 0xFF4DD0E1;
    private EstadoMastil estado;
    /**
     * Mirrors only the pressed-note dots horizontally; frets and markers are drawn unmirrored.
     */
    private boolean izq;

    // ── Paletas por pack de sonidos ──────────────────────────────────────────
    // Los huecos sin paleta usan la del índice 1.
    private static final float[] MKR_21 = {3.45f, 5.45f, 7.5f, 9.5f, 15.5f, 17.5f, 19.5f, 21.5f},
            MKR_23 = {12.5f, 24.5f};

    /**
     * Indexed by sound pack. Indices 2, 4 and 8 hold the same cherryLacquer instance, so switching
     * among them hits the identity check in ponPackSonidos and keeps the cached gradients.
     */
    private static final ThemePalette[] PRESETS = new ThemePalette[10];
    static {
        // palette() sets only the three body gradient colors; each chained modifier changes that
        // same object and returns it, and the other fields keep ThemePalette's defaults.
        ThemePalette modernRosewood = palette(0xFF39261E, 0xFF3B2720, 0xFF2F201B)
                .altFretColors().markerColors(0xD9847A76, 0x59000000);
        ThemePalette woodAsh = palette(0xFF4A1F0F, 0xFF4F2110, 0xFF220903)
                .markerColors(0xD9DADADA, 0x66000000);
        ThemePalette cherryLacquer = palette(0xFFF9D8B1, 0xFFFCDCB5, 0xFFF0CBA0)
                .markerColors(0xE62C2A2B, 0x33000000).useAltPalette();
        ThemePalette hybrid = palette(0xFF602706, 0xFF592105, 0xFF1E0500)
                .markerColors(0xE6EBD8B7, 0x73000000).useRectMarkers();
        ThemePalette marsRay = palette(0xFF1C0806, 0xFF200B06, 0xFF060101)
                .markerColors(0xD9DECEAD, 0x59000000);
        ThemePalette minimal = palette(0xFF541C06, 0xFF5B1F06, 0xFF260500)
                .markerColors(0xD9DADADA, 0x66000000);
        ThemePalette soundGradient = palette(0xFF6B4531, 0xFF7D523C, 0xFF4E3123)
                .markerColors(0xE6F2ECE0, 0x73000000);
        ThemePalette deepFocus = palette(0xFF2B2826, 0xFF37332F, 0xFF131111)
                .markerColors(0xE6F2ECE0, 0x73000000);
        PRESETS[0] = modernRosewood;
        PRESETS[1] = woodAsh;
        PRESETS[2] = cherryLacquer;
        PRESETS[4] = cherryLacquer;
        PRESETS[8] = cherryLacquer;
        PRESETS[9] = soundGradient;
        PRESETS[3] = hybrid;
        PRESETS[7] = deepFocus;
        PRESETS[5] = marsRay;
        PRESETS[6] = minimal;
    }

    /**
     * Default used before any pack is chosen.
     */
    private ThemePalette paleta = PRESETS[1];

    public NavegadorMastil(Context c) { super(c); }
    public NavegadorMastil(Context c, AttributeSet a) { super(c, a); }

    // Elige la paleta del pack; si no hay, la del índice 1.
    public void ponPackSonidos(int pack) {
        // Negative, too large or null indices fall back to index 1; for example pack 12 gives
        // woodAsh.
        ThemePalette n = (pack >= 0 && pack < PRESETS.length && PRESETS[pack] != null)
                ? PRESETS[pack] : PRESETS[1];
        // Compares instances, not contents: the same palette skips both the gradient rebuild and
        // the repaint.
        if(n == paleta) return;
        paleta = n;
        // Clearing the gradients makes the next onDraw rebuild them with the new colors.
        gcpo = gsup = ginf = null;
        invalidate();
    }

    public void ponOyente(AlMover m) { mover = m; }
    public void ponColorAcento(int c) { colorSld = c; invalidate(); }

    public void ponEstado(EstadoMastil e, boolean izq) {
        this.estado = e;
        this.izq = izq;
        invalidate();
    }

    public void ponMedidas(int total, int num) {
        // Skips the repaint when neither value changed.
        if(totalTrastes == total && numTrastes == num) return;
        totalTrastes = total; numTrastes = num;
        invalidate();
    }

    /**
     * True only when some frets are hidden and at least one is shown; for example 24 total and 12
     * shown gives true, 0 shown gives false. Both onDraw and onTouchEvent rely on this to keep
     * totalTrastes nonzero before tamSldBarra divides by it.
     */
    public boolean haceFalta() {
        return totalTrastes > numTrastes && numTrastes > 0;
    }

    public void ponPosicion(int p) {
        if(pos == p) return;
        pos = p;
        invalidate();
    }

    // ── D. Grano de madera ────────────────────────────────────────────────────
    // Vetas horizontales semi-transparentes. La seed fija hace que el grano sea
    // siempre el mismo.
    private static float[] generaGrano() {
        // The fixed seed gives every instance and every regeneration the same grain.
        Random r = new Random(7);
        // Holds 30 veins stored as triples (relative y, relative x start, relative width).
        float[] data = new float[30 * 3];
        for(int i = 0; i < data.length; i += 3) {
            // y falls in 0.08..0.92, x start in -0.10..1.00 and width in 0.12..0.62, so veins can
            // run past either edge; the rounded clip trims them.
            data[i]     = 0.08f + 0.84f * r.nextFloat(); // y relativo
            data[i + 1] = -0.10f + 1.10f * r.nextFloat(); // x inicio
            data[i + 2] = 0.12f + 0.50f * r.nextFloat(); // anchura
        }
        return data;
    }

    private static ThemePalette palette(int colorTop, int colorMiddle, int colorBottom) {
        ThemePalette palette = new ThemePalette();
        palette.colorTop = colorTop;
        palette.colorMiddle = colorMiddle;
        palette.colorBottom = colorBottom;
        return palette;
    }

    /**
     * Assumes estado is non-null; refrescaSonando checks that before calling.
     */
    private boolean hasPressedKeys() {
        for(boolean b : estado.presionadaTeclaPlayA) if(b) return true;
        return false;
    }

    /**
     * Repinta si el mástil está visible y hay notas pulsadas ahora o en el último dibujo.
     */
    public void refrescaSonando() {
        if(estado == null || getVisibility() != VISIBLE) return;
        // Also repaints when notes were drawn last time but none are pressed now, so one more pass
        // erases the released dots.
        if(algunoAhora || hasPressedKeys()) invalidate();
    }

    private LinearGradient gcpo, gsup, ginf;
    private float[] lineasMadera; // cacheado: 30 vetas (y, x inicio, anchura)
    private final Path clipP = new Path();
    // ¿Se pintó alguna nota pulsada en la última pasada de dibujo?
    private boolean algunoAhora;

    @Override
    protected void onDraw(Canvas canvas) {
        float ancho = getWidth(), alto = getHeight();
        if(ancho == 0 || alto == 0) return;

        // Cuerpo redondeado
        float rx = alto * 0.28f;

        // Cachea gradiente del cuerpo (se recrea si cambia el tamaño o la paleta)
        if(gcpo == null) {
            // The stops depend on the current height, which is why onSizeChanged and
            // ponPackSonidos null the cache. The body colors sit at 0, 45% and 100% of the height.
            gcpo = new LinearGradient(0, 0, 0, alto,
                    new int[]{paleta.colorTop, paleta.colorMiddle, paleta.colorBottom},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            // gsup fades from topShade at the top to transparent at 30% of the height; ginf fades
            // from bottomShade at the bottom up to transparent at 62%.
            gsup = new LinearGradient(0, 0, 0, alto * 0.3f,
                    paleta.topShade, 0x00000000, Shader.TileMode.CLAMP);
            ginf = new LinearGradient(0, alto, 0, alto * 0.62f,
                    paleta.bottomShade, 0x00000000, Shader.TileMode.CLAMP);
        }

        // The rounded path uses a radius of 0.28 × height and is kept in clipP. After the restore,
        // the slider dimming and the note dots clip to it again.
        r.set(0, 0, ancho, alto);
        clipP.reset();
        clipP.addRoundRect(r, rx, rx, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipP);

        // Base
        p.setStyle(Paint.Style.FILL);
        // ponShader first restores full alpha, because a leftover alpha from an earlier setColor
        // would fade the shader.
        ponShader(gcpo);
        canvas.drawRect(0, 0, ancho, alto, p);
        p.setShader(null);

        // D. Grano de madera
        if(lineasMadera == null) lineasMadera = generaGrano();
        p.setStyle(Paint.Style.STROKE);
        for(int i = 0; i < lineasMadera.length; i += 3) {
            // i / 3 is the vein index, so every third vein (0, 3, 6…) takes the even color; for
            // example i = 9 is vein 3 and gets grainColorEven.
            p.setColor((i / 3 % 3) == 0 ? paleta.grainColorEven : paleta.grainColorOdd);
            p.setStrokeWidth(Math.max(0.7f, alto * 0.035f));
            float fy = lineasMadera[i];
            float fx = lineasMadera[i + 1];
            float fw = lineasMadera[i + 2];
            canvas.drawLine(ancho * fx, fy * alto,
                    ancho * (fx + fw), fy * alto, p);
        }
        p.setStyle(Paint.Style.FILL);

        // Brillo/sombra superior e inferior
        ponShader(gsup); canvas.drawRect(0, 0, ancho, alto * 0.3f, p);
        ponShader(ginf); canvas.drawRect(0, alto * 0.62f, ancho, alto, p);
        p.setShader(null);

        // Trastes con relieve (brillo + traste + sombra)
        float fretW = Math.max(1f, alto * 0.05f);
        float padTrasteAlto = alto * 0.1f;
        float padTrasteBajo = alto * 0.9f;
        p.setStyle(Paint.Style.STROKE);
        // Starting at 1 draws only interior boundaries between NUMERO_TRASTES equal cells. The
        // highlight is offset right by fretW, and the thinner shadow is offset left and stops at
        // 55% of the height.
        for(int i = 1; i < EstadoMastil.NUMERO_TRASTES; i++) {
            float fx = ancho * i / EstadoMastil.NUMERO_TRASTES;
            p.setStrokeWidth(fretW * 1.4f);
            p.setColor(paleta.fretHighlightColor);
            canvas.drawLine(fx + fretW, padTrasteAlto, fx + fretW, padTrasteBajo, p);
            p.setStrokeWidth(fretW);
            p.setColor(paleta.fretColor);
            canvas.drawLine(fx, padTrasteAlto, fx, padTrasteBajo, p);
            p.setStrokeWidth(fretW * 0.5f);
            p.setColor(paleta.fretShadowColor);
            canvas.drawLine(fx - fretW * 0.25f, padTrasteAlto, fx - fretW * 0.25f, alto * 0.55f, p);
        }

        // Marcadores de traste: rectangulares o puntos según la paleta
        if(paleta.rectMarkers) {
            // Half-width of a rectangular marker, 0.3 of a fret cell; dibujaMarkerRect uses its
            // last argument as a half-width.
            float unidad_traste = (ancho * 0.3f / EstadoMastil.NUMERO_TRASTES);
            // Marker positions are in fret cells, so 3.45 lands 3.45 cell widths from the left
            // edge. The MKR_23 markers are drawn 1.25 times wider.
            for(float mp : MKR_21) dibujaMarkerRect(canvas, mp * ancho / EstadoMastil.NUMERO_TRASTES, (int) alto, unidad_traste);
            for(float mp : MKR_23) dibujaMarkerRect(canvas, mp * ancho / EstadoMastil.NUMERO_TRASTES, (int) alto, unidad_traste * 1.25f);
        } else {
            float radioPunto = Math.max(1.2f, alto * 0.11f);
            // Single dots sit at mid-height; each MKR_23 entry gets a pair at 28% and 72% of the
            // height.
            for(float mp : MKR_21) dibujaMarkerCirculo(canvas, mp * ancho / EstadoMastil.NUMERO_TRASTES, alto / 2f, radioPunto);
            float ydouble = alto * 0.28f;
            for(float mp : MKR_23) {
                float mx = mp * ancho / EstadoMastil.NUMERO_TRASTES;
                dibujaMarkerCirculo(canvas, mx, ydouble, radioPunto);
                dibujaMarkerCirculo(canvas, mx, alto * 0.72f, radioPunto);
            }
        }

        // Dropping the clip lets the slider outline and the border reach the full rectangle.
        canvas.restore();

        // Slider de posición
        if(haceFalta()) {
            // Example: total 24, shown 12, pos 6 gives a ratio of 0.5, so sx = 0.5 × maxX. If the
            // slider is wider than the view, maxX is negative and the clamp yields 0.
            float sw = tamSldBarra();
            float maxX = ancho - sw;
            float ratio = totalTrastes - numTrastes > 0 ? (float) pos / (totalTrastes - numTrastes) : 0f;
            float sx = Math.max(0, Math.min(maxX, ratio * maxX));
            canvas.save();
            canvas.clipPath(clipP);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x9E000000);
            // Darkens the body to the left and right of the window, clipped to the rounded shape.
            canvas.drawRect(0, 0, sx, alto, p);
            canvas.drawRect(sx + sw, 0, ancho, alto, p);
            canvas.restore();
            r.set(sx, 0, sx + sw, alto);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1.5f, alto * 0.075f));
            p.setColor(colorSld);
            canvas.drawRoundRect(r, rx, rx, p);
        }

        // Notas pulsadas sobre el mástil
        dibujaPuntosTaladrados(canvas, (int) ancho, (int) alto);

        // Borde sutil
        float grosor = Math.max(1f, alto * 0.06f);
        p.setStyle(Paint.Style.STROKE);
        // A dark ring is drawn inset by 1.5 × grosor, then a light ring at the outer edge.
        r.set(grosor * 1.5f, grosor * 1.5f, ancho - grosor * 1.5f, alto - grosor * 1.5f);
        p.setStrokeWidth(grosor); p.setColor(0x59000000); canvas.drawRoundRect(r, rx, rx, p);
        r.set(grosor / 2f, grosor / 2f, ancho - grosor / 2f, alto - grosor / 2f);
        p.setStrokeWidth(grosor); p.setColor(0x8CFFFFFF); canvas.drawRoundRect(r, rx, rx, p);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Gradient stops come from the height, so any resize forces a rebuild on the next draw.
        gcpo = null;
        gsup = null;
        ginf = null;
    }

    // ── B. Marcador rectangular con sombra ────────────────────────────────────

    private void dibujaMarkerRect(Canvas canvas, float cx, int alto, float ancho) {
        p.setStyle(Paint.Style.FILL);
        // Markers span 22% to 78% of the height, with a corner radius of 30% of the half-width.
        float yTop = alto * 0.22f;
        float yBot = alto * 0.78f;
        float half = ancho;
        float rr = half * 0.30f;
        r.set(cx - half, yTop, cx + half, yBot);
        p.setColor(paleta.markerShadowColor);
        // The shadow is drawn 4% of the height lower, then r is moved back so the face reuses the
        // same rectangle.
        r.offset(0, alto * 0.04f);
        canvas.drawRoundRect(r, rr, rr, p);
        r.offset(0, -alto * 0.04f);
        p.setColor(paleta.markerColor);
        canvas.drawRoundRect(r, rr, rr, p);
    }

    // Marcador circular con sombra desplazada hacia abajo
    private void dibujaMarkerCirculo(Canvas canvas, float cx, float cy, float radio) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(paleta.markerShadowColor);
        // The shadow sits 35% of the radius below the face.
        canvas.drawCircle(cx, radio * 0.35f + cy, radio, p);
        p.setColor(paleta.markerColor);
        canvas.drawCircle(cx, cy, radio, p);
    }

    private void ponShader(Shader s) {
        p.setAlpha(255);
        p.setShader(s);
    }

    // ── C. Notas pulsadas ─────────────────────────────────────────────────────

    private void dibujaPuntosTaladrados(Canvas canvas, int ancho_view, int alto) {
        // Reset on every draw so refrescaSonando sees only this pass.
        algunoAhora = false; // Se vuelve true si hay alguna nota pulsada.
        if(estado == null) return;
        boolean[] a = estado.presionadaTeclaPlayA;
        float r = Math.max(1.2f, alto * 0.13f);
        canvas.save();
        canvas.clipPath(clipP);
        p.setStyle(Paint.Style.FILL);
        for(int idx = 0; idx < a.length; idx++) {
            // Cada nota: halo translúcido, punto del color de su cuerda y brillo central.
            if(!a[idx]) continue;
            algunoAhora = true;
            // The flat index packs string and fret; for example idx = 2 × NUMERO_TRASTES + 3 gives
            // string 2, fret 3.
            int v = idx / EstadoMastil.NUMERO_TRASTES, t = idx % EstadoMastil.NUMERO_TRASTES;
            // algunoAhora is already true here, so a skipped string still triggers later
            // refreshes.
            if(v >= VistaCuerdas.PORCENTAJES_VERTICALES.length) continue;
            // String colors cycle when there are fewer colors than strings.
            int color = VistaMarcadores.coloresCuerdas[v % VistaMarcadores.coloresCuerdas.length];
            // Centers the dot in its fret cell, before optional mirroring.
            float cx = ancho_view * (t + 0.5f) / EstadoMastil.NUMERO_TRASTES;
            if(izq) cx = ancho_view - cx;
            // Index 5 - v reverses the table order, so string 0 uses the last of six entries.
            float cy = VistaCuerdas.PORCENTAJES_VERTICALES[5 - v] * alto;
            // The halo keeps the string's RGB with its alpha replaced by 0x4D.
            p.setColor((color & 0x00FFFFFF) | 0x4D000000);
            canvas.drawCircle(cx, cy, r * 1.6f, p);
            p.setColor(color);
            canvas.drawCircle(cx, cy, r, p);
            p.setColor(0xD9FFFFFF);
            canvas.drawCircle(cx, cy, r * 0.45f, p);
        }
        canvas.restore();
    }

    // ── Tamaño del slider: mínimo tappable crece con la altura ────────────────
    private float tamSldBarra() {
        // The slider is the larger of 1.6 × height and the shown share of the width; for example
        // width 1000, height 40, 12 of 24 frets gives max(64, 500) = 500.
        return Math.max(getHeight() * 1.6f, (float) getWidth() * numTrastes / totalTrastes);
    }

    // ── Drag continuo del slider (ACTION_MOVE) ────────────────────────────────
    private float offDrag;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when there is no slider lets the touch pass to other views.
        if(!haceFalta()) return false;
        int accion = ev.getActionMasked();
        // UP is consumed; any other action, such as CANCEL, returns false.
        if(accion != MotionEvent.ACTION_DOWN && accion != MotionEvent.ACTION_MOVE)
            return accion == MotionEvent.ACTION_UP;
        float sw = tamSldBarra();
        float maxX = getWidth() - sw;
        // A slider filling the width leaves no travel; returning here also avoids dividing by zero
        // below.
        if(maxX <= 0) return true;
        int rango = totalTrastes - numTrastes;
        if(accion == MotionEvent.ACTION_DOWN) {
            // Que el padre no intercepte el arrastre.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The slider's current left edge, derived from pos the same way as in onDraw.
            float sx = rango > 0 ? (float) pos / rango * maxX : 0;
            sx = Math.max(0, Math.min(maxX, sx));
            float x = ev.getX();
            // Grabbing the slider only records the finger offset, so it does not jump. A tap
            // outside keeps half the slider width as the offset and falls through, centering the
            // slider under the finger at once.
            if(x >= sx && x <= sx + sw) {
                offDrag = x - sx; // agarrado en el slider: desplaza relativo
                return true;
            } else {
                offDrag = sw / 2f; // pulsación fuera: salto centrado
            }
        }
        float x = ev.getX() - offDrag;
        x = Math.max(0, Math.min(maxX, x));
        // Example: maxX 500, rango 12, x 250 gives position 6.
        int nuevaPos = Math.round((x / maxX) * rango);
        // Sets pos directly without going through ponPosicion and notifies the listener on every
        // MOVE and every outside tap, even when the value is unchanged.
        pos = nuevaPos;
        invalidate();
        if(mover != null) mover.mueveA(nuevaPos);
        return true;
    }

    /**
     * Colors default to the values below; the builder methods override groups of them and return
     * this for chaining.
     */
    static final class ThemePalette {
        int colorTop, colorMiddle, colorBottom;
        int fretShadowColor = 0xF2EEF2F5;
        int fretColor = 0xC8A8B0B6;
        int fretHighlightColor = 0x73140A05;
        int markerColor = 0xD9F0E8DA;
        int markerShadowColor = 0x66000000;
        boolean rectMarkers = false;
     int topShade = 0x59000000, bottomShade = 0x8C000000;
     int grainColorEven = 0x1FC98A5A, grainColorOdd = 0x2E1B0C04;
     ThemePalette useRectMarkers() { rectMarkers = true; return this; }
     ThemePalette markerColors(int mc, int ms) { markerColor = mc; markerShadowColor = ms; return this; }
     // Tonos alternativos del traste y de su sombra.
     ThemePalette altFretColors() { fretShadowColor = 0xF2F2F4D6; fretColor = 0xC8C2C69F; return this; }
     // Tintes alternativos (sombras superior/inferior, vetas par/impar, brillo del traste).
     ThemePalette useAltPalette() {
         // Replaces the shading, grain and fret-highlight tints.
         topShade = 0x40704A22;
         bottomShade = 0x66573413;
         grainColorEven = 0x1AFFFFFF;
         grainColorOdd = 0x30956438;
         fretHighlightColor = 0x59704A22;
         return this;
     }
    }
}
