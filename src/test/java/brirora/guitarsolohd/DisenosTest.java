package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brirora.guitar.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class DisenosTest {

    // The effects layout, as EfectosTiempoReal and SelectorEfectos look it up: each id is there
    // with the type the code casts it to, and the pedal row sits inside the scroller.
    @Test
    public void pantallaEfectosTieneLasVistasQueBuscaElCodigo() {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        act.setContentView(R.layout.selector_efectos);

        LinearLayout pedales = (LinearLayout) act.findViewById(R.id.contenedorPedales);
        HorizontalScrollView scroller = (HorizontalScrollView) act.findViewById(R.id.scroller);
        assertTrue(pedales.getParent() == scroller);
        assertTrue(act.findViewById(R.id.bandaCabezal) instanceof FrameLayout);
        assertTrue(act.findViewById(R.id.botonPresets) instanceof TextView);
        assertTrue(act.findViewById(brirora.lib.social.R.id.backButton) instanceof Button);
        assertTrue(act.findViewById(R.id.help) instanceof Button);
        assertTrue(act.findViewById(R.id.testButton) instanceof ToggleButton);
        assertTrue(act.findViewById(brirora.lib.social.R.id.titleListado) instanceof TextView);
        LinearLayout splash = (LinearLayout) act.findViewById(R.id.splash_en_main);
        assertEquals(View.VISIBLE, splash.getVisibility());
    }
}
