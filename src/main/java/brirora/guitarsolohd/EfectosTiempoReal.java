/*
 * Runs a live guitar-effects screen: BASS records the audio input, a STREAMPROC copies that
 * recording into a playback stream, and the enabled effects are attached to the playback stream.
 * Five classic pedals (delay, overdrive, flanger, chorus, reverb) are built in code from images,
 * rotatable knobs and on/off toggles, and PedaleraExtra and CabezalAmpli supply further pedals and
 * an amp head; all three share one EfectosBassFx. Turning a knob or flipping a switch updates
 * in-memory fields, pushes the values to the attached effect and saves them in the "Preferencias"
 * store. loadPreferences reads that store back on resume, after the permission grant and on preset
 * or pedal-selection changes, to reattach effects and restore the knobs. BASS work runs through
 * MyApplication.ejecutaTask and view changes through runOnUiThread, and touches are ignored until
 * layoutPedals has sized the pedals and set readyToPlay.
 */
package brirora.guitarsolohd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

import utilidades.ActividadConRotacion;
import utilidades.ClaseUtilidad;
import utilidades.ConstantesYBancos;

/**
 * The activity is its own click, touch and gesture listener and the host for PedaleraExtra and
 * CabezalAmpli, so each handler below finds the view that fired by comparing references.
 */
public class EfectosTiempoReal extends ActividadConRotacion implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, PedaleraExtra.Anfitrion
{
	/**
	 * Preference key that tocoEfectos sets to true the first time it runs in an instance of this
	 * activity; it is written with apply into the "Preferencias" store.
	 */
	public static final String CLAVE_EFECTOS_TOCADOS = "efectos_tocados";

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult. A final
	 * int with a literal initialiser is a constant expression, which the case label there
	 * requires.
	 */
	final int recordPermissionCode = 447;
	
	/**
	 * Per-instance guard for tocoEfectos, so the interstitial preload and the flag write happen
	 * only on the first effect interaction after creation.
	 */
	private boolean adShown = false;
	
	/**
	 * On/off switches of the five classic pedals. ToggleButton flips its own checked state before
	 * onClick runs, so the button and the matching on flag move together.
	 */
	ToggleButton overdriveToggle,delayToggle,flangerToggle,chorusToggle, reverbToggle;
	/**
	 * Created while the activity is constructed on the main thread, so the hides that
	 * scheduleHideBars posts run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Created in onCreate before super.onCreate. onResume calls startListening, onPause calls
	 * release, and inicializaBass attaches each new playback handle to it.
	 */
	private AudioSessionManager audioSession;	
	
	/**
     * Manages the gesture detection
     */
	private GestureDetectorCompat gestureDetector;	
	/**
	 * Row scroller. ConsumeTouchListener disables its own drag handling, so it moves only through
	 * scrollPedalRow, and a change in its height makes layoutPedals run again.
	 */
	HorizontalScrollView pedalScroller;
	/**
	 * pedalContainer holds the whole pedal row in display order. splashLayout is the loading
	 * screen that is hidden once the pedals have been laid out.
	 */
	LinearLayout pedalContainer, splashLayout;
	/**
	 * Wrap-content params for endPlaceholder, the empty view that closes the row after the
	 * add-pedal button.
	 */
	ViewGroup.LayoutParams addPedalLayoutParams;
	/**
	 * Each classic pedal's image, toggle, knobs and LED sit in one of these RelativeLayouts,
	 * placed by margins from layoutPedals. onTouch also reads their screen origin to turn raw
	 * touch coordinates into knob-relative ones.
	 */
	RelativeLayout delayPanel,chorusPanel,flangerPanel,reverbPanel,overdrivePanel;
	FrameLayout pedalFrame;
	ImageView startPlaceholder,endPlaceholder,delayPedalImage,chorusPedalImage,flangerPedalImage,reverbPedalImage,overdrivePedalImage;
	ImageView delayMixKnob,delayTimeKnob,delayFeedbackKnob,flangerMixKnob,flangerSpeedKnob,flangerDepthKnob,flangerFeedbackKnob;
	ImageView chorusMixKnob,chorusSpeedKnob,chorusDepthKnob,chorusFeedbackKnob,reverbGainKnob,reverbMixKnob,reverbTimeKnob,reverbHfRatioKnob;
	ImageView overdriveGainKnob,overdriveEdgeKnob,overdriveCenterKnob,overdriveBandwidthKnob,overdriveCutoffKnob;
	/**
	 * Opens SelectorPedales. layoutPedals gives it the same size as a classic pedal image.
	 */
	ImageView addPedalButton;
	/**
	 * Per-pedal lights created, placed and switched by PedaleraExtra helpers; each one follows the
	 * matching on flag.
	 */
	ImageView delayLed,overdriveLed,flangerLed,chorusLed,reverbLed;
	Button helpButton, backButton;
	TextView presetsLabel;

	/** Pedalera extra. */
	PedaleraExtra pedalboard;

	/** Cabezal del amplificador. */
	CabezalAmpli ampHead;

	/** Efectos BASS compartidos con la pedalera extra y el cabezal. */
	final EfectosBassFx bassEffects = new EfectosBassFx();

	/** Una vista por pedal, en el orden de la cadena. */
	View[] pedalViews = new View[SelectorPedales.TOTAL];
	ToggleButton testToggle;
	int touchTopLimit;

	// Animation's object
	Animation disappearAnimation;
	
	/**
	 * Application object whose ejecutaTask runs the BASS work queued here: onResume, onPause,
	 * iniciaStream*, remove* and refreshPedalboard all go through it.
	 */
	MyApplication application;
	
	/**
	 * Knob values on a 0..1 scale, written by onTouch and loadPreferences and read whenever an
	 * effect is attached or updated; onTouch only produces values in 0..1.
	 */
	float delayMix = 0, delayTime = 0, delayFeedback = 0, flangerMix = 0, flangerDepth = 0, flangerSpeed = 0, flangerFeedback = 0, chorusMix = 0, chorusDepth = 0, chorusSpeed = 0;
	float chorusFeedback = 0, reverbGain = 0, reverbMix = 0, reverbTime = 0, reverbHfRatio = 0, overdriveGain = 0, overdriveEdge = 0, overdriveCenter = 0, overdriveBandwidth = 0;
	float overdriveCutoff = 0;
	/**
	 * BASS handles. They stay 0 until inicializaBass creates the recording and the playback
	 * stream, and each successful call replaces them.
	 */
	int recordHandle = 0, playHandle = 0;
	
	
	/**
	 * readyToPlay stays false until the post-layout listener in layoutPedals sets it. onTouch,
	 * onClick, onFling and listoParaTocar all check it.
	 */
	boolean pedalboardShown = false, delayOn = false, chorusOn = false, flangerOn = false, reverbOn = false, overdriveOn = false, readyToPlay = false;
	/**
	 * Pull callback of the playback stream. Whenever BASS needs output, it fills the buffer from
	 * the recording channel; a raw copy works because inicializaBass opens both with the same
	 * frequency and channel count.
	 */
	BASS.STREAMPROC streamProc = new BASS.STREAMPROC()
	{
		/**
		 * En el callback solo se pide a BASS los datos del canal de grabación;
		 * los efectos van enganchados al canal de reproducción.
		 */
		@Override
		public int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user)
		{
			// The byte count that BASS reports for the copy is returned as the amount of audio
			// this call produced.
			return BASS.BASS_ChannelGetData(recordHandle, buffer, length);
		}
	};
	
	// Giro de los knobs de los pedales clásicos
	@SuppressWarnings("static-access")
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Before layoutPedals has run, the knobs have no final size or position, so touches are
		// declined until readyToPlay is set.
		if (!readyToPlay)
		{
			return false;
		}
		
		int x = 0, y = 0;
		// Masks out the pointer-index bits so multi-touch actions compare equal to the plain
		// ACTION_* constants.
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		// A knob maps 0..280 degrees of rotation onto 0..1. The offset of -140 shifts the measured
		// angle so that a touch straight above the knob centre lands at 140, mid-range. multiplier
		// is always 1 here.
		float xPosition = 0, yPosition = 0, offset = knobAngleOffset, range = knobAngleRange, multiplier = 1;
		
		// Si es un knob de delay...
		if (v == delayMixKnob || v == delayTimeKnob || v == delayFeedbackKnob)
		{
			// A knob's getX and getY are relative to its panel, so the panel's screen origin is
			// taken off the event's raw screen coordinates.
			int location[] = new int[2];
			this.delayPanel.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
			
			// The fractions are inverted so that 0.5,0.5 is the knob centre. Example: a touch at
			// the top middle gives xPosition 0.5 and yPosition 1, angleOf gives 0, the shifted
			// angle is 140 and the value is 0.5. A touch at the left middle gives xPosition 1 and
			// yPosition 0.5, angleOf gives -90, shifted 50, value about 0.18.
			xPosition = 1-(((event.getRawX()-v.getX())-x)/v.getWidth());
			yPosition = 1-(((event.getRawY()-v.getY())-y)/v.getHeight());
		
			// The shifted angle goes through pegaATopes with the range. The knob and value change
			// only when the result lies in 0..range; otherwise they keep their last state.
			float rot = ConstantesYBancos.pegaATopes(angleOf(xPosition,yPosition)-offset,range);
			
			// Si esta dentro de limites
			if (rot >= 0 && rot <= range)
			{
				((ImageView)v).setRotation(rot);
				// Only the touched knob's value changes. The pedal's other values keep what was
				// last loaded or set, and all of them are pushed together below.
				if (v == delayMixKnob) delayMix = rot*multiplier/range;
				else if (v == delayTimeKnob) delayTime = rot*multiplier/range;
				else if (v == delayFeedbackKnob) delayFeedback = rot*multiplier/range;
				// Applied and saved on every event that lands in range, so a drag changes the
				// sound while it moves and commits to the store once per event.
				ponDelay(delayMix, delayTime, delayFeedback);
				saveDelayParams(delayMix, delayTime, delayFeedback);
			}
			
		}
		// O si es uno de flanger...
		if (v == flangerMixKnob || v == flangerSpeedKnob || v == flangerDepthKnob || v == flangerFeedbackKnob)
		{
			// Same mapping as the delay knobs, measured from the flanger panel's screen origin.
			int location[] = new int[2];
			this.flangerPanel.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
			
			xPosition = 1-(((event.getRawX()-v.getX())-x)/v.getWidth());
			yPosition = 1-(((event.getRawY()-v.getY())-y)/v.getHeight());
		
			float rot = ConstantesYBancos.pegaATopes(angleOf(xPosition,yPosition)-offset,range);
			
			// Si esta dentro de limites
			if (rot >= 0 && rot <= range)
			{
				((ImageView)v).setRotation(rot);
				// Four flanger values; only the touched one is replaced.
				if (v == flangerMixKnob) flangerMix = rot*multiplier/range;
				else if (v == flangerSpeedKnob) flangerSpeed = rot*multiplier/range;
				else if (v == flangerDepthKnob) flangerDepth = rot*multiplier/range;
				else if (v == flangerFeedbackKnob) flangerFeedback = rot*multiplier/range;
				ponFlanger(flangerMix, flangerSpeed, flangerDepth, flangerFeedback);
				saveFlangerParams(flangerMix, flangerSpeed, flangerDepth, flangerFeedback);
			}
		
		}
		
		// Si es uno de reverb...
		if (v == reverbGainKnob || v == reverbMixKnob || v == reverbTimeKnob || v == reverbHfRatioKnob)
		{
			// Same mapping again, from the reverb panel's origin.
			int location[] = new int[2];
			this.reverbPanel.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
			
			xPosition = 1-(((event.getRawX()-v.getX())-x)/v.getWidth());
			yPosition = 1-(((event.getRawY()-v.getY())-y)/v.getHeight());
		
			float rot = ConstantesYBancos.pegaATopes(angleOf(xPosition,yPosition)-offset,range);
			
			// Si esta dentro de limites
			if (rot >= 0 && rot <= range)
			{
				((ImageView)v).setRotation(rot);
				if (v == reverbGainKnob) reverbGain = rot*multiplier/range;
				else if (v == reverbMixKnob) reverbMix = rot*multiplier/range;
				else if (v == reverbTimeKnob) reverbTime = rot*multiplier/range;
				else if (v == reverbHfRatioKnob) reverbHfRatio = rot*multiplier/range;
				ponReverb(reverbGain, reverbMix, reverbTime, reverbHfRatio);
				saveReverbParams(reverbGain, reverbMix, reverbTime, reverbHfRatio);
			}
		
		}
		
		// Si es uno de chorus...
		if (v == chorusMixKnob || v == chorusSpeedKnob || v == chorusDepthKnob || v == chorusFeedbackKnob)
		{
			// Same mapping, from the chorus panel's origin.
			int location[] = new int[2];
			this.chorusPanel.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
			
			xPosition = 1-(((event.getRawX()-v.getX())-x)/v.getWidth());
			yPosition = 1-(((event.getRawY()-v.getY())-y)/v.getHeight());
		
			float rot = ConstantesYBancos.pegaATopes(angleOf(xPosition,yPosition)-offset,range);
			
			// Si esta dentro de limites
			if (rot >= 0 && rot <= range)
			{
				((ImageView)v).setRotation(rot);
				if (v == chorusMixKnob) chorusMix = rot*multiplier/range;
				else if (v == chorusSpeedKnob) chorusSpeed = rot*multiplier/range;
				else if (v == chorusDepthKnob) chorusDepth = rot*multiplier/range;
				else if (v == chorusFeedbackKnob) chorusFeedback = rot*multiplier/range;
				ponChorus(chorusMix, chorusSpeed, chorusDepth, chorusFeedback);
				saveChorusParams(chorusMix, chorusSpeed, chorusDepth, chorusFeedback);
			}
		
		}
		
		// Si es uno de overdrive...
		if (v == overdriveGainKnob || v == overdriveEdgeKnob || v == overdriveCenterKnob || v == overdriveBandwidthKnob || v == overdriveCutoffKnob)
		{
			// Same mapping, from the overdrive panel's origin, for its five knobs.
			int location[] = new int[2];
			this.overdrivePanel.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
			
			xPosition = 1-(((event.getRawX()-v.getX())-x)/v.getWidth());
			yPosition = 1-(((event.getRawY()-v.getY())-y)/v.getHeight());
		
			float rot = ConstantesYBancos.pegaATopes(angleOf(xPosition,yPosition)-offset,range);
			
			// Si esta dentro de limites
			if (rot >= 0 && rot <= range)
			{
				((ImageView)v).setRotation(rot);
				// Overdrive values follow the order gain, edge, center, bandwidth, cutoff, the
				// order ponOverdrive and saveOverdriveParams expect.
				if (v == overdriveGainKnob) overdriveGain = rot*multiplier/range;
				else if (v == overdriveEdgeKnob) overdriveEdge = rot*multiplier/range;
				else if (v == overdriveCenterKnob) overdriveCenter = rot*multiplier/range;
				else if (v == overdriveBandwidthKnob) overdriveBandwidth = rot*multiplier/range;
				else if (v == overdriveCutoffKnob) overdriveCutoff = rot*multiplier/range;
				ponOverdrive(overdriveGain, overdriveEdge, overdriveCenter, overdriveBandwidth, overdriveCutoff);
				saveOverdriveParams(overdriveGain, overdriveEdge, overdriveCenter, overdriveBandwidth, overdriveCutoff);
			}
		
		}
		
		
		
		// Returning true on DOWN keeps the rest of the gesture coming to this listener; MOVE and a
		// secondary pointer going up are also consumed.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_MOVE)
		{
			return true;
		}
		else if (action == MotionEvent.ACTION_POINTER_DOWN)
		{
			// A second finger going down is not consumed.
			return false;
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			// Al soltar se aplican y guardan los valores del pedal tocado
			if (v == delayMixKnob || v == delayTimeKnob || v == delayFeedbackKnob)
			{
				// On release, the touched pedal's values are applied and saved once more, so the
				// final state is stored even when the last MOVE fell outside the knob's span.
				ponDelay(delayMix, delayTime, delayFeedback);
				saveDelayParams(delayMix, delayTime, delayFeedback);
			}
			else if (v == flangerMixKnob || v == flangerSpeedKnob || v == flangerDepthKnob || v == flangerFeedbackKnob)
			{
				ponFlanger(flangerMix, flangerSpeed, flangerDepth, flangerFeedback);
				saveFlangerParams(flangerMix, flangerSpeed, flangerDepth, flangerFeedback);
			}
			else if (v == reverbGainKnob || v == reverbMixKnob || v == reverbTimeKnob || v == reverbHfRatioKnob)
			{
				ponReverb(reverbGain, reverbMix, reverbTime, reverbHfRatio);
				saveReverbParams(reverbGain, reverbMix, reverbTime, reverbHfRatio);
			}
			else if (v == chorusMixKnob || v == chorusSpeedKnob || v == chorusDepthKnob || v == chorusFeedbackKnob)
			{
				ponChorus(chorusMix, chorusSpeed, chorusDepth, chorusFeedback);
				saveChorusParams(chorusMix, chorusSpeed, chorusDepth, chorusFeedback);
			}
			else if (v == overdriveGainKnob || v == overdriveEdgeKnob || v == overdriveCenterKnob || v == overdriveBandwidthKnob || v == overdriveCutoffKnob)
			{
				ponOverdrive(overdriveGain, overdriveEdge, overdriveCenter, overdriveBandwidth, overdriveCutoff);
				saveOverdriveParams(overdriveGain, overdriveEdge, overdriveCenter, overdriveBandwidth, overdriveCutoff);
			}
			// UP is reported as not consumed once the values are stored.
			return false;
		}
		
		// CANCEL and any other action are not consumed.
		return false;
	}
	
	// Pulsaciones en los botones y en los interruptores de los pedales
	@Override
	public void onClick(View v)
	{
		// Clicks that arrive before the pedals are laid out are ignored.
		if (!readyToPlay)
		{
			return;
		}

		if (v == addPedalButton)
		{
			// The selector changes which pedals are visible. Its callback reapplies visibility and
			// reloads the effects so the audio chain matches the new selection.
			SelectorPedales.muestra(this, getSharedPreferences("Preferencias", MODE_PRIVATE), new SelectorPedales.AlCambiar()
			{
				@Override
				public void refresca()
				{
					applyPedalVisibility();
					refreshPedalboard();
				}
			});
			return;
		}

		if (v == presetsLabel)
		{
			// Applying a preset rewrites the stored values, so the callback reloads everything
			// from the store through refreshPedalboard.
			PresetsEfectos.muestraLista(this, getSharedPreferences("Preferencias", MODE_PRIVATE), new PresetsEfectos.AlAplicar()
			{
				@Override
				public void recarga()
				{
					refreshPedalboard();
				}
			});
			return;
		}

		if (v == this.backButton)
		{
			// The back button acts like the system back key.
			onBackPressed();
			return;
		}
		
		// Interruptor del delay: lo activa o desactiva y guarda el estado
		if (v == this.delayToggle)
		{
			// The direction comes from the on flag, not from the button. When off, the effect is
			// attached on the audio task and seeded with the current knob values; when on, it is
			// detached. The flag flips at once, even though the attach or detach runs later on the
			// audio task.
			if (!this.delayOn)
			{
				// Engancha el delay al stream
				this.iniciaStreamDelay();
				
				this.delayOn = true;
			}
			else
			{
				this.removeDelayEffect();
				
				this.delayOn = false;
			}
			
			// Saved with commit so loadPreferences restores the same state on the next resume or
			// reload; the LED is then switched to match.
			this.saveDelayEnabled(this.delayOn);
            PedaleraExtra.enciendeLed(delayLed, delayOn);
			return;
        }
		
		// Interruptor del flanger: lo activa o desactiva y guarda el estado
		if (v == this.flangerToggle)
		{
			// Same on/off pattern as the delay, for the flanger.
			if (!this.flangerOn)
			{
				// Engancha el flanger al stream
				this.iniciaStreamFlanger();
				
				this.flangerOn = true;
			}
			else
			{
				this.removeFlangerEffect();
				
				this.flangerOn = false;
			}
			
			this.saveFlangerEnabled(this.flangerOn);
            PedaleraExtra.enciendeLed(flangerLed, flangerOn);
			return;
		}
		
		// Interruptor del chorus: lo activa o desactiva y guarda el estado
		if (v == this.chorusToggle)
		{
			// Same pattern, for the chorus.
			if (!this.chorusOn)
			{
				// Engancha el chorus al stream
				this.iniciaStreamChorus();
				
				this.chorusOn = true;
			}
			else
			{
				this.removeChorusEffect();
				
				this.chorusOn = false;
			}
			
			this.saveChorusEnabled(this.chorusOn);
            PedaleraExtra.enciendeLed(chorusLed, chorusOn);
			return;
		}
		
		// Interruptor de la reverb: la activa o desactiva y guarda el estado
		if (v == this.reverbToggle)
		{
			// Same pattern, for the reverb.
			if (!this.reverbOn)
			{
				// Engancha la reverb al stream
				this.iniciaStreamReverb();
				
				this.reverbOn = true;
			}
			else
			{
				this.removeReverbEffect();
				
				this.reverbOn = false;
			}
			
			this.saveReverbEnabled(this.reverbOn);
            PedaleraExtra.enciendeLed(reverbLed, reverbOn);
			return;
		}
		
		// Interruptor del overdrive: lo activa o desactiva y guarda el estado
		if (v == this.overdriveToggle)
		{
			// Same pattern, for the overdrive, whose attach and detach go through its
			// PedalOverdrive object.
			if (!this.overdriveOn)
			{
				// Engancha el overdrive al stream
				this.iniciaStreamOverdrive();
				
				this.overdriveOn = true;
			}
			else
			{
				this.removeOverdriveEffect();
				
				this.overdriveOn = false;
			}
			
			this.saveOverdriveEnabled(this.overdriveOn);
            PedaleraExtra.enciendeLed(overdriveLed, overdriveOn);
			return;
		}
	}

	/**
	 * Each on flag has its own key. The keys must match the ones loadPreferences reads, or the
	 * stored state is ignored and its defaults are used instead.
	 */
	private void saveChorusEnabled(boolean enabled)
	{
		// getSharedPreferences is overridden below, so this store comes from PreferencesProvider
		// and not from a plain file of that name.
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putBoolean("chorusActivo", enabled);
	    // commit writes synchronously on the calling thread, here the UI thread from onClick.
	    save.commit(); 
	}
	
	private void saveDelayEnabled(boolean enabled)
	{
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putBoolean("delayActivo", enabled);
	    save.commit(); 
	}
	
	private void saveFlangerEnabled(boolean enabled)
	{
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putBoolean("flangerActivo", enabled);
	    save.commit(); 
	}
	
	private void saveOverdriveEnabled(boolean enabled)
	{
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putBoolean("overdriveActivo", enabled);
	    save.commit(); 
	}
	
	private void saveReverbEnabled(boolean enabled)
	{
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putBoolean("reverbActivo", enabled);
	    save.commit(); 
	}
	
	// Mix, speed, depth, feedback
	private void saveChorusParams(float mix, float speed, float depth, float feedback)
	{
		// Stores the 0..1 knob positions under the keys that loadPreferences reads back with its
		// own defaults.
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putFloat("valorMixChorus", mix);
	    save.putFloat("valorSpeedChorus", speed);
	    save.putFloat("valorDepthChorus", depth);
	    save.putFloat("valorFbackChorus", feedback);
	    save.commit(); 
	}
	
	// Mix, Time, Feedback
	private void saveDelayParams(float mix, float time, float feedback)
	{
		// Delay values: mix, time and feedback.
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putFloat("valorMixDelay", mix);
	    save.putFloat("valorTimeDelay", time);
	    save.putFloat("valorFbackDelay", feedback);
	    save.commit(); 
	}
	

	// Mix, Speed, Depth, Feedback
	private void saveFlangerParams(float mix, float speed, float depth, float feedback)
	{
		// Flanger values, saved in the same order that ponFlanger takes them.
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putFloat("valorMixFlanger", mix);
	    save.putFloat("valorSpeedFlanger", speed);
	    save.putFloat("valorDepthFlanger", depth);
	    save.putFloat("valorFbackFlanger", feedback);
	    save.commit(); 
	}
	
//	Gain,Edge,Center,Bandwidth,cutoff
	private void saveOverdriveParams(float gain, float edge, float center, float bandwidth, float cutoff)
	{
		// Five overdrive values; the key names must match the reads in loadPreferences.
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putFloat("valorGainOverdrive", gain);
	    save.putFloat("valorEdgeOverdrive", edge);
	    save.putFloat("valorCenterOverdrive", center);
	    save.putFloat("valorBWOverdrive", bandwidth);
	    save.putFloat("valorCutOffOverdrive", cutoff);
	    save.commit(); 
	}
	
//	Gain,Mix,Time,HFRatio
	private void saveReverbParams(float gain, float mix, float time, float hfRatio)
	{
		// Reverb values: gain, mix, time and the high-frequency ratio.
		Editor save = getSharedPreferences("Preferencias", this.MODE_PRIVATE).edit();   
	    save.putFloat("valorGainReverb", gain);
	    save.putFloat("valorMixReverb", mix);
	    save.putFloat("valorTimeReverb", time);
	    save.putFloat("valorHFRatioReverb", hfRatio);
	    save.commit(); 
	}
	
	// Pasa el evento a la vista y después al detector de gestos
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The activity's views, including knobs and toggles, get the event first.
		super.dispatchTouchEvent(ev);
		// The gesture detector then sees every event, and its answer becomes the return value, so
		// the result from super is not passed on.
		return gestureDetector.onTouchEvent(ev);
	}
	
	/**
	 * Lets the collaborators that have this activity as host use the same readiness gate as the
	 * classic pedals.
	 */
	@Override
	public boolean listoParaTocar()
	{
		return this.readyToPlay;
	}
	
	/**
	 * Routes their audio work to the same ejecutaTask runner that this activity uses for its BASS
	 * calls.
	 */
	@Override
	public void ejecutaEnAudio(Runnable runnable)
	{
		this.application.ejecutaTask(runnable);
	}

	/**
	 * Every "Preferencias" lookup here goes through this override, including the stores handed to
	 * PedaleraExtra, CabezalAmpli, SelectorPedales and PresetsEfectos; any other name uses the
	 * normal per-name file.
	 */
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode)
	{
		// Las preferencias con este nombre se redirigen al proveedor único.
		if ("Preferencias".equals(name))
		{
			return PreferencesProvider.getInstance(this);
		}
		return super.getSharedPreferences(name, mode);
	}

	/**
	 * Host callback for an effect change. The label is refreshed every time, and the one-time flag
	 * is written with apply, asynchronously, unlike the commit calls used for effect values.
	 */
	@Override
	public void tocoEfectos()
	{
		// Actualiza el nombre del preset mostrado y, la primera vez, precarga el intersticial.
		updatePresetLabel();
		// The interstitial preload and the flag write happen only on the first call in this
		// activity instance.
		if (!adShown)
		{
			adShown = true;
			GestorAnuncios.get().intersticial().precargaSiNecesario();
			getSharedPreferences("Preferencias", MODE_PRIVATE).edit().putBoolean(CLAVE_EFECTOS_TOCADOS, true).apply();
		}
	}
	
	// Ángulo en grados del punto respecto al centro del knob
	private float angleOf(float x, float y)
    {
        // Angle of the point around the knob centre at 0.5,0.5. atan2 takes x first, so 0 is the
        // top of the knob, and the sign is flipped. Examples: (0.5, 1) gives 0, (1, 0.5) gives -90
        // and (0, 0.5) gives 90.
        return -(float) Math.toDegrees(Math.atan2(x-0.5f, y-0.5f));
    }

	/**
	 * Runs on the audio task. It attaches the chorus to playHandle as it stands when the task runs
	 * and keeps the returned id for later updates and removal.
	 */
	public void iniciaStreamChorus()
	{
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Engancha el chorus al stream de reproducción
				EfectosTiempoReal.this.chorusId = PedalesClasicos.enganchaChorus(EfectosTiempoReal.this.playHandle);
				
				// Pushes the current field values at once, so the newly attached effect starts
				// from the knob positions.
				EfectosTiempoReal.this.ponChorus(chorusMix, chorusSpeed, chorusDepth, chorusFeedback);
			}
		});
	}
	
	/**
	 * Same attach-then-seed sequence, for the delay, whose id lands in delayId.
	 */
	public void iniciaStreamDelay()
	{
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Engancha el delay al stream de reproducción
				EfectosTiempoReal.this.delayId = PedalesClasicos.enganchaDelay(EfectosTiempoReal.this.playHandle);
				
				EfectosTiempoReal.this.ponDelay(delayMix, delayTime, delayFeedback);
			}
		});
	}
	
	/**
	 * Same sequence, for the flanger.
	 */
	public void iniciaStreamFlanger()
	{
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Engancha el flanger al stream de reproducción
				EfectosTiempoReal.this.flangerId = PedalesClasicos.enganchaFlanger(EfectosTiempoReal.this.playHandle);
				
				EfectosTiempoReal.this.ponFlanger(flangerMix, flangerSpeed, flangerDepth, flangerFeedback);
			}
		});
	}
	
	/**
	 * The overdrive is a PedalOverdrive that keeps its own attachment, so no id is stored here.
	 */
	public void iniciaStreamOverdrive()
	{
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Engancha el overdrive al stream de reproducción
				EfectosTiempoReal.this.overdrive.engancha(EfectosTiempoReal.this.playHandle);
				
				EfectosTiempoReal.this.ponOverdrive(overdriveGain, overdriveEdge, overdriveCenter, overdriveBandwidth, overdriveCutoff);
			}
		});
	}
	
	/**
	 * Same sequence, for the reverb.
	 */
	public void iniciaStreamReverb()
	{
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Engancha la reverb al stream de reproducción
				EfectosTiempoReal.this.reverbId = PedalesClasicos.enganchaReverb(EfectosTiempoReal.this.playHandle);
				
				EfectosTiempoReal.this.ponReverb(reverbGain, reverbMix, reverbTime, reverbHfRatio);
			}
		});
	}
	
	// Muestra qué pedales aparecen según las preferencias
	private void applyPedalVisibility()
	{
		// One flag per slot, in the same order as pedalViews.
		boolean[] on = SelectorPedales.visibles(getSharedPreferences("Preferencias", MODE_PRIVATE));
		for (int i = 0; i < this.pedalViews.length; i++)
		{
			// Slots that inicializaGraficos never filled stay null and are skipped.
			if (this.pedalViews[i] != null)
			{
				// GONE rather than INVISIBLE, so a hidden pedal takes no space in the row.
				this.pedalViews[i].setVisibility(on[i] ? View.VISIBLE : View.GONE);
			}
		}
	}

	// Carga el estado y los valores de los efectos y los refleja en los knobs
	private void loadPreferences()
	{
		// Runs on the audio task from onResume and refreshPedalboard, and on the UI thread after a
		// permission grant, so every view change below is wrapped in runOnUiThread.
		SharedPreferences settings = getSharedPreferences("Preferencias", this.MODE_PRIVATE);
		// Leemos si cada efecto está activado
		delayOn = settings.getBoolean("delayActivo", true);
		chorusOn = settings.getBoolean("chorusActivo", false);
		flangerOn = settings.getBoolean("flangerActivo", false);
		reverbOn = settings.getBoolean("reverbActivo", true);
		overdriveOn = settings.getBoolean("overdriveActivo", false);
		
		// Default knob positions on the 0..1 scale, used until the user or a preset stores
		// something.
		delayMix = settings.getFloat("valorMixDelay", 0.35f);
		delayTime = settings.getFloat("valorTimeDelay", 0.6993f);
		delayFeedback = settings.getFloat("valorFbackDelay", 0.35f);

		flangerMix = settings.getFloat("valorMixFlanger", 0.5f);
		flangerSpeed = settings.getFloat("valorSpeedFlanger", 0.3038f);
		flangerDepth = settings.getFloat("valorDepthFlanger", 0.99f);
		flangerFeedback = settings.getFloat("valorFbackFlanger", 0.25f);

		chorusMix = settings.getFloat("valorMixChorus", 0.5f);
		chorusSpeed = settings.getFloat("valorSpeedChorus", 0.5834f);
		chorusDepth = settings.getFloat("valorDepthChorus", 0.1f);
		chorusFeedback = settings.getFloat("valorFbackChorus", 0.6f);
		
		reverbGain = settings.getFloat("valorGainReverb", 1.0f);
		reverbMix = settings.getFloat("valorMixReverb", 0.7f);
		reverbTime = settings.getFloat("valorTimeReverb", 0.6740f);
		reverbHfRatio = settings.getFloat("valorHFRatioReverb", 0.0200f);

		overdriveGain = settings.getFloat("valorGainOverdrive", 0.8f);
		overdriveEdge = settings.getFloat("valorEdgeOverdrive", 0.15f);
		overdriveCenter = settings.getFloat("valorCenterOverdrive", 0.739f);
		overdriveBandwidth = settings.getFloat("valorBWOverdrive", 0.739f);
		overdriveCutoff = settings.getFloat("valorCutOffOverdrive", 1.0f);

		// The attach is queued on the audio task after all the values above are in the fields, so
		// the seeding call reads the loaded values.
		if (delayOn)
		{
			this.iniciaStreamDelay();
            // Set on the UI thread because this method may be running on the audio task.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    delayToggle.setChecked(true);
                }
            });

		}
		
		// Same handling for each enabled pedal in turn.
		if (flangerOn)
		{
			this.iniciaStreamFlanger();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    flangerToggle.setChecked(true);
                }
            });

		}
		
		if (chorusOn)
		{
			this.iniciaStreamChorus();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    chorusToggle.setChecked(true);
                }
            });

		}
		
		if (reverbOn)
		{
			this.iniciaStreamReverb();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    reverbToggle.setChecked(true);
                }
            });

		}
		
		if (overdriveOn)
		{
			this.iniciaStreamOverdrive();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    overdriveToggle.setChecked(true);
                }
            });
		}
		
		
        // Extra pedals and amp head: their settings are loaded from the same store, they are given
        // the playHandle made by the latest inicializaBass, and then the active ones are applied.
        bassEffects.carga(settings);
		bassEffects.ponCanal(playHandle);
		bassEffects.aplicaActivos();

		// One UI pass syncs every switch, LED and knob with the values just read.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Sincroniza el estado visual de la pedalera extra y el cabezal
				pedalboard.sincronizaInterruptores();
				// The extra pedalboard and the amp head redraw their own controls from the state
				// that bassEffects has just loaded.
				ampHead.sincroniza();
				
				// Each toggle is set for both states, so a preset that turns a pedal off unchecks
				// it here.
				delayToggle.setChecked(delayOn);
				overdriveToggle.setChecked(overdriveOn);
				flangerToggle.setChecked(flangerOn);
				chorusToggle.setChecked(chorusOn);
				reverbToggle.setChecked(reverbOn);
                // LEDs follow the same flags as the toggles.
                PedaleraExtra.enciendeLed(delayLed, delayOn);
                PedaleraExtra.enciendeLed(overdriveLed, overdriveOn);
                PedaleraExtra.enciendeLed(flangerLed, flangerOn);
                PedaleraExtra.enciendeLed(chorusLed, chorusOn);
                PedaleraExtra.enciendeLed(reverbLed, reverbOn);
				// The rotate* helpers turn each 0..1 value back into an angle, the inverse of the
				// mapping in onTouch.
				rotateDelayKnobs(delayMix,delayTime,delayFeedback);
				rotateFlangerKnobs(flangerMix, flangerSpeed, flangerDepth, flangerFeedback);
				rotateChorusKnobs(chorusMix, chorusSpeed, chorusDepth, chorusFeedback);
				rotateReverbKnobs(reverbGain, reverbMix, reverbTime, reverbHfRatio);
				rotateOverdriveKnobs(overdriveGain, overdriveEdge, overdriveCenter, overdriveBandwidth, overdriveCutoff);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void scrollPedalRow(boolean forward)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The step is 1.1 scaled pedal widths. Example: scaledWidth 300 gives a step of 330, so
		// from scrollX 500 a forward move targets 830 and a backward one 170.
		float step = scaledWidth * 1.1f;
		int target = forward ? (int) (this.pedalScroller.getScrollX() + step) : (int) (this.pedalScroller.getScrollX() - step);
		this.pedalScroller.smoothScrollTo(target, 0);
	}

	/**
	 * dispatchTouchEvent feeds the detector every event, so flings are still detected even though
	 * onDown returns false.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float arg2, float arg3)
	{
		// Before layout completes, flings are consumed without scrolling.
		if (!this.readyToPlay)
		{
			return true;
		}

		// GestureDetector can report a fling without its start event, and with either end missing
		// no direction can be measured.
		if (e1 == null || e2 == null)
		{
			return false;
		}

		// Flings that start above touchTopLimit are consumed without scrolling.
		if (e1.getY() < this.touchTopLimit)
		{
			return true;
		}

		// A horizontal travel over 100 px picks the direction, and a finger moving left scrolls
		// forward. Example: start x 600 and end x 450 give 150, so scrollPedalRow(true); a travel
		// of 100 or less either way does nothing.
		if (e1.getX() - e2.getX() > 100)
		{
			this.scrollPedalRow(true);
		}
		else if (e2.getX() - e1.getX() > 100)
		{
			this.scrollPedalRow(false);
		}

		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	//********************    METODOS BASS NATIVO *****************		
	// Inicia BASS, la grabación y el stream de reproducción
	public void inicializaBass(){
		// Any earlier BASS instance is stopped and freed first, so this can run again on each
		// resume or after the permission grant.
		BASS.BASS_Stop();
		BASS.BASS_Free();
		// The device buffer setting is applied before BASS_Init so the new instance starts with
		// it.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER, 4);
		BASS.BASS_SetConfig(53, 4);
		// -1 asks for the default output device at 44100 Hz. If the init fails, no recording or
		// stream is created and the handles keep their previous values.
		if (!BASS.BASS_Init(-1, 44100, 0))
		{
			return;
		}
		ClaseUtilidad.Logg("se incia bass es "+BASS.BASS_Start());
		BASS.BASS_RecordInit(0);
		BASS.BASS_INFO info = new BASS.BASS_INFO();
		// Reads the output device info so its frequency can be reused for both recording and
		// playback.
		BASS.BASS_GetInfo(info);
		// Stereo recording at the output frequency with no callback, so captured audio stays
		// buffered in BASS until streamProc pulls it with BASS_ChannelGetData.
		this.recordHandle = BASS.BASS_RecordStart(info.freq, 2, 0, null, null);
		// Playback stream with the same frequency and channel count, fed by streamProc. The
		// classic effects and bassEffects attach to this handle.
		this.playHandle = BASS.BASS_StreamCreate(info.freq, 2, 0, streamProc, null);
		BASS.BASS_ChannelSetAttribute(this.playHandle, 5, 1f);
		// Each new handle goes to the session manager, since the previous stream is freed in
		// onPause.
		this.audioSession.attach(playHandle);
		// Starts playback of the pull stream, which is when BASS begins calling streamProc.
		BASS.BASS_ChannelPlay(this.playHandle, false);
	}

	// Reinicia BASS y recarga los efectos guardados
	@Override
	public void onResume()
	{
		// Listening starts on the UI thread. BASS setup and then the preference reload run in one
		// audio task, in that order, so loadPreferences attaches effects to the new playHandle.
		super.onResume();
		audioSession.startListening();
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				EfectosTiempoReal.this.inicializaBass();
				loadPreferences();
			}
		});
	}
	
	/* Libera la grabación, el stream y BASS */
	@Override
	protected void onPause()
	{
		// The audio session is released on the UI thread, then the BASS teardown runs on the audio
		// task.
		super.onPause();
		audioSession.release();
		application.ejecutaTask(new Runnable()
		{			
			@Override
			public void run()
			{
				// Both channels are stopped before the recording device and the streams are freed,
				// and BASS itself is shut down last.
				BASS.BASS_ChannelStop(recordHandle);
				BASS.BASS_ChannelStop(playHandle);
				BASS.BASS_RecordFree();
				BASS.BASS_StreamFree(recordHandle);
				BASS.BASS_StreamFree(playHandle);
				BASS.BASS_Stop();
				BASS.BASS_Free();
				ClaseUtilidad.Logg("SE ACaba de pausar bass");
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			// Only the recording permission request is handled; other codes leave the switch with
			// nothing done.
			case recordPermissionCode:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    // In this path BASS is initialised on the thread delivering the result, not
                    // through ejecutaTask. loadPreferences is then posted to the UI thread, and it
                    // queues the effect attachments.
                    inicializaBass();

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							loadPreferences();
						}
					});
                    // Returning here keeps the toast below for the denial path only.
                    return;

				}
				else{
					// Denied: the activity closes with RESULT_CANCELED and no transition
					// animation, and the toast then says the permission is needed.
					setResult(RESULT_CANCELED, new Intent());
					finish();
					overridePendingTransition(0,0);
				}

				Toast.makeText(getApplicationContext(), R.string.debes_dar_permiso, Toast.LENGTH_LONG).show();

			}

		}
	}
	
	@Override  
	public void onCreate(Bundle savedInstanceState)
	{ 
        // application and audioSession are set before super.onCreate, ahead of any lifecycle
        // callback that uses them.
        application = (MyApplication)this.getApplicationContext();
        audioSession = new AudioSessionManager(this);
		// The bars are hidden before super.onCreate and again half a second after the content view
		// is set, through scheduleHideBars.
		hideSystemBars();
		super.onCreate(savedInstanceState);
		// The layout supplies the container, head band, presets label, scroller, buttons and
		// splash that are looked up below.
		setContentView(R.layout.selector_efectos);

		scheduleHideBars();

		this.pedalContainer = (LinearLayout) findViewById(R.id.contenedorPedales);

		// Pedalera extra y cabezal de amplificador
		this.pedalboard = new PedaleraExtra(this, this, bassEffects, getSharedPreferences("Preferencias", MODE_PRIVATE));
		// pedalboard and ampHead must exist before inicializaGraficos, which asks pedalboard to
		// build its pedals. Both receive the shared bassEffects and the redirected preference
		// store.
		this.ampHead = new CabezalAmpli(this, this, bassEffects, getSharedPreferences("Preferencias", MODE_PRIVATE));
		this.ampHead.construye((FrameLayout) findViewById(R.id.bandaCabezal));

		this.presetsLabel = (TextView) findViewById(R.id.botonPresets);
		this.presetsLabel.setOnClickListener(this);
		// presetsLabel must be assigned before this call, which writes its text.
		updatePresetLabel();

		// dispatchTouchEvent uses the detector on every touch, so it is created before any touch
		// can arrive.
		this.gestureDetector = new GestureDetectorCompat(this,this);

		// Precarga el selector de pedales
		SelectorPedales.precarga();

        //******** Se configura el hsv horizontal ****
        this.pedalScroller = (HorizontalScrollView) findViewById(R.id.scroller);
        
        this.pedalScroller.fullScroll(View.FOCUS_RIGHT);
        // With the scroller's own touches consumed, flings seen through dispatchTouchEvent are the
        // only way to move the row.
        this.pedalScroller.setOnTouchListener(new ConsumeTouchListener());
        
        // Builds the pedal views and schedules layoutPedals for after the first layout.
        inicializaGraficos();
		
        this.backButton = (Button) findViewById(brirora.lib.social.R.id.backButton);
        this.backButton.setOnClickListener(this);

        this.helpButton = (Button) findViewById(R.id.help);
        this.helpButton.setOnClickListener(this);
                
        this.testToggle = (ToggleButton) findViewById(R.id.testButton);
        this.testToggle.setOnClickListener(this);

		// Loading screen and its fade animation, used by the post-layout listener in layoutPedals.
		this.splashLayout = (LinearLayout) findViewById(R.id.splash_en_main);
		this.disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);

        testToggle.setVisibility(View.GONE);
        findViewById(R.id.help).setVisibility(View.GONE);

        ((TextView) findViewById(brirora.lib.social.R.id.titleListado)).setText(this.getResources().getString(R.string.connect_guitar));

		// If recording is already granted, nothing is requested and onResume starts BASS.
		// Otherwise a rationale dialog or a direct request is shown, and
		// onRequestPermissionsResult continues from there.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.RECORD_AUDIO)) {

				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setMessage(this.getResources().getString(R.string.permiso_grabacion));

				alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Uses the same request code as the direct path, so both end in
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(EfectosTiempoReal.this,
								new String[]{Manifest.permission.RECORD_AUDIO},
								recordPermissionCode);
					}
				});

				alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Declining the rationale closes the screen the same way a denied
						// permission does.
						dialog.cancel();
						Intent intent = new Intent();

						setResult(RESULT_CANCELED, intent);
						finish();
						overridePendingTransition(0,0);
					}
				});

				// The dialog is shown through DialogoGlass rather than with alert.show().
				DialogoGlass.muestraDialogoGlass(alert);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO},
						recordPermissionCode);

			}
		}
    } 

	/** Mantiene ocultos los botones de navegación y la barra de estado */
	void hideSystemBars()
	{
		// Lets the content draw under the system bars. The bars are then hidden and return only
		// briefly after a swipe.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat controller =
				new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		controller.hide(WindowInsetsCompat.Type.systemBars());
		controller.setSystemBarsBehavior(
				WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Each time the window regains focus, another hide is scheduled.
		if (hasFocus) scheduleHideBars();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Tras las teclas de volumen se vuelven a ocultar las barras
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// A volume key press schedules another hide; returning the result from super keeps the
			// normal volume handling.
			scheduleHideBars();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Vuelve a ocultar las barras tras una pequeña demora. */
	void scheduleHideBars()
	{
		// Each call posts its own delayed hide; repeated calls are not merged.
		handler.postDelayed(this::hideSystemBars, 500);
	}

	/**
	 * Builds the five classic pedals in code, merges them with the extra pedals in slot order and
	 * fills pedalContainer. Sizes and margins are left to layoutPedals, which needs measured
	 * views.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void inicializaGraficos()
	{
        // Parámetros del hueco final
        this.addPedalLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Huecos al principio y al final de la fila
        this.startPlaceholder = new ImageView(this);
        this.endPlaceholder = new ImageView(this);

        // Row order: startPlaceholder, the pedals in pedalViews order, the add-pedal button, then
        // endPlaceholder.
        this.pedalContainer.addView(this.startPlaceholder);

        // Paneles de cada pedal
		this.delayPanel = new RelativeLayout(this);
		this.flangerPanel = new RelativeLayout(this);
		this.chorusPanel = new RelativeLayout(this);
		this.reverbPanel = new RelativeLayout(this);
		this.overdrivePanel = new RelativeLayout(this);
        
		// EFECTO DE DELAY !!!
		LinearLayout.LayoutParams v0lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
		// Each classic pedal is a vertical column: a zero-height FrameLayout on top and, below it,
		// a weight-9 row holding the pedal's RelativeLayout panel.
		LinearLayout v0 = new LinearLayout(this);
		v0.setOrientation(LinearLayout.VERTICAL);
		v0.setLayoutParams(v0lp);
		
		// Only the delay column's frame is kept in a field; layoutPedals reads its measured size
		// to size the extra pedalboard cells.
		this.pedalFrame = new FrameLayout(this);
		LinearLayout.LayoutParams delayFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f);
		this.pedalFrame.setLayoutParams(delayFrameParams);
		
		FrameLayout.LayoutParams toggleDelayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		this.delayToggle = new ToggleButton(this);
		this.delayToggle.setOnClickListener(this);
		// Empty texts leave only the selector drawable showing, in both states.
		this.delayToggle.setTextOff("");
		this.delayToggle.setTextOn("");
		this.delayToggle.setText("");
		this.delayToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_activar_efectos));
		this.delayToggle.setLayoutParams(toggleDelayParams);
		
		LinearLayout.LayoutParams h0lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9.0f);
		LinearLayout h0 = new LinearLayout(this);
		h0.setLayoutParams(h0lp);

		// Carga el pedal delay
		this.delayPedalImage = new ImageView(this);
		this.delayPedalImage.setImageResource(R.drawable.pedal_delay_v2);
		// The image is added first and the toggle and knobs after it, so RelativeLayout draws them
		// over the pedal art.
		this.delayPanel.addView(this.delayPedalImage);

		this.delayPanel.addView(this.delayToggle);
		
		this.delayMixKnob = new ImageView(this);
		this.delayMixKnob.setImageResource(R.drawable.knob);
		this.delayPanel.addView(this.delayMixKnob);
		// Every knob shares this activity's onTouch, which tells them apart by reference.
		this.delayMixKnob.setOnTouchListener(this);
		
		this.delayTimeKnob = new ImageView(this);
		this.delayTimeKnob.setImageResource(R.drawable.knob);
		this.delayPanel.addView(this.delayTimeKnob);
		this.delayTimeKnob.setOnTouchListener(this);

		this.delayFeedbackKnob = new ImageView(this);
		this.delayFeedbackKnob.setImageResource(R.drawable.knob);
		this.delayPanel.addView(this.delayFeedbackKnob);
		this.delayFeedbackKnob.setOnTouchListener(this);
		
		h0.addView(this.delayPanel);
		
		v0.addView(this.pedalFrame);
		v0.addView(h0);
		
		// EFECTO DE OVERDRIVE !!!
		LinearLayout.LayoutParams v1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT); 
		LinearLayout v1 = new LinearLayout(this);
		v1.setOrientation(LinearLayout.VERTICAL);
		v1.setLayoutParams(v1Params);
		
		// Same column structure for the overdrive, which has five knobs.
		FrameLayout overdriveFrame = new FrameLayout(this);
		LinearLayout.LayoutParams overdriveFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f);
		overdriveFrame.setLayoutParams(overdriveFrameParams);
		
		FrameLayout.LayoutParams toggleOverdriveParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		this.overdriveToggle = new ToggleButton(this);
		this.overdriveToggle.setOnClickListener(this);
		overdriveToggle.setTextOff("");
		overdriveToggle.setTextOn("");
		overdriveToggle.setText("");
		this.overdriveToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_activar_efectos));
		this.overdriveToggle.setLayoutParams(toggleOverdriveParams);
		
		LinearLayout.LayoutParams overdriveRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9.0f);
		LinearLayout overdriveRow = new LinearLayout(this);
		overdriveRow.setLayoutParams(overdriveRowParams);
		
		// Carga el pedal overdrive
		this.overdrivePedalImage = new ImageView(this);
		this.overdrivePedalImage.setImageResource(R.drawable.pedal_overdrive_v2);
		this.overdrivePanel.addView(this.overdrivePedalImage);

		this.overdrivePanel.addView(this.overdriveToggle);
		
		// Overdrive knobs use knob_overdrive and are placed from the overdriveKnob* arrays.
		this.overdriveGainKnob = new ImageView(this);
		this.overdriveGainKnob.setImageResource(R.drawable.knob_overdrive);
		this.overdrivePanel.addView(this.overdriveGainKnob);
		this.overdriveGainKnob.setOnTouchListener(this);
		
		this.overdriveEdgeKnob = new ImageView(this);
		this.overdriveEdgeKnob.setImageResource(R.drawable.knob_overdrive);
		this.overdrivePanel.addView(this.overdriveEdgeKnob);
		this.overdriveEdgeKnob.setOnTouchListener(this);

		this.overdriveCenterKnob = new ImageView(this);
		this.overdriveCenterKnob.setImageResource(R.drawable.knob_overdrive);
		this.overdrivePanel.addView(this.overdriveCenterKnob);
		this.overdriveCenterKnob.setOnTouchListener(this);
		
		this.overdriveBandwidthKnob = new ImageView(this);
		this.overdriveBandwidthKnob.setImageResource(R.drawable.knob_overdrive);
		this.overdrivePanel.addView(this.overdriveBandwidthKnob);
		this.overdriveBandwidthKnob.setOnTouchListener(this);
		
		this.overdriveCutoffKnob = new ImageView(this);
		this.overdriveCutoffKnob.setImageResource(R.drawable.knob_overdrive);
		this.overdrivePanel.addView(this.overdriveCutoffKnob);
		this.overdriveCutoffKnob.setOnTouchListener(this);
		
		overdriveRow.addView(this.overdrivePanel);
		
		v1.addView(overdriveFrame);
		v1.addView(overdriveRow);
		
		// EFECTO DE FLANGER !!!
		LinearLayout.LayoutParams v2lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
		LinearLayout v2 = new LinearLayout(this);
		v2.setOrientation(LinearLayout.VERTICAL);
		v2.setLayoutParams(v2lp);
		
		// Same structure for the flanger, with four knobs.
		FrameLayout flangerFrame = new FrameLayout(this);
		LinearLayout.LayoutParams flangerFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f);
		flangerFrame.setLayoutParams(flangerFrameParams);
		
		FrameLayout.LayoutParams toggleFlangerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		this.flangerToggle = new ToggleButton(this);
		this.flangerToggle.setOnClickListener(this);
		flangerToggle.setTextOff("");
		flangerToggle.setTextOn("");
		flangerToggle.setText("");
		this.flangerToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_activar_efectos));
		this.flangerToggle.setLayoutParams(toggleFlangerParams);
		
		LinearLayout.LayoutParams h1lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9.0f);
		LinearLayout h1 = new LinearLayout(this);
		h1.setLayoutParams(h1lp);
		
		// Carga el pedal flanger
		this.flangerPedalImage = new ImageView(this);
		this.flangerPedalImage.setImageResource(R.drawable.pedal_flanger_v2);
		this.flangerPanel.addView(this.flangerPedalImage);
		
		this.flangerPanel.addView(this.flangerToggle);
		
		this.flangerMixKnob = new ImageView(this);
		this.flangerMixKnob.setImageResource(R.drawable.knob_flanger);
		this.flangerPanel.addView(this.flangerMixKnob);
		this.flangerMixKnob.setOnTouchListener(this);
		
		this.flangerSpeedKnob = new ImageView(this);
		this.flangerSpeedKnob.setImageResource(R.drawable.knob_flanger);
		this.flangerPanel.addView(this.flangerSpeedKnob);
		this.flangerSpeedKnob.setOnTouchListener(this);

		this.flangerDepthKnob = new ImageView(this);
		this.flangerDepthKnob.setImageResource(R.drawable.knob_flanger);
		this.flangerPanel.addView(this.flangerDepthKnob);
		this.flangerDepthKnob.setOnTouchListener(this);
		
		this.flangerFeedbackKnob = new ImageView(this);
		this.flangerFeedbackKnob.setImageResource(R.drawable.knob_flanger);
		this.flangerPanel.addView(this.flangerFeedbackKnob);
		this.flangerFeedbackKnob.setOnTouchListener(this);
		
		h1.addView(this.flangerPanel);
		
		v2.addView(flangerFrame);
		v2.addView(h1);
		
		// EFECTO DE CHORUS !!!
		LinearLayout.LayoutParams v3lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
		LinearLayout v3 = new LinearLayout(this);
		v3.setOrientation(LinearLayout.VERTICAL);
		v3.setLayoutParams(v3lp);
		
		// Same structure for the chorus.
		FrameLayout chorusFrame = new FrameLayout(this);
		LinearLayout.LayoutParams chorusFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f);
		chorusFrame.setLayoutParams(chorusFrameParams);
		
		FrameLayout.LayoutParams toggleChorusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		this.chorusToggle = new ToggleButton(this);
		this.chorusToggle.setOnClickListener(this);
		chorusToggle.setTextOff("");
		chorusToggle.setTextOn("");
		chorusToggle.setText("");
		this.chorusToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_activar_efectos));
		this.chorusToggle.setLayoutParams(toggleChorusParams);
		
		LinearLayout.LayoutParams h2lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9.0f);
		LinearLayout h2 = new LinearLayout(this);
		h2.setLayoutParams(h2lp);
		
		// Carga el pedal chorus
		this.chorusPedalImage = new ImageView(this);
		this.chorusPedalImage.setImageResource(R.drawable.pedal_chorus_v2);
		this.chorusPanel.addView(this.chorusPedalImage);
		
		this.chorusPanel.addView(this.chorusToggle);
		
		this.chorusMixKnob = new ImageView(this);
		this.chorusMixKnob.setImageResource(R.drawable.knob_chorus);
		this.chorusPanel.addView(this.chorusMixKnob);
		this.chorusMixKnob.setOnTouchListener(this);
		
		this.chorusSpeedKnob = new ImageView(this);
		this.chorusSpeedKnob.setImageResource(R.drawable.knob_chorus);
		this.chorusPanel.addView(this.chorusSpeedKnob);
		this.chorusSpeedKnob.setOnTouchListener(this);

		this.chorusDepthKnob = new ImageView(this);
		this.chorusDepthKnob.setImageResource(R.drawable.knob_chorus);
		this.chorusPanel.addView(this.chorusDepthKnob);
		this.chorusDepthKnob.setOnTouchListener(this);
		
		this.chorusFeedbackKnob = new ImageView(this);
		this.chorusFeedbackKnob.setImageResource(R.drawable.knob_chorus);
		this.chorusPanel.addView(this.chorusFeedbackKnob);
		this.chorusFeedbackKnob.setOnTouchListener(this);		
		
		h2.addView(this.chorusPanel);
		
		v3.addView(chorusFrame);
		v3.addView(h2);
		
		// EFECTO DE Reverb !!!
		LinearLayout.LayoutParams v4lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
		LinearLayout v4 = new LinearLayout(this);
		v4.setOrientation(LinearLayout.VERTICAL);
		v4.setLayoutParams(v4lp);
		
		// Same structure for the reverb. Its last knob also carries the one-shot layout listeners.
		FrameLayout reverbFrame = new FrameLayout(this);
		LinearLayout.LayoutParams reverbFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f);
		reverbFrame.setLayoutParams(reverbFrameParams);
		
		FrameLayout.LayoutParams toggleReverbParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		this.reverbToggle = new ToggleButton(this);
		this.reverbToggle.setOnClickListener(this);
		reverbToggle.setTextOff("");
		reverbToggle.setTextOn("");
		reverbToggle.setText("");
		this.reverbToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_activar_efectos));
		this.reverbToggle.setLayoutParams(toggleReverbParams);
		
		LinearLayout.LayoutParams h3lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9.0f);
		LinearLayout h3 = new LinearLayout(this);
		h3.setLayoutParams(h3lp);
        
		// Carga el pedal reverb
		this.reverbPedalImage = new ImageView(this);
		this.reverbPedalImage.setImageResource(R.drawable.pedal_reverb_v2);
		this.reverbPanel.addView(this.reverbPedalImage);
		
		this.reverbPanel.addView(this.reverbToggle);
		
		this.reverbGainKnob = new ImageView(this);
		this.reverbGainKnob.setImageResource(R.drawable.knob_reverb);
		this.reverbPanel.addView(this.reverbGainKnob);
		this.reverbGainKnob.setOnTouchListener(this);

		this.reverbMixKnob = new ImageView(this);
		this.reverbMixKnob.setImageResource(R.drawable.knob_reverb);
		this.reverbPanel.addView(this.reverbMixKnob);
		this.reverbMixKnob.setOnTouchListener(this);
		
		this.reverbTimeKnob = new ImageView(this);
		this.reverbTimeKnob.setImageResource(R.drawable.knob_reverb);
		this.reverbPanel.addView(this.reverbTimeKnob);
		this.reverbTimeKnob.setOnTouchListener(this);

		this.reverbHfRatioKnob = new ImageView(this);
		this.reverbHfRatioKnob.setImageResource(R.drawable.knob_reverb);
		this.reverbPanel.addView(this.reverbHfRatioKnob);
		this.reverbHfRatioKnob.setOnTouchListener(this);

		h3.addView(this.reverbPanel);
		
		v4.addView(reverbFrame);
		v4.addView(h3);

		// Luces que se encienden en el chasis de cada pedal cuando está activo
		this.delayLed = PedaleraExtra.creaLed(this, this.delayPanel);
		// Each LED is bound to its panel here; situaLed places it later from the scaled pedal
		// size.
		this.overdriveLed = PedaleraExtra.creaLed(this, this.overdrivePanel);
		this.flangerLed = PedaleraExtra.creaLed(this, this.flangerPanel);
		this.chorusLed = PedaleraExtra.creaLed(this, this.chorusPanel);
		this.reverbLed = PedaleraExtra.creaLed(this, this.reverbPanel);

		// Pedales de la pedalera extra y clásicos, en el orden de la cadena
		this.pedalViews[0] = this.pedalboard.construye(EfectosBassFx.COMP);
		// applyPedalVisibility indexes its flags by these slots, so this order must match what
		// SelectorPedales.visibles returns.
		this.pedalViews[1] = this.pedalboard.construye(EfectosBassFx.WAH);
		this.pedalViews[2] = v1;
		this.pedalViews[3] = this.pedalboard.construye(EfectosBassFx.EQ);
		this.pedalViews[4] = this.pedalboard.construye(EfectosBassFx.PHASER);
		this.pedalViews[5] = v3;
		this.pedalViews[6] = v2;
		this.pedalViews[7] = v0;
		this.pedalViews[8] = v4;
        
        // Añade todos los pedales al contenedor
        for (View item : this.pedalViews)
        {
        	// Every slot is added, including pedals that applyPedalVisibility then hides.
        	this.pedalContainer.addView(item);
        }

        // Botón "añadir pedal"
        this.addPedalButton = new ImageView(this);
        this.addPedalButton.setImageResource(R.drawable.boton_anadir_pedal);
        this.addPedalButton.setOnClickListener(this);
        // The add-pedal button goes after the last slot, so it stays at the end of the row
        // whatever is visible.
        this.pedalContainer.addView(this.addPedalButton);

        applyPedalVisibility();

        this.endPlaceholder.setLayoutParams(this.addPedalLayoutParams);
        
        this.pedalContainer.addView(this.endPlaceholder);

		// Sizes are zero until the first layout, so layoutPedals waits for a one-shot listener
		// that removes itself before running.
		this.reverbHfRatioKnob.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				reverbHfRatioKnob.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				layoutPedals();
			}
		});
	}

	private void updatePresetLabel()
	{
		SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		// An empty current preset name shows the generic label; otherwise PresetsEfectos supplies
		// the text.
		if (PresetsEfectos.nombreActual(prefs).isEmpty())
		{
			this.presetsLabel.setText(getString(R.string.presets));
		}
		else
		{
			this.presetsLabel.setText(PresetsEfectos.rotuloActual(this, prefs));
		}
	}

	/** Vuelca en pantalla el estado de los efectos recién cargado de las preferencias. */
	private void refreshPedalboard()
	{
		// The label and visibility change at once on the UI thread. The audio chain is rebuilt on
		// the audio task by detaching everything and reloading from the store.
		updatePresetLabel();
		applyPedalVisibility();
		this.application.ejecutaTask(new Runnable()
		{
			@Override
			public void run()
			{
				// Detaching first means loadPreferences attaches only the effects enabled in the
				// store, not on top of the ones already attached.
				paraEfectos();
				loadPreferences();
			}
		});
	}

	// Posición y tamaño del interruptor de los pedales clásicos
	int[] pedalBaseX = {316}; 
	/**
	 * Switch rectangle of the classic pedals in the 518 x 916 design space. There is one entry,
	 * shared by all five pedals.
	 */
	int[] pedalBaseY = {785};
	int[] pedalBaseWidth = {174};
	int[] pedalBaseHeight = {106};	
	
	/**
	 * Delay knob rectangles, with index 0 for mix, 1 for time and 2 for feedback. layoutPedals
	 * scales x and width by scaledWidth/designWidth and y and height by scaledHeight/designHeight.
	 */
	int[] delayKnobX = {20,145,270},
            delayKnobY = {70,420,70},
            delayKnobWidth = {228,228,228},
            delayKnobHeight = {228,228,228};

    /**
     * Shared by the flanger and the reverb, so both pedals place their four knobs at the same
     * spots.
     */
    int[] flangerReverbKnobX = {20,20,270,270},
            flangerReverbKnobY = {70,420,70,420},
            flangerReverbKnobWidth = {228,228,228,228},
            flangerReverbKnobHeight = {228,228,228,228};

	/**
	 * Chorus knob rectangles, indexed mix, speed, depth, feedback.
	 */
	int[] chorusKnobX = {20,20,270,270},
            chorusKnobY = {70,420,70,420},
            chorusKnobWidth = {228,228,228,228},
            chorusKnobHeight = {228,228,228,228};
   
    /**
     * Overdrive order is gain, edge, center, bandwidth, cutoff: two knobs at the top, one in the
     * middle and two at the bottom.
     */
    int[] overdriveKnobX = {30,288,159,30,288},
            overdriveKnobY = {14,14,258,502,502},
            overdriveKnobWidth = {200,200,200,200,200},
            overdriveKnobHeight = {200,200,200,200,200};
    
    /**
     * Reference proportion of an extra pedalboard cell, 144:88, about 1.64 units of width per unit
     * of height.
     */
    float panelRefWidth = 144;
    float panelRefHeight = 88;

    /**
     * Share of the available cell space that the extra pedals take in layoutPedals.
     */
    float layoutScale = 0.90f;
    
	/**
	 * designAspect is 916/518, about 1.768. Keeping scaledHeight/scaledWidth equal to it keeps the
	 * art and every knob undistorted.
	 */
	float designWidth = 518.0f, designHeight = 916.0f, designAspect = designHeight/designWidth;
	/**
	 * Pedal size chosen by layoutPedals. scrollPedalRow also bases its step on scaledWidth, which
	 * is 0 until the first layout.
	 */
	float scaledHeight = 0.0f, scaledWidth = 0.0f;
	/**
	 * Stops the scroller's layout-change listener from being registered again when layoutPedals
	 * reruns.
	 */
	private boolean layoutListenerAdded = false;
	/**
	 * Scroller height seen by the last layoutPedals run; -1 makes the first comparison differ.
	 */
	private int lastScrollHeight = -1;

	// Manejadores de los efectos enganchados al stream de reproducción
	int delayId = 0, flangerId = 0, chorusId = 0, reverbId = 0;

	/**
	 * The overdrive is an object with its own attach, update and removal, unlike the id-based
	 * pedals.
	 */
	final PedalOverdrive overdrive = new PedalOverdrive(false, 50);
	
	/**
	 * Rotation 0 means value 0, and a rotation of 280 degrees means value 1.
	 */
	float knobAngleOffset = -140, knobAngleRange = 280;

    /**
     * Se llama cuando todas las vistas se cargaron: calcula tamaños y posiciones de los pedales
     */
	private void layoutPedals()
	{
		// Measured size of the delay column's top frame, the basis for the extra pedal cell size.
		int width = this.pedalFrame.getWidth();
		int height = this.pedalFrame.getHeight();

		// Tamaño de celda de la pedalera extra, con la proporción de referencia
		float cabAspect = panelRefWidth / panelRefHeight;
		// A cell may take at most a quarter of that width. If that quarter is at least as wide as
		// the reference proportion needs, height sets the size; otherwise width does. Example:
		// width 1600 and height 400 give a cap of 400 and a ratio of 1.0, below 1.64, so
		// pedalWidth is 360 and pedalDepth about 220.
		float cabWidthCap = width / 4.0f;
		float pedalDepth;
		float pedalWidth;
		if (cabWidthCap / height >= cabAspect)
		{
			pedalDepth = height * layoutScale;
			pedalWidth = pedalDepth * cabAspect;
		}
		else
		{
			pedalWidth = cabWidthCap * layoutScale;
			pedalDepth = pedalWidth / cabAspect;
		}

		// The delay panel is the size reference. When it has no size, for example while the delay
		// pedal is hidden, the first slot with a measured size is used instead.
		View refView = this.delayPanel;
		if (refView.getWidth() <= 0 || refView.getHeight() <= 0)
		{
			// La vista de delay puede estar oculta: usar el primer pedal con medidas como referencia.
			for (View candidate : this.pedalViews)
			{
				if (candidate != null && candidate.getWidth() > 0 && candidate.getHeight() > 0)
				{
					refView = candidate;
					break;
				}
			}
		}

		int pedalViewWidth = refView.getWidth();
		int pedalViewHeight = refView.getHeight();
		// If no pedal has been measured, the height comes from the scroller (at least 1) and the
		// width follows from the design proportion. Example: a 700 px scroller gives 700 by 395.
		if (pedalViewWidth <= 0 || pedalViewHeight <= 0)
		{
			// Sin medidas estables: dimensionar por altura.
			pedalViewHeight = Math.max(1, this.pedalScroller.getHeight());
			pedalViewWidth = Math.max(1, (int) (pedalViewHeight / designAspect));
		}
		
		// Fits the 518:916 art into the reference box. Example: 400 x 800 has a ratio of 2.0 ≥
		// 1.768, so width binds and the pedal is 400 x about 707; 600 x 800 has 1.33, so height
		// binds and it is about 452 x 800.
		if ((1.0f * pedalViewHeight / pedalViewWidth) >= designAspect)
		{
			this.scaledWidth = pedalViewWidth;
	    	this.scaledHeight = this.scaledWidth * designAspect;
		}
		else
		{
			this.scaledHeight = pedalViewHeight;
	    	this.scaledWidth = this.scaledHeight/designAspect;
		}

		// Margen izquierdo de cada pedal
		int initPadding = (int) (this.scaledWidth * 0.20f);

		// Uses the pedal height while the scroller is unmeasured. initPadding, just above, is a
		// left margin of 20% of scaledWidth, 80 px for a 400 px pedal.
		int scrollHeight = this.pedalScroller.getHeight() > 0 ? this.pedalScroller.getHeight() : pedalViewHeight;
		// Recuerda la altura para detectar cambios de tamaño
		this.lastScrollHeight = this.pedalScroller.getHeight();
		// Centres the 90%-size art vertically. Example: scrollHeight 800 and scaledHeight 707 give
		// (800 - 636.3) / 2, truncated to 81. A negative result is clamped to 0, so art taller
		// than the scroller starts at the top.
		int initTopMargin = (int) ((scrollHeight - (this.scaledHeight*0.90f))/2);
        if (initTopMargin < 0)
        {
            initTopMargin = 0;
        }
		
		// Interruptores de cada pedal
	    // delayMainlayout
		RelativeLayout.LayoutParams delayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Every element follows one rule: design coordinate / design size × scaled size × 0.9,
	    // plus initPadding or initTopMargin. Example on a 400 x 707 pedal with margins 80 and 81:
	    // x = 219 + 80 = 299, y = 545 + 81 = 626, size 120 x 73.
	    delayParams.width = (int) ((this.pedalBaseWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    delayParams.height = (int) ((this.pedalBaseHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    delayParams.setMargins((int) ((this.pedalBaseX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.pedalBaseY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    delayToggle.setLayoutParams(delayParams);
	    
	    // overdriveMainlayout
	    RelativeLayout.LayoutParams overdriveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // All five switches get identical params, since the classic pedals share one switch
	    // rectangle.
	    overdriveParams.width = (int) ((this.pedalBaseWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    overdriveParams.height = (int) ((this.pedalBaseHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    overdriveParams.setMargins((int) ((this.pedalBaseX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.pedalBaseY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    overdriveToggle.setLayoutParams(overdriveParams);
	    
	    // flangerMainlayout
	    RelativeLayout.LayoutParams flangerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    flangerParams.width = (int) ((this.pedalBaseWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    flangerParams.height = (int) ((this.pedalBaseHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    flangerParams.setMargins((int) ((this.pedalBaseX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.pedalBaseY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    flangerToggle.setLayoutParams(flangerParams);
	    
	    // chorusMainlayout
	    RelativeLayout.LayoutParams chorusParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    chorusParams.width = (int) ((this.pedalBaseWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    chorusParams.height = (int) ((this.pedalBaseHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    chorusParams.setMargins((int) ((this.pedalBaseX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.pedalBaseY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    chorusToggle.setLayoutParams(chorusParams);
	    
	    // reverbMainLayout
	    RelativeLayout.LayoutParams reverbParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    reverbParams.width = (int) ((this.pedalBaseWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    reverbParams.height = (int) ((this.pedalBaseHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    reverbParams.setMargins((int) ((this.pedalBaseX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.pedalBaseY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    reverbToggle.setLayoutParams(reverbParams);	    
	    	    
        // Delay width y height son w = 518, h = 916
	    RelativeLayout.LayoutParams delayMainLayoutImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);        	    	
	    // The art takes 90% of the scaled size; knobs and switches use the same 0.9 factor, so
	    // they stay aligned with it.
	    delayMainLayoutImageParams.width = (int) (this.scaledWidth*0.9f);
	    delayMainLayoutImageParams.height = (int) (this.scaledHeight*0.9f);
	    delayMainLayoutImageParams.setMargins(initPadding,initTopMargin,0,0);
	    
	    this.delayPedalImage.setLayoutParams(delayMainLayoutImageParams);
        
	    // Knobs del delay
	    // delayKnobMix
	    RelativeLayout.LayoutParams deKnMiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Because scaledHeight/scaledWidth equals designAspect, a 228 x 228 knob stays square,
	    // about 158 x 158 on a 400 px pedal.
	    deKnMiRP.width = (int) ((this.delayKnobWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    deKnMiRP.height = (int) ((this.delayKnobHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    deKnMiRP.setMargins((int) ((this.delayKnobX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.delayKnobY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.delayMixKnob.setLayoutParams(deKnMiRP);
		
	    
	    // delayKnobTime
	    RelativeLayout.LayoutParams deKnTiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    deKnTiRP.width = (int) ((this.delayKnobWidth[1]/this.designWidth)*this.scaledWidth*0.9f);
	    deKnTiRP.height = (int) ((this.delayKnobHeight[1]/this.designHeight)*this.scaledHeight*0.9f);
	    deKnTiRP.setMargins((int) ((this.delayKnobX[1]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.delayKnobY[1]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.delayTimeKnob.setLayoutParams(deKnTiRP);
	    
	    // delayKnobFeedback
	    RelativeLayout.LayoutParams deKnFeRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    deKnFeRP.width = (int) ((this.delayKnobWidth[2]/this.designWidth)*this.scaledWidth*0.9f);
	    deKnFeRP.height = (int) ((this.delayKnobHeight[2]/this.designHeight)*this.scaledHeight*0.9f);
	    deKnFeRP.setMargins((int) ((this.delayKnobX[2]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.delayKnobY[2]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.delayFeedbackKnob.setLayoutParams(deKnFeRP);
	    
	    
	    
	    // overdrive width y height son w = 518, h = 916
	    RelativeLayout.LayoutParams overdriveMainLayoutImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);        	    	
	    overdriveMainLayoutImageParams.width = (int) (this.scaledWidth*0.9f);
	    overdriveMainLayoutImageParams.height = (int) (this.scaledHeight*0.9f);
	    overdriveMainLayoutImageParams.setMargins(initPadding,initTopMargin,0,0);
	    
	    this.overdrivePedalImage.setLayoutParams(overdriveMainLayoutImageParams);
        
	    // overdriveKnobGain
	    RelativeLayout.LayoutParams ovMiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Overdrive knobs, each 200 x 200 in design units, follow the same rule with their own
	    // coordinates.
	    ovMiRP.width = (int) ((this.overdriveKnobWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    ovMiRP.height = (int) ((this.overdriveKnobHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    ovMiRP.setMargins((int) ((this.overdriveKnobX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.overdriveKnobY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.overdriveGainKnob.setLayoutParams(ovMiRP);
		
	    
	    // overdriveKnobEdge    
	    RelativeLayout.LayoutParams ovKnEdRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    ovKnEdRP.width = (int) ((this.overdriveKnobWidth[1]/this.designWidth)*this.scaledWidth*0.9f);
	    ovKnEdRP.height = (int) ((this.overdriveKnobHeight[1]/this.designHeight)*this.scaledHeight*0.9f);
	    ovKnEdRP.setMargins((int) ((this.overdriveKnobX[1]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.overdriveKnobY[1]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.overdriveEdgeKnob.setLayoutParams(ovKnEdRP);	    
	    
	    // overdriveKnobCenter
	    RelativeLayout.LayoutParams ovKnCeRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    ovKnCeRP.width = (int) ((this.overdriveKnobWidth[2]/this.designWidth)*this.scaledWidth*0.9f);
	    ovKnCeRP.height = (int) ((this.overdriveKnobHeight[2]/this.designHeight)*this.scaledHeight*0.9f);
	    ovKnCeRP.setMargins((int) ((this.overdriveKnobX[2]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.overdriveKnobY[2]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.overdriveCenterKnob.setLayoutParams(ovKnCeRP);
	    
	    // overdriveKnobBandwidth
	    RelativeLayout.LayoutParams ovKnBaRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    ovKnBaRP.width = (int) ((this.overdriveKnobWidth[3]/this.designWidth)*this.scaledWidth*0.9f);
	    ovKnBaRP.height = (int) ((this.overdriveKnobHeight[3]/this.designHeight)*this.scaledHeight*0.9f);
	    ovKnBaRP.setMargins((int) ((this.overdriveKnobX[3]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.overdriveKnobY[3]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.overdriveBandwidthKnob.setLayoutParams(ovKnBaRP);
	    
	    // overdriveKnobCutoff
	    RelativeLayout.LayoutParams ovKnCuRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    ovKnCuRP.width = (int) ((this.overdriveKnobWidth[4]/this.designWidth)*this.scaledWidth*0.9f);
	    ovKnCuRP.height = (int) ((this.overdriveKnobHeight[4]/this.designHeight)*this.scaledHeight*0.9f);
	    ovKnCuRP.setMargins((int) ((this.overdriveKnobX[4]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.overdriveKnobY[4]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.overdriveCutoffKnob.setLayoutParams(ovKnCuRP);
	    
	    // flanger width y height son w = 518, h = 916
	    RelativeLayout.LayoutParams flangerMainLayoutImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);        	    	
	    flangerMainLayoutImageParams.width = (int) (this.scaledWidth*0.9f);
	    flangerMainLayoutImageParams.height = (int) (this.scaledHeight*0.9f);
	    flangerMainLayoutImageParams.setMargins(initPadding,initTopMargin,0,0);
	    
	    this.flangerPedalImage.setLayoutParams(flangerMainLayoutImageParams);
	    
	    // Knobs del flanger
	    // flangerKnobMix
	    RelativeLayout.LayoutParams flMiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Flanger knobs read the arrays shared with the reverb.
	    flMiRP.width = (int) ((this.flangerReverbKnobWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    flMiRP.height = (int) ((this.flangerReverbKnobHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    flMiRP.setMargins((int) ((this.flangerReverbKnobX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.flangerMixKnob.setLayoutParams(flMiRP);
		
	    
	    // flangerKnobSpeed
	    RelativeLayout.LayoutParams flKnSpRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    flKnSpRP.width = (int) ((this.flangerReverbKnobWidth[1]/this.designWidth)*this.scaledWidth*0.9f);
	    flKnSpRP.height = (int) ((this.flangerReverbKnobHeight[1]/this.designHeight)*this.scaledHeight*0.9f);
	    flKnSpRP.setMargins((int) ((this.flangerReverbKnobX[1]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[1]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.flangerSpeedKnob.setLayoutParams(flKnSpRP);
	    
	    // flangerKnobDepth
	    RelativeLayout.LayoutParams flKnDeRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    flKnDeRP.width = (int) ((this.flangerReverbKnobWidth[2]/this.designWidth)*this.scaledWidth*0.9f);
	    flKnDeRP.height = (int) ((this.flangerReverbKnobHeight[2]/this.designHeight)*this.scaledHeight*0.9f);
	    flKnDeRP.setMargins((int) ((this.flangerReverbKnobX[2]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[2]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.flangerDepthKnob.setLayoutParams(flKnDeRP);
	    
	    // flangerKnobFeedback
	    RelativeLayout.LayoutParams flKnFeRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    flKnFeRP.width = (int) ((this.flangerReverbKnobWidth[3]/this.designWidth)*this.scaledWidth*0.9f);
	    flKnFeRP.height = (int) ((this.flangerReverbKnobHeight[3]/this.designHeight)*this.scaledHeight*0.9f);
	    flKnFeRP.setMargins((int) ((this.flangerReverbKnobX[3]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[3]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.flangerFeedbackKnob.setLayoutParams(flKnFeRP); 
	    
	 // chorus width y height son w = 518, h = 916
	    RelativeLayout.LayoutParams chorusMainLayoutImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);        	    	
	    chorusMainLayoutImageParams.width = (int) (this.scaledWidth*0.9f);
	    chorusMainLayoutImageParams.height = (int) (this.scaledHeight*0.9f);
	    chorusMainLayoutImageParams.setMargins(initPadding,initTopMargin,0,0);
	       	    
	    this.chorusPedalImage.setLayoutParams(chorusMainLayoutImageParams);
	    
	    // Knobs del chorus
	    // chorusKnobMix
	    RelativeLayout.LayoutParams chMiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Chorus knobs use their own arrays, whose values match the flanger's.
	    chMiRP.width = (int) ((this.chorusKnobWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    chMiRP.height = (int) ((this.chorusKnobHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    chMiRP.setMargins((int) ((this.chorusKnobX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.chorusKnobY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.chorusMixKnob.setLayoutParams(chMiRP);
		
	    
	    // chorusKnobSpeed
	    RelativeLayout.LayoutParams chKnSpRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    chKnSpRP.width = (int) ((this.chorusKnobWidth[1]/this.designWidth)*this.scaledWidth*0.9f);
	    chKnSpRP.height = (int) ((this.chorusKnobHeight[1]/this.designHeight)*this.scaledHeight*0.9f);
	    chKnSpRP.setMargins((int) ((this.chorusKnobX[1]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.chorusKnobY[1]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.chorusSpeedKnob.setLayoutParams(chKnSpRP);
	    
	    // chorusKnobDepth
	    RelativeLayout.LayoutParams chKnDeRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    chKnDeRP.width = (int) ((this.chorusKnobWidth[2]/this.designWidth)*this.scaledWidth*0.9f);
	    chKnDeRP.height = (int) ((this.chorusKnobHeight[2]/this.designHeight)*this.scaledHeight*0.9f);
	    chKnDeRP.setMargins((int) ((this.chorusKnobX[2]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.chorusKnobY[2]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.chorusDepthKnob.setLayoutParams(chKnDeRP);
	    
	    // chorusKnobFeedback
	    RelativeLayout.LayoutParams chKnFeRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    chKnFeRP.width = (int) ((this.chorusKnobWidth[3]/this.designWidth)*this.scaledWidth*0.9f);
	    chKnFeRP.height = (int) ((this.chorusKnobHeight[3]/this.designHeight)*this.scaledHeight*0.9f);
	    chKnFeRP.setMargins((int) ((this.chorusKnobX[3]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.chorusKnobY[3]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.chorusFeedbackKnob.setLayoutParams(chKnFeRP); 
	    
	    // reverb width y height son w = 518, h = 916
	    RelativeLayout.LayoutParams reverbMainLayoutImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);        	    	
	    reverbMainLayoutImageParams.width = (int) (this.scaledWidth*0.9f);
	    reverbMainLayoutImageParams.height = (int) (this.scaledHeight*0.9f);
	    reverbMainLayoutImageParams.setMargins(initPadding,initTopMargin,0,0);
	    
	    this.reverbPedalImage.setLayoutParams(reverbMainLayoutImageParams);
        
	    // reverbKnobGain
	    RelativeLayout.LayoutParams rvMiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The reverb reuses the flangerReverbKnob* entries in the same index order, so gain sits
	    // where the flanger's mix does.
	    rvMiRP.width = (int) ((this.flangerReverbKnobWidth[0]/this.designWidth)*this.scaledWidth*0.9f);
	    rvMiRP.height = (int) ((this.flangerReverbKnobHeight[0]/this.designHeight)*this.scaledHeight*0.9f);
	    rvMiRP.setMargins((int) ((this.flangerReverbKnobX[0]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[0]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.reverbGainKnob.setLayoutParams(rvMiRP);
		
	    
	    // reverbKnobMix    
	    RelativeLayout.LayoutParams rvKnMiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    rvKnMiRP.width = (int) ((this.flangerReverbKnobWidth[1]/this.designWidth)*this.scaledWidth*0.9f);
	    rvKnMiRP.height = (int) ((this.flangerReverbKnobHeight[1]/this.designHeight)*this.scaledHeight*0.9f);
	    rvKnMiRP.setMargins((int) ((this.flangerReverbKnobX[1]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[1]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.reverbMixKnob.setLayoutParams(rvKnMiRP);	    
	    
	    // reverbKnobTime
	    RelativeLayout.LayoutParams rvKnTiRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    rvKnTiRP.width = (int) ((this.flangerReverbKnobWidth[2]/this.designWidth)*this.scaledWidth*0.9f);
	    rvKnTiRP.height = (int) ((this.flangerReverbKnobHeight[2]/this.designHeight)*this.scaledHeight*0.9f);
	    rvKnTiRP.setMargins((int) ((this.flangerReverbKnobX[2]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[2]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.reverbTimeKnob.setLayoutParams(rvKnTiRP);
	    
	    // reverbKnobHFRatio
	    RelativeLayout.LayoutParams rvKnHFRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    rvKnHFRP.width = (int) ((this.flangerReverbKnobWidth[3]/this.designWidth)*this.scaledWidth*0.9f);
	    rvKnHFRP.height = (int) ((this.flangerReverbKnobHeight[3]/this.designHeight)*this.scaledHeight*0.9f);
	    rvKnHFRP.setMargins((int) ((this.flangerReverbKnobX[3]/this.designWidth)*this.scaledWidth*0.9f)+initPadding,(int) ((this.flangerReverbKnobY[3]/this.designHeight)*this.scaledHeight*0.9f)+initTopMargin,0,0);
	    this.reverbHfRatioKnob.setLayoutParams(rvKnHFRP);
	    
	    // Coloca las luces de encendido de cada pedal, proporcionales al tamaño real
	    PedaleraExtra.situaLed(this.delayLed, this.scaledWidth, this.scaledHeight, initPadding, 0.9f);
	    // LEDs get the same scaled size, padding and 0.9 factor as the pedal art.
	    PedaleraExtra.situaLed(this.overdriveLed, this.scaledWidth, this.scaledHeight, initPadding, 0.9f);
	    PedaleraExtra.situaLed(this.flangerLed, this.scaledWidth, this.scaledHeight, initPadding, 0.9f);
	    PedaleraExtra.situaLed(this.chorusLed, this.scaledWidth, this.scaledHeight, initPadding, 0.9f);
	    PedaleraExtra.situaLed(this.reverbLed, this.scaledWidth, this.scaledHeight, initPadding, 0.9f);

	    // Pedales de la pedalera extra
	    this.pedalboard.situa(this.scaledWidth, this.scaledHeight, initPadding, 0.9f, (int) pedalWidth, (int) pedalDepth, scrollHeight);
        
	    // Hace el botón de añadir pedal del mismo tamaño que los pedales:
        LinearLayout.LayoutParams buttonGridLayoutParams = new LinearLayout.LayoutParams((int) (this.scaledWidth*0.9f), (int) (this.scaledHeight*0.9f));        
        
        // Same size as the pedal art, with initPadding on both sides and vertical centring, so the
        // button lines up with the pedals in the row.
        buttonGridLayoutParams.setMargins(initPadding,0, initPadding,0);
        buttonGridLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        
        this.addPedalButton.setLayoutParams(buttonGridLayoutParams);

		// Sitúa el cabezal en su banda
		View bandaCabezal = findViewById(R.id.bandaCabezal);
		// The amp head is sized from its own band, independent of the pedal row.
		this.ampHead.situa(bandaCabezal.getWidth(), bandaCabezal.getHeight());

        // Request the layout
        this.delayPanel.requestLayout();
        // The margins set above take effect only after a new layout pass of each panel.
        this.overdrivePanel.requestLayout();
        this.flangerPanel.requestLayout();
        this.chorusPanel.requestLayout();
        this.reverbPanel.requestLayout();

		// Tras el siguiente dibujado se oculta la pantalla de carga y se permite tocar
		this.reverbHfRatioKnob.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Runs after the layout pass caused by the new params and removes itself first.
				// Each layoutPedals run adds another such listener, so the splash check stops the
				// fade from replaying.
				reverbHfRatioKnob.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (EfectosTiempoReal.this.splashLayout.getVisibility() != View.GONE)
				{
					EfectosTiempoReal.this.splashLayout.startAnimation(disappearAnimation);
					EfectosTiempoReal.this.splashLayout.setVisibility(View.GONE);
				}
				// Permite tocar los efectos
				EfectosTiempoReal.this.readyToPlay = true;
			}
		});

		// Si cambia la altura del scroller se recalcula el layout
		if (!this.layoutListenerAdded)
		{
			this.layoutListenerAdded = true;
			// Reruns layoutPedals only when the scroller height differs from lastScrollHeight,
			// which layoutPedals itself updates, so the layouts it requests do not loop back into
			// it.
			this.pedalScroller.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
				                           int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					if (EfectosTiempoReal.this.pedalScroller.getHeight() != EfectosTiempoReal.this.lastScrollHeight)
					{
						layoutPedals();
					}
				}
			});
		}
	}


	public void ponDelay(float mix, float time, float feedback)
	{
		// Updates the attached delay through its stored id. onTouch calls this on the UI thread
		// and the attach task calls it on the audio task.
		PedalesClasicos.ponDelay(this.delayId, mix, time, feedback);
	}

	public void ponChorus(float mix, float speed, float depth, float feedback)
	{
		PedalesClasicos.ponChorus(this.chorusId, mix, speed, depth, feedback);
	}
	
	public void ponFlanger(float mix, float speed, float depth, float feedback)
	{
		PedalesClasicos.ponFlanger(this.flangerId, mix, speed, depth, feedback);
	}

	public void ponOverdrive(float gain, float edge, float center, float bandwidth, float cutoff)
	{
		// Overdrive updates go to the PedalOverdrive object rather than through an id.
		this.overdrive.pon(gain, edge, center, bandwidth, cutoff);
	}

	public void ponReverb(float gain, float mix, float time, float hfRatio)
	{
		PedalesClasicos.ponReverb(this.reverbId, gain, mix, time, hfRatio);
	}
	
	private void rotateChorusKnobs(float mixChorus, float speedChorus, float depthChorus, float feedbackChorus)
	{
		// The inverse of onTouch's mapping: rotation = value × 280, so 0.5834 gives about 163
		// degrees.
		this.chorusMixKnob.setRotation(1*mixChorus*this.knobAngleRange);
		this.chorusSpeedKnob.setRotation(1*speedChorus*this.knobAngleRange);
		this.chorusDepthKnob.setRotation(1*depthChorus*this.knobAngleRange);
		this.chorusFeedbackKnob.setRotation(1*feedbackChorus*this.knobAngleRange);
	}
	
	private void rotateDelayKnobs(float mixDelay, float timeDelay, float feedbackDelay)
	{
		// Example: the default delay time of 0.6993 gives about 196 degrees.
		this.delayMixKnob.setRotation(1*mixDelay*this.knobAngleRange);		
		this.delayTimeKnob.setRotation(1*timeDelay*this.knobAngleRange);		
		this.delayFeedbackKnob.setRotation(1*feedbackDelay*this.knobAngleRange);
	}
	
	private void rotateFlangerKnobs(float mixFlanger, float speedFlanger, float depthFlanger, float feedbackFlanger)
	{		
		this.flangerMixKnob.setRotation(1*mixFlanger*this.knobAngleRange);		
		this.flangerSpeedKnob.setRotation(1*speedFlanger*this.knobAngleRange);		
		this.flangerDepthKnob.setRotation(1*depthFlanger*this.knobAngleRange);		
		this.flangerFeedbackKnob.setRotation(1*feedbackFlanger*this.knobAngleRange);
	}
	
	private void rotateOverdriveKnobs(float gainOverdrive, float edgeOverdrive, float centerOverdrive, float bandwidthOverdrive, float cutoffOverdrive)
	{		
		// A value of 1.0, the default cutoff, gives the full 280 degrees.
		this.overdriveGainKnob.setRotation(1*gainOverdrive*this.knobAngleRange);		
		this.overdriveEdgeKnob.setRotation(1*edgeOverdrive*this.knobAngleRange);		
		this.overdriveCenterKnob.setRotation(1*centerOverdrive*this.knobAngleRange);		
		this.overdriveBandwidthKnob.setRotation(1*bandwidthOverdrive*this.knobAngleRange);
		this.overdriveCutoffKnob.setRotation(1*cutoffOverdrive*this.knobAngleRange);	
	}
	
	private void rotateReverbKnobs(float gainReverb, float mixReverb, float timeReverb, float hfRatioReverb)
	{
		this.reverbGainKnob.setRotation(1*gainReverb*this.knobAngleRange);		
		this.reverbMixKnob.setRotation(1*mixReverb*this.knobAngleRange);		
		this.reverbTimeKnob.setRotation(1*timeReverb*this.knobAngleRange);	
		this.reverbHfRatioKnob.setRotation(1*hfRatioReverb*this.knobAngleRange);
	}
	
	private void removeReverbEffect()
	{
		// Queued on the audio task, where it reads reverbId as it stands when the task runs.
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				PedalesClasicos.quita(EfectosTiempoReal.this.playHandle, EfectosTiempoReal.this.reverbId);
			}
		});
	}

	private void removeDelayEffect()
	{
		// Same queued removal, using delayId.
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				PedalesClasicos.quita(EfectosTiempoReal.this.playHandle, EfectosTiempoReal.this.delayId);
			}
		});
	}
	
	private void removeFlangerEffect()
	{
		// Same queued removal, using flangerId.
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				PedalesClasicos.quita(EfectosTiempoReal.this.playHandle, EfectosTiempoReal.this.flangerId);
			}
		});
	}

	private void removeOverdriveEffect()
	{
		this.application.ejecutaTask(new Runnable()
		{

			@Override
			public void run()
			{
				// The overdrive removes itself through its own object.
				EfectosTiempoReal.this.overdrive.quita();
			}
		});
	}
	
	private void removeChorusEffect()
	{
		// Same queued removal, using chorusId.
		this.application.ejecutaTask(new Runnable()
		{
			
			@Override
			public void run()
			{
				PedalesClasicos.quita(EfectosTiempoReal.this.playHandle, EfectosTiempoReal.this.chorusId);
			}
		});
	}
	
	// Libera todos los efectos que se hayan enganchado al stream de reproducción
	public void paraEfectos()
	{
		// Removes everything bassEffects holds, then the four id-based classic effects and the
		// overdrive, whatever their on flags say.
		this.bassEffects.quitaTodos();
		PedalesClasicos.quita(this.playHandle, this.flangerId);
		PedalesClasicos.quita(this.playHandle, this.delayId);
		PedalesClasicos.quita(this.playHandle, this.chorusId);
		PedalesClasicos.quita(this.playHandle, this.reverbId);
		this.overdrive.quita();
	}

	// Consume los toques del scroller para que solo se desplace con los gestos
	private class ConsumeTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Returning true claims every touch the scroller handles itself, so it never scrolls
			// by dragging.
			return true;
		}
		
	}
}
