/*
 * Shows the settings screen, writes every change to the preferences as soon as it happens, and
 * records in banderas which changes the main activity must react to. Transposition is kept as a
 * stored value around TRANSPOSICION_NEUTRA and speed as an index into VELOCIDADES; both are
 * redrawn as text after each step. Every exit goes through devuelve, which packs the flags, the
 * current transposition and an optional action key into a RESULT_OK intent. onSaveInstanceState
 * keeps the flags and the transposition across recreation.
 */
package brirora.guitarsolohd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import brirora.guitar.solo.hd.R;

import utilidades.ActividadConRotacion;
import utilidades.ConstantesYBancos;

/**
 * Ajustes (peticion 2318 de GuitarSoloHDActivity). Recibe "transpose" y "metronomo_sonando".
 * Cada opcion se guarda en "Preferencias" en cuanto cambia y deja su bandera en el resultado,
 * que la actividad principal lee en onActivityResult: las acciones (VIP, efectos, metronomo,
 * zoom) cierran la pantalla al momento; el resto vuelve al pulsar Listo o atras.
 */
public class Settings extends ActividadConRotacion implements View.OnClickListener {

	// Transposicion tal y como la guarda la actividad: 2 es sin transponer (ajustaNota suma
	// transposicion - 2).
	static final int TRANSPOSICION_NEUTRA = 2;
	/**
	 * Steps are allowed only within this many semitones either way of neutral, so the stored value
	 * ranges from -10 to 14.
	 */
	static final int SEMITONOS_MAXIMOS = 12;
	// Las velocidades de reproduccion son las de la actividad principal.
	private static final float[] VELOCIDADES = GuitarSoloHDActivity.VELOCIDADES;

	private SharedPreferences preferencias;
	// Banderas del resultado que no cierran la pantalla; se conservan si la pantalla se recrea.
	private final Bundle banderas = new Bundle();
	private int transposicion;
	private int indiceVelocidad;
	private TextView textoTransposicion;
	private TextView textoVelocidad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		preferencias = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
		// Flags gathered before a recreation are merged back so they still reach the result.
		if (savedInstanceState != null) banderas.putAll(savedInstanceState.getBundle("banderas"));

		transposicion = getIntent().getIntExtra("transpose", preferencias.getInt("transpose", TRANSPOSICION_NEUTRA));
		// Priority order: the value saved in the instance state, then the intent extra, then the
		// preference, then neutral.
		if (savedInstanceState != null) transposicion = savedInstanceState.getInt("transpose", transposicion);
		textoTransposicion = findViewById(R.id.ajustesTransposicion);
		muestraTransposicion();

		// A stored speed that is not in the list snaps to the nearest entry.
		indiceVelocidad = indiceVelocidad(preferencias.getFloat("velocidadReproduccion", 1.0f));
		textoVelocidad = findViewById(R.id.ajustesVelocidad);
		muestraVelocidad();

		CheckBox dropD = findViewById(R.id.ajustesDropD);
		// Drop D is stored as the int 1 or 0; any other stored value shows as unchecked.
		dropD.setChecked(preferencias.getInt("afinacion_instrumento", 0) == 1);
		dropD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton boton, boolean marcado) {
				preferencias.edit().putInt("afinacion_instrumento", marcado ? 1 : 0).apply();
				banderas.putBoolean("cambiada_afinacion", true);
			}
		});
		enlazaCasilla(R.id.ajustesZurdo, "modoZurdo", "cambiado_zurdo");
		enlazaCasilla(R.id.ajustesGrabacion, ConstantesYBancos.CADENA_GRABACION_EXTERNA_PANTALLA, "cambiado_grabacion");
		// A null flag means the choice is saved but the main activity is not told about it.
		enlazaCasilla(R.id.ajustesAtajoJack, "atajo_jack", null);

		RadioGroup orientacion = findViewById(R.id.ajustesOrientacion);
		orientacion.check(idOrientacion(preferencias.getInt(CLAVE_ORIENTACION, ORIENTACION_SENSOR)));
		orientacion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup grupo, int id) {
				int valor = id == R.id.ajustesOrientacionHorizontal ? ORIENTACION_HORIZONTAL
						: id == R.id.ajustesOrientacionInvertida ? ORIENTACION_HORIZONTAL_INVERTIDA
						: ORIENTACION_SENSOR;
				// Nothing is written, flagged or reapplied when the chosen orientation equals the
				// one already stored.
				if (valor == preferencias.getInt(CLAVE_ORIENTACION, ORIENTACION_SENSOR)) return;
				preferencias.edit().putInt(CLAVE_ORIENTACION, valor).apply();
				banderas.putBoolean("orientacion_cambiada", true);
				aplicaOrientacion();
			}
		});

		Button metronomo = findViewById(R.id.ajustesMetronomo);
		// The label follows the extra sent by the caller, so it reads "stop" only if the metronome
		// was playing on entry.
		metronomo.setText(getIntent().getBooleanExtra("metronomo_sonando", false)
				? R.string.ajustes_parar_metronomo : R.string.ajustes_abrir_metronomo);

		int[] botones = {R.id.ajustesTransponerMenos, R.id.ajustesTransponerMas, R.id.ajustesVelocidadMenos,
				R.id.ajustesVelocidadMas, R.id.ajustesZoom, R.id.ajustesEfectos, R.id.ajustesMetronomo,
				R.id.ajustesVip, R.id.ajustesListo};
		for (int id : botones) findViewById(id).setOnClickListener(this);
	}

	private void enlazaCasilla(int id, final String preferencia, final String bandera) {
		CheckBox casilla = findViewById(id);
		casilla.setChecked(preferencias.getBoolean(preferencia, false));
		casilla.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton boton, boolean marcado) {
				preferencias.edit().putBoolean(preferencia, marcado).apply();
				if (bandera != null) banderas.putBoolean(bandera, true);
			}
		});
	}

	private int idOrientacion(int valor) {
		if (valor == ORIENTACION_HORIZONTAL) return R.id.ajustesOrientacionHorizontal;
		if (valor == ORIENTACION_HORIZONTAL_INVERTIDA) return R.id.ajustesOrientacionInvertida;
		// Any unknown stored value selects the sensor button.
		return R.id.ajustesOrientacionSensor;
	}

	// La velocidad de la lista mas cercana a la guardada.
	static int indiceVelocidad(float velocidad) {
		int mejor = 0;
		for (int i = 1; i < VELOCIDADES.length; i++)
			if (Math.abs(VELOCIDADES[i] - velocidad) < Math.abs(VELOCIDADES[mejor] - velocidad)) mejor = i;
		return mejor;
	}

	private void muestraTransposicion() {
		int semitonos = transposicion - TRANSPOSICION_NEUTRA;
		// Only positive values get a sign added: 5 shows "+3", 2 shows "0" and 0 shows "-2", which
		// already carries its minus.
		textoTransposicion.setText(semitonos > 0 ? "+" + semitonos : String.valueOf(semitonos));
	}

	private void muestraVelocidad() {
		// Locale.US forces a dot as the decimal separator whatever the device language, giving for
		// example "0.75x".
		textoVelocidad.setText(String.format(Locale.US, "%.2fx", VELOCIDADES[indiceVelocidad]));
	}

	private void transpone(int paso) {
		int semitonos = transposicion - TRANSPOSICION_NEUTRA + paso;
		// Example: at 14 (+12 semitones) a plus step gives 13, which is refused and leaves the
		// value at 14.
		if (semitonos < -SEMITONOS_MAXIMOS || semitonos > SEMITONOS_MAXIMOS) return;
		transposicion += paso;
		// Transposition sets no flag, because devuelve always puts its current value in the
		// result.
		preferencias.edit().putInt("transpose", transposicion).apply();
		muestraTransposicion();
	}

	private void cambiaVelocidad(int paso) {
		int nuevo = indiceVelocidad + paso;
		// The index stops at both ends of the list instead of wrapping.
		if (nuevo < 0 || nuevo >= VELOCIDADES.length) return;
		indiceVelocidad = nuevo;
		preferencias.edit().putFloat("velocidadReproduccion", VELOCIDADES[nuevo]).apply();
		banderas.putBoolean("cambiada_velocidad", true);
		muestraVelocidad();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ajustesTransponerMenos) transpone(-1);
		else if (id == R.id.ajustesTransponerMas) transpone(1);
		else if (id == R.id.ajustesVelocidadMenos) cambiaVelocidad(-1);
		else if (id == R.id.ajustesVelocidadMas) cambiaVelocidad(1);
		else if (id == R.id.ajustesZoom) devuelve("abrir_zoom");
		else if (id == R.id.ajustesEfectos) devuelve("abrir_efectos");
		// El metronomo que sonaba ya lo ha parado la actividad principal al quedar debajo:
		// "Parar" vuelve sin pedir el dialogo.
		else if (id == R.id.ajustesMetronomo)
			devuelve(getIntent().getBooleanExtra("metronomo_sonando", false) ? null : "abrir_metronomo");
		else if (id == R.id.ajustesVip) devuelve("pulsado_vip");
		else if (id == R.id.ajustesListo) devuelve(null);
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK, not a cancel, so changes already saved and flagged still reach
		// the main activity.
		devuelve(null);
	}

	// Cierra con las banderas acumuladas, la transposicion y, si la hay, la accion pedida.
	private void devuelve(String accion) {
		Intent datos = new Intent();
		datos.putExtras(banderas);
		datos.putExtra("transpose", transposicion);
		// Only the requested action key is added; "Listo" and back pass null and return the flags
		// alone.
		if (accion != null) datos.putExtra(accion, true);
		setResult(RESULT_OK, datos);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("banderas", banderas);
		// Saved so that a rotation restores the current value instead of rereading the intent
		// extra.
		outState.putInt("transpose", transposicion);
	}
}
