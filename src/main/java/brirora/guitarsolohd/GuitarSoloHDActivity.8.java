package brirora.guitarsolohd;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.iap.GestorCompras;
import brirora.lib.iap.callbacks.OnResultadoCompra;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;
import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.Timer;
import java.util.TimerTask;

import utilidades.ActividadConRotacion;
import utilidades.ClaseUtilidad;
import utilidades.MyHSV;

/**
 * Main guitar screen. It wires the fretboard, playback, recording, loop, speed and tab controls,
 * the banner and premium state, and the metronome. Heavy setup runs on the app's background task
 * runner.
 */
public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener
{
	static int packElegido = 2;

	static int fadeCount;

	RasgueoBotones botonesRasgueo;

	ImageView backgroundImage;

	LinearLayout chipsLayout;

	TextView chordsLabel;

	TextView duracionMp3;

	int[] chordFingering;

	TextView keyLabel;

	SeekBar barraDeslizante;

	private Runnable pendingTask;

	VistaTab tabView;

	private FirebaseAnalytics analytics;

	TextView accentLabel;

	TextView botonAyudaBarra;

	MyApplication app;

	MyHSV scrollMastil;

	RelativeLayout fretboardContainer;

	NavegadorMastil fretboardNavigator;

	ImageView botonPistas;

	ImageView bannerImage;

	Metronome metronome;

	TextView botonBucleA;

	MyAnimationController animacionSplash;

	TextView botonBucleB;

	TextView botonVelocidadReproduccion;

	int fretboardWidth;

	MarcasBarra barMarkers;

	int screenHeight;

	int alturaBarraSuperior;

	double bendActual;

	ControladorBanner bannerController;

	ToggleButton botonGrabar;

	NotificacionHelper notificationHelper;

	ToggleButton botonAlternar;

	Button botonOpciones;

	long lastTouchTime;

	FrameLayout bannerContainer;

	int contadorInterno;

	Button botonCambiarGuitarra;

	VistaCuerdas stringsView;

	DrawerLayout drawerLayout;

	FrameLayout botonera;

	ClaseMidi midi;

	FrameLayout contentFrame;

	Button botonEfectos;

	Button actionButton;

	ToggleButton botonMetronomo;

	Button actionButton2;

	ToggleButton botonBucle;

	long adTimestamp;

	int viewMode;

	int notaBase;

	int escala;

	boolean autoScroll;

	Boolean grabando;

	Boolean reproduciendo;

	boolean accentActive;

	boolean grabando2;

	boolean dirty;

	double endPosition;

	int acordeBase;

	private Handler handler;

	int contadorCuerdas;

	int defaultPos5;

	int transpose;

	int afinacion;

	long tiempoUltimaDescarga;

	String nombreCancion;

	long chordDelay;

	View[] stringViews;

	int fretCount;

	boolean isDrawingDone;

	boolean arrastrando;

	double duracionMs;

	long duracionTicks;

	float velocidadReproduccion;

	Boolean premium;

	boolean leftHanded;

	boolean acordeVisible;

	long autoHideDelay;

	volatile int contadorSalto;

	Boolean lastCapoState;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		app = (MyApplication) getApplicationContext();
		ocultaBarrasSistema();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		this.screenHeight = metrics.heightPixels;
		this.fretboardWidth = metrics.widthPixels;
		bannerController = GestorAnuncios.get().nuevoBanner();
		alturaBarraSuperior = bannerController.alturaPxIgnorandoPremium(this) ;
		float anchoPixels = metrics.xdpi;
		float altoPixels = metrics.ydpi;
		double anchoPulgadas = this.fretboardWidth / anchoPixels;
		double altoPulgadas = this.screenHeight / altoPixels;

		// This is the screen diagonal in inches, from pixel counts and physical densities. For
		// example, 1080 px at 400 dpi is 2.7 in and 2340 px at 400 dpi is 5.85 in, which gives
		// about 6.44 in.
		this.bendActual = Math.sqrt(Math.pow(anchoPulgadas, 2) + Math.pow(altoPulgadas, 2));
		ClaseUtilidad.Logg("el dispositivo tiene pulgadas " + this.bendActual);
		SharedPreferences miPreferencia = getSharedPreferences("Preferencias", MODE_PRIVATE);
		SharedPreferences.Editor editorPreferencia = miPreferencia.edit();
		premium = miPreferencia.getBoolean("premium", false);
		packElegido = miPreferencia.getInt("pack_elegido", 1);
		super.onCreate(savedInstanceState);

		this.metronome = new Metronome(this);
		// fadeCount gets the launch count stored before this run, so registra receives true only
		// on the very first launch.
		ContadorPreferencias.registra(this, miPreferencia,(fadeCount = miPreferencia.getInt("ejecuciones", 0)) == 0);
		packElegido = miPreferencia.getInt("pack_elegido", 1);

		lastTouchTime = System.currentTimeMillis();

		// Carga en segundo plano de analytics, midi y preferencias
		app.ejecutaTask(new Runnable()
			{
				// This runs off the UI thread, so midi, analytics, transpose and afinacion stay
				// unset until it gets there. UI code reached meanwhile has to cope with a null
				// midi.
				public void run()
				{
					//Elementos pesados; todos a thread secundario
					analytics = FirebaseAnalytics.getInstance(GuitarSoloHDActivity.this);
					midi = new ClaseMidi();

					SharedPreferences miPreferencia = getSharedPreferences("Preferencias", MODE_PRIVATE);
					transpose = miPreferencia.getInt("transpose", 2);
					afinacion = miPreferencia.getInt("afinacion_instrumento", 0);
					midi.ponTransposicion(transpose);
					// Calls from the worker are posted back with runOnUiThread rather than made
					// directly.
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							updateHintVisibility();
						}
					});
					pideDatosServidor();
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							compruebaConsentimiento(false);
						}
					});
					if (Build.VERSION.SDK_INT>=33)
					{
						//Para android 13: solo a partir de la tercera ejecución
						if (fadeCount > 2)
						{
							initNotifications();
						}
					}
					else
					{
						initNotifications();
					}

				}
			});



		// The stored count becomes fadeCount + 1, while fadeCount keeps the earlier value for the
		// rest of this run.
		editorPreferencia.putInt("ejecuciones", fadeCount + 1);
		editorPreferencia.apply();

		leftHanded = miPreferencia.getBoolean("modoZurdo", false);
		tiempoUltimaDescarga = miPreferencia.getLong("t_ultima_descarga_servidor", 0);
		setContentView(R.layout.activity_main_drawerlayout);
		FrameLayout animacionBase = findViewById(R.id.FrameLayout1);
		animacionSplash = AnimationHelper.inflateAndCreateController(GuitarSoloHDActivity.this,animacionBase);
		animacionSplash.setVisible(true,0);
		bannerContainer = findViewById(R.id.barrasuperior);
		ViewGroup. LayoutParams params = bannerContainer.getLayoutParams();
		params.height = alturaBarraSuperior;
		bannerContainer.setLayoutParams(params);

		if (!premium)
		{
			// Without premium, StartupTimerTask runs after 3.1 s on the Timer's own thread.
			Timer t = new Timer();
			t.schedule(new StartupTimerTask(this), 3100L);
		}
	 	if(premium==true)
		{
			// INVISIBLE keeps the banner area's height in the layout, so the fretboard does not
			// shift.
			bannerContainer.setVisibility(View.INVISIBLE);
			Timer t = new Timer();
			t.schedule(new TimerTask()
				{
					public void run()
					{
						// TimerTask runs on a background thread, so view changes are posted to the
						// UI thread.
						runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// The splash fades out over 800 ms, and only then is auto
									// scroll enabled and the ad check scheduled.
									animacionSplash.setVisible(false,800);
									autoScroll=true;
									scheduleAdCheck();
								}
							});

					}
				},3000);
		}
		// This fallback fires after 10 s in both branches. It hides the splash if isVisible()
		// still returns 0.
		Timer t2 = new Timer();

		t2.schedule(new TimerTask()
			{
				public void run()
				{
					runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ClaseUtilidad.Logg( "Aninmador splash es visible es " + animacionSplash.isVisible() );
								if(animacionSplash.isVisible()==0){animacionSplash.setVisible(false,800);
									autoScroll=true;
								}
							}
						});
				}
			},10000);

		scrollMastil = findViewById(R.id.scrollPianoGrande);

		scrollMastil.setOnScrollChangeListener(new View.OnScrollChangeListener()
			{
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
				{
					if (stringsView != null)
					{
						stringsView.invalidate();
					}
				}
			});
		fretboardContainer = findViewById(R.id.piano_solo);
		fretboardContainer.setOnTouchListener(new RelativeLayout.OnTouchListener()
			{
											  
				public boolean onTouch(View v, MotionEvent event)
				{
					return procesaPulsacionGuitarra(v, event);
				}
			});

		chordFingering = new int[6];
		loadChordNames();
		this.botonGrabar = findViewById(R.id.record);
		this.botonGrabar.setOnClickListener(this);

		this.botonAlternar = findViewById(R.id.play);
		this.botonAlternar.setOnClickListener(this);

		this.actionButton = findViewById(R.id.selectorModos);
		this.actionButton.setOnClickListener(this);

		fretboardNavigator = findViewById(R.id.navegadorMastil);
		fretboardNavigator.ponColorAcento(ContextCompat.getColor(this, R.color.color_accent));
		fretboardNavigator.ponOyente(new NavegadorMastil.AlMover()
			{
				public void mueveA(int fretNum)
				{
					MyHSV hsv = scrollMastil;
					hsv.scrollTo(fretNum, 0);
				}
			});
		// This replaces the scroll listener set earlier, because a View keeps only one
		// OnScrollChangeListener. From here on every scroll moves the navigator and calls
		// refrescaMastil.
		scrollMastil.setOnScrollChangeListener(new View.OnScrollChangeListener()
			{
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
				{
					fretboardNavigator.ponPosicion(scrollX);
					refrescaMastil();
				}
			});
		contentFrame = findViewById(R.id.mastil);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.lastCapoState = true;
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		this.botonCambiarGuitarra = findViewById(R.id.cambiarGuitarra);
		this.botonCambiarGuitarra.setOnClickListener(this);
		this.botonera = findViewById(R.id.botonera);

		this.botonOpciones= findViewById(R.id.opciones);
		this.botonOpciones.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					openSettings();

				}
			});

		botonEfectos = findViewById(R.id.botonEfectos);
		botonEfectos.setOnClickListener(this);
		botonMetronomo = findViewById(R.id.botonMetronomo);
		botonMetronomo.setOnClickListener(this);
		syncMetronomeToggle();
		actionButton2 = findViewById(R.id.botonJack);
		actionButton2.setOnClickListener(this);
		updateJackShortcut();

		this.botonBucle = findViewById(R.id.slideButton);
		this.botonBucle.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					isDrawingDone = botonBucle.isChecked();

					SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
					editor.putBoolean("modoSlideGuitarra", isDrawingDone);
					editor.apply();
					Toast.makeText(getApplicationContext(), (isDrawingDone ? R.string.modo_slide_activado : R.string.modo_estirar_activado), Toast.LENGTH_SHORT).show();
				}
			});
		this.isDrawingDone = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("modoSlideGuitarra", false);
		this.botonBucle.setChecked(isDrawingDone);
		this.botonBucle.setVisibility(viewMode==2 ? View.GONE:View.VISIBLE);

		this.backgroundImage = findViewById(R.id.fondoDetrasGuitarra);

		chipsLayout = findViewById(R.id.controlMP3);
		chordsLabel = findViewById(R.id.tituloCancionMp3);
		setChipsVisibility(View.INVISIBLE);
		keyLabel = findViewById(R.id.posicionActualMp3);
		duracionMp3 = findViewById(R.id.duracionMP3);

		tabView = findViewById(R.id.vistaTab);
		// The clock reports tick 0 while the background task has not yet created midi.
		tabView.ponReloj(() -> midi != null ? midi.dameTickActual() : 0L);
		tabView.alSaltar(tick -> {
			// Jumps are honoured only while playing and with a known, positive duration. The
			// target is clamped to 0..duracionTicks-1.
			if (midi != null && reproduciendo && duracionTicks > 0)
			{
				tick = Math.max(0, Math.min(tick, duracionTicks - 1));
				midi.ponPosicionStreamArchivo(tick);
				limpiaMastilReproduccion();
				if (barraDeslizante != null)
				{
					// The tick is widened to long before multiplying so tick × max cannot overflow
					// int. For example, tick 4800 of 9600 with max 1000 gives progress 500.
					barraDeslizante.setProgress((int) (tick * (long) barraDeslizante.getMax() / duracionTicks));
				}
			}
		});

		botonAyudaBarra = findViewById(R.id.botonAyudaBarra);
		botonAyudaBarra.setOnClickListener(v -> showHelp(false));

		accentLabel = findViewById(R.id.botonTab);
		accentActive = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("tabActivada", true);

		updateAccentColor();
		accentLabel.setOnClickListener(v -> {
			accentActive = !accentActive;
			getSharedPreferences("Preferencias", MODE_PRIVATE).edit().putBoolean("tabActivada", accentActive).apply();
			updateAccentColor();
			updateTabVisibility();
		});

		grabando2 = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("tabMaximizada", false);
		updateTabLayoutWeights();
		tabView.alTocarBoton(() -> {
			grabando2 = !grabando2;
			getSharedPreferences("Preferencias", MODE_PRIVATE).edit().putBoolean("tabMaximizada", grabando2).apply();
			updateTabLayoutWeights();
			if (tabView.getVisibility() == View.VISIBLE)
			{
				esperaLayoutMastil();
			}
		});

		bannerImage = findViewById(R.id.botonPausaReproduccion);
		botonBucleA = findViewById(R.id.botonBucleA);
		botonBucleB = findViewById(R.id.botonBucleB);
		botonVelocidadReproduccion = findViewById(R.id.botonVelocidadReproduccion);
		barMarkers = findViewById(R.id.marcasBarra);
		bannerImage.setOnClickListener(v -> setPlaybackPaused(!dirty));
		botonBucleA.setOnClickListener(v -> syncLoop(true));
		botonBucleB.setOnClickListener(v -> syncLoop(false));
		botonVelocidadReproduccion.setOnClickListener(v -> showSpeedPopup(v));
		botonPistas = findViewById(R.id.botonPistas);
		botonPistas.setOnClickListener(this::muestraMenuPistas);
		actualizaTextoVelocidad();
		barraDeslizante = findViewById(R.id.barraMP3);
		barMarkers.ponBarra(barraDeslizante);
		for (int v : new int[]{ R.id.posicionActualMp3, R.id.duracionMP3 })
		{
			TextView te = findViewById(v);
			// The minimum width fits "00:00" plus 6%, so the time labels keep their size as the
			// digits change.
			te.setMinWidth((int) Math.ceil(te.getPaint().measureText("00:00") * 1.06f));
			te.setGravity(Gravity.CENTER);
		}
		TextView botonVelocidadReproduccion2 = botonVelocidadReproduccion;
		// The speed button gets the same treatment: room for ".25x" plus 10% and its horizontal
		// padding.
		botonVelocidadReproduccion2.setMinWidth((int) Math.ceil(botonVelocidadReproduccion2.getPaint().measureText(".25x") * 1.1f + botonVelocidadReproduccion.getPaddingLeft() + botonVelocidadReproduccion.getPaddingRight()));




		this.barraDeslizante.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					try
					{
						if (reproduciendo)
						{
							// Progress maps to mm:ss of the song. For example, half the bar of a
							// 200000 ms song is 100 s, shown as "01:40".
							float frac = seekBar.getProgress() * 1.0f / seekBar.getMax();
							float segundos = (float) (frac * duracionMs) / 1000;

							int seg = (int) segundos % 60;

							keyLabel.setText(String.format("%02d:%02d", (int) (segundos / 60 % 60), seg));
						}
					}
					catch (Exception e)
					{
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// This stays true from the first touch on the thumb until it is released.
					arrastrando = true;
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
					try
					{
						if (reproduciendo)
						{
							// The stream is repositioned only when the thumb is released, not on
							// every progress change during the drag.
							float frac = seekBar.getProgress() * 1.0f / seekBar.getMax();
							double tick = frac * duracionTicks;
							midi.ponPosicionStreamArchivo(tick);
							limpiaMastilReproduccion();
						}
					}
					catch (Exception e)
					{
					}
					arrastrando = false;
				}

			});

		// This is the entitlement callback. A non-premium result shows the banner area and
		// schedules the banner, while a premium one hides it. View errors are swallowed so that
		// GestorAnuncios is still notified either way.
		GestorCompras.get().setOnEstadoDerechos((conectado, premium) ->
		{
			if (!premium)
			{
				GuitarSoloHDActivity.this.premium = false;
				try
				{
					bannerContainer.setVisibility(View.VISIBLE);
					scheduleBannerAttach();
				}
				catch (Exception e)
				{
				}
				GestorAnuncios.get().notificaPremiumRevocado();
			} else
			{
				GuitarSoloHDActivity.this.premium = true;
				try
				{
					bannerContainer.setVisibility(View.INVISIBLE);
				}
				catch (Exception e)
				{
				}
				GestorAnuncios.get().notificaPremiumComprado();
			}
		});

		GestorCompras.get().setOnResultadoCompra(new OnResultadoCompra()
			{
				@Override
				public void onCompletada(String productId)
				{
				}

				@Override
				public void onCancelada()
				{
				}

				@Override
				public void onPendiente(String productId)
				{
				}

				@Override
				public void onError(int responseCode, int googleResponseCode, String mensaje)
				{
					// No dialog appears when the user cancelled or already owns the item.
					if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED
						&&
							responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
					   )
					{
						DialogoGlass.muestraAvisoCompraSinRespuesta(GuitarSoloHDActivity.this);
					}
				}
			});
		GestorCompras.get().ataListenersA(this);
		// acordeBase is settled before the chord panel, graphics and chord buttons are built,
		// because cargaBotonesAcorde takes it as its argument.
		acordeBase = validaPreferencia("acordebase",
									   miPreferencia.getInt("acordebase", 3),
									   fretCount,
									   3);
		initChordPanel();
		initGraphics(true);
		cargaBotonesAcorde(acordeBase);
		velocidadReproduccion = miPreferencia.getFloat("velocidadReproduccion", 1.0f);
	}

	@Override
	public void onDestroy()
	{
		// The audio engine is released on the background task runner, off the UI thread.
		app.ejecutaTask(new Runnable()
			{
				public void run()
				{
					midi.destruyeBass();
				}
			});
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// After a volume key the system bars are hidden again 500 ms later. The key itself
			// still goes to the default handling.
			handler.postDelayed(() -> GuitarSoloHDActivity.this.ocultaBarrasSistema(), 500);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		if (this.bannerController != null)
		{
			this.bannerController.pause();
		}

		// Any sounding strum is cut and its use recorded before the activity leaves the
		// foreground.
		if (this.botonesRasgueo != null)
		{
			this.botonesRasgueo.corta();
			this.botonesRasgueo.anotaUso();
		}

		// Stopping playback restores the controls: the play toggle is unchecked, record is enabled
		// again, the fretboard and bend state are reset, and dirty is cleared.
		if (reproduciendo)
		{
			this.reproduciendo = false;
			this.botonAlternar.setChecked(false);
			this.botonGrabar.setEnabled(true);
			stopPlayback();
			limpiaMastilReproduccion();
			updateTabVisibility();
			reiniciaEstadoBend();
			dirty = false;
			updatePlayPauseButton();
		}

		// Ending a recording likewise unchecks record and re-enables the play toggle.
		if (grabando)
		{
			this.grabando = false;
			this.botonGrabar.setChecked(false);
			this.botonAlternar.setEnabled(true);}
		// The audio engine is released on every pause, not only on destroy.
		app.ejecutaTask(new Runnable()
			{
				public void run()
				{
					midi.destruyeBass();
				}
			});
		metronome.setEstaPlayingMetronome(false);

		// The last-use time and interval check are refreshed before the activity goes to the
		// background.
		if (this.notificationHelper != null)
		{
			this.notificationHelper.actualizarUltimoUso();
			this.notificationHelper.inicializaComprobacionIntervalos();
		}
		// The ad time, base note, scale and chord base are saved on each pause. apply writes
		// asynchronously.
		SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
		editor.putLong("tiempo_anuncio", adTimestamp);
		editor.putInt("notabase", notaBase);
		editor.putInt("escala", escala);
		editor.putInt("acordebase", acordeBase);
		editor.apply();
		super.onPause();
	}
}
