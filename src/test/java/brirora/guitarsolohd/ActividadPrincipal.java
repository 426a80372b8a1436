package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.un4seen.bass.BASS;

import brirora.lib.anuncios.GestorAnuncios;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the main activity as the launcher does, past its splash, for the job tests. */
final class ActividadPrincipal {

    /** What the running test opened: its timers outlive the test unless the activity is closed. */
    private static final List<ActivityController<?>> abiertas = new ArrayList<>();

    private ActividadPrincipal() {
    }

    static <T extends Activity> ActivityController<T> guarda(ActivityController<T> c) {
        abiertas.add(c);
        return c;
    }

    /** After each test: closes what it opened, so no timer of it acts in a later test; frees BASS. */
    static void cierra() {
        for (ActivityController<?> c : abiertas) {
            if (!c.get().isDestroyed()) c.close();
        }
        abiertas.clear();
        esperaAudio();
        BASS.BASS_Free();
        esperaHilos();
    }

    /**
     * Waits (10 s at most) until no other thread runs the app's code: a song still loading or a
     * song's end would otherwise go on in the next test, and their SystemClock.sleep moves the
     * clock that test runs on.
     */
    private static void esperaHilos() {
        long fin = System.currentTimeMillis() + 10000;
        while (hiloEnLaApp() && System.currentTimeMillis() < fin) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static boolean hiloEnLaApp() {
        for (Map.Entry<Thread, StackTraceElement[]> h : Thread.getAllStackTraces().entrySet()) {
            if (h.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement paso : h.getValue()) {
                if (paso.getClassName().startsWith("brirora.")) return true;
            }
        }
        return false;
    }

    /** The user leaves an activity that the test opened: it pauses, stops and is destroyed. */
    static void sale(Activity actividad) {
        for (ActivityController<?> c : abiertas) {
            if (c.get() == actividad) c.close();
        }
    }

    static SharedPreferences preferencias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    static ActivityController<GuitarSoloHDActivity> arranca() {
        // Not the first start: the guided tour and the what's-new card (which a paid start shows
        // from its own wall-clock timer some 4 s later) would cover the screen under test.
        preferencias().edit().putBoolean("tutorial_mostrado", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("novedades", Context.MODE_PRIVATE)
                .edit().putBoolean("novedades_tablaturas", true).commit();
        // The splash timer runs again on the wall clock 3.1 s later, when the test next idles:
        // an own promotion marked as just shown keeps the VIP card (25 s) and the prompts after an
        // ad break (60 s) away from both runs, whatever an earlier test left in the ad clock.
        GestorAnuncios.get().reloj().marcaPromoPropia();
        ActivityController<GuitarSoloHDActivity> c = guarda(Robolectric.buildActivity(GuitarSoloHDActivity.class).setup());
        // The splash timer's task, run now instead of on the wall clock 3.1 s later.
        new StartupTimerTask(c.get()).run();
        esperaAudio();
        return c;
    }

    /** Waits for the audio tasks queued so far on the app's task thread, then runs the main looper. */
    static void esperaAudio() {
        esperaTareas();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Waits for the audio tasks queued so far on the app's task thread; the main looper stays as it is. */
    static void esperaTareas() {
        CountDownLatch hecho = new CountDownLatch(1);
        ((MyApplication) RuntimeEnvironment.getApplication()).ejecutaTask(hecho::countDown);
        try {
            if (!hecho.await(10, TimeUnit.SECONDS)) throw new AssertionError("audio tasks still running");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the app's task thread and the main looper, without moving the clock (a song playing
     * would go on), until the condition holds; fails after 10 s of real time.
     */
    static void esperaA(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("still waiting after 10 s");
            esperaTareas();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** One touch event at (x, y) in the view's own coordinates. */
    static void toca(View vista, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, accion, x, y, 0);
        vista.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger's tap on the middle of the view, dispatched to its window. */
    static void toca(View v) {
        enVentana(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        enVentana(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        ShadowLooper.idleMainLooper();
    }

    /**
     * One touch event dispatched to the view's window (its root view, which hands it to the
     * activity) at (x, y) as fractions of the view from its left and top edges. The place is the
     * parent's place plus the view's offset, so a knob's rotation does not move it.
     */
    static void enVentana(View v, int accion, float x, float y) {
        // A view past the window's edge (a pedal, a picker card) is scrolled into sight first, as
        // the user swipes its row.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        ShadowLooper.idleMainLooper();
        int[] donde = new int[2];
        ((View) v.getParent()).getLocationInWindow(donde);
        float enX = donde[0] + v.getX() + x * v.getWidth();
        float enY = donde[1] + v.getY() + y * v.getHeight();
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, accion, enX, enY, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Options → the settings screen as the activity starts it → its buttons → its result back. */
    static void ajustes(GuitarSoloHDActivity a, int... botones) {
        a.findViewById(brirora.guitar.solo.hd.R.id.opciones).performClick();
        ShadowActivity.IntentForResult pedido = Shadows.shadowOf(a).getNextStartedActivityForResult();
        Shadows.shadowOf(a).clearNextStartedActivities();
        Settings ajustes = guarda(Robolectric.buildActivity(Settings.class, pedido.intent).setup()).get();
        for (int id : botones) ajustes.findViewById(id).performClick();
        ShadowActivity sombra = Shadows.shadowOf(ajustes);
        Shadows.shadowOf(a).receiveResult(pedido.intent, sombra.getResultCode(), sombra.getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
