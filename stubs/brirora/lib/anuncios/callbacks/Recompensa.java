// Stand-in for the maker's ad library (brirora.lib.anuncios): callback for a rewarded ad's reward.
package brirora.lib.anuncios.callbacks;

public interface Recompensa {
    void alGanar(int cantidad);
}
