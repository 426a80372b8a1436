package brirora.guitarsolohd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import brirora.guitar.solo.hd.R;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.meta.Text;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tablatura de seis cuerdas que sigue al reloj de reproduccion: una pauta horizontal
 * que se desplaza o, maximizada, filas de compases.
 */
public class VistaTab extends View
{
    /** Sincronia con el pulso: el dibujo pide el tick actual y se refresca en cada frame. */
    public interface Reloj { long tickActual(); }
    /** Canal para el salto: una celda tocada avisa a quien quiere sincronizar audio y vista. */
    public interface AlSaltar { void salta(long tick); }

    /** Una celda de la tablatura: una nota vista en su pulso, en una cuerda, a un traste. */
    static class TabNote
    {
        final long startTick;
        long      endTick;
        final int string; // pista - 1; se dibuja en la linea 5 - string
        final int fret;
        /** Tecnica de ejecucion: "" normal, "h" hammer-on, "p" pull-off, "b" bend, "~" vibrato,
         *  "x" muted, "<>" traste fijado por CC 20, "/" slide hacia arriba, "\" slide hacia abajo. */
        String    technique = "";
        long      slurStart = -1; // pulso de la nota anterior si hay ligadura
        int       bendValue; // amplitud maxima del pitch bend, para distinguir 1/4..full

        TabNote(long t, int s, int f) { startTick = t; string = s; fret = f; }
    }

    private final List<TabNote>  notas       = new ArrayList<>();
    private final List<Long>     compases    = new ArrayList<>(); // pulsos (480/negra) donde empieza cada compas
    private final Paint          pLinea      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint          pTexto      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint          pEtiqueta   = new Paint(Paint.ANTI_ALIAS_FLAG); // tecnica, sobre la linea
    private final Paint          pFondoNota  = new Paint(Paint.ANTI_ALIAS_FLAG); // rellena la linea bajo la cifra
    private final Paint          pCursor     = new Paint(Paint.ANTI_ALIAS_FLAG); // linea temporal del pulso actual
    private final Paint          pLigadura   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint          pCompas     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF          rectAux     = new RectF();
    private final List<Long>     inicioCompas = new ArrayList<>(); // pulso con el que empieza cada fila de la vista maximizada
    private final Path           pathAux      = new Path();
	/** Pulsos que caben en una fila de la vista maximizada. */
	private long                 espacioPulso;

    private Reloj           reloj;
    private AlSaltar        alSaltar;
    private Runnable        alTocarBoton;
    private Drawable        iconoMax;
    private Drawable        iconoMin;
    private boolean         animando;
    private boolean         maximizada;
    private float           zoom        = 0.36f; // fraccion del alto que ocupa cada fila maximizada
    private boolean         siguiendo;    // el dedo ha movido la vista: ya no sigue al reloj
    private long            tirTick;      // pulso en el margen de la pauta libre
    private float           tirFila;      // fila superior de la vista maximizada libre
    private int             modoToque;    // lo que esta haciendo el dedo, fijado al bajar
    private boolean         arrastrado;
    private float           bajoX, bajoY;
    private long            bajoTick;
    private float           bajoFila;
    // Texto de sesion que trae el MIDI cuando viene de Guitar Pro.
    public  volatile String textoSesion;
    private int             idxActual; // fila del reloj en la vista maximizada

    // Metricas de la pauta y de las filas, para traducir un toque a un pulso.
    private float filaPx;      // altura de cada fila en pantalla
    private float x0De;        // margen izquierdo de la pauta, donde cae tickPauta
    private float pxPendiente; // pixeles por pulso en la pauta
    private long  tickPauta;   // pulso dibujado en el margen de la pauta
    private final List<float[]> lFilas = new ArrayList<>(); // geometria de cada fila dibujada
    private Drawable        iconoAhora;
    private final Paint     pFondoBoton = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VistaTab(Context c) { super(c); inicioPinceles(c); }

    public VistaTab(Context c, AttributeSet a) { super(c, a); inicioPinceles(c); }

    private void inicioPinceles(Context c)
    {
        int fondo = Color.rgb(244, 241, 234);
        setBackgroundColor(fondo);
        pLinea.setColor(Color.rgb(154, 150, 142)); // cuerdas, casi gris
        pCompas.setColor(Color.rgb(85, 82, 76)); // las barras de compas mas oscuras
        Typeface f = null;
        // If the font cannot be loaded, the default typeface is used.
        try { f = ResourcesCompat.getFont(c, R.font.montserrat_medium); } catch (Exception ignored) {}
        pTexto.setColor(Color.rgb(30, 30, 30));
        pTexto.setTextAlign(Paint.Align.CENTER);
        if (f != null) pTexto.setTypeface(Typeface.create(f, Typeface.BOLD)); // las cifras con mas cuerpo
        pEtiqueta.setColor(Color.rgb(0, 131, 143));
        pEtiqueta.setTextAlign(Paint.Align.CENTER);
        if (f != null) pEtiqueta.setTypeface(f);
        pFondoNota.setColor(fondo); // rompe la linea bajo cada cifra
        pCursor.setColor(Color.rgb(77, 208, 225));
        pLigadura.setColor(Color.rgb(0, 131, 143));
        pLigadura.setStyle(Paint.Style.STROKE);
        pLigadura.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Carga el MIDI: la pista 1 es la cuerda 0 y asi sucesivamente. Devuelve las notas leidas. */
    public int lee(InputStream is, int[] afinacion, int trastes)
    {
        textoSesion = null;
        List<TabNote> leidas  = new ArrayList<>();
        List<Long>    marcas  = new ArrayList<>();
        try
        {
            MidiFile mid = new MidiFile(is);
            List<MidiTrack> pistas = mid.getTracks();
            // Every tick is scaled to 480 per quarter; Math.max avoids dividing by zero. For
            // example, resolution 960 gives escala 0.5, so tick 1920 becomes 960.
            double escala = 480.0 / Math.max(1, mid.getResolution()); // pulsos normalizados a 480 por negra
            for (int p = 0; p < pistas.size(); p++)
            {
                for (MidiEvent ev : pistas.get(p).getEvents())
                    if (ev instanceof Text)
                    {
                        String t = ((Text) ev).getText();
                        analizaCompases(t, marcas, escala);
                        // Only texts marked as coming from Guitar Pro are kept, and the last one
                        // read wins.
                        if (t != null && t.contains("\"origen\": \"guitarpro\"")) textoSesion = t;
                    }
                // Track 0 never yields notes, but its Text events are still read above for bars
                // and session text.
                int cuerda = p - 1; // pista 1 = cuerda 0
                if (cuerda < 0 || cuerda >= afinacion.length) continue;
                TabNote abierta = null;
                int notaAnt = -1; // nota de la anterior, para slides y ligados
                int amplitud = 0, oscilo = 0, bendAnt = 0; // amplitud maxima, oscilaciones y ultimo valor del bend
                boolean sube = false; // el bend esta subiendo
                boolean suelta = false; // la nota abierta ya se ha soltado
                int traste = -1; // traste fijado por un CC 20 para la nota siguiente
                long derrapeT = -1; // el pulso del ultimo CC 84 (portamento)
                for (MidiEvent ev : pistas.get(p).getEvents())
                {
                    long t = Math.round(ev.getTick() * escala);
                    if (ev instanceof Controller)
                    {
                        Controller cc = (Controller) ev;
                        // The CC 20 fret waits for the next sounding NoteOn, which consumes it. CC
                        // 84 only makes a slide when it shares the note's tick.
                        if (cc.getControllerType() == 20) traste = cc.getValue();
                        else if (cc.getControllerType() == 84) derrapeT = t;
                    }
                    else if (ev instanceof PitchBend)
                    {
                        // Pitch bend is centred at 8192, so d is the distance from rest, from 0 to
                        // 8192.
                        int d = Math.abs(((PitchBend) ev).getBendAmount() - 8192);
                        if (abierta != null && !suelta)
                        {
                            amplitud = Math.max(amplitud, d);
                            if      (d > bendAnt) sube = true;          // sigue subiendo
                            else if (d < bendAnt && sube) { oscilo++; sube = false; } // invierte: una oscilacion mas
                            bendAnt = d;
                        }
                    }
                    else if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0)
                    {
                        if (abierta != null) marcar(abierta, amplitud, oscilo);
                        NoteOn no = (NoteOn) ev;
                        // A hidden note resets the bend state and the CC 20 fret, but abierta and
                        // notaAnt stay. A later slur or slide therefore links to the note before
                        // the hidden one.
                        if (no.getVelocity() == 101) // nota oculta: se omite
                        {
                            amplitud = 0; oscilo = 0; bendAnt = 0; sube = false; traste = -1;
                            continue;
                        }
                        int nota = no.getNoteValue();
                        int f = traste >= 0 ? traste : nota - afinacion[cuerda];
                        if (f < 0 || f >= trastes)
                        {
                            amplitud = 0; oscilo = 0; bendAnt = 0; sube = false; traste = -1;
                            continue;
                        }
                        // A new note on the same string cuts the previous one at its own start,
                        // even if that note already has an end from a release.
                        if (abierta != null && abierta.endTick > t) abierta.endTick = t; // la anterior acaba donde empieza esta
                        TabNote nueva = new TabNote(t, cuerda, f);
                        // The default length is one quarter, kept until a release or the next note
                        // shortens it.
                        nueva.endTick = t + 480;
                        // Precedence: a fret fixed by CC 20, then velocity 80 (muted), then a CC
                        // 84 on this exact tick (slide), then velocity 100 with a different pitch
                        // (hammer-on or pull-off).
                        if      (traste >= 0) nueva.technique = "<>";
                        else if (no.getVelocity() == 80) nueva.technique = "x"; // muted
                        else if (derrapeT == t && notaAnt >= 0)
                            nueva.technique = nota >= notaAnt ? "/" : "\\"; // slide up / down
                        else if (no.getVelocity() == 100 && notaAnt >= 0 && nota != notaAnt)
                            nueva.technique = nota > notaAnt ? "h" : "p";
                        // Los ligados y slides enlazan con la nota anterior.
                        if (abierta != null && (nueva.technique.equals("h") || nueva.technique.equals("p")
                                || nueva.technique.equals("/") || nueva.technique.equals("\\")))
                            nueva.slurStart = abierta.startTick;
                        leidas.add(nueva);
                        notaAnt = nota; abierta = nueva; suelta = false;
                        amplitud = 0; oscilo = 0; bendAnt = 0; sube = false; traste = -1;
                    }
                    else if ((ev instanceof NoteOff || (ev instanceof NoteOn)) && abierta != null)
                    {
                        int nota = ev instanceof NoteOff ? ((NoteOff) ev).getNoteValue()
                                                         : ((NoteOn) ev).getNoteValue();
                        // Any NoteOff, or NoteOn with velocity 0, whose value is not 0 closes the
                        // open note. The end is only set while it still holds the default of start
                        // + 480, so the first release wins.
                        if (nota != 0 && t >= abierta.startTick && abierta.endTick == abierta.startTick + 480)
                            abierta.endTick = t;
                        marcar(abierta, amplitud, oscilo); // el bend muere con la nota
                        amplitud = 0; oscilo = 0; bendAnt = 0; sube = false; suelta = true;
                    }
                }
                if (abierta != null) marcar(abierta, amplitud, oscilo);
            }
        }
        catch (Exception e) { leidas.clear(); }
        // Notes from all strings are sorted by start tick. primeraNota, the early break in
        // dibujaTramo, marcaProximas and zonas all rely on this order. List.sort is stable, so
        // equal starts keep track order.
        leidas.sort((a, b) -> Long.compare(a.startTick, b.startTick));
        // Swapping the lists happens on the UI thread, so onDraw never walks a half-filled list
        // while lee runs elsewhere. The count is returned before this runs.
        post(() ->
        {
            notas.clear();
            notas.addAll(leidas);
            compases.clear();
            compases.addAll(marcas);
            inicioCompas.clear(); // que vuelva a calcular con este tema
            invalidate();
        });

		return leidas.size();
    }

    /** Un bend suficiente convierte la nota en bend, o en vibrato si oscila dos veces o mas. */
    private static void marcar(TabNote n, int amplitud, int oscilaciones)
    {
        // 512 is 1/16 of the full bend range. A note that already has a technique keeps it.
        if (amplitud >= 512 && n.technique.isEmpty())
        {
            n.technique = oscilaciones >= 2 ? "~" : "b";
            n.bendValue = amplitud;
        }
    }

    @Override
    protected void onDraw(Canvas lienzo)
    {
        super.onDraw(lienzo);
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;

        long tick = reloj != null ? reloj.tickActual() : 0;
        if (maximizada) dibujaFilas(lienzo, w, h, tick);
        else            dibujaPauta(lienzo, w, h, tick);
        dibujaBotones(lienzo);
        // While animando is set, every frame schedules the next one.
        if (animando) postInvalidateOnAnimation();
    }

    /** Pauta horizontal: el pulso actual (o el elegido con el dedo) queda junto al margen izquierdo. */
    private void dibujaPauta(Canvas lienzo, int w, int h, long tick)
    {
        float alto = h;
        // fpc is the gap between strings. Seven gaps fit in the height (five between strings plus
        // margins), capped at 16 dp.
        float fpc = Math.min(alto / 7f, getResources().getDisplayMetrics().density * 16f);
        float altoPauta = fpc * 7f;
        float y0 = (alto - altoPauta) / 2f;
        float ancho = w;
        float x0 = ancho * 0.18f;
        float util = ancho - x0;
        // The visible span is clamped between 960 and 7680 ticks (2 to 16 quarters). For example,
        // util 800 px with fpc 32 gives 800 / 0.5344 ≈ 1497 ticks.
        long ticksVisibles = Math.max(960, Math.min(7680, (long)(util / (0.0167f * fpc))));
        float pxTick = util / ticksVisibles;
        long ancla = siguiendo ? tirTick : tick;
        x0De = x0;
        pxPendiente = pxTick;
        tickPauta = ancla;
        dibujaTramo(lienzo, 0f, ancho, y0 + fpc, fpc, ancla, x0, pxTick,
                ancla - (long)(x0 / pxTick) - 960, ticksVisibles + ancla + 960, tick, false);
        pCursor.setStrokeWidth(Math.max(2f, fpc * 0.14f));
        float cx = x0 + (tick - ancla) * pxTick;
        if (cx >= 0 && cx <= ancho)
        {
            float marg = fpc * 0.4f;
            lienzo.drawLine(cx, y0 + marg, cx, y0 + altoPauta - marg, pCursor);
        }
    }

    /** Maximizada: filas de compases; anclada al reloj o desplazada con el dedo. */
    private void dibujaFilas(Canvas lienzo, int w, int h, long tick)
    {
        float dp = getResources().getDisplayMetrics().density;
        float alto = h;
        float fpc = Math.min(zoom * alto / 7f, 16f * dp);
        // Each row takes 6.3 string gaps; the 0.05 absorbs rounding when the height is almost a
        // whole number of rows.
        int nFilas = Math.max(1, (int)(alto / (6.3f * fpc) + 0.05f));
        float altoFila = alto / nFilas;
        pTexto.setTextSize(fpc);
        float x0 = dp * 26f + pTexto.measureText("10") * 0.85f + fpc * 0.3f;
        float ancho = w;
        float der = ancho - fpc * 0.6f;
        float util = der - x0;
        long ticksFila = Math.max(960, (long)(util / (0.014f * fpc)));
		// Rows are rebuilt after a new song (inicioCompas cleared) or when the row width changes
		// by more than 10%, so small size jitter does not reflow the bars.
		if (inicioCompas.isEmpty() || Math.abs(ticksFila - espacioPulso) > espacioPulso / 10)
		{ espacioPulso = ticksFila; reconstruyeCompases(); }
        int idx = indiceDe(tick);
        idxActual = idx;
        filaPx = altoFila;
		// While dragging, tope is fractional and rows are drawn offset by the fraction.
		float tope = siguiendo ? tirFila : idx;
		int ini = (int)Math.floor(tope);
        lFilas.clear();
        // One extra row covers the partly visible row at the bottom when tope is fractional.
        for (int i = 0; i <= nFilas; i++) // una fila mas, por si arranca a mitad
        {
			int c = ini + i;
			if (c >= inicioCompas.size()) break;
			float y = (c - tope) * altoFila;
            if (y >= alto) break;
			long d = inicioCompas.get(c);
			// The last row has no following start, so it spans espacioPulso ticks.
			long e = c + 1 < inicioCompas.size() ? inicioCompas.get(c + 1) : espacioPulso + d;
			// Math.max keeps a zero-length row from dividing by zero.
			float pxTick = util / Math.max(1, e - d);
			// La geometria de la fila, para traducir un toque a un pulso.
			lFilas.add(new float[]{ y, altoFila, d, e, x0, pxTick });
            lienzo.save();
            // The clip keeps labels, slurs and vibrato from spilling into neighbouring rows.
            lienzo.clipRect(0, Math.max(0, y), ancho, y + altoFila);
            dibujaTramo(lienzo, x0 - pTexto.measureText("10") * 0.85f, der, y + fpc, fpc, d, x0, pxTick,
                    d - 1, e - 1, tick, true);
            if (c == idx)
            {
                float cx = x0 + (tick - d) * pxTick;
                pCursor.setStrokeWidth(Math.max(2f, fpc * 0.14f));
                float marg = fpc * 0.4f;
                lienzo.drawLine(cx, y + marg, cx, y + 6 * fpc + marg, pCursor);
            }
            lienzo.restore();
        }
    }

    /** Pinta las cuerdas, las barras de compas y las notas entre dos pulsos. */
    private void dibujaTramo(Canvas lienzo, float xIni, float xFin, float y, float fpc, long base, float x0,
            float pxTick, long iniTick, long finTick, long tick, boolean bordes)
    {
        pLinea.setStrokeWidth(Math.max(1f, fpc * 0.056f));
        pCompas.setStrokeWidth(Math.max(1.5f, fpc * 0.084f));
        for (int s = 0; s < 6; s++)
        {
            float ys = y + s * fpc;
            lienzo.drawLine(xIni, ys, xFin, ys, pLinea);
        }
        if (bordes) // los dos extremos de la fila
        {
            float yFin = y + fpc * 5f;
            lienzo.drawLine(xIni, y, xIni, yFin, pCompas);
            lienzo.drawLine(xFin, y, xFin, yFin, pCompas);
        }
        pTexto.setTextSize(1f * fpc);
        float aEti = pTexto.measureText("10") * 0.85f;
        for (long bt : compases) // las barras verticales, sobre las cuerdas
            if (bt >= iniTick && bt <= finTick && (!bordes || bt > 1 + iniTick))
            {
                // pxTick is the pixels per tick. Bars are shifted left by aEti so they fall
                // before the digit centred on the bar's tick.
                float bx = x0 + (bt - base) * pxTick - aEti;
                lienzo.drawLine(bx, y, bx, y + fpc * 5f, pCompas);
            }
        float tamEtiqueta = fpc * 0.6f;
        pEtiqueta.setTextSize(tamEtiqueta);
        float grosor = fpc * 0.08f;
        pLigadura.setStrokeWidth(Math.max(2f, grosor));
        float altoDig = pTexto.descent() - pTexto.ascent();
		for (int i = primeraNota(iniTick); i < notas.size(); i++)
		{
			TabNote n = notas.get(i);
			if (n.startTick > finTick) break;
			float cx = x0 + (n.startTick - base) * pxTick;
			float cy = y + (5 - n.string) * fpc;
			String v = n.technique.equals("x") ? "x"
					: n.technique.equals("<>") ? "<" + n.fret + ">"
					: String.valueOf(n.fret);
			float rx = pTexto.measureText(v);
			int a = n.startTick < tick ? 110 : 255; // ya pasadas, se atenuan
			float mitad = rx / 2f;
			float izq = cx - mitad;
			float mitadAlto = altoDig / 2f;
			float dcha = mitad + cx;
			float dchaFondo = dcha + grosor;
			rectAux.set(izq - grosor, cy - mitadAlto, dchaFondo, cy + mitadAlto);
			// The background rectangle hides the string line behind the digit.
			lienzo.drawRect(rectAux, pFondoNota);
			pTexto.setAlpha(a);
			lienzo.drawText(v, cx, cy - (pTexto.ascent() + pTexto.descent()) / 2f, pTexto);
			pEtiqueta.setAlpha(a);
			pLigadura.setAlpha(a);
			if (n.slurStart >= 0) { // ligadura desde la nota anterior
				float desdeX = Math.max(xIni, x0 + (n.slurStart - base) * pxTick + fpc * 0.35f);
				float post = izq - fpc * 0.05f;
				// A slur or slide is only drawn with more than 0.2 string gaps of room.
				if (post - desdeX > fpc * 0.2f)
					if (!n.technique.equals("h") && !n.technique.equals("p")) // el slide es un trazo recto
					{
						boolean sube = n.technique.equals("/");
						lienzo.drawLine(desdeX + fpc * 0.1f, cy + (sube ? 1 : -1) * fpc * 0.22f,
								post - fpc * 0.1f, cy + (sube ? -1 : 1) * fpc * 0.22f, pLigadura);
					}
					else
					{
						rectAux.set(desdeX, cy - 0.95f * fpc, post, cy - 0.25f * fpc);
						lienzo.drawArc(rectAux, 180, 180, false, pLigadura);
						// La letra sobre la curva, con fondo para que no la corte el arco.
						float tam = pEtiqueta.getTextSize();
						pEtiqueta.setTextSize(0.48f * fpc);
						float mx = (desdeX + post) / 2f, my = cy - 0.46f * fpc;
						float wv = pEtiqueta.measureText(n.technique) / 2f;
						float pad = fpc * 0.04f;
						float hv = wv + pad;
						rectAux.set(mx - hv, pEtiqueta.ascent() * 0.8f + my, hv + mx, pad + my);
						lienzo.drawRect(rectAux, pFondoNota);
						lienzo.drawText(n.technique, mx, my, pEtiqueta);
						pEtiqueta.setTextSize(tam);
					}
			}
			else if (n.technique.equals("~")) {
				float x = dcha + fpc * 0.12f;
				// Vibrato runs to the note end, at most 4 string gaps long and at least one label
				// width.
				float x2 = Math.min(x0 + (n.endTick - base) * pxTick, fpc * 4.0f + x);
				if (x2 - x < tamEtiqueta) x2 = x + tamEtiqueta;
				dibujaVibrato(lienzo, x, x2, cy - fpc * 0.5f, fpc * 0.13f, fpc * 0.38f);
			}
			else if (n.technique.equals("b")) {
				// El bend: curva que sube hasta una flecha y la fraccion al lado.
				float x1 = dchaFondo, x2 = fpc * 0.62f + x1, y1 = cy - fpc * 0.05f, y2 = cy - fpc * 0.92f;
				pathAux.reset();
				pathAux.moveTo(x1, y1);
				pathAux.quadTo(x2, y1, x2, y2); // la tangente llega vertical: la flecha entra recta
				lienzo.drawPath(pathAux, pLigadura);
				float ma = fpc * 0.16f;
				lienzo.drawLine(x2, y2, x2 - ma, y2 + ma, pLigadura);
				lienzo.drawLine(x2, y2, x2 + ma, y2 + ma, pLigadura);
				// The fraction is amplitude over 8191. For example, 4096 gives 0.5, shown as ½.
				// The minimum bend of 512 gives about 0.06, shown as ¼.
				float r = n.bendValue / 8191f;
				String t = r >= 0.875f ? "full" : r >= 0.625f ? "\u00be" : r >= 0.375f ? "\u00bd" : "\u00bc";
				pEtiqueta.setTextAlign(Paint.Align.LEFT);
				lienzo.drawText(t, x2 + ma * 1.3f, y2 + fpc * 0.3f, pEtiqueta);
				pEtiqueta.setTextAlign(Paint.Align.CENTER);
			}
		}
    }

    /** Primera nota que empieza en el pulso dado o despues (busqueda binaria). */
    private int primeraNota(long tick)
    {
        int lo = 0, hi = notas.size();
        while (lo < hi)
        {
            // The unsigned shift keeps the midpoint from overflowing.
            int mid = (lo + hi) >>> 1;
            if (notas.get(mid).startTick < tick) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /** Ultima fila de la vista maximizada que empieza en el pulso dado o antes. */
    private int indiceDe(long tick)
    {
        int idx = 0;
        // Returns 0 when there are no rows or the tick falls before the first row.
        for (int i = 0; i < inicioCompas.size() && inicioCompas.get(i) <= tick; i++) idx = i;
        return idx;
    }

    /** Botones de maximizar/minimizar y, si la vista va libre, el de volver al pulso actual. */
    private void dibujaBotones(Canvas lienzo)
    {
        if (alTocarBoton == null) return;
        if (iconoMax == null)
        {
            Context c = getContext();
            iconoMax = ContextCompat.getDrawable(c, R.drawable.ic_tab_maximizar);
            iconoMin = ContextCompat.getDrawable(c, R.drawable.ic_tab_minimizar);
            pFondoBoton.setColor(Color.argb(230, 244, 241, 234));
        }
        float dp = getResources().getDisplayMetrics().density;
        float radio = 4 * dp;
        // The drawn button spans 4 dp to 30 dp from the corner.
        int m = Math.round(radio), t = Math.round(30 * dp);
        rectAux.set(m, m, t, t);
        lienzo.drawRoundRect(rectAux, radio, radio, pFondoBoton);
        Drawable ic = maximizada ? iconoMin : iconoMax;
        if (ic != null)
        {
            ic.setBounds(m, m, t, t);
            ic.draw(lienzo);
        }

        // Mientras la vista va libre, la tecla Ahora, en espejo a la derecha.
        if (siguiendo)
        {
            if (iconoAhora == null) iconoAhora = ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_ahora);
			int a = getWidth();
			int izq = a - t, der = a - m;
			rectAux.set(izq, m, der, t);
			lienzo.drawRoundRect(rectAux, radio, radio, pFondoBoton);
			int pad = Math.round(dp * 3); // el icono, algo mas pequeno que su fondo
            if (iconoAhora != null)
            {
				iconoAhora.setBounds(izq + pad, m + pad, der - pad, t - pad);
                iconoAhora.draw(lienzo);
            }
        }
    }

    /** Ondulacion sobre una nota sostenida: el trazado clasico del vibrato. */
    private void dibujaVibrato(Canvas c, float x, float x2, float y, float amp, float onda)
    {
        pathAux.reset();
		pathAux.moveTo(x, y);
		float largo = x2 - x;
		// At least four segments, about eight per wavelength.
		int segs = Math.max(4, (int)(largo / (onda / 8f)));
		for (int i = 1; i <= segs; i++) {
			float xs = i * largo / segs + x;
			pathAux.lineTo(xs, y - (float)Math.sin((xs - x) * 2 * Math.PI / onda) * amp);
		}
        c.drawPath(pathAux, pLigadura);
    }

    /** Vuelve a seguir al reloj. */
    private void parouVuelve()
    {
        siguiendo = false;
        invalidate();
    }

    /** Botones, arrastre para desplazar la vista y toque para saltar a un pulso. */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        float dp = getResources().getDisplayMetrics().density, t = 48 * dp;
        switch (e.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            // Touch areas are 48 dp, larger than the 30 dp buttons drawn. Returning false with no
            // listener lets the parent take the gesture.
            if (alTocarBoton != null && e.getX() <= t && e.getY() <= t) modoToque = 1; // maximizar/minimizar
			else if (siguiendo && e.getX() >= getWidth() - t && e.getY() <= t) modoToque = 2; // la tecla Ahora
			else if (alSaltar != null) modoToque = 3; // arrastre o salto
            else { modoToque = 0; return false; }
            bajoX = e.getX(); bajoY = e.getY();
            arrastrado = false;
            // El punto de partida del arrastre: la vista libre o la que sigue al reloj.
            bajoTick = siguiendo ? tirTick : tickPauta;
            bajoFila = siguiendo ? tirFila : idxActual;
            // This stops a scrolling parent from stealing the drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            if (modoToque != 3) return true;
				float desp = maximizada ? e.getY() - bajoY : e.getX() - bajoX;
                // Movement up to 8 dp still counts as a tap.
                if (!arrastrado && Math.abs(desp) <= 8 * dp) return true; // aun es un toque: no mover la vista
                arrastrado = true;
			if (maximizada) {
				if (filaPx <= 0 || inicioCompas.isEmpty()) return true;
				// Dragging down shows earlier rows; the result is clamped to the first and last
				// row.
				tirFila = Math.max(0, Math.min(inicioCompas.size() - 1, bajoFila - desp / filaPx));
			} else {
				if (pxPendiente <= 0) return true;
				// Dragging right moves back in time, never before tick 0.
				tirTick = Math.max(0, bajoTick - (long)(desp / pxPendiente));
			}
			siguiendo = true;
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
				// The button only fires if the finger is released still inside its area.
				if (modoToque == 1 && e.getX() <= t && e.getY() <= t) {
					siguiendo = false;
					alTocarBoton.run();
					performClick();
				} else if (modoToque == 2) {
					parouVuelve();
					performClick();
				} else if (modoToque == 3 && arrastrado && maximizada) {
				// After a drag the view snaps to a whole row.
				tirFila = Math.round(tirFila); // la vista queda ajustada a una fila entera
				invalidate();
			} else if (modoToque == 3 && !arrastrado) {
            // Un toque sin arrastrar: salta el reproductor al pulso tocado.
				long dest = tickAtPoint(e.getX(), e.getY());
				if (dest >= 0) {
					siguiendo = false;
					alSaltar.salta(dest);
					performClick();
					invalidate();
				}
            }
            modoToque = 0;
            return true;
        case MotionEvent.ACTION_CANCEL:
            modoToque = 0;
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    public void anima(boolean si) { animando = si; if (si) postInvalidateOnAnimation(); }

    public void ponReloj(Reloj r) { reloj = r; }

    public void alSaltar(AlSaltar l) { alSaltar = l; }

    public void alTocarBoton(Runnable r) { alTocarBoton = r; }

    /** Maximizada o no, con su zoom propio; al cambiar de modo vuelve a seguir al reloj. */
    public void ponMaximizada(boolean m, float z) { if (m != maximizada) siguiendo = false; maximizada = m; zoom = z; invalidate(); }

    /** Marca las celdas (cuerda * trastes + traste) que suenan entre dos pulsos. Devuelve si ha cambiado algo. */
    public boolean marcaProximas(long desde, long hasta, boolean[] marca, int trastes)
    {
		// Notes starting in [desde, hasta) are marked. Cells outside the array are ignored, and
		// marca is only overwritten when the result differs.
		int ini = primeraNota(desde);
        boolean[] nuevo = new boolean[marca.length];
        for (int i = ini; i < notas.size(); i++)
        {
            TabNote n = notas.get(i);
            if (n.startTick >= hasta) break;
            int c = n.string * trastes + n.fret;
            if (c >= 0 && c < nuevo.length) nuevo[c] = true;
        }
		boolean cambio = !Arrays.equals(nuevo, marca);
        if (cambio) System.arraycopy(nuevo, 0, marca, 0, marca.length);
        return cambio;
    }

    /** Agrupa las notas en zonas: una zona se corta cuando el hueco hasta la siguiente nota llega al dado. */
    public List<long[]> zonas(long hueco)
    {
        List<long[]> lista = new ArrayList<>();
        long[] actual = null;
        for (TabNote n : notas)
        {
            // The gap is measured from the zone's latest end, not the previous start. With hueco
            // 960, a zone ending at 1000 absorbs a note starting at 1800.
            if (actual != null && n.startTick - actual[1] < hueco)
            {
                actual[1] = Math.max(actual[1], n.endTick);
                continue;
            }
            actual = new long[]{ n.startTick, n.endTick };
            lista.add(actual);
        }
        return lista;
    }

	/** Inicios de fila: barras de compas, sin que una fila pase de espacioPulso salvo que un compas no quepa. */
	private void reconstruyeCompases()
	{ inicioCompas.clear(); long fin = notas.isEmpty() ? 0 : notas.get(notas.size() - 1).endTick;
		List<Long> marcas = new ArrayList<>(compases);
		// Rows always start at tick 0, even when the first bar mark is later.
		if (marcas.isEmpty() || marcas.get(0) > 0) marcas.add(0, 0L); // la pista puede arrancar en otro compas
		// Bars of 1920 ticks (four quarters at 480) are added until one lies past the end of the
		// last note. Because the test is <=, there is always at least one.
		long ultima = marcas.get(marcas.size() - 1); while (ultima <= fin) { // compases de 1920 hasta el final
			ultima += 1920; marcas.add(ultima); }
		inicioCompas.add(marcas.get(0)); long ultimaVisible = marcas.get(0);
		// The last mark only closes the final bar; it never starts a row.
		for (int m = 1; m + 1 < marcas.size(); m++) { // nueva fila si el compas siguiente ya no cabe en esta
			long at = marcas.get(m), siguiente = marcas.get(m + 1);
			// A new row starts at a bar when the bar after it would end more than espacioPulso
			// past the current row start. A single bar longer than espacioPulso still gets its own
			// row.
			if (at > ultimaVisible && siguiente - ultimaVisible > espacioPulso) { inicioCompas.add(at); ultimaVisible = at; }
		}
	}

    /** Lee los compases del JSON que trae un texto del MIDI. */
    private static void analizaCompases(String texto, List<Long> marcas, double escala)
    {
        if (texto == null || !texto.contains("compases")) return;
        try
        {
            JSONArray c = new JSONObject(texto).getJSONArray("compases");
            for (int i = 0; i < c.length(); i++) marcas.add(Math.round(c.getLong(i) * escala));
        }
        catch (Exception e) { /* sin compases validos se queda con los leidos hasta aqui */ }
    }

	/** Inicio del compas que contiene el pulso; sin marcas previas, multiplo de 1920. */
	public long compasDe(long tick) { long base = -1;
		for (long m : compases) { if (m > tick) break; base = m; }
		// This relies on compases being ascending. For example, with no mark before 5000 the
		// result is 3840.
		return base >= 0 ? base : tick / 1920 * 1920; }

	/** El inicio del compas siguiente al pulso. */
	public long finDeCompas(long tick) {
		// For example, with no mark after 5000 the result is 5760.
		for (long m : compases) if (m > tick) return m; return (tick / 1920 + 1) * 1920; }

	/** El pulso en que cae un toque: por la fila tocada si esta maximizada, por la pauta si no. */
    private long tickAtPoint(float x, float y)
    {
        if (!maximizada)
        {
            if (pxPendiente <= 0) return -1;
            // A tap left of the margin gives a tick before the anchor, clamped at 0.
            long pulso = tickPauta + (long)((x - x0De) / pxPendiente);
            return Math.max(0, pulso);
        }
        for (float[] fila : lFilas)
        {
            // A row cut by the top edge only counts from y = 0.
            float top = Math.max(0, fila[0]);
            if (y < top) continue;
            if (y >= fila[0] + fila[1]) continue;
            long d = (long) fila[2];
			// The tick is clamped to the row, from d to e - 1.
			return Math.max(d, Math.min((long) fila[3] - 1, d + (long)((x - fila[4]) / fila[5]))); // dentro de la fila
        }
        return -1;
    }
}
