/*
 * Exercises effects presets on the real-time effects screen. The seven factory presets load in
 * turn. A user preset is saved, left for another preset after the save-or-discard question, and
 * deleted. A preset that needs a locked pedal is refused with an offer to unlock. The screen,
 * preferences, dialogs and view searches come from PruebaEfectos and EfectosTiempoRealTest.abre.
 * Each preset is picked by opening the label's list and pressing its name.
 */
package brirora.guitarsolohd;

import static brirora.guitarsolohd.PruebaEfectos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brirora.guitar.solo.hd.R;
import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
public class PresetsEfectosTest {

    private SharedPreferences prefs;

    @Before
    public void empieza() throws Exception {
        prefs = preferencias();
    }

    @After
    public void cierra() {
        ActividadPrincipal.cierra();
    }

    /**
     * Presses a button of the latest dialog, then drains the main looper so the work the click
     * posted has run.
     */
    private static void boton(int cual) {
        dialogo().getButton(cual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each of the seven factory presets loads (with premium, so none is locked) and the
    // screen rebuilds its chain from it.
    @Test
    public void theSevenFactoryPresetsLoad() throws Exception {
        // Premium is set before the screen opens, so no factory preset is locked.
        prefs.edit().putBoolean("premium", true).commit();
        EfectosTiempoReal a = EfectosTiempoRealTest.abre();
        for (String nombre : PresetsEfectos.NOMBRES_FABRICA) {
            a.presetsLabel.performClick();
            pulsa(nombre);
            esperaAudio();
            // The label takes the preset's name, and each factory preset turns the amp on.
            assertEquals(nombre, a.presetsLabel.getText().toString());
            assertTrue(nombre, prefs.getBoolean("ampActivo", false));
        }
        // The last one, Ambient: chorus, delay (time .870) and reverb on the channel.
        assertTrue(prefs.getBoolean("chorusActivo", false));
        BASS.BASS_DX8_ECHO eco = new BASS.BASS_DX8_ECHO();
        assertTrue(BASS.BASS_FXGetParameters(a.delayId, eco));
        // The saved time .870 is a 0–1 knob value mapped logarithmically between the delay minimum
        // and maximum; the result may differ by half a unit.
        assertEquals(ConstantesYBancos.escalaLog(.870f, ConstantesYBancos.TIME_DELAY_MINIMO,
                ConstantesYBancos.TIME_DELAY_MAXIMO), eco.fLeftDelay, 0.5f);
        assertFalse(prefs.getBoolean("overdriveActivo", true));
    }

    // A user preset is saved under a filtered name, loading another after a change asks to
    // save or discard, and a long press deletes it.
    @Test
    public void userPresetSavesLoadsAfterTheQuestionAndDeletesByLongPress() throws Exception {
        EfectosTiempoReal a = EfectosTiempoRealTest.abre();
        a.presetsLabel.performClick();
        pulsa(a.getString(R.string.guardar_preset));
        // Searches the dialog's whole view tree for its first text field.
        EditText nombre = buscaCampo(dialogo().getWindow().getDecorView());
        nombre.setText("My=Tone");
        // The field refuses text containing "=", so it is left empty.
        assertEquals("", nombre.getText().toString());
        nombre.setText("My Tone");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PresetsEfectos.nombresUsuario(prefs).toString(), "[My Tone]");
        assertEquals("My Tone", a.presetsLabel.getText().toString());

        // Turning an amp knob marks the loaded preset as edited, shown as a suffix on the label.
        gira(knobAmpli(a, 0), 0.1f, 0.5f);
        assertTrue(a.presetsLabel.getText().toString().endsWith("(" + a.getString(R.string.preset_editado) + ")"));
        a.presetsLabel.performClick();
        pulsa("Surf");
        assertEquals(a.getString(R.string.pregunta_guardar_preset),
                ((android.widget.TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        // Negative discards the edit: Surf loads and the saved user preset is not rewritten.
        boton(AlertDialog.BUTTON_NEGATIVE);
        esperaAudio();
        assertEquals("Surf", a.presetsLabel.getText().toString());
        // 0.3 is Surf's delay mix, showing Surf's values were written to the preferences.
        assertEquals(0.3f, prefs.getFloat("valorMixDelay", 0), 0.001f);
        assertEquals("[My Tone]", PresetsEfectos.nombresUsuario(prefs).toString());

        a.presetsLabel.performClick();
        // The row is the parent of the TextView that shows the preset's name.
        View fila = (View) conTexto(dialogo().getWindow().getDecorView(), "My Tone").getParent();
        // The long press asks for confirmation; the positive button then deletes the preset.
        fila.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        boton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PresetsEfectos.nombresUsuario(prefs).isEmpty());
    }

    // A preset that needs a locked pedal is not applied; it offers the unlock, which opens
    // the pedal chooser.
    @Test
    public void presetNeedingALockedPedalOffersTheUnlock() throws Exception {
        EfectosTiempoReal a = EfectosTiempoRealTest.abre();
        a.presetsLabel.performClick();
        pulsa("Clean");
        assertEquals(a.getString(R.string.preset_desbloquea_antes, "Compressor"),
                ((android.widget.TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer opens the pedal chooser, found here by its Compressor entry.
        boton(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(conTexto(dialogo().getWindow().getDecorView(), "Compressor"));
        // Nothing was applied: no preset name is current and the compressor is still off.
        assertEquals("", PresetsEfectos.nombreActual(prefs));
        assertFalse(prefs.getBoolean("compActivo", false));
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null if there is none.
     */
    private static EditText buscaCampo(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = buscaCampo(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
