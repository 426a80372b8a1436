package brirora.guitarsolohd;

import static brirora.guitarsolohd.PruebaEfectos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.un4seen.bass.BASS;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
public class SelectorEfectosTest {

    private SharedPreferences prefs;

    @Before
    public void empieza() throws Exception {
        prefs = preferencias();
    }

    @After
    public void cierra() {
        ActividadPrincipal.cierra();
    }

    // The test toggle plays demo/demo_effects.mid in a loop with the pack's soundfont and the
    // saved pedals on it; a switch and a knob, touched once the loading cover has faded, change it
    // and are saved; the toggle stops it, and played again it has the overdrive on its new
    // channel; back on the main screen the instrument's live stream has the changed pedals.
    @Test
    public void testToggleLoopsTheDemoThroughTheSavedPedals() throws Exception {
        prefs.edit().putFloat("valorMixDelay", 0.5f).commit();
        ActivityController<GuitarSoloHDActivity> principal = principal();
        assertEquals(0, principal.get().midi.idChorus);
        ActivityController<SelectorEfectos> c = selector(principal);
        SelectorEfectos s = c.get();
        esperaAudio();
        assertTrue(s.layoutListo);
        assertTrue(s.botonDelay.isChecked());

        s.botonPrueba.performClick();
        esperaAudio();
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(s.canalMidi));
        assertNotEquals(0, s.idFuenteMidi);
        BASS.BASS_DX8_ECHO eco = new BASS.BASS_DX8_ECHO();
        assertTrue(BASS.BASS_FXGetParameters(s.idDelay, eco));
        assertEquals(0.5f * ConstantesYBancos.MIX_DELAY_MAXIMO, eco.fWetDryMix, 0.01f);

        long largo = BASS.BASS_ChannelGetLength(s.canalMidi, BASS.BASS_POS_BYTE);
        double segundos = BASS.BASS_ChannelBytes2Seconds(s.canalMidi, largo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (segundos * 1000) + 500));
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(s.canalMidi));
        assertTrue(BASS.BASS_ChannelGetPosition(s.canalMidi, BASS.BASS_POS_BYTE) < largo);

        ActividadPrincipal.toca(s.botonChorus);
        gira(s.knobDelayMix, 0.1f, 0.5f);
        ActividadPrincipal.toca(s.botonOverdrive);
        esperaAudio();
        assertTrue(prefs.getBoolean("chorusActivo", false));
        assertNotNull(fx(s.canalMidi, BASS.BASS_DX8_CHORUS.class));
        assertEquals(DERECHA, prefs.getFloat("valorMixDelay", 0), 0.01f);
        assertTrue(BASS.BASS_FXGetParameters(s.idDelay, eco));
        assertEquals(DERECHA * ConstantesYBancos.MIX_DELAY_MAXIMO, eco.fWetDryMix, 0.5f);
        assertTrue(prefs.getBoolean("overdriveActivo", false));
        assertTrue(overdriveEn(s.pedalOverdrive, s.canalMidi));

        ActividadPrincipal.toca(s.botonPrueba);
        esperaAudio();
        assertNotEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(s.canalMidi));
        ActividadPrincipal.toca(s.botonPrueba);
        esperaAudio();
        assertTrue(overdriveEn(s.pedalOverdrive, s.canalMidi));
        ActividadPrincipal.toca(s.botonPrueba);
        esperaAudio();

        vuelve(principal, c);
        GuitarSoloHDActivity a = principal.get();
        assertEquals(BASS.BASS_ACTIVE_PLAYING, a.midi.estaIniciadoStreamToques());
        assertTrue(BASS.BASS_FXGetParameters(a.midi.idChorus, new BASS.BASS_DX8_CHORUS()));
    }

    // Leaving the screen frees the demo with BASS; back on it, the toggle is off and one tap
    // plays the demo again.
    @Test
    public void afterLeavingTheScreenOneTapPlaysTheDemoAgain() throws Exception {
        ActivityController<SelectorEfectos> c = selector(principal());
        SelectorEfectos s = c.get();
        esperaAudio();
        s.botonPrueba.performClick();
        esperaAudio();
        c.pause();
        esperaAudio();
        c.resume();
        esperaAudio();
        assertFalse(s.botonPrueba.isChecked());
        s.botonPrueba.performClick();
        esperaAudio();
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(s.canalMidi));
    }
}
