/*
 * Tests the way into the live effects screen and its pedal chooser. One test goes through
 * settings' effects entry on the main activity, ticks "don't show again" on the volume warning and
 * checks that a second entry starts the screen straight away. The other opens the live screen,
 * hides the chorus from the add-pedal list and tries the locked compressor first without and then
 * with the premium flag. Each test starts from preferences that PruebaEfectos.preferencias rebinds
 * to this test's application, and ends with ActividadPrincipal.cierra.
 */
package brirora.guitarsolohd;

import static brirora.guitarsolohd.PruebaEfectos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brirora.guitar.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class SelectorPedalesTest {

    private SharedPreferences prefs;

    @Before
    public void empieza() throws Exception {
        prefs = preferencias();
    }

    @After
    public void cierra() {
        ActividadPrincipal.cierra();
    }

    // The volume warning comes before the effects screen until "don't show again" is ticked.
    @Test
    public void volumeWarningComesFirstUntilToldNotToShowAgain() {
        GuitarSoloHDActivity a = principal().get();
        ActividadPrincipal.ajustes(a, R.id.ajustesEfectos);
        // No screen has started yet: the warning dialog stands in the way.
        assertNull(shadowOf(a).peekNextStartedActivity());
        AlertDialog aviso = dialogo();
        // The checkbox is found by the start of its text anywhere in the dialog's window.
        CheckBox callar = (CheckBox) conTexto(aviso.getWindow().getDecorView(), a.getString(R.string.no_volver_a_mostrar));
        callar.setChecked(true);
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EfectosTiempoReal.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ActividadPrincipal.ajustes(a, R.id.ajustesEfectos);
        assertEquals(EfectosTiempoReal.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog is still the first warning, so the second entry showed none.
        assertSame(aviso, ShadowDialog.getLatestDialog());
    }

    // The chooser hides a pedal (and switches it off); a locked pedal stays locked without
    // premium, its unlock saying no video is available; with premium it shows.
    @Test
    public void chooserHidesPedalsAndLockedOnesOpenOnlyWithPremium() throws Exception {
        EfectosTiempoReal a = EfectosTiempoRealTest.abre();
        View chorus = a.pedalViews[SelectorPedales.CHORUS], comp = a.pedalViews[SelectorPedales.COMP];
        assertEquals(View.VISIBLE, chorus.getVisibility());
        // The compressor starts hidden while the chorus is shown.
        assertEquals(View.GONE, comp.getVisibility());

        a.addPedalButton.performClick();
        pulsa("Chorus");
        assertEquals(View.GONE, chorus.getVisibility());

        pulsa("Compressor");
        // Without premium, picking the compressor tries an ad, says none is available, and leaves
        // the pedal hidden and not unlocked in preferences.
        assertEquals(a.getString(R.string.anuncio_no_disponible), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, comp.getVisibility());
        assertFalse(SelectorPedales.abierto(prefs, SelectorPedales.COMP));

        // Set by the test alone: the billing stand-in never answers paid.
        prefs.edit().putBoolean("premium", true).commit();
        // The chooser is closed and opened again so that picking the compressor reads the premium
        // flag just saved.
        dialogo().dismiss();
        a.addPedalButton.performClick();
        pulsa("Compressor");
        assertEquals(View.VISIBLE, comp.getVisibility());
    }
}
