package brirora.guitarsolohd;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Aplicacion. Todo el trabajo de audio (arranque y cierre de BASS, efectos, exportacion) pasa
 * por ejecutaTask: un unico hilo de fondo que ejecuta las tareas en el orden en que llegan.
 */
public class MyApplication extends Application {

	private final ExecutorService tareas = Executors.newSingleThreadExecutor(r -> {
		Thread hilo = new Thread(r, "MyApplication-tareas");
		hilo.setDaemon(true);
		return hilo;
	});

	/** Pone la tarea en cola; se ejecuta despues de todas las anteriores, en el mismo hilo. */
	public void ejecutaTask(Runnable tarea) {
		tareas.execute(() -> {
			try {
				tarea.run();
			} catch (RuntimeException e) {
				// Una tarea que falla no debe parar las siguientes.
				utilidades.ClaseUtilidad.Logg("error en tarea " + e);
			}
		});
	}
}
