/*
 * Checks how EstadoMastil tracks the fret each string sounds, from the player's touches and from
 * playback, and how it limits bends.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EstadoMastilTest {

    @Test
    public void aStringSoundsWhileEitherSourceHoldsAFret() {
        EstadoMastil estado = new EstadoMastil();
        // A fret index packs string and fret: string 2 times NUMERO_TRASTES plus fret 5, so traste
        // + 2 is string 2, fret 7.
        int traste = 2 * EstadoMastil.NUMERO_TRASTES + 5;
        estado.enciendeTraste(traste);
        estado.enciendeTrasteReproduccion(traste + 2);
        assertEquals(5, estado.trasteSonando(2));
        estado.apagaTraste(traste);
        assertEquals(7, estado.trasteSonando(2));
        estado.apagaTrasteReproduccion(traste + 2);
        assertFalse(estado.cuerdaSonando(2));
        assertTrue("a release keeps activity for a moment", estado.hayActividad());
    }

    @Test
    public void bendIsClampedToTheLimit() {
        EstadoMastil estado = new EstadoMastil();
        estado.ponLimiteBend(30f);
        estado.ponBend(1, -45f, 3f);
        // String 9 lies outside the neck's strings; the call must not throw.
        estado.ponBend(9, 10f, 0f);
        assertEquals(-30f, estado.bendObjetivo[1], 0f);
        estado.ponBend(1, Float.NaN, 0f);
        assertEquals(0f, estado.bendObjetivo[1], 0f);
    }
}
