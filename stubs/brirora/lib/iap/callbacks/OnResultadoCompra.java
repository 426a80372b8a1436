// Stand-in for the maker's purchase library brirora.lib.iap: outcome of a purchase flow.
package brirora.lib.iap.callbacks;

public interface OnResultadoCompra {
    void onCompletada(String productId);

    void onCancelada();

    void onPendiente(String productId);

    void onError(int responseCode, int googleResponseCode, String mensaje);
}
