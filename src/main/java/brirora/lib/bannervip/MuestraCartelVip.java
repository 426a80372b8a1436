package brirora.lib.bannervip;

import android.app.Activity;
import android.content.Intent;

/** Opens {@link PantallaVIP} with the extras it reads, with an offer if one was given. */
public class MuestraCartelVip {

    private String ofertaPrecioCompleto;
    private int ofertaPorcentaje;
    private long ofertaFin;
    private String ofertaCampana;

    /** Remembers a discount offer for the next screen opened. */
    public void oferta(String precioCompleto, int porcentaje, long finMillis, String campana) {
        this.ofertaPrecioCompleto = precioCompleto;
        this.ofertaPorcentaje = porcentaje;
        this.ofertaFin = finMillis;
        this.ofertaCampana = campana;
    }

    /**
     * Starts the VIP screen for a result. {@code posicionBorrar} lists benefits to hide ({-1}:
     * none), {@code portrait} picks the portrait layout and {@code suscripcion} the subscription
     * mode instead of the one-time purchase.
     */
    public void openVipforResult(Activity actividad, int codigo, int[] posicionBorrar, String precio,
                                 boolean portrait, boolean suscripcion) {
        Intent i = new Intent(actividad, PantallaVIP.class);
        i.putExtra("posicion_borrar", posicionBorrar);
        i.putExtra("precio", precio);
        i.putExtra("portrait", portrait);
        if (suscripcion) i.putExtra("modo", "suscripcion");
        if (ofertaPrecioCompleto != null) {
            i.putExtra("ofertaPrecioCompleto", ofertaPrecioCompleto);
            i.putExtra("ofertaPorcentaje", ofertaPorcentaje);
            i.putExtra("ofertaFin", ofertaFin);
            i.putExtra("ofertaCampana", ofertaCampana);
        }
        actividad.startActivityForResult(i, codigo);
    }
}
