package brirora.guitarsolohd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

import brirora.lib.anuncios.GestorAnuncios;

// Oculta el splash y activa autoScroll; en el primer arranque lanza el tour y en los
// demás muestra el cartel de novedades o, si no sale, pide el cartel VIP.
class StartupTimerTask extends TimerTask {
    final GuitarSoloHDActivity activity;


    StartupTimerTask(GuitarSoloHDActivity owner) {
        activity = owner;
    }

    @Override
    public void run() {
        // A TimerTask runs on the timer's thread, so views are only touched inside this UI
        // runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have closed before the timer fires.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.animacionSplash.setVisible(false,800);
                activity.autoScroll = true;

                SharedPreferences settings = activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                boolean primerarranque=(!settings.getBoolean("tutorial_mostrado", false));
                // The flag is saved before the 1 s delay, so the tour is not offered again even if
                // the activity closes first.
                if (primerarranque) {
                    // Marcar como mostrado antes del retardo
                    settings.edit().putBoolean("tutorial_mostrado", true).apply();
                    // Tour interactivo al cabo de 1 s
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            try {
                                activity.muestraTutorialGuitarraExterna();
                            } catch (Exception e) { /* si falla, el tour se omite */ }
                        }
                    }, 1000);
                } else {
                    // The news dialog takes priority. The VIP offer is only requested when no news
                    // dialog was shown, after more than two fades, and more than 25 s after the
                    // last interruption.
                    if (activity.isAppInForeground(activity) && GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() > 25000 && activity.muestraNovedadesSiProcede()) {
                        utilidades.ClaseUtilidad.Logg("arranque: sale el cartel de novedades, sin VIP este arranque");
                    } else if (GuitarSoloHDActivity.numeroEjecuciones > 2 && activity.isAppInForeground(activity) && GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() > 25000){ utilidades.ClaseUtilidad.Logg("arranque: se pide el cartel VIP");activity.offerVipDefault();
                    }
                }
            }
        });
    }
}
