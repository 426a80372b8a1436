/*
 * Checks the audio engine's lifecycle and what the main activity feeds into it. BASS starts on
 * resume and is freed on pause, and saved effect settings reach the live stream. The guitar picker
 * changes the pack, the soundfont and the neck background. Each test starts the activity through
 * ActividadPrincipal and the @After hook closes it. The picker test reads ClaseMidi's private
 * fuenteActual field by reflection to see the soundfont handle change.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.un4seen.bass.BASS;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import brirora.guitar.solo.hd.R;
import brirora.lib.sliderinstrumento.SelectorInstrumento;
import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MotorTest {

    @After
    public void libera() {
        ActividadPrincipal.cierra();
    }

    @Test
    public void theEngineStartsOnResumeAndIsFreedOnPause() {
        ActivityController<GuitarSoloHDActivity> c = ActividadPrincipal.arranca();
        GuitarSoloHDActivity a = c.get();
        assertTrue(a.midi.isBassStarted());
        assertEquals(BASS.BASS_ACTIVE_PLAYING, a.midi.estaIniciadoStreamToques());

        c.pause();
        // Called after each lifecycle step so that the engine state read next reflects that step.
        ActividadPrincipal.esperaAudio();
        assertFalse(a.midi.isBassStarted());
        // The live stream went with BASS: stopped (0), its handle invalid (BASS_ERROR_HANDLE, 5).
        assertEquals(0, a.midi.estaIniciadoStreamToques());
        assertEquals(5, BASS.BASS_ErrorGetCode());

        c.resume();
        ActividadPrincipal.esperaAudio();
        assertTrue(a.midi.isBassStarted());
        assertEquals(BASS.BASS_ACTIVE_PLAYING, a.midi.estaIniciadoStreamToques());
    }

    @Test
    public void savedEffectsReachTheLiveStreamOnResume() {
        // Saved before the activity starts, so resume finds chorus on at mix 0.25 and delay off.
        ActividadPrincipal.preferencias().edit()
                .putBoolean("chorusActivo", true).putFloat("valorMixChorus", 0.25f)
                .putBoolean("delayActivo", false).commit();
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        BASS.BASS_DX8_CHORUS chorus = new BASS.BASS_DX8_CHORUS();
        assertTrue(BASS.BASS_FXGetParameters(a.midi.idChorus, chorus));
        // The stored mix is a 0–1 fraction scaled by MIX_CHORUS_MAXIMO: 0.25 gives a quarter of
        // that maximum.
        assertEquals(0.25f * ConstantesYBancos.MIX_CHORUS_MAXIMO, chorus.fWetDryMix, 1e-4f);
        // With delay off no echo effect is attached, so its handle stays 0.
        assertEquals(0, a.midi.idEcho);
    }

    // The Guitar button's picker with nothing unlocked: a touch on each free card (all but clean
    // electric, the first) chooses it, loads its pack's soundfont on the live stream and sets the
    // neck's background; the acoustic guitar a new user starts with is among them.
    @Test
    public void thePickerChangesPackSoundAndNeck() throws Exception {
        ActivityController<GuitarSoloHDActivity> c = ActividadPrincipal.arranca();
        GuitarSoloHDActivity a = c.get();
        // Pack 1 with the fondo_spanish_b background is the starting state.
        assertEquals(1, GuitarSoloHDActivity.packElegido);
        assertEquals(R.drawable.fondo_spanish_b, shadowOf(a.backgroundImage.getDrawable()).getCreatedFromResId());
        Field fuente = GuitarSoloHDActivity.ClaseMidi.class.getDeclaredField("fuenteActual");
        fuente.setAccessible(true);
        List<Integer> elegidos = new ArrayList<>();
        for (int tarjeta = 1; tarjeta < 10; tarjeta++) {
            // The soundfont handle before this pick, used to check that the pick replaced it.
            int antes = fuente.getInt(a.midi);
            ActividadPrincipal.toca(a.findViewById(R.id.cambiarGuitarra));
            ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
            // The picker is built with setup() from the exact intent the activity sent, with its
            // controller passed through ActividadPrincipal.guarda.
            SelectorInstrumento selector = ActividadPrincipal.guarda(Robolectric.buildActivity(SelectorInstrumento.class, pedido.intent).setup()).get();
            // The carousel is the second child of the picker's root layout; its first child holds
            // the cards in order.
            HorizontalScrollView carrusel = (HorizontalScrollView) ((ViewGroup) ((ViewGroup) selector
                    .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
            ActividadPrincipal.toca(((ViewGroup) carrusel.getChildAt(0)).getChildAt(tarjeta));
            assertTrue(selector.isFinishing());

            // The result is delivered between pause and resume, mirroring Android's order when an
            // activity returns from another one.
            c.pause();
            shadowOf(a).receiveResult(pedido.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
            c.resume();
            ActividadPrincipal.esperaAudio();
            elegidos.add(GuitarSoloHDActivity.packElegido);
            assertEquals(GuitarSoloHDActivity.packElegido, a.midi.damePack());
            assertNotEquals(0, fuente.getInt(a.midi));
            assertNotEquals(antes, fuente.getInt(a.midi));
            // Card 4 selects pack 3, as the list checked below shows, and the neck then uses
            // fondo_overdrive.
            if (tarjeta == 4) {
                assertEquals(R.drawable.fondo_overdrive, shadowOf(a.backgroundImage.getDrawable()).getCreatedFromResId());
            }
        }
        // Cards map to packs in order with 4 absent: cards 1–4 give packs 0–3 and cards 5–9 give
        // packs 5–9.
        assertEquals(Arrays.asList(0, 1, 2, 3, 5, 6, 7, 8, 9), elegidos);
    }
}
