/*
 * Runs the guitar effects screen: a sideways row of pedals whose on/off toggles and knobs are
 * applied to a BASS MIDI stream that plays a looping demo. Five classic pedals (delay, overdrive,
 * flanger, chorus, reverb) are built in code here, while the extra pedals come from PedaleraExtra
 * and an amp head from CabezalAmpli; all share one EfectosBassFx and the "Preferencias"
 * preferences file. Each classic knob value is kept as a fraction of a 280 degree sweep in a float
 * field, and is pushed to the effect and saved on every accepted touch. BASS work is posted
 * through the application's ejecutaTask: onResume initialises BASS and reloads settings without
 * hooking the classic pedals, the demo button creates the MIDI channel and then hooks each enabled
 * effect to it, and onPause stops and frees BASS. Clicks, knob drags and swipes are ignored until
 * layoutListo turns true, which happens after ajustaDisposicion has sized every view from 518 by
 * 916 design coordinates.
 */
package brirora.guitarsolohd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import utilidades.ActividadConRotacion;
import utilidades.ClaseUtilidad;
import utilidades.ConstantesYBancos;

/**
 * Implements PedaleraExtra.Anfitrion so the objects built with this activity as host can post
 * audio work (ejecutaEnAudio), ask whether layout is finished (listoParaTocar) and report that an
 * effect was touched (tocoEfectos). The click, touch and gesture interfaces send every button,
 * knob and swipe of the screen to this one object, which tells them apart by identity.
 */
public class SelectorEfectos extends ActividadConRotacion implements
		View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		PedaleraExtra.Anfitrion {

	/**
	 * Root view of each pedal slot in the order set by inicializaGraficos; slot i is shown or
	 * hidden by flag i of SelectorPedales.visibles, so the slot order here and the order of those
	 * flags must agree.
	 */
	View[] vistasPedales = new View[SelectorPedales.TOTAL];

	/**
	 * Design geometry of the three delay knobs, index order mix, time, feedback, in pixels of the
	 * 518 by 916 pedal background; ajustaDisposicion scales each entry by the fitted background
	 * size, shrinks it to 90% and adds the centring margins.
	 */
	int[] posXKnobsDelay = { 20, 145, 270 };
	int[] posYKnobsDelay = { 70, 420, 70 };
	int[] anchoKnobsDelay = { 228, 228, 228 };
	int[] altoKnobsDelay = { 228, 228, 228 };

	/**
	 * Shared by two pedals: ajustaDisposicion places flanger mix, speed, depth, feedback and also
	 * reverb gain, mix, time, HF ratio from these same four slots, so both pedals get an identical
	 * 2 by 2 knob grid.
	 */
	int[] posXKnobsFlangerReverb = { 20, 20, 270, 270 };
	int[] posYKnobsFlangerReverb = { 70, 420, 70, 420 };
	int[] anchoKnobsFlangerReverb = { 228, 228, 228, 228 };
	int[] altoKnobsFlangerReverb = { 228, 228, 228, 228 };

	/**
	 * Chorus grid, index order mix, speed, depth, feedback; the values match the flanger/reverb
	 * arrays but only the chorus knobs read them.
	 */
	int[] posXKnobsChorus = { 20, 20, 270, 270 };
	int[] posYKnobsChorus = { 70, 420, 70, 420 };
	int[] anchoKnobsChorus = { 228, 228, 228, 228 };
	int[] altoKnobsChorus = { 228, 228, 228, 228 };

	/**
	 * Five overdrive knobs, index order gain, edge, center, bandwidth, cutoff: two in the top row,
	 * one centred in the middle (x 159), two in the bottom row.
	 */
	int[] posXKnobsOverdrive = { 30, 288, 159, 30, 288 };
	int[] posYKnobsOverdrive = { 14, 14, 258, 502, 502 };
	int[] anchoKnobsOverdrive = { 200, 200, 200, 200, 200 };
	int[] altoKnobsOverdrive = { 200, 200, 200, 200, 200 };

	/**
	 * Despite the name, these four values place the on/off ToggleButton of every classic pedal,
	 * not a knob: a 174 by 106 rectangle at design point (316, 785) on the 518 by 916 background.
	 */
	float margenXDisenoKnob = 316;
	float margenYDisenoKnob = 785;
	float anchoDisenoKnob = 174;
	float altoDisenoKnob = 106;

	/**
	 * Pedal aspect 144/88, about 1.636, used only to size the views passed to pedalera.situa;
	 * factorEscalaPedal shrinks those views to 90% of the space they could fill.
	 */
	float anchoDisenoPedal = 144;
	float altoDisenoPedal = 88;

	float factorEscalaPedal = 0.9f;

	/**
	 * Size of the pedal background art in design pixels; every design coordinate in this class is
	 * divided by one of these two values before scaling.
	 */
	float anchoDisenoFondo = 518;
	float altoDisenoFondo = 916;

	/**
	 * Works out to about 1.768; ajustaDisposicion compares a measured height/width against it to
	 * decide whether width or height limits the fitted background.
	 */
	float relacionAspectoDiseno = altoDisenoFondo / anchoDisenoFondo; // relación
																		// alto/ancho
																		// del
																		// diseño
																		// original

	public static final String CLAVE_EFECTOS_TOCADOS = "efectos_tocados"; // preferencia
																	// que
																	// indica
																	// que el
																	// usuario
																	// ha tocado
																	// los
																	// efectos
																	// al menos
																	// una vez

	// Tamaño calculado del fondo escalado (manteniendo proporción)
	float altoEscalado = 0f;
	/**
	 * Fitted background size from the last ajustaDisposicion run, 0 before the first layout pass;
	 * anchoEscalado is also the basis of the swipe step in desplazaScroll.
	 */
	float anchoEscalado = 0f;

	/**
	 * Set true by the one-shot global layout listener that ajustaDisposicion registers; until then
	 * onClick, onTouch and onFling do nothing and listoParaTocar reports false. No shown code sets
	 * it back to false.
	 */
	boolean layoutListo = false;
 
	Button botonAtras;
	/**
	 * The Application instance; its ejecutaTask runs the posted BASS work, and code that runs
	 * there changes views only through runOnUiThread.
	 */
	MyApplication aplicacion;

	/**
	 * Created while the activity object is constructed, so it posts to the looper of that thread;
	 * used for the delayed re-hiding of the system bars.
	 */
	private Handler manejador = new Handler();

	/**
	 * Fade-out played on the splash overlay when the first full layout has finished, after which
	 * the overlay is GONE.
	 */
	Animation animacionSalida;
	LinearLayout capaSplash;
	
	/**
	 * botonPrueba comes from the XML layout and toggles the looping demo; the other five are built
	 * in code by inicializaGraficos and switch the classic pedals.
	 */
	ToggleButton botonDelay, botonFlanger, botonChorus, botonReverb,
			botonOverdrive, botonPrueba;

	/**
	 * Horizontal row inside scrollerEfectos, filled by inicializaGraficos with a leading
	 * ImageView, the pedal slots, the add-pedal button and a trailing ImageView, in that order.
	 */
	LinearLayout contenedorPedales;

	/**
	 * contenedorPrincipal is the zero-height top frame of the delay slot and is read by
	 * ajustaDisposicion for the screen size; each RelativeLayout holds one classic pedal's art,
	 * toggle, knobs and LED, and its screen position is the origin for the knob touch maths.
	 */
	FrameLayout contenedorPrincipal;
	RelativeLayout contenedorDelay, contenedorFlanger, contenedorChorus,
			contenedorReverb, contenedorOverdrive;

	/**
	 * imagenInicial and imagenFinal sit at the two ends of the pedal row; the three delay knobs
	 * are drawn at value × 280 degrees.
	 */
	ImageView imagenInicial, imagenFinal, knobDelayMix, knobDelayTime,
			knobDelayFeedback; // knobs de los efectos

	/**
	 * Background art of each classic pedal plus the knobs of the other four; every knob has this
	 * activity as its touch listener and is drawn at value × 280 degrees.
	 */
	ImageView imagenPedalDelay, imagenPedalFlanger, imagenPedalChorus,
			imagenPedalReverb, imagenPedalOverdrive,
			knobFlangerMix, knobFlangerSpeed, knobFlangerDepth,
			knobFlangerFeedback, knobChorusMix, knobChorusSpeed,
			knobChorusDepth, knobChorusFeedback, knobReverbGain, knobReverbMix,
			knobReverbTime, knobReverbHFRatio, knobOverdriveGain,
			knobOverdriveEdge, knobOverdriveCenter, knobOverdriveBandwidth,
			knobOverdriveCutoff;

	/**
	 * Wrap-content params given to imagenFinal before it is added at the end of the row.
	 */
	ViewGroup.LayoutParams parametrosVista;

	/**
	 * Its own drag scrolling is blocked by TouchIgnorer, so it only moves through smoothScrollTo
	 * in desplazaScroll when a swipe is detected.
	 */
	HorizontalScrollView scrollerEfectos; // las máquinas de efectos en un
											// scroll

	private GestureDetectorCompat detectorGestos;
	/**
	 * onFling ignores a swipe whose first event has a y, in pixels, smaller than this value.
	 */
	int margenTactil;

	/**
	 * Last button of the pedal row; opens the SelectorPedales dialog and is sized like a pedal
	 * background in ajustaDisposicion.
	 */
	ImageView botonAnadirPedal;
	/**
	 * Builds and positions the extra pedals placed in slots 0, 1, 3 and 4 and offers the LED
	 * helpers used for the classic pedals; it shares efectosBass and the preferences file with
	 * this activity.
	 */
	PedaleraExtra pedalera;

	/**
	 * Amp head built into R.id.bandaCabezal; sized in ajustaDisposicion and resynchronised each
	 * time cargaPreferencias updates the views.
	 */
	CabezalAmpli cabezalAmpli;
	/**
	 * Label of the presets button; shows the stored preset name and opens the PresetsEfectos list
	 * when tapped.
	 */
	TextView textoPresets;

	/**
	 * Handle of the soundfont loaded by cargaFuenteTest, freed on the next load; 0 means none is
	 * held.
	 */
	int idFuenteMidi; // id de la fuente de sonidos cargada actualmente

	/**
	 * Scroller height recorded by the last ajustaDisposicion; the layout-change listener re-runs
	 * the layout only when the height differs, which keeps the requestLayout calls inside
	 * ajustaDisposicion from looping back into it. Starts at -1.
	 */
	private int alturaScroller = -1;

	/**
	 * Order matters here: ocultaBarras is applied before super.onCreate, and pedalera must exist
	 * before inicializaGraficos because that method asks it to build four pedal slots. efectosBass
	 * can already be passed in, although it is declared at the end of the class, because field
	 * initialisers run when the activity object is constructed, before onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { // crea la actividad e
														// instancia los UI
														// necesarios
		aplicacion = (MyApplication) getApplicationContext();

		ocultaBarras();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.selector_efectos);

		// A second hide 500 ms later, once the content view is in place.
		programaOcultarBarras();

		contenedorPedales = (LinearLayout) findViewById(R.id.contenedorPedales);

		// Both helpers read and write the same "Preferencias" file that this class uses for the
		// classic pedals.
		pedalera = new PedaleraExtra(this, this, efectosBass, getSharedPreferences("Preferencias", Context.MODE_PRIVATE));

		cabezalAmpli = new CabezalAmpli(this, this, efectosBass, getSharedPreferences("Preferencias", Context.MODE_PRIVATE));
		cabezalAmpli.construye((FrameLayout) findViewById(R.id.bandaCabezal));

		textoPresets = (TextView) findViewById(R.id.botonPresets);
		textoPresets.setOnClickListener(this);
		// textoPresets must be bound first; the label comes from the stored preset name.
		actualizaRotuloPreset();

		
		// The activity is both context and listener; every touch reaches the detector through
		// dispatchTouchEvent, not through a view.
		detectorGestos = new GestureDetectorCompat(this, this);

		SelectorPedales.precarga();


		scrollerEfectos = (HorizontalScrollView) findViewById(R.id.scroller);
		scrollerEfectos.fullScroll(View.FOCUS_RIGHT);

		// Impedir cambiar de efecto moviendo el scroll (solo se cambia
		// deslizando)
		scrollerEfectos.setOnTouchListener(new TouchIgnorer());

		// Quitar ayuda
		View ayuda = findViewById(R.id.help);
		ayuda.setVisibility(View.GONE);

		inicializaGraficos();

		// The back button id comes from the resources of the social library package, not from this
		// app's R.
		botonAtras = (Button) findViewById(brirora.lib.social.R.id.backButton);
		botonAtras.setOnClickListener(this);

		// Clicking it posts alternaDemo to the audio task.
		botonPrueba = (ToggleButton) findViewById(R.id.testButton);
		botonPrueba.setOnClickListener(this);

		capaSplash = (LinearLayout) findViewById(R.id.splash_en_main);
		// Loaded now and started in the first global layout callback of ajustaDisposicion.
		animacionSalida = AnimationUtils.loadAnimation(this,
				R.anim.disappear);
	}

	/**
	 * Consuming every event on the scroller stops its own onTouchEvent from running, so a drag
	 * never scrolls it; swipes still reach the gesture detector because dispatchTouchEvent feeds
	 * it every event.
	 */
	private class TouchIgnorer implements View.OnTouchListener { // permite inhabilitar
														// el efecto scroll al
														// deslizar
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			return true;
		}
	}

	/**
	 * Each event first goes down the view tree (buttons, knobs, scroller) and is then fed to the
	 * gesture detector; the detector's answer, not the views', is returned, so fling detection
	 * sees whole gestures even when a knob consumed them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent evento) {
		super.dispatchTouchEvent(evento);
		return this.detectorGestos.onTouchEvent(evento);
	}

	@Override
	public void ejecutaEnAudio(Runnable r) {
		// Lets the host-driven objects run their audio work through the same executor this
		// activity uses for its own BASS calls.
		aplicacion.ejecutaTask(r);
	}

	/**
	 * End sync set by alternaDemo: when the MIDI stream reaches its end its position goes back to
	 * byte 0, so the demo loops. BASS_SYNC_MIXTIME makes the callback fire as the end is mixed
	 * rather than when it is heard.
	 */
	BASS.SYNCPROC sincroFinDemo = new BASS.SYNCPROC() { // indica el sync para
														// cuando finaliza la
														// demo

		public void SYNCPROC(int handle, int channel, int data, Object user) {
			BASS.BASS_ChannelSetPosition(canalMidi, 0, BASS.BASS_POS_BYTE);
		}
	};

	/**
	 * Handles of the classic effects on canalMidi, returned by the PedalesClasicos.engancha calls;
	 * 0 until a pedal is hooked. The pon and quita methods use whatever id is stored when they
	 * run.
	 */
	int idDelay = 0, idFlanger = 0, idChorus = 0, idReverb = 0;
	/**
	 * The overdrive keeps its handle inside this object instead of an id field; final, so every
	 * posted runnable refers to the same instance.
	 */
	final PedalOverdrive pedalOverdrive = new PedalOverdrive(false, 50f);

	/**
	 * -140 plus 280 spans -140..+140 degrees around the knob's top; onTouch adds 140 to a finger
	 * angle to get 0..280, and the stored value is degrees / 280.
	 */
	float anguloMinimo = -140f, rangoAngulo = 280f; // rango total de los knobs
													// de efectos

	private boolean anuncioPrecargado = false;

	/**
	 * Reads one boolean per slot from the preferences; GONE also removes the slot's width from the
	 * row, so a hidden pedal leaves no gap. Null slots are skipped.
	 */
	private void actualizaVisibilidadPedales() {
		boolean[] vis = SelectorPedales.visibles(getSharedPreferences("Preferencias", Context.MODE_PRIVATE));
		for (int i = 0; i < SelectorPedales.TOTAL; i++) {
			if (vistasPedales[i] != null) {
				vistasPedales[i].setVisibility(vis[i] ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * An empty stored name shows the generic "presets" string; any other name shows the label
	 * built by PresetsEfectos.rotuloActual.
	 */
	private void actualizaRotuloPreset() { // muestra el nombre del preset actual
											// en el botón de presets
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		if (PresetsEfectos.nombreActual(prefs).isEmpty()) {
			textoPresets.setText(getString(R.string.presets));
		} else {
			textoPresets.setText(PresetsEfectos.rotuloActual(this, prefs));
		}
	}

	/**
	 * Runs on the audio task (from onResume, reiniciaEfectos and alternaDemo), so every view
	 * change is wrapped in runOnUiThread. With omitirInicio true the flags and values are loaded
	 * but no classic pedal is hooked; onResume uses this right after BASS is reinitialised. With
	 * false, each enabled classic pedal is hooked to canalMidi and given the loaded values.
	 */
	private void cargaPreferencias(boolean omitirInicio) { // carga todos los
															// valores de
															// cualquier efecto
															// y enciende los
															// interruptores de
															// encendido
		SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		// Defaults when no preference exists yet: delay and reverb start on, the other three off.
		delayActivado = preferencias.getBoolean("delayActivo",
				true);
		chorusActivado = preferencias.getBoolean("chorusActivo",
				false);
		flangerActivado = preferencias.getBoolean("flangerActivo",
				false);
		reverbActivado = preferencias.getBoolean("reverbActivo",
				true);
		overdriveActivado = preferencias.getBoolean("overdriveActivo",
				false);

		// Defaults are fractions of the 280 degree sweep, e.g. 0.35 draws the delay mix knob at 98
		// degrees.
		mixDelay = preferencias.getFloat("valorMixDelay",
				0.35f);
		tiempoDelay = preferencias.getFloat("valorTimeDelay",
				0.6993f);
		feedbackDelay = preferencias.getFloat("valorFbackDelay",
				0.35f);

		mixFlanger = preferencias.getFloat("valorMixFlanger",
				0.5f);
		velocidadFlanger = preferencias.getFloat("valorSpeedFlanger",
				0.3038f);
		profundidadFlanger = preferencias.getFloat("valorDepthFlanger",
				0.99f);
		feedbackFlanger = preferencias.getFloat("valorFbackFlanger",
				0.25f);

		mixChorus = preferencias.getFloat("valorMixChorus",
				0.5f);
		velocidadChorus = preferencias.getFloat("valorSpeedChorus",
				0.5834f);
		profundidadChorus = preferencias.getFloat("valorDepthChorus",
				0.1f);
		feedbackChorus = preferencias.getFloat("valorFbackChorus",
				0.6f);

		// Reverb gain defaults to 1.0, the full 280 degrees.
		ganaReverb = preferencias.getFloat("valorGainReverb", 1.0f);
		mixReverb = preferencias.getFloat("valorMixReverb", 0.7f);
		tiempoReverb = preferencias.getFloat("valorTimeReverb",
				0.674f);
		ratioHFReverb = preferencias.getFloat("valorHFRatioReverb",
				0.02f);

		ganaOverdrive = preferencias.getFloat("valorGainOverdrive",
				0.8f);
		bordeOverdrive = preferencias.getFloat("valorEdgeOverdrive",
				0.15f);
		centroOverdrive = preferencias.getFloat(
				"valorCenterOverdrive", 0.739f);
		anchoBandaOverdrive = preferencias.getFloat("valorBWOverdrive",
				0.739f);
		corteOverdrive = preferencias.getFloat("valorCutOffOverdrive",
				1f);

		// Each enabled pedal is hooked (unless omitirInicio) and its toggle checked; disabled
		// pedals are not touched here and are unchecked by the last UI runnable.
		if (delayActivado) {
			if (!omitirInicio)
				iniciaStreamDelay();

			SelectorEfectos.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					botonDelay.setChecked(true);
				}
			});
		}

		if (flangerActivado) {
			if (!omitirInicio)
				iniciaStreamFlanger();

			SelectorEfectos.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					botonFlanger.setChecked(true);
				}
			});
		}

		if (chorusActivado) {
			if (!omitirInicio)
				iniciaStreamChorus();

			SelectorEfectos.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					botonChorus.setChecked(true);
				}
			});
		}

		if (reverbActivado) {
			if (!omitirInicio)
				iniciaStreamReverb();

			SelectorEfectos.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					botonReverb.setChecked(true);
				}
			});
		}

		if (overdriveActivado) {
			if (!omitirInicio)
				iniciaStreamOverdrive();

			SelectorEfectos.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					botonOverdrive.setChecked(true);
				}
			});
		}

		// Order: the extra effects load their own settings, are bound to the channel, and only
		// then are the enabled ones applied; canalMidi is whatever handle the field holds at this
		// moment.
		efectosBass.carga(preferencias);
		efectosBass.ponCanal(canalMidi);
		efectosBass.aplicaActivos();

		// Posted after the per-pedal runnables, so it has the final say on every toggle, LED and
		// knob angle and sets both on and off states.
		SelectorEfectos.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedalera.sincronizaInterruptores();
				cabezalAmpli.sincroniza();
				botonDelay.setChecked(delayActivado);
				botonOverdrive.setChecked(overdriveActivado);
				botonFlanger.setChecked(flangerActivado);
				botonChorus.setChecked(chorusActivado);
				botonReverb.setChecked(reverbActivado);
				PedaleraExtra.enciendeLed(ledDelay, delayActivado);
				PedaleraExtra.enciendeLed(ledOverdrive, overdriveActivado);
				PedaleraExtra.enciendeLed(ledFlanger, flangerActivado);
				PedaleraExtra.enciendeLed(ledChorus, chorusActivado);
				PedaleraExtra.enciendeLed(ledReverb, reverbActivado);
				// Knobs are redrawn from the loaded values, e.g. tiempoDelay 0.6993 × 280 ≈ 195.8
				// degrees.
				rotaKnobsDelay(mixDelay, tiempoDelay, feedbackDelay);
				rotaKnobsFlanger(mixFlanger, velocidadFlanger,
						profundidadFlanger, feedbackFlanger);
				rotaKnobsChorus(mixChorus, velocidadChorus, profundidadChorus,
						feedbackChorus);
				rotaKnobsReverb(ganaReverb, mixReverb, tiempoReverb,
						ratioHFReverb);
				rotaKnobsOverdrive(ganaOverdrive, bordeOverdrive,
						centroOverdrive, anchoBandaOverdrive, corteOverdrive);
			}
		});
	}

	/**
	 * x and y are the finger position as fractions of the knob, both flipped so 1 is the left or
	 * top edge. atan2 receives (x - 0.5, y - 0.5), so the angle is measured from the upward axis
	 * and negated to grow clockwise. Examples: top centre (0.5, 1) gives 0; right middle (0, 0.5)
	 * gives -atan2(-0.5, 0) = 90; left middle gives -90; bottom centre gives -180.
	 */
	private float calculaAngulo(float x, float y) { // obtiene el ángulo de un
													// punto para establecer la
													// rotación de un knob
		float ang = (float) (-1 * Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f)));

		return ang;
	}

	/**
	 * Persists one pedal's on/off flag under the key cargaPreferencias reads; commit writes
	 * synchronously before returning.
	 */
	private void guardaChorusActivado(boolean estaActivado) {
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putBoolean("chorusActivo", estaActivado);

		editorPrefs.commit();
	}

	/**
	 * Same pattern for the delay flag, key "delayActivo".
	 */
	private void guardaDelayActivado(boolean estaActivado) {
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putBoolean("delayActivo", estaActivado);

		editorPrefs.commit();
	}

	/**
	 * Same pattern for the flanger flag, key "flangerActivo".
	 */
	private void guardaFlangerActivado(boolean estaActivado) {
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putBoolean("flangerActivo", estaActivado);

		editorPrefs.commit();
	}

	/**
	 * Same pattern for the overdrive flag, key "overdriveActivo".
	 */
	private void guardaOverdriveActivado(boolean estaActivado) {
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putBoolean("overdriveActivo", estaActivado);

		editorPrefs.commit();
	}

	/**
	 * Same pattern for the reverb flag, key "reverbActivo".
	 */
	private void guardaReverbActivado(boolean estaActivado) {
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putBoolean("reverbActivo", estaActivado);

		editorPrefs.commit();
	}

	/**
	 * Writes all four chorus values together under the keys cargaPreferencias reads back; onTouch
	 * calls it on each accepted knob event, so each event costs one synchronous commit.
	 */
	private void guardaChorus(float mix, float velocidad, float profundidad,
			float feedback) { // guarda los parámetros del chorus en las
								// preferencias
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putFloat("valorMixChorus", mix);
		editorPrefs.putFloat("valorSpeedChorus", velocidad);
		editorPrefs.putFloat("valorDepthChorus", profundidad);
		editorPrefs.putFloat("valorFbackChorus", feedback);

		editorPrefs.commit();
	}

	/**
	 * Writes the three delay values together under the keys cargaPreferencias reads back.
	 */
	private void guardaDelay(float mix, float tiempo, float feedback) { // guarda
																		// los
																		// parámetros
																		// del
																		// delay
																		// en las
																		// preferencias
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putFloat("valorMixDelay", mix);
		editorPrefs.putFloat("valorTimeDelay", tiempo);
		editorPrefs.putFloat("valorFbackDelay", feedback);

		editorPrefs.commit();
	}

	/**
	 * Writes the four flanger values together under the keys cargaPreferencias reads back.
	 */
	private void guardaFlanger(float mix, float velocidad, float profundidad,
			float feedback) { // guarda los parámetros del flanger en las
								// preferencias
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putFloat("valorMixFlanger", mix);
		editorPrefs.putFloat("valorSpeedFlanger", velocidad);
		editorPrefs.putFloat("valorDepthFlanger", profundidad);
		editorPrefs.putFloat("valorFbackFlanger", feedback);

		editorPrefs.commit();
	}

	/**
	 * Writes the five overdrive values together under the keys cargaPreferencias reads back.
	 */
	private void guardaOverdrive(float ganancia, float borde, float centro,
			float anchoBanda, float cutoff) { // guarda los parámetros del
												// overdrive en las preferencias
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putFloat("valorGainOverdrive", ganancia);
		editorPrefs.putFloat("valorEdgeOverdrive", borde);
		editorPrefs.putFloat("valorCenterOverdrive", centro);
		editorPrefs.putFloat("valorBWOverdrive", anchoBanda);
		editorPrefs.putFloat("valorCutOffOverdrive", cutoff);

		editorPrefs.commit();
	}

	/**
	 * Writes the four reverb values together under the keys cargaPreferencias reads back.
	 */
	private void guardaReverb(float ganancia, float mix, float tiempo,
			float hfRatio) { // guarda los parámetros del reverb en las
								// preferencias
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = prefs.edit();

		editorPrefs.putFloat("valorGainReverb", ganancia);
		editorPrefs.putFloat("valorMixReverb", mix);
		editorPrefs.putFloat("valorTimeReverb", tiempo);
		editorPrefs.putFloat("valorHFRatioReverb", hfRatio);

		editorPrefs.commit();
	}

	/**
	 * Runs on the audio task, posted by onClick. Starting frees the previous stream, builds a new
	 * one from the MIDI asset, attaches the selected soundfont, plays it with a looping end sync
	 * and then hooks each enabled effect to the new channel through cargaPreferencias(false);
	 * effects set on the freed stream cannot carry over.
	 */
	private void alternaDemo() { // inicia o para la demo
		if (!demoSonando) {
			demoSonando = true;

			BASS.BASS_StreamFree(canalMidi);

			InputStream file;
			try {
				file = getAssets().open("demo/demo_effects.mid");
				// The buffer is sized from available() and filled one byte at a time until
				// available() reports 0; buffer.position() then equals the number of bytes copied
				// and is passed as the stream length.
				ByteBuffer buffer = ByteBuffer.allocate(file.available());
				while (file.available() > 0)
					buffer.put((byte) file.read());
				file.close();
				canalMidi = BASSMIDI.BASS_MIDI_StreamCreateFile(buffer, 0,
						buffer.position(), 0, 0);
			} catch (IOException e1) {
				// On failure canalMidi keeps its earlier value and the steps below still run with
				// it.
				e1.printStackTrace();
			}

			// Loads the soundfont chosen in "pack_elegido" into fuentesMidi before the stream is
			// told to use it.
			cargaFuenteTest();

			// BASS_MIDI_FONT_EX marks the array as BASS_MIDI_FONTEX entries and is OR-ed with the
			// count, one font.
			BASSMIDI.BASS_MIDI_StreamSetFonts(canalMidi, fuentesMidi,
					BASSMIDI.BASS_MIDI_FONT_EX | 1);

			// true restarts playback from the beginning.
			BASS.BASS_ChannelPlay(canalMidi, true);

			BASS.BASS_ChannelSetSync(canalMidi,
					BASS.BASS_SYNC_END | BASS.BASS_SYNC_MIXTIME, 0,
					sincroFinDemo, 0);

			// Runs after the channel exists, so the new effect ids belong to the new stream.
			cargaPreferencias(false);
		} else {
			// Stopping keeps the stream and its effects; the next start frees it and builds a new
			// one.
			demoSonando = false;
			BASS.BASS_ChannelStop(canalMidi);
		}
	}

	/**
	 * Moves left or right by anchoEscalado × 1.1 from the current scroll position with animation;
	 * e.g. anchoEscalado 400 gives a 440 px step.
	 */
	private void desplazaScroll(boolean haciaAdelante) { // desplaza el scroll
															// de máquinas de
															// efectos
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float factor = 1.1f;
		float anchoPasoFondo = anchoEscalado * factor;

		int s = haciaAdelante ? (int) (scrollerEfectos.getScrollX() + anchoPasoFondo)
				: (int) (scrollerEfectos.getScrollX() - anchoPasoFondo);

		scrollerEfectos.smoothScrollTo(s, 0);
	}

	/**
	 * Draws each chorus knob at value × 280 degrees, the inverse of the mapping in onTouch; e.g.
	 * mix 0.5 gives 140 degrees, which matches a finger at the top centre of the knob.
	 */
	private void rotaKnobsChorus(float mix, float velocidad,
			float profundidad, float feedback) { // establece el estado de
													// rotación de los knobs de
													// un chorus
		knobChorusMix.setRotation(1.0f * mix * rangoAngulo);
		knobChorusSpeed.setRotation(1.0f * velocidad * rangoAngulo);
		knobChorusDepth.setRotation(1.0f * profundidad * rangoAngulo);
		knobChorusFeedback.setRotation(1.0f * feedback * rangoAngulo);

	}

	/**
	 * Same value × 280 mapping for the three delay knobs.
	 */
	private void rotaKnobsDelay(float mix, float tiempo, float feedback) { // establece
																			// el
																			// estado
																			// de
																			// rotación
																			// de
																			// los
																			// knobs
																			// de
																			// un
																			// delay
		knobDelayMix.setRotation(1.0f * mix * rangoAngulo);
		knobDelayTime.setRotation(1.0f * tiempo * rangoAngulo);
		knobDelayFeedback.setRotation(1.0f * feedback * rangoAngulo);
	}

	/**
	 * Same value × 280 mapping for the four flanger knobs.
	 */
	private void rotaKnobsFlanger(float mix, float velocidad,
			float profundidad, float feedback) { // establece el estado de
													// rotación de los knobs de
													// un flanger
		knobFlangerMix.setRotation(1.0f * mix * rangoAngulo);
		knobFlangerSpeed.setRotation(1.0f * velocidad * rangoAngulo);
		knobFlangerDepth.setRotation(1.0f * profundidad * rangoAngulo);
		knobFlangerFeedback.setRotation(1.0f * feedback * rangoAngulo);
	}

	/**
	 * Same value × 280 mapping for the five overdrive knobs.
	 */
	private void rotaKnobsOverdrive(float ganancia, float borde, float centro,
			float anchoBanda, float corte) { // establece el estado de rotación
												// de los knobs de un overdrive
		knobOverdriveGain.setRotation(1.0f * ganancia * rangoAngulo);
		knobOverdriveEdge.setRotation(1.0f * borde * rangoAngulo);
		knobOverdriveCenter.setRotation(1.0f * centro * rangoAngulo);
		knobOverdriveBandwidth.setRotation(1.0f * anchoBanda * rangoAngulo);
		knobOverdriveCutoff.setRotation(1.0f * corte * rangoAngulo);
	}

	/**
	 * Same value × 280 mapping for the four reverb knobs; gain 1.0 gives the full 280 degrees.
	 */
	private void rotaKnobsReverb(float ganancia, float mix, float tiempo,
			float hfRatio) { // establece el estado de rotación de los knobs de
								// un reverb
		knobReverbGain.setRotation(1.0f * ganancia * rangoAngulo);
		knobReverbMix.setRotation(1.0f * mix * rangoAngulo);
		knobReverbTime.setRotation(1.0f * tiempo * rangoAngulo);
		knobReverbHFRatio.setRotation(1.0f * hfRatio * rangoAngulo);
	}

	/**
	 * Posts the removal; idChorus is read when the task runs, not when it is posted.
	 */
	private void quitaChorus() { // quita el efecto chorus
		aplicacion.ejecutaTask(new Runnable() {

			@Override
			public void run() {
				PedalesClasicos.quita(canalMidi, idChorus);

			}
		});
	}

	/**
	 * Posts the delay removal; idDelay is read when the task runs.
	 */
	private void quitaDelay() { // quita el efecto delay
		aplicacion.ejecutaTask(new Runnable() {

			@Override
			public void run() {
				PedalesClasicos.quita(canalMidi, idDelay);

			}
		});
	}

	/**
	 * Posts the flanger removal; idFlanger is read when the task runs.
	 */
	private void quitaFlanger() { // quita el efecto flanger
		aplicacion.ejecutaTask(new Runnable() {

			@Override
			public void run() {
				PedalesClasicos.quita(canalMidi, idFlanger);

			}
		});
	}

	/**
	 * The overdrive is removed through its own object, which holds its handle.
	 */
	private void quitaOverdrive() { // quita el efecto overdrive
		aplicacion.ejecutaTask(new Runnable() {

			@Override
			public void run() {
				pedalOverdrive.quita();
			}
		});
	}

	/**
	 * Posts the reverb removal; idReverb is read when the task runs.
	 */
	private void quitaReverb() { // quita el efecto reverb
		aplicacion.ejecutaTask(new Runnable() {

			@Override
			public void run() {
				PedalesClasicos.quita(canalMidi, idReverb);
			}
		});
	}

	/**
	 * Used after a preset is applied or the pedal set changes: label and visibility update at
	 * once, then on the audio task every effect is removed and the settings reloaded with
	 * omitirInicio false, so enabled pedals are hooked again with the new values.
	 */
	private void reiniciaEfectos() {
		actualizaRotuloPreset();
		actualizaVisibilidadPedales();
		aplicacion.ejecutaTask(new Runnable() {
			@Override
			public void run() {
				paraEfectos();
				cargaPreferencias(false);
			}
		});
	}

	private void ajustaDisposicion() { // escala los diseños de los distintos
										// pedales según el ancho de la pantalla
										// y ajusta las vista de los pedales
										// para que queden alineados con sus
										// vistas correspondientes
										// manteniendo la proporción alto/ancho
		float anchoPantalla = contenedorPrincipal.getWidth();
		float altoPantalla = contenedorPrincipal.getHeight();

		// Pedal views: a quarter of the screen width is the slot; when the slot is wider than the
		// pedal aspect allows, height limits. Example: 1000 × 100 gives a 250 slot, 250/100 = 2.5
		// ≥ 1.636, so height 90 and width about 147.
		float relacionPedal = anchoDisenoPedal / altoDisenoPedal;
		float anchoSlotPedal = anchoPantalla / 4f;
		float anchoVistaPedal, altoVistaPedal;
		if (anchoSlotPedal / altoPantalla >= relacionPedal) {
			altoVistaPedal = altoPantalla * factorEscalaPedal;
			anchoVistaPedal = altoVistaPedal * relacionPedal;
		} else {
			anchoVistaPedal = anchoSlotPedal * factorEscalaPedal;
			altoVistaPedal = anchoVistaPedal / relacionPedal;
		}

		// Usar vista de fondo ya medida o la altura real del scroller
		View vistaFondoEstimada = contenedorDelay;
		if (vistaFondoEstimada.getWidth() <= 0 || vistaFondoEstimada.getHeight() <= 0) {
			for (View v : this.vistasPedales) {
				if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
					vistaFondoEstimada = v;
					break;
				}
			}
		}
		int anchoFondo = vistaFondoEstimada.getWidth();
		int altoFondo = vistaFondoEstimada.getHeight();
		// Last fallback example: scroller height 700 gives width 700/1.768 ≈ 395. Math.max keeps
		// both at least 1, so the ratio below never divides by zero.
		if (anchoFondo <= 0 || altoFondo <= 0) {
			altoFondo = Math.max(1, scrollerEfectos.getHeight());
			anchoFondo = Math.max(1, (int) (altoFondo / relacionAspectoDiseno));
		}

		// Ajustar el fondo manteniendo la proporción del diseño
		float anchoDisponibleFondo = anchoFondo * 1.0f;
		float altoDisponibleFondo = altoFondo * 1.0f;

		// Fits the 518:916 art into the available box. Example 500 × 700: 700/500 = 1.4 < 1.768,
		// so height limits: altoEscalado 700, anchoEscalado 700/1.768 ≈ 395.9.
		if (altoDisponibleFondo / anchoDisponibleFondo >= relacionAspectoDiseno) {
			anchoEscalado = anchoDisponibleFondo;
			altoEscalado = anchoEscalado * relacionAspectoDiseno;
		} else {
			altoEscalado = altoDisponibleFondo;
			anchoEscalado = altoEscalado / relacionAspectoDiseno;
		}

		// Horizontal margin of 20% of the fitted width, e.g. 79 px for 395.9; the pedal art, its
		// knobs, toggle and LED are all offset by the same amount.
		int margenX = (int) (anchoEscalado * 0.2f);

		// Usar la altura real del scroller si está medida, si no, usar la del
		// fallback
		int alturaDisponibleParaScroller = scrollerEfectos.getHeight() > 0 ? scrollerEfectos.getHeight() : altoFondo;
		alturaScroller = scrollerEfectos.getHeight();
		// Centres the art, drawn at 90%, vertically: e.g. (700 − 630) / 2 = 35. A negative result,
		// art taller than the scroller, becomes 0 so the art is top-aligned.
		int margenY = (int) ((alturaDisponibleParaScroller - altoEscalado * 0.9f) / 2);
		if (margenY < 0)
			margenY = 0;

		// Aplicar offsets y tamaños a los knobs/imagenes
		RelativeLayout.LayoutParams parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f);
		// Same 0.9 shrink, handed to the LED and extra pedal helpers so they line up with the art
		// scaled here.
		float factorEscala = 0.9f;

		parametrosLayout.setMargins((int) (margenXDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (margenYDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		botonDelay.setLayoutParams(parametrosLayout);

		// A fresh params object for each view, so no two views share one layout params instance.
		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (margenXDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (margenYDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		botonOverdrive.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (margenXDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (margenYDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		botonFlanger.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (margenXDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (margenYDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		botonChorus.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (margenXDisenoKnob / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (margenYDisenoKnob / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		botonReverb.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoEscalado * 0.9f);
		parametrosLayout.setMargins(margenX, margenY, 0, 0);
		// The pedal art fills the 90% box at the shared margins; its knobs below are offset from
		// the same origin.
		imagenPedalDelay.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Delay mix example at 395.9 × 700: 228 × 0.688 ≈ 156 px square, left 20 × 0.688 + 79 ≈
		// 92, top 70 × 0.688 + 35 ≈ 83.
		parametrosLayout.width = (int) (anchoKnobsDelay[0] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsDelay[0] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsDelay[0] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsDelay[0] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobDelayMix.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsDelay[1] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsDelay[1] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsDelay[1] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsDelay[1] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobDelayTime.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsDelay[2] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsDelay[2] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsDelay[2] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsDelay[2] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobDelayFeedback.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoEscalado * 0.9f);
		parametrosLayout.setMargins(margenX, margenY, 0, 0);
		imagenPedalOverdrive.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsOverdrive[0] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsOverdrive[0] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsOverdrive[0] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsOverdrive[0] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobOverdriveGain.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsOverdrive[1] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsOverdrive[1] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsOverdrive[1] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsOverdrive[1] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobOverdriveEdge.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsOverdrive[2] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsOverdrive[2] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsOverdrive[2] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsOverdrive[2] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobOverdriveCenter.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsOverdrive[3] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsOverdrive[3] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsOverdrive[3] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsOverdrive[3] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobOverdriveBandwidth.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsOverdrive[4] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsOverdrive[4] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsOverdrive[4] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsOverdrive[4] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobOverdriveCutoff.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoEscalado * 0.9f);
		parametrosLayout.setMargins(margenX, margenY, 0, 0);
		imagenPedalFlanger.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[0] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[0] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[0] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[0] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobFlangerMix.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[1] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[1] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[1] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[1] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobFlangerSpeed.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[2] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[2] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[2] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[2] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobFlangerDepth.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[3] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[3] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[3] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[3] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobFlangerFeedback.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoEscalado * 0.9f);
		parametrosLayout.setMargins(margenX, margenY, 0, 0);
		imagenPedalChorus.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsChorus[0] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsChorus[0] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsChorus[0] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsChorus[0] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobChorusMix.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsChorus[1] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsChorus[1] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsChorus[1] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsChorus[1] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobChorusSpeed.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsChorus[2] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsChorus[2] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsChorus[2] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsChorus[2] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobChorusDepth.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsChorus[3] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsChorus[3] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsChorus[3] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsChorus[3] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobChorusFeedback.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoEscalado * 0.9f);
		parametrosLayout.setMargins(margenX, margenY, 0, 0);
		imagenPedalReverb.setLayoutParams(parametrosLayout);

		// The reverb reads the flanger's slot arrays, so both pedals have the same knob positions.
		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[0] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[0] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[0] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[0] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobReverbGain.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[1] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[1] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[1] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[1] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobReverbMix.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[2] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[2] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[2] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[2] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobReverbTime.setLayoutParams(parametrosLayout);

		parametrosLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parametrosLayout.width = (int) (anchoKnobsFlangerReverb[3] / anchoDisenoFondo * anchoEscalado * 0.9f);
		parametrosLayout.height = (int) (altoKnobsFlangerReverb[3] / altoDisenoFondo * altoEscalado * 0.9f);
		parametrosLayout.setMargins((int) (posXKnobsFlangerReverb[3] / anchoDisenoFondo * anchoEscalado * 0.9f) + margenX,
				(int) (posYKnobsFlangerReverb[3] / altoDisenoFondo * altoEscalado * 0.9f) + margenY,
				0, 0);
		knobReverbHFRatio.setLayoutParams(parametrosLayout);

		// Situar interruptores de LED usando el helper compartido
		PedaleraExtra.situaLed(ledDelay, anchoEscalado, altoEscalado, margenX, factorEscala);
		PedaleraExtra.situaLed(ledOverdrive, anchoEscalado, altoEscalado, margenX, factorEscala);
		PedaleraExtra.situaLed(ledFlanger, anchoEscalado, altoEscalado, margenX, factorEscala);
		PedaleraExtra.situaLed(ledChorus, anchoEscalado, altoEscalado, margenX, factorEscala);
		PedaleraExtra.situaLed(ledReverb, anchoEscalado, altoEscalado, margenX, factorEscala);
		// The extra pedals receive both the fitted background and the separately computed pedal
		// view size, plus the height available to the scroller.
		pedalera.situa(anchoEscalado, altoEscalado, margenX, factorEscala, (int) anchoVistaPedal, (int) altoVistaPedal, alturaDisponibleParaScroller);

		// The add-pedal button takes a background-sized box with margenX on both sides and is
		// centred vertically in the row.
		LinearLayout.LayoutParams paramsBoton = new LinearLayout.LayoutParams((int) (anchoEscalado * 0.9f), (int) (altoEscalado * 0.9f));
		paramsBoton.setMargins(margenX, 0, margenX, 0);
		paramsBoton.gravity = Gravity.CENTER_VERTICAL;
		botonAnadirPedal.setLayoutParams(paramsBoton);

		View bandaCabezal = findViewById(R.id.bandaCabezal);
		// The amp head is sized from its own frame, apart from the pedal maths.
		cabezalAmpli.situa(bandaCabezal.getWidth(), bandaCabezal.getHeight());

		// The new params take effect on the layout pass requested here.
		contenedorDelay.requestLayout();
		contenedorOverdrive.requestLayout();
		contenedorFlanger.requestLayout();
		contenedorChorus.requestLayout();
		contenedorReverb.requestLayout();

		// A fresh one-shot listener is added on every run and removes itself on its first
		// callback; layoutListo turns true after the first layout that follows.
		knobReverbHFRatio.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						knobReverbHFRatio.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);

						// The GONE check makes the splash fade run only once across repeated
						// layout passes.
						if(capaSplash.getVisibility()!=View.GONE){
							capaSplash.startAnimation(animacionSalida);
							capaSplash.setVisibility(View.GONE);
						}

						layoutListo = true;

					}
				});

		// Registered once although this method re-runs; its callback calls ajustaDisposicion again
		// only when the scroller height differs from alturaScroller, not for the relayout this
		// method itself requests.
		if (!escuchaLayoutRegistrada) {
			escuchaLayoutRegistrada = true;
			scrollerEfectos
					.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

						@Override
						public void onLayoutChange(View v, int left, int top,
								int right, int bottom, int oldLeft,
								int oldTop, int oldRight, int oldBottom) {

							// Solo reajustar si la altura realmente cambió
							int nuevaAltura = scrollerEfectos.getHeight();
							if (nuevaAltura != alturaScroller) {
								ajustaDisposicion();
							}
						}
					});
		}

	}

	/**
	 * Guards the single registration of the scroller's layout-change listener.
	 */
	private boolean escuchaLayoutRegistrada = false;

	/**
	 * Draws edge to edge and hides status and navigation bars; with
	 * BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE an edge swipe shows them briefly and they hide again
	 * by themselves.
	 */
	void ocultaBarras() {
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		insetsController.hide(WindowInsetsCompat.Type.systemBars());
		insetsController.setSystemBarsBehavior(
			androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
		);
	}

	/**
	 * Posted on manejador, so each call queues its own hide.
	 */
	void programaOcultarBarras() { // vuelve a ocultar las barras del sistema
									// tras un breve retardo
		manejador.postDelayed(() -> ocultaBarras(), 500L);
	}

	/**
	 * Picks the soundfont asset name from the "pack_elegido" index (default 0) through
	 * ConstantesYBancos and loads it into BASSMIDI, returning the new handle.
	 */
	public int cargaFuenteTest() { // carga la fuente de sonidos que necesita el
									// midi sintetizado y devuelva el id de la
									// fuente cargada

		String tremolo = ConstantesYBancos.dameNombrePresetPorNumero(getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt(
				"pack_elegido", 0));

		// BASS.Asset reads the font from the APK assets; ret is the font handle, 0 on failure.
		int ret = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getAssets(), tremolo),
				0);

		// Rebuilt on every call; the single entry maps source preset 0, bank 0 of the font to
		// destination bank 0, preset 0. With ret 0 the entry stays null.
		fuentesMidi = new BASSMIDI.BASS_MIDI_FONTEX[1];
		if (ret != 0) {
			fuentesMidi[0] = new BASSMIDI.BASS_MIDI_FONTEX();
			fuentesMidi[0].font = ret;
			fuentesMidi[0].spreset = 0;
			fuentesMidi[0].sbank = 0;
			fuentesMidi[0].dbank = 0;
			fuentesMidi[0].dpreset = 0;
			fuentesMidi[0].dbanklsb = 0;
		}

		// The old font is freed only after the new one has been loaded, and the stored id is then
		// replaced even when ret is 0.
		if (idFuenteMidi != 0) {
			BASSMIDI.BASS_MIDI_FontFree(idFuenteMidi);
		}
		idFuenteMidi = ret;

		return ret;
	}

	@Override
	public boolean listoParaTocar() {
		// Lets host-driven pedals wait until the first layout pass has finished.
		return layoutListo;
	}

	/**
	 * Filled by cargaFuenteTest and handed to BASS_MIDI_StreamSetFonts in alternaDemo.
	 */
	private BASSMIDI.BASS_MIDI_FONTEX[] fuentesMidi; // fuentes de sonidos
														// usadas para sintetizar
														// el midi en tiempo
														// real

	public void iniciaStreamChorus() { // enclava el chorus
		// Hook and configure run together on the audio task, so idChorus is stored before
		// ponChorus uses it and the new effect starts with the current knob values.
		Runnable r = new Runnable() {

			@Override
			public void run() {

				idChorus = PedalesClasicos.enganchaChorus(canalMidi);
				ponChorus(mixChorus, velocidadChorus, profundidadChorus,
						feedbackChorus);

			}
		};

		aplicacion.ejecutaTask(r);
	}

	/**
	 * Same pattern: store the delay handle, then push mix, time and feedback.
	 */
	public void iniciaStreamDelay() { // enclava el delay
		Runnable r = new Runnable() {

			@Override
			public void run() {

				idDelay = PedalesClasicos.enganchaDelay(canalMidi);
				ponDelay(mixDelay, tiempoDelay, feedbackDelay);
			}
		};

		aplicacion.ejecutaTask(r);
	}

	/**
	 * Same pattern: store the flanger handle, then push its four values.
	 */
	public void iniciaStreamFlanger() { // enclava el flanger
		Runnable r = new Runnable() {

			@Override
			public void run() {

				idFlanger = PedalesClasicos.enganchaFlanger(canalMidi);
				ponFlanger(mixFlanger, velocidadFlanger, profundidadFlanger,
						feedbackFlanger);

			}
		};

		aplicacion.ejecutaTask(r);
	}

	/**
	 * The overdrive object keeps the handle; the five current values are applied right after
	 * hooking.
	 */
	public void iniciaStreamOverdrive() { // enclava el overdrive
		Runnable r = new Runnable() {

			@Override
			public void run() {

				pedalOverdrive.engancha(canalMidi);
				ponOverdrive(ganaOverdrive, bordeOverdrive, centroOverdrive,
						anchoBandaOverdrive, corteOverdrive);
			}
		};

		aplicacion.ejecutaTask(r);
	}

	/**
	 * Same pattern: store the reverb handle, then push gain, mix, time and HF ratio.
	 */
	public void iniciaStreamReverb() { // enclava el reverb
		Runnable r = new Runnable() {

			@Override
			public void run() {

				idReverb = PedalesClasicos.enganchaReverb(canalMidi);
				ponReverb(ganaReverb, mixReverb, tiempoReverb, ratioHFReverb);

			}
		};

		aplicacion.ejecutaTask(r);
	}

	/**
	 * Called on the audio task from onResume. Stopping and freeing first lets BASS_Init run again
	 * after onPause has freed it; then the default device (-1) is opened at 44100 Hz. On init
	 * failure it returns before starting output or the recording device.
	 */
	public void inicializaBass() { // iniciar BASS
		BASS.BASS_Stop(); // Primero para lo que esté sonando en BASS
		BASS.BASS_Free(); // Libera todos los plugins cargados y los eventos de
							// BASS

		BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER, 4);
		BASS.BASS_SetConfig(53, 4);

		// Inicia BASS
		if (!BASS.BASS_Init(-1, 44100, 0))
			return;

		ClaseUtilidad.Logg("se incia bass es " + BASS.BASS_Start());

		// Initialises recording device 0.
		BASS.BASS_RecordInit(0);

		BASS.BASS_INFO info = new BASS.BASS_INFO();
		BASS.BASS_GetInfo(info);

	}

	/**
	 * Builds the five classic pedal slots in code. Each slot is a vertical LinearLayout holding a
	 * zero-height top frame and a weight-9 LinearLayout that wraps the pedal's RelativeLayout;
	 * inside it the art is added first, so the toggle, knobs and LED added later draw on top.
	 * Sizes are left to wrap content here and set by ajustaDisposicion after the first layout pass
	 * has measured the views.
	 */
	public void inicializaGraficos() { // instancias los UI que nos hacen falta

		parametrosVista = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		imagenInicial = new ImageView(this);
		imagenFinal = new ImageView(this);
		// Added first, so it sits at the left end of the row.
		contenedorPedales.addView(imagenInicial);

		// Crear contenedor para el pedal delay
		contenedorDelay = new RelativeLayout(this);

		// Crear contenedor para el pedal del flanger
		contenedorFlanger = new RelativeLayout(this);

		// Crear contenedor para el pedal del chorus
		contenedorChorus = new RelativeLayout(this);

		// Crear contenedor para el pedal del reverb
		contenedorReverb = new RelativeLayout(this);

		// Crear contenedor para el pedal del overdrive
		contenedorOverdrive = new RelativeLayout(this);

		// Agregar un segmento que contiene el pedal del delay y su botón
		LinearLayout segmento = new LinearLayout(this);
		segmento.setOrientation(LinearLayout.VERTICAL);
		// Wrap-content width with weight 0: the slot's width comes from its content, which
		// ajustaDisposicion sizes.
		segmento.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0));

		contenedorPrincipal = new FrameLayout(this);
		LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 0);

		contenedorPrincipal.setLayoutParams(parametros);

		// Crear el botón del delay
		botonDelay = new ToggleButton(this);
		botonDelay.setOnClickListener(this);
		botonDelay.setTextOff("");
		botonDelay.setTextOn("");
		botonDelay.setText("");
		botonDelay.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_activar_efectos));

		// These FrameLayout params are replaced by RelativeLayout params in ajustaDisposicion,
		// because the toggle's parent is a RelativeLayout.
		FrameLayout.LayoutParams parametrosLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		parametrosLayout.gravity = Gravity.CENTER;

		botonDelay.setLayoutParams(parametrosLayout);

		// Agregar el segmento del delay (contenedor + botón)
		// Crear un contenedor que contendrá contenedorDelay
		LinearLayout contenedorPedalDelay = new LinearLayout(this);
		// Height 0 with weight 9 lets this part take the vertical space the zero-height top frame
		// leaves.
		LinearLayout.LayoutParams parametrosContenedorLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9);
		contenedorPedalDelay.setLayoutParams(parametrosContenedorLayout);

		imagenPedalDelay = new ImageView(this);
		imagenPedalDelay.setImageResource(R.drawable.pedal_delay_v2);
		contenedorDelay.addView(imagenPedalDelay);
		contenedorDelay.addView(botonDelay);

		knobDelayMix = new ImageView(this);
		knobDelayMix.setImageResource(R.drawable.knob);
		contenedorDelay.addView(knobDelayMix);
		// Every knob sends its touches to onTouch, which tells them apart by identity.
		knobDelayMix.setOnTouchListener(this);

		knobDelayTime = new ImageView(this);
		knobDelayTime.setImageResource(R.drawable.knob);
		contenedorDelay.addView(knobDelayTime);
		knobDelayTime.setOnTouchListener(this);

		knobDelayFeedback = new ImageView(this);
		knobDelayFeedback.setImageResource(R.drawable.knob);
		contenedorDelay.addView(knobDelayFeedback);
		knobDelayFeedback.setOnTouchListener(this);

		contenedorPedalDelay.addView(contenedorDelay);

		// Agregar al segmento
		segmento.addView(contenedorPrincipal);
		segmento.addView(contenedorPedalDelay);

		// Agregar el pedaloverdrive
		LinearLayout segmento2 = new LinearLayout(this);
		segmento2.setOrientation(LinearLayout.VERTICAL);
		segmento2.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0));

		FrameLayout contenedorPrincipal2 = new FrameLayout(this);
		parametros = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 0);

		contenedorPrincipal2.setLayoutParams(parametros);

		// Crear el botón del overdrive
		botonOverdrive = new ToggleButton(this);
		botonOverdrive.setOnClickListener(this);
		botonOverdrive.setTextOff("");
		botonOverdrive.setTextOn("");
		botonOverdrive.setText("");
		botonOverdrive.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_activar_efectos));

		// Agregar el segmento del overdrive (contenedor + botón)
		// Crear un contenedor que contendrá contenedorOverdrive
		LinearLayout contenedorPedal = new LinearLayout(this);
		parametrosContenedorLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9);
		contenedorPedal.setLayoutParams(parametrosContenedorLayout);

		imagenPedalOverdrive = new ImageView(this);
		imagenPedalOverdrive.setImageResource(R.drawable.pedal_overdrive_v2);
		contenedorOverdrive.addView(imagenPedalOverdrive);

		// botonOverdrive gets no params here; ajustaDisposicion supplies them.
		contenedorOverdrive.addView(botonOverdrive);

		knobOverdriveGain = new ImageView(this);
		knobOverdriveGain.setImageResource(R.drawable.knob_overdrive);
		contenedorOverdrive.addView(knobOverdriveGain);
		knobOverdriveGain.setOnTouchListener(this);

		knobOverdriveEdge = new ImageView(this);
		knobOverdriveEdge.setImageResource(R.drawable.knob_overdrive);
		contenedorOverdrive.addView(knobOverdriveEdge);
		knobOverdriveEdge.setOnTouchListener(this);

		knobOverdriveCenter = new ImageView(this);
		knobOverdriveCenter.setImageResource(R.drawable.knob_overdrive);
		contenedorOverdrive.addView(knobOverdriveCenter);
		knobOverdriveCenter.setOnTouchListener(this);

		knobOverdriveBandwidth = new ImageView(this);
		knobOverdriveBandwidth.setImageResource(R.drawable.knob_overdrive);
		contenedorOverdrive.addView(knobOverdriveBandwidth);
		knobOverdriveBandwidth.setOnTouchListener(this);

		knobOverdriveCutoff = new ImageView(this);
		knobOverdriveCutoff.setImageResource(R.drawable.knob_overdrive);
		contenedorOverdrive.addView(knobOverdriveCutoff);
		knobOverdriveCutoff.setOnTouchListener(this);

		contenedorPedal.addView(contenedorOverdrive);

		// Agregar al segmento
		segmento2.addView(contenedorPrincipal2);
		segmento2.addView(contenedorPedal);

		// Agregar el pedal flanger
		LinearLayout segmento3 = new LinearLayout(this);
		segmento3.setOrientation(LinearLayout.VERTICAL);
		segmento3.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0));

		FrameLayout contenedorPrincipal3 = new FrameLayout(this);
		parametros = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 0);

		contenedorPrincipal3.setLayoutParams(parametros);

		// Crear el botón del flanger
		botonFlanger = new ToggleButton(this);
		botonFlanger.setOnClickListener(this);
		botonFlanger.setTextOff("");
		botonFlanger.setTextOn("");
		botonFlanger.setText("");
		botonFlanger.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_activar_efectos));
		parametrosLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		parametrosLayout.gravity = Gravity.CENTER;

		botonFlanger.setLayoutParams(parametrosLayout);

		// Agregar el segmento del flanger (contenedor + botón + knob)
		// Crear un contenedor que contendrá contenedorFlanger
		LinearLayout contenedorPedalFlanger = new LinearLayout(this);
		parametrosContenedorLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9);
		contenedorPedalFlanger.setLayoutParams(parametrosContenedorLayout);

		imagenPedalFlanger = new ImageView(this);
		imagenPedalFlanger.setImageResource(R.drawable.pedal_flanger_v2);
		contenedorFlanger.addView(imagenPedalFlanger);

		contenedorFlanger.addView(botonFlanger);

		knobFlangerMix = new ImageView(this);
		knobFlangerMix.setImageResource(R.drawable.knob_flanger);
		contenedorFlanger.addView(knobFlangerMix);
		knobFlangerMix.setOnTouchListener(this);

		knobFlangerSpeed = new ImageView(this);
		knobFlangerSpeed.setImageResource(R.drawable.knob_flanger);
		contenedorFlanger.addView(knobFlangerSpeed);
		knobFlangerSpeed.setOnTouchListener(this);

		knobFlangerDepth = new ImageView(this);
		knobFlangerDepth.setImageResource(R.drawable.knob_flanger);
		contenedorFlanger.addView(knobFlangerDepth);
		knobFlangerDepth.setOnTouchListener(this);

		knobFlangerFeedback = new ImageView(this);
		knobFlangerFeedback.setImageResource(R.drawable.knob_flanger);
		contenedorFlanger.addView(knobFlangerFeedback);
		knobFlangerFeedback.setOnTouchListener(this);

		contenedorPedalFlanger.addView(contenedorFlanger);

		// Agregar al segmento
		segmento3.addView(contenedorPrincipal3);
		segmento3.addView(contenedorPedalFlanger);

		// Agregar el pedal chorus
		LinearLayout segmento4 = new LinearLayout(this);
		segmento4.setOrientation(LinearLayout.VERTICAL);
		segmento4.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0));

		FrameLayout contenedorPrincipal4 = new FrameLayout(this);
		parametros = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 0);

		contenedorPrincipal4.setLayoutParams(parametros);

		// Crear el botón del chorus
		botonChorus = new ToggleButton(this);
		botonChorus.setOnClickListener(this);
		botonChorus.setTextOff("");
		botonChorus.setTextOn("");
		botonChorus.setText("");
		botonChorus.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_activar_efectos));
		parametrosLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		parametrosLayout.gravity = Gravity.CENTER;

		botonChorus.setLayoutParams(parametrosLayout);

		// Agregar el segmento del chorus (contenedor + botón + knob)
		// Crear un contenedor que contendrá contenedorChorus
		LinearLayout contenedorPedalChorus = new LinearLayout(this);
		parametrosContenedorLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9);
		contenedorPedalChorus.setLayoutParams(parametrosContenedorLayout);

		imagenPedalChorus = new ImageView(this);
		imagenPedalChorus.setImageResource(R.drawable.pedal_chorus_v2);
		contenedorChorus.addView(imagenPedalChorus);

		contenedorChorus.addView(botonChorus);

		knobChorusMix = new ImageView(this);
		knobChorusMix.setImageResource(R.drawable.knob_chorus);
		contenedorChorus.addView(knobChorusMix);
		knobChorusMix.setOnTouchListener(this);

		knobChorusSpeed = new ImageView(this);
		knobChorusSpeed.setImageResource(R.drawable.knob_chorus);
		contenedorChorus.addView(knobChorusSpeed);
		knobChorusSpeed.setOnTouchListener(this);

		knobChorusDepth = new ImageView(this);
		knobChorusDepth.setImageResource(R.drawable.knob_chorus);
		contenedorChorus.addView(knobChorusDepth);
		knobChorusDepth.setOnTouchListener(this);

		knobChorusFeedback = new ImageView(this);
		knobChorusFeedback.setImageResource(R.drawable.knob_chorus);
		contenedorChorus.addView(knobChorusFeedback);
		knobChorusFeedback.setOnTouchListener(this);

		contenedorPedalChorus.addView(contenedorChorus);

		// Agregar al segmento
		segmento4.addView(contenedorPrincipal4);
		segmento4.addView(contenedorPedalChorus);

		// Agregar el pedal reverb
		LinearLayout segmento5 = new LinearLayout(this);
		segmento5.setOrientation(LinearLayout.VERTICAL);
		segmento5.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0));

		FrameLayout contenedorPrincipal5 = new FrameLayout(this);
		parametros = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 0);

		contenedorPrincipal5.setLayoutParams(parametros);

		// Crear el botón del reverb
		botonReverb = new ToggleButton(this);
		botonReverb.setOnClickListener(this);
		botonReverb.setTextOff("");
		botonReverb.setTextOn("");
		botonReverb.setText("");
		botonReverb.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector_activar_efectos));
		parametrosLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		parametrosLayout.gravity = Gravity.CENTER;

		botonReverb.setLayoutParams(parametrosLayout);

		// Agregar el segmento del reverb (contenedor + botón + knob)
		// Crear un contenedor que contendrá contenedorReverb
		LinearLayout contenedorPedalReverb = new LinearLayout(this);
		parametrosContenedorLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9);
		contenedorPedalReverb.setLayoutParams(parametrosContenedorLayout);

		imagenPedalReverb = new ImageView(this);
		imagenPedalReverb.setImageResource(R.drawable.pedal_reverb_v2);
		contenedorReverb.addView(imagenPedalReverb);

		contenedorReverb.addView(botonReverb);

		knobReverbGain = new ImageView(this);
		knobReverbGain.setImageResource(R.drawable.knob_reverb);
		contenedorReverb.addView(knobReverbGain);
		knobReverbGain.setOnTouchListener(this);

		knobReverbMix = new ImageView(this);
		knobReverbMix.setImageResource(R.drawable.knob_reverb);
		contenedorReverb.addView(knobReverbMix);
		knobReverbMix.setOnTouchListener(this);

		knobReverbTime = new ImageView(this);
		knobReverbTime.setImageResource(R.drawable.knob_reverb);
		contenedorReverb.addView(knobReverbTime);
		knobReverbTime.setOnTouchListener(this);

		knobReverbHFRatio = new ImageView(this);
		knobReverbHFRatio.setImageResource(R.drawable.knob_reverb);
		contenedorReverb.addView(knobReverbHFRatio);
		knobReverbHFRatio.setOnTouchListener(this);

		contenedorPedalReverb.addView(contenedorReverb);

		// Agregar al segmento
		segmento5.addView(contenedorPrincipal5);
		segmento5.addView(contenedorPedalReverb);

		// Crear LEDs usando el helper compartido y colocarlos en cada
		// contenedor de pedal
		ledDelay = PedaleraExtra.creaLed(this, contenedorDelay);
		ledOverdrive = PedaleraExtra.creaLed(this, contenedorOverdrive);
		ledFlanger = PedaleraExtra.creaLed(this, contenedorFlanger);
		ledChorus = PedaleraExtra.creaLed(this, contenedorChorus);
		ledReverb = PedaleraExtra.creaLed(this, contenedorReverb);

		// Slot order of the row: COMP, WAH, overdrive, EQ, PHASER, chorus, flanger, delay, reverb;
		// the visibility flags are read by this same index.
		vistasPedales[0] = pedalera.construye(EfectosBassFx.COMP);
		vistasPedales[1] = pedalera.construye(EfectosBassFx.WAH);

		vistasPedales[2] = segmento2;
		vistasPedales[3] = pedalera.construye(EfectosBassFx.EQ);
		vistasPedales[4] = pedalera.construye(EfectosBassFx.PHASER);

		vistasPedales[5] = segmento4;
		vistasPedales[6] = segmento3;
		vistasPedales[7] = segmento;
		vistasPedales[8] = segmento5;

		for (View p : vistasPedales) { // guarda los pedales en el scroller
										// de máquinas de efectos
			contenedorPedales.addView(p);
		}

		botonAnadirPedal = new ImageView(this);
		botonAnadirPedal.setImageResource(R.drawable.boton_anadir_pedal);
		botonAnadirPedal.setOnClickListener(this);
		contenedorPedales.addView(botonAnadirPedal);

		// Applied after every slot exists, so hidden pedals start out hidden.
		actualizaVisibilidadPedales();

		imagenFinal.setLayoutParams(parametrosVista);
		contenedorPedales.addView(imagenFinal);

		// First layout pass: once the last-built knob has been laid out, the listener removes
		// itself and runs ajustaDisposicion with measured sizes.
		knobReverbHFRatio.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						knobReverbHFRatio.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);

						ajustaDisposicion();

					}
				});
	}

	/**
	 * Every click is ignored until layoutListo. The dialogs, back and demo are checked first; each
	 * classic toggle then posts a hook or removal to the audio task, flips its flag, saves it and
	 * sets the LED. The ToggleButton changes its own checked state before this listener runs.
	 */
	@Override
	public void onClick(View v) { // gestiona los botones de la pantalla
		if (layoutListo) {
			if (v == botonAnadirPedal) {
				// After the pedal set changes, visibility is refreshed and every effect is rebuilt
				// from the preferences.
				SelectorPedales.muestra(this, getSharedPreferences("Preferencias", Context.MODE_PRIVATE),
						new SelectorPedales.AlCambiar() {
							@Override
							public void refresca() {
								actualizaVisibilidadPedales();
								reiniciaEfectos();
							}
						});
				return;
			}
			if (v == textoPresets) {
				PresetsEfectos.muestraLista(this, getSharedPreferences("Preferencias", Context.MODE_PRIVATE),
						new PresetsEfectos.AlAplicar() {
							@Override
							public void recarga() {
								reiniciaEfectos();
							}
						});
				return;
			}
			if (v == botonAtras) {
				onBackPressed();
				return;
			}
			if (v == botonPrueba) {
				// alternaDemo is posted to the audio task because it frees and creates BASS
				// streams.
				aplicacion.ejecutaTask(new Runnable() {

					@Override
					public void run() {
						alternaDemo();
					}
				});
				return;
			}
			if (v == botonDelay) {
				// The decision comes from the flag, not from the ToggleButton state; the posted
				// task reads the knob fields, not the flag.
				if (!delayActivado) {
					iniciaStreamDelay();
					delayActivado = true;
				} else {
					quitaDelay();
					delayActivado = false;
				}
				guardaDelayActivado(delayActivado);
				PedaleraExtra.enciendeLed(ledDelay, delayActivado);
				return;
			}
			if (v == botonFlanger) {
				if (!flangerActivado) {
					iniciaStreamFlanger();
					flangerActivado = true;
				} else {
					quitaFlanger();
					flangerActivado = false;
				}
				guardaFlangerActivado(flangerActivado);
				PedaleraExtra.enciendeLed(ledFlanger, flangerActivado);
				return;
			}
			if (v == botonChorus) {
				if (!chorusActivado) {
					iniciaStreamChorus();
					chorusActivado = true;
				} else {
					quitaChorus();
					chorusActivado = false;
				}
				guardaChorusActivado(chorusActivado);
				PedaleraExtra.enciendeLed(ledChorus, chorusActivado);
				return;
			}
			if (v == botonReverb) {
				if (!reverbActivado) {
					iniciaStreamReverb();
					reverbActivado = true;
				} else {
					quitaReverb();
					reverbActivado = false;
				}
				guardaReverbActivado(reverbActivado);
				PedaleraExtra.enciendeLed(ledReverb, reverbActivado);
				return;
			}
			if (v == botonOverdrive) {
				if (!overdriveActivado) {
					iniciaStreamOverdrive();
					overdriveActivado = true;
				} else {
					quitaOverdrive();
					overdriveActivado = false;
				}
				guardaOverdriveActivado(overdriveActivado);
				PedaleraExtra.enciendeLed(ledOverdrive, overdriveActivado);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false does not block onFling: dispatchTouchEvent hands every event to the
		// detector anyway.
		return false;
	}

	/**
	 * Swipes count only after layout, only from at or below margenTactil, and only when the
	 * horizontal travel exceeds 100 px: e.g. down at x 600, up at x 450 gives 150, a swipe to the
	 * left, so the row moves forward. Shorter swipes are still consumed; null events return false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) { // detecta el swipe para cambiar de máquina de
								// efectos
		if (!layoutListo)
			return true;
		if (e1 != null && e2 != null) {
			if (e1.getY() < margenTactil) { // si se inició el swipe por
											// encima del margen táctil, se
											// ignora
				return true;
			}

			if (e1.getX() - e2.getX() > 100) {
				desplazaScroll(true);// desplaza el scroll a la máquina de
										// efectos siguiente
			} else if (e2.getX() - e1.getX() > 100) {
				desplazaScroll(false); // desplaza el scroll a la máquina de
										// efectos anterior
			}

			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys can bring the system bars back, so they are hidden again 500 ms later; super
		// still handles the key, so the volume changes as usual.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			manejador.postDelayed((Runnable) () -> ocultaBarras(), 500);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * BASS is stopped and freed on the audio task when the screen leaves. onResume initialises it
	 * again and reloads the settings, so no channel or effect survives a pause: the demo stops
	 * with it, and its toggle shows so.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// setChecked does not fire onClick, so this only resets the demo toggle's look.
		botonPrueba.setChecked(false);

		aplicacion.ejecutaTask(new Runnable() {

			@Override
			public void run() {
				ClaseUtilidad.Logg("Se destreutye bass en selector efectos ");

				BASS.BASS_Stop(); // Primero para lo que esté sonando en BASS
				BASS.BASS_Free(); // Libera todos los plugins cargados y los
									// eventos de BASS
				demoSonando = false;

			}

		});

	}

	/**
	 * Rebuilds BASS, then reloads with omitirInicio true on the audio task: knobs, toggles, LEDs
	 * and the extra effects are restored, while the classic pedals are hooked only when the demo
	 * creates a channel.
	 */
	@Override
	public void onResume() {

		super.onResume();

		aplicacion.ejecutaTask(new Runnable() {

			@Override
			public void run() {
				inicializaBass();
				cargaPreferencias(true);

			}

		});

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The finger position on the touched knob becomes an angle through calculaAngulo, is shifted
	 * by 140 into 0..280, passed through pegaATopes and stored as angle / 280 in the matching
	 * field; the effect is updated and the value saved on each accepted event. DOWN, MOVE and
	 * POINTER_UP return true; POINTER_DOWN and UP return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (!layoutListo)
			return false;
		final int action = e.getAction();
		// ACTION_MASK strips the pointer index, so multi-touch actions compare equal to their base
		// codes.
		final int actionCode = action & MotionEvent.ACTION_MASK;

		if (v == knobDelayMix || v == knobDelayTime || v == knobDelayFeedback) { // si
																					// se
																					// usa
																					// un
																					// knob
																					// del
																					// delay
			int[] offsetScroll = new int[2];
			// Screen position of the pedal container; together with the knob's x/y inside it, this
			// turns raw screen coordinates into knob-local ones.
			contenedorDelay.getLocationOnScreen(offsetScroll);

			float x, y;
			// Worked example: a 156 px knob at x 92 in a container at screen x 100, finger at raw
			// x 348: 348 − 92 − 100 = 156, fraction 1.0, x = 0 (right edge). With y 0.5
			// calculaAngulo gives 90, plus 140 is 230, value 230/280 ≈ 0.82.
			x = 1.0f
					- ((e.getRawX() - v.getX() - offsetScroll[0]) / v.getWidth()); // obtiene
																					// el
																					// ángulo
																					// de
																					// rotación
																					// del
																					// knob
																					// según
																					// la
																					// posición
																					// del
																					// dedo
																					// sobre
																					// el
																					// mismo
			y = 1.0f
					- ((e.getRawY() - v.getY() - offsetScroll[1]) / v.getHeight());

			// pegaATopes gets the range as its limit; the check below skips the update when the
			// angle lies outside 0..280.
			float angulo = ConstantesYBancos.pegaATopes(
					calculaAngulo(x, y) - anguloMinimo, rangoAngulo);

			if (angulo >= 0 && angulo <= rangoAngulo) {
				((ImageView) v).setRotation(angulo); // establece la rotación del
														// knob

				if (v == knobDelayMix) {
					mixDelay = 1.0f * angulo / rangoAngulo;
				} else if (v == knobDelayTime) {
					tiempoDelay = 1.0f * angulo / rangoAngulo;
				} else if (v == knobDelayFeedback) {
					feedbackDelay = 1.0f * angulo / rangoAngulo;
				}

				// Applied and saved on each accepted event, so the sound follows the finger during
				// the drag.
				ponDelay(mixDelay, tiempoDelay, feedbackDelay); // modifica los
																// parámetros del
																// delay
				guardaDelay(mixDelay, tiempoDelay, feedbackDelay); // guarda los
																	// parámetros
																	// del delay
																	// en las
																	// preferencias

			}

			// Returning true for DOWN is what makes the following MOVE and UP events reach this
			// listener.
			if (actionCode == MotionEvent.ACTION_DOWN
					|| actionCode == MotionEvent.ACTION_POINTER_UP
					|| actionCode == MotionEvent.ACTION_MOVE) { // si la acción no
																// es la de liberar
																// el dedo del knob,
																// se consume el
																// evento

				return true;

			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				// A second finger landing is not consumed.
				return false;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				// On lift the last values are applied and saved once more; this branch then
				// reaches the final return false.
				ponDelay(mixDelay, tiempoDelay, feedbackDelay); // modifica los
																// parámetros del
																// delay
				guardaDelay(mixDelay, tiempoDelay, feedbackDelay); // guarda los
																	// parámetros
																	// del delay
																	// en las
																	// preferencias
			}

		} else if (v == knobOverdriveGain || v == knobOverdriveEdge
				|| v == knobOverdriveCenter || v == knobOverdriveBandwidth
				|| v == knobOverdriveCutoff) { // si se usa un knob del overdrive
			// Same mapping as the delay branch, measured from the overdrive container, for five
			// knobs.
			int[] offsetScroll = new int[2];
			contenedorOverdrive.getLocationOnScreen(offsetScroll);

			float x, y;
			x = 1.0f
					- ((e.getRawX() - v.getX() - offsetScroll[0]) / v.getWidth()); // obtiene
																					// el
																					// ángulo
																					// de
																					// rotación
																					// del
																					// knob
																					// según
																					// la
																					// posición
																					// del
																					// dedo
																					// sobre
																					// el
																					// mismo
			y = 1.0f
					- ((e.getRawY() - v.getY() - offsetScroll[1]) / v.getHeight());

			float angulo = ConstantesYBancos.pegaATopes(
					calculaAngulo(x, y) - anguloMinimo, rangoAngulo);

			if (angulo >= 0 && angulo <= rangoAngulo) {
				((ImageView) v).setRotation(angulo); // establece la rotación del
														// knob

				if (v == knobOverdriveGain) {
					ganaOverdrive = 1.0f * angulo / rangoAngulo;
				} else if (v == knobOverdriveEdge) {
					bordeOverdrive = 1.0f * angulo / rangoAngulo;
				} else if (v == knobOverdriveCenter) {
					centroOverdrive = 1.0f * angulo / rangoAngulo;
				} else if (v == knobOverdriveBandwidth) {
					anchoBandaOverdrive = 1.0f * angulo / rangoAngulo;
				} else if (v == knobOverdriveCutoff) {
					corteOverdrive = 1.0f * angulo / rangoAngulo;
				}

				ponOverdrive(ganaOverdrive, bordeOverdrive, centroOverdrive,
						anchoBandaOverdrive, corteOverdrive); // modifica los
																// parámetros del
																// overdrive
				guardaOverdrive(ganaOverdrive, bordeOverdrive, centroOverdrive,
						anchoBandaOverdrive, corteOverdrive); // guarda los
																// parámetros del
																// overdrive en las
																// preferencias

			}

			if (actionCode == MotionEvent.ACTION_DOWN
					|| actionCode == MotionEvent.ACTION_POINTER_UP
					|| actionCode == MotionEvent.ACTION_MOVE) { // si la acción no
																// es la de liberar
																// el dedo del knob,
																// se consume el
																// evento

				return true;

			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				return false;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				ponOverdrive(ganaOverdrive, bordeOverdrive, centroOverdrive,
						anchoBandaOverdrive, corteOverdrive); // modifica los
																// parámetros del
																// overdrive
				guardaOverdrive(ganaOverdrive, bordeOverdrive, centroOverdrive,
						anchoBandaOverdrive, corteOverdrive); // guarda los
																// parámetros del
																// overdrive en las
																// preferencias
				return false;
			}

		} else if (v == knobFlangerMix || v == knobFlangerSpeed
				|| v == knobFlangerDepth || v == knobFlangerFeedback) { // si se
																		// usa un
																		// knob
																		// del
																		// flanger
			int[] offsetScroll = new int[2];
			// Same mapping, measured from the flanger container.
			contenedorFlanger.getLocationOnScreen(offsetScroll);

			float x, y;
			x = 1.0f
					- ((e.getRawX() - v.getX() - offsetScroll[0]) / v.getWidth()); // obtiene
																					// el
																					// ángulo
																					// de
																					// rotación
																					// del
																					// knob
																					// según
																					// la
																					// posición
																					// del
																					// dedo
																					// sobre
																					// el
																					// mismo
			y = 1.0f
					- ((e.getRawY() - v.getY() - offsetScroll[1]) / v.getHeight());

			float angulo = ConstantesYBancos.pegaATopes(
					calculaAngulo(x, y) - anguloMinimo, rangoAngulo);

			if (angulo >= 0 && angulo <= rangoAngulo) {
				((ImageView) v).setRotation(angulo); // establece la rotación del
														// knob

				if (v == knobFlangerMix) {
					mixFlanger = 1.0f * angulo / rangoAngulo;
				} else if (v == knobFlangerSpeed) {
					velocidadFlanger = 1.0f * angulo / rangoAngulo;
				} else if (v == knobFlangerDepth) {
					profundidadFlanger = 1.0f * angulo / rangoAngulo;
				} else if (v == knobFlangerFeedback) {
					feedbackFlanger = 1.0f * angulo / rangoAngulo;
				}

				ponFlanger(mixFlanger, velocidadFlanger, profundidadFlanger,
						feedbackFlanger); // modifica los parámetros del flanger
				guardaFlanger(mixFlanger, velocidadFlanger, profundidadFlanger,
						feedbackFlanger); // guarda los parámetros del flanger
											// en las preferencias

			}

			if (actionCode == MotionEvent.ACTION_DOWN
					|| actionCode == MotionEvent.ACTION_POINTER_UP
					|| actionCode == MotionEvent.ACTION_MOVE) { // si la acción no
																// es la de liberar
																// el dedo del knob,
																// se consume el
																// evento

				return true;

			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				return false;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				ponFlanger(mixFlanger, velocidadFlanger, profundidadFlanger,
						feedbackFlanger); // modifica los parámetros del flanger
				guardaFlanger(mixFlanger, velocidadFlanger, profundidadFlanger,
						feedbackFlanger); // guarda los parámetros del flanger
											// en las preferencias
				return false;
			}

		} else if (v == knobChorusMix || v == knobChorusSpeed
				|| v == knobChorusDepth || v == knobChorusFeedback) { // si se
																		// usa un
																		// knob
																		// del
																		// chorus
			int[] offsetScroll = new int[2];
			// Same mapping, measured from the chorus container.
			contenedorChorus.getLocationOnScreen(offsetScroll);

			float x, y;
			x = 1.0f
					- ((e.getRawX() - v.getX() - offsetScroll[0]) / v.getWidth()); // obtiene
																					// el
																					// ángulo
																					// de
																					// rotación
																					// del
																					// knob
																					// según
																					// la
																					// posición
																					// del
																					// dedo
																					// sobre
																					// el
																					// mismo
			y = 1.0f
					- ((e.getRawY() - v.getY() - offsetScroll[1]) / v.getHeight());

			float angulo = ConstantesYBancos.pegaATopes(
					calculaAngulo(x, y) - anguloMinimo, rangoAngulo);

			if (angulo >= 0 && angulo <= rangoAngulo) {
				((ImageView) v).setRotation(angulo); // establece la rotación del
														// knob

				if (v == knobChorusMix) {
					mixChorus = 1.0f * angulo / rangoAngulo;
				} else if (v == knobChorusSpeed) {
					velocidadChorus = 1.0f * angulo / rangoAngulo;
				} else if (v == knobChorusDepth) {
					profundidadChorus = 1.0f * angulo / rangoAngulo;
				} else if (v == knobChorusFeedback) {
					feedbackChorus = 1.0f * angulo / rangoAngulo;
				}

				ponChorus(mixChorus, velocidadChorus, profundidadChorus,
						feedbackChorus); // modifica los parámetros del chorus
				guardaChorus(mixChorus, velocidadChorus, profundidadChorus,
						feedbackChorus); // guarda los parámetros del chorus en
											// las preferencias

			}

			if (actionCode == MotionEvent.ACTION_DOWN
					|| actionCode == MotionEvent.ACTION_POINTER_UP
					|| actionCode == MotionEvent.ACTION_MOVE) { // si la acción no
																// es la de liberar
																// el dedo del knob,
																// se consume el
																// evento

				return true;

			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				return false;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				ponChorus(mixChorus, velocidadChorus, profundidadChorus,
						feedbackChorus); // modifica los parámetros del chorus
				guardaChorus(mixChorus, velocidadChorus, profundidadChorus,
						feedbackChorus); // guarda los parámetros del chorus en
											// las preferencias
				return false;
			}

		} else if (v == knobReverbGain || v == knobReverbMix || v == knobReverbTime || v == knobReverbHFRatio) { // si se usa un knob del reverb
			int[] offsetScroll = new int[2];
			// Same mapping, measured from the reverb container.
			contenedorReverb.getLocationOnScreen(offsetScroll);

			float x, y;
			x = 1.0f
					- ((e.getRawX() - v.getX() - offsetScroll[0]) / v.getWidth()); // obtiene
																					// el
																					// ángulo
																					// de
																					// rotación
																					// del
																					// knob
																					// según
																					// la
																					// posición
																					// del
																					// dedo
																					// sobre
																					// el
																					// mismo
			y = 1.0f
					- ((e.getRawY() - v.getY() - offsetScroll[1]) / v.getHeight());

			float angulo = ConstantesYBancos.pegaATopes(
					calculaAngulo(x, y) - anguloMinimo, rangoAngulo);

			if (angulo >= 0 && angulo <= rangoAngulo) {
				((ImageView) v).setRotation(angulo); // establece la rotación del
														// knob

				if (v == knobReverbGain) {
					ganaReverb = 1.0f * angulo / rangoAngulo;
				} else if (v == knobReverbMix) {
					mixReverb = 1.0f * angulo / rangoAngulo;
				} else if (v == knobReverbTime) {
					tiempoReverb = 1.0f * angulo / rangoAngulo;
				} else if (v == knobReverbHFRatio) {
					ratioHFReverb = 1.0f * angulo / rangoAngulo;
				}

				ponReverb(ganaReverb, mixReverb, tiempoReverb, ratioHFReverb); // modifica
																				// los
																				// parámetros
																				// del
																				// reverb
				guardaReverb(ganaReverb, mixReverb, tiempoReverb,
						ratioHFReverb); // guarda los parámetros del reverb en
										// las preferencias

			}

			if (actionCode == MotionEvent.ACTION_DOWN
					|| actionCode == MotionEvent.ACTION_POINTER_UP
					|| actionCode == MotionEvent.ACTION_MOVE) { // si la acción no
																// es la de liberar
																// el dedo del knob,
																// se consume el
																// evento

				return true;

			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				return false;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				ponReverb(ganaReverb, mixReverb, tiempoReverb, ratioHFReverb); // modifica
																				// los
																				// parámetros
																				// del
																				// reverb
				guardaReverb(ganaReverb, mixReverb, tiempoReverb,
						ratioHFReverb); // guarda los parámetros del reverb en
										// las preferencias
				return false;
			}

		}
		// Views that are none of the knobs, and actions such as CANCEL, are not consumed.
		return false;

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus can come with the bars shown again, so they are hidden 500 ms later.
		if (hasFocus) {
			programaOcultarBarras();
		}
	}

	/**
	 * Removes every effect from canalMidi: the extra ones through efectosBass and each classic one
	 * by its stored id, whatever its on/off flag.
	 */
	public void paraEfectos() {
		efectosBass.quitaTodos();
		PedalesClasicos.quita(canalMidi, idFlanger);
		PedalesClasicos.quita(canalMidi, idDelay);
		PedalesClasicos.quita(canalMidi, idChorus);
		PedalesClasicos.quita(canalMidi, idReverb);
		pedalOverdrive.quita();
	}

	public void ponChorus(float mix, float velocidad, float profundidad,
			float feedback) { // establece los parametros del chorus
		// Targets the effect stored in idChorus, 0 before the chorus is hooked.
		PedalesClasicos.ponChorus(idChorus, mix, velocidad, profundidad,
				feedback);
	}

	/**
	 * Targets the effect stored in idDelay; onTouch calls it directly with the knob fields.
	 */
	public void ponDelay(float mix, float tiempo, float feedback) { // establece
																	// los
																	// parametros
																	// del
																	// delay
		PedalesClasicos.ponDelay(idDelay, mix, tiempo, feedback);
	}

	public void ponFlanger(float mix, float velocidad, float profundidad,
			float feedback) { // establece los parametros del flanger
		// Targets the effect stored in idFlanger.
		PedalesClasicos.ponFlanger(idFlanger, mix, velocidad, profundidad,
				feedback);
	}

	/**
	 * The overdrive object applies all five values to its own handle.
	 */
	public void ponOverdrive(float ganancia, float borde, float centro,
			float anchoBanda, float cutoff) { // establece los parametros del
												// overdrive
		pedalOverdrive.pon(ganancia, borde, centro, anchoBanda, cutoff);
	}

	public void ponReverb(float ganancia, float mix, float tiempo,
			float hfRatio) { // establece los parametros del reverb
		// Targets the effect stored in idReverb.
		PedalesClasicos.ponReverb(idReverb, ganancia, mix, tiempo, hfRatio);

	}

	/**
	 * Callback from the host-driven objects: the preset label is refreshed every time, and only on
	 * the first call per activity instance an interstitial ad is preloaded and
	 * CLAVE_EFECTOS_TOCADOS is stored with apply, which writes in the background.
	 */
	@Override
	public void tocoEfectos() {
		actualizaRotuloPreset();
		if (!anuncioPrecargado) {
			anuncioPrecargado = true;
			GestorAnuncios.get().intersticial().precargaSiNecesario();
			getSharedPreferences("Preferencias",
					Context.MODE_PRIVATE).edit()
					.putBoolean(CLAVE_EFECTOS_TOCADOS, true).apply();

		}
	}

	/**
	 * Current value of each classic knob as a fraction of the 280 degree sweep; written by onTouch
	 * and cargaPreferencias, read when hooking, drawing and saving. The zeros here are replaced by
	 * preference defaults on the first load.
	 */
	float mixDelay = 0.0f, tiempoDelay = 0.0f, feedbackDelay = 0.0f,
			mixFlanger = 0.0f, profundidadFlanger = 0.0f,
			velocidadFlanger = 0.0f, feedbackFlanger = 0.0f,
			mixChorus = 0.0f, profundidadChorus = 0.0f,
			velocidadChorus = 0.0f, feedbackChorus = 0.0f, ganaReverb = 0.0f,
			mixReverb = 0.0f, tiempoReverb = 0.0f, ratioHFReverb = 0.0f,
			ganaOverdrive = 0.0f, bordeOverdrive = 0.0f,
			centroOverdrive = 0.0f, anchoBandaOverdrive = 0.0f,
			corteOverdrive = 0.0f; // valores de los efectos que se usan para
									// guardar dichos valores
	int canalMidi = 0; // id del canal de streaming midi que se incializa desde
						// un asset

	boolean demoSonando = false; // indica si la demo está sonando

	/**
	 * Kept in step with the toggles by onClick and cargaPreferencias; onClick reads them, not the
	 * ToggleButton state, to choose hook or remove.
	 */
	boolean delayActivado = false, chorusActivado = false,
			flangerActivado = false, reverbActivado = false,
			overdriveActivado = false; // indica cuando cada pedal está activado

	/**
	 * Initialised during construction so onCreate can hand it to PedaleraExtra and CabezalAmpli;
	 * it holds the extra effects that paraEfectos and cargaPreferencias handle as a group.
	 */
	final EfectosBassFx efectosBass = new EfectosBassFx();
	// LEDs de cada pedal
	// (se inicializan en inicializaGraficos después de crear los contenedores)
	ImageView ledDelay, ledOverdrive, ledFlanger, ledChorus, ledReverb;
}
