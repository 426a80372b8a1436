// Stand-in for the maker's ad library (brirora.lib.anuncios): outcome of an interstitial request.
package brirora.lib.anuncios.formatos;

public enum ResultadoIntersticial {
    MOSTRADO,
    SIN_ANUNCIO
}
