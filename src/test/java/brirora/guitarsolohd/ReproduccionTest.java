/*
 * Tests of song playback on the main activity, each starting from a fresh main screen built by
 * ActividadPrincipal.arranca. Most tests start the first free demo from the demos tab of the song
 * list through tocaDemo, then check the playing stream, labels, time bar, tab and neck. They also
 * check pause and resume, seeking with the bar or a tap on the tab, an A-B loop, a speed chip, the
 * end of the song, the tab chip and the help tour. Playback time moves on only as espera idles the
 * main looper by a given number of milliseconds, so tick checks compare values read before and
 * after a known span. Two tests cover premium demos, locked without a rewarded ad and played once
 * their unlock flag is saved.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import brirora.guitar.solo.hd.R;

// Playback jobs, from the main activity's play button through the song list.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ReproduccionTest {

    /**
     * Runs after every test to undo the main activity each test opens with arranca, so no test
     * sees another's screen or audio.
     */
    @After
    public void libera() {
        ActividadPrincipal.cierra();
    }

    /** The main screen playing the first free demo (8 s, four 4/4 bars at 120 bpm). */
    private static GuitarSoloHDActivity tocaDemo() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // The song list opens on its demos tab; nothing plays until a row is chosen and the result
        // reaches the main activity.
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_DEMOS);
        ListadoDesdePrincipal.demos(l).playIcons[0].performClick();
        // The main activity receives the list's result here, and this is when playback starts, so
        // every check after tocaDemo sees a playing song.
        ListadoDesdePrincipal.devuelve(a, l);
        return a;
    }

    private static void espera(int ms) {
        // Moves the main looper's clock forward by ms and runs every message that falls due in
        // that span, which is how playback updates are made to happen.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aFreeDemoPlaysWithItsTimeBarAndTabMoving() {
        GuitarSoloHDActivity a = tocaDemo();
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(a.midi.streamReproduccion));
        assertEquals("Beginner Blues in A", a.chordsLabel.getText().toString());
        assertEquals("00:08", a.duracionMp3.getText().toString());
        assertEquals(View.VISIBLE, a.chipsLayout.getVisibility());
        // The tick is read before a second of looper time and again after it; with the song
        // playing it must have grown.
        long antes = a.midi.dameTickActual();
        espera(1000);
        assertTrue(a.midi.dameTickActual() > antes);
        // The elapsed-time label must read between one and seven seconds, since about a second has
        // passed in an 8 s demo.
        assertTrue(a.keyLabel.getText().toString(), a.keyLabel.getText().toString().matches("00:0[1-7]"));
        assertTrue(a.barraDeslizante.getProgress() > 0);
        assertTrue(a.hasNotes);
        assertEquals(View.VISIBLE, a.tabView.getVisibility());
        // The neck marks the next notes, and the saved delay pedal is on the song's stream.
        boolean proxima = false;
        // proximaPlay holds one flag per neck square, and OR-ing them all proves at least one
        // upcoming note is marked.
        for (boolean p : a.estadoMastil.proximaPlay) proxima |= p;
        assertTrue(proxima);
        assertTrue(BASS.BASS_FXGetParameters(a.midi.acompañamientoDelayId, new BASS.BASS_DX8_ECHO()));
    }

    @Test
    public void pauseHoldsThePositionAndResumeGoesOn() {
        GuitarSoloHDActivity a = tocaDemo();
        View pausa = a.findViewById(R.id.botonPausaReproduccion);
        pausa.performClick();
        // Paused, the tick must stay exactly the same across a full second of looper time; the
        // second click resumes, and half a second later it has moved on.
        long tick = a.midi.dameTickActual();
        espera(1000);
        assertEquals(tick, a.midi.dameTickActual());
        pausa.performClick();
        espera(500);
        assertTrue(a.midi.dameTickActual() > tick);
    }

    @Test
    public void theBarAndATapOnTheTabSeek() {
        GuitarSoloHDActivity a = tocaDemo();
        SeekBar barra = a.barraDeslizante;
        // The bar's listener is called as a finger drag calls it: start tracking, move, stop
        // tracking, which is when the seek happens.
        SeekBar.OnSeekBarChangeListener l = Shadows.shadowOf(barra).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(barra);
        barra.setProgress(barra.getMax() * 3 / 4);
        l.onStopTrackingTouch(barra);
        // Three quarters of the bar maps to three quarters of the song's length in ticks, checked
        // within 10 ticks.
        assertEquals(a.duracionTicks * 3 / 4, a.midi.dameTickActual(), 10);

        // A tap on the tab jumps to the tick drawn under it.
        VistaTab tab = a.tabView;
        // The tab is drawn once into a bitmap of its own size, so it has a frame laid out at its
        // real size before the tap.
        tab.draw(new Canvas(Bitmap.createBitmap(tab.getWidth(), tab.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = 2, y = tab.getHeight() - 2;   // left of the cursor: earlier
        ActividadPrincipal.toca(tab, MotionEvent.ACTION_DOWN, x, y);
        ActividadPrincipal.toca(tab, MotionEvent.ACTION_UP, x, y);
        // The tap near the left edge must land on a tick before the three-quarter mark just sought
        // to.
        assertTrue(a.midi.dameTickActual() < a.duracionTicks * 3 / 4);
    }

    @Test
    public void loopABRepeatsTheMarkedBars() {
        GuitarSoloHDActivity a = tocaDemo();
        a.botonBucleA.performClick();
        // The A mark is taken as the start of the bar holding the current tick, and the B mark as
        // the end of the bar holding it.
        long inicio = a.tabView.compasDe(a.midi.dameTickActual());
        a.botonBucleB.performClick();
        long fin = a.tabView.finDeCompas(a.midi.dameTickActual());
        assertTrue(a.isLoopValid());
        // Eight checks 500 ms apart cover 4 s of the 8 s demo; each must fall inside the marked
        // bars, so playback that ran past the B bar would fail.
        for (int i = 0; i < 8; i++) {
            espera(500);
            long tick = a.midi.dameTickActual();
            assertTrue(inicio + " <= " + tick + " < " + fin, tick >= inicio && tick < fin);
        }
        // Pressing A again with a loop set clears it.
        a.botonBucleA.performClick();
        assertFalse(a.isLoopValid());
    }

    @Test
    public void aSpeedChipChangesTheTempoAndIsKept() {
        GuitarSoloHDActivity a = tocaDemo();
        a.findViewById(R.id.botonVelocidadReproduccion).performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content wraps one container whose children are the speed rows.
        ViewGroup filas = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
        filas.getChildAt(6).performClick();   // 2x
        assertEquals(2f, ActividadPrincipal.preferencias().getFloat("velocidadReproduccion", 1f), 0f);
        // 120 bpm at 480 ticks a beat is 0.96 ticks a millisecond; twice that now.
        long tick = a.midi.dameTickActual(), t = SystemClock.uptimeMillis();
        espera(250);
        // SystemClock.uptimeMillis follows the looper clock under Robolectric, so the span divided
        // by is the 250 ms idled.
        assertEquals(1.92, (a.midi.dameTickActual() - tick) / (double) (SystemClock.uptimeMillis() - t), 0.1);
        assertEquals("2x", ((TextView) a.findViewById(R.id.botonVelocidadReproduccion)).getText().toString());
    }

    @Test
    public void theEndOfTheSongStopsPlaybackAndGivesBackTheControls() {
        GuitarSoloHDActivity a = tocaDemo();
        // A wall-clock bound of 10 s keeps a playback that never ends from hanging the test; each
        // pass idles 100 ms of looper time.
        long fin = System.currentTimeMillis() + 10000;
        while (a.reproduciendo && System.currentTimeMillis() < fin) espera(100);
        assertFalse(a.reproduciendo);
        assertFalse(a.botonAlternar.isChecked());
        assertTrue(a.botonGrabar.isEnabled());
        // At the end the chips are made invisible, not gone, and the main action button comes
        // back.
        assertEquals(View.INVISIBLE, a.chipsLayout.getVisibility());
        assertEquals(View.VISIBLE, a.actionButton.getVisibility());
    }

    @Test
    public void theTabChipHidesTheTabAndItsCornerButtonMaximisesIt() {
        GuitarSoloHDActivity a = tocaDemo();
        VistaTab tab = a.tabView;
        int alto = tab.getHeight();
        // accentLabel works as the tab chip: one click hides the tab and saves tabActivada as
        // false, the next shows it again.
        a.accentLabel.performClick();
        assertEquals(View.GONE, tab.getVisibility());
        assertFalse(ActividadPrincipal.preferencias().getBoolean("tabActivada", true));
        a.accentLabel.performClick();
        assertEquals(View.VISIBLE, tab.getVisibility());

        // A tap at (5, 5), the tab's top-left corner, hits its corner button; 100 ms later the
        // maximised flag is saved and the tab is taller than before.
        ActividadPrincipal.toca(tab, MotionEvent.ACTION_DOWN, 5, 5);
        ActividadPrincipal.toca(tab, MotionEvent.ACTION_UP, 5, 5);
        espera(100);
        assertTrue(ActividadPrincipal.preferencias().getBoolean("tabMaximizada", false));
        assertTrue(tab.getHeight() + " > " + alto, tab.getHeight() > alto);
    }

    /**
     * Depth-first search for a TextView whose whole text equals t, not just its start; null when
     * none matches.
     */
    private static TextView texto(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView e = texto(((ViewGroup) v).getChildAt(i), t);
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void theBarHelpPausesWalksThroughTheControlsAndResumes() {
        GuitarSoloHDActivity a = tocaDemo();
        // Opening the bar help pauses playback within 200 ms.
        a.findViewById(R.id.botonAyudaBarra).performClick();
        espera(200);
        assertTrue(a.reproduccionPausada);
        long tick = a.midi.dameTickActual();
        String siguiente = a.getString(brirora.lib.showcase.R.string.showcase_next);
        int pasos = 0;
        // Each pass searches the whole window again for the tour's "next" button, clicks it and
        // waits a second; the loop ends when no such button is left.
        for (TextView b; (b = texto(a.getWindow().getDecorView(), siguiente)) != null; pasos++) {
            assertTrue(a.reproduccionPausada);
            b.performClick();
            espera(1000);   // a second to read each one
        }
        assertTrue(pasos >= 5);   // pause, progress, loop, speed, tab chip (and the tab)
        assertFalse(a.reproduccionPausada);   // 700 ms after the last one
        // Once the tour ends, playback resumes from the paused tick and moves on.
        assertTrue(a.midi.dameTickActual() > tick);
    }

    @Test
    public void aPremiumDemoStaysLockedWhenNoRewardedAdIsAvailable() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_DEMOS);
        FragmentoDemos d = ListadoDesdePrincipal.demos(l);
        // The first premium row comes right after the free ones, so its index is freeCount.
        int premium = d.freeCount;
        assertEquals(View.GONE, d.playContainers[premium].getVisibility());
        // The preview icon tries to unlock through a rewarded ad; with none loaded it shows the
        // no-ad toast and saves nothing.
        d.previewIcons[premium].performClick();
        assertEquals(a.getString(R.string.aun_no_hay_anuncio), ShadowToast.getTextOfLatestToast());
        assertFalse(ActividadPrincipal.preferencias().getBoolean(d.premiumFiles[0], false));
        assertEquals(View.GONE, d.playContainers[premium].getVisibility());
        assertFalse(l.isFinishing());
    }

    @Test
    public void anUnlockedPremiumDemoPlaysFromThePremiumSongs() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // The unlock flag for this premium song is written before the list opens, so its row is
        // built unlocked and shows a play icon.
        ActividadPrincipal.preferencias().edit().putBoolean("1Advanced Major Pentatonic in D_.mid", true).commit();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_DEMOS);
        FragmentoDemos d = ListadoDesdePrincipal.demos(l);
        d.playIcons[d.freeCount].performClick();
        ListadoDesdePrincipal.devuelve(a, l);
        // The label shows the song's title without the flag key's leading 1 and trailing _.mid.
        assertEquals("Advanced Major Pentatonic in D", a.chordsLabel.getText().toString());
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(a.midi.streamReproduccion));
        assertTrue(a.hasNotes);
    }
}
