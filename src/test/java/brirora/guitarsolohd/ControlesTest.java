/*
 * Drives the main screen's controls in a 960×540 dp landscape window: the neck navigator, the
 * Metro toggle with its start dialog, the Settings button that mirrors the toggle, and the jack
 * shortcut. Each test starts the activity past its splash through ActividadPrincipal. The @After
 * hook closes everything opened and frees BASS, so no timer or channel reaches the next test.
 * Touches are dispatched as real events, mostly through the window, so the listeners under test
 * get what a finger would give them.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import brirora.guitar.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ControlesTest {

    @After
    public void libera() {
        ActividadPrincipal.cierra();
    }

    @Test
    public void tappingTheNavigatorScrollsTheNeck() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        View navegador = a.findViewById(R.id.navegadorMastil);
        // A touch at the navigator's last pixel column scrolls the neck as far as it goes: the
        // container's width less the visible width of the scroll view.
        ActividadPrincipal.toca(navegador, MotionEvent.ACTION_DOWN, navegador.getWidth() - 1, navegador.getHeight() / 2f);
        ActividadPrincipal.toca(navegador, MotionEvent.ACTION_UP, navegador.getWidth() - 1, navegador.getHeight() / 2f);
        int fin = a.scrollMastil.getScrollX();
        assertEquals(a.fretboardContainer.getWidth() - a.scrollMastil.getWidth(), fin);
        // Only a down is sent here, and the neck is already back at 0, so the scroll follows the
        // finger as it lands and does not wait for the up.
        ActividadPrincipal.toca(navegador, MotionEvent.ACTION_DOWN, 0, navegador.getHeight() / 2f);
        assertEquals(0, a.scrollMastil.getScrollX());
    }

    // The Metro toggle opens the start dialog (cancelled, it leaves the metronome silent and the
    // toggle off) and then stops the metronome. Settings, which the main screen pauses under
    // (stopping the metronome), says "Stop metronome" while it sounded and then leaves it silent
    // with no dialog; otherwise its button opens the dialog.
    @Test
    public void theMetronomeToggleOpensItsDialogAndStopsIt() {
        ActivityController<GuitarSoloHDActivity> c = ActividadPrincipal.arranca();
        GuitarSoloHDActivity a = c.get();
        ActividadPrincipal.toca(a.botonMetronomo);
        // Cancelling the start dialog, instead of confirming it, must leave the metronome silent
        // and the toggle unchecked.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(a.metronome.isPlayingMetronome());
        assertFalse(a.botonMetronomo.isChecked());

        ActividadPrincipal.toca(a.botonMetronomo);
        arrancaDesdeDialogo(a);
        // Kept so the next check can show that the Settings round trip opens no new dialog while
        // the metronome was sounding.
        Dialog antes = ShadowDialog.getLatestDialog();
        // Settings reads the state when it opens, so it says "Stop metronome". Pausing the main
        // screen under it stops the metronome, so after the touch it stays silent.
        assertEquals(a.getString(R.string.ajustes_parar_metronomo), botonMetronomoDeAjustes(c));
        assertFalse(a.metronome.isPlayingMetronome());
        assertFalse(a.botonMetronomo.isChecked());
        assertSame(antes, ShadowDialog.getLatestDialog());

        // Now that it is silent, the same button offers to open the metronome, and touching it
        // brings up a new start dialog.
        assertEquals(a.getString(R.string.ajustes_abrir_metronomo), botonMetronomoDeAjustes(c));
        assertNotSame(antes, ShadowDialog.getLatestDialog());
        // At the first tempo, 100 BPM, it clicks at once and every 600 ms until it is stopped.
        AtomicInteger clics = new AtomicInteger();
        // Counts every write to an audio track. Each click is one write, which is what the counts
        // below rely on.
        ShadowAudioTrack.OnAudioDataWrittenListener oyente = (pista, datos, formato) -> clics.incrementAndGet();
        ShadowAudioTrack.addAudioDataListener(oyente);
        arrancaDesdeDialogo(a);
        // At 100 BPM a beat is 60000 / 100 = 600 ms. In 1650 ms the clicks fall at 0, 600 and 1200
        // ms, three in all; the fourth would come at 1800 ms.
        ShadowLooper.idleMainLooper(1650, TimeUnit.MILLISECONDS);
        assertEquals(3, clics.get());
        ActividadPrincipal.toca(a.botonMetronomo);
        // Two more seconds of clock after the toggle stops it must add no click.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The listener is registered on the shadow class, not on one track, so it is removed
        // before the test ends.
        ShadowAudioTrack.removeAudioDataListener(oyente);
        assertEquals(3, clics.get());
        assertFalse(a.metronome.isPlayingMetronome());
        assertFalse(a.botonMetronomo.isChecked());
    }

    /** Start on the metronome's dialog: it sounds and the Metro toggle is on. */
    private static void arrancaDesdeDialogo(GuitarSoloHDActivity a) {
        // button1 is the dialog's positive button.
        ActividadPrincipal.toca(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        // 100 ms of looper time lets the start reach the metronome and the toggle.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(a.metronome.isPlayingMetronome());
        assertTrue(a.botonMetronomo.isChecked());
    }

    /**
     * Options → Settings over the paused main screen → a touch on its metronome button, whose text
     * this returns → the result back on the main screen, which resumes.
     */
    private static String botonMetronomoDeAjustes(ActivityController<GuitarSoloHDActivity> c) {
        GuitarSoloHDActivity a = c.get();
        ActividadPrincipal.toca(a.findViewById(R.id.opciones));
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        // Paused by hand, as the system would do when Settings covers the screen. This pause is
        // what stops a sounding metronome.
        c.pause();
        Settings ajustes = ActividadPrincipal.guarda(Robolectric.buildActivity(Settings.class, pedido.intent).setup()).get();
        TextView boton = ajustes.findViewById(R.id.ajustesMetronomo);
        // Read before the touch, because that is the text the user saw.
        String texto = boton.getText().toString();
        ActividadPrincipal.toca(boton);
        // Settings' result code and intent go back to the main screen under the request it made.
        shadowOf(a).receiveResult(pedido.intent, shadowOf(ajustes).getResultCode(), shadowOf(ajustes).getResultIntent());
        c.resume();
        // After resuming, waits for the audio tasks and runs the looper so the metronome's state
        // is final before it is checked.
        ActividadPrincipal.esperaAudio();
        return texto;
    }

    @Test
    public void theJackShortcutSwitchedOnInSettingsOpensLiveEffectsAfterTheVolumeWarning() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        View jack = a.findViewById(R.id.botonJack);
        // Hidden until Settings switches the shortcut on.
        assertEquals(View.GONE, jack.getVisibility());
        // Touches ajustesAtajoJack and then ajustesListo in Settings, and hands the result back to
        // the main screen.
        ActividadPrincipal.ajustes(a, R.id.ajustesAtajoJack, R.id.ajustesListo);
        assertEquals(View.VISIBLE, jack.getVisibility());
        jack.performClick();
        // The first tap starts no screen; it only shows the volume warning.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // Confirming the warning with its positive button is what starts the live-effects screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EfectosTiempoReal.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
