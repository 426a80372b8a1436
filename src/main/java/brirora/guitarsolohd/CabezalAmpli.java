/*
 * Builds an amplifier head panel with five rotary knobs, an LED and an on/off toggle, and keeps
 * them in step with the AMP entries held by effects. Dragging a knob turns the touch angle into a
 * rotation of 0 to 280 degrees, saves it as a 0 to 1 value through effects and prefs, and queues
 * the parameter update through host.ejecutaEnAudio. The toggle flips the stored active state in
 * the same way. construye must run first; situa then scales a fixed 1800 by 320 layout to the
 * given size and calls sincroniza to redraw stored values.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import brirora.guitar.solo.hd.R;

import utilidades.ConstantesYBancos;

/** Vista y gestión del cabezal amplificador con sus cinco mandos. */
public class CabezalAmpli implements View.OnTouchListener, View.OnClickListener {
	/**
	 * X positions of the five knobs in the 1800 by 320 design space used by situa, 235 units
	 * apart; index i is AMP parameter i.
	 */
	private static final float[] knobOffsets = { 380, 615, 850, 1085, 1320 };
	private final Activity activity;
	private final PedaleraExtra.Anfitrion host;
	private final EfectosBassFx effects;
	private final SharedPreferences prefs;
	private RelativeLayout panel;
	private ImageView headImage;
	private final ImageView[] knobs = new ImageView[5];
	private ImageView ledImage;
	private ToggleButton effectToggle;

	public CabezalAmpli(Activity activity, PedaleraExtra.Anfitrion host, EfectosBassFx effects, SharedPreferences prefs) {
		this.activity = activity;
		this.host = host;
		this.effects = effects;
		this.prefs = prefs;
	}

	/**
	 * Views are added in draw order, so the head image sits under the knobs, LED and toggle.
	 */
	public void construye(FrameLayout parent) {
		panel = new RelativeLayout(activity);
		parent.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		headImage = new ImageView(activity);
		headImage.setImageResource(R.drawable.cabezal_ampli);
		panel.addView(headImage);
		for (int i = 0; i < knobs.length; i++) {
			ImageView knob = new ImageView(activity);
			knob.setImageResource(R.drawable.knob_amp);
			knob.setOnTouchListener(this);
			panel.addView(knob);
			knobs[i] = knob;
		}
		ledImage = new ImageView(activity);
		ledImage.setImageResource(R.drawable.led_pedal_on);
		ledImage.setVisibility(View.INVISIBLE);
		panel.addView(ledImage);
		effectToggle = new ToggleButton(activity);
		effectToggle.setTextOff("");
		effectToggle.setTextOn("");
		effectToggle.setText("");
		effectToggle.setBackgroundResource(R.drawable.selector_activar_efectos);
		effectToggle.setOnClickListener(this);
		panel.addView(effectToggle);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!host.listoParaTocar())
			return false;
		for (int i = 0; i < knobs.length; i++) {
			if (view != knobs[i])
				continue;
			final int pos = i;
			int[] loc = new int[2];
			panel.getLocationOnScreen(loc);
			// vx and vy are the touch position relative to the knob centre as a fraction of its
			// size, with signs flipped so that left and above are positive; view.getX() plus the
			// panel's screen location gives the knob's left edge on screen.
			float vx = 1 - ((event.getRawX() - view.getX() - loc[0]) / view.getWidth()) - .5f;
			float vy = 1 - ((event.getRawY() - view.getY() - loc[1]) / view.getHeight()) - .5f;
			// A touch straight above the centre gives 0 degrees, right of it 90 and left of it
			// -90; the shift below turns these into 140, 230 and 50.
			float rotEn = (float) -Math.toDegrees(Math.atan2(vx, vy));
			// El mando recorre 280 grados empezando en -140
			rotEn -= -140;
			rotEn = ConstantesYBancos.pegaATopes(rotEn, 280);
			// Angles outside 0 to 280 leave the knob and the stored value unchanged, though the
			// event can still be consumed below.
			if ((rotEn >= 0) && (rotEn <= 280)) {
				view.setRotation(rotEn);
				// Stored as a fraction of the travel, so 140 degrees becomes 0.5; sincroniza and
				// situa multiply by 280 to get the angle back.
				effects.guardaValor(prefs, EfectosBassFx.AMP, pos, rotEn / 280);
				host.tocoEfectos();
				host.ejecutaEnAudio(new Runnable() {
					public void run() {
						effects.ponParametros(EfectosBassFx.AMP);
					}
				});
			}
			// Returning true for down and move keeps the drag coming to this listener; up, cancel
			// and other actions return false.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_UP:
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if ((view == effectToggle) && host.listoParaTocar()) {
			// The new state comes from flipping the stored effect state, not from the toggle's
			// checked flag, and is saved and shown on the LED before the audio change is queued.
			final boolean active = !effects.estaActivo(EfectosBassFx.AMP);
			effects.guardaActivo(prefs, EfectosBassFx.AMP, active);
			host.tocoEfectos();
			PedaleraExtra.enciendeLed(ledImage, active);
			host.ejecutaEnAudio(new Runnable() {
				public void run() {
					if (active)
						effects.activa(EfectosBassFx.AMP);
					else
						effects.desactiva(EfectosBassFx.AMP);
				}
			});
		}
	}

	public void sincroniza() {
		// Does nothing until construye has created the views.
		if (effectToggle == null)
			return;
		boolean active = effects.estaActivo(EfectosBassFx.AMP);
		effectToggle.setChecked(active);
		PedaleraExtra.enciendeLed(ledImage, active);
		for (int i = 0; i < knobs.length; i++)
			knobs[i].setRotation(effects.valor(EfectosBassFx.AMP, i) * 280);
	}

	public void situa(int width, int height) {
		if ((panel == null) || (width <= 0) || (height <= 0))
			return;
		// Fits the design to the smaller ratio and centres it; for 1920 by 1080, scale is about
		// 1.067, which gives a 1920 by 341 area with left 0 and top 369.
		float scale = Math.min(width / 1800f, height / 320f);
		int left = (width - (int) (1800f * scale)) / 2;
		int top = (height - (int) (320f * scale)) / 2;
		headImage.setLayoutParams(buildLayoutParams(left, top, scale, 0, 0, 1800, 320));
		for (int i = 0; i < knobs.length; i++) {
			knobs[i].setLayoutParams(buildLayoutParams(left, top, scale, knobOffsets[i], 40, 210, 210));
			knobs[i].setRotation(effects.valor(EfectosBassFx.AMP, i) * 280);
		}
		ledImage.setLayoutParams(buildLayoutParams(left, top, scale, 300, 105, 110, 110));
		effectToggle.setLayoutParams(buildLayoutParams(left, top, scale, 1590, 105, 180, 110));
		sincroniza();
	}

	/**
	 * Turns a design-space rectangle into a pixel size and top-left margins from the given origin,
	 * truncating each scaled value to int.
	 */
	private static RelativeLayout.LayoutParams buildLayoutParams(int originX, int originY, float scale, float x, float y, float width, float height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));
		params.setMargins(originX + (int) (x * scale), originY + (int) (y * scale), 0, 0);
		return params;
	}
}
