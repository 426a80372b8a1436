package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaturadorDspTest {

    @After
    public void cierraBass() {
        BASS.BASS_Free();
    }

    /** Reads 100 frames of a mono decode stream fed with a quiet sample then a loud one. */
    private static short[] lee(int canal) {
        ByteBuffer salida = ByteBuffer.allocateDirect(200).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(200, BASS.BASS_ChannelGetData(canal, salida, 200));
        return new short[]{salida.getShort(0), salida.getShort(198)};
    }

    @Test
    public void theDriveSquashesLoudSamplesAndLeavesQuietOnesUntilRemoved() {
        BASS.BASS_Init(-1, 44100, 0);
        int canal = BASS.BASS_StreamCreate(44100, 1, BASS.BASS_STREAM_DECODE, (h, buffer, length, user) -> {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < length / 2; i++) buffer.putShort(i * 2, (short) (i < length / 4 ? 328 : 16384));
            return length;
        }, null);
        SaturadorDsp saturador = new SaturadorDsp(2f);
        // 0.5 x 40 = 20 dB of drive with tone 0: small signals keep unity gain, the peak is 0.2.
        saturador.ajusta(0.5f, 40f, 0f);
        saturador.engancha(canal, 178);
        assertTrue(saturador.puesto());

        short[] saturado = lee(canal);
        assertEquals(328, saturado[0], 2);
        assertEquals(0.2f * 32767, saturado[1], 40);

        saturador.quita();
        short[] limpio = lee(canal);
        assertEquals(16384, limpio[1]);
    }
}
