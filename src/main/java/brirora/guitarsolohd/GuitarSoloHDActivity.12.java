package brirora.guitarsolohd;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import brirora.guitar.solo.hd.R;
import brirora.lib.notificaciones.NotificacionHelper;
import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.Text;
import com.batalmid.mid.event.meta.TimeSignature;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import utilidades.ActividadConRotacion;
import utilidades.ConstantesYBancos;

public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener {
	/**
	 * This is frets 0 to 24, the step used to pack string and fret into one note index.
	 */
	static int trastesPorCuerda=25;

	String crossImageUrl;

	ClaseMidi midi;
	long adTimestamp;
	int horasCaducidad;
	String cadenaEstado;
	private Gson gson;
	private final EfectosBassFx bassEffects;
	private final EfectosBassFx efectosAcompanamiento;
	int viewMode;
	int contador;
	boolean autoScroll;
	Boolean reproduciendo;

	Boolean grabando;
	boolean cambiandoModo;
	volatile int contadorSalto;
	JSONParametros parametrosJson;
	VistaTab vistaTab;
	NotificacionHelper notificationHelper;

	TextView etiqueta;

	int contadorArchivos;
	int compasActual;
	long lastRefreshMillis;

	DrawerLayout drawerLayout;
	final int baseWidth;
	final int baseHeight;
	final int margenBase;

	int altoMastil;
	int contadorCuerdas;
	int altoTecla;
	int anchoTecla;
	int indiceSeleccion;
	int stringCount;
	EstadoMastil estadoMastil;
	int notaBase;

 public class ClaseMidi{
		final int[] mapaCanales;

		/**
		 * These are the MIDI notes of the open strings in standard tuning, low E (40) to high E
		 * (64).
		 */
		final int[] cuerdasAfinacion=new int[]{40,45,50,55,59,64};

		private int streamToques =0;//stream para los toques
		int streamReproduccion=0;
		private MidiTrack pistaMeta;
		private MidiTrack pistaMiGrave;
		private MidiTrack pistaLa;
		private MidiTrack pistaRe;
		private MidiTrack pistaSol;
		private MidiTrack pistaSi;
		private MidiTrack pistaMiAgudo;
		private MidiTrack pistaInicial;
		private MidiTrack pistaAcordes;

		private int numeroPack=0;
		private final int canalInicial;
		private final int canalFinal;
		int canalAcordes;

		private BASSMIDI.BASS_MIDI_FONTEX[] fuentes;

		int idEcho, idFlanger, idChorus, idReverb;
		int acompañamientoDelayId, idFlangerAcompanamiento, idChorusAcompañamiento, idReverbAcompanamiento;
		private boolean grabando=false;
		private int reatacando;
		BASSMIDI.MIDIFILTERPROC filtroMidi;

		final PedalOverdrive overdriveGuitarra;
		final PedalOverdrive overdriveAcompanamiento;

		private int transposicion;
		boolean tablaturaPerteneceAApp;

		int streamAcompanamiento;

		private int[] fuentesAcompanamiento;
		private final String[] ficherosAcompanamiento;
		private final int[][] configuracionPresets;
		private final float[] ganancias;
		private int idSyncBucle;
		BASS.SYNCPROC syncFinal;

		public void grabaArchivoMidi(){
			//evento final en las pistas de las cuerdas
			long tiempo=(long)((tiempoTranscurrido()+500)*480.0f/500.0f);
			// One NoteOff instance at channel 0, note 0 is shared by all six string tracks and
			// only marks where each track ends.
			NoteOff noff=new NoteOff(tiempo,0,0,0);
			pistaMiGrave.insertEvent(noff);
			pistaLa.insertEvent(noff);
			pistaRe.insertEvent(noff);
			pistaSol.insertEvent(noff);
			pistaSi.insertEvent(noff);
			pistaMiAgudo.insertEvent(noff);
			Date date=new Date();
			SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd_HHmmss");
			String cadenaFecha=formatter.format(date);
			try{
				// This resolution must stay equal to the 480 used in the tick conversions, or
				// every recorded event shifts in time.
				MidiFile archivo=new MidiFile(480);
				archivo.addTrack(pistaMeta);
				archivo.addTrack(pistaMiGrave);
				archivo.addTrack(pistaLa);
				archivo.addTrack(pistaRe);
				archivo.addTrack(pistaSol);
				archivo.addTrack(pistaSi);
				archivo.addTrack(pistaMiAgudo);
				if(pistaInicial!=null) {
					archivo.addTrack(pistaInicial);
				}
				if(pistaAcordes!=null) {
					archivo.addTrack(pistaAcordes);
				}

				// The name only goes down to the second, so two saves within the same second write
				// to one file.
				File archivoGrabado=new File(getFilesDir()+"//"+cadenaFecha+".mid");
				try{
					archivo.writeToFile(archivoGrabado);
					Toast.makeText(GuitarSoloHDActivity.this,R.string.file_saved,Toast.LENGTH_SHORT).show();
				}catch(IOException e){e.printStackTrace();
					Toast.makeText(GuitarSoloHDActivity.this,R.string.error,Toast.LENGTH_SHORT).show();
				}
				FirebaseCrashlytics.getInstance().setCustomKey("archivos_guardados",contadorArchivos);
				contadorArchivos++;
				// The recording flag is cleared and the counter advanced even when the write
				// failed, because that IOException is handled inside.
				grabando=false;
			}
			catch(Exception e){
				// Clearing the flag here keeps recording from staying on after any other failure.
				grabando=false;//algo ha fallado
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		/**
		 * When tipoEvento is 2, a chord track and the chord JSON text are added. The opening note
		 * goes on channel tipoEvento+1.
		 */
		public void iniciaArchivoMidi(int tempo,int tipoEvento,int nota,int velocidad) {
			if(pistaMeta!=null) {pistaMeta=null;}
			//instancia el archivo correspondiente con una pista correspondiente a cada track y un evento inicial
			if(pistaMiGrave!=null) {pistaMiGrave=null;}
			if(pistaLa!=null) {pistaLa=null;}
			if(pistaRe!=null) {pistaRe=null;}
			if(pistaSol!=null) {pistaSol=null;}
			if(pistaSi!=null) {pistaSi=null;}
			if(pistaMiAgudo!=null) {pistaMiAgudo=null;}
			if(pistaInicial!=null) {pistaInicial=null;}
			if(pistaAcordes!=null) {pistaAcordes=null;}
			if((tipoEvento==2)) {pistaAcordes=new MidiTrack();}
			pistaMeta=new MidiTrack();pistaMiGrave=new MidiTrack();
			pistaLa=new MidiTrack();pistaRe=new MidiTrack();
			pistaSol=new MidiTrack();pistaSi=new MidiTrack();
			pistaMiAgudo=new MidiTrack();pistaInicial=new MidiTrack();
			TimeSignature tiempoSonido=new TimeSignature();
			tiempoSonido.setTimeSignature(4, 4,24,8);
			Tempo tempoCancion=new Tempo();tempoCancion.setBpm(tempo);
			pistaMeta.insertEvent(tiempoSonido);pistaMeta.insertEvent(tempoCancion);
			if(tipoEvento==2){
				if(MisAcordes.get(GuitarSoloHDActivity.this).enUso()) {
					String cadenaJSON=MisAcordes.get(GuitarSoloHDActivity.this).fichaJSON();
					if(cadenaJSON!=null) {
						Text texto = new Text(0,0,cadenaJSON);
						pistaMeta.insertEvent(texto);
					}
				}
			}
			int velocidadNota=velocidad;
			// A NoteOn with velocity 0 means note-off in MIDI, so the chord opener is raised to at
			// least 1. cambiaAcordeGrabacion still gets the raw value.
			if(tipoEvento==2){velocidadNota=Math.max(1,velocidad);}
			NoteOn noteOn=new NoteOn(0,tipoEvento+1,nota,velocidadNota);
			pistaInicial.insertEvent(noteOn);
			ponInstrumentosIniciales();
			if(tipoEvento==2){cambiaAcordeGrabacion(velocidad);}
			recogeCuerdasSonando();
			// grabando is set only after every track exists.
			grabando=true;
		}

		/**
		 * guitarra false hooks the live-notes stream and true hooks the playback stream. The other
		 * pedal methods follow the same mapping.
		 */
		public void iniciaStreamChorus(boolean guitarra){
			if(!guitarra){idChorus=PedalesClasicos.enganchaChorus(streamToques);}
			else {//para el correspondiente stream
				idChorusAcompañamiento=PedalesClasicos.enganchaChorus(streamReproduccion);
			}
		}
		public void iniciaStreamEcho(boolean guitarra){
			//enganchamos el delay al canal
			if(!guitarra){idEcho=PedalesClasicos.enganchaDelay(streamToques);}
			else {
				acompañamientoDelayId = PedalesClasicos.enganchaDelay(streamReproduccion);
			}
		}
		public void iniciaStreamFichero(String nombre,boolean predeterminados,boolean suscrito){
			if (predeterminados) {//iniciamos el stream de reproducción
				try {
					InputStream recurso=null;
					if(!suscrito){
					recurso=getAssets().open("music/"+nombre);
					}else{
						recurso=getAssets().open("musicpremium/"+nombre);
					}
					ByteBuffer buffer=ByteBuffer.allocate(recurso.available());
					while (recurso.available()>0) {
						byte valor=(byte)recurso.read();
						buffer.put(valor);
					}
					recurso.close();

					// position() is the count of bytes actually read, which is used as the stream
					// length.
					streamReproduccion= BASSMIDI.BASS_MIDI_StreamCreateFile(buffer,0,buffer.position(),0,0);

				} catch (IOException exception) {exception.printStackTrace();}
			} else {
				streamReproduccion = BASSMIDI.BASS_MIDI_StreamCreateFile(getFilesDir()+"//"+nombre,0,0,0,0);
			}
			// Only files under "tablaturas/" that are not bundled assets count as app tablatures.
			// They get a second stream of the same file for the accompaniment.
			tablaturaPerteneceAApp =(!predeterminados)&&(nombre.startsWith("tablaturas/"));//si la tablatura pertenece a la aplicación
			streamAcompanamiento=0;
			if((tablaturaPerteneceAApp)&&(streamReproduccion!=0)) {
				streamAcompanamiento=BASSMIDI.BASS_MIDI_StreamCreateFile(getFilesDir()+"//"+nombre,0,0,0,0);
				if(streamAcompanamiento!=0) {
					BASS.BASS_ChannelSetAttribute(streamAcompanamiento, 13,0.25f);
					BASS.BASS_ChannelSetAttribute(streamAcompanamiento, 73729,70.0f);
					BASSMIDI.BASS_MIDI_StreamSetFilter(streamAcompanamiento, true, filtroMidi, null);
					// Linking makes play, pause and stop on the main stream apply to the
					// accompaniment too.
					BASS.BASS_ChannelSetLink(streamReproduccion,streamAcompanamiento);
				}
				utilidades.ClaseUtilidad.Logg("acompañamiento en su sonido: "+streamAcompanamiento+" error "+BASS.BASS_ErrorGetCode());
			}

			// This must run after tablaturaPerteneceAApp and streamAcompanamiento are set, because
			// it branches on both.
			actualizaFuentes();
			BASS.BASS_ChannelSetAttribute(streamReproduccion, 13, 0.0F);
			BASS.BASS_ChannelSetAttribute(streamReproduccion, 73729,70.0f);

			limpiaContadores();
			try {
				BASSMIDI.BASS_MIDI_StreamSetFilter(streamReproduccion, true, filtroMidi, null);
			}catch(Exception e){}
			// The accompaniment buffer is filled before the linked play starts.
			if(streamAcompanamiento!=0) {
				BASS.BASS_ChannelUpdate(streamAcompanamiento, 0);
			}
			BASS.BASS_ChannelPlay(streamReproduccion,false);
			// With MIXTIME the end sync runs on the mixing thread, not the UI thread.
			BASS.BASS_ChannelSetSync(streamReproduccion,BASS.BASS_SYNC_END|BASS.BASS_SYNC_MIXTIME,0,syncFinal,0);

			long interruptor=BASS.BASS_ChannelGetLength(streamReproduccion,BASS.BASS_POS_BYTE);
			BASS.BASS_ChannelBytes2Seconds(streamReproduccion,interruptor);
		}
		public void iniciaStreamFlanger(boolean guitarra){
			if(!guitarra){idFlanger=PedalesClasicos.enganchaFlanger(streamToques);}
			else {
				idFlangerAcompanamiento = PedalesClasicos.enganchaFlanger(streamReproduccion);
			}

		}
		public void iniciaStreamOverdrive(boolean guitarra){
			// guitarra true selects the accompaniment overdrive, false the guitar one.
			final PedalOverdrive overdrive=guitarra?overdriveAcompanamiento:overdriveGuitarra;
			int canalActivo=dameCanal(guitarra);
			overdrive.engancha(canalActivo);
		}
		public void iniciaStreamReverb(boolean guitarra){
			if(!guitarra) {idReverb=PedalesClasicos.enganchaReverb(streamToques);}
			else {
				idReverbAcompanamiento = PedalesClasicos.enganchaReverb(streamReproduccion);
			}

		}
		public void inicializaBass(){
			utilidades.ClaseUtilidad.Logg("inicializa bass");
			SharedPreferences misPreferencias=getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
			boolean grabacionExterna=misPreferencias.getBoolean(ConstantesYBancos.CADENA_GRABACION_EXTERNA_PANTALLA,false);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER,4);
			BASS.BASS_SetConfig(53,4);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP,1);
			if(!grabacionExterna){
				utilidades.ClaseUtilidad.Logg("grabacion desactivada");
				BASS.BASS_SetConfig(62,-1);
			}else{
				utilidades.ClaseUtilidad.Logg("grabacion activada");
				BASS.BASS_SetConfig(62,0);

			}
			// If init fails, BASS_Start and the FLAC plugin are skipped.
			if (!BASS.BASS_Init(-1, 44100, 0)) {
				return;
			}

			utilidades.ClaseUtilidad.Logg("inicializa bass correcto");
			BASS.BASS_Start();
			BASS.BASS_PluginLoad("libbassflac.so", 0);
		}

		public boolean isBassStarted(){
			boolean iniciado=false;
			if(BASS.BASS_IsStarted()!=0 ){iniciado=true;}
			return iniciado;
		}

		public boolean legatoCuerdasActivo(){
			// Legato is on in every view mode except 2.
			return viewMode!=2;
		}

		public void paraEfectos(boolean guitarra){//quita los efectos del stream de toques o del de reproducción
			final EfectosBassFx efectos=guitarra?efectosAcompanamiento:bassEffects;
			efectos.quitaTodos();
			int canalActivo;
			canalActivo=dameCanal(guitarra);
			if(!guitarra) {
				PedalesClasicos.quita(canalActivo, idFlanger);
				PedalesClasicos.quita(canalActivo, idEcho);
				PedalesClasicos.quita(canalActivo, idChorus);
				PedalesClasicos.quita(canalActivo, idReverb);
				overdriveGuitarra.quita();
			}else {
				PedalesClasicos.quita(canalActivo, idFlangerAcompanamiento);
				PedalesClasicos.quita(canalActivo, acompañamientoDelayId);
				PedalesClasicos.quita(canalActivo, idChorusAcompañamiento);
				PedalesClasicos.quita(canalActivo, idReverbAcompanamiento);
				overdriveAcompanamiento.quita();
			}
		}

		public void paraNota(int nota){
			// nota packs string and fret as string*trastesPorCuerda+fret, and the string index
			// doubles as the MIDI channel. For example, nota 57 gives string 2, fret 7, and MIDI
			// note 50+7=57. nota must be below 6*25=150 or cuerdasAfinacion is indexed out of
			// range.
			int canal= nota/trastesPorCuerda;
			int notaMidi=nota%trastesPorCuerda+cuerdasAfinacion[canal];
			int nota2=ajustaNota(notaMidi,canal);
			// Velocity 0 releases the note.
			BASSMIDI.BASS_MIDI_StreamEvent(streamToques, canal, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota2, 0));
			if (estaGrabando()) {
				// The file receives notaMidi as it was before ajustaNota, not the value actually
				// sounded.
				paraNotaFicheroMidi(notaMidi,0,canal);
			}
		}

		public void paraNotaFicheroMidi(int nota,int itipoEvento,int canal){
			NoteOff evento=null;
			int canalFinal=0;
			// A type of 0 writes on channel 0, 1 on channel 5, and any other value on channel 6.
			switch(itipoEvento){
				case 0:canalFinal=0;break;
				case 1:canalFinal=5;break;
				default:canalFinal=6;break;
			}
			// This uses the same 480/500 scale as the closing event but without the 500 offset, so
			// releases land at the moment they happen.
			long tick=(long)(tiempoTranscurrido()*480.0f/500.0f);
			evento=new NoteOff(tick,canalFinal,nota,0);

			switch(canal){
				case 0:pistaMiGrave.insertEvent(evento);break;
				case 1:pistaLa.insertEvent(evento);break;
				case 2:pistaRe.insertEvent(evento);break;
				case 3:pistaSol.insertEvent(evento);break;
				case 4:pistaSi.insertEvent(evento);break;
				case 5:pistaMiAgudo.insertEvent(evento);break;
				// Events for a string outside 0..5 are dropped without notice.
				default:break;
			}
		}
		public void paraReproduccion(){BASS.BASS_ChannelStop(streamReproduccion);}

		public void paraStreamReproduccion() {
			BASS.BASS_ChannelStop(streamReproduccion);
			BASS.BASS_StreamFree(streamReproduccion);
			if(streamAcompanamiento!=0) {
				BASS.BASS_ChannelStop(streamAcompanamiento);
				BASS.BASS_StreamFree(streamAcompanamiento);
				streamAcompanamiento=0;
			}
		}

		public void paraStreamToques() {
			utilidades.ClaseUtilidad.Logg("para stream toques");

			BASS.BASS_ChannelStop(streamToques);
			BASSMIDI.BASS_MIDI_FontFree(streamToques);
		}

		public void paraTodasNotas(){
			// All-notes-off is sent on channels 0 to stringCount-1, one per string.
			for (int i = 0; i < stringCount; i++) {
				BASSMIDI.BASS_MIDI_StreamEvent(streamToques, i, BASSMIDI.MIDI_EVENT_NOTESOFF, 0);
			}
		}

		public void pausaBass(){
			boolean valor=BASS.BASS_Pause();
			utilidades.ClaseUtilidad.Logg("se pausa bass "+valor);
		}
		public void pausaFichero(boolean pausa){
			if(streamReproduccion==0){return;}
			if(pausa){
				BASS.BASS_ChannelPause(streamReproduccion);
			}else{
				BASS.BASS_ChannelPlay(streamReproduccion,false);
			}
		}

		public void pausaStreamToques(){
			BASS.BASS_ChannelPause(streamToques);
		}

		public void ponChorus(boolean guitarra,float rate,float depth,float delay,float feedback){
			PedalesClasicos.ponChorus(guitarra?idChorusAcompañamiento:idChorus,rate,depth,delay,feedback);
		}
		public void ponEcho(boolean guitarra,float delay,float echo,float wetDry){
			PedalesClasicos.ponDelay(guitarra?acompañamientoDelayId:idEcho,delay,echo,wetDry);
		}
		public void ponFlanger(boolean guitarra,float wetDry,float speed,float range,float phase){
			PedalesClasicos.ponFlanger(guitarra?idFlangerAcompanamiento:idFlanger,wetDry,speed,range,phase);
		}

		public void ponLegatoCuerdas(){
			 aplicaLegato();
		}

		public void ponOverdrive(boolean guitarra,float fGain,float fDrive,float fTone,float fLevelGuitarra,float fLevelBajo){
			final PedalOverdrive overdrive=guitarra?overdriveAcompanamiento:overdriveGuitarra;
			overdrive.pon(fGain,fDrive,fTone,fLevelGuitarra,fLevelBajo);
		}

		public void ponPackAcordes(){
			utilidades.ClaseUtilidad.Logg("pon  pack acordes");
			if (fuentes!=null) {
				// The first font entry is changed in place. Source preset 1 is mapped to preset 0
				// for the chord pack, and quitaPackAcordes maps preset 0 back. The |1 passes a
				// count of one entry.
				BASSMIDI.BASS_MIDI_FONTEX miFuente=fuentes[0];//actualizamos el tipo fuente que ya existe.
				miFuente.spreset=1;
				miFuente.sbank=0;
				miFuente.dpreset=0;
				miFuente.dbank=0;
				miFuente.dbanklsb=0;
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamToques, fuentes, BASSMIDI.BASS_MIDI_FONT_EX|1);
				actualizaFuentes();
				BASS.BASS_ChannelSetAttribute(streamReproduccion, 73729, 70.0f);
			}
		}

		public void ponPosicionStreamArchivo(double posicion){
			// contadorSalto is volatile so other threads see that a jump happened.
			contadorSalto++;
			// Both streams move to the same tick in one block, so the linked pair stay aligned.
			// Any fraction of the position is dropped.
			ejecutaPausado(() -> {
				BASS.BASS_ChannelSetPosition(streamReproduccion, (long) posicion, BASSMIDI.BASS_POS_MIDI_TICK);
				if(streamAcompanamiento!=0) {BASS.BASS_ChannelSetPosition(streamAcompanamiento, (long) posicion, BASSMIDI.BASS_POS_MIDI_TICK);}
			});
			if(streamAcompanamiento!=0) {
				utilidades.ClaseUtilidad.Logg("salto: guitarra " + BASS.BASS_ChannelGetPosition(streamReproduccion, BASS.BASS_POS_BYTE) + " acompañamiento " + BASS.BASS_ChannelGetPosition(streamAcompanamiento, BASS.BASS_POS_BYTE));
			}
			limpiaContadores();
		}

		public void ponReverb(boolean guitarra,float gain,float mix,float mezcla,float tamaño){
			PedalesClasicos.ponReverb(guitarra?idReverbAcompanamiento:idReverb,gain,mix,mezcla,tamaño);
		}

		public void ponSyncBucle(long longitud,final Runnable runnable){
			// Any earlier loop sync is removed first, so at most one exists.
			quitaSyncBucle();
			if(streamReproduccion==0){return;}
			// The sync fires on a BASS thread. The runnable is handed to the UI thread.
			idSyncBucle = BASS.BASS_ChannelSetSync(streamReproduccion,65541, longitud, (handle, channel, data, user) -> actividadExterna().runOnUiThread(runnable),0);
		}
	 public void ponTransposicion(int semitonos){
			transposicion=semitonos;
	 }

		public void ponVelocidad(final float fVelocidad){
			ejecutaPausado(() -> {
				BASS.BASS_ChannelSetAttribute(streamReproduccion, 73736, fVelocidad);
				if (streamAcompanamiento != 0) {
					BASS.BASS_ChannelSetAttribute(streamAcompanamiento, 73736, fVelocidad);
					// After a speed change, the accompaniment is moved to the main stream's tick
					// so the two do not drift.
					BASS.BASS_ChannelSetPosition(streamAcompanamiento, BASS.BASS_ChannelGetPosition(streamReproduccion, BASSMIDI.BASS_POS_MIDI_TICK), BASSMIDI.BASS_POS_MIDI_TICK);
				}
			});

		}
		public void ponVolumenPista(int pista,float fVolumen){
			//las pistas desde la 8 van al stream de acompañamiento si existe
			int objetoReal=streamAcompanamiento;
			// Tracks 8 and up go to the accompaniment stream when it exists, otherwise everything
			// goes to the main stream. Each track has its own attribute, 73984 plus the track
			// number.
			if((objetoReal==0)||(pista<8)){objetoReal=streamReproduccion;}
			if(objetoReal!=0) {
				BASS.BASS_ChannelSetAttribute(objetoReal, 73984 + pista, fVolumen);
			}
		}
		public void quitaPackAcordes(){
			utilidades.ClaseUtilidad.Logg("quita pack acordes");
			if ((fuentes==null)||(fuentes.length==0)) {return;}
			try {
				BASSMIDI.BASS_MIDI_FONTEX miFuente = fuentes[0];//actualizamos el tipo fuente que ya existe.
				miFuente.spreset = 0;
				miFuente.sbank = 0;
				miFuente.dpreset = 0;
				miFuente.dbank = 0;
				miFuente.dbanklsb = 0;
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamToques,fuentes, BASSMIDI.BASS_MIDI_FONT_EX|1);
				actualizaFuentes();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		public void quitaSyncBucle(){
			// The stored id is cleared even when there is no stream to remove it from.
			if(idSyncBucle!=0){
				if(streamReproduccion!=0) {BASS.BASS_ChannelRemoveSync(streamReproduccion, idSyncBucle);}
			}
			idSyncBucle=0;
		}
		public void reanudaBASS(){
			boolean iniciado=BASS.BASS_Start();
			utilidades.ClaseUtilidad.Logg("Se reanuda bass es "+iniciado);
		}
		public void reanudaStramToques(){
			boolean error=BASS.BASS_ChannelPlay(streamToques,false);
			utilidades.ClaseUtilidad.Logg("se reanuda stream toques es "+error);
		}

		public void tocaNota(int nota,int velocidad){
			int canal= nota/trastesPorCuerda;
			int notaMidi=nota%trastesPorCuerda+cuerdasAfinacion[canal];
			int nota2=ajustaNota(notaMidi,canal);
			int idMensaje=BASS.Utils.MAKEWORD(nota2, velocidad);
			BASSMIDI.BASS_MIDI_StreamEvent(streamToques, canal, BASSMIDI.MIDI_EVENT_NOTE, idMensaje);
			if (estaGrabando()) {
				agregaNotaFicheroMidi(notaMidi,0,canal,velocidad);
			}
		}

		public void tocaNotaReatacando(int nota,int velocidad){
			// reatacando is 1 only for the length of this tocaNota call.
			reatacando=1;
			tocaNota(nota,velocidad);
			reatacando=0;
		}

		/**
		 * The main stream always gets only the first font. A tablature owned by the app also gets
		 * an accompaniment stream, which receives that first font followed by every accompaniment
		 * font that loaded.
		 */
		void actualizaFuentes(){
			if(streamReproduccion==0){return;}
			if ((fuentes==null)) return;
			if (!tablaturaPerteneceAApp){
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamReproduccion, fuentes, BASSMIDI.BASS_MIDI_FONT_EX|1);
				return;
			}
			//si las reproduce la tablatura
				if(fuentesAcompanamiento ==null){
					fuentesAcompanamiento =new int[ficherosAcompanamiento.length];
					for(int j = 0; j<ficherosAcompanamiento.length; j++){
						fuentesAcompanamiento[j]=BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getAssets(), "acompanamiento/"+ficherosAcompanamiento[j]),0);
						if(fuentesAcompanamiento[j]!=0) {BASSMIDI.BASS_MIDI_FontSetVolume(fuentesAcompanamiento[j], ganancias[j]);}
					}
				}
			BASSMIDI.BASS_MIDI_FONTEX[] fuentesEx=new BASSMIDI.BASS_MIDI_FONTEX[1+ficherosAcompanamiento.length];//reservamos el espacio y lo rellenamos a medida que se pueda
				fuentesEx[0]=fuentes[0];
			int contador=1;
			for(int j = 0; j<ficherosAcompanamiento.length; j++){
					if (fuentesAcompanamiento[j]!=0){
					BASSMIDI.BASS_MIDI_FONTEX fuente = new BASSMIDI.BASS_MIDI_FONTEX();
					fuente.font=fuentesAcompanamiento[j];
					// Each preset row is {spreset, sbank, dpreset, dbank}. configuracionPresets
					// and ganancias must have one entry per accompaniment file.
					fuente.spreset=configuracionPresets[j][0];
					fuente.sbank=configuracionPresets[j][1];
					fuente.dpreset=configuracionPresets[j][2];
					fuente.dbank=configuracionPresets[j][3];
					fuente.dbanklsb=0;
					fuentesEx[contador]=fuente;
					contador=contador+1;
					}
			}
			BASSMIDI.BASS_MIDI_StreamSetFonts(streamReproduccion,fuentes,BASSMIDI.BASS_MIDI_FONT_EX|1);
			if(streamAcompanamiento!=0) {
				// Unused slots from failed fonts are trimmed, so the count passed matches the
				// array. For example, with 4 files and one failure, contador is 4.
				fuentesEx= Arrays.copyOf(fuentesEx,contador);
				BASSMIDI.BASS_MIDI_StreamSetFonts(streamAcompanamiento,fuentesEx,BASSMIDI.BASS_MIDI_FONT_EX|contador);
			}
		}

		private GuitarSoloHDActivity actividadExterna(){return GuitarSoloHDActivity.this;}
	}

	interface ListenerValor{
		void aplicaValor(float valor);
	}

	static final class ChipPopup{
		int alto;
		int ancho;
		ScrollView scroll;
		int posX;
		int height;
	}
	private static class BendTouch{
			boolean activa=true;
			boolean legato=true;
			int fret;
			float bend;
			int string;
			boolean bending;

			BendTouch (int _fret,float _bend,int _string,boolean _bending){
				fret=_fret;
				bend=_bend;
				string=_string;
				bending=_bending;
			}
	}
}
