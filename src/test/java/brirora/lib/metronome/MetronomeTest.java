package brirora.lib.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {

    private final AtomicInteger clicks = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener oyente = (t, datos, f) -> clicks.incrementAndGet();

    @After
    public void quitaOyente() {
        ShadowAudioTrack.removeAudioDataListener(oyente);
    }

    private static SeekBar buscaBarra(View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SeekBar s = buscaBarra(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void dialogStartsClicksAtTheChosenTempoAndStopEndsThem() {
        ShadowAudioTrack.addAudioDataListener(oyente);
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ToggleButton boton = new ToggleButton(act);
        Metronome metronomo = new Metronome(act);

        metronomo.muestraDialogoMetronomo(act, boton);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        buscaBarra(dialogo.getWindow().getDecorView()).setProgress(120 - Metronome.TEMPO_MINIMO);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(metronomo.isPlayingMetronome());
        assertTrue(boton.isChecked());
        // 120 BPM: a click at once and one every 500 ms after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
        assertEquals(4, clicks.get());

        metronomo.setEstaPlayingMetronome(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(metronomo.isPlayingMetronome());
        assertEquals(4, clicks.get());
    }

    @Test
    public void cancellingTheDialogLeavesItStoppedAndTheToggleOff() {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ToggleButton boton = new ToggleButton(act);
        boton.setChecked(true);
        Metronome metronomo = new Metronome(act);

        metronomo.muestraDialogoMetronomo(act, boton);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(metronomo.isPlayingMetronome());
        assertFalse(boton.isChecked());
    }
}
