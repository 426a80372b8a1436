package brirora.guitarsolohd;

import android.content.Context;
import android.content.SharedPreferences;

/** Una sola instancia de las preferencias "Preferencias" para todo el proceso. */
public class PreferencesProvider {

	private static SharedPreferences instancia;

	public static synchronized SharedPreferences getInstance(Context context) {
		if (instancia == null) {
			// El contexto de la aplicacion: una actividad puede redirigir su getSharedPreferences aqui.
			instancia = context.getApplicationContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		}
		return instancia;
	}
}
