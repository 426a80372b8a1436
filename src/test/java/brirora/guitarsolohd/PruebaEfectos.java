package brirora.guitarsolohd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.un4seen.bass.BASS;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the effects screens' tests share: the audio task queue, the stand-in's effects, views. */
final class PruebaEfectos {

    private PruebaEfectos() {
    }

    /**
     * The "Preferencias" of this test's application, which every effects screen reads.
     * PreferencesProvider keeps the first instance it hands out for the whole process, which under
     * Robolectric would be a former test's: it is made to take this test's one.
     */
    static SharedPreferences preferencias() throws Exception {
        Field instancia = PreferencesProvider.class.getDeclaredField("instancia");
        instancia.setAccessible(true);
        instancia.set(null, null);
        return PreferencesProvider.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the audio tasks queued so far, and what they post to the UI thread, until both are idle. */
    static void esperaAudio() throws InterruptedException {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 4; i++) {
            CountDownLatch hecho = new CountDownLatch(1);
            app.ejecutaTask(hecho::countDown);
            assertTrue(hecho.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The parameters of the newest effect of that kind made after the handle desde (the stand-in
     * numbers its handles in order), or null if there is none now.
     */
    static <T> T fx(int desde, Class<T> tipo) throws Exception {
        T hallado = null;
        for (int h = desde + 1; h < desde + 2000; h++) {
            T p = tipo.getDeclaredConstructor().newInstance();
            if (BASS.BASS_FXGetParameters(h, p)) hallado = p;
        }
        return hallado;
    }

    /**
     * Touches a knob as a finger would, at (x, y) as fractions of the knob measured from its right
     * and bottom edges, the way the screens read them: (0, 0.5) is right of the centre, which
     * turns the knob to 230 of its 280 degrees.
     */
    static void gira(View knob, float x, float y) {
        int[] donde = new int[2];
        ((View) knob.getParent()).getLocationOnScreen(donde);
        float rawX = donde[0] + knob.getX() + (1 - x) * knob.getWidth();
        float rawY = donde[1] + knob.getY() + (1 - y) * knob.getHeight();
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rawX, rawY, 0);
        knob.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The value a knob turned right of its centre stores. */
    static final float DERECHA = 230f / 280f;

    /** Knob i (0 gain ... 4 master) of the amp head on an effects screen. */
    static View knobAmpli(android.app.Activity a, int i) {
        ViewGroup panel = (ViewGroup) ((ViewGroup) a.findViewById(brirora.guitar.solo.hd.R.id.bandaCabezal)).getChildAt(0);
        return panel.getChildAt(1 + i);
    }

    static AlertDialog dialogo() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view under raiz whose text starts with texto. */
    static TextView conTexto(View raiz, String texto) {
        if (raiz instanceof TextView && ((TextView) raiz).getText().toString().startsWith(texto)) {
            return (TextView) raiz;
        }
        if (raiz instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) raiz;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = conTexto(g.getChildAt(i), texto);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the row of a list dialog (the text or the row that holds it). */
    static void pulsa(String texto) {
        View v = conTexto(dialogo().getWindow().getDecorView(), texto);
        if (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
