package brirora.guitarsolohd;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionEvento;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;

import utilidades.ActividadConRotacion;
import utilidades.ClaseUtilidad;

public class GuitarSoloHDActivity extends ActividadConRotacion
		implements View.OnClickListener{

	static int fretsPerString = 25;

	ToggleButton botonGrabar;
	RelativeLayout overlayLayout;
	TextView botonVelocidadReproduccion;
	ImageView bannerImage;
	ImageView imagenExtra;
	MyApplication app;
	Boolean reproduciendo;
	double endPosition;
	TextView botonBucleA;
	TextView botonBucleB;
	double loopStart;
	Boolean bucleActivo;
	Boolean premium;
	int screenHeight;
	int contadorArchivos;
	int pistaSeleccionada;
	int indiceVista;
	int indiceCompas;
	int numeroPistas;
	int contadorNotas;
	int contadorToques;
	EstadoMastil estadoMastil;
	String nombreCancion;
	String crossImageUrl;
	String rutaCancion;
	RasgueoBotones botonesRasgueo;
	NotificacionHelper notificationHelper;
	Metronome metronome;
	private Runnable pendingTask;
	private final EfectosBassFx efectosAcompanamiento;
	private final EfectosBassFx bassEffects;
	private int contadorPulsos;
	ClaseMidi midi;
	ImageView botonPistas;
	SeekBar barraDeslizante;
	boolean flagGuardado;
	boolean efectosActivos;
	float velocidadReproduccion;

	ImageView fretboardImage;
	private Bitmap fretboardBitmap;
	private Drawable fondoDrawable;
	VistaTab tabView;
	VistaMarcadores markersView;
	ControladorBanner bannerController;
	LinearLayout chordPanel;
	LinearLayout chipsLayout;
	TextView accentLabel;
	TextView tituloTexto;

	int acordeBase;
	int acordeSeleccionado;
	int[] chordFingering;
	int transpose;
	int viewMode;
	int fretboardHeight;
	int fretboardWidth;
	long lastRefreshMillis;
	boolean dirty;
	boolean acordeVisible;
	boolean isDrawingDone;

	boolean leftHanded;

	private boolean bitmapDirty;
	private boolean fretboardReady;
	int lastTouchedFret;

	// Toque activo sobre el mástil, guardado en pointerMap por id de puntero
	private static class BendTouch {
		int fret;
		float bend;
		int string;
		/**
		 * New touches start as legato and active. Fret -1 means no fret, and a bend of NaN marks
		 * one that has just taken over a string.
		 */
		boolean legato = true;
		boolean activa = true;
		boolean bending;

		BendTouch(int fret, float bend, int string, boolean bending) {
			this.fret = fret;
			this.bend = bend;
			this.string = string;
			this.bending = bending;
		}
	}

	/**
	 * Keyed by pointer id, holding BendTouch values. Reads cast because the array is untyped.
	 */
	private final SparseArray pointerMap;

	private Runnable createBendTask(float bendOffset) {
		return new InterstitialDelayTask(this, bendOffset);
	}

	/**
	 * Picks the active touch whose bent position (cell centre plus target bend) is nearest y. Only
	 * strings with a nonzero bend count, and only within half a fret height. Returns -1 if none
	 * qualifies.
	 */
	private int findStringAt(float y) {
		int found = -1;
		float bestDist = fretHeight() * .5f;
		for (int i = 0; i < pointerMap.size(); i++) {
			BendTouch bt = (BendTouch) pointerMap.valueAt(i);
			if (bt.string < 0 || !bt.activa) {
				continue;
			}
			if (estadoMastil.bendObjetivo[bt.string] != 0) {
				float dist = Math.abs(y - (getCellCenter(bt.string) + estadoMastil.bendObjetivo[bt.string]));
				if (dist < bestDist) {
					bestDist = dist;
					found = bt.string;
				}
			}
		}
		return found;
	}

	/**
	 * Spacing between the first two vertical guide lines. For example, a 0.1 gap at
	 * fretboardHeight 600 gives 60 px.
	 */
	final float fretHeight() {
		return fretboardHeight * (VistaCuerdas.PORCENTAJES_VERTICALES[1] - VistaCuerdas.PORCENTAJES_VERTICALES[0]);
	}

	private void openSettings() {
		Intent intent = new Intent(this, Settings.class);
		intent.putExtra("transpose", transpose);
		intent.putExtra("metronomo_sonando", metronome.isPlayingMetronome());
		// The result comes back tagged with request code 2318.
		startActivityForResult(intent, 2318);
	}

	private void refreshFretboardLater() {
		if (fretboardImage != null && isTabVisible()) {
			// Posted so positioning runs after the view's pending layout. Skipped when the tab is
			// hidden.
			fretboardImage.post(() -> positionInstruments(false));
		}
	}

	/**
	 * Returns the touch on string s with the highest fret, skipping exclude. On a tie the first
	 * found is kept. Returns null for s < 0 or no match.
	 */
	private BendTouch findTouchOnString(int s, BendTouch exclude) {
		if (s < 0) {
			return null;
		}
		BendTouch higher = null;
		for (int i = 0; i < pointerMap.size(); i++) {
			BendTouch bt = (BendTouch) pointerMap.valueAt(i);
			if (bt == exclude || bt.string != s) {
				continue;
			}
			if (higher == null || fretOf(bt) > fretOf(higher)) {
				higher = bt;
			}
		}
		return higher;
	}

	private void openRealTimeEffects() {
		SharedPreferences prefs = getSharedPreferences("Preferencias",0);
		Runnable action = new Runnable() {
			@Override
			public void run() { startActivity(new Intent(GuitarSoloHDActivity.this, EfectosTiempoReal.class)); }
		};
		// The effects screen is started only by the Runnable handed to avisaVolumen, not directly
		// here.
		SelectorPedales.avisaVolumen(this, prefs, action);
	}

	/**
	 * Outside viewMode 2 the y value is ignored. In mode 2 the zone is the outer quarter, measured
	 * against fretboardWidth: with width 1000 that is y ≥ 750, or y ≤ 250 when leftHanded.
	 */
	private boolean inPlayZone(float y) {
		if (viewMode != 2) {
			return !isDrawingDone;
		}
		return leftHanded ? y <= fretboardWidth * 0.25f
				: y >= fretboardWidth * 0.75f;
	}

	/**
	 * Builds the fretboard backdrop. Both source and destination are split into numInstruments
	 * equal columns. The selected one is the last column when leftHanded and the first otherwise.
	 * Example: source width 800, width 400, 4 instruments gives 200 px source columns and 100 px
	 * destination columns.
	 */
	private Bitmap createFretboardBitmap(Bitmap fretboard, int width, int height, int numInstruments) {

		Bitmap bmResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bmResult);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		int fretboard_height = fretboard.getHeight();
		float scaled_fretboard_widtha = fretboard.getWidth()/(float)numInstruments;
		float scaled_fretboard_widthb = width/(float)numInstruments;
		float fretboard_scale = height / (float)fretboard_height;

		int instrumentoSeleccionado = leftHanded?numInstruments-1:0;
		for(int q = 0; q < numInstruments; q++){
			if(q== instrumentoSeleccionado) continue;
			// Non-selected columns get a thin slice (7%–15% of the source column) stretched across
			// the whole column. The 1 px overhang on each side hides seams between columns.
			tempCanvas.drawBitmap(fretboard, new Rect(Math.round(scaled_fretboard_widtha *(q+.07f)), 0,
					Math.round(scaled_fretboard_widtha*(q+.15f)), fretboard_height), new RectF(scaled_fretboard_widthb *q-1f,0, (q+1)*scaled_fretboard_widthb +1f, height), paint);
		}

		float fretboard_left = (instrumentoSeleccionado)*scaled_fretboard_widtha;
		float fretboard_right = fretboard_left+scaled_fretboard_widtha;
		float fretboard_widthf = scaled_fretboard_widtha;
		float fretboard_heightf = fretboard_scale*fretboard_widthf;
		float fretboard_topf = (leftHanded)?((instrumentoSeleccionado)*scaled_fretboard_widthb):((instrumentoSeleccionado+1)*scaled_fretboard_widthb-fretboard_heightf);

		tempCanvas.drawBitmap(fretboard, new Rect(Math.round((leftHanded?instrumentoSeleccionado+.2f:.7f)*scaled_fretboard_widtha), 0, Math.round((leftHanded?instrumentoSeleccionado+.3f:.8f)*scaled_fretboard_widtha), fretboard_height), leftHanded?new RectF(instrumentoSeleccionado*scaled_fretboard_widthb,0, width, height):new RectF(0,0,(instrumentoSeleccionado+1)*scaled_fretboard_widthb, height), paint);
		// Faded overlays are drawn only after every stretched background, so they sit on top.
		drawFadedBitmap(tempCanvas, fretboard, fretboard_left, fretboard_right, fretboard_topf, fretboard_heightf, height, !leftHanded, leftHanded);


		// Bodies use 16%–84% of each source column, with height kept in proportion and centred at
		// (q+0.5) columns.
		for(int q = 0; q < numInstruments; q++) {
			if (q == instrumentoSeleccionado) continue;
			float leftf = scaled_fretboard_widtha * (q + .16f);
			float rightf = scaled_fretboard_widtha * (q + .84f);
			float bodyWidth = rightf - leftf;
			float bodyHeight = bodyWidth * fretboard_scale;
			drawFadedBitmap(tempCanvas, fretboard, leftf, rightf, (q+.5f) * scaled_fretboard_widthb - bodyHeight / 2.0f, bodyHeight, height, true, true);
		}

		// Necks straddle each boundary between columns (from q−0.18 to q+0.18 source columns), so
		// this loop starts at 1. For 4 instruments it draws 3 necks.
		for (int q = 1; q < numInstruments; q++) {
			float leftf = scaled_fretboard_widtha * (q - .18f);
			float rightf = scaled_fretboard_widtha * (q + .18f);
			float neckWidth = rightf - leftf;
			float neckHeight = neckWidth * fretboard_scale;
			drawFadedBitmap(tempCanvas, fretboard, leftf, rightf, q * scaled_fretboard_widthb - neckHeight / 2.0f, neckHeight, height, true, true);
		}
		return bmResult;
	}

	private void addTrackRow(LinearLayout parent, List displays, String name,
	                         boolean active, boolean padDestacar, final int pista,
	                         final int[] tracks, final Runnable destacar) {
		float d = getResources().getDisplayMetrics().density;

		LinearLayout fila = new LinearLayout(this);
		fila.setOrientation(LinearLayout.HORIZONTAL);
		fila.setGravity(Gravity.CENTER_VERTICAL);
		int vert = (int) (3 * d);
		fila.setPadding(0, vert, 0, vert);

		// Altavoz: silencia o activa esta pista.
		final SeekBar[] barra = new SeekBar[1];
		final ImageView altavoz = new ImageView(this);
		altavoz.setImageResource(isTrackMuted(pista)
				? brirora.guitar.solo.hd.R.drawable.ic_volumen_pista_silenciada
				: brirora.guitar.solo.hd.R.drawable.ic_volumen_pistas);
		altavoz.setScaleType(ImageView.ScaleType.FIT_CENTER);
		altavoz.setContentDescription(name);
		altavoz.setOnClickListener(v -> {
			boolean ahoraMuteada = isTrackMuted(pista);
			setTrackMuted(pista, !ahoraMuteada);
			altavoz.setImageResource(!ahoraMuteada
					? brirora.guitar.solo.hd.R.drawable.ic_volumen_pista_silenciada
					: brirora.guitar.solo.hd.R.drawable.ic_volumen_pistas);
			if (barra[0] != null) {
				barra[0].setAlpha(!ahoraMuteada ? 0.4f : 1f);
			}
			// Read after toggling, so the task sends the new mute state to every track in tracks.
			float volEfectivo = getEffectiveVolume(pista);
			app.ejecutaTask(() -> {
				for (int pt : tracks) {
					midi.ponVolumenPista(pt, volEfectivo);
				}
			});

		});
		int padIcono = (int) (7 * d);
		altavoz.setPadding(padIcono, padIcono, padIcono, padIcono);
		fila.addView(altavoz, new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d)));

		// Etiqueta: nombre de la pista o su número.
		TextView lbl = new TextView(this);
		// A null or blank name falls back to "#" plus the track index.
		String shown = (name != null && !name.trim().isEmpty()) ? name.trim() : ("#" + pista);
		lbl.setText(shown);
		lbl.setTextColor(active ? ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_accent) : 0xE6FFFFFF);
		lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		lbl.setMaxLines(1);
		lbl.setEllipsize(TextUtils.TruncateAt.END);
		// If the font cannot be loaded, the label keeps the default typeface.
		try {
			lbl.setTypeface(ResourcesCompat.getFont(this, brirora.guitar.solo.hd.R.font.montserrat_medium));
		} catch (Exception ignored) {
		}
		LinearLayout.LayoutParams plbl = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		plbl.leftMargin = (int) (8 * d);
		fila.addView(lbl, plbl);
		displays.add(lbl);

		SeekBar seek = new SeekBar(this);
		barra[0] = seek;
		seek.setMax(100);
		// Volume 0..1 maps to progress 0..100, so 0.75 gives 75.
		seek.setProgress(Math.round(getTrackVolume(pista) * 100));
		seek.setAlpha(isTrackMuted(pista) ? 0.4f : 1f);
		seek.setProgressTintList(ColorStateList.valueOf(0xFF4DD0E1));
		seek.setThumbTintList(ColorStateList.valueOf(0xFF4DD0E1));

		seek.setOnSeekBarChangeListener(new TrackVolumeListener(this, pista, altavoz, tracks));
		fila.addView(seek, new LinearLayout.LayoutParams((int) (180 * d), ViewGroup.LayoutParams.WRAP_CONTENT));

		if (active || (padDestacar && destacar != null)) {
			ImageView icono = new ImageView(this);
			icono.setImageResource(brirora.guitar.solo.hd.R.drawable.guitarra_icono);
			icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (active) {
				icono.setColorFilter(ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_accent), PorterDuff.Mode.SRC_IN);
			} else {
				icono.setAlpha(0.45f);
			}
			int padI = (int) (9 * d);
			icono.setPadding(padI, padI, padI, padI);
			icono.setContentDescription(getString(brirora.guitar.solo.hd.R.string.cambiar_pista_mastil));
			// Reaching here with active false means padDestacar held and destacar is non-null, so
			// the click can run it.
			if (!active) {
				icono.setBackgroundResource(android.R.drawable.list_selector_background);
				icono.setOnClickListener(v -> destacar.run());
			}
			fila.addView(icono, new LinearLayout.LayoutParams((int) (d * 44), (int) (d * 44)));
		} else {

			// A blank 44 dp cell keeps the seek bars aligned with rows that show an icon.
			View hueco = new View(this);
			fila.addView(hueco, new LinearLayout.LayoutParams((int) (d * 44), (int) (d * 44)));
		}
		parent.addView(fila);
	}

	/**
	 * Only direct children of the decor view are checked.
	 */
	private boolean hasHelpVisible() {
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends one pointer's touch. Another touch on the same string (the highest fret, per
	 * findTouchOnString) takes over. If the released touch was the sounding one, that touch is
	 * reactivated and its bend set to NaN.
	 */
	private void releaseTouch(int pointerId) {
		BendTouch bt = (BendTouch) pointerMap.get(pointerId);
		if (bt == null) {
			return;
		}
		BendTouch below = findTouchOnString(bt.string, bt);
		if (below != null && bt.activa) {
			below.activa = true;
			below.bend = Float.NaN;
		}
		// Pitch and bend are reset before any lower note is played, so a note started below begins
		// unbent. The reset is skipped when a silent touch lifts while another still holds the
		// string.
		if (bt.string >= 0 && (below == null || bt.activa)) {
			midi.cambiaPitch(0, 64, bt.string);
			estadoMastil.ponBend(bt.string, 0f, estadoMastil.bendXs[bt.string]);
		}
		// Legato pull-off: the lower fret is played only if the string is still sounding and
		// string legato is on. It is then marked legato so its own release stops the note.
		if (below != null && bt.legato && !below.legato && below.fret != -1
				&& midi.legatoCuerdasActivo()) {
			if (midi.cuerdaSuena(bt.string)) {
				midi.tocaNota(below.fret, 100);
				below.legato = true;
			}
			if (!below.activa) {
				below.activa = true;
				below.bend = Float.NaN;
			}
		}
		if (bt.fret != -1) {
			estadoMastil.apagaTraste(bt.fret);
			// Only touches marked legato own a playing note, so only they call paraNota.
			if (bt.legato) {
				midi.paraNota(bt.fret);
			}
		}
		// Removal comes last because findTouchOnString above must still skip this touch explicitly
		// rather than miss it.
		pointerMap.remove(pointerId);
		refrescaMastil();
	}

	/**
	 * Whole speeds drop the decimals, and a leading "0." becomes ".". So 1.0 gives "1x" and 0.5
	 * gives ".5x".
	 */
	static String formatSpeed(float speed) {
		return (speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed).replace("0.", ".")) + "x";
	}

	/**
	 * Fret -1 means no fret. Other values are reduced to a position along one string: with 25
	 * frets per string, 53 gives 3.
	 */
	private int fretOf(BendTouch bt) {
		return bt.fret == -1 ? -1 : bt.fret % fretsPerString;
	}

	private Gson gson;

	private void initNotifications() {
		// Premium is read first so the helper is configured with it before events are added.
		premium = getSharedPreferences("Preferencias", 0)
				.getBoolean("premium", false);

		notificationHelper = new NotificacionHelper(this, GuitarSoloHDActivity.class);
		notificationHelper.solicitarPermisosNotificaciones(this);
		notificationHelper.setPremium(premium);
		notificationHelper.setSound(brirora.guitar.solo.hd.R.raw.sample_guitarr);

		// Present only when the activity was opened from a notification. The title and SDK level
		// are logged.
		if (getIntent().hasExtra("notification_title")) {
			String title = getIntent().getStringExtra("notification_title");
			ClaseUtilidad.Logg("se ha pinchado en notificacion");
			Bundle params = new Bundle();
			params.putString("notification_title", title);
			params.putInt("android_version", Build.VERSION.SDK_INT);
			FirebaseAnalytics.getInstance(this).logEvent("notificacion_clicada", params);
		}


		for (NotificacionEvento evento : Arrays.asList(
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_01_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_01_notificacion_guitarra),
						10
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_02_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_02_notificacion_guitarra),
						8
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_03_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_03_notificacion_guitarra),
						7
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_04_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_04_notificacion_guitarra),
						5
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_05_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_05_notificacion_guitarra),
						5
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_06_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_06_notificacion_guitarra),
						4
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_07_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_07_notificacion_guitarra),
						6
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true),
				new brirora.lib.notificaciones.NotificacionEvento(
						getResources().getString(brirora.guitar.solo.hd.R.string.titulo_08_notificacion_guitarra),
						getResources().getString(brirora.guitar.solo.hd.R.string.descripcion_08_notificacion_guitarra),
						 6
				)
						.setIconoDentroNotificacion(brirora.guitar.solo.hd.R.drawable.iconotificacion)
						.setRepetible(true)
		)) {
			notificationHelper.agregarEventoNotificacion(evento);

		}
	}

	/**
	 * Matches only a process named exactly like the package, so secondary processes with a suffix
	 * never count. A null process list gives false.
	 */
	final boolean isAppInForeground(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) return false;
		String packageName = ctx.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing unless playing with midi loaded. Pressing A again while A is set, or either
	 * button on a valid loop, only resets the bend state. B is ignored until A is set.
	 */
	void syncLoop(boolean fromLoopA) {
		if (!reproduciendo || midi == null) {
			return;
		}
		if (isLoopValid() || (fromLoopA && loopStart >= 0)) {
			reiniciaEstadoBend();
		} else if (fromLoopA || !(loopStart < 0)) {
			// A se fija al compás actual; B al final del compás, siempre detrás de A
			long tick = midi.dameTickActual();
			if (fromLoopA) {
				loopStart = tabView.compasDe(tick);
			} else {
				// B snaps to the end of the current bar. If that is not after A, it moves to the
				// end of A's bar, so the loop always has a positive length.
				endPosition = tabView.finDeCompas(tick);
				if (endPosition <= loopStart) {
					endPosition = tabView.finDeCompas((long) loopStart);
				}
				midi.ponSyncBucle((long) endPosition, () -> {
					// Checked again when the sync fires, because the loop may have been cleared or
					// playback stopped since it was registered.
					if (isLoopValid() && reproduciendo) {
						midi.ponPosicionStreamArchivo(loopStart);
						limpiaMastilReproduccion();
					}
				});
			}
			updateLoopChips();
		}
	}

	void showHelp(boolean first) {
		if (isFinishing()) return;
		if (first) {
			getSharedPreferences("Preferencias", 0)
					.edit().putBoolean("ayudaBarraVista", true).apply();
		}
		// Playback is paused only when it was running and dirty was false. Each dismissed item
		// resumes it after 700 ms, but only once no showcase remains in the decor view.
		boolean rollo = false;
		if (reproduciendo && !dirty) {
			rollo = true;
		}
		if (rollo) {
			setPlaybackPaused(true);
		}
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(150);

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
		sequence.setConfig(config);
		// Items are shown in the order they are added. Hidden views are left out.
		if (botonPistas.getVisibility() == View.VISIBLE) {
			addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_pistas_t,
					brirora.guitar.solo.hd.R.string.ayuda_barra_pistas_c, botonPistas);
		}

		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_pausa_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_pausa_c, bannerImage);
		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_progreso_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_progreso_c, (View) barraDeslizante.getParent());
		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_bucle_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_bucle_c, botonBucleA, botonBucleB);
		addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_velocidad_t,
				brirora.guitar.solo.hd.R.string.ayuda_barra_velocidad_c, botonVelocidadReproduccion);
		if (accentLabel.getVisibility() == View.VISIBLE) {
			addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_tab_t,
					brirora.guitar.solo.hd.R.string.ayuda_barra_tab_c, accentLabel);
		}
		if (tabView.getVisibility() == View.VISIBLE) {
			addShowcaseItem(sequence, brirora.guitar.solo.hd.R.string.ayuda_barra_tablatura_t,
					brirora.guitar.solo.hd.R.string.ayuda_barra_tablatura_c, tabView);
		}

		if (rollo) {
				sequence.setOnItemDismissedListener((itemView, position) ->
						chipsLayout.postDelayed(() -> {
                            if (!hasHelpVisible() && reproduciendo && dirty) {
                                setPlaybackPaused(false);
                            }
                        }, 700));

		}

		sequence.start();
	}

	void showControls() {
		chordPanel.setVisibility(View.VISIBLE);
		if(botonesRasgueo!=null) botonesRasgueo.muestra(true);
		// Buttons for the base chord are loaded before fingering is looked up for the selected
		// chord.
		cargaBotonesAcorde(acordeBase);
		chordFingering = obtieneTrastesAcorde(acordeSeleccionado);
	}

}
