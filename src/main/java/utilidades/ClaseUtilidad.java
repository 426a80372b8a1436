package utilidades;

import android.util.Log;

/**
 * Utilidades comunes de la libreria. Lleva el mismo nombre simple que
 * brirora.guitarsolohd.ClaseUtilidad (tablas de escalas y acordes); quien necesite las dos
 * importa una y escribe la otra con su paquete.
 */
public class ClaseUtilidad {

	private static final String ETIQUETA = "Logg";

	/** Traza de depuracion. */
	public static void Logg(String mensaje) {
		Log.d(ETIQUETA, String.valueOf(mensaje));
	}
}
