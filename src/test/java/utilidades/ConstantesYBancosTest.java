/*
 * Robolectric tests of ConstantesYBancos: snapping knob angles near each end, the logarithmic knob
 * scale with clamping, and that each preset pack's SoundFont asset exists.
 */
package utilidades;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantesYBancosTest {

    @Test
    public void anglesJustPastAnEndStickToIt() {
        // -15 is just below 0, so it snaps to 0; 295 is just past 280, so it snaps to 280.
        assertEquals(0f, ConstantesYBancos.pegaATopes(-15f, 280f), 0f);
        assertEquals(280f, ConstantesYBancos.pegaATopes(295f, 280f), 0f);
        assertEquals(140f, ConstantesYBancos.pegaATopes(140f, 280f), 0f);
        // Further out (the dead zone below the knob) the angle stays out of range.
        assertEquals(-40f, ConstantesYBancos.pegaATopes(-40f, 280f), 0f);
        assertEquals(320f, ConstantesYBancos.pegaATopes(320f, 280f), 0f);
    }

    @Test
    public void knobMapsLogarithmicallyAndIsClamped() {
        assertEquals(40f, ConstantesYBancos.escalaLog(0f, 40, 640), 1e-3f);
        // The midpoint of the log scale is the geometric mean: 40 × (640/40)^0.5 = 40 × 4 = 160.
        assertEquals(160f, ConstantesYBancos.escalaLog(0.5f, 40, 640), 1e-3f);
        // An input past 1 is clamped to the top of the range, 640.
        assertEquals(640f, ConstantesYBancos.escalaLog(1.5f, 40, 640), 1e-3f);
    }

    @Test
    public void everyPackHasItsSoundFontAsset() throws Exception {
        // Packs 0 through 9 inclusive, ten in all.
        for (int pack = 0; pack <= 9; pack++) {
            // open throws if the asset is missing, which fails the test.
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                    .open(ConstantesYBancos.dameNombrePresetPorNumero(pack))) {
                in.read();
            }
        }
    }
}
