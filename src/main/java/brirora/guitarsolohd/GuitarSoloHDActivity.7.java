package brirora.guitarsolohd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import brirora.guitar.solo.hd.R;
import brirora.lib.iap.GestorCompras;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.sliderinstrumento.ParametrosInstrumentos;
import brirora.lib.sliderinstrumento.SelectorInstrumento;
import brirora.lib.splash.MyAnimationController;
import com.google.firebase.analytics.FirebaseAnalytics;

import utilidades.ActividadConRotacion;
import utilidades.ClaseUtilidad;
import utilidades.ConstantesYBancos;
import utilidades.ControlVoto;
import utilidades.MyHSV;

// Main guitar screen: handles the results of the screens it opens (song list, pack, vote,
// mode, settings, instrument and purchase) and the clicks on its buttons.
public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener{
    private static final int RETORNO_NOTIFICACIONES = 2318;

	private static final String CLAVE_ORIENTACION_CAMBIADA = "orientacion_cambiada";

    private static final int CODIGO_RESULTADO_GRABAR = 399;
	private final static int CODIGO_SELECCION_MODO=412;

	private static final int CODIGO_CANCION = 11;

	private static final int CODIGO_EFECTOS = 12;

	static final int CODIGO_RESULTADO_SELECCIONADOR_PACK = 113;
	private static final int CODIGO_SELECCIONADOR_INSTRUMENTOS = 358;

	private static final int CODIGO_COMPRA = 359;

	// Modes returned by the mode selector
	private static final int MODO_ESCALA = 1;
	private static final int MODO_ACORDE = 2;

	private static final String CLAVE_PACK = "pack_elegido";
    private static final String CLAVE_ZURDO = "cambiado_zurdo";
    private static final String CLAVE_GRABACION = "cambiado_grabacion";

    static int packElegido=2;
    RasgueoBotones botonesRasgueo;
    TextView tuningText;
	int[] chordFingering;
    SeekBar barraDeslizante;
	private FirebaseAnalytics mFirebaseAnalytics;
    MyApplication app;
    MyHSV scrollMastil;
    RelativeLayout fretboardContainer;
    JSONParametros parametrosJson;
	MyAnimationController animacionSplash;
    String cadenaEstado;
    int contadorInterno;
    ToggleButton botonMetronomoJack;
    NotificacionHelper notificationHelper;
    ToggleButton botonGrabar;
    Button botonCambiarGuitarra;
    ClaseMidi midi;
    int viewMode;
	int notaBase;
	int escala;
    boolean autoScroll;
    Boolean grabando;
    Boolean reproduciendo;
    boolean dirty;
    int chordCount;
    ToggleButton[] botonesAcorde;
	int acordeSeleccionado;
	int acordeBase;
	private Handler manejador;
    int acordeVisible;
	int adFinalFlag;
    int transpose;
    int afinacion;
	int bajosSonar;
    String cadenaTemporal;
    Boolean bucleActivo;
    long marcaTiempo;
	float velocidadReproduccion;
	private Handler mainHandler;
    Boolean premium;
    boolean leftHanded;
	boolean cambiadoModoCancion;
	private int horasCaducidad;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==CODIGO_CANCION){
			 // The song list was cancelled, so undo what the play click did: uncheck and re-enable
			 // record, re-enable the metronome, and clear the playing flag.
			 if(resultCode!=RESULT_OK) {
                 botonGrabar.setChecked(false);
                 botonGrabar.setEnabled(true);
                 botonMetronomoJack.setEnabled(true);
                 reproduciendo=false;
                 updateTabVisibility();
                 return;
             }
			// When the custom dialog flag comes back, no song is loaded. The consent check runs
			// instead and the controls are restored.
			if(data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado,false)){
				compruebaConsentimiento(true);
				botonGrabar.setChecked(false);
				botonGrabar.setEnabled(true);
				botonMetronomoJack.setEnabled(true);
				return;
			}
			int codigo=data.getIntExtra("codigo",0);
			// Record and metronome stay disabled while LoadSongTask loads the song on its own
			// thread.
			botonGrabar.setEnabled(false);
			botonMetronomoJack.setEnabled(false);
			botonMetronomoJack.setChecked(false);
			botonGrabar.setChecked(false);
			String nombreArchivo=data.getStringExtra("nombre_archivo");
			boolean backpressed=data.getBooleanExtra("backpressed",false);
			boolean demoPremium=data.getBooleanExtra("demo_premium",false);
			// Leaving the list with back loads nothing.
			if(!backpressed)
				new Thread(new LoadSongTask(this, codigo, nombreArchivo,demoPremium)).start();
			else{
				return;
			}
		}else if(requestCode==CODIGO_RESULTADO_SELECCIONADOR_PACK){//RESULTADO DE CAMBIAR PACK
            // The pack is re-read from preferences. If the key is absent it becomes 1, not the
            // field's initial 2.
            packElegido=getSharedPreferences("Preferencias",0).getInt(CLAVE_PACK,1);
        }else if(requestCode==CODIGO_COMPRA){
			// The screen reported success but the premium purchase was not registered, so the user
			// is warned.
			if(resultCode==RESULT_OK && !GestorCompras.get().compraPremium(this)) {
				DialogoGlass.muestraAvisoCompraSinRespuesta(this);
			}
        }else if(requestCode==CODIGO_RESULTADO_GRABAR){
			if(resultCode==RESULT_OK){
				boolean votar=data.getBooleanExtra(ConstantesYBancos.claveDeterminarVotarSocial,false);
				ClaseUtilidad.Logg("votar es "+votar);
				if(votar){
                    ControlVoto.pideVoto(true, this,this);
                }
			}
        }else if(requestCode==CODIGO_SELECCIONADOR_INSTRUMENTOS){
			// A selector close is counted for every result, before the result code is checked.
			ContadorPreferencias.registraCierreSelector(this, getSharedPreferences("Preferencias",0));
			if(resultCode==RESULT_OK) {
                boolean pulsadoVip=data.getBooleanExtra("pulsado_vip",false);
                ClaseUtilidad.Logg("Es instrumento vip "+pulsadoVip);
                // The VIP flag wins over the custom dialog flag. Neither of those applies the
                // design.
                if(pulsadoVip){
                    showVipDialog(true);
                }else if(data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado,false)){
					compruebaConsentimiento(true);
				}else {
                    applyDesign(true);
					muestraSiProcedeInterstitial(1.0f);
				}
			}
		}else if (requestCode==RETORNO_NOTIFICACIONES) {
            // The settings screen can close without returning data.
            if(data==null)  return;
			boolean cambiadoGrabacion=data.getBooleanExtra(CLAVE_GRABACION,false);
			boolean cambiadoZurdo=data.getBooleanExtra(CLAVE_ZURDO,false);
            boolean cambiadoOrientacion=data.getBooleanExtra(CLAVE_ORIENTACION_CAMBIADA,false);
            // Choosing VIP skips every other setting in this result.
            if(data.getBooleanExtra("pulsado_vip",false)){
                showVipDialog(true);
                return;
            }
            // These refresh before the early returns below, so the shortcut and toggle always
            // match the settings.
            updateJackShortcut();
			syncMetronomeToggle();
            // Opening effects, the metronome or zoom returns early. Handedness, recording,
            // orientation and transpose are then not applied this time. Tuning and speed are
            // applied before the zoom check.
            if(data.getBooleanExtra("abrir_efectos",false)){
                openRealTimeEffects();
                return;
            }
            if(data.getBooleanExtra("abrir_metronomo",false)){
                toggleMetronome();
                return;
            }
			if(data.getBooleanExtra("cambiada_afinacion",false)){
				afinacion=getSharedPreferences("Preferencias",0).getInt("afinacion_instrumento",0);
				updateHintVisibility();
			}
			if(data.getBooleanExtra("cambiada_velocidad",false)){
				velocidadReproduccion=getSharedPreferences("Preferencias",0).getFloat("velocidadReproduccion",1.0f);
				midi.ponVelocidad(velocidadReproduccion);
			}
            if(data.getBooleanExtra("abrir_zoom",false)){
                showZoomDialog();
                return;
            }
            if(cambiadoZurdo){
				leftHanded=getSharedPreferences("Preferencias",0).getBoolean("modoZurdo",false);
                applyDesign(true);
                positionInstruments(false);
				compruebaVisibilidadAcorde();
				// Left-handed mode scrolls the neck to its far end, the container width.
				// Right-handed mode scrolls back to 0.
				if(leftHanded){
					scrollMastil.setScrollX(fretboardContainer.getWidth());
				}else{
					scrollMastil.setScrollX(0);
				}
			}
            ClaseUtilidad.Logg("cambiado grabacion es "+cambiadoGrabacion);
			if(cambiadoGrabacion){
				ClaseUtilidad.Logg("entramos en cambiado grabacion");
				// The bass engine is destroyed and then rebuilt on the app's task runner, not
				// inline.
				app.ejecutaTask(new Runnable() {
					@Override
					public void run(){
						midi.destruyeBass();
						midi.inicializaBass();
					}
				});
			}
			 // recreate() restarts the activity, so transpose is only applied when orientation is
			 // unchanged.
			 if(cambiadoOrientacion){
                recreate();
                return;
            }
			// Defaults to 2 when the extra is missing.
			transpose=data.getIntExtra("transpose",2);
			midi.ponTransposicion(transpose);
        }else if(requestCode==CODIGO_SELECCION_MODO){//SELECCIONÓ TIPO DE MODO
		// The new mode is stored even if it is neither scale nor chord (0 when absent). apply()
		// writes in the background.
		if(resultCode==RESULT_OK){
            int nuevoModo=data.getIntExtra(ConstantesYBancos.claveCambioModo, 0);
            SharedPreferences prefrencias=getSharedPreferences("Preferencias", 0);
            SharedPreferences.Editor edit=prefrencias.edit();
            edit.putInt("modo", nuevoModo);
            if(nuevoModo==MODO_ACORDE){//Selecciona el nuevo acorde
                acordeBase=data.getIntExtra(ConstantesYBancos.claveNuevoAcordeBase, 0);
                edit.putInt("acordebase", acordeBase);
            }else if(nuevoModo==MODO_ESCALA){
                escala=data.getIntExtra(ConstantesYBancos.claveNuevaEscala, 0);
                notaBase=data.getIntExtra(ConstantesYBancos.claveNuevaNotaBase, 0);
				ClaseUtilidad.Logg("Activityresult escala / notabase son "+escala+"/"+notaBase);
                edit.putInt("notabase", notaBase);
                edit.putInt("escala", escala);
            }
            edit.apply();
            viewMode=nuevoModo;
            cambiaModo(viewMode, false,false);
            if(viewMode==MODO_ESCALA){
                positionInstruments(false);
            }
                // The bend task is posted 300 ms after the mode change, with factor 2.0.
                mainHandler.postDelayed(createBendTask(2.0f),300);
			}
		}
    }

    @Override
	public void onClick(View v) {
		// Every click is ignored while autoScroll is false.
		if(!autoScroll) return;
		final int idBoton=v.getId();
		// Chord toggles act as a radio group. The clicked one stays checked and all others are
		// unchecked. While recording, the chord change goes into the file.
		for(int i=0;i<chordCount;i++){
			if(v==botonesAcorde[i]) {
                botonesAcorde[i].setChecked(true);
				acordeSeleccionado=i;
                chordFingering=obtieneTrastesAcorde(acordeSeleccionado);
				compruebaVisibilidadAcorde();

                if(grabando)
                    midi.cambiaAcordeGrabacion(acordeSeleccionado);
				for(int j=0;j<chordCount;j++)
					if(j!=i)
						botonesAcorde[j].setChecked(false);
                cargaBotonesAcorde(acordeBase);
                return;
			}
		}
		switch(idBoton){
        case R.id.botonEfectos:
            GestorCompras.get().consumeParaPruebas("premium", new Runnable() {
				@Override
				public void run(){
					ClaseUtilidad.Logg("consumido");
				}
			});
            // While something is playing, break skips to the end and nothing opens.
            if(hayReproduccionEnCurso())break;
            startActivityForResult(new Intent(this, SelectorEfectos.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), CODIGO_EFECTOS);
			midi.paraEfectos(false);
			return;
        case R.id.botonJack:
			openRealTimeEffects();
			return;
		case R.id.botonMetronomo:
			toggleMetronome();
			return;
		case R.id.selectorModos:
			if(hayReproduccionEnCurso())break;
			startActivityForResult(new Intent(this, SeleccionarModo.class), CODIGO_SELECCION_MODO);
			return;
		case R.id.cambiarGuitarra:
			// The selector is rebuilt on every click with instrument ids 1 to 10. Clean electric
			// (id 5) is added first and is the only one with false in the fifth argument.
			ParametrosInstrumentos instrumentParams = new ParametrosInstrumentos();
			instrumentParams.setClavePack("pack_selector");
			ContadorPreferencias.registraAperturaSelector(getSharedPreferences("Preferencias", 0));
			instrumentParams.setFactorSeparacion(1.1f);
			instrumentParams.setIdImagenOscurecer(R.drawable.ui_oscurecer_suave);
			instrumentParams.setFactorAnchuraHalo(1.25f);
			instrumentParams.setIdImagenAd(R.drawable.slide_guitar_ad);
			instrumentParams.setIdImagenFoco(R.drawable.ui_luz);
			instrumentParams.setIdImagenVIP(R.drawable.slide_guitar_vip);
			instrumentParams.setVip(premium);
			instrumentParams.setCodigoBloqueRewarded("ca-app-pub-0000000000000000/0000000000");
			instrumentParams.setTituloSuperior(getResources().getString(R.string.slider_parametro_titulo));
			instrumentParams.setClaveDialogoPersonalizada(ConstantesYBancos.claveDialogoPersonalizado);
			final SelectorInstrumento instrumentSelector = new SelectorInstrumento(this, instrumentParams);
			instrumentSelector.anadeInstrumento(5, getResources().getString(R.string.clean_electric), R.drawable.slide_guitar_limpia, false, false, R.raw.e_clean);
			instrumentSelector.anadeInstrumento(1, getResources().getString(R.string.guitarra_flam), R.drawable.slide_guitar_spanish, false, true, R.raw.spanish);
			instrumentSelector.anadeInstrumento(2, getResources().getString(R.string.guitarra_acust), R.drawable.slide_guitar_acustic, false, true, R.raw.acustica);
			instrumentSelector.anadeInstrumento(3, getResources().getString(R.string.guitarra_pop), R.drawable.slide_guitar_pop, false, true, R.raw.brit);
			instrumentSelector.anadeInstrumento(4, getResources().getString(R.string.guitarra_rock), R.drawable.slide_guitar_overdrive, false, true, R.raw.overdrive);
			instrumentSelector.anadeInstrumento(6, getResources().getString(R.string.banjo), R.drawable.slide_guitar_banjo, false, true, R.raw.banjo);
			instrumentSelector.anadeInstrumento(7, getResources().getString(R.string.twelve_strings), R.drawable.slide_guitar_twelvestrings, false, true, R.raw.twelve_strings);
			instrumentSelector.anadeInstrumento(8, getResources().getString(R.string.guitarra_solista), R.drawable.slide_guitar_solista, false, true, R.raw.solowah);
			instrumentSelector.anadeInstrumento(9, getResources().getString(R.string.guitarra_elect), R.drawable.slide_guitar_electrica, false, true, R.raw.electric);
			instrumentSelector.anadeInstrumento(10, getResources().getString(R.string.guitarra_jazz), R.drawable.slide_guitar_jazz, false, true, R.raw.jazz);
			// Preloaded here because an OK result from the selector calls
			// muestraSiProcedeInterstitial.
			precargaIntersticial();
			instrumentSelector.muestraSliderInstrumentos(CODIGO_SELECCIONADOR_INSTRUMENTOS);
			return;

		case R.id.play:
			 // Not playing: the song list opens. Record is checked and disabled, and the metronome
			 // disabled, until its result arrives.
			 if(!reproduciendo)  {
                 precargaIntersticial();
                 botonGrabar.setChecked(true);
                 botonGrabar.setEnabled(false);
                 botonMetronomoJack.setEnabled(false);
                 Intent i = new Intent(this, ListadoPlayParaFragmentos.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                 i.putExtra(ConstantesYBancos.claveDialogoPersonalizado, ConstantesYBancos.claveDialogoPersonalizado);
                 startActivityForResult(i, CODIGO_CANCION);
                 i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                 return;
             }
			 // Stop order: halt MIDI, clear the neck, reset flags and bend, then refresh the
			 // button and re-enable the metronome.
			 if(reproduciendo){
                 midi.paraReproduccion();
                 limpiaMastilReproduccion();
                 reproduciendo=false;
                 stopPlayback();
                 updateTabVisibility();
                 reiniciaEstadoBend();
                 dirty=false;
                 updatePlayPauseButton();
                 botonMetronomoJack.setEnabled(true);
                 muestraSiProcedeInterstitial(1.0f);
                 return;
             }
			 break;
		 case R.id.record:
			if(!grabando) {
				// Chord mode records the base and selected chord. Scale mode records the base note
				// and scale. Any other mode records 0 and 0. The tempo is 120.
				int lower=0;
				int upper=0;
				if(viewMode==MODO_ACORDE){
					lower=acordeBase;
					upper=acordeSeleccionado;
				}
				if(viewMode==MODO_ESCALA){
					lower=notaBase;
					upper=escala;
				}
				midi.iniciaArchivoMidi(120,viewMode,lower,upper);
				grabando = true;
				botonGrabar.setEnabled(false);
			}else{
				grabando=false;
				botonGrabar.setEnabled(true);
                // Strum buttons may not exist, so they are only cut when present.
                if(botonesRasgueo!=null)
                    botonesRasgueo.corta();
				// A file is written only if at least one key was recorded. Otherwise a toast is
				// shown.
				if(midi.dimeNumeroTeclasGrabadas()!=0) {
                    midi.grabaArchivoMidi();
                }else{
					Toast.makeText(getApplicationContext(),R.string.no_sound,Toast.LENGTH_SHORT).show();
                    botonGrabar.setEnabled(true);
                }
			}
			return;
		 default:
			 break;
		}
	}

}
