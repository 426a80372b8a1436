package brirora.guitarsolohd;

import android.content.SharedPreferences;

import com.un4seen.bass.BASS;

/**
 * Una exportacion de sesion a audio. Cuenta los milisegundos de audio exportados y, al terminar
 * (completa o cancelada), los suma al total guardado en las preferencias.
 */
public class ExportSession {

	public static final String TIEMPO_EXPORTADO_MS = "tiempo_exportado_ms";
	public static final String EXPORTACIONES = "exportaciones";

	/** Formato de un stream de decodificacion MIDI por defecto: 44100 Hz, estereo, 16 bits. */
	private static final int BYTES_POR_SEGUNDO_DEFECTO = 44100 * 2 * 2;
	private static final int BYTES_POR_FRAME_DEFECTO = 4;

	private final SharedPreferences prefs;
	private float milisegundos;
	private boolean terminada;

	/** El stream solo hace falta para bytesForMillis; aqui basta con las preferencias. */
	public ExportSession(SharedPreferences prefs, int stream) {
		this.prefs = prefs;
	}

	/**
	 * Bytes de audio decodificado que dura ms milisegundos en ese stream (BASS los redondea a
	 * frames enteros), nunca menos de un frame. Si el stream no es valido se usa el formato por
	 * defecto.
	 */
	public static int bytesForMillis(int stream, float ms) {
		long bytes = BASS.BASS_ChannelSeconds2Bytes(stream, ms / 1000.0);
		if (bytes <= 0) {
			bytes = (long) (BYTES_POR_SEGUNDO_DEFECTO * ms / 1000.0);
			bytes -= bytes % BYTES_POR_FRAME_DEFECTO;
		}
		return (int) Math.max(BYTES_POR_FRAME_DEFECTO, bytes);
	}

	/** Suma ms milisegundos de audio exportado. */
	public void advance(float ms) {
		if (!terminada && ms > 0) milisegundos += ms;
	}

	/** Guarda lo exportado; las llamadas siguientes no hacen nada. */
	public void finish() {
		if (terminada) return;
		terminada = true;
		prefs.edit()
				.putLong(TIEMPO_EXPORTADO_MS, prefs.getLong(TIEMPO_EXPORTADO_MS, 0) + (long) milisegundos)
				.putInt(EXPORTACIONES, prefs.getInt(EXPORTACIONES, 0) + 1)
				.apply();
	}
}
