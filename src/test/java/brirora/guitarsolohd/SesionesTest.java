/*
 * Tests recording on the main screen's neck and the session files of the song list's sessions tab.
 * graba taps one neck square between two record presses and returns the one .mid file written;
 * sesion writes a session straight to the files folder: a tempo track, six string tracks and a
 * last track with one NoteOn. Tests then open the sessions tab through ListadoDesdePrincipal to
 * play, rename, delete and export sessions to MP3 and MIDI. Exports run off the main thread, so
 * their tests poll with a wall-clock bound, either for the share question through compartir or
 * until no app thread is left.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import brirora.guitar.solo.hd.R;

// Recording a session on the main screen, and the sessions tab of the song list.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class SesionesTest {

    /**
     * String 2, fret 5 are used for every take and every written session; its neck square is
     * squares[CUERDA * fretsPerString + TRASTE].
     */
    private static final int CUERDA = 2, TRASTE = 5;

    @After
    public void libera() {
        ActividadPrincipal.cierra();
    }

    /** Records string 2, fret 5; returns the session file. */
    private static File graba(GuitarSoloHDActivity a) {
        // The first record press starts a take, a tap at the centre of the square plays the note,
        // and the second press stops and saves it.
        a.findViewById(R.id.record).performClick();
        View mastil = a.findViewById(R.id.piano_solo);
        Cuadrado c = a.squares[CUERDA * GuitarSoloHDActivity.fretsPerString + TRASTE];
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_DOWN, c.x + c.ancho / 2f, c.y + c.alto / 2f);
        ActividadPrincipal.toca(mastil, MotionEvent.ACTION_UP, c.x + c.ancho / 2f, c.y + c.alto / 2f);
        a.findViewById(R.id.record).performClick();
        // Exactly one .mid file in the files folder proves the take wrote a single session.
        File[] sesiones = a.getFilesDir().listFiles((d, n) -> n.endsWith(".mid"));
        assertEquals(1, sesiones.length);
        return sesiones[0];
    }

    private static View fila(FragmentoSesiones s, int i) {
        // Row i is child 2 * i + 1 of the list layout; the children between rows are skipped.
        return ((LinearLayout) s.getView().findViewById(R.id.listado)).getChildAt(2 * i + 1);
    }

    /** Opens the item menu of the first row and taps one of its options. */
    private static void opcion(FragmentoSesiones s, int id) {
        ((LinearLayout) fila(s, 0)).getChildAt(1).performClick();
        // The menu opened by the row's second child is the latest popup; the option is clicked by
        // id and the looper idled so its handler runs.
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText campo(View v) {
        // Depth-first search for the first EditText under v, null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Renames the first row's session from its menu. */
    private static void renombra(FragmentoSesiones s, String nombre) {
        opcion(s, R.id.opcion_rename);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name is typed without an extension; the file appears with .mid added.
        campo(d.getWindow().getDecorView()).setText(nombre);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordingWritesThePlayedNoteFromTheStartOfTheTake() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        MidiFile midi = new MidiFile(graba(a));
        NoteOn nota = null;
        // Track 0 holds the tempo, so a string's track is at its index plus one; only its first
        // NoteOn is kept.
        for (MidiEvent e : midi.getTracks().get(CUERDA + 1).getEvents())
            if (e instanceof NoteOn && nota == null) nota = (NoteOn) e;
        // The note value is the open string's tuning plus the fret.
        assertEquals(a.midi.cuerdasAfinacion[CUERDA] + TRASTE, nota.getNoteValue());
        // Ticks count from the start of the take (480 per 500 ms), not from 1970.
        assertTrue(nota.getTick() + "", nota.getTick() < 480);
        assertEquals(a.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingNothingSavesNothing() {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        a.findViewById(R.id.record).performClick();
        a.findViewById(R.id.record).performClick();
        // A take with no notes saves no file and says so in a toast.
        assertEquals(a.getString(R.string.no_sound), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.getFilesDir().listFiles((d, n) -> n.endsWith(".mid")).length);
    }

    /**
     * A session as the recorder writes it in mode 0: string 2 plays the given events, or fret 5
     * held for ten seconds.
     */
    static File sesion(android.content.Context c, String nombre, MidiEvent... eventos) throws Exception {
        // 480 ticks per quarter note, the resolution the recorder's files use.
        MidiFile m = new MidiFile(480);
        MidiTrack meta = new MidiTrack();
        meta.insertEvent(new Tempo());
        m.addTrack(meta);
        for (int cuerda = 0; cuerda < 6; cuerda++) {
            MidiTrack t = new MidiTrack();
            if (cuerda == CUERDA && eventos.length == 0) {
                // Note 55 is held from tick 0 to tick 9600; at 480 ticks per 500 ms that is 20
                // beats, ten seconds.
                t.insertEvent(new NoteOn(0, 0, 50 + TRASTE, 127));
                t.insertEvent(new NoteOff(9600, 0, 50 + TRASTE, 0));
            }
            // Events given replace the held note on string 2, added in the order passed.
            if (cuerda == CUERDA) for (MidiEvent e : eventos) t.insertEvent(e);
            m.addTrack(t);
        }
        MidiTrack inicial = new MidiTrack();
        // The last track holds one NoteOn at tick 0 on channel 1 with note and velocity 0.
        inicial.insertEvent(new NoteOn(0, 1, 0, 0));
        m.addTrack(inicial);
        // Sessions go to the app's files folder, where the sessions tab lists them.
        File f = new File(c.getFilesDir(), nombre);
        m.writeToFile(f);
        return f;
    }

    @Test
    public void aSessionOpensFromTheListPlaysAndTheNeckFollowsIt() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        sesion(a, "toma.mid");
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_SESIONES);
        // A click on the first row plays that session; the main activity starts it once devuelve
        // hands it the list's result.
        fila(ListadoDesdePrincipal.sesiones(l, false), 0).performClick();
        ListadoDesdePrincipal.devuelve(a, l);

        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(a.midi.streamReproduccion));
        assertEquals("toma", a.chordsLabel.getText().toString());
        // The held note presses its square on the neck as it plays.
        assertTrue(a.estadoMastil.presionadaTeclaPlayA[CUERDA * GuitarSoloHDActivity.fretsPerString + TRASTE]);
    }

    @Test
    public void aNoteReleasedBeforeTheNextNotesPreBendStaysPlainInTheTab() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // Fret 5 played and released, the string bent half a tone up, then fret 7.
        sesion(a, "toma.mid", new NoteOn(0, 0, 50 + TRASTE, 127), new NoteOff(480, 0, 50 + TRASTE, 0),
                new PitchBend(600, 0, 0, 96), new NoteOn(960, 0, 52 + TRASTE, 127),
                new NoteOff(1440, 0, 52 + TRASTE, 0));
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_SESIONES);
        ActividadPrincipal.toca(fila(ListadoDesdePrincipal.sesiones(l, false), 0));
        ListadoDesdePrincipal.devuelve(a, l);

        // The tab's private note list is read by reflection to see how each note was parsed.
        Field campo = VistaTab.class.getDeclaredField("notas");
        campo.setAccessible(true);
        List<VistaTab.TabNote> notas = (List<VistaTab.TabNote>) campo.get(a.tabView);
        assertEquals(2, notas.size());
        assertEquals(TRASTE, notas.get(0).fret);
        // The first note stays fret 5 with no technique: the bend is not attached to a note
        // already released.
        assertEquals("", notas.get(0).technique);
    }

    @Test
    public void aSessionIsRenamedAndDeletedFromItsMenu() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        File f = sesion(a, "toma.mid");
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_SESIONES);
        FragmentoSesiones s = ListadoDesdePrincipal.sesiones(l, false);

        renombra(s, "riff");
        // Renaming moves the file: the old name is gone and riff.mid exists.
        assertFalse(f.exists());
        assertTrue(new File(a.getFilesDir(), "riff.mid").exists());

        // Delete asks first; confirming removes the file and shows the deleted toast.
        opcion(s, R.id.opcion_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(a.getFilesDir(), "riff.mid").exists());
        assertEquals(a.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamingASessionToAnotherSessionsNameKeepsBoth() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        sesion(a, "toma.mid");
        sesion(a, "riff.mid");
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_SESIONES);
        FragmentoSesiones s = ListadoDesdePrincipal.sesiones(l, false);
        // The second listed name is taken, and the first row is renamed to it.
        String otra = s.fileNames[1];

        renombra(s, otra);
        // Both sessions are still listed after a rename to a name already taken.
        assertEquals(2, s.fileNames.length);
    }

    /** Waits for the share question that ends an export; answers yes and returns what it started. */
    private static Intent compartir(ListadoPlayParaFragmentos l) throws Exception {
        // A 15 s wall-clock bound; each pass idles 10 ms of looper time and sleeps 10 ms so the
        // export's thread can run.
        long fin = System.currentTimeMillis() + 15000;
        AlertDialog d = null;
        while (System.currentTimeMillis() < fin) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            android.app.Dialog ultimo = ShadowDialog.getLatestDialog();
            // The share question is told apart from the progress dialog by a showing message that
            // contains the share_mp3_ask text.
            if (ultimo instanceof AlertDialog && ultimo.isShowing() && ultimo.findViewById(android.R.id.message) != null
                    && ((android.widget.TextView) ultimo.findViewById(android.R.id.message)).getText().toString()
                    .contains(l.getString(R.string.share_mp3_ask))) {
                d = (AlertDialog) ultimo;
                break;
            }
            Thread.sleep(10);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes starts a chooser, and the intent it wraps is the one returned.
        Intent selector = Shadows.shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        return selector.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aSessionExportsToMp3AndToMidiAndOffersToShareThem() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        sesion(a, "toma.mid");
        // The Download folder under external storage is created first; the exported files are
        // looked for there.
        File descargas = new File(Environment.getExternalStorageDirectory(), "Download");
        descargas.mkdirs();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_SESIONES);
        FragmentoSesiones s = ListadoDesdePrincipal.sesiones(l, false);

        opcion(s, R.id.opcion_export_mp3);
        Intent envio = compartir(l);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("audio/mp3", envio.getType());
        File mp3 = new File(descargas, "toma.mp3");
        assertTrue(mp3.length() > 0);
        // The temporary MIDI an MP3 export makes is deleted once the export is done.
        assertFalse(new File(a.getFilesDir(), "toma_tmp.mid").exists());

        opcion(s, R.id.opcion_export_midi);
        envio = compartir(l);
        assertEquals("audio/mid", envio.getType());
        MidiFile exportado = new MidiFile(new File(descargas, "toma.mid"));
        // The six string tracks merged into one, a channel per string, after the tempo track.
        assertEquals(2, exportado.getTracks().size());
        boolean nota = false;
        for (MidiEvent e : exportado.getTracks().get(1).getEvents())
            nota |= e instanceof NoteOn && ((NoteOn) e).getChannel() == CUERDA;
        assertTrue(nota);
    }

    /** Minutes of string 2 on fret 5, exported to MP3 from the sessions tab: returns the list. */
    private static ListadoPlayParaFragmentos exporta(GuitarSoloHDActivity a, int minutos) throws Exception {
        // At 960 ticks a second, 960 * 60 * minutos ticks is that many minutes; one minute is
        // 57600 ticks.
        sesion(a, "toma.mid", new NoteOn(0, 0, 50 + TRASTE, 127), new NoteOff(960 * 60 * minutos, 0, 50 + TRASTE, 0));
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        ListadoPlayParaFragmentos l = ListadoDesdePrincipal.abre(a, ListadoPlayParaFragmentos.PESTANA_SESIONES);
        opcion(ListadoDesdePrincipal.sesiones(l, false), R.id.opcion_export_mp3);
        return l;
    }

    @Test
    public void aCancelledExportDeletesItsFileAndStopsWatchingItsProgress() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // Long enough that the tap lands while it decodes.
        exporta(a, 10);
        // The negative button of the latest dialog cancels the running export.
        ActividadPrincipal.toca(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        // Waits until no thread of the app runs, so the checks see the export's final state.
        ActividadPrincipal.esperaA(() -> !ActividadPrincipal.hiloEnLaApp());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/toma.mp3").exists());
        assertFalse(new File(a.getFilesDir(), "toma_tmp.mid").exists());
    }

    @Test
    public void leavingTheListWhileAnExportRunsStillWritesTheWholeFile() throws Exception {
        GuitarSoloHDActivity a = ActividadPrincipal.arranca().get();
        // sale leaves the list while the export is still running.
        ActividadPrincipal.sale(exporta(a, 1));
        ActividadPrincipal.esperaA(() -> !ActividadPrincipal.hiloEnLaApp());
        assertFalse(new File(a.getFilesDir(), "toma_tmp.mid").exists());
        // A minute of 16-bit stereo at 44.1 kHz at least.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/toma.mp3").length() >= 60 * 44100 * 4);
    }
}
