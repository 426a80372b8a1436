package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.un4seen.bass.BASS;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import brirora.guitar.solo.hd.R;
import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ModosTest {

    @After
    public void libera() {
        BASS.BASS_Free();
    }

    @Test
    public void chordModeShowsTenChordsAndTheStrumButtonsPlayTheChosenOne() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        a.findViewById(R.id.selectorModos).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SeleccionarModo.class.getName(), pedido.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent()
                .putExtra(ConstantesYBancos.claveCambioModo, 2)
                .putExtra(ConstantesYBancos.claveNuevoAcordeBase, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a.chordPanel.getVisibility());
        assertEquals(10, a.botonesAcorde.length);
        // Laid out on half the screen, labelled, the strum column beside it.
        assertEquals(a.fretboardWidth / 2, a.chordPanel.getWidth());
        assertTrue(a.botonesAcorde[3].getTextSize() > 0);
        assertTrue(a.botonesRasgueo.columna.getWidth() > 1);

        a.botonesAcorde[3].performClick();
        assertTrue(a.botonesAcorde[3].isChecked());
        assertFalse(a.botonesAcorde[0].isChecked());
        int[] digitacion = a.obtieneTrastesAcorde(3);
        // "↑" strums from the low string (drawn lowest) up: every fingered string of the chord sounds.
        a.botonesRasgueo.columna.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (int cuerda = 0; cuerda < 6; cuerda++) {
            assertEquals(digitacion[cuerda] >= 0, a.midi.cuerdaSuena(cuerda));
        }
        // Stop mutes them.
        a.botonesRasgueo.columna.getChildAt(2).performClick();
        for (int cuerda = 0; cuerda < 6; cuerda++) assertFalse(a.midi.cuerdaSuena(cuerda));
    }
}
