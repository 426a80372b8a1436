/*
 * Renders a stylized guitar neck into a new ARGB_8888 bitmap by drawing on a canvas scaled from a
 * fixed 2073x284 design space, so every coordinate below is in design units. buildIcon runs the
 * draw passes in a fixed order on one shared Paint; each pass sets the style, color or shader it
 * needs, and later passes paint over earlier ones. ColorTheme supplies every theme-dependent
 * color, and VistaCuerdas supplies the string heights and thicknesses used for the nut. When
 * mirroring is requested, the finished bitmap is redrawn flipped into a second bitmap and the
 * first is recycled.
 */
package brirora.guitarsolohd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

/**
 * Dibuja por código el mástil de la guitarra (cuerpo, trastes, marcadores,
 * cejuela y cuerdas) en un Bitmap, sobre un diseño de 2073x284 escalado al
 * tamaño pedido.
 */
abstract class GuitarSoloIcon {

    /**
     * Mutable holder of ARGB colors. Any field a factory leaves unset stays 0, which is fully
     * transparent. Each factory call builds a new instance, so changing one theme never alters
     * another.
     */
    static final class ColorTheme {
        // Tiras de color superior e inferior
        int topBarColor1, topBarColor2, topBarColor3;
        int bottomBarColor1, bottomBarColor2, bottomBarColor3;
        // Cuerpo (gradiente vertical)
        int gradientColor1, gradientColor2, gradientColor3;
        int gradientColor4, gradientColor5, gradientColor6;
        int fretLineColor;
        // Mástil y nut
        int neckEdgeColor1, neckEdgeColor2, neckEdgeColor3;
        int nutLineColor;
        int neckColor;
        // Franjas de la cejuela a la altura de cada cuerda
        int stringRowColor, stringShadowColor, stringGlowColor1, stringGlowColor2;
        // Líneas onduladas del cuerpo
        int plainStringColor, accentStringColor, wideStringColor;
        // Reflejos
        int glossColor;
        // Perillas
        int knobColor1, knobColor2, knobColor3;
        int knobOutlineColor, knobShineColor, knobArcColor;

        /**
         * Sets every field declared above. Values are 0xAARRGGBB, so the low-alpha entries such as
         * 0x14 (about 8% opacity) are faint overlays rather than solid colors.
         */
        static ColorTheme default_theme() {
            ColorTheme theme = new ColorTheme();

            theme.gradientColor1 = 0xFFCF9F62;
            theme.gradientColor2 = 0xFFEFC894;
            theme.gradientColor3 = 0xFFFDE3BE;
            theme.gradientColor4 = 0xFFE9BE8C;
            theme.gradientColor5 = 0xFFD3A268;
            theme.gradientColor6 = 0xFFB7844F;

            theme.topBarColor1 = 0xFF8C3F1E;
            theme.topBarColor2 = 0xFFC2754B;
            theme.topBarColor3 = 0xFFF6DABB;

            theme.bottomBarColor1 = 0xFFE0B584;
            theme.bottomBarColor2 = 0xFFC17A4B;
            theme.bottomBarColor3 = 0xFF923500;

            theme.fretLineColor = 0xFFFFFFEE;

            theme.plainStringColor = 0x14B98A57;
            theme.accentStringColor = 0x10FFF4DC;
            theme.wideStringColor = 0x0CA57A45;

            theme.knobColor1 = 0xFF120F0D;
            theme.knobColor2 = 0xFF302E2E;
            theme.knobColor3 = 0xFF090906;
            theme.knobOutlineColor = 0x66000000;
            theme.knobShineColor = 0x30FFFFFF;
            theme.knobArcColor = 0xCCFFF6D0;

            theme.neckEdgeColor2 = 0xFFFFFFFF;
            theme.neckEdgeColor1 = 0xFFEDEBE4;
            theme.neckEdgeColor3 = 0xFFDCD8CE;
            theme.nutLineColor = 0xCCFFFFFF;

            theme.stringRowColor = 0x8CFFFFFF;
            theme.stringShadowColor = 0x4DFFFFFF;
            theme.stringGlowColor1 = 0xD9000000;
            theme.stringGlowColor2 = 0xA6000000;

            theme.neckColor = 0xFFF6D4A0;
            theme.glossColor = 0x0FBE7A1E;

            return theme;
        }

        /**
         * Starts from a fresh default theme and switches it to the black accent set with
         * withAccents. It then replaces the body, bar, fret-line, wavy-line, neck and gloss colors
         * and gives the knobs the light palette from applyKnobColors.
         */
        static ColorTheme dark_theme() {
            ColorTheme theme = default_theme().withAccents();

            theme.gradientColor1 = 0xFF1C1A19;
            theme.gradientColor2 = 0xFF2B2826;
            theme.gradientColor3 = 0xFF37332F;
            theme.gradientColor4 = 0xFF242120;
            theme.gradientColor5 = 0xFF1B1918;
            theme.gradientColor6 = 0xFF131111;

            theme.topBarColor1 = 0xFF241611;
            theme.topBarColor2 = 0xFF4A3025;
            theme.topBarColor3 = 0xFF7E5A44;

            theme.bottomBarColor1 = 0xFF6F4E3B;
            theme.bottomBarColor2 = 0xFF4A3025;
            theme.bottomBarColor3 = 0xFF20130E;

            theme.fretLineColor = 0xFF8C7A6C;

            theme.plainStringColor = 0x14000000;
            theme.accentStringColor = 0x0CFFFFFF;
            theme.wideStringColor = 0x10000000;

            theme.neckColor = 0xFF2B2826;
            theme.glossColor = 0x0C000000;

            applyKnobColors(theme);

            return theme;
        }

        /**
         * Built the same way as dark_theme, with brown body and bar colors and the same accent and
         * knob overrides.
         */
        static ColorTheme light_theme() {
            ColorTheme theme = default_theme().withAccents();

            theme.gradientColor1 = 0xFF4A3125;
            theme.gradientColor2 = 0xFF6B4531;
            theme.gradientColor3 = 0xFF7D523C;
            theme.gradientColor4 = 0xFF5F3C2B;
            theme.gradientColor5 = 0xFF4E3123;
            theme.gradientColor6 = 0xFF3A241A;

            theme.topBarColor1 = 0xFF5A2A14;
            theme.topBarColor2 = 0xFF8A5433;
            theme.topBarColor3 = 0xFFB98A62;

            theme.bottomBarColor1 = 0xFFA9764E;
            theme.bottomBarColor2 = 0xFF7E4B2C;
            theme.bottomBarColor3 = 0xFF4E2410;

            theme.fretLineColor = 0xFFC79A74;

            theme.plainStringColor = 0x2E2A1108;
            theme.accentStringColor = 0x1AE0B98C;
            theme.wideStringColor = 0x1E1E0C05;

            theme.neckColor = 0xFF6B4531;
            theme.glossColor = 0x0A3A1E0C;

            applyKnobColors(theme);

            return theme;
        }

        /**
         * Knob palette shared by dark_theme and light_theme: a near-white body with a white
         * highlight center and a 30% black arc (0x4D).
         */
        private static void applyKnobColors(ColorTheme theme) {
            theme.knobColor1 = 0xFFF2ECE0;
            theme.knobColor2 = 0xFFFFFFFF;
            theme.knobColor3 = 0xFFBDB2A0;
            theme.knobOutlineColor = 0x73000000;
            theme.knobShineColor = 0x59FFFFFF;
            theme.knobArcColor = 0x4D000000;
        }

        /**
         * Mutates this instance and returns it for chaining. Calling it on an instance that is
         * shared elsewhere would change that instance too; the factories only call it on a freshly
         * built default. It darkens the nut edge, dims the nut line and string rows, and makes the
         * string grooves nearly opaque black.
         */
        ColorTheme withAccents() {
            neckEdgeColor2 = 0xFF000000;
            neckEdgeColor1 = 0xFF171512;
            neckEdgeColor3 = 0xFF000000;
            nutLineColor = 0x73BFB6A6;
            stringRowColor = 0x38FFFFFF;
            stringShadowColor = 0x14FFFFFF;
            stringGlowColor1 = 0xFF000000;
            stringGlowColor2 = 0xE6000000;
            return this;
        }
    }

    // Posiciones de las perillas, en unidades de traste
    private static final float[] singleMarkerPositions = {3.5f, 5.5f, 7.5f, 9.5f, 15.5f, 17.5f, 19.5f, 21.5f};
    /**
     * Positions ending in .5 fall midway between fret wires, which drawFretMarkers places at n *
     * fretSpacing; for example, 12.5 maps to x = 1036.5.
     */
    private static final float[] doubleMarkerPositions = {12.5f, 24.5f};
    /**
     * Radius in design units, shared by every knob.
     */
    private static final float knobRadius = 11.608999f;
    /**
     * Center height of the single knobs, close to the design's vertical middle (284 / 2 = 142).
     */
    private static final float knobYTop = 140.5f;
    // Geometría del diapasón
    private static final float neckLeft = 68.0f;
    /**
     * Design units per fret. For example, 24 * 82.92 = 1990.08, where the last fret wire and the
     * right glow begin.
     */
    private static final float fretSpacing = 82.92f;

    /**
     * Each pass assumes the canvas is already scaled to design units. Order matters: bars, body,
     * wavy lines and gloss form the background; knobs and fret wires are optional; the fretboard
     * pass adds the neck, stripes, lower shape, nut and strings; the background glows go on last,
     * over everything. Returns a bitmap the caller owns.
     */
    static Bitmap buildIcon(int width, int height, ColorTheme theme, boolean mirrored, boolean includeKnobs) {
        final float designWidth = 2073f;
        final float designHeight = 284f;

        Bitmap final_bitmap;

        // Bitmap.createBitmap rejects a width or height of zero or less with an
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling can be non-uniform. For example, 1036.5x284 gives x and y factors of 0.5 and 1.
        canvas.scale(width / designWidth, height / designHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        drawBars(canvas, paint, theme);
        drawBodyGradient(canvas, paint, theme);
        drawWavyStrings(canvas, paint, theme);
        drawGloss(canvas, paint, theme);

        if (includeKnobs) {
            drawKnobs(canvas, paint, theme);
            drawFretMarkers(canvas, paint);
        }

        drawFretboard(canvas, paint, theme);
        drawBackgroundGlows(canvas, paint);

        // Flips by scaling -1 horizontally around the bitmap's center and drawing the finished
        // pixels through that transform. No design scale is applied here because the source bitmap
        // is already at pixel size.
        if (mirrored) {
            Bitmap mirroredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas mirroredCanvas = new Canvas(mirroredBitmap);

            mirroredCanvas.scale(-1f, 1f, width / 2f, height / 2f);
            mirroredCanvas.drawBitmap(bitmap, 0, 0, null);

            // The unmirrored bitmap is released, so only the new one reaches the caller.
            bitmap.recycle();
            final_bitmap = mirroredBitmap;
        } else {
            final_bitmap = bitmap;
        }

        return final_bitmap;
    }

    /**
     * Each gradient spans exactly the height of its bar, so stop 0.15 on the 7-unit top bar places
     * the second color about 1.05 units below y = 10.
     */
    private static void drawBars(Canvas canvas, Paint paint, ColorTheme theme) {
        paint.setStyle(Paint.Style.FILL);

        LinearGradient topGradient = new LinearGradient(
                0f, 10f, 0f, 17f,
                new int[] {theme.topBarColor1, theme.topBarColor2, theme.topBarColor3},
                new float[] {0f, 0.15f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, topGradient);
        canvas.drawRect(0f, 10f, 2073f, 17f, paint);

        LinearGradient bottomGradient = new LinearGradient(
                0f, 264f, 0f, 272f,
                new int[] {theme.bottomBarColor1, theme.bottomBarColor2, theme.bottomBarColor3},
                new float[] {0f, 0.4f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, bottomGradient);
        canvas.drawRect(0f, 264f, 2073f, 272f, paint);

        // Clears the shader so later setColor calls draw plain colors.
        paint.setShader(null);
    }

    /**
     * Fills the 247 units between the bars. For example, stop 0.4 falls at y = 17 + 0.4 * 247 =
     * 115.8 and stop 0.88 at y = 234.36. A 1-unit highlight line in fretLineColor is then drawn
     * just under the top bar.
     */
    private static void drawBodyGradient(Canvas canvas, Paint paint, ColorTheme theme) {
        paint.setStyle(Paint.Style.FILL);

        LinearGradient bodyGradient = new LinearGradient(
                0f, 17f, 0f, 264f,
                new int[] {
                        theme.gradientColor1,
                        theme.gradientColor2,
                        theme.gradientColor3,
                        theme.gradientColor4,
                        theme.gradientColor5,
                        theme.gradientColor6
                },
                new float[] {0f, 0.06f, 0.4f, 0.88f, 0.96f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, bodyGradient);
        canvas.drawRect(0f, 17f, 2073f, 264f, paint);
        paint.setShader(null);

        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(theme.fretLineColor);
        canvas.drawLine(0f, 18f, 2073f, 18f, paint);

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the 16-unit-wide nut at x 68 to 84 and a groove for each string. It is called last
     * from drawFretboard, so the nut covers the stripes and the lower shape where they meet it.
     */
    private static void drawNeckAndStrings(Canvas canvas, Paint paint, ColorTheme theme) {
        paint.setStyle(Paint.Style.FILL);

        // Borde izquierdo del cuerpo (degradado horizontal que se vuelve transparente)
        LinearGradient bodyEdgeGradient = new LinearGradient(
                neckLeft + 16f, 0f, neckLeft + 27f, 0f,
                new int[] {0x8C000000, 0x33000000, 0x00000000},
                new float[] {0f, 0.45f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, bodyEdgeGradient);
        // Shadow cast onto the body from the nut's right side, fading from about 55% black to
        // transparent over 11 units.
        canvas.drawRect(neckLeft + 16f, 17f, neckLeft + 27f, 264f, paint);
        paint.setShader(null);

        // Sombra del lado del mástil donde sale el nut
        paint.setColor(0x99321A08);
        // 2.5-unit brown shadow just left of the nut, spanning the full bar-to-bar height of 10 to
        // 272.
        canvas.drawRect(neckLeft - 2.5f, 10f, neckLeft, 272f, paint);

        LinearGradient neckEdgeGradient = new LinearGradient(
                neckLeft, 0f, neckLeft + 16f, 0f,
                new int[] {
                        theme.neckEdgeColor1,
                        theme.neckEdgeColor2,
                        theme.neckEdgeColor2,
                        theme.neckEdgeColor3
                },
                new float[] {0f, 0.18f, 0.7f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, neckEdgeGradient);
        // Extends one unit past the bars (9 to 273) so the rounded corners stand slightly outside
        // them.
        canvas.drawRoundRect(new RectF(neckLeft, 9f, neckLeft + 16f, 273f), 3f, 3f, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f);
        paint.setColor(theme.nutLineColor);
        canvas.drawLine(neckLeft + 1f, 10f, neckLeft + 15f, 10f, paint);

        paint.setStrokeWidth(2f);
        paint.setColor(0x4D000000);
        // Dark vertical line one unit inside the nut's right edge, running its full height.
        canvas.drawLine(neckLeft + 15f, 10f, neckLeft + 15f, 272f, paint);

        paint.setStyle(Paint.Style.FILL);

        // One y per string, taken from VistaCuerdas fractions scaled by the design height 284; an
        // empty table draws no grooves.
        float[] stringYPositions = computeStringPositions();

        for (int i = 0; i < stringYPositions.length; ++i) {
            float stringY = stringYPositions[i];
            // Half-height of the groove: the relative thickness scaled to design units plus a
            // fixed 2.6. For example, a relative thickness of 0.01 gives 1.42 + 2.6 = 4.02.
            float halfThickness = VistaCuerdas.grosorRelativo(i) * 284f / 2f + 2.6f;

            paint.setColor(theme.stringRowColor);
            // 2.4-unit highlight strip sitting directly above the groove.
            canvas.drawRect(
                    neckLeft,
                    stringY - halfThickness - 2.4f,
                    neckLeft + 16f,
                    stringY - halfThickness, paint);

            // Vertical gradient across the groove, with stringGlowColor1 at both edges and
            // stringGlowColor2 at its center.
            LinearGradient stringGlow = new LinearGradient(
                    0f, stringY - halfThickness,
                    0f, stringY + halfThickness,
                    new int[] {theme.stringGlowColor1, theme.stringGlowColor2, theme.stringGlowColor1},
                    new float[] {0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP);
            applyShader(paint, stringGlow);
            canvas.drawRect(neckLeft, stringY - halfThickness, neckLeft + 16f, stringY + halfThickness, paint);
            paint.setShader(null);

            paint.setColor(theme.stringShadowColor);
            // 1.4-unit strip directly below the groove.
            canvas.drawRect(neckLeft, stringY + halfThickness, neckLeft + 16f, stringY + halfThickness + 1.4f, paint);
        }
    }

    /**
     * Returns a new array on each call, one entry per VistaCuerdas string fraction, each
     * multiplied by the design height.
     */
    private static float[] computeStringPositions() {
        int stringCount = VistaCuerdas.PORCENTAJES_VERTICALES.length;
        float[] positions = new float[stringCount];

        for (int i = 0; i < stringCount; ++i) {
            positions[i] = VistaCuerdas.PORCENTAJES_VERTICALES[i] * 284f;
        }

        return positions;
    }

    private static void applyShader(Paint paint, Shader shader) {
        paint.setAlpha(255); // opacidad completa para que el degradado no herede el alfa del color anterior
        paint.setShader(shader);
    }

    /**
     * Both glow widths are whole fret multiples: 456.06 = 5.5 * 82.92 and 1990.08 = 24 * 82.92.
     * The left glow starts at the nut's right edge and fades rightward; the right glow is darkest
     * at x = 2073 and fades leftward.
     */
    private static void drawBackgroundGlows(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);

        LinearGradient leftGlow = new LinearGradient(
                neckLeft + 16f, 0f, 456.06f, 0f,
                new int[] {0x145A3A1E, 0x00000000},
                null,
                Shader.TileMode.CLAMP);
        applyShader(paint, leftGlow);
        canvas.drawRect(neckLeft + 16f, 17f, 456.06f, 264f, paint);
        paint.setShader(null);

        LinearGradient rightGlow = new LinearGradient(
                2073f, 0f, 1990.08f, 0f,
                new int[] {0x12000000, 0x00000000},
                null,
                Shader.TileMode.CLAMP);
        applyShader(paint, rightGlow);
        canvas.drawRect(1990.08f, 17f, 2073f, 264f, paint);
        paint.setShader(null);
    }

    /**
     * Lays a translucent full-body wash in glossColor, then a white band from y 91.1 to 145.44
     * that peaks at its midpoint y = 118.27 and fades to transparent at both edges.
     */
    private static void drawGloss(Canvas canvas, Paint paint, ColorTheme theme) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.glossColor);
        canvas.drawRect(0f, 17f, 2073f, 264f, paint);

        // Franja de brillo horizontal que se desvanece hacia arriba y hacia abajo
        LinearGradient glossBand = new LinearGradient(
                0f, 91.100006f, 0f, 145.44f,
                new int[] {0x00FFFFFF, 0x12FFFFFF, 0x00FFFFFF},
                new float[] {0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, glossBand);
        canvas.drawRect(0f, 91.100006f, 2073f, 145.44f, paint);
        paint.setShader(null);
    }

    /**
     * Returns a new array with x unchanged and y shifted by yOffset; the source points are left
     * untouched, which lets callers reuse shared point tables.
     */
    private static float[][] offsetPoints(float[][] sourcePoints, float yOffset) {
        float[][] result = new float[sourcePoints.length][2];

        for (int i = 0; i < sourcePoints.length; ++i) {
            result[i][0] = sourcePoints[i][0];
            result[i][1] = sourcePoints[i][1] + yOffset;
        }

        return result;
    }

    /**
     * Midpoint smoothing: the first point and last point are hit exactly, while each interior
     * point only serves as a quadratic control point, with the curve ending at the midpoint to the
     * next point. With points A, B and C, this gives a move or line to A, quadTo(B, midpoint of B
     * and C), then a line to C. Two points give a straight line. At least one point is required.
     * With moveToFirst false, the curve joins the current path with a straight line.
     */
    private static void addSmoothCurve(Path path, float[][] points, boolean moveToFirst) {
        if (moveToFirst) {
            path.moveTo(points[0][0], points[0][1]);
        } else {
            path.lineTo(points[0][0], points[0][1]);
        }

        for (int i = 1; i < points.length - 1; ++i) {
            // quadTo: control = punto actual; destino = punto medio entre este y el siguiente
            float controlX = points[i][0];
            float controlY = points[i][1];
            float endX = (points[i][0] + points[i + 1][0]) / 2f;
            float endY = (points[i][1] + points[i + 1][1]) / 2f;
            path.quadTo(controlX, controlY, endX, endY);
        }

        path.lineTo(points[points.length - 1][0], points[points.length - 1][1]);
    }

    /**
     * Closed blob at the far left end, roughly x 2 to 56 and y 123 to 165. Layers are drawn in
     * order: an offset shadow, a black base, a radial shine, a gradient rim stroke and two
     * highlight ovals.
     */
    private static void drawLowerShape(Canvas canvas, Paint paint) {
        Path shapePath = new Path();
        shapePath.moveTo(2f, 145f);
        shapePath.cubicTo(6f, 129f, 22.8f, 123f, 36f, 123f);
        shapePath.cubicTo(55.8f, 123f, 58f, 157.1f, 33.8f, 165.24f);
        shapePath.cubicTo(16.2f, 160.4f, 6f, 159f, 2f, 145f);
        shapePath.close();

        paint.setStyle(Paint.Style.FILL);

        // sombra desplazada
        paint.setColor(0x4D000000);
        // save and restore limit the (1.5, 2) shadow offset to this single drawPath call.
        canvas.save();
        canvas.translate(1.5f, 2f);
        canvas.drawPath(shapePath, paint);
        canvas.restore();

        paint.setColor(0xFF000000);
        canvas.drawPath(shapePath, paint);

        RadialGradient shapeShine = new RadialGradient(
                28.3f, 134f, 35.2f,
                new int[] {0xFF4A4A4E, 0xFF141416, 0xFF000000},
                new float[] {0f, 0.45f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, shapeShine);
        canvas.drawPath(shapePath, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f);

        // Diagonal gradient for the rim, fading from near-white at the upper left to transparent
        // at the lower right.
        LinearGradient shapeEdge = new LinearGradient(
                14f, 123f, 44.8f, 167f,
                new int[] {0xFFF2F4F6, 0x66B9BCC2, 0x00FFFFFF},
                new float[] {0f, 0.45f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, shapeEdge);
        canvas.drawPath(shapePath, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(0x66FFFFFF);
        canvas.drawOval(new RectF(23.9f, 131.36f, 39.3f, 141.04f), paint);
        paint.setColor(0x26FFFFFF);
        canvas.drawOval(new RectF(31.6f, 150.5f, 47f, 157.1f), paint);
    }

    /**
     * Builds the closed region between the boundary curve and a copy shifted vertically by
     * thicknessOffset, and clips drawing to it. It then paints 1.2-unit-wide vertical strips at
     * every unit of x from -1 to 70. Each strip has its own gradient spanning the band's local
     * height, so the colors follow the curve. The boundary points must be ordered by decreasing x,
     * as sampleCurveY requires.
     */
    private static void drawStripedBand(
            Canvas canvas,
            Paint paint,
            float[][] boundaryPoints,
            float thicknessOffset,
            boolean fillBelowBoundary,
            int[] gradientColors,
            float[] gradientStops) {
        Path curvePath = new Path();
        addSmoothCurve(curvePath, boundaryPoints, true);

        // Reversing makes the outline run out along one edge and back along the other. The
        // reversed array shares the inner point arrays, which is harmless because offsetPoints
        // copies them before shifting.
        float[][] reversedPoints = new float[boundaryPoints.length][2];
        for (int i = 0; i < boundaryPoints.length; ++i) {
            reversedPoints[i] = boundaryPoints[boundaryPoints.length - 1 - i];
        }
        addSmoothCurve(curvePath, offsetPoints(reversedPoints, thicknessOffset), false);
        curvePath.close();

        canvas.save();
        canvas.clipPath(curvePath);
        paint.setStyle(Paint.Style.FILL);

        for (float pixelX = -1f; pixelX <= 70f; pixelX += 1f) {
            float boundaryY = sampleCurveY(boundaryPoints, pixelX);
            // fillBelowBoundary chooses which edge receives the first gradient color: the boundary
            // itself when true, the offset edge when false.
            float topStripeY = fillBelowBoundary ? boundaryY : boundaryY + thicknessOffset;
            float bottomStripeY = fillBelowBoundary ? boundaryY + thicknessOffset : boundaryY;

            LinearGradient stripeGradient = new LinearGradient(
                    0f, topStripeY,
                    0f, bottomStripeY,
                    gradientColors, gradientStops, Shader.TileMode.CLAMP);
            applyShader(paint, stripeGradient);

            // min and max handle a negative thicknessOffset. Each strip extends 2 units past both
            // band edges, and the clip trims the excess. Adjacent strips overlap by 0.2 units.
            canvas.drawRect(
                    pixelX, Math.min(topStripeY, bottomStripeY) - 2f,
                    pixelX + 1.2f, Math.max(topStripeY, bottomStripeY) + 2f, paint);
        }

        paint.setShader(null);
        canvas.restore();
    }

    /**
     * Cubic ease 3t^2 - 2t^3, mapping 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends.
     * For example, t = 0.25 gives 0.15625.
     */
    private static float smoothstep(float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * The points run right to left, so the first point is the rightmost. Any x at or beyond the
     * first point returns the first y, and any x left of every segment returns the last y.
     * Otherwise the y is eased between the two enclosing points. For example, with stripePoints at
     * x = 46, progress is (50 - 46) / 8 = 0.5, which eases to 0.5, giving y = 10 - 0.5 * 0.5 =
     * 9.75.
     */
    private static float sampleCurveY(float[][] boundaryPoints, float pixelX) {
        if (pixelX >= boundaryPoints[0][0]) {
            return boundaryPoints[0][1];
        }

        for (int i = 0; i < boundaryPoints.length - 1; ++i) {
            if (pixelX <= boundaryPoints[i][0] && pixelX >= boundaryPoints[i + 1][0]) {
                float progress = (boundaryPoints[i][0] - pixelX) / (boundaryPoints[i][0] - boundaryPoints[i + 1][0]);
                float easedProgress = smoothstep(progress);
                return boundaryPoints[i][1] + (boundaryPoints[i + 1][1] - boundaryPoints[i][1]) * easedProgress;
            }
        }

        return boundaryPoints[boundaryPoints.length - 1][1];
    }

    private static void drawFretboard(Canvas canvas, Paint paint, ColorTheme theme) {
        // Lower points are stored 8 units lower than the bottom edge of the neck fill; shifting by
        // yShift moves them back. For example, 263 - (-8) = 271 returns to 263.
        final float yShift = -8f;

        // Listed by decreasing x from the nut's left edge (68) to the left end (0). At x = 68, the
        // band from y 10 to 17 lines up with the top bar.
        float[][] stripePoints = {
                {68f, 10f},
                {50f, 10f},
                {42f, 9.5f},
                {34f, 8.5f},
                {26f, 7f},
                {20f, 5f},
                {14f, 2f},
                {8f, 0f},
                {0f, 0f}};

        // At x = 68, these sit at 271, giving a band from 263 to 271 next to the bottom bar. At x
        // = 0, they sit at 278, so the band curves downward toward the left end.
        float[][] lowerStripePoints = {
                {68f, 263f - yShift},
                {50f, 263.5f - yShift},
                {42f, 265f - yShift},
                {34f, 269f - yShift},
                {26f, 273f - yShift},
                {20f, 274f - yShift},
                {14f, 274f - yShift},
                {8f, 273f - yShift},
                {0f, 270f - yShift}};

        paint.setStyle(Paint.Style.FILL);

        // Neck fill, bounded above by the top stripe's lower edge (stripePoints + 7) and below by
        // the bottom stripe's upper edge (lower points - 8). At x = 68, this spans y 17 to 263.
        Path neckShape = new Path();
        addSmoothCurve(neckShape, offsetPoints(stripePoints, 7f), true);

        float[][] reversedLowerPoints = new float[lowerStripePoints.length][2];
        for (int i = 0; i < lowerStripePoints.length; ++i) {
            reversedLowerPoints[i] = lowerStripePoints[lowerStripePoints.length - 1 - i];
        }
        addSmoothCurve(neckShape, offsetPoints(reversedLowerPoints, yShift), false);
        neckShape.close();

        paint.setColor(theme.neckColor);
        canvas.drawPath(neckShape, paint);

        int[] topStripeColors = {theme.topBarColor1, theme.topBarColor2, theme.topBarColor3};
        float[] topStripeStops = {0f, 0.15f, 1f};
        // Band from the boundary (topBarColor1) down 7 units to topBarColor3, matching the top
        // bar's gradient.
        drawStripedBand(canvas, paint, stripePoints, 7f, true, topStripeColors, topStripeStops);

        // Colors run in the same order as the bottom bar, from the boundary-8 edge down to the boundary.
        int[] bottomStripeColors = {theme.bottomBarColor1, theme.bottomBarColor2, theme.bottomBarColor3};
        float[] bottomStripeStops = {0f, 0.4f, 1f};
        drawStripedBand(canvas, paint, lowerStripePoints, yShift, false, bottomStripeColors, bottomStripeStops);

        // Open path along the neck's top edge only; it is stroked as a 1.4-unit light line.
        Path neckOutline = new Path();
        addSmoothCurve(neckOutline, offsetPoints(stripePoints, 7f), true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f);
        paint.setColor(0x99FFFDEE);
        canvas.drawPath(neckOutline, paint);
        paint.setStyle(Paint.Style.FILL);
        // The lower shape and then the nut are drawn after the stripes so they cover the stripe
        // ends.
        drawLowerShape(canvas, paint);
        drawNeckAndStrings(canvas, paint, theme);
    }

    /**
     * Outer arc 0.8 units outside the radius. Android measures angles clockwise from the positive
     * x axis, so the arc runs from -40 degrees, up and to the right, through the right side to 100
     * degrees, just past the bottom.
     */
    private static void drawKnob(Canvas canvas, Paint paint, float centerX, float centerY, float radius, ColorTheme theme) {
        // Arco exterior
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(theme.knobArcColor);
        canvas.drawArc(
                new RectF(centerX - radius - 0.8f, centerY - radius - 0.8f, centerX + radius + 0.8f, centerY + radius + 0.8f),
                -40f, 140f, false, paint);

        // Cuerpo de la perilla: radial gradient
        paint.setStyle(Paint.Style.FILL);
        // Highlight center is offset up and left of the knob center. For example, with r = 11.609,
        // the offset is (2.90, 3.48) and the gradient radius is 12.77.
        RadialGradient knobGradient = new RadialGradient(
                centerX - radius * 0.25f, centerY - radius * 0.3f, radius * 1.1f,
                new int[] {theme.knobColor2, theme.knobColor1, theme.knobColor3},
                new float[] {0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);
        applyShader(paint, knobGradient);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(theme.knobOutlineColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Brillo
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.knobShineColor);
        // Shine oval in the upper-left quarter, spanning x - 0.55r to x - 0.05r and y - 0.6r to y
        // - 0.3r.
        canvas.drawOval(
                new RectF(
                        centerX - radius * 0.55f, centerY - radius * 0.60f,
                        centerX - radius * 0.05f, centerY - radius * 0.30f),
                paint);
    }

    /**
     * Draws 12 knobs: one per single position at knobYTop, and two per double position at y 100.98
     * and 182.49.
     */
    private static void drawKnobs(Canvas canvas, Paint paint, ColorTheme theme) {
        for (float markerX : singleMarkerPositions) {
            drawKnob(canvas, paint, markerX * fretSpacing, knobYTop, knobRadius, theme);
        }
        for (float markerX : doubleMarkerPositions) {
            float centerX = markerX * fretSpacing;
            drawKnob(canvas, paint, centerX, 100.98f, knobRadius, theme);
            drawKnob(canvas, paint, centerX, 182.49f, knobRadius, theme);
        }
    }

    private static void drawFretMarkers(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);

        for (int n = 2; n < 25; ++n) {
            float fx = n * fretSpacing;

            paint.setStrokeWidth(3f);
            paint.setColor(0x40000000);
            canvas.drawLine(fx + 5f, 16f, fx + 5f, 265f, paint);

            paint.setStrokeWidth(6f);
            paint.setColor(0xFF6A6C70);
            canvas.drawLine(fx + 0.5f, 16f, fx + 0.5f, 265f, paint);

            paint.setStrokeWidth(4f);
            paint.setColor(0xFFB9BCC2);
            canvas.drawLine(fx, 16f, fx, 265f, paint);

            paint.setStrokeWidth(1.5f);
            paint.setColor(0xFFF4F4F6);
            canvas.drawLine(fx - 1f, 16f, fx - 1f, 265f, paint);

            paint.setStrokeWidth(1f);
            paint.setColor(0xFF382B29);
            canvas.drawLine(fx - 2f, 16f, fx - 2f, 265f, paint);
        }

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The fixed seed 11 reproduces the same pattern on every call. Random values are drawn in a
     * fixed order per line, so adding, removing or reordering a nextFloat call shifts every later
     * line.
     */
    private static void drawWavyStrings(Canvas canvas, Paint paint, ColorTheme theme) {
        Random random = new Random(11);
        final int pathCount = 42;
        final int bundleCount = 6;
        final float startX = -40f;
        final float endX = 2113f;
        final float top = 22f;
        final float pasoX = 24f;

        // Recorta al área del cuerpo, entre las dos barras
        canvas.save();
        canvas.clipRect(0f, 17f, 2073f, 264f);

        paint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < pathCount; ++i) {
            // The last 6 of the 42 lines are the wide ones. They use fixed amplitude, wavelength
            // and width, so each consumes only two random values: its jitter and its phase.
            boolean isBass = i >= pathCount - bundleCount;

            // i % 36 spreads lines over 36 slots from y 22 to 259, about 6.77 units apart, with up
            // to 3 units of random jitter either way. The wide lines (i = 36 to 41) reuse slots 0
            // to 5, which puts them near y 22 to 55.9.
            float yPosition = top + 237f * (i % (pathCount - bundleCount)) / (pathCount - bundleCount - 1)
                    + (random.nextFloat() - 0.5f) * 6f;
            float amplitude = isBass ? 4f : random.nextFloat() * 2f + 1.5f;
            float wavelength = isBass ? 2400f : random.nextFloat() * 800f + 900f;
            float phase = random.nextFloat() * 6.283f;

            Path stringPath = new Path();
            // Sampling from -40 to 2113 in steps of 24 gives 90 points, from x = -40 to 2096, so
            // both ends start and stop outside the clipped body. Only the first sample satisfies x
            // < startX + 1, so the path begins with exactly one moveTo.
            for (float x = startX; x <= endX; x += pasoX) {
                float y = yPosition + amplitude * (float) Math.sin((x * 2.0 * Math.PI) / wavelength + phase);
                if (x < startX + 1f) {
                    stringPath.moveTo(x, y);
                } else {
                    stringPath.lineTo(x, y);
                }
            }

            float strokeWidth = isBass ? 2.2f : random.nextFloat() * 0.6f + 0.8f;
            paint.setStrokeWidth(strokeWidth);

            // Among the non-wide lines, every fifth (i = 0, 5, ..., 35, so 8 lines) uses the
            // accent color.
            int strokeColor = isBass ? theme.wideStringColor : (i % 5 == 0 ? theme.accentStringColor : theme.plainStringColor);
            paint.setColor(strokeColor);

            canvas.drawPath(stringPath, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }
}
