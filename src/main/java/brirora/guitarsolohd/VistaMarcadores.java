package brirora.guitarsolohd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Dibuja sobre las cuerdas un marcador en cada traste pisado (por el dedo o por la
 * reproduccion), del color de su cuerda. Un traste recien soltado se apaga en
 * EstadoMastil.DURACION_APAGADO segundos. La vista ocupa lo mismo que el mastil: 25 trastes a lo
 * ancho y las cuerdas a las alturas de VistaCuerdas.PORCENTAJES_VERTICALES.
 */
public class VistaMarcadores extends View {

	/** Color ARGB de cada cuerda, de la 0 (sexta, grave) a la 5 (primera, aguda). */
	public static int[] coloresCuerdas = new int[]{
			0xFFE53935, // rojo
			0xFFFB8C00, // naranja
			0xFFFDD835, // amarillo
			0xFF43A047, // verde
			0xFF1E88E5, // azul
			0xFF8E24AA  // violeta
	};

	private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ovalo = new RectF();
	private EstadoMastil estado;
	private VistaCuerdas vistaCuerdas;
	private int modo;
	private boolean modoZurdo;
	/** Factor con el que se estiro a lo ancho la imagen del mastil; los marcadores se estiran igual. */
	private float estirado = 1f;

	public VistaMarcadores(Context context) {
		super(context);
		pintura.setStyle(Paint.Style.FILL);
	}

	public void ponEstado(EstadoMastil e) { estado = e; invalidate(); }
	public void ponVistaCuerdas(VistaCuerdas v) { vistaCuerdas = v; invalidate(); }
	public void ponModo(int m) { modo = m; invalidate(); }
	public void ponModoZurdo(boolean z) { modoZurdo = z; invalidate(); }
	public void ponEstirado(float e) { estirado = e > 0f ? e : 1f; invalidate(); }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (estado == null) return;
		float ancho = getWidth();
		float alto = getHeight();
		if (ancho <= 0f || alto <= 0f) return;

		float traste = ancho / EstadoMastil.NUMERO_TRASTES;
		float radio = alto * 0.045f;
		// En el modo 2 la zona tras la linea divisoria es para rasguear: alli no hay trastes.
		float divisoria = (modo == SeleccionarModo.MODO_ACORDE && vistaCuerdas != null) ? vistaCuerdas.dameXLineaDivisoria() : Float.NaN;
		long ahora = System.nanoTime();
		boolean apagandose = false;

		for (int idx = 0; idx < EstadoMastil.NUMERO_INSTRUMENTOS; idx++) {
			int cuerda = idx / EstadoMastil.NUMERO_TRASTES;
			int t = idx % EstadoMastil.NUMERO_TRASTES;
			int alfa;
			if (estado.presionadaTecla[idx] || estado.presionadaTeclaPlayA[idx]) {
				alfa = 255;
			} else if (estado.instanteApagado[idx] != 0L) {
				float pasado = (ahora - estado.instanteApagado[idx]) / 1_000_000_000f;
				if (pasado >= EstadoMastil.DURACION_APAGADO) continue;
				alfa = (int) (255 * (1f - pasado / EstadoMastil.DURACION_APAGADO));
				apagandose = true;
			} else {
				continue;
			}
			float cx = traste * (t + 0.5f);
			if (modoZurdo) cx = ancho - cx;
			if (!Float.isNaN(divisoria) && (modoZurdo ? cx < divisoria : cx > divisoria)) continue;
			float cy = VistaCuerdas.PORCENTAJES_VERTICALES[5 - cuerda] * alto;
			pintura.setColor(coloresCuerdas[cuerda % coloresCuerdas.length]);
			pintura.setAlpha(alfa);
			ovalo.set(cx - radio * estirado, cy - radio, cx + radio * estirado, cy + radio);
			canvas.drawOval(ovalo, pintura);
		}
		if (apagandose) postInvalidateOnAnimation();
	}
}
