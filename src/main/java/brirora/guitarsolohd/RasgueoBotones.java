package brirora.guitarsolohd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import brirora.guitar.solo.hd.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

/**
 * Botones de rasgueo junto al mastil, en una columna vertical:
 *   flecha arriba -> rasgueo de la primera cuerda a la ultima
 *   flecha abajo  -> rasgueo de la ultima cuerda hacia la primera (hasta cuatro cuerdas)
 *   parar         -> corta lo que este sonando
 */
public class RasgueoBotones
{
    // Interfaz que implementa la Activity.
    public interface Mastil
    {
        int indiceEnAcorde(int cuerda);
        void toca(int indice, int velocidad);
        void para(int indice);
        void ilumina(int indice, boolean on);
    }

    private final Activity actividad;
    private final int numCuerdas;
    private final Mastil mastil;

    // Cuerda -> indice de mastil que esta sonando, -1 si muda.
    private final int[] cuerdaActiva;

    // Token de los toques programados, para poder cancelarlos juntos.
    private final Object lock = new Object();
    // Indices iluminados pendientes de apagar.
    private final HashSet encendidas = new HashSet();

    private final Handler manejador = new Handler(Looper.getMainLooper());
    private final Random azar = new Random();

    private int pulsosArriba, pulsosAbajo, pulsosParar;

    // Botones del rasgueo
    private final Button botonArriba, botonAbajo, botonParar;

    // Columna con los 3 botones, apilados en vertical. La Activity la situa al lado del mastil con situa().
    public final LinearLayout columna;
    // Trastes por cuerda para prueba(); null en uso normal.
    private int[] ordenPrueba;

    public RasgueoBotones(Activity act, int nCuerdas, Mastil busMastil)
    {
        actividad = act;
        numCuerdas = nCuerdas;
        mastil = busMastil;

        // All strings start muted.
        cuerdaActiva = new int[nCuerdas];
        Arrays.fill(cuerdaActiva, -1);

        columna = new LinearLayout(act);
        columna.setOrientation(LinearLayout.VERTICAL);
        columna.setGravity(Gravity.CENTER_HORIZONTAL);

        botonArriba = creaBoton("\u2191", R.string.rasgueo_arriba);
        botonArriba.setOnClickListener(view -> { pulsosArriba++; rasguea(true); });
        columna.addView(botonArriba);

        botonAbajo = creaBoton("\u2193", R.string.rasgueo_abajo);
        botonAbajo.setOnClickListener(view -> { pulsosAbajo++; rasguea(false); });
        columna.addView(botonAbajo);

        botonParar = creaBoton(act.getString(R.string.rasgueo_parar), R.string.rasgueo_parar);
        botonParar.setOnClickListener(view -> { pulsosParar++; corta(); });
        columna.addView(botonParar);
    }

    private Button creaBoton(String texto, int descripcionId)
    {
        Button boton = new Button(actividad);
        boton.setText(texto);
        boton.setAllCaps(false);
        boton.setContentDescription(actividad.getString(descripcionId));
        boton.setBackground(ContextCompat.getDrawable(actividad, R.drawable.selector_rasgueo));
        boton.setTextColor(0xFFFFFFFF);

        try
        {
            boton.setTypeface(ResourcesCompat.getFont(actividad, brirora.lib.social.R.font.montserrat_bold));
        }
        catch (Exception e)
        {
            // Si la fuente no se puede cargar, se queda la de por defecto.
        }
        boton.setShadowLayer(4.0f, 0, 1.5f, 0xAA000000);
        boton.setStateListAnimator(null);
        boton.setMinHeight(0);
        boton.setMinimumHeight(0);
        boton.setMinWidth(0);
        boton.setMinimumWidth(0);
        return boton;
    }

    private void tocaYIlumina(int cuerda, int indice, int velocidad)
    {
        mastil.toca(indice, velocidad);
        cuerdaActiva[cuerda] = indice;
        mastil.ilumina(indice, true);
        encendidas.add(indice);
        // The 160 ms light-off has no token, so corta does not cancel it and turns the lights off
        // itself.
        manejador.postDelayed(() ->
        {
            mastil.ilumina(indice, false);
            encendidas.remove(indice);
        }, 160);
    }

    private void postea(Runnable tarea, long retraso)
    {
        // Every strum note carries the lock token, so removeCallbacksAndMessages(lock) cancels
        // them all at once. They all run on the main looper.
        manejador.postAtTime(tarea, lock, SystemClock.uptimeMillis() + retraso);
    }

    private int indiceDeCuerda(int cuerda)
    {
        if (ordenPrueba == null) return mastil.indiceEnAcorde(cuerda);
        if (cuerda < 0 || cuerda >= ordenPrueba.length) return -1;
        int traste = ordenPrueba[cuerda];
        // The test index is string times 25 plus fret, so string 2, fret 3 gives 53. A negative
        // fret mutes the string.
        return traste < 0 ? -1 : cuerda * EstadoMastil.NUMERO_TRASTES + traste;
    }

    private void rasguea(boolean haciaAbajo)
    {
        // A new strum cancels any notes still pending from the previous one.
        manejador.removeCallbacksAndMessages(lock);
        int desde = haciaAbajo ? 0 : numCuerdas - 1;
        // The upward strum covers at most four strings. With six strings it plays 5, 4, 3 and 2,
        // and with three or fewer it plays them all.
        int hasta = haciaAbajo ? numCuerdas - 1 : Math.max(0, numCuerdas - 4);
        int paso = haciaAbajo ? 1 : -1;

        long espera = 0;
        long desfase = haciaAbajo ? 14 : 11;
        // Velocidad base del rasgueo; cada cuerda varia un poco alrededor de ella.
        int velocidadBase = haciaAbajo ? 104 + azar.nextInt(13) : 80 + azar.nextInt(13);
        for (int cuerda = desde; ; cuerda += paso)
        {
            int indice = indiceDeCuerda(cuerda);
            if (indice >= 0)
            {
                // The base is 104..116 when haciaAbajo and 80..92 otherwise. Each string adds up
                // to 5 either way, clamped to 30..125.
                int velocidad = Math.max(30, Math.min(125, velocidadBase + azar.nextInt(11) - 5));
                int cuerdaCapturada = cuerda;
                postea(() -> tocaCuerda(cuerdaCapturada, indice, velocidad), espera);
                // Notes are spaced 14 ms, plus or minus 3, when haciaAbajo, and 11 ms, plus or
                // minus 3, otherwise. A muted string adds no gap.
                espera += desfase + azar.nextInt(7) - 3;
            }
            if (cuerda == hasta) break;
        }
    }

    private void tocaCuerda(int cuerda, int indice, int velocidad)
    {
        // Each string holds one note, and the previous one is stopped first.
        int vieja = cuerdaActiva[cuerda];
        if (vieja >= 0)
        {
            mastil.para(vieja);
            cuerdaActiva[cuerda] = -1;
            // Misma nota: se espera un poco para que el nuevo toque se oiga.
            if (vieja == indice)
            {
                postea(() -> tocaYIlumina(cuerda, indice, velocidad), 6);
                return;
            }
        }
        tocaYIlumina(cuerda, indice, velocidad);
    }

    public void anotaUso()
    {
        // Nothing is logged if no button was pressed since the last call, and the counters reset
        // after logging.
        if (pulsosArriba + pulsosAbajo + pulsosParar == 0) return;

        Bundle params = new Bundle();
        params.putString("instrumento", "guitarra");
        params.putLong("abajo", pulsosArriba);
        params.putLong("arriba", pulsosAbajo);
        params.putLong("parar", pulsosParar);
        FirebaseAnalytics.getInstance(actividad).logEvent("rasgueo_botones", params);
        pulsosParar = pulsosAbajo = pulsosArriba  = 0;
    }

    public void corta()
    {
        manejador.removeCallbacksAndMessages(lock);
        for (int cuerda = 0; cuerda < numCuerdas; cuerda++)
        {
            int indice = cuerdaActiva[cuerda];
            if (indice >= 0)
            {
                mastil.para(indice);
                cuerdaActiva[cuerda] = -1;
            }
        }
        for (Iterator it = encendidas.iterator(); it.hasNext(); ) mastil.ilumina(((Integer) it.next()), false);
        encendidas.clear();
    }

    public void muestra(boolean visible)
    {
        columna.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hiding the column also stops every sounding string.
        if (!visible) corta();
    }

    // Lanza un rasgueo hacia abajo con los trastes dados, sin consultar al Mastil.
    public void prueba(int[] orden)
    {
        ordenPrueba = orden;
        rasguea(true);
        // Indices are resolved inside the rasguea loop before any note plays, so clearing this at
        // once leaves the posted notes intact.
        ordenPrueba = null;
    }

    // Coloca la columna junto al mastil y reparte el alto entre sus tres botones.
    public void situa(int anchoLayout, int anchoMastil, int altoMastil, boolean zurdo, int topeAlto, float tamanoTexto)
    {
        // With anchoLayout 2000 and anchoMastil 300, anchoMax is 200, the panel is 160 wide and
        // the gap is 30. Left-handed (zurdo), the centre is 1100 and the panel starts at 910. Otherwise the
        // centre is 900 and it starts at 930.
        float anchoMax = anchoLayout / 4.0f - anchoMastil;
        int panelAncho = Math.max(1, (int)(anchoMax * 0.80f));
        int holgura = Math.max(1, (int)(anchoMax * 0.15f));
        int centroMedioLayout;
        if (zurdo) centroMedioLayout = anchoLayout * 5 / 8 - anchoMastil / 2;
        else centroMedioLayout = anchoLayout * 3 / 8 + anchoMastil / 2;
        int panelLeft = zurdo ? centroMedioLayout - holgura - panelAncho: centroMedioLayout + holgura;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(panelAncho, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.leftMargin = panelLeft;
        columna.setLayoutParams(params);

        // With altoMastil 1000 and topeAlto 10, each button is 180 high, leaving room for its top
        // and bottom margins.
        int altoBoton = Math.max(1, altoMastil / 5 - topeAlto * 2);
        Button[] botones = { botonArriba, botonAbajo, botonParar };
        for (Button boton : botones)
        {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(panelAncho, altoBoton);
            bp.setMargins(0, topeAlto, 0, topeAlto);
            boton.setLayoutParams(bp);
            boton.setPadding(0, 0, 0, 0);   // el padding por defecto se come el texto en botones tan bajos
            // El texto del parar es mas pequeño que el de las flechas.
            boton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (boton == botonParar ? 0.7f : 1.6f) * tamanoTexto);
        }
    }
}
