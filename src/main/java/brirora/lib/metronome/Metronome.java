/*
 * Plays a metronome click on the main thread. The dialog lets the user pick 40 to 240 BPM; OK
 * saves the tempo and starts playback. setEstaPlayingMetronome opens or closes the AudioTrack and
 * starts or stops the pulso callback. pulso writes one precomputed click and reposts itself for
 * the next beat, reading tempo each time, so a new tempo applies from the next click. The tempo is
 * loaded from SharedPreferences at construction and saved whenever setTempo runs.
 */
package brirora.lib.metronome;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Metronome: a dialog to choose the tempo and start it, and a click played through an AudioTrack
 * on every beat. The tempo chosen is kept between runs.
 */
public class Metronome {

    public static final int TEMPO_MINIMO = 40;
    public static final int TEMPO_MAXIMO = 240;
    private static final int TEMPO_INICIAL = 100;
    private static final String PREFS = "metronomo";
    private static final String CLAVE_TEMPO = "tempo";
    private static final int FRECUENCIA = 44100;
    /**
     * 1323 samples at 44100 Hz, so the click buffer is 2646 bytes of 16-bit mono.
     */
    private static final int MUESTRAS_CLICK = FRECUENCIA * 30 / 1000; // 30 ms

    private final Activity actividad;
    /**
     * Bound to the main looper, so pulso and the dialog callbacks run on one thread and share
     * fields without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final byte[] click = creaClick();
    private AudioTrack pista;
    private boolean sonando;
    private int tempo;
    private long siguientePulso;

    private final Runnable pulso = new Runnable() {
        @Override
        public void run() {
            if (!sonando) return;
            suenaClick();
            // Beats are scheduled on absolute uptime: the period is added to the previous target,
            // not to the current time, so handler delays do not pile up. The period is in whole
            // milliseconds: 100 BPM gives 600, and 70 BPM gives 857.
            siguientePulso += 60000L / tempo;
            handler.postAtTime(this, siguientePulso);
        }
    };

    public Metronome(Activity actividad) {
        this.actividad = actividad;
        // The stored value is read as is; only setTempo clamps values before saving.
        this.tempo = prefs().getInt(CLAVE_TEMPO, TEMPO_INICIAL);
    }

    public boolean isPlayingMetronome() {
        return sonando;
    }

    /**
     * Opens the tempo dialog. OK starts the metronome at the chosen tempo and checks the toggle;
     * cancelling leaves it stopped and unchecks the toggle.
     */
    public void muestraDialogoMetronomo(Activity act, final ToggleButton boton) {
        float d = act.getResources().getDisplayMetrics().density;
        LinearLayout contenido = new LinearLayout(act);
        contenido.setOrientation(LinearLayout.VERTICAL);
        int margen = (int) (16 * d);
        contenido.setPadding(margen, margen, margen, margen);

        final TextView texto = new TextView(act);
        texto.setGravity(Gravity.CENTER);
        texto.setTextSize(28);
        texto.setText(textoTempo(tempo));
        contenido.addView(texto);

        final SeekBar barra = new SeekBar(act);
        barra.setMax(TEMPO_MAXIMO - TEMPO_MINIMO);
        // The bar runs from 0 to 200 and is offset by TEMPO_MINIMO, so progress 60 shows and saves
        // 100 BPM.
        barra.setProgress(tempo - TEMPO_MINIMO);
        barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                texto.setText(textoTempo(TEMPO_MINIMO + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        contenido.addView(barra);

        AlertDialog dialogo = new AlertDialog.Builder(act)
                .setView(contenido)
                .setPositiveButton(android.R.string.ok, (d1, w) -> {
                    setTempo(TEMPO_MINIMO + barra.getProgress());
                    // Does nothing if clicks are already playing; the new tempo still applies from
                    // the next beat because pulso reads it each time.
                    setEstaPlayingMetronome(true);
                    if (boton != null) boton.setChecked(true);
                })
                .setNegativeButton(android.R.string.cancel, (d1, w) -> d1.cancel())
                .setOnCancelListener(d1 -> {
                    // The Cancel button calls cancel(), so Cancel, Back and touches outside all
                    // reach this listener. It sets the toggle to whether clicks are playing.
                    if (boton != null) boton.setChecked(sonando);
                })
                .create();
        dialogo.show();
    }

    /** Starts or stops the clicks. */
    public void setEstaPlayingMetronome(boolean sonar) {
        if (sonar == sonando) return;
        sonando = sonar;
        // Clearing the pending pulse first keeps a single chain of beats, even after a quick stop
        // and start.
        handler.removeCallbacks(pulso);
        if (sonar) {
            abrePista();
            // The first beat fires at once, and later beats count from this moment.
            siguientePulso = SystemClock.uptimeMillis();
            handler.post(pulso);
        } else {
            cierraPista();
        }
    }

    private void setTempo(int nuevo) {
        tempo = Math.max(TEMPO_MINIMO, Math.min(TEMPO_MAXIMO, nuevo));
        prefs().edit().putInt(CLAVE_TEMPO, tempo).apply();
    }

    private static String textoTempo(int bpm) {
        return bpm + " BPM";
    }

    private SharedPreferences prefs() {
        return actividad.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void abrePista() {
        int minimo = AudioTrack.getMinBufferSize(FRECUENCIA, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            // Stream mode, with a buffer of at least twice the click's length (5292 bytes), or the
            // platform minimum if that is larger.
            pista = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(FRECUENCIA)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(minimo, MUESTRAS_CLICK * 4))
                    .build();
            pista.play();
        } catch (RuntimeException e) {
            // If the track fails to build, pista stays null; suenaClick then writes nothing while
            // sonando stays true.
            pista = null;
        }
    }

    private void cierraPista() {
        if (pista == null) return;
        try {
            // stop throws IllegalStateException on a track that is not initialized; it is ignored
            // so that release still runs.
            pista.stop();
        } catch (IllegalStateException ignored) {
        }
        pista.release();
        pista = null;
    }

    /** The track plays silence between beats; each beat writes one click without blocking. */
    private void suenaClick() {
        if (pista != null) {
            // The returned count is not checked, so when the buffer is full a non-blocking write
            // may take only part of the click.
            pista.write(click, 0, click.length, AudioTrack.WRITE_NON_BLOCKING);
        }
    }

    /** A 1.5 kHz tone that decays over 30 ms, as 16-bit little-endian PCM. */
    private static byte[] creaClick() {
        byte[] m = new byte[MUESTRAS_CLICK * 2];
        for (int i = 0; i < MUESTRAS_CLICK; i++) {
            // The envelope falls from 1 to e^-6, about 0.0025 of full scale, by the last sample.
            double env = Math.exp(-6.0 * i / MUESTRAS_CLICK);
            // The peak is 0.8 of Short.MAX_VALUE, about 26213. At 1500 Hz one period is 29.4
            // samples.
            short v = (short) (Math.sin(2 * Math.PI * 1500 * i / FRECUENCIA) * env * 0.8 * Short.MAX_VALUE);
            // Low byte first, then high byte.
            m[2 * i] = (byte) v;
            m[2 * i + 1] = (byte) (v >> 8);
        }
        return m;
    }
}
