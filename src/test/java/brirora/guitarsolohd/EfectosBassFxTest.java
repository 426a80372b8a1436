/*
 * Runs the effect chain and the classic pedals on BASS channels, with each test between a fresh
 * BASS_Init on the default device at 44100 Hz and BASS_Free. The amp test reads a decode stream
 * that is fed a constant signal, so any change in the samples comes from the effects attached to
 * it. The pedal test reads back the parameters that BASS holds for each effect it attached.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASS_FX;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utilidades.ConstantesYBancos;

@RunWith(RobolectricTestRunner.class)
public class EfectosBassFxTest {

    @Before
    public void abreBass() {
        assertTrue(BASS.BASS_Init(-1, 44100, 0));
    }

    @After
    public void cierraBass() {
        BASS.BASS_Free();
    }

    /** The last sample of 100 frames read from a mono decode stream of constant 0.5. */
    private static short muestraFinal(int canal) {
        // 100 mono 16-bit frames are 200 bytes. The last sample starts at byte 198 and is read
        // little-endian, the order in which the stream writes its samples.
        ByteBuffer salida = ByteBuffer.allocateDirect(200).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(200, BASS.BASS_ChannelGetData(canal, salida, 200));
        return salida.getShort(198);
    }

    @Test
    public void theAmpSaturatesTheChannelUntilSwitchedOff() {
        int canal = BASS.BASS_StreamCreate(44100, 1, BASS.BASS_STREAM_DECODE, (h, buffer, length, user) -> {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // 16384 is half of full scale, so the input is a constant 0.5.
            for (int i = 0; i < length / 2; i++) buffer.putShort(i * 2, (short) 16384);
            return length;
        }, null);
        EfectosBassFx efectos = new EfectosBassFx();
        efectos.ponCanal(canal);
        // The amp's default gain (0.35) is above 0.05, so its saturator joins the chain.
        efectos.activa(EfectosBassFx.AMP);
        // The saturator must pull the constant below 0.45 of full scale, about 14745, while the
        // dry input is 16384.
        assertTrue(muestraFinal(canal) < 0.45f * 32767);

        efectos.desactiva(EfectosBassFx.AMP);
        // With the amp switched off nothing acts on the signal, and the exact input sample comes
        // back.
        assertEquals(16384, muestraFinal(canal));
    }

    @Test
    public void reverbAtFullSettingsIsAcceptedAndQuitaDetachesAPedal() {
        // A MIDI stream with 16 channels gives the pedals a live channel to attach to.
        int canal = BASSMIDI.BASS_MIDI_StreamCreate(16, 0, 0);
        int reverb = PedalesClasicos.enganchaReverb(canal);
        int delay = PedalesClasicos.enganchaDelay(canal);
        assertNotEquals(0, reverb);

        PedalesClasicos.ponReverb(reverb, 1f, 1f, 1f, 1f);
        BASS_FX.BASS_BFX_FREEVERB sala = new BASS_FX.BASS_BFX_FREEVERB();
        assertTrue(BASS.BASS_FXGetParameters(reverb, sala));
        // Both levels at 1 are 0 dB each: a wet mix of 1.
        assertEquals(1f, sala.fWetMix, 1e-4f);
        assertEquals(ConstantesYBancos.REVERB_SALA_MAXIMA, sala.fRoomSize, 1e-4f);

        PedalesClasicos.quita(canal, delay);
        // After the delay is removed, its handle no longer answers a parameter read, while the
        // reverb on the same channel still does.
        assertFalse(BASS.BASS_FXGetParameters(delay, new BASS.BASS_DX8_ECHO()));
        assertTrue(BASS.BASS_FXGetParameters(reverb, sala));
    }
}
