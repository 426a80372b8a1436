package utilidades;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import brirora.guitar.solo.hd.R;

/**
 * Peticion de valoracion de la app en la tienda. Toca cuando el usuario lleva al menos
 * EJECUCIONES_MINIMAS arranques y DIAS_ENTRE_PETICIONES dias desde la primera ejecucion y desde
 * la ultima peticion. Quien ya valoro o eligio no volver a verla no la vuelve a ver, ni forzada.
 */
public class ControlVoto {

	public static final String VOTO_RESPONDIDO = "voto_respondido";
	public static final String VOTO_ULTIMA_PETICION = "voto_ultima_peticion";
	static final int EJECUCIONES_MINIMAS = 5;
	static final long DIAS_ENTRE_PETICIONES = 3;
	private static final long MS_DIA = 24L * 60 * 60 * 1000;

	/**
	 * Muestra la peticion si toca o si se fuerza (p. ej. tras una grabacion que la pide).
	 * Devuelve si se mostro.
	 */
	public static boolean pideVoto(boolean forzar, final Activity actividad, final Context contexto) {
		if (actividad.isFinishing() || actividad.isDestroyed()) return false;
		final SharedPreferences prefs = contexto.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		if (prefs.getBoolean(VOTO_RESPONDIDO, false)) return false;
		long ahora = System.currentTimeMillis();
		if (!forzar && !toca(prefs, ahora)) return false;

		prefs.edit().putLong(VOTO_ULTIMA_PETICION, ahora).apply();
		new AlertDialog.Builder(actividad)
				.setTitle(R.string.voto_titulo)
				.setMessage(R.string.voto_mensaje)
				.setPositiveButton(R.string.voto_valorar, (dialogo, boton) -> {
					prefs.edit().putBoolean(VOTO_RESPONDIDO, true).apply();
					abreTienda(actividad);
				})
				.setNeutralButton(R.string.voto_mas_tarde, null)
				.setNegativeButton(R.string.no_volver_a_mostrar,
						(dialogo, boton) -> prefs.edit().putBoolean(VOTO_RESPONDIDO, true).apply())
				.show();
		return true;
	}

	private static boolean toca(SharedPreferences prefs, long ahora) {
		if (prefs.getInt("ejecuciones", 0) < EJECUCIONES_MINIMAS) return false;
		long espera = DIAS_ENTRE_PETICIONES * MS_DIA;
		long primera = prefs.getLong("fecha_primera_ejecucion", ahora);
		if (ahora - primera < espera) return false;
		return ahora - prefs.getLong(VOTO_ULTIMA_PETICION, 0) >= espera;
	}

	private static void abreTienda(Activity actividad) {
		String paquete = actividad.getPackageName();
		try {
			actividad.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paquete)));
		} catch (ActivityNotFoundException sinTienda) {
			try {
				actividad.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + paquete)));
			} catch (ActivityNotFoundException sinNavegador) {
				ClaseUtilidad.Logg("no se puede abrir la tienda");
			}
		}
	}
}
