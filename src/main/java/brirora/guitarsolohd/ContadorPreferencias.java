package brirora.guitarsolohd;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Contadores de uso guardados en las preferencias. La actividad cuenta las ejecuciones
 * ("ejecuciones"); aqui se guarda la fecha de la primera, que lee ControlVoto.
 */
public class ContadorPreferencias {

	public static final String FECHA_PRIMERA_EJECUCION = "fecha_primera_ejecucion";

	/** En cada arranque; primeraVez solo en el primero de todos. */
	public static void registra(Activity actividad, SharedPreferences prefs, boolean primeraVez) {
		if (primeraVez || !prefs.contains(FECHA_PRIMERA_EJECUCION)) {
			prefs.edit().putLong(FECHA_PRIMERA_EJECUCION, System.currentTimeMillis()).apply();
		}
	}

	/** Se abrio el selector de instrumentos. Nada lee ese uso: no se guarda. */
	public static void registraAperturaSelector(SharedPreferences prefs) {
	}

	/** Se cerro el selector, con cualquier resultado. Nada lee ese uso: no se guarda. */
	public static void registraCierreSelector(Activity actividad, SharedPreferences prefs) {
	}
}
