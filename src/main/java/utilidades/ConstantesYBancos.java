package utilidades;

import android.os.Build;

/**
 * Claves compartidas entre pantallas, nombre del banco de sonidos (SoundFont) de cada paquete de
 * instrumento y los rangos de los mandos de efectos.
 */
public class ConstantesYBancos {

	// Claves de extras y preferencias.
	/** Extra booleano: volver a la pantalla de consentimiento de anuncios. Vacia desactiva la comprobacion. */
	public static String claveDialogoPersonalizado = "dialogo_personalizado";
	/** Extra booleano devuelto por la grabacion: pedir voto. */
	public static String claveDeterminarVotarSocial = "determinar_votar_social";
	/** Extras enteros devueltos por SeleccionarModo. */
	public static String claveCambioModo = "cambio_modo";
	public static String claveNuevoAcordeBase = "nuevo_acorde_base";
	public static String claveNuevaEscala = "nueva_escala";
	public static String claveNuevaNotaBase = "nueva_nota_base";
	/** Preferencia booleana: permitir que otra app grabe la pantalla con el audio. */
	public static final String CADENA_GRABACION_EXTERNA_PANTALLA = "grabacion_externa_pantalla";

	// Bancos de sonido de guitarra, en src/main/assets. El indice es el paquete (pack_elegido, el
	// id del selector menos 1): 0 flamenca, 1 acustica, 2 pop, 3 rock, 4 electrica limpia, 5 banjo,
	// 6 doce cuerdas, 7 solista, 8 electrica, 9 jazz (como los mastiles de applyDesign y los
	// programas de FragmentoSesiones).
	private static final String[] BANCOS = {
			"guitarras/spanish.sf2",
			"guitarras/acoustic.sf2",
			"guitarras/pop.sf2",
			"guitarras/rock.sf2",
			"guitarras/clean_electric.sf2",
			"guitarras/banjo.sf2",
			"guitarras/twelve_strings.sf2",
			"guitarras/solo.sf2",
			"guitarras/electric.sf2",
			"guitarras/jazz.sf2"
	};

	/** Nombre del asset del SoundFont del paquete; un paquete desconocido da el del 0. */
	public static String dameNombrePresetPorNumero(int paquete) {
		if (paquete < 0 || paquete >= BANCOS.length) return BANCOS[0];
		return BANCOS[paquete];
	}

	// Reverb (BASS_FX Freeverb: sala y amortiguacion 0..1; nivel en dB).
	public static final float REVERB_SALA_MINIMA = 0.3f;
	public static final float REVERB_SALA_MAXIMA = 0.9f;
	public static final float REVERB_AMORTIGUA_MINIMA = 0.1f;
	public static final float REVERB_AMORTIGUA_MAXIMA = 0.7f;
	public static final float REVERB_NIVEL_MIN_DB = -30f;

	// Delay (DX8 echo: realimentacion y mezcla 0..100, tiempos 1..2000 ms).
	public static final float FEEDBACK_DELAY_MAXIMO = 70f;
	public static final float TIME_DELAY_MINIMO = 50f;
	public static final float TIME_DELAY_MAXIMO = 1000f;
	public static final float MIX_DELAY_MAXIMO = 60f;

	// Chorus (DX8: mezcla y profundidad 0..100, frecuencia 0..10 Hz, realimentacion -99..99).
	public static final float MIX_CHORUS_MAXIMO = 80f;
	public static final float CHORUS_SPEED_MINIMO = 0.2f;
	public static final float CHORUS_SPEED_MAXIMO = 5f;
	public static final float CHORUS_FBACK_MINIMO = 0f;
	public static final float CHORUS_FBACK_MAXIMO = 50f;
	public static final float CHORUS_DEPTH_MAXIMO = 60f;

	// Flanger (DX8: mezcla y profundidad 0..100, frecuencia 0..10 Hz, realimentacion -99..99).
	public static final float MIX_FLANGER_MAXIMO = 80f;
	public static final float FLANGER_SPEED_MINIMO = 0.05f;
	public static final float FLANGER_SPEED_MAXIMO = 2f;
	public static final float FLANGER_FBACK_MINIMO = -80f;
	public static final float FLANGER_FBACK_MAXIMO = 80f;
	public static final float FLANGER_DEPTH_MAXIMO = 100f;

	// Overdrive (BASS_FX BQF: frecuencias en Hz por debajo de Nyquist, ancho 0.1..4 octavas).
	public static final float OVERDRIVE_CUTOFF_MINIMO = 1500f;
	public static final float OVERDRIVE_CUTOFF_MAXIMO = 9000f;
	public static final float OVERDRIVE_CENTERFREQ_MINIMO = 400f;
	public static final float OVERDRIVE_CENTERFREQ_MAXIMO = 3000f;
	public static final float OVERDRIVE_ANCHO_OCTAVAS_MINIMO = 0.5f;
	public static final float OVERDRIVE_ANCHO_OCTAVAS_MAXIMO = 3f;

	/** Grados fuera del recorrido que aun se pegan al tope mas cercano. */
	private static final float TOLERANCIA_TOPES = 20f;

	/**
	 * Lleva un valor de mando 0..1 a [minimo, maximo] en escala logaritmica: 0 da el minimo,
	 * 1 el maximo y 0.5 la media geometrica. El valor se limita a 0..1.
	 */
	public static float escalaLog(float valor, float minimo, float maximo) {
		if (valor < 0f) valor = 0f;
		if (valor > 1f) valor = 1f;
		return (float) (minimo * Math.pow(maximo / minimo, valor));
	}

	/**
	 * Un angulo poco fuera de 0..rango (hasta TOLERANCIA_TOPES grados) se pega al tope mas
	 * cercano; el resto se devuelve igual, y quien llama lo descarta.
	 */
	public static float pegaATopes(float angulo, float rango) {
		if (angulo < 0f && angulo >= -TOLERANCIA_TOPES) return 0f;
		if (angulo > rango && angulo <= rango + TOLERANCIA_TOPES) return rango;
		return angulo;
	}

	/**
	 * Android 13 (API 33) o posterior: a una app con targetSdk 33 o mas WRITE_EXTERNAL_STORAGE ya
	 * nunca se le concede, asi que no se pide.
	 */
	public static boolean versionMayor33() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}
}
