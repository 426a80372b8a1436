package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


import brirora.guitar.solo.hd.R;

/** The song list opened from the main activity's play button, and its choice handed back. */
final class ListadoDesdePrincipal {

    private ListadoDesdePrincipal() {
    }

    /** Taps play on the main screen and builds the song list from the intent it sent, on the given tab. */
    static ListadoPlayParaFragmentos abre(GuitarSoloHDActivity a, int pestana) {
        ActividadPrincipal.preferencias().edit().putInt("tabSeleccionada", pestana).commit();
        a.findViewById(R.id.play).performClick();
        ShadowActivity.IntentForResult pedido = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ListadoPlayParaFragmentos.class.getName(), pedido.intent.getComponent().getClassName());
        ListadoPlayParaFragmentos l = ActividadPrincipal.guarda(Robolectric.buildActivity(ListadoPlayParaFragmentos.class, pedido.intent).setup()).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    static FragmentoDemos demos(ListadoPlayParaFragmentos l) {
        for (Fragment f : l.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentoDemos) return (FragmentoDemos) f;
        throw new AssertionError("no demos tab");
    }

    static FragmentoSesiones sesiones(ListadoPlayParaFragmentos l, boolean tablaturas) {
        for (Fragment f : l.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentoSesiones && ((FragmentoSesiones) f).isTablaturaMode() == tablaturas)
                return (FragmentoSesiones) f;
        throw new AssertionError("no sessions tab");
    }

    /** Hands the list's result back to the main activity and waits until the song plays. */
    static void devuelve(GuitarSoloHDActivity a, ListadoPlayParaFragmentos l) {
        ShadowActivity sombra = Shadows.shadowOf(l);
        assertTrue(l.isFinishing());
        Shadows.shadowOf(a).receiveResult(l.getIntent(), sombra.getResultCode(), sombra.getResultIntent());
        // LoadSongTask runs on its own thread; its last step, posted to the UI, checks play again.
        // The clock stands still meanwhile: the song, once started, must not run on by however
        // long the load takes in real time.
        long fin = System.currentTimeMillis() + 15000;
        while (!(a.botonAlternar.isChecked() && a.botonAlternar.isEnabled())) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("the song did not load");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ActividadPrincipal.esperaAudio();
    }
}
