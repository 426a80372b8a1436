/*
 * Builds a full-screen overlay that paints a translucent colour everywhere except a hole around
 * its target views, with a title, a text and up to two buttons beside the hole. The Builder writes
 * its settings straight into the view's fields, and muestra attaches the view to the decor view
 * and rebuilds the texts from those fields. Layout, drawing and touch handling each call
 * calculaZona, which recomputes the shared rectangle zona from the targets' current positions.
 * Dismissing or skipping detaches the view once and reports the outcome to the sequence, if one is
 * set.
 */
package brirora.lib.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tutorial overlay: dims the screen except around its target views, explains them with a title
 * and a text, and goes away on its dismiss button (or a touch, if so built). It lives as a direct
 * child of the activity's decor view while shown.
 */
public class MaterialShowcaseView extends FrameLayout {

    /**
     * ARGB colour whose high alpha byte leaves the screen below partly visible through the
     * dimming.
     */
    private static final int COLOR_FONDO = 0xDD000000;

    /**
     * Starts empty, so calculaZona finds no area and the whole screen is dimmed until a target is
     * set.
     */
    private View[] objetivos = new View[0];
    /**
     * In dp, converted to pixels each time it is applied; a negative value shrinks the area.
     */
    private int relleno;
    private boolean rectangulo;
    private boolean descartarAlTocar;
    private boolean descartarAlTocarObjetivo;
    private CharSequence titulo;
    private CharSequence contenido;
    private CharSequence textoDescartar;
    private CharSequence textoSaltar;

    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path hueco = new Path();
    private final RectF zona = new RectF();
    private final LinearLayout bloqueTexto;
    private MaterialShowcaseSequence secuencia;
    /**
     * Set on the first dismiss or skip so that later taps cannot notify the sequence a second
     * time; muestra clears it.
     */
    private boolean descartada;

    public MaterialShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and the dimming is painted there.
        setWillNotDraw(false);
        setClickable(true);
        pintura.setColor(COLOR_FONDO);
        bloqueTexto = new LinearLayout(context);
        bloqueTexto.setOrientation(LinearLayout.VERTICAL);
        int m = dp(24);
        bloqueTexto.setPadding(m, m, m, m);
        // Only the block's width is fixed here; onLayout moves it above or below the highlighted
        // area.
        addView(bloqueTexto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int v) {
        // For example, 24 dp at density 2.0 gives 48 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    void setSecuencia(MaterialShowcaseSequence secuencia) {
        this.secuencia = secuencia;
    }

    private void montaTextos() {
        // Clearing first keeps a second muestra from stacking duplicate texts and buttons.
        bloqueTexto.removeAllViews();
        if (titulo != null) bloqueTexto.addView(texto(titulo, 22, Color.WHITE));
        if (contenido != null) bloqueTexto.addView(texto(contenido, 16, 0xFFE0E0E0));
        // Buttons are right-aligned in a row, skip before dismiss.
        LinearLayout botones = new LinearLayout(getContext());
        botones.setGravity(Gravity.END);
        if (textoSaltar != null) {
            TextView saltar = boton(textoSaltar);
            saltar.setOnClickListener(v -> salta());
            botones.addView(saltar);
        }
        if (textoDescartar != null) {
            TextView descartar = boton(textoDescartar);
            descartar.setOnClickListener(v -> descarta());
            botones.addView(descartar);
        }
        bloqueTexto.addView(botones);
    }

    private TextView texto(CharSequence s, int sp, int color) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private TextView boton(CharSequence s) {
        TextView t = texto(s, 16, 0xFFFFD54F);
        int p = dp(12);
        t.setPadding(p, p, p, p);
        return t;
    }

    void muestra(Activity actividad) {
        ViewGroup decor = (ViewGroup) actividad.getWindow().getDecorView();
        // An overlay that is already attached is left as it is, texts included.
        if (getParent() != null) return;
        // Cleared so that an overlay shown again can be dismissed again.
        descartada = false;
        montaTextos();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void quita() {
        ViewGroup padre = (ViewGroup) getParent();
        if (padre != null) padre.removeView(this);
    }

    private void descarta() {
        if (descartada) return;
        descartada = true;
        quita();
        // The sequence hears of it only after the overlay has left the screen.
        if (secuencia != null) secuencia.itemDescartado(this);
    }

    private void salta() {
        if (descartada) return;
        descartada = true;
        quita();
        if (secuencia != null) secuencia.saltada();
    }

    /** Union of the visible targets' bounds in this view's coordinates, grown by the padding. */
    private boolean calculaZona() {
        // Both origins are window coordinates, so subtracting this view's origin gives coordinates
        // inside the overlay. Target at window (100,300), 50x40, overlay at (0,24): rect
        // (100,276,150,316); padding 8 at density 2 grows it 16 px per side to (84,260,166,332).
        int[] yo = new int[2];
        getLocationInWindow(yo);
        Rect union = null;
        for (View v : objetivos) {
            // Null or non-VISIBLE targets are skipped; when all are, the method returns false and
            // no hole is cut.
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            int[] pos = new int[2];
            v.getLocationInWindow(pos);
            Rect r = new Rect(pos[0] - yo[0], pos[1] - yo[1],
                    pos[0] - yo[0] + v.getWidth(), pos[1] - yo[1] + v.getHeight());
            if (union == null) union = r; else union.union(r);
        }
        if (union == null) return false;
        zona.set(union);
        zona.inset(-dp(relleno), -dp(relleno));
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text goes below the highlighted area when that is in the upper half, else above it.
        if (calculaZona()) {
            // The height measured before layout is used.
            int alto = bloqueTexto.getMeasuredHeight();
            // Height 1000: a centre at 200 puts the block at zona.bottom; a centre at 900 with top
            // 850 and a block 300 high puts it at 550.
            int y = zona.centerY() < getHeight() / 2f ? (int) zona.bottom
                    : (int) zona.top - alto;
            // Clamped so the block stays whole on screen, e.g. a computed -40 becomes 0.
            y = Math.max(0, Math.min(y, getHeight() - alto));
            bloqueTexto.layout(0, y, bloqueTexto.getMeasuredWidth(), y + alto);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        hueco.reset();
        // With even-odd filling, the area covered by both the screen rectangle and the shape is
        // left unpainted, which forms the hole.
        hueco.setFillType(Path.FillType.EVEN_ODD);
        hueco.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (calculaZona()) {
            if (rectangulo) {
                hueco.addRect(zona, Path.Direction.CW);
            } else {
                // Radius is half the longer side: an 82x72 area gives a circle of radius 41 around
                // its centre.
                float radio = Math.max(zona.width(), zona.height()) / 2f;
                hueco.addCircle(zona.centerX(), zona.centerY(), radio, Path.Direction.CW);
            }
        }
        canvas.drawPath(hueco, pintura);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting decides; downs and moves are just consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean enObjetivo = calculaZona() && zona.contains(event.getX(), event.getY());
            // descartarAlTocar dismisses on a lift anywhere on the overlay;
            // descartarAlTocarObjetivo only on one inside the area.
            if ((enObjetivo && descartarAlTocarObjetivo) || descartarAlTocar) {
                descarta();
            }
        }
        // Every touch that reaches the overlay is consumed, so views beneath never get it.
        return true;
    }

    public static class Builder {
        /**
         * Each setter writes into this single view, so build returns the same instance every time
         * it is called.
         */
        private final MaterialShowcaseView vista;

        public Builder(Activity actividad) {
            vista = new MaterialShowcaseView(actividad);
        }

        public Builder setTarget(View objetivo) {
            // Replaces any targets set before.
            vista.objetivos = new View[]{objetivo};
            return this;
        }

        /** Highlights several views at once, as one area covering them all. */
        public Builder setTargets(View... objetivos) {
            vista.objetivos = objetivos == null ? new View[0] : objetivos;
            return this;
        }

        /**
         * Value in dp, like the text block's margins.
         */
        public Builder setShapePadding(int relleno) {
            vista.relleno = relleno;
            return this;
        }

        public Builder setSkipText(CharSequence texto) {
            vista.textoSaltar = texto;
            return this;
        }

        public Builder setDismissText(CharSequence texto) {
            vista.textoDescartar = texto;
            return this;
        }

        public Builder setTitleText(CharSequence texto) {
            vista.titulo = texto;
            return this;
        }

        public Builder setContentText(CharSequence texto) {
            vista.contenido = texto;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean descartar) {
            vista.descartarAlTocarObjetivo = descartar;
            return this;
        }

        public Builder setDismissOnTouch(boolean descartar) {
            vista.descartarAlTocar = descartar;
            return this;
        }

        public Builder withRectangleShape() {
            vista.rectangulo = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return vista;
        }
    }
}
