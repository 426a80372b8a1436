package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.un4seen.bass.BASS;

/**
 * Foco de audio de los efectos en tiempo real. Mientras escucha, si otra app se queda con el
 * audio el stream de reproduccion se pausa, y sigue cuando el foco vuelve. Las llamadas a BASS
 * van por MyApplication.ejecutaTask, en orden con el arranque y el cierre de BASS.
 */
public class AudioSessionManager implements AudioManager.OnAudioFocusChangeListener {

	private final Activity actividad;
	private final AudioManager audioManager;
	private volatile int canal;
	private volatile boolean pausadoPorFoco;
	private boolean escuchando;

	public AudioSessionManager(Activity actividad) {
		this.actividad = actividad;
		this.audioManager = (AudioManager) actividad.getSystemService(Context.AUDIO_SERVICE);
	}

	/** El stream de reproduccion al que se aplica el foco. */
	public void attach(int bassPlayHandle) {
		canal = bassPlayHandle;
		pausadoPorFoco = false;
	}

	/** Pide el foco de audio y empieza a atender sus cambios. */
	@SuppressWarnings("deprecation")
	public void startListening() {
		if (escuchando || audioManager == null) return;
		escuchando = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** Deja el foco y olvida el stream (que se libera aparte). */
	@SuppressWarnings("deprecation")
	public void release() {
		if (escuchando && audioManager != null) audioManager.abandonAudioFocus(this);
		escuchando = false;
		canal = 0;
		pausadoPorFoco = false;
	}

	@Override
	public void onAudioFocusChange(int cambio) {
		if (!escuchando) return;
		final int h = canal;
		if (h == 0) return;
		MyApplication app = (MyApplication) actividad.getApplicationContext();
		if (cambio == AudioManager.AUDIOFOCUS_LOSS || cambio == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			app.ejecutaTask(() -> {
				if (canal == h && BASS.BASS_ChannelIsActive(h) == BASS.BASS_ACTIVE_PLAYING) {
					pausadoPorFoco = BASS.BASS_ChannelPause(h);
				}
			});
		} else if (cambio == AudioManager.AUDIOFOCUS_GAIN) {
			app.ejecutaTask(() -> {
				if (canal == h && pausadoPorFoco) {
					pausadoPorFoco = false;
					BASS.BASS_ChannelPlay(h, false);
				}
			});
		}
	}
}
