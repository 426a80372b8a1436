/*
 * Tests the mode chooser's My Chords sets: chord mode is chosen with a base chord, a factory set
 * is duplicated and accepted, then a second opening of the screen deletes the copy. The check
 * follows both the result intent handed back and the state MisAcordes keeps. Before each test the
 * MisAcordes instance is cleared by reflection so that MisAcordes.get builds a new one from this
 * test's application, and both screens of the test then share that one.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import brirora.guitar.solo.hd.R;
import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
public class SeleccionarModoTest {

    @Before
    public void otraApp() throws Exception {
        // MisAcordes keeps its instance for the process; each test has its own application.
        Field instancia = MisAcordes.class.getDeclaredField("instancia");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    private static SeleccionarModo abre() {
        // setup runs the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(SeleccionarModo.class).setup().get();
    }

    private static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    @Test
    public void myChordsSetsAreDuplicatedChosenAndDeleted() {
        SeleccionarModo a = abre();
        a.findViewById(R.id.modoAcordes).performClick();
        // In chord mode the set spinner starts disabled.
        assertFalse(spinner(a, R.id.spinnerJuegoAcordes).isEnabled());
        // Base chord index 3 is what the result must carry back.
        spinner(a, R.id.spinnerAcordeBase).setSelection(3);
        a.findViewById(R.id.casillaMisAcordes).performClick();
        // A factory set can be duplicated but not deleted.
        assertFalse(a.findViewById(R.id.botonBorrarJuego).isEnabled());
        a.findViewById(R.id.botonDuplicarJuego).performClick();
        assertTrue(a.findViewById(R.id.botonBorrarJuego).isEnabled());
        a.findViewById(R.id.botonAceptarModo).performClick();

        Intent datos = Shadows.shadowOf(a).getResultIntent();
        // Accepting hands back 2 as the mode change and the chosen base chord.
        assertEquals(2, datos.getIntExtra(ConstantesYBancos.claveCambioModo, -1));
        assertEquals(3, datos.getIntExtra(ConstantesYBancos.claveNuevoAcordeBase, -1));
        MisAcordes mis = MisAcordes.get(a);
        assertTrue(mis.activos());
        assertTrue(mis.sePuedeEditar());
        // The copy's id is kept to prove later that deleting removes exactly that set.
        String copia = mis.juegoActivo().id;
        assertFalse(mis.juegoActivo().esDeFabrica());

        // Opening again shows the copy chosen; deleting it falls back to a factory set.
        SeleccionarModo b = abre();
        b.findViewById(R.id.botonBorrarJuego).performClick();
        // After deletion the copy's id finds no set, the active set is a factory one again, and
        // delete is disabled, as for any factory set.
        assertNull(mis.juego(copia));
        assertTrue(mis.juegoActivo().esDeFabrica());
        assertFalse(b.findViewById(R.id.botonBorrarJuego).isEnabled());
    }
}
