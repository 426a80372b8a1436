/*
 * Drives the Settings activity under Robolectric by clicking its views by id, then checks the
 * result it finishes with and what it stored in the "Preferencias" shared preferences. Each test
 * opens a fresh activity with abre, presses buttons with pulsa and ends it with done, an action
 * button or back. The result extras are read only after that last step.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import brirora.guitar.solo.hd.R;
import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The starting transpose and metronome state go in as intent extras. setup() takes the
     * activity through create, start and resume, so its views exist before any click.
     */
    private static Settings abre(int transpose, boolean metronomoSonando) {
        Intent intent = new Intent().putExtra("transpose", transpose).putExtra("metronomo_sonando", metronomoSonando);
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    private static void pulsa(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void doneWritesPreferencesAndReturnsTheirFlags() {
        Settings a = abre(2, false);
        pulsa(a, R.id.ajustesVelocidadMas);
        pulsa(a, R.id.ajustesGrabacion);
        pulsa(a, R.id.ajustesAtajoJack);
        pulsa(a, R.id.ajustesListo);

        ShadowActivity sombra = Shadows.shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sombra.getResultCode());
        Intent datos = sombra.getResultIntent();
        // Transpose was not touched, so the result echoes the starting 2. Only settings that
        // changed add a flag, so the three extras asserted below are absent.
        assertEquals(2, datos.getIntExtra("transpose", 0));
        assertTrue(datos.getBooleanExtra("cambiada_velocidad", false));
        assertTrue(datos.getBooleanExtra("cambiado_grabacion", false));
        assertFalse(datos.hasExtra("cambiada_afinacion"));
        assertFalse(datos.hasExtra("cambiado_zurdo"));
        assertFalse(datos.hasExtra("orientacion_cambiada"));

        SharedPreferences p = a.getSharedPreferences("Preferencias", 0);
        assertEquals(1.25f, p.getFloat("velocidadReproduccion", 0f), 0f);
        assertTrue(p.getBoolean(ConstantesYBancos.CADENA_GRABACION_EXTERNA_PANTALLA, false));
        assertTrue(p.getBoolean("atajo_jack", false));
    }

    @Test
    public void transposeAndSpeedStopAtTheirLimits() {
        // Starting at the top transpose, one more press must leave it there. Ten speed-down
        // presses must stop at 0.25.
        Settings a = abre(2 + Settings.SEMITONOS_MAXIMOS, false);
        pulsa(a, R.id.ajustesTransponerMas);
        for (int i = 0; i < 10; i++) pulsa(a, R.id.ajustesVelocidadMenos);
        pulsa(a, R.id.ajustesListo);
        Intent datos = Shadows.shadowOf(a).getResultIntent();
        assertEquals(2 + Settings.SEMITONOS_MAXIMOS, datos.getIntExtra("transpose", 0));
        assertEquals(0.25f, a.getSharedPreferences("Preferencias", 0).getFloat("velocidadReproduccion", 0f), 0f);
    }

    @Test
    public void anActionClosesAtOnceKeepingTheEarlierFlags() {
        Settings a = abre(2, true);
        // With the metronome sounding, its button stops it.
        assertEquals(a.getString(R.string.ajustes_parar_metronomo),
                ((android.widget.Button) a.findViewById(R.id.ajustesMetronomo)).getText().toString());
        pulsa(a, R.id.ajustesVelocidadMas);
        // The effects button finishes at once without done, yet the speed flag set before it still
        // reaches the result. The VIP button was never pressed, so pulsado_vip stays absent.
        pulsa(a, R.id.ajustesEfectos);

        assertTrue(a.isFinishing());
        Intent datos = Shadows.shadowOf(a).getResultIntent();
        assertTrue(datos.getBooleanExtra("abrir_efectos", false));
        assertTrue(datos.getBooleanExtra("cambiada_velocidad", false));
        assertFalse(datos.hasExtra("pulsado_vip"));
    }

    @Test
    public void backReturnsTheResultToo() {
        Settings a = abre(2, false);
        pulsa(a, R.id.ajustesTransponerMenos);
        // Back must deliver RESULT_OK like done: one transpose-down press from 2 leaves 1.
        a.onBackPressed();
        Intent datos = Shadows.shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        assertEquals(1, datos.getIntExtra("transpose", 0));
    }
}
