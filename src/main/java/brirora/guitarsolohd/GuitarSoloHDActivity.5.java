package brirora.guitarsolohd;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.splash.MyAnimationController;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;
import utilidades.MyHSV;

public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener{
	static int packElegido = 2;
	static int fretsPerString = 25;
	/**
	 * Computed once when the class initializes (25*6 = 150); it does not follow later changes to
	 * fretsPerString.
	 */
	static int TECLAS_TOTALES = fretsPerString*6;
	RasgueoBotones botonesRasgueo;
	LinearLayout chipsLayout;
	/** Traste de cada cuerda en el acorde actual (-1: cuerda sin tocar) */
	int[] chordFingering;
	MyApplication app;
	RelativeLayout fretboardContainer;
	NavegadorMastil fretboardNavigator;
	ToggleButton botonBucle;
	ToggleButton botonConmutador;
	ImageView fretboardImage;
	String[] chordNames;
	MyHSV scrollMastil;
	ControladorBanner bannerController;
	NotificacionHelper notificacionHelper;
	VistaCuerdas stringsView;
	int[] fretPositions;
	Cuadrado[] squares;
	Cuadrado[] barSquares;
	int stringCount;
	int fretCount;
	int chordCount;
	ToggleButton[] botonesAcorde;

	int horasCaducidad;


	int viewMode;
	private Drawable backgroundDrawable;

	int altoTecla;

	int altoMastil;
	LinearLayout chordPanel;
	int chordIndex;
	int anchoMastil;
	float anchoTecla;
	Button botonOpciones;
	Metronome metronome;
	Boolean premium;
	TextView botonVelocidadReproduccion;
	float velocidadReproduccion;
	ClaseMidi midi;

	//CONTROL DE ACORDES
	TextView textoTitulo;
	DrawerLayout drawerLayout;
	Boolean reproduciendo;
	Boolean grabando;
	MyAnimationController animacionSplash;

	RelativeLayout overlayLayout;
	double loopStart;
	double endPosition;
	//GRABACION
	private int contadorArchivos;
	Boolean bucleActivo;
	JSONObject songData;
	int acordeSeleccionado;
	int acordeBase;
	private boolean bitmapDirty;


	int afinacion;

	double duracionMs;
	double tiempoTotal;
	int contadorPulsos;
	long tiempoInicio;
	long ultimoTiempo;
	EstadoMastil estadoMastil;

	View[] stringViews;
	private final Handler manejadorUI;
	private final Runnable actualizarMastil;


	int TECLA_ENCENDIDA;
	int ultimaTecla;
	int contadorToques;
	int posicionActual;
	int nivelActual;
	final float factorEscala;

	boolean acordeVisible;
	private Handler manejador;
	private Gson gson;

	static final class ChipPopup {
		ScrollView scroll;
		int posX;
		int height;
		int ancho;
		int alto;
	}

	private static class BendTouch {

		boolean activa = true;
		boolean legato = true;
		int fret;
		float bend;
		int string;
		boolean bending;
		BendTouch(int fretIn, float bendIn, int stringIn, boolean bendingIn) {
			this.fret = fretIn;
			this.bend = bendIn;
			this.string = stringIn;
			this.bending = bendingIn;
		}
	}


	void actualizaTextoVelocidad() {
		if (botonVelocidadReproduccion == null) return;
		SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		// Reads the saved speed, not the field, so the label matches what was stored.
		float currentSpeed = prefs.getFloat("velocidadReproduccion", 1.0f);

		botonVelocidadReproduccion.setText(formatSpeed(currentSpeed));
		// Si la velocidad no es 1x, el texto resalta en color de acento
		botonVelocidadReproduccion.setTextColor(currentSpeed == 1.0f ?
				Color.WHITE : ContextCompat.getColor(this, R.color.color_accent));
	}

	void cargaBotonesAcorde(int j) {
		MisAcordes misAcordes = MisAcordes.get(this);
		if (misAcordes.enUso()) {
			// "Mis acordes": nombres de las fichas visibles.
			MisAcordes.Ficha[] fichas = misAcordes.botonesVisibles();
			for (int i = 0; i < chordCount && i < fichas.length; i++) {
				botonesAcorde[i].setText(fichas[i].nombre);
				botonesAcorde[i].setTextColor(ContextCompat.getColorStateList(this,
						R.color.selector_texto_acorde_mis));
			}
			updateChordEditLabel();
			return;
		}
		// Pinta el modo seleccionado.
		for (int i = 0; i < chordCount; i++) {
			botonesAcorde[i].setTextColor(ContextCompat.getColorStateList(this,
					R.color.selector_texto_modo));
		}
		updateChordEditLabel();
		// Each mode owns three consecutive names in chordNames, so base j starts at j*3. Example:
		// fretCount 12 gives 36 names; j=10 and fretPositions[i]=8 give 38, wrapped once to 2.
		int setECEG = j * 3;
		for (int i = 0; i < chordCount; i++) {
			int realCellIndex = fretPositions[i] + setECEG;
			// Only one wrap is applied, so fretPositions[i] + j*3 must stay below twice
			// fretCount*3.
			if (realCellIndex >= fretCount * 3) realCellIndex = realCellIndex - (fretCount * 3);
			botonesAcorde[i].setText(chordNames[realCellIndex]);
		}
	}

	/**
	 * Devuelve true si hay grabación o reproducción en curso, mostrando el aviso.
	 */
	boolean hayReproduccionEnCurso() {
		// Recording is checked before playback, so only one notice is shown.
		if (grabando) {
			Toast.makeText(getApplicationContext(), R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (reproduciendo) {
			Toast.makeText(getApplicationContext(), R.string.wait_stop_playing, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	void cambiaVelocidad(float newSpeedValue) {

		// GUARDAR
		getSharedPreferences("Preferencias", MODE_PRIVATE).edit()
				.putFloat("velocidadReproduccion", newSpeedValue).apply();

		velocidadReproduccion = newSpeedValue;

		// APLICAR AL MOTOR
		if (reproduciendo && midi != null) {
			midi.ponVelocidad(newSpeedValue);
		}
		actualizaTextoVelocidad();
	}

	/**
	 * Anima la cuerda con el traste del acorde actual y devuelve su tecla,
	 * o -1 si la cuerda está fuera de rango.
	 */
	public int animaCuerdaAcorde(int cuerda) {
		if (cuerda < 0 || cuerda >= stringCount) return -1;
		// A muted (-1) or missing fingering is animated as the open string, fret 0.
		int traste = (chordFingering != null && chordFingering[cuerda] != -1) ? chordFingering[cuerda] : 0;
		// Key layout is string*fretsPerString + fret; string 2, fret 3 gives 53.
		int teclaValida = (fretsPerString * cuerda) + traste;
		animaCuerdaYTraste(teclaValida);
		return (cuerda * fretsPerString) + traste;
	}

	public void animaCuerdaYTraste(int tecla) {
		// Keys outside [0, TECLAS_TOTALES) are ignored; with 25 frets, key 53 is string 2.
		if (tecla < 0 || tecla >= TECLAS_TOTALES) return;
		int string = tecla / fretsPerString;

		// Limpiamos el estado anterior de reproducción de esta cuerda
		estadoMastil.apagaCuerdaReproduccion(string);

		// Encendemos la nueva nota.
		estadoMastil.enciendeTrasteReproduccion(tecla);
		// Bend a 0 en la cuerda, según su zona de bend de reproducción.
		estadoMastil.ponBend(string, 0.0f,
				estadoMastil.zonaBendReproduccion[string] ? -2.0f : -1.0f);
		refrescaMastil();
	}

	void precargaIntersticial() {
		GestorAnuncios.get().intersticial().precargaSiNecesario();
	}

	void calculaAreasTeclas(boolean force){
		anchoMastil = fretboardContainer.getWidth();
		altoMastil = fretboardContainer.getHeight();
		
		anchoTecla = fretboardContainer.getWidth() * 1f/(float) fretsPerString;
		altoTecla = fretboardContainer.getHeight();

		SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		leftHanded = prefs.getBoolean("modoZurdo", false);

		// Square for string s and fret i is stored at s*fretsPerString + i, the same layout
		// dameTeclaEvento returns. The handedness preference is read here, so it only takes effect
		// when areas are recalculated.
		for(int i=0; i<TECLAS_TOTALES/6; i++) {

			if (!leftHanded) {
				// Lógica original (Diestros)
				squares[0 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[0].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), (int) (stringViews[0].getTop()), anchoMastil/fretsPerString, (int) (stringViews[0].getHeight()*2f), 0);
				squares[1 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[1].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), (int) (stringViews[1].getTop()), anchoMastil/fretsPerString,stringViews[1].getHeight(), 0);
				squares[2 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[2].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), (int) (stringViews[2].getTop()), anchoMastil/fretsPerString,stringViews[2].getHeight(), 0);
				squares[3 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[3].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), (int) (stringViews[3].getTop()), anchoMastil/fretsPerString,stringViews[3].getHeight(), 0);
				squares[4 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[4].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), (int) (stringViews[4].getTop()), anchoMastil/fretsPerString,stringViews[4].getHeight(), 0);
				squares[5 * TECLAS_TOTALES/6 + i] = new Cuadrado((int) (stringViews[5].getLeft()+ anchoMastil * ClaseUtilidad.normalized(i)), (int) (stringViews[5].getTop()), anchoMastil/fretsPerString,stringViews[5].getHeight(), 0);
			} else {
				// Lógica ESPEJO (Zurdos)
				// Invertimos la proporción: si i=0 queremos el cuadrado más a la derecha.

				int inverseX = (int) (anchoMastil * (1f - ClaseUtilidad.normalized(i+1)));

				squares[0 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, (int) (stringViews[0].getTop()), anchoMastil/fretsPerString, (int) (stringViews[0].getHeight()*2f), 0);
				squares[1 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, (int) (stringViews[1].getTop()), anchoMastil/fretsPerString,stringViews[1].getHeight(), 0);
				squares[2 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, (int) (stringViews[2].getTop()), anchoMastil/fretsPerString,stringViews[2].getHeight(), 0);
				squares[3 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, (int) (stringViews[3].getTop()), anchoMastil/fretsPerString,stringViews[3].getHeight(), 0);
				squares[4 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, (int) (stringViews[4].getTop()), anchoMastil/fretsPerString,stringViews[4].getHeight(), 0);
				squares[5 * TECLAS_TOTALES/6 + i] = new Cuadrado(inverseX, (int) (stringViews[5].getTop()), anchoMastil/fretsPerString,stringViews[5].getHeight(), 0);
			}
		}

		// Áreas de cuerda completa, usadas en modo acordes
		barSquares[0] = new Cuadrado(0, stringViews[0].getTop(),fretboardContainer.getWidth(),stringViews[0].getHeight(), 0);
		barSquares[1] = new Cuadrado(0, stringViews[1].getTop(),fretboardContainer.getWidth(),stringViews[1].getHeight(), 0);
		barSquares[2] = new Cuadrado(0, stringViews[2].getTop(),fretboardContainer.getWidth(),stringViews[2].getHeight(), 0);
		barSquares[3] = new Cuadrado(0, stringViews[3].getTop(),fretboardContainer.getWidth(),stringViews[3].getHeight(), 0);
		barSquares[4] = new Cuadrado(0, stringViews[4].getTop(),fretboardContainer.getWidth(),stringViews[4].getHeight(), 0);
		barSquares[5] = new Cuadrado(0, stringViews[5].getTop(),fretboardContainer.getWidth(),stringViews[5].getHeight(), 0);
	}

    boolean leftHanded;

    /**
	 * Cambia entre modo notas (0) y escalas (1) o acordes(2). Con forzar se
	 * cambia aunque haya grabación o reproducción en curso.
	 */
	public void cambiaModo(int idSpinner, boolean refrescar, boolean forzar) {
		switch (idSpinner) {
		case 0:
			// The pack change and ponUltimosInstrumentosMenos1 run before the busy check, so they
			// happen even when the mode change is refused; refreshLegato still runs on refusal.
			if(packSFTienePresetAcordes(packElegido)) {
				// The engine call runs through app.ejecutaTask rather than directly on the UI
				// thread.
				app.ejecutaTask(new Runnable() {
					@Override
					public void run() {
						midi.quitaPackAcordes();
					}
				});
			}
			ponUltimosInstrumentosMenos1();

			if (!forzar && hayReproduccionEnCurso()) {
				refreshLegato();
				return;
			}
			viewMode = 0;
			actualizaMastil();
			applyDesign(!refrescar);
			hideChordPanel();
			updateTitleText();
			break;
		case 1:
			if(packSFTienePresetAcordes(packElegido)) {
				app.ejecutaTask(new Runnable() {
					@Override
					public void run() {
						midi.quitaPackAcordes();
					}
				});
			}
			ponUltimosInstrumentosMenos1();

			if (!forzar && hayReproduccionEnCurso()) {
				refreshLegato();
				return;
			}
			utilidades.ClaseUtilidad.Logg("sobrepasamos el cambio de escalas");
			viewMode = 1;updateTitleText();
			actualizaMastil();
			applyDesign(!refrescar);
			hideChordPanel();
			break;
		case 2:
			utilidades.ClaseUtilidad.Logg("cambiamodo acordes");
			if(packSFTienePresetAcordes(packElegido)) {
				app.ejecutaTask(new Runnable() {
					@Override
					public void run() {
						midi.ponPackAcordes();
					}
				});
			}

			ponUltimosInstrumentosMenos1();

			if (!forzar && hayReproduccionEnCurso()) {
				refreshLegato();
				return;
			}
			viewMode = 2;
			updateTitleText();
			// Marcamos el botón del acorde seleccionado.
			botonesAcorde[acordeSeleccionado].setChecked(true);
			fretboardNavigator.setVisibility(View.INVISIBLE);

			botonesAcorde[acordeSeleccionado].setChecked(true);

			cargaBotonesAcorde(acordeBase);

			applyDesign(!refrescar);
			showControls();
			compruebaVisibilidadAcorde();
			break;
		// Unknown ids change nothing, but legato and hint visibility are still refreshed.
		default:
			break;
		}
		refreshLegato();
		updateHintVisibility();
	}

	public void compruebaConsentimiento(boolean forzarFormulario) {
		// After the privacy options close, the check restarts without the form so ads start.
		if (forzarFormulario) {
			// Muestra las opciones de privacidad y vuelve a comprobar al cerrarlas.
			GestorAnuncios.get().mostrarOpcionesPrivacidad(this, () -> compruebaConsentimiento(false));
			return;
		}
		GestorAnuncios.get().arranca(this, () -> {
			// The banner is attached only if the activity is still alive and the user is not
			// premium.
			if(!isFinishing() && !isDestroyed() && !premium){
				scheduleBannerAttach();
			}
		});
	}

	public void compruebaVisibilidadAcorde() {
		if (stringsView != null) {
			stringsView.ponNotasAcordeActual(chordFingering);
		}
	}

	public int dameTeclaEvento(int x,int y,boolean isBar){
		if(!isBar){
			// First matching square wins; -1 when the point hits none.
			for(int i = 0;i< TECLAS_TOTALES;i++) {
				if(squares[i].PuntoDentroCuadrado(x, y)){
					return i;
				}
			}
		}else{
			for(int i=0;i<stringCount;i++)
				if(barSquares[i].PuntoDentroCuadrado(x, y))
					return i;
		}
		return -1;
	}

	/**
	 * Resuelve la tecla real a la que corresponde un toque. En modo acordes usa
	 * el traste del acorde actual en la cuerda tocada; fuera de él busca el
	 * traste en la cuerda indicada o, sin ella, en todo el mástil.
	 */
	public int dameTeclaEventoResuelta(int x, int y, int stringHint) {
		if (viewMode == 2) {
			// In chord mode a muted string or a missing fingering yields -1, so no note is
			// produced.
			if (chordFingering == null) return -1;
			int string = stringHint >= 0 ? stringHint : dameTeclaEvento(x, y, true);
			if (string < 0 || string >= chordFingering.length) return -1;
			int fret = chordFingering[string];
			if (fret == -1) return -1;
			return (string * fretsPerString) + fret;
		}
		if (stringHint >= 0) {
			int startSquare = stringHint * fretsPerString;
			// With a string hint only x is tested, using strict bounds; a point exactly on a
			// square edge returns -1. Squares not built yet are skipped.
			for (int i = startSquare; i < startSquare + fretsPerString; i++) {
				Cuadrado c = squares[i];
				if (c != null && x > c.x && x < c.x + c.ancho) return i;
			}
			return -1;
		}
		return dameTeclaEvento(x, y, false);
	}

	public boolean dimeSiActualizacionOPrimeraEjecucion() {
		int versionCode;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup failure is treated as an update.
			return true; // severe error
		}
		SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		// True on first run (stored default -1) and after an upgrade; a downgrade returns false
		// and stores nothing.
		if (versionCode > prefs.getInt("lastVersion", -1)) {
			// set it for future.
			prefs.edit().putInt("lastVersion", versionCode).commit();
			return true;
		}
		return false;
	}

	/**
	 * Quita las marcas del bucle y su sincronización en el motor.
	 */
	void reiniciaEstadoBend() {
		// -1 marks mean no loop is set.
		loopStart = -1;
		endPosition = -1;
		if(midi!=null) {
			midi.quitaSyncBucle();
		}
		updateLoopChips();
	}

	public void estableceSourceImage(ImageView view, Drawable def) {
		view.setImageDrawable(def);
		// Only the fretboard image drives background tracking and the delayed refresh.
		if (view == fretboardImage) {
			backgroundDrawable = def;
			checkBackgroundChanged();
            refreshFretboardLater();
		}
	}

	void programaAnimacion() {
		// System bars are hidden 500 ms later, not immediately.
		manejador.postDelayed(() -> {
			ocultaBarrasSistema();
		}, 500);
	}
	void esperaLayoutMastil() {
		final View contenedor = findViewById(R.id.mastil);
		final View padre = contenedor;
		contenedor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Nos desregistramos para ejecutar esto una sola vez
				padre.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// Con el mástil ya medido, colocamos los elementos.
				positionInstruments(false);
			}
		});
	}

	public int getID_CAMBIO_MODO() {
		return 412;
	}

	/**
	 * Fixed standard tuning. cuerda must be 0..5 and traste non-negative. Example: cuerda 1 (A,
	 * index 9), traste 5 gives (9+5)%12 = 2, "D".
	 */
	public String getNoteForFret(int cuerda, int traste) {
		// Mapeo de cuerdas (Afinación estándar: E, A, D, G, B, E)
		String[] root = new String[]{"E", "A", "D", "G", "B", "E"};
		String[] notasCromaticas = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
		// 1. Buscamos el índice de la nota en el array
		int indiceInicial = -1;
		for (int i = 0; i < 12; i++) {
			if (notasCromaticas[i].equals(root[cuerda])) {
				indiceInicial = i;
				break;
			}
		}
		// 2. Sumamos el traste al índice de la nota raíz
		// % 12 hace que si pasamos del traste 11, vuelva a empezar en 0.
		int indiceDestino = (indiceInicial + traste) % 12;
		return notasCromaticas[indiceDestino];
	}

	/** Trastes del acorde para una casilla concreta. */
	int[] obtieneTrastesAcorde(int casilla) {
		MisAcordes misAcordes = MisAcordes.get(this);
		if (misAcordes.enUso()) {
			MisAcordes.Ficha[] visibles = misAcordes.botonesVisibles();
			if (casilla >= 0 && casilla < visibles.length) {
				// Returns a copy so the caller can change the frets without touching the stored
				// chord.
				return visibles[casilla].trastes.clone();
			}
		}
		// Built-in chord index, reduced by fretCount*3 only when it is strictly greater than that
		// value.
		int indice = (acordeBase * 3) + fretPositions[casilla];
		if (indice > (fretCount * 3)) indice -= (fretCount * 3);
		return ClaseUtilidad.chordShape(indice);
	}

	/**
	 * Abre el editor para la casilla pulsada. Sólo en modo Acordes, sin grabar
	 * ni reproducir; el rasgueo prueba el acorde mientras se edita.
	 */
	boolean editaAcorde(int casilla) {
		// Editing is refused outside chord mode and while recording or playing.
		if (viewMode != 2 || grabando || reproduciendo) return false;
		if (!MisAcordes.get(this).sePuedeEditar()) return false;
		ChordEditorDialog.showChordEditorDialog(this, casilla, acorde -> {
			MisAcordes.get(GuitarSoloHDActivity.this).cambia(casilla, acorde);
			actualizaAcordeActual();
		}, new ChordEditorDialog.ChordEditorListener() {
			@Override
			public void onFretsChanged(int[] fretesnuevos) {
				// Strums the edited frets live as a preview; the preview is cut when the dialog
				// closes.
				if (botonesRasgueo != null) botonesRasgueo.prueba(fretesnuevos);
			}

			@Override
			public void onDismissed() {
				if (botonesRasgueo != null) botonesRasgueo.corta();
			}
		});
		return true;
	}

	/** Refresca botones, acorde actual y título tras editar. */
	void actualizaAcordeActual() {
		if (chordPanel == null) return;
		cargaBotonesAcorde(acordeBase);
		chordFingering = obtieneTrastesAcorde(acordeSeleccionado);
		compruebaVisibilidadAcorde();
		updateTitleText();
	}
	/**
	 * Devuelve el valor si está en [0, max); si no, avisa a Crashlytics, guarda
	 * el valor por defecto y lo devuelve.
	 */
	int validaPreferencia(String nombre, int valor, int max, int porDefecto) {
		// Valid range is [0, max). An out-of-range value is reported and the default is saved, so
		// the bad value is not read again.
		if (valor >= 0 && valor < max) return valor;
		registraErrorRango("preferencia " + nombre, valor);
		getSharedPreferences("Preferencias", MODE_PRIVATE).edit().putInt(nombre, porDefecto).apply();
		return porDefecto;
	}

	/**
	 * Ajusta el navegador del mástil a las medidas y al scroll actuales;
	 * en modo acordes queda oculto.
	 */
	void actualizaMastil() {
		if (fretboardNavigator == null | scrollMastil == null | fretboardContainer==null) {
			return;
		}
		fretboardNavigator.ponMedidas(fretboardContainer.getWidth(),scrollMastil.getWidth());
		fretboardNavigator.ponPosicion(scrollMastil.getScrollX());
		fretboardNavigator.setVisibility(viewMode != 2 && fretboardNavigator.haceFalta() ? View.VISIBLE : View.INVISIBLE);
	}

	void muestraMenuPistas(View anchor) {
		if (songData == null) return;
		float dp = getResources().getDisplayMetrics().density;
		LinearLayout lista = new LinearLayout(this);
		lista.setOrientation(LinearLayout.VERTICAL);
		lista.setBackgroundResource(R.drawable.bg_sidebar_glass_todo_redondeado);
		lista.setPadding((int) (12 * dp), (int) (6 * dp), (int) (4 * dp), (int) (6 * dp));
		List<View> filas = new ArrayList<>();
		// Se crea antes de las filas para poder cerrarlo desde dentro.
		final PopupWindow[] popw = new PopupWindow[1];
		int pistaPrincipal = songData.optInt("pistaGP", -1);
		addTrackRow(lista, filas, songData.optString("pista"), true, true, pistaPrincipal, new int[]{1, 2, 3, 4, 5, 6}, null);
		JSONArray extras = songData.optJSONArray("acompanamiento");
		for (int i = 0; extras != null && i < extras.length(); i++) {
			JSONObject e = extras.optJSONObject(i);
			int pistaGP = e.optInt("pistaGP", -1);
			// An accompaniment row can be played only when it is marked "mastil" and the song has
			// a "fuente".
			final boolean tocable = e.optBoolean("mastil", false) && songData.has("fuente");
			addTrackRow(lista, filas, e.optString("nombre"), false, tocable, pistaGP,
					new int[]{e.optInt("pista")}, tocable
							? () -> {
							if (popw[0] != null) popw[0].dismiss();
							reloadConvertedFile(pistaGP);
							} : null);
		}
		// Todas las filas con el ancho de la más ancha.
		int ancho = 0;
		// Rows are first measured unconstrained, then all are set to the widest row's width.
		for (View v : filas) {
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			ancho = Math.max(ancho, v.getMeasuredWidth());
		}
		for (View v : filas) {
			v.getLayoutParams().width = ancho;
		}
		lista.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int separacion = (int) (5 * dp);
		int maxAnchoPantalla = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
		// If the list plus the scrollbar gap exceeds 90% of screen width, rows shrink by the
		// excess, but not below 120dp. Example: widest 500, list 520, gap 10, limit 480 gives
		// excess 50, so rows become 450.
		int exceso = lista.getMeasuredWidth() + separacion - maxAnchoPantalla;
		if (exceso > 0) {
			int anchoNombres = Math.max((int) (120 * dp), ancho - exceso);
			for (View v : filas) v.getLayoutParams().width = anchoNombres;
		}
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		int y = loc[1] + anchor.getHeight() + (int) (6 * dp);
		// ALTURA: Calculamos cuánto espacio hay desde el punto Y hasta el final de la pantalla
		int alturaDisponible = getResources().getDisplayMetrics().heightPixels - y - (int) (8 * dp);
		lista.setBackground(null); // El fondo lo aporta la ScrollView envolvente
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundResource(R.drawable.bg_sidebar_glass_todo_redondeado);
		scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // Barra de desplazamiento en el padding derecho
		scroll.setPadding(0, 0, separacion, 0);
		scroll.addView(lista);
		// Measured again after the width change so the height reflects the final row widths.
		lista.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int alturaMedida = lista.getMeasuredHeight();
		int altoFinal = Math.min(alturaMedida, alturaDisponible);
		
		popw[0] = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, altoFinal, true);
		popw[0].setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popw[0].setElevation(10f);
		popw[0].showAtLocation(anchor, Gravity.TOP | Gravity.START, (int) (12 * dp), y);
	}

	void programaRefresco() {
		// Removing first merges repeated calls into a single pending refresh.
		manejadorUI.removeCallbacks(actualizarMastil);
		manejadorUI.post(actualizarMastil);
	}

	void registraErrorRango(String nombre, int valor) {
		try {
			// Any failure while reporting is swallowed so range checks never break the caller.
			FirebaseCrashlytics.getInstance().recordException(
					new IllegalStateException(nombre + " fuera de rango: " + valor));
		} catch (Exception ignorado) {
		}
	}
}
