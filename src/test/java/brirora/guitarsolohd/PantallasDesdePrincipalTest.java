/*
 * Each test starts the main activity and opens a child screen from one of its buttons, building
 * that screen from the intent the activity sent. It then presses controls in the screen, hands the
 * screen's result back and checks the main activity's state. The helpers abre, devuelve, eligeModo
 * and ajustes carry that round trip. eligeModo leaves the picker open so a test can set spinners
 * before accepting. MisAcordes' static instance is cleared before each test, and
 * ActividadPrincipal.cierra runs after each one.
 */
package brirora.guitarsolohd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import brirora.guitar.solo.hd.R;
import utilidades.ActividadConRotacion;

// Jobs of the mode picker and the settings screen, started from the main activity and
// their results handed back to it.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class PantallasDesdePrincipalTest {

    @Before
    public void otraApp() throws Exception {
        // MisAcordes keeps its instance for the process; each test has its own application.
        Field instancia = MisAcordes.class.getDeclaredField("instancia");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    private static void espera() {
        ActividadPrincipal.esperaAudio();
    }

    @After
    public void libera() {
        ActividadPrincipal.cierra();
    }

    private static GuitarSoloHDActivity principal() {
        return ActividadPrincipal.arranca().get();
    }

    // The screen the main activity started, built from the intent it sent.
    private static <T extends Activity> T abre(GuitarSoloHDActivity a, Class<T> clase) {
        // Takes the next pending start-for-result, so each call consumes one request in the order
        // the activity made them.
        ShadowActivity.IntentForResult pedido = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(clase.getName(), pedido.intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume; the controller goes through
        // ActividadPrincipal.guarda, which hands it back.
        return ActividadPrincipal.guarda(Robolectric.buildActivity(clase, pedido.intent).setup()).get();
    }

    private static void devuelve(GuitarSoloHDActivity a, Activity pantalla) {
        ShadowActivity sombra = Shadows.shadowOf(pantalla);
        // The screen must have finished itself before its result is delivered.
        assertTrue(pantalla.isFinishing());
        // The screen's own launching intent is passed as the request, as when a real screen
        // returns its result.
        Shadows.shadowOf(a).receiveResult(pantalla.getIntent(), sombra.getResultCode(), sombra.getResultIntent());
        espera();
    }

    private static SeleccionarModo eligeModo(GuitarSoloHDActivity a, int modo) {
        a.findViewById(R.id.selectorModos).performClick();
        SeleccionarModo s = abre(a, SeleccionarModo.class);
        // Only selects the mode; callers press botonAceptarModo themselves after any other
        // choices.
        s.findViewById(modo).performClick();
        return s;
    }

    private static Settings ajustes(GuitarSoloHDActivity a, int... pulsa) {
        a.findViewById(R.id.opciones).performClick();
        Settings s = abre(a, Settings.class);
        // Clicks run in the given order, for example two transpose-up presses, then Drop D, then
        // done.
        for (int id : pulsa) s.findViewById(id).performClick();
        devuelve(a, s);
        return s;
    }

    private static String titulo(GuitarSoloHDActivity a) {
        return ((TextView) a.findViewById(R.id.selectorModos)).getText().toString();
    }

    @Test
    public void aChosenScaleIsHighlightedOnTheNeckWithItsTonicApart() {
        GuitarSoloHDActivity a = principal();
        SeleccionarModo s = eligeModo(a, R.id.modoEscalas);
        ((Spinner) s.findViewById(R.id.spinnerNotaBase)).setSelection(5);   // A
        ((Spinner) s.findViewById(R.id.spinnerEscala)).setSelection(2);     // minor pentatonic
        s.findViewById(R.id.botonAceptarModo).performClick();
        devuelve(a, s);

        // The title and the marks checked below show that viewMode 1 is the scale view.
        assertEquals(1, a.viewMode);
        assertTrue(titulo(a), titulo(a).endsWith("A Minor pentatonic"));
        Set<String> notas = new HashSet<>(), tonicas = new HashSet<>();
        // Each child of overlayLayout is a mark group: its first child is the note's label, and
        // its background tells the tonic apart.
        ViewGroup marcas = a.overlayLayout;
        assertEquals(View.VISIBLE, marcas.getVisibility());
        assertTrue(marcas.getChildCount() > 0);
        for (int i = 0; i < marcas.getChildCount(); i++) {
            ViewGroup marca = (ViewGroup) marcas.getChildAt(i);
            String nota = ((TextView) marca.getChildAt(0)).getText().toString();
            notas.add(nota);
            // Only marks drawn with bg_nota_escala_base count as tonics.
            if (Shadows.shadowOf(marca.getBackground()).getCreatedFromResId() == R.drawable.bg_nota_escala_base)
                tonicas.add(nota);
        }
        // A minor pentatonic is A C D E G, so the marks must cover exactly these, with A alone as
        // tonic.
        assertEquals(new HashSet<>(Arrays.asList("A", "C", "D", "E", "G")), notas);
        assertEquals(new HashSet<>(Arrays.asList("A")), tonicas);
    }

    @Test
    public void chordModeTakesTheChosenKey() {
        GuitarSoloHDActivity a = principal();
        SeleccionarModo s = eligeModo(a, R.id.modoAcordes);
        ((Spinner) s.findViewById(R.id.spinnerAcordeBase)).setSelection(3);   // G
        s.findViewById(R.id.botonAceptarModo).performClick();
        devuelve(a, s);

        // Chord mode is 2, and acordeBase keeps the spinner index 3 chosen above.
        assertEquals(2, a.viewMode);
        assertEquals(3, a.acordeBase);
        assertTrue(titulo(a), titulo(a).endsWith("G - Em"));
    }

    @Test
    public void longPressEditsAChordOnlyWithMyChordsOn() {
        GuitarSoloHDActivity a = principal();
        SeleccionarModo s = eligeModo(a, R.id.modoAcordes);
        s.findViewById(R.id.botonAceptarModo).performClick();
        devuelve(a, s);
        // With My Chords off, the long press is not consumed and no dialog appears.
        assertFalse(a.botonesAcorde[0].performLongClick());
        assertNull(ShadowDialog.getLatestDialog());

        s = eligeModo(a, R.id.modoAcordes);
        // Turning on the My Chords box is what lets a long press open the editor.
        s.findViewById(R.id.casillaMisAcordes).performClick();
        s.findViewById(R.id.botonAceptarModo).performClick();
        devuelve(a, s);
        assertTrue(a.botonesAcorde[0].performLongClick());
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the editor is enough to make the user's copy checked below.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();

        // Editing a factory set makes the user's own copy, which the title now names.
        MisAcordes mis = MisAcordes.get(a);
        assertFalse(mis.juegoActivo().esDeFabrica());
        assertTrue(titulo(a), titulo(a).endsWith(mis.nombreVisible()));
    }

    @Test
    public void transposeAndDropDReachThePlayedNote() {
        GuitarSoloHDActivity a = principal();
        // Before any setting, ajustaNota leaves note 40 on string 0 unchanged.
        assertEquals(40, a.midi.ajustaNota(40, 0));
        ajustes(a, R.id.ajustesTransponerMas, R.id.ajustesTransponerMas, R.id.ajustesDropD, R.id.ajustesListo);
        // 45 on string 1 plus the two transpose-up semitones gives 47.
        assertEquals(47, a.midi.ajustaNota(45, 1));      // two semitones up
        assertEquals(40, a.midi.ajustaNota(40, 0));      // the low string also two down (Drop D)
    }

    @Test
    public void leftHandedMirrorsTheNeck() {
        GuitarSoloHDActivity a = principal();
        // Squares 0 and 24 swap their left-to-right order when the neck is mirrored.
        assertTrue(a.squares[0].x < a.squares[24].x);
        ajustes(a, R.id.ajustesZurdo, R.id.ajustesListo);
        assertTrue(a.leftHanded);
        assertTrue(a.squares[0].x > a.squares[24].x);
    }

    @Test
    public void zoomResizesTheNeck() {
        GuitarSoloHDActivity a = principal();
        int alto = a.fretboardHeight;
        ajustes(a, R.id.ajustesZoom);
        Dialog zoom = ShadowDialog.getLatestDialog();
        ((SeekBar) zoom.findViewById(R.id.seekbar)).setProgress(0);
        espera();
        assertEquals(0.5f, a.getSharedPreferences("Preferencias", 0).getFloat("nivelZoom", 0f), 0f);
        assertTrue(a.fretboardHeight + " < " + alto, a.fretboardHeight < alto);
    }

    @Test
    public void orientationRecreatesTheScreen() {
        GuitarSoloHDActivity a = principal();
        // The default orientation before any setting is changed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        Settings s = ajustes(a, R.id.ajustesOrientacionInvertida, R.id.ajustesListo);
        assertEquals(ActividadConRotacion.ORIENTACION_HORIZONTAL_INVERTIDA,
                a.getSharedPreferences("Preferencias", 0).getInt(ActividadConRotacion.CLAVE_ORIENTACION, -1));
        // Read from the settings screen, which already requests the reversed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, s.getRequestedOrientation());
        // Recreated, not closed.
        assertTrue(a.isDestroyed());
        assertFalse(a.isFinishing());
    }
}
