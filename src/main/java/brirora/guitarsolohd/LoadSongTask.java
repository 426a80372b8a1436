/*
 * Loads a song on a worker thread. When modo equals 2313, it resets the saved view mode to notes
 * and skips both the Guitar Pro regeneration and the chord-card read. Otherwise it first
 * regenerates an imported Guitar Pro MIDI from its saved source. It then starts playback through
 * the app's task queue, waits for the stream to start, loads the tablature and applies the results
 * on the UI thread.
 */
package brirora.guitarsolohd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LoadSongTask implements Runnable {
    final GuitarSoloHDActivity activity;
    final int modo;
    final String fuente;
    final boolean forzar;

    LoadSongTask(GuitarSoloHDActivity activity, int modo, String fuente, boolean forzar) {
        this.activity = activity;
        this.modo = modo;
        this.fuente = fuente;
        this.forzar = forzar;
    }

    @Override
    public void run() {
        final boolean resetea = modo == 2313;
        if (resetea) {
            SharedPreferences pref0 = activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit0 = pref0.edit();
            edit0.putInt("modo", SeleccionarModo.MODO_NOTAS);
            edit0.apply();
            activity.viewMode = SeleccionarModo.MODO_NOTAS;
            activity.runOnUiThread(new ResetModeTask(this));
        }
        SystemClock.sleep(1000);
        if (!resetea) {
            // Runs before the chord cards and tablature are read, so both see the regenerated
            // file; it does nothing unless the path starts with "tablaturas/" and has a stored
            // source.
            ImportaGuitarPro.reconvierteAlAbrir(activity, fuente);
        }
        SharedPreferences pref = activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        float velReproduccion = pref.getFloat("velocidadReproduccion", 1);
        // One-element holder so the cards can be filled only when not resetting; when resetting,
        // empiezaReproduccion receives null for both values.
        final MisAcordes.Ficha[][] congeladas = new MisAcordes.Ficha[1][];
        String[] fichaProm = new String[1];
        if (!resetea) {
            congeladas[0] = activity.leeFichasAcordes(fuente, fichaProm);
        }
        MisAcordes.get(activity).empiezaReproduccion(congeladas[0], fichaProm[0]);
        activity.runOnUiThread(new RefreshTask(this));
        activity.app.ejecutaTask(new StartStreamTask(this, resetea, velReproduccion));
        // The song's length is read below: wait until the task queue has started its stream.
        final CountDownLatch streamIniciado = new CountDownLatch(1);
        // Queued after StartStreamTask, so the latch opens once the queue has run past the stream
        // start.
        activity.app.ejecutaTask(streamIniciado::countDown);
        SystemClock.sleep(500);
        try {
            // Waits at most 10 seconds; on timeout it carries on, and on interrupt it restores the
            // thread's interrupt flag.
            streamIniciado.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        activity.reproduciendo = true;
        activity.duracionTicks = activity.midi.dameDuracionTicks();
        final int numNotas = activity.cargaTablatura(fuente, resetea, forzar);
        // numNotas decides both hasNotes and whether the accent label is shown.
        activity.runOnUiThread(() -> {
            activity.hasNotes = numNotas > 0;
            activity.accentLabel.setVisibility(numNotas > 0 ? View.VISIBLE : View.GONE);
            activity.updateTabVisibility();
            activity.reproduccionPausada = false;
            activity.updatePlayPauseButton();
            activity.reiniciaEstadoBend();
            activity.actualizaTextoVelocidad();
            activity.barMarkers.ponTotal(activity.duracionTicks);
            activity.barMarkers.ponZonas(activity.tabView.zonas(5760L));
            activity.defaultSource = fuente;
            activity.preparaSesion();
            activity.applyAccompanimentVolumes();
            activity.programaRefresco();
        });
        activity.runOnUiThread(new UpdateTitleTimeTask(this, resetea));
    }
}
