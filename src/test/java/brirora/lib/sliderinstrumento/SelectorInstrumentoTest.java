package brirora.lib.sliderinstrumento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectorInstrumentoTest {

    /** Opens the picker as the app does (a locked instrument 5, a free one 1) and returns it. */
    private static SelectorInstrumento abre(boolean vip) {
        Activity llamador = Robolectric.buildActivity(Activity.class).setup().get();
        ParametrosInstrumentos p = new ParametrosInstrumentos();
        p.setClavePack("pack_selector");
        p.setVip(vip);
        p.setClaveDialogoPersonalizada("dialogo_personalizado");
        SelectorInstrumento s = new SelectorInstrumento(llamador, p);
        s.anadeInstrumento(5, "Clean", android.R.drawable.star_on, false, false, brirora.guitar.solo.hd.R.raw.e_clean);
        s.anadeInstrumento(1, "Spanish", android.R.drawable.star_off, false, true, 0);
        s.muestraSliderInstrumentos(358);
        Intent i = shadowOf(llamador).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SelectorInstrumento.class, i).setup().get();
    }

    private static void pulsaTarjeta(SelectorInstrumento s, int n) {
        ViewGroup raiz = (ViewGroup) s.findViewById(android.R.id.content);
        ViewGroup pantalla = (ViewGroup) raiz.getChildAt(0);
        HorizontalScrollView carrusel = (HorizontalScrollView) pantalla.getChildAt(1);
        ((ViewGroup) carrusel.getChildAt(0)).getChildAt(n).performClick();
    }

    private static int packElegido(Activity a) {
        return a.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("pack_elegido", -1);
    }

    @Test
    public void lockedInstrumentStaysLockedForFreeUsersAndAChoiceIsStored() {
        SelectorInstrumento libre = abre(false);
        pulsaTarjeta(libre, 0);
        assertFalse("no rewarded ad, so the locked one is not chosen", libre.isFinishing());
        assertEquals(-1, packElegido(libre));

        pulsaTarjeta(libre, 1);
        assertTrue(libre.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(libre).getResultCode());
        assertFalse(shadowOf(libre).getResultIntent().getBooleanExtra("pulsado_vip", true));
        assertEquals(0, packElegido(libre));

        SelectorInstrumento premium = abre(true);
        pulsaTarjeta(premium, 0);
        assertEquals(4, packElegido(premium));
    }

    @Test
    public void theVipBadgeOfALockedInstrumentAsksForTheVipOffer() {
        SelectorInstrumento libre = abre(false);
        ViewGroup raiz = (ViewGroup) libre.findViewById(android.R.id.content);
        HorizontalScrollView carrusel = (HorizontalScrollView) ((ViewGroup) raiz.getChildAt(0)).getChildAt(1);
        ViewGroup tarjeta = (ViewGroup) ((ViewGroup) carrusel.getChildAt(0)).getChildAt(0);
        tarjeta.getChildAt(tarjeta.getChildCount() - 1).performClick();
        assertTrue(shadowOf(libre).getResultIntent().getBooleanExtra("pulsado_vip", false));
        assertEquals(-1, packElegido(libre));
    }
}
