package brirora.guitarsolohd;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Contadores de uso guardados en las preferencias. La actividad cuenta las ejecuciones
 * ("ejecuciones"); aqui se guardan las fechas y el uso del selector de instrumentos.
 */
public class ContadorPreferencias {

	public static final String FECHA_PRIMERA_EJECUCION = "fecha_primera_ejecucion";
	public static final String FECHA_ULTIMA_EJECUCION = "fecha_ultima_ejecucion";
	public static final String APERTURAS_SELECTOR = "aperturas_selector";
	public static final String CIERRES_SELECTOR = "cierres_selector";
	public static final String SELECTOR_ABIERTO_DESDE = "selector_abierto_desde";
	public static final String TIEMPO_EN_SELECTOR = "tiempo_en_selector";

	/** En cada arranque; primeraVez solo en el primero de todos. */
	public static void registra(Activity actividad, SharedPreferences prefs, boolean primeraVez) {
		long ahora = System.currentTimeMillis();
		SharedPreferences.Editor ed = prefs.edit();
		if (primeraVez || !prefs.contains(FECHA_PRIMERA_EJECUCION)) ed.putLong(FECHA_PRIMERA_EJECUCION, ahora);
		ed.putLong(FECHA_ULTIMA_EJECUCION, ahora);
		ed.apply();
	}

	/** Se abrio el selector de instrumentos. */
	public static void registraAperturaSelector(SharedPreferences prefs) {
		prefs.edit()
				.putInt(APERTURAS_SELECTOR, prefs.getInt(APERTURAS_SELECTOR, 0) + 1)
				.putLong(SELECTOR_ABIERTO_DESDE, System.currentTimeMillis())
				.apply();
	}

	/** Se cerro el selector (con cualquier resultado): suma el tiempo que estuvo abierto. */
	public static void registraCierreSelector(Activity actividad, SharedPreferences prefs) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(CIERRES_SELECTOR, prefs.getInt(CIERRES_SELECTOR, 0) + 1);
		long desde = prefs.getLong(SELECTOR_ABIERTO_DESDE, 0);
		if (desde > 0) {
			long abierto = Math.max(0, System.currentTimeMillis() - desde);
			ed.putLong(TIEMPO_EN_SELECTOR, prefs.getLong(TIEMPO_EN_SELECTOR, 0) + abierto);
			ed.remove(SELECTOR_ABIERTO_DESDE);
		}
		ed.apply();
	}
}
