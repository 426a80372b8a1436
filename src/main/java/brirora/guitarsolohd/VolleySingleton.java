/*
 * Creates one Volley request queue on the first getInstance call, built from the application
 * context, and gives every caller that same queue.
 */
package brirora.guitarsolohd;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** Cola de peticiones de Volley compartida por toda la aplicacion. */
public class VolleySingleton {

	private static VolleySingleton instancia;
	private final RequestQueue cola;

	private VolleySingleton(Context context) {
		cola = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		// Because the method is synchronized, concurrent first calls share one instance; the
		// context passed on later calls is ignored.
		if (instancia == null) instancia = new VolleySingleton(context);
		return instancia;
	}

	public <T> void addToRequestQueue(Request<T> peticion) {
		cola.add(peticion);
	}
}
