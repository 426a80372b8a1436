package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.un4seen.bass.BASS;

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
        BASS.BASS_Free();
    }

    @Test
    public void theEngineStartsOnResumeAndIsFreedOnPause() {
        ActivityController<GuitarSoloHDActivity> c = ActividadPrincipal.arranca();
        GuitarSoloHDActivity a = c.get();
        assertTrue(a.midi.isBassStarted());
        assertEquals(BASS.BASS_ACTIVE_PLAYING, a.midi.estaIniciadoStreamToques());

        c.pause();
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
        ActividadPrincipal.preferencias().edit()
                .putBoolean("chorusActivo", true).putFloat("valorMixChorus", 0.25f)
                .putBoolean("delayActivo", false).commit();
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        BASS.BASS_DX8_CHORUS chorus = new BASS.BASS_DX8_CHORUS();
        assertTrue(BASS.BASS_FXGetParameters(a.midi.idChorus, chorus));
        assertEquals(0.25f * ConstantesYBancos.MIX_CHORUS_MAXIMO, chorus.fWetDryMix, 1e-4f);
        assertEquals(0, a.midi.idEcho);
    }

    @Test
    public void thePickerChangesPackSoundAndNeck() {
        ActivityController<GuitarSoloHDActivity> c = ActividadPrincipal.arranca();
        GuitarSoloHDActivity a = c.get();
        int fondo = shadowOf(a.backgroundImage.getDrawable()).getCreatedFromResId();
        a.findViewById(R.id.cambiarGuitarra).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        SelectorInstrumento selector = Robolectric.buildActivity(SelectorInstrumento.class, pedido.intent).setup().get();
        // The first card is the free clean electric guitar (id 5, pack 4).
        HorizontalScrollView carrusel = (HorizontalScrollView) ((ViewGroup) ((ViewGroup) selector
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        ((ViewGroup) carrusel.getChildAt(0)).getChildAt(0).performClick();

        c.pause();
        shadowOf(a).receiveResult(pedido.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        c.resume();
        ActividadPrincipal.esperaAudio();
        assertEquals(4, GuitarSoloHDActivity.packElegido);
        assertEquals(4, a.midi.damePack());
        assertEquals(R.drawable.fondo_spanish_b, fondo);
        assertEquals(R.drawable.fondo_electrica_b, shadowOf(a.backgroundImage.getDrawable()).getCreatedFromResId());
    }
}
