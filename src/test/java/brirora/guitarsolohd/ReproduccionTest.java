package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import brirora.guitar.solo.hd.R;

// Playback jobs, from the main activity's play button through the song list.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ReproduccionTest {

    @After
    public void libera() {
        BASS.BASS_Free();
    }

    @Test
    public void aFreeDemoPlaysWithItsTimeAndTabMoving() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_DEMOS);
        FragmentoDemos d = ListadoDesdePrincipal.demos(l);
        d.playIcons[0].performClick();
        ListadoDesdePrincipal.devuelve(a, l);

        int stream = a.midi.streamReproduccion;
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(stream));
        assertTrue(a.reproduciendo);
        assertEquals("Beginner Blues in A", a.chordsLabel.getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(a.midi.dameTickActual() > 0);
    }
}
