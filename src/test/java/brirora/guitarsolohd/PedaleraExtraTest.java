package brirora.guitarsolohd;

import static brirora.guitarsolohd.PruebaEfectos.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.un4seen.bass.BASS_FX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brirora.guitar.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class PedaleraExtraTest {

    private SharedPreferences prefs;

    @Before
    public void empieza() throws Exception {
        prefs = preferencias();
    }

    @After
    public void cierra() {
        ActividadPrincipal.cierra();
    }

    // The EQ of the extra pedalboard and the amp head switch and turn their BASS_FX effects
    // on the live channel, and save what changed.
    @Test
    public void extraPedalAndAmpHeadDriveTheirEffectsOnTheChannel() throws Exception {
        // Set by the test alone: premium opens the EQ, shown with every pedal.
        prefs.edit().putBoolean("premium", true).putString("pedales_visibles", "0,1,2,3,4,5,6,7,8,").commit();
        EfectosTiempoReal a = EfectosTiempoRealTest.abre();
        ViewGroup eq = (ViewGroup) ((ViewGroup) ((ViewGroup) a.pedalViews[SelectorPedales.EQ]).getChildAt(1)).getChildAt(0);
        eq.getChildAt(1).performClick();
        gira(eq.getChildAt(2), 0.1f, 0.5f);
        esperaAudio();
        assertTrue(prefs.getBoolean("eqActivo", false));
        assertEquals(DERECHA, prefs.getFloat("valorLowEq", 0), 0.01f);
        BASS_FX.BASS_BFX_PEAKEQ graves = fx(a.playHandle, BASS_FX.BASS_BFX_PEAKEQ.class);
        assertEquals((DERECHA - 0.5f) * 30f, graves.fGain, 0.3f);

        ViewGroup cabezal = (ViewGroup) ((ViewGroup) a.findViewById(R.id.bandaCabezal)).getChildAt(0);
        cabezal.getChildAt(cabezal.getChildCount() - 1).performClick();
        esperaAudio();
        assertTrue(prefs.getBoolean("ampActivo", false));
        // The master (0.4 at first: -4 dB) is the last stage of the amp.
        assertEquals(Math.pow(10, -0.2), fx(a.playHandle, BASS_FX.BASS_BFX_VOLUME.class).fVolume, 0.01);
        gira(knobAmpli(a, 4), 0.1f, 0.5f);
        esperaAudio();
        assertEquals(Math.pow(10, (DERECHA - 0.5f) * 2), fx(a.playHandle, BASS_FX.BASS_BFX_VOLUME.class).fVolume, 0.05);

        eq.getChildAt(1).performClick();
        esperaAudio();
        assertFalse(prefs.getBoolean("eqActivo", true));
        assertNull(fx(a.playHandle, BASS_FX.BASS_BFX_PEAKEQ.class));
    }
}
