/*
 * Tests the tablatures tab of the song list under Robolectric. importa taps the "+" row, answers
 * the document picker with a cache file holding the given bytes, and pumps the main looper until a
 * new toast or dialog shows the import's outcome. The tests then check the saved MIDI and .gp
 * source, open the new tab through ListadoDesdePrincipal so the main activity loads it, and with
 * two guitars drive the choice dialog and the tracks menu.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import brirora.guitar.solo.hd.R;
import brirora.guitarsolohd.guitarpro.FicherosGP;

// Guitar Pro import from the tablatures tab of the song list, and playing the tab it makes.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ImportaTablaturaTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void libera() {
        ActividadPrincipal.cierra();
    }

    /**
     * Rows are addressed by index: child 0 is the "+" row, and after an import child 2 is the new
     * tab.
     */
    private static LinearLayout lista(FragmentoSesiones s) {
        return s.getView().findViewById(R.id.listado);
    }

    /** Taps "+" in the tablatures tab and hands the document picker's result back: a file with these bytes. */
    private static FragmentoSesiones importa(GuitarSoloHDActivity a, ListadoPlayParaFragmentos l,
                                             String nombre, byte[] datos) throws Exception {
        FragmentoSesiones s = ListadoDesdePrincipal.sesiones(l, true);
        lista(s).getChildAt(0).performClick();
        // The tap must have asked for a result with ACTION_OPEN_DOCUMENT, which is the request
        // answered below.
        ShadowActivity.IntentForResult selector = Shadows.shadowOf(l).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, selector.intent.getAction());
        // The caller's name sets the extension, .gp5 or .gp, seen by the import.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), nombre);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(datos);
        }
        // Delivers RESULT_OK with the file's Uri, as if the user had picked it in the picker.
        Shadows.shadowOf(l).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The import reads and converts on its own thread, then saves or asks on the UI thread.
        String antes = ShadowToast.getTextOfLatestToast();
        AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
        long fin = System.currentTimeMillis() + 10000;
        // The checks compare by reference, so any new toast text or any new dialog ends the wait.
        // After 10 s it returns anyway and the caller's assertions report the failure.
        while (ShadowToast.getTextOfLatestToast() == antes && ShadowDialog.getLatestDialog() == pregunta
                && System.currentTimeMillis() < fin) {
            // Runs the UI posts queued by the import thread; the sleep gives that thread time to
            // go on.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return s;
    }

    private static File tablatura(String nombre) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tablaturas"), nombre);
    }

    @Test
    public void aGp5BecomesATabThatOpensRegeneratedAndPlaysWithItsBacking() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_TABLATURAS);
        FragmentoSesiones s = importa(a, l, "cancion.gp5", FicherosGP.binario(5));
        assertEquals(a.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        File midi = tablatura("Prueba_Guitar.mid");
        assertTrue(midi.exists());
        assertTrue(new File(ImportaGuitarPro.carpetaFuentes(a), "Prueba_Guitar.gp").exists());

        // The refreshed list holds the new tab; opening it makes its MIDI again from the saved .gp.
        midi.setLastModified(0);
        lista(s).getChildAt(2).performClick();
        ListadoDesdePrincipal.devuelve(a, l);
        assertNotEquals(0, midi.lastModified());
        // A BASS handle of 0 means no backing stream was loaded.
        assertNotEquals(0, a.midi.streamAcompanamiento);
        assertEquals("Prueba_Guitar", a.chordsLabel.getText().toString());
        assertTrue(a.hasNotes);
        assertNotNull(a.songData);
        assertEquals(View.VISIBLE, a.botonPistas.getVisibility());
        assertEquals(View.VISIBLE, a.etiquetaSesion.getVisibility());
        // The first tab with a tracks menu brings the playback-bar help once, playback paused under it.
        assertTrue(a.reproduccionPausada);
        // BASS_ChannelIsActive returns 3 for a paused channel.
        assertEquals(3 /* paused */, BASS.BASS_ChannelIsActive(a.midi.streamReproduccion));
        assertTrue(ActividadPrincipal.preferencias().getBoolean("ayudaBarraVista", false));
    }

    @Test
    public void aFileThatIsNotATabGetsItsError() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_TABLATURAS);
        importa(a, l, "notas.gp5", "just some text, not a tab".getBytes(StandardCharsets.US_ASCII));
        assertEquals(a.getString(R.string.error_importar_gp), ShadowToast.getTextOfLatestToast());
        // Passes if the tablatures folder does not exist or holds no .mid file.
        assertTrue(!tablatura("").exists() || tablatura("").list((d, n) -> n.endsWith(".mid")).length == 0);
    }

    /** The test song with its bass turned into a second six-string guitar ("Rhythm"). */
    private static byte[] dosGuitarras() throws Exception {
        // The three replacements rename the track, change its MIDI program and swap its four-value
        // tuning for a six-value one.
        String gpif = new String(FicherosGP.gpif(), StandardCharsets.UTF_8)
                .replace("<Name>Bass</Name>", "<Name>Rhythm</Name>")
                .replace("<Program>33</Program>", "<Program>25</Program>")
                .replace("28 33 38 43", "40 45 50 55 59 64");
        // Packs the edited score back into a .gp archive.
        return FicherosGP.zip(gpif.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withSeveralGuitarsTheImportAsksWhichAndTheTracksMenuMutesSetsVolumeAndSwaps() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // Marks the playback-bar help as already seen, so it does not pause playback during this
        // test.
        ActividadPrincipal.preferencias().edit().putBoolean("ayudaBarraVista", true).commit();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_TABLATURAS);
        FragmentoSesiones s = importa(a, l, "dos.gp", dosGuitarras());
        AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both guitar tracks are offered.
        assertEquals(2, pregunta.getListView().getAdapter().getCount());
        Shadows.shadowOf(pregunta.getListView()).performItemClick(0);
        // Lets the save that follows the choice run on the UI thread.
        ShadowLooper.idleMainLooper();
        assertTrue(tablatura("Prueba_Guitar.mid").exists());

        lista(s).getChildAt(2).performClick();
        ListadoDesdePrincipal.devuelve(a, l);
        // pistaGP is the chosen track, used below to build the preference keys and to spot the
        // swap.
        int guitarra = a.songData.getInt("pistaGP");
        // Kept to prove the song reloads after the swap.
        int stream = a.midi.streamReproduccion;

        // Tracks menu: the guitar on the neck first, then the backing; mute the first and
        // put the other guitar on the neck.
        a.botonPistas.performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup filas = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
        ((ViewGroup) filas.getChildAt(0)).getChildAt(0).performClick();
        // Mute state is stored per source file and track, as "mutePista_" + file name + "_" +
        // track.
        assertTrue(ActividadPrincipal.preferencias().getBoolean("mutePista_Prueba_Guitar.gp_" + guitarra, false));
        // Its volume slider brings it back and keeps the level on release.
        SeekBar volumen = (SeekBar) ((ViewGroup) filas.getChildAt(0)).getChildAt(2);
        SeekBar.OnSeekBarChangeListener oyente = Shadows.shadowOf(volumen).getOnSeekBarChangeListener();
        // The listener is also called directly with fromUser true, so the change counts as the
        // user's own.
        volumen.setProgress(40);
        oyente.onProgressChanged(volumen, 40, true);
        oyente.onStopTrackingTouch(volumen);
        assertFalse(ActividadPrincipal.preferencias().getBoolean("mutePista_Prueba_Guitar.gp_" + guitarra, true));
        // A progress of 40 is stored as a volume of 0.4.
        assertEquals(0.4f, ActividadPrincipal.preferencias().getFloat("volPista_Prueba_Guitar.gp_" + guitarra, 1f), 0f);
        ViewGroup otra = (ViewGroup) filas.getChildAt(1);
        // The last child of the second row puts that guitar on the neck.
        otra.getChildAt(otra.getChildCount() - 1).performClick();
        // The 4 s song must not reach its end meanwhile: that stops playback and drops the reload.
        ActividadPrincipal.esperaA(() -> a.songData.optInt("pistaGP") != guitarra);
        assertNotEquals(guitarra, a.songData.getInt("pistaGP"));
        assertNotEquals(stream, a.midi.streamReproduccion);   // the song reloaded from the new MIDI
    }
}
