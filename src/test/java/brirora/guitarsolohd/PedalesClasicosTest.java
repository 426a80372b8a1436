/*
 * Checks that the delay, chorus and flanger setters map both knob extremes, 0 and 1, into the
 * parameter ranges BASS accepts for its DX8 echo, chorus and flanger. The effects hang on a BASS
 * stream opened on device -1, the default output. The stream's callback returns 0 bytes. BASS is
 * freed after the test.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PedalesClasicosTest {

    @After
    public void cierra() {
        BASS.BASS_Free();
    }

    private static void dentro(String que, float v, float min, float max) {
        // The message carries name and value, so a failure shows which parameter left its range.
        assertTrue(que + " = " + v, v >= min && v <= max);
    }

    @Test
    public void knobEndsStayInsideTheDx8Ranges() {
        BASS.BASS_Init(-1, 44100, 0);
        // A stream whose callback writes nothing, needed only as a channel to attach effects to.
        int canal = BASS.BASS_StreamCreate(44100, 2, 0, (h, b, l, u) -> 0, null);
        int delay = PedalesClasicos.enganchaDelay(canal);
        int chorus = PedalesClasicos.enganchaChorus(canal);
        int flanger = PedalesClasicos.enganchaFlanger(canal);
        for (float k : new float[]{0f, 1f}) {
            PedalesClasicos.ponDelay(delay, k, k, k);
            // An error code of 0 is BASS_OK: the setter's last BASS call raised no error.
            assertEquals("accepted by BASS", 0, BASS.BASS_ErrorGetCode());
            BASS.BASS_DX8_ECHO e = new BASS.BASS_DX8_ECHO();
            BASS.BASS_FXGetParameters(delay, e);
            // Limits are those of the DX8 parameter structures: echo delay 1–2000 ms, with
            // feedback and mix from 0 to 100.
            dentro("echo delay", e.fLeftDelay, 1, 2000);
            dentro("echo feedback", e.fFeedback, 0, 100);
            dentro("echo mix", e.fWetDryMix, 0, 100);

            PedalesClasicos.ponChorus(chorus, k, k, k, k);
            assertEquals("accepted by BASS", 0, BASS.BASS_ErrorGetCode());
            BASS.BASS_DX8_CHORUS c = new BASS.BASS_DX8_CHORUS();
            BASS.BASS_FXGetParameters(chorus, c);
            dentro("chorus rate", c.fFrequency, 0, 10);
            dentro("chorus feedback", c.fFeedback, -99, 99);
            dentro("chorus depth", c.fDepth, 0, 100);
            dentro("chorus mix", c.fWetDryMix, 0, 100);

            PedalesClasicos.ponFlanger(flanger, k, k, k, k);
            assertEquals("accepted by BASS", 0, BASS.BASS_ErrorGetCode());
            BASS.BASS_DX8_FLANGER f = new BASS.BASS_DX8_FLANGER();
            BASS.BASS_FXGetParameters(flanger, f);
            dentro("flanger rate", f.fFrequency, 0, 10);
            dentro("flanger feedback", f.fFeedback, -99, 99);
            dentro("flanger depth", f.fDepth, 0, 100);
            dentro("flanger mix", f.fWetDryMix, 0, 100);
        }
    }
}
