package brirora.guitarsolohd;

import static brirora.guitarsolohd.PruebaEfectos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import brirora.guitar.solo.hd.R;
import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
public class EfectosTiempoRealTest {

    private SharedPreferences prefs;

    @Before
    public void empieza() throws Exception {
        prefs = preferencias();
    }

    @After
    public void cierra() {
        ActividadPrincipal.cierra();
    }

    /** The screen as the main activity opens it, with the microphone allowed. */
    static EfectosTiempoReal abre() throws InterruptedException {
        EfectosTiempoReal a = enVivo(true).get();
        esperaAudio();
        assertTrue(a.readyToPlay);
        return a;
    }

    // The input plays through the saved pedals; a switch and a knob, touched once the
    // loading cover has faded, change the effect on the playing channel and are saved; the
    // overdrive is on the new channel after the screen pauses and resumes.
    @Test
    public void inputPlaysThroughThePedalsAndEachChangeReachesTheChannelAndIsSaved() throws Exception {
        ActivityController<EfectosTiempoReal> c = enVivo(true);
        esperaAudio();
        EfectosTiempoReal a = c.get();
        assertNotEquals(0, a.recordHandle);
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(a.playHandle));
        // Delay and reverb are on at first, with their default knobs.
        BASS.BASS_DX8_ECHO eco = new BASS.BASS_DX8_ECHO();
        assertTrue(BASS.BASS_FXGetParameters(a.delayId, eco));
        assertEquals(0.35f * ConstantesYBancos.MIX_DELAY_MAXIMO, eco.fWetDryMix, 0.01f);
        assertNotEquals(0, a.reverbId);

        ActividadPrincipal.toca(a.chorusToggle);
        gira(a.delayMixKnob, 0.1f, 0.5f);
        esperaAudio();
        assertTrue(prefs.getBoolean("chorusActivo", false));
        assertNotNull(fx(a.playHandle, BASS.BASS_DX8_CHORUS.class));
        assertEquals(DERECHA, prefs.getFloat("valorMixDelay", 0), 0.01f);
        assertTrue(BASS.BASS_FXGetParameters(a.delayId, eco));
        assertEquals(DERECHA * ConstantesYBancos.MIX_DELAY_MAXIMO, eco.fWetDryMix, 0.5f);

        ActividadPrincipal.toca(a.delayToggle);
        esperaAudio();
        assertFalse(prefs.getBoolean("delayActivo", true));
        assertFalse(BASS.BASS_FXGetParameters(a.delayId, eco));

        ActividadPrincipal.toca(a.overdriveToggle);
        esperaAudio();
        assertTrue(prefs.getBoolean("overdriveActivo", false));
        assertTrue(overdriveEn(a.overdrive, a.playHandle));
        c.pause();
        esperaAudio();
        c.resume();
        esperaAudio();
        assertTrue(overdriveEn(a.overdrive, a.playHandle));
    }

    // Refusing the microphone closes the screen with its message.
    @Test
    public void refusingTheMicrophoneClosesTheScreenWithItsMessage() {
        EfectosTiempoReal a = enVivo(false).get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(a.recordPermissionCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.debes_dar_permiso), ShadowToast.getTextOfLatestToast());
    }
}
