/*
 * Drives the guitar neck view with synthetic touch events and checks what reaches the MIDI layer
 * and the neck state. A press sounds a string until it is released, and a vertical drag bends it.
 * With the slide toggle on, the same drag does not bend, and a move along the string slides to the
 * new fret. Every test starts the main activity through ActividadPrincipal and the @After hook
 * closes it; target squares are found in a.squares by string * fretsPerString + fret and touched
 * at their centre.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.un4seen.bass.BASSMIDI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import brirora.guitar.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MastilTest {

    @After
    public void libera() {
        // Paired with ActividadPrincipal.arranca in every test; JUnit runs it even when the test
        // fails.
        ActividadPrincipal.cierra();
    }

    @Test
    public void touchingAFretSoundsItsStringUntilReleased() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        View mastil = a.findViewById(R.id.piano_solo);
        // 2 * fretsPerString + 5 picks string 2, fret 5, which is why string 2 is the one expected
        // to sound.
        Cuadrado c = a.squares[2 * GuitarSoloHDActivity.fretsPerString + 5];
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_DOWN, c.x + c.ancho / 2f, c.y + c.alto / 2f);
        assertTrue(a.midi.cuerdaSuena(2));
        assertTrue(a.estadoMastil.cuerdaSonando(2));
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_UP, c.x + c.ancho / 2f, c.y + c.alto / 2f);
        assertFalse(a.midi.cuerdaSuena(2));
    }

    @Test
    public void draggingAHeldFretAcrossTheNeckBendsItsString() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        View mastil = a.findViewById(R.id.piano_solo);
        Cuadrado c = a.squares[3 * GuitarSoloHDActivity.fretsPerString + 7];
        float x = c.x + c.ancho / 2f, y = c.y + c.alto / 2f;
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_DOWN, x, y);
        // Moves up by 0.6 of a square's height, the drag the test expects to read as a bend.
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_MOVE, x, y - c.alto * 0.6f);
        // 8192 is the centre of the 14-bit MIDI pitch-bend range, so a larger value means the
        // string's pitch was raised.
        assertTrue(BASSMIDI.BASS_MIDI_StreamGetEvent(a.midi.dameCanal(false), 3, BASSMIDI.MIDI_EVENT_PITCH) > 8192);
        assertTrue(a.estadoMastil.bendObjetivo[3] != 0);
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_UP, x, y - c.alto * 0.6f);
    }

    @Test
    public void theSlideToggleTurnsDragsIntoSlidesAndIsKept() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // The toggle is saved under modoSlideGuitarra, as the next assertion checks.
        a.findViewById(R.id.slideButton).performClick();
        assertTrue(ActividadPrincipal.preferencias().getBoolean("modoSlideGuitarra", false));
        View mastil = a.findViewById(R.id.piano_solo);
        int stream = a.midi.dameCanal(false);
        Cuadrado c = a.squares[3 * GuitarSoloHDActivity.fretsPerString + 7];
        Cuadrado d = a.squares[3 * GuitarSoloHDActivity.fretsPerString + 9];
        float y = c.y + c.alto / 2f;
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_DOWN, c.x + c.ancho / 2f, y);
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_MOVE, c.x + c.ancho / 2f, y - c.alto * 0.6f);
        // With slide on, the same vertical drag leaves the pitch wheel at its centre, 8192, so no
        // bend is applied.
        assertEquals(8192, BASSMIDI.BASS_MIDI_StreamGetEvent(stream, 3, BASSMIDI.MIDI_EVENT_PITCH));
        // Along the string the held note slides: portamento from fret 7 (event 21), fret 9 sounds.
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_MOVE, d.x + d.ancho / 2f, y);
        // The expected value is string 3's tuning plus 7, passed through ajustaNota, the same
        // adjustment used for played notes.
        assertEquals(a.midi.ajustaNota(a.midi.cuerdasAfinacion[3] + 7, 3), BASSMIDI.BASS_MIDI_StreamGetEvent(stream, 3, 21));
        assertEquals(9, a.estadoMastil.trasteSonando(3));
        assertTrue(a.midi.cuerdaSuena(3));
    }
}
