package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;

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

    /**
     * The main activity as the launcher starts it. Its splash timer runs again 3.1 s later on the
     * wall clock and could then put the what's-new or VIP card over the screen under test; an own
     * promotion marked as just shown keeps both away (they wait 25 s after one).
     */
    static ActivityController<GuitarSoloHDActivity> principal() {
        GestorAnuncios.get().reloj().marcaPromoPropia();
        return ActividadPrincipal.arranca();
    }

    /**
     * Settings' "open effects" on the main activity, past the volume warning if it shows: the
     * intent of the live effects screen the activity started.
     */
    static Intent pideEfectosEnVivo(GuitarSoloHDActivity a) {
        ActividadPrincipal.ajustes(a, R.id.ajustesEfectos);
        if (shadowOf(a).peekNextStartedActivity() == null) {
            dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent pedido = shadowOf(a).getNextStartedActivity();
        assertEquals(EfectosTiempoReal.class.getName(), pedido.getComponent().getClassName());
        return pedido;
    }

    /**
     * The live effects screen opened from the main activity as the user does, with the microphone
     * allowed or not; the main activity pauses under it as it would on a device.
     */
    static ActivityController<EfectosTiempoReal> enVivo(boolean microfono) {
        ActivityController<GuitarSoloHDActivity> principal = principal();
        Intent pedido = pideEfectosEnVivo(principal.get());
        principal.pause();
        if (microfono) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        return ActividadPrincipal.guarda(Robolectric.buildActivity(EfectosTiempoReal.class, pedido).setup());
    }

    /** The effects selector as the main activity's effects button opens it (request 12). */
    static ActivityController<SelectorEfectos> selector(ActivityController<GuitarSoloHDActivity> principal) {
        principal.get().findViewById(R.id.botonEfectos).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(principal.get()).getNextStartedActivityForResult();
        assertEquals(12, pedido.requestCode);
        principal.pause();
        return ActividadPrincipal.guarda(Robolectric.buildActivity(SelectorEfectos.class, pedido.intent).setup());
    }

    /** Back from the effects selector to the main activity, which takes its result and resumes. */
    static void vuelve(ActivityController<GuitarSoloHDActivity> principal, ActivityController<SelectorEfectos> s) {
        s.get().onBackPressed();
        s.pause().stop().destroy();
        ShadowActivity sombra = shadowOf(s.get());
        shadowOf(principal.get()).receiveResult(s.getIntent(), sombra.getResultCode(), sombra.getResultIntent());
        principal.resume();
        ActividadPrincipal.esperaAudio();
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
     * Touches a knob as a finger would, through its window, at (x, y) as fractions of the knob
     * measured from its right and bottom edges, the way the screens read them: (0.1, 0.5) is right
     * of the centre, which turns the knob to 230 of its 280 degrees.
     */
    static void gira(View knob, float x, float y) {
        ActividadPrincipal.enVentana(knob, MotionEvent.ACTION_DOWN, 1 - x, 1 - y);
        ActividadPrincipal.enVentana(knob, MotionEvent.ACTION_UP, 1 - x, 1 - y);
    }

    /**
     * Whether the overdrive's chain stands on the channel: its last stage, the volume, answers
     * and was made after the channel (the stand-in numbers its handles in order, and a freed
     * channel's effects go with it).
     */
    static boolean overdriveEn(PedalOverdrive pedal, int canal) throws Exception {
        Field etapas = PedalOverdrive.class.getDeclaredField("fxHandles");
        etapas.setAccessible(true);
        int volumen = ((int[]) etapas.get(pedal))[4];
        return volumen > canal && BASS.BASS_FXGetParameters(volumen, new BASS_FX.BASS_BFX_VOLUME());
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
