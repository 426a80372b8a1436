/*
 * Checks, under Robolectric, that the listing activity opens on the tab index stored under
 * tabSeleccionada in the "Preferencias" store. It also checks that clicking a session row finishes
 * the activity with RESULT_OK, code 2311 and the row's file name. The preferences and an empty
 * file in the app's files directory are prepared before the activity is built. The session
 * fragment is then picked out of the fragment manager's fragments.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import brirora.guitar.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class ListadoPlayParaFragmentosTest {

    @Test
    public void opensOnTheLastTabAndASessionRowReturnsItsFile() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Tab 1 is stored before the activity is built, so the pager's starting item can be
        // checked against 1.
        app.getSharedPreferences("Preferencias", 0).edit().putInt("tabSeleccionada", 1).commit();
        // An empty misesion.mid is created so the session list has an entry; only its name is
        // checked later.
        new FileOutputStream(new File(app.getFilesDir(), "misesion.mid")).close();

        ListadoPlayParaFragmentos a = Robolectric.buildActivity(ListadoPlayParaFragmentos.class,
                new Intent().putExtra("dialogo_personalizado", "dialogo_personalizado")).setup().get();
        // Runs the work posted on the main looper during setup before the pager and fragments are
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.paginasListado)).getCurrentItem());

        FragmentoSesiones sesiones = null;
        // Keeps the last FragmentoSesiones not in tablature mode; if none is found, sesiones stays
        // null and the next line throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentoSesiones && !((FragmentoSesiones) f).isTablaturaMode()) sesiones = (FragmentoSesiones) f;
        LinearLayout lista = sesiones.getView().findViewById(R.id.listado);
        // The test relies on child 1 of the list being the row for misesion.mid.
        View fila = lista.getChildAt(1);
        fila.performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        Intent datos = Shadows.shadowOf(a).getResultIntent();
        assertEquals(2311, datos.getIntExtra("codigo", 0));
        assertEquals("misesion.mid", datos.getStringExtra("nombre_archivo"));
    }
}
