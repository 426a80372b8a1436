package brirora.guitarsolohd;

import android.content.SharedPreferences;

import com.un4seen.bass.BASS;

/**
 * Una exportacion de sesion a audio: da el tamano de los trozos que se leen del stream. Nada lee
 * lo exportado, asi que no se cuenta ni se guarda.
 */
public class ExportSession {

	/** Cantidad de bytes con la que se mide la velocidad del stream. */
	private static final long BYTES_REFERENCIA = 1 << 20;
	/**
	 * Los trozos se alinean a 8 bytes: un frame estereo en coma flotante, dos de 16 bits
	 * estereo o cuatro de 16 bits mono, sea cual sea el formato del stream.
	 */
	private static final int ALINEACION = 8;
	/** Formato de un stream de decodificacion MIDI por defecto: 44100 Hz, estereo, 16 bits. */
	private static final double BYTES_POR_SEGUNDO_DEFECTO = 44100 * 2 * 2;

	/** El stream solo hace falta para bytesForMillis. */
	public ExportSession(SharedPreferences prefs, int stream) {
	}

	/**
	 * Bytes de audio decodificado que dura ms milisegundos en ese stream, en frames enteros y
	 * nunca menos de uno. La velocidad del stream sale de BASS_ChannelBytes2Seconds; si el stream
	 * no es valido se usa el formato por defecto.
	 */
	public static int bytesForMillis(int stream, float ms) {
		double segundos = BASS.BASS_ChannelBytes2Seconds(stream, BYTES_REFERENCIA);
		double bytesPorSegundo = segundos > 0 ? BYTES_REFERENCIA / segundos : BYTES_POR_SEGUNDO_DEFECTO;
		long bytes = (long) (bytesPorSegundo * ms / 1000.0);
		bytes -= bytes % ALINEACION;
		return (int) Math.max(ALINEACION, bytes);
	}

	/** Se exportaron ms milisegundos mas de audio. */
	public void advance(float ms) {
	}

	/** La exportacion termino, completa o cancelada. */
	public void finish() {
	}
}
