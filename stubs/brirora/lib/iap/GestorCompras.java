// Stand-in for the maker's purchase library brirora.lib.iap (wraps Google Play Billing, which is not
// served here). The user is always unpaid: no price, no offer, a purchase can never start and the
// entitlement callback always reports "not premium". Nothing here sets paid; only a test can.
package brirora.lib.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import brirora.lib.iap.callbacks.OnEstadoDerechos;
import brirora.lib.iap.callbacks.OnResultadoCompra;

public final class GestorCompras {

    private static GestorCompras instancia;

    private final Handler principal = new Handler(Looper.getMainLooper());
    private boolean listo;
    /** Never set by this code: the user is unpaid. */
    private boolean premium;
    private OnEstadoDerechos onEstadoDerechos;
    private OnResultadoCompra onResultadoCompra;
    private WeakReference<Activity> actividad = new WeakReference<>(null);

    private GestorCompras() {
    }

    public static synchronized GestorCompras get() {
        if (instancia == null) instancia = new GestorCompras();
        return instancia;
    }

    public boolean estaListo() {
        return listo;
    }

    /** Connects to the (absent) store: the connection is up at once and entitlements are reported. */
    public void arranca() {
        listo = true;
        notificaDerechos();
    }

    /** No store, so no price is known. */
    public String precio() {
        return "";
    }

    /** No store, so there is never an offer. */
    public OfertaCompra ofertaActiva() {
        return null;
    }

    /** The purchase flow cannot start without a store. */
    public boolean compraPremium(Activity act) {
        return false;
    }

    /** Nothing was bought through a store, so there is nothing to consume. */
    public void consumeParaPruebas(String producto, Runnable alTerminar) {
        if (alTerminar != null) alTerminar.run();
    }

    public void setOnEstadoDerechos(OnEstadoDerechos listener) {
        onEstadoDerechos = listener;
    }

    public void setOnResultadoCompra(OnResultadoCompra listener) {
        onResultadoCompra = listener;
    }

    public void ataListenersA(Activity act) {
        actividad = new WeakReference<>(act);
        if (!listo) arranca();
    }

    /** Re-reads purchases: reports the entitlement again. */
    public void refresca() {
        if (!listo) {
            arranca();
        } else {
            notificaDerechos();
        }
    }

    private void notificaDerechos() {
        final OnEstadoDerechos l = onEstadoDerechos;
        if (l == null) return;
        final Activity act = actividad.get();
        if (act == null || act.isFinishing()) return;
        final boolean pagado = premium;
        principal.post(() -> l.onEstado(true, pagado));
    }
}
