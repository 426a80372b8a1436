package utilidades;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Actividad base que aplica la orientacion que el usuario eligio en Ajustes. Ajustes guarda la
 * eleccion en la preferencia CLAVE_ORIENTACION de "Preferencias" y la actividad que la llamo se
 * recrea, con lo que onCreate la vuelve a aplicar.
 */
public class ActividadConRotacion extends AppCompatActivity {

	public static final String PREFERENCIAS = "Preferencias";
	/** Entero: ORIENTACION_SENSOR, ORIENTACION_HORIZONTAL o ORIENTACION_HORIZONTAL_INVERTIDA. */
	public static final String CLAVE_ORIENTACION = "orientacion";
	/** Apaisada, del lado que indique el sensor (valor por defecto). */
	public static final int ORIENTACION_SENSOR = 0;
	public static final int ORIENTACION_HORIZONTAL = 1;
	public static final int ORIENTACION_HORIZONTAL_INVERTIDA = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aplicaOrientacion();
	}

	/** Fija la orientacion guardada; un valor desconocido cuenta como ORIENTACION_SENSOR. */
	public void aplicaOrientacion() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
		int orientacion;
		switch (prefs.getInt(CLAVE_ORIENTACION, ORIENTACION_SENSOR)) {
			case ORIENTACION_HORIZONTAL:
				orientacion = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case ORIENTACION_HORIZONTAL_INVERTIDA:
				orientacion = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientacion = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		if (getRequestedOrientation() != orientacion) setRequestedOrientation(orientacion);
	}

	/** La actividad se esta cerrando o ya se destruyo: no se deben abrir dialogos. */
	public boolean estaCerrando() {
		return isFinishing() || isDestroyed();
	}

	/** Hay conexion de red, sin la cual ningun anuncio puede cargarse. */
	@SuppressWarnings("deprecation")
	public boolean anunciosDisponibles(Activity actividad) {
		ConnectivityManager cm = (ConnectivityManager) actividad.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo red = cm.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	/**
	 * Tras el turno de un intersticial. Una pantalla de anuncio puede haber cambiado la
	 * orientacion pedida, asi que se vuelve a aplicar la del usuario.
	 */
	public void trasIntersticial() {
		aplicaOrientacion();
	}
}
