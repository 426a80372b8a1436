// Stand-in for the maker's ad library brirora.lib.anuncios (an ad SDK facade; no ad service here).
// Consent counts as given, no ad is ever available (interstitials answer SIN_ANUNCIO, rewarded ads
// report that none could be shown, banners stay empty), while the clock of interruptions and the
// time settings the app sends are kept.
package brirora.lib.anuncios;

import android.app.Activity;
import android.util.Log;

import brirora.lib.anuncios.callbacks.Recompensa;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;

public final class GestorAnuncios {

    private static final String TAG = "GestorAnuncios";
    private static GestorAnuncios instancia;

    private final Intersticial intersticial = new Intersticial();
    private final Rewarded rewarded = new Rewarded();
    private final Reloj reloj = new Reloj();
    private final Config config = new Config();
    private final Consentimiento consentimiento = new Consentimiento();

    private GestorAnuncios() {
    }

    public static synchronized GestorAnuncios get() {
        if (instancia == null) instancia = new GestorAnuncios();
        return instancia;
    }

    /** Consent is taken as given; the ad service has nothing to start, so the callback runs now. */
    public void arranca(Activity act, Runnable alListo) {
        if (alListo != null) act.runOnUiThread(alListo);
    }

    /** There is no consent form to show: the callback runs as if it had been closed. */
    public void mostrarOpcionesPrivacidad(Activity act, Runnable alCerrar) {
        if (alCerrar != null) act.runOnUiThread(alCerrar);
    }

    public void actualizaTiempos(long sinAnuncios, long sinAnunciosFinal, long sinAnunciosInicial) {
        config.sinAnuncios = sinAnuncios;
        config.sinAnunciosFinal = sinAnunciosFinal;
        config.sinAnunciosInicial = sinAnunciosInicial;
        config.esperaBaseIntersticial = sinAnuncios;
    }

    public ControladorBanner nuevoBanner() {
        return new ControladorBanner();
    }

    /** No ad is ever shown, so a paid user, or one choosing files, changes nothing here. */
    public void notificaPremiumComprado() {
    }

    public void notificaPremiumRevocado() {
    }

    public void setEligiendoArchivos(boolean eligiendo) {
    }

    public Intersticial intersticial() {
        return intersticial;
    }

    public Rewarded rewarded() {
        return rewarded;
    }

    public Reloj reloj() {
        return reloj;
    }

    public Config config() {
        return config;
    }

    public Consentimiento consentimiento() {
        return consentimiento;
    }

    public static final class Intersticial {
        public void precargaSiNecesario() {
            Log.d(TAG, "interstitial preload: no ad service");
        }

        public ResultadoIntersticial muestraSiProcede(Activity act) {
            return ResultadoIntersticial.SIN_ANUNCIO;
        }
    }

    public static final class Rewarded {
        public void precargaSiNecesario() {
            Log.d(TAG, "rewarded preload: no ad service");
        }

        /** No rewarded ad is ever available: nothing is shown and the reward never comes. */
        public boolean muestra(Activity act, Recompensa alGanar) {
            return false;
        }

        public boolean muestra(Activity act, Recompensa alGanar, Runnable alCerrar) {
            return false;
        }
    }

    /** Times of the last ad and of the last own promotion; either one is an interruption. */
    public static final class Reloj {
        private long ultimoAnuncio;
        private long ultimaPromoPropia;

        public synchronized long tiempoDesdeUltimaInterrupcion() {
            return System.currentTimeMillis() - Math.max(ultimoAnuncio, ultimaPromoPropia);
        }

        public synchronized void marcaPromoPropia() {
            ultimaPromoPropia = System.currentTimeMillis();
        }

        public synchronized void PonTiempoUltimoAnuncio() {
            ultimoAnuncio = System.currentTimeMillis();
        }
    }

    /** Waits (as the app's server config gives them) between ads and own promotions. */
    public static final class Config {
        public long esperaBaseIntersticial = 60000L;
        public long sinAnuncios;
        public long sinAnunciosFinal;
        public long sinAnunciosInicial;
    }

    public static final class Consentimiento {
        /** Consent is given, so no ad ever goes unfilled for lack of it. */
        public boolean sinFillPorConsentimiento(Activity act) {
            return false;
        }
    }
}
