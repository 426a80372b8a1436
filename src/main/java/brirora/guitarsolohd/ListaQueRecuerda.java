package brirora.guitarsolohd;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that keeps returning to a remembered offset on every layout and scroll step. A touch,
 * key, wheel or accessibility action clears it.
 */
public class ListaQueRecuerda extends ScrollView {

    // Posicion a la que se vuelve en cada layout (-1: ninguna)
    private int posicionVuelta = -1;

    // Posicion fijada para guardar (-1: ninguna)
    private int posicionFijada = -1;

    public ListaQueRecuerda(Context context) {
        super(context);
    }

    public ListaQueRecuerda(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListaQueRecuerda(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void ajustaScroll() {
        // With no child or no height yet, this waits for the next layout, which calls it again.
        if (posicionVuelta < 0 || getChildCount() == 0 || getHeight() <= 0) {
            return;
        }
        View lista = getChildAt(0);
        int alturaNatural = lista.getHeight() + getPaddingTop() + getPaddingBottom();
        // Se recorta al desplazamiento maximo para comparar con la posicion real de getScrollY
        int limite = Math.max(0, alturaNatural - getHeight());
        int esperada = Math.min(posicionVuelta, limite);
        // This only scrolls on a difference, because it runs on every computeScroll.
        if (getScrollY() != esperada) {
            scrollTo(0, esperada);
        }
    }

    private void olvidaPosiciones() {
        posicionVuelta = -1;
        posicionFijada = -1;
    }

    /** Vuelve arriba del todo y olvida las posiciones recordadas. */
    public void alPrincipio() {
        posicionVuelta = -1;
        posicionFijada = -1;
        scrollTo(0, 0);
    }

    /** Reaplica la posicion de vuelta en cada paso del scroll. */
    @Override
    public void computeScroll() {
        super.computeScroll();
        ajustaScroll();
    }

    /** La rueda del raton cuenta como gesto del usuario: olvida la posicion recordada. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            olvidaPosiciones();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event clears the positions, even keys that do not scroll.
        olvidaPosiciones();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the start of a gesture clears them, once per touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            olvidaPosiciones();
        }
        return super.dispatchTouchEvent(event);
    }

    /** Fija la posicion a guardar: la de vuelta si la hay, si no la actual. */
    public void fija() {
        // The frozen value survives later scrolling until vuelveA, alPrincipio or a user gesture
        // clears it.
        posicionFijada = posicionVuelta >= 0 ? posicionVuelta : getScrollY();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ajustaScroll();
    }

    /** La posicion a guardar: la fijada, la de vuelta o, si no hay ninguna, la actual. */
    public int paraGuardar() {
        if (posicionFijada >= 0) return posicionFijada;
        if (posicionVuelta >= 0) return posicionVuelta;
        return getScrollY();
    }

    /** Las acciones de accesibilidad tambien mueven la lista: olvidan la posicion recordada. */
    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        olvidaPosiciones();
        return super.performAccessibilityAction(action, arguments);
    }

    /** Recuerda la posicion y la reaplica en cada layout hasta que el usuario mueva la lista. */
    public void vuelveA(int posicion) {
        // Negative input is clamped to 0, so a call always leaves a position set.
        posicionVuelta = Math.max(0, posicion);
        posicionFijada = -1;
        ajustaScroll();
    }
}
