package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import com.un4seen.bass.BASS;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import brirora.guitar.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ControlesTest {

    @After
    public void libera() {
        BASS.BASS_Free();
    }

    @Test
    public void tappingTheNavigatorScrollsTheNeck() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        View navegador = a.findViewById(R.id.navegadorMastil);
        ActividadPrincipal.toca(navegador, MotionEvent.ACTION_DOWN, navegador.getWidth() - 1, navegador.getHeight() / 2f);
        ActividadPrincipal.toca(navegador, MotionEvent.ACTION_UP, navegador.getWidth() - 1, navegador.getHeight() / 2f);
        int fin = a.scrollMastil.getScrollX();
        assertEquals(a.fretboardContainer.getWidth() - a.scrollMastil.getWidth(), fin);
        ActividadPrincipal.toca(navegador, MotionEvent.ACTION_DOWN, 0, navegador.getHeight() / 2f);
        assertEquals(0, a.scrollMastil.getScrollX());
    }

    @Test
    public void theMetronomeToggleOpensItsDialogAndStopsIt() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        a.botonMetronomo.performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        dialogo.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(a.metronome.isPlayingMetronome());
        assertTrue(a.botonMetronomo.isChecked());
        a.botonMetronomo.performClick();
        assertFalse(a.metronome.isPlayingMetronome());
        assertFalse(a.botonMetronomo.isChecked());
    }

    @Test
    public void theJackShortcutSwitchedOnInSettingsOpensLiveEffectsAfterTheVolumeWarning() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        View jack = a.findViewById(R.id.botonJack);
        assertEquals(View.GONE, jack.getVisibility());
        ActividadPrincipal.ajustes(a, R.id.ajustesAtajoJack, R.id.ajustesListo);
        assertEquals(View.VISIBLE, jack.getVisibility());
        jack.performClick();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EfectosTiempoReal.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
