/*
 * Feeds each container FicherosGP builds to LectorGuitarPro.lee and checks the song with
 * compruebaConversion. That method converts the one guitar track with ConversorGP and parses the
 * MIDI back to see which track each note lands on. One test instead expects broken containers to
 * raise IOException.
 */
package brirora.guitarsolohd.guitarpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Import of a Guitar Pro file into a tab: read, convert to MIDI, read the MIDI back. */
public class LectorGuitarProTest {

    @Test
    public void gp5SeConvierteEnPistasDeCuerdas() throws Exception {
        compruebaConversion(LectorGuitarPro.lee(FicherosGP.binario(5)));
    }

    @Test
    public void gpComprimidoEnZipSeConvierteEnPistasDeCuerdas() throws Exception {
        compruebaConversion(LectorGuitarPro.lee(FicherosGP.zip(FicherosGP.gpif())));
    }

    @Test
    public void gp3Gp4YGpxSeConviertenEnPistasDeCuerdas() throws Exception {
        // The same BCFS bytes are read both raw and packed as BCFZ.
        byte[] bcfs = FicherosGP.bcfs(FicherosGP.gpif());
        for (byte[] fichero : Arrays.asList(FicherosGP.binario(3), FicherosGP.binario(4),
                FicherosGP.bcfz(bcfs), bcfs)) {
            compruebaConversion(LectorGuitarPro.lee(fichero));
        }
    }

    @Test
    public void ficherosComprimidosSinPartituraDanError() throws Exception {
        // A .gp whose zip entry is not Content/score.gpif, and a .gpx cut in half.
        String zip = new String(FicherosGP.zip(FicherosGP.gpif()), StandardCharsets.ISO_8859_1)
                .replace("Content/score.gpif", "Content/otros.gpif");
        byte[] bcfz = FicherosGP.bcfz(FicherosGP.bcfs(FicherosGP.gpif()));
        for (byte[] datos : Arrays.asList(zip.getBytes(StandardCharsets.ISO_8859_1),
                Arrays.copyOf(bcfz, bcfz.length / 2))) {
            try {
                LectorGuitarPro.lee(datos);
                fail("read a file without a score");
            } catch (Exception e) {
                // fail throws an AssertionError, not an Exception, so a file read without error
                // escapes this catch and still fails the test.
                assertTrue(e.toString(), e instanceof IOException);
            }
        }
    }

    /** Guitar notes land on the string tracks 1 (low E) .. 6 (high E); the bass on track 8. */
    private static void compruebaConversion(CancionGP cancion) throws Exception {
        assertEquals("Prueba", cancion.titulo);
        List<PistaGP> guitarras = ConversorGP.pistasDeGuitarra(cancion);
        assertEquals(1, guitarras.size());
        ConversorGP.Resultado r = ConversorGP.convierte(cancion, guitarras.get(0), "prueba.gp");
        assertEquals(4, r.notas);
        assertNotNull(r.midi);

        List<MidiTrack> pistas = new MidiFile(new ByteArrayInputStream(r.midi)).getTracks();
        assertTrue(pistas.size() >= 9);
        // For each track index, the pitches of NoteOns with velocity above 0. Tuning plus fret
        // gives 40 + 3 = 43 on track 1, 47, 60 and 64, and 33 + 2 = 35 for the bass on track 8.
        int[][] esperadas = {{}, {43}, {47}, {}, {}, {60}, {64}, {}, {35}};
        for (int p = 1; p < esperadas.length; p++) {
            List<Integer> notas = new ArrayList<>();
            for (MidiEvent ev : pistas.get(p).getEvents()) {
                if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0) {
                    notas.add(((NoteOn) ev).getNoteValue());
                }
            }
            assertEquals("track " + p, Arrays.toString(esperadas[p]), notas.toString());
        }
        String json = null;
        // The last Text event of track 0 is the JSON. With none, json stays null and the check
        // below throws.
        for (MidiEvent ev : pistas.get(0).getEvents()) {
            if (ev instanceof Text) json = ((Text) ev).getText();
        }
        assertTrue(json, json.contains("\"origen\": \"guitarpro\"") && json.contains("\"fuente\": \"prueba.gp\""));
        // Track 7's mark is a NoteOn of velocity 0 and stays one.
        MidiEvent marca = pistas.get(7).getEvents().get(0);
        assertTrue(marca instanceof NoteOn && ((NoteOn) marca).getVelocity() == 0);
    }
}
