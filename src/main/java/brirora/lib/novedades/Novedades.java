/*
 * Builds a "what's new" card in code from resource ids and hands it to a caller-supplied
 * Presentador. con starts the chain, titulo and fila add content, and muestraSiProcede checks,
 * then sets, a flag under the card's id in the novedades SharedPreferences file.
 */
package brirora.lib.novedades;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * "What's new" card: a title and rows of icon, heading and text. Each card has an id and is shown
 * once: after its presenter shows it, the id is stored and later calls do nothing.
 */
public class Novedades {

    private static final String PREFS = "novedades";

    /** Puts the built card on screen; returns whether it was shown. */
    public interface Presentador {
        /**
         * Returning false leaves the card unmarked, so it is offered again on a later call.
         */
        boolean muestra(View view);
    }

    private final Context contexto;
    private final String id;
    private int titulo;
    /**
     * Each row is {icon drawable, heading text, body text}, all resource ids, shown in insertion
     * order.
     */
    private final List<int[]> filas = new ArrayList<>();

    private Novedades(Context contexto, String id) {
        this.contexto = contexto;
        this.id = id;
    }

    public static Novedades con(Context contexto, String id) {
        return new Novedades(contexto, id);
    }

    public Novedades titulo(int idTexto) {
        this.titulo = idTexto;
        return this;
    }

    public Novedades fila(int icono, int idTitulo, int idTexto) {
        filas.add(new int[]{icono, idTitulo, idTexto});
        return this;
    }

    /** Shows the card through the presenter unless it was already shown; returns whether it was. */
    public boolean muestraSiProcede(Presentador presentador) {
        SharedPreferences prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored true under this id means the card was shown; a new id gives a card that shows
        // again.
        if (prefs.getBoolean(id, false)) return false;
        // The view is built fresh on each call, and only after the flag check passes.
        if (!presentador.muestra(construye())) return false;
        prefs.edit().putBoolean(id, true).apply();
        return true;
    }

    private View construye() {
        float d = contexto.getResources().getDisplayMetrics().density;
        // 16 dp in pixels: at density 2 this is 32 px, and half of it pads each row above and
        // below.
        int m = (int) (16 * d);
        LinearLayout tarjeta = new LinearLayout(contexto);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        tarjeta.setPadding(m, m, m, m);
        // A title id of 0, the default, leaves the card without a title.
        if (titulo != 0) {
            TextView t = new TextView(contexto);
            t.setText(titulo);
            t.setTextSize(22);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setGravity(Gravity.CENTER_HORIZONTAL);
            t.setPadding(0, 0, 0, m);
            tarjeta.addView(t);
        }
        for (int[] f : filas) {
            LinearLayout fila = new LinearLayout(contexto);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            fila.setPadding(0, m / 2, 0, m / 2);
            ImageView icono = new ImageView(contexto);
            icono.setImageResource(f[0]);
            // Icons are 40 dp squares: at density 2, 80 by 80 px.
            int lado = (int) (40 * d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
            lp.rightMargin = m;
            fila.addView(icono, lp);
            LinearLayout textos = new LinearLayout(contexto);
            textos.setOrientation(LinearLayout.VERTICAL);
            TextView cabecera = new TextView(contexto);
            cabecera.setText(f[1]);
            cabecera.setTextSize(17);
            cabecera.setTypeface(Typeface.DEFAULT_BOLD);
            TextView texto = new TextView(contexto);
            texto.setText(f[2]);
            texto.setTextSize(14);
            textos.addView(cabecera);
            textos.addView(texto);
            // Width 0 with weight 1 lets the text column take all the row width left after the
            // icon and its margin, so long text wraps beside the icon.
            fila.addView(textos, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tarjeta.addView(fila);
        }
        return tarjeta;
    }
}
