// Stand-in for the maker's purchase library brirora.lib.iap: entitlement report (store connected,
// premium owned).
package brirora.lib.iap.callbacks;

public interface OnEstadoDerechos {
    void onEstado(boolean conectado, boolean premium);
}
