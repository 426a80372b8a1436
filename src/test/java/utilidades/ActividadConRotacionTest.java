/*
 * Robolectric tests of the rating prompt in ControlVoto.pideVoto. The test seeds the
 * "Preferencias" store, then checks that the prompt is not due early on, comes when due, is not
 * repeated at once, can be forced, and stops for good once the dialog's negative button is
 * pressed.
 */
package utilidades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActividadConRotacionTest {

    /**
     * Opens the store on each call; commit writes it synchronously, so the seeded values are in
     * place before pideVoto runs.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    @Test
    public void ratingPromptShowsWhenDueOrForcedAndNeverAfterDontShowAgain() {
        ActividadConRotacion a = Robolectric.buildActivity(ActividadConRotacion.class).create().get();
        prefs().edit().putInt("ejecuciones", 1).commit();
        assertFalse("not due on a new install", ControlVoto.pideVoto(false, a, a));

        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so the first run is dated a week back.
        long haceUnaSemana = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
        prefs().edit().putInt("ejecuciones", 9).putLong("fecha_primera_ejecucion", haceUnaSemana).commit();
        assertTrue("due", ControlVoto.pideVoto(false, a, a));
        // The call that just returned true counts as an ask, so a second call straight after
        // returns false.
        assertFalse("just asked", ControlVoto.pideVoto(false, a, a));

        assertTrue("forced", ControlVoto.pideVoto(true, a, a));
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs whatever is queued on the main looper, so the click's effects land before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("after don't show again", ControlVoto.pideVoto(true, a, a));
    }
}
