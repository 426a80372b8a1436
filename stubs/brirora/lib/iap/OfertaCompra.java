// Stand-in for the maker's purchase library brirora.lib.iap: a discount offer on the premium
// product (the stand-in store never has one, see GestorCompras.ofertaActiva).
package brirora.lib.iap;

public final class OfertaCompra {

    private final String precio;
    private final String precioCompleto;
    private final int porcentaje;
    private final long finMillis;
    private final String campana;

    public OfertaCompra(String precio, String precioCompleto, int porcentaje, long finMillis, String campana) {
        this.precio = precio;
        this.precioCompleto = precioCompleto;
        this.porcentaje = porcentaje;
        this.finMillis = finMillis;
        this.campana = campana;
    }

    public String getPrecio() {
        return precio;
    }

    public String getPrecioCompleto() {
        return precioCompleto;
    }

    public int getPorcentaje() {
        return porcentaje;
    }

    public long getFinMillis() {
        return finMillis;
    }

    public String getCampana() {
        return campana;
    }
}
