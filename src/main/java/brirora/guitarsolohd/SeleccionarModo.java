/*
 * Lets the user pick one of the three modes and its options, and shows only the section that
 * belongs to the checked radio button. The spinners start from the saved "notabase", "escala",
 * "acordebase" and "modo" values. The chord-set spinner is filled from MisAcordes, and
 * actualizaJuegos keeps its buttons in step with the checkbox. Duplicate and delete change
 * MisAcordes at once and reload the list. The mode, notes and scale go back to the caller only
 * through the result intent when Aceptar is pressed.
 */
package brirora.guitarsolohd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import brirora.guitar.solo.hd.R;

import utilidades.ActividadConRotacion;
import utilidades.ConstantesYBancos;

/**
 * Selector de modo (peticion 412 de GuitarSoloHDActivity): notas (0), escalas (1) o acordes (2).
 * En escalas se eligen la nota base y una de las 14 escalas; en acordes, la tonalidad y, con
 * "Mis acordes" activado, el juego de acordes (elegir, duplicar, borrar). Aceptar devuelve la
 * eleccion con las claves de ConstantesYBancos; atras cancela.
 */
public class SeleccionarModo extends ActividadConRotacion implements View.OnClickListener {

	/**
	 * These values are read from "modo" and returned under claveCambioModo; onCreate shows notes
	 * mode for any other stored value.
	 */
	static final int MODO_NOTAS = 0;
	static final int MODO_ESCALA = 1;
	static final int MODO_ACORDE = 2;

	// Notas y escalas en el orden de la actividad: la nota 0 es Mi, la cuerda grave al aire, y la
	// escala i es la de ClaseUtilidad.scaleTable[i].
	static final int[] NOTAS = GuitarSoloHDActivity.noteNameIds;
	static final int[] ESCALAS = GuitarSoloHDActivity.scaleNameIds;

	private RadioGroup grupoModos;
	private Spinner notaBase, escala, acordeBase, juegos;
	private CheckBox casillaMisAcordes;
	private Button borrarJuego;
	private MisAcordes misAcordes;
	private List<MisAcordes.Juego> listaJuegos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seleccionar_modo);
		SharedPreferences prefs = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
		misAcordes = MisAcordes.get(this);

		// A spinner position is an index into NOTAS or ESCALAS. A stored index outside the array
		// is skipped by rellena, so the spinner stays on its first item.
		notaBase = rellena(R.id.spinnerNotaBase, NOTAS, prefs.getInt("notabase", 0));
		escala = rellena(R.id.spinnerEscala, ESCALAS, prefs.getInt("escala", 0));
		acordeBase = rellena(R.id.spinnerAcordeBase, NOTAS, prefs.getInt("acordebase", 0));

		juegos = findViewById(R.id.spinnerJuegoAcordes);
		borrarJuego = findViewById(R.id.botonBorrarJuego);
		casillaMisAcordes = findViewById(R.id.casillaMisAcordes);
		// Toggling the checkbox only enables or disables the set controls here; it reaches
		// MisAcordes only in acepta, and only in chord mode.
		casillaMisAcordes.setChecked(misAcordes.activos());
		casillaMisAcordes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton boton, boolean marcado) {
				actualizaJuegos();
			}
		});
		// A new selection can switch between a factory set and a user set, so the delete button's
		// state is recomputed.
		juegos.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> padre, View vista, int posicion, long id) {
				actualizaJuegos();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> padre) {
			}
		});
		// This must come after juegos, borrarJuego and casillaMisAcordes are looked up, because
		// cargaJuegos calls actualizaJuegos, which uses all three.
		cargaJuegos(misAcordes.juegoActivo().id);

		grupoModos = findViewById(R.id.grupoModos);
		grupoModos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup grupo, int id) {
				muestraSecciones();
			}
		});
		int modo = prefs.getInt("modo", MODO_NOTAS);
		// RadioGroup.check fires no listener when the id is already checked, so muestraSecciones
		// is called directly on the next line.
		grupoModos.check(modo == MODO_ESCALA ? R.id.modoEscalas : modo == MODO_ACORDE ? R.id.modoAcordes : R.id.modoNotas);
		muestraSecciones();

		findViewById(R.id.botonDuplicarJuego).setOnClickListener(this);
		borrarJuego.setOnClickListener(this);
		findViewById(R.id.botonAceptarModo).setOnClickListener(this);
	}

	private Spinner rellena(int id, int[] textos, int seleccion) {
		List<String> nombres = new ArrayList<>();
		for (int texto : textos) nombres.add(getString(texto));
		Spinner spinner = findViewById(id);
		ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nombres);
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adaptador);
		// An out-of-range selection is ignored instead of passed to setSelection.
		if (seleccion >= 0 && seleccion < textos.length) spinner.setSelection(seleccion);
		return spinner;
	}

	// Rellena la lista de juegos (los del usuario primero) y deja elegido el del id dado.
	private void cargaJuegos(String idElegido) {
		listaJuegos = misAcordes.todos();
		List<String> nombres = new ArrayList<>();
		int seleccion = 0;
		for (int i = 0; i < listaJuegos.size(); i++) {
			nombres.add(listaJuegos.get(i).nombreVisible(this));
			// If no id matches, seleccion stays 0 and the first set in the list is chosen.
			if (listaJuegos.get(i).id.equals(idElegido)) seleccion = i;
		}
		ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nombres);
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		juegos.setAdapter(adaptador);
		juegos.setSelection(seleccion);
		// Called directly so the button states match the new list at once, without waiting for the
		// spinner's selection callback.
		actualizaJuegos();
	}

	private MisAcordes.Juego juegoElegido() {
		int posicion = juegos.getSelectedItemPosition();
		// A position of -1 or past the end, for example with an empty list, falls back to the
		// active set.
		return posicion >= 0 && posicion < listaJuegos.size() ? listaJuegos.get(posicion) : misAcordes.juegoActivo();
	}

	// El juego solo se elige con "Mis acordes" activado; los de fabrica no se borran.
	private void actualizaJuegos() {
		boolean activos = casillaMisAcordes.isChecked();
		juegos.setEnabled(activos);
		findViewById(R.id.botonDuplicarJuego).setEnabled(activos);
		// Factory sets can never be deleted, so delete stays off for them even with "Mis acordes"
		// on.
		borrarJuego.setEnabled(activos && !juegoElegido().esDeFabrica());
	}

	private int modoElegido() {
		int id = grupoModos.getCheckedRadioButtonId();
		// Any other id, including -1 when nothing is checked, counts as notes mode.
		return id == R.id.modoEscalas ? MODO_ESCALA : id == R.id.modoAcordes ? MODO_ACORDE : MODO_NOTAS;
	}

	private void muestraSecciones() {
		int modo = modoElegido();
		findViewById(R.id.seccionEscala).setVisibility(modo == MODO_ESCALA ? View.VISIBLE : View.GONE);
		findViewById(R.id.seccionAcordes).setVisibility(modo == MODO_ACORDE ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.botonDuplicarJuego) {
			String copia = misAcordes.duplica(juegoElegido().id);
			// A null copy leaves the list and the selection unchanged.
			if (copia != null) cargaJuegos(copia);
		} else if (id == R.id.botonBorrarJuego) {
			MisAcordes.Juego juego = juegoElegido();
			// Factory sets are refused here as well as by the disabled button.
			if (juego.esDeFabrica()) return;
			misAcordes.borra(juego.id);
			// After a deletion the list reloads on whatever set MisAcordes reports as active.
			cargaJuegos(misAcordes.juegoActivo().id);
		} else if (id == R.id.botonAceptarModo) {
			acepta();
		}
	}

	private void acepta() {
		int modo = modoElegido();
		Intent datos = new Intent();
		datos.putExtra(ConstantesYBancos.claveCambioModo, modo);
		if (modo == MODO_ESCALA) {
			// These are spinner positions, which are indices in the same note and scale order the
			// activity uses.
			datos.putExtra(ConstantesYBancos.claveNuevaNotaBase, notaBase.getSelectedItemPosition());
			datos.putExtra(ConstantesYBancos.claveNuevaEscala, escala.getSelectedItemPosition());
		} else if (modo == MODO_ACORDE) {
			datos.putExtra(ConstantesYBancos.claveNuevoAcordeBase, acordeBase.getSelectedItemPosition());
			// The checkbox state and the chosen set are saved only in chord mode; in the other
			// modes any change to them is dropped.
			misAcordes.ponActivos(casillaMisAcordes.isChecked());
			if (casillaMisAcordes.isChecked()) misAcordes.elige(juegoElegido().id);
		}
		setResult(RESULT_OK, datos);
		finish();
	}
}
