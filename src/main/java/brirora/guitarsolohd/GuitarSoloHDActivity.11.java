package brirora.guitarsolohd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.notificaciones.NotificacionHelper;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;
import utilidades.ClaseUtilidad;
import utilidades.ConstantesYBancos;

public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener {
  static int fretsPerString = 25;
  ImageView imagenSecundaria;
  LinearLayout layoutBarra;
  VistaTab vistaTab;
  TextView etiquetaInfo;
  TextView etiquetaSesion;
  private float[] valoresGuardados;
  ImageView botonAcompanamiento;
  ImageView imagenPrincipal;
  RelativeLayout layoutRaiz;
  String nombreCancion;
  int modoActual;
  int contadorActual;
  ControladorBanner controladorBanner;
  NotificacionHelper notificacionHelper;
  ToggleButton botonReproducir;
  private Drawable drawablePrincipal;
  ClaseMidi claseMidi;
  ToggleButton botonModo;
  Button botonMenu;
  ToggleButton botonEfecto;
  final int constanteInicio;
  final int constanteMedia;
  int nivel;
  final int constanteFin;
  long momentoInicio;
  int posicion;
  int indice;
  int seleccion;
  boolean activo;
  Boolean opcionActiva;
  Boolean enPrimerPlano;
  boolean cargado;
  boolean pausado;
  boolean iniciado;
  JSONObject sesionJson;
  private Gson gson;
  String rutaFichero;
  long ultimoRegistro;
  int stringCount;
  long ultimaPulsacion;

  void preparaSesion() {
    sesionJson = null;
    try {
      // Malformed session text is treated as no session.
      if (vistaTab.textoSesion != null) {
        sesionJson = new JSONObject(vistaTab.textoSesion);
      }
    } catch (Exception e) {
      // una sesion no valida se trata como si no hubiera sesion
    }
    boolean hayAcompanamiento = sesionJson != null && sesionJson.optJSONArray("acompanamiento") != null
        && sesionJson.optJSONArray("acompanamiento").length() > 0;
    botonAcompanamiento.setVisibility(hayAcompanamiento ? View.VISIBLE : View.GONE);
    etiquetaSesion.setVisibility(sesionJson != null ? View.VISIBLE : View.GONE);
    // The help is shown only until the preference is set. It waits 900 ms and shows only if the
    // activity is still in front and a session still exists.
    if (sesionJson != null && !getSharedPreferences("Preferencias", 0).getBoolean("ayudaBarraVista", false)) {
      layoutBarra.postDelayed(() -> {
        if (enPrimerPlano && sesionJson != null) {
          showHelp(true);
        }
      }, 900L);
    }
  }

  int cargaTablatura(String nombre, boolean desdeAssets, boolean premium) {
    try (InputStream stream = desdeAssets
        ? getAssets().open((premium ? "musicpremium/" : "music/") + nombre)
        : new FileInputStream(new File(getFilesDir(), nombre))) {
      // Same open-string tuning as cuerdasAfinacion. Any failure, including a missing file,
      // returns 0.
      return vistaTab.lee(stream, new int[]{40, 45, 50, 55, 59, 64}, fretsPerString);
    } catch (Exception e) {
      return 0;
    }
  }

  void ocultaBarrasSistema() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat controller =
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    controller.hide(WindowInsetsCompat.Type.systemBars());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  public void estableceSourceImage(ImageView view, int recurso) {
    view.setImageDrawable(ResourcesCompat.getDrawable(getResources(), recurso, getTheme()));
    // Only the main image drives the background check and the fretboard refresh.
    if (view == imagenPrincipal) {
      drawablePrincipal = view.getDrawable();
      checkBackgroundChanged();
      refreshFretboardLater();
    }
  }

  private static class BlurGlowView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF drawRect = new RectF();
    private Bitmap blurBitmap;
    private int blurOffsetX;
    private int blurOffsetY;
    private int blurSourceWidth;
    private int blurSourceHeight;
    private float shift;
    private boolean blurErrorReported;

    BlurGlowView(Context context) {
      super(context);
      setWillNotDraw(false);
    }

    /**
     * Looked up by name, falling back to the first constant. A failure is reported only once per
     * view, and null disables the glow.
     */
    private BlurMaskFilter.Blur findNormalBlur() {
      try {
        BlurMaskFilter.Blur[] values = BlurMaskFilter.Blur.values();
        for (BlurMaskFilter.Blur value : values) {
          if ("NORMAL".equals(value.name())) return value;
        }
        return values.length > 0 ? values[0] : null;
      } catch (Throwable t) {
        if (!blurErrorReported) {
          blurErrorReported = true;
          FirebaseCrashlytics.getInstance().recordException(t);
        }
        return null;
      }
    }

    void setShift(float value) {
      shift = value;
      invalidate();
    }

    /**
     * Returns false for non-bitmap or recycled sources, leaving any earlier blurBitmap in place.
     */
    boolean setSourceDrawable(Drawable drawable) {
      if (!(drawable instanceof BitmapDrawable)) return false;
      Bitmap source = ((BitmapDrawable) drawable).getBitmap();
      if (source == null || source.isRecycled()) return false;
      BlurMaskFilter.Blur blur = findNormalBlur();
      if (blur == null) return false;
      Paint blurPaint = new Paint();
      blurPaint.setMaskFilter(new BlurMaskFilter(13f, blur));
      int[] offset = new int[2];
      try {
        // extractAlpha returns the offset where the blurred mask sits relative to the source. It
        // is usually negative, because the blur spreads past the edges.
        blurBitmap = source.extractAlpha(blurPaint, offset);
      } catch (Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        blurBitmap = null;
        return false;
      }
      blurOffsetX = offset[0];
      blurOffsetY = offset[1];
      blurSourceWidth = source.getWidth();
      blurSourceHeight = source.getHeight();
      invalidate();
      return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Skips drawing before layout and avoids dividing by a zero source size.
      if (blurBitmap == null || blurSourceWidth == 0 || blurSourceHeight == 0
          || getWidth() == 0 || getHeight() == 0) return;
      // Maps source pixels to view pixels, e.g. a 1000-px source in a 500-px view gives a scale of
      // 0.5, and an offset of -13 becomes -6.5.
      float scaleX = (float) getWidth() / blurSourceWidth;
      float scaleY = (float) getHeight() / blurSourceHeight;
      drawRect.set(
          blurOffsetX * scaleX,
          blurOffsetY * scaleY + shift,
          (blurOffsetX + blurBitmap.getWidth()) * scaleX,
          (blurOffsetY + blurBitmap.getHeight()) * scaleY + shift);
      paint.setColor(0xB3000000);
      canvas.drawBitmap(blurBitmap, null, drawRect, paint);
    }
  }

  public class ClaseMidi {
    private MidiTrack pistaInicial;
    private MidiTrack pistaCuerda1;
    private MidiTrack pistaCuerda2;
    private MidiTrack pistaCuerda3;
    private MidiTrack pistaCuerda4;
    private MidiTrack pistaCuerda5;
    private MidiTrack pistaCuerda6;
    private MidiTrack pistaExtra;
    private MidiTrack pistaAcordes;
    private BASSMIDI.BASS_MIDI_FONTEX[] fuentes;
    private int streamToques = 0;
    int canalReproduccion = 0;
    private int fuenteActual = 0;
    private int numeroPack = 0;
    final int[] cuerdasAfinacion = {40, 45, 50, 55, 59, 64 };
    private boolean grabando = false;
    private final int tipoNotaCero = 0;
    private final int tipoNotaUno = 1;
    private final int canalInicial = 2;
    private final int tipoNotaCinco = 5;
    private final int canalFinal = 6;
    int canalAcordes = 10;
    int idEcho = 0, idFlanger = 0, idChorus = 0;
    int canalActivo = 0;
    int bancoActivo = 0;
    int idFlangerAcompanamiento = 0;
    int controlActual = 0;
    int idReverbAcompanamiento = 0;
    final PedalOverdrive overdriveGuitarra =
        new PedalOverdrive(false, 50.0f);
    final PedalOverdrive overdriveAcompanamiento =
        new PedalOverdrive(false, 50.0f);
    private int desplazamiento = 2;
    boolean banderaLegato = false;
    int streamAcompanamiento = 0;
    private int[] fuentesAcompanamiento = null;
    // drum_pack4, bass_picked, grand_piano, synth_pad, flute, choirs, synth_lead
    private final String[] ficherosAcompanamiento = {"drum_pack4.sf2pack", "bass_picked.sf2pack", "grand_piano.sf3", "synth_pad.sf2pack", "flute.sf2pack", "choirs.sf3", "synth_lead.sf2pack"};
    private final int[][] configuracionPresets = {{0, 0, 0, 128}, {1, 0, 33, 0}, {0, 0, 1, 0}, {0, 0, 89, 0}, {0, 0, 73, 0}, {0, 0, 52, 0}, {0, 0, 81, 0}     };
    private final float[] ganancias = {0.69f, 1.0f, 2.36f, 1.21f, 0.89f, 1.08f, 0.64f};
    private int reatacando = 0;
    BASS.SYNCPROC syncFinReproduccion;
    BASSMIDI.MIDIFILTERPROC filtroEventos;
    final int[][] contadorNotas = new int[6][128];
    final int[] notasCuerdaA = {-1, -1, -1, -1, -1, -1};
    final int[] notasCuerdaB = {-1, -1, -1, -1, -1, -1};
    final int[] notasCuerdaC = {-1, -1, -1, -1, -1, -1};
    private int contadorEventos = 0;
    long inicioGrabacion = 0L;

    public ClaseMidi() {
      // Al terminar la reproduccion se espera medio segundo y se pulsa el boton de reproducir
      syncFinReproduccion = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
          // The delay runs on a new thread so the sync callback returns at once. The button click
          // is handed to the UI thread.
          new Thread(new Runnable() {
            @Override
            public void run() {
              SystemClock.sleep(500L);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  botonReproducir.performClick();
                }
              });
            }
          }).start();
        }
      };
      filtroEventos = new BASSMIDI.MIDIFILTERPROC() {
        @Override
        public boolean MIDIFILTERPROC(int handle, int track, BASSMIDI.BASS_MIDI_EVENT event, boolean seeking,
            Object user) {
          return filtraEvento(track, event);
        }
      };
    }

    /**
     * Playback is paused only if an accompaniment stream exists and is playing. It resumes without
     * restart, so position is kept. The accompaniment buffer is refreshed after the action so the
     * change is heard.
     */
    private void ejecutaPausado(Runnable accion) {
      final boolean estabaReproduciendo =
          streamAcompanamiento != 0 && BASS.BASS_ChannelIsActive(canalReproduccion) == BASS.BASS_ACTIVE_PLAYING;
      if (estabaReproduciendo) BASS.BASS_ChannelPause(canalReproduccion);
      accion.run();
      if (streamAcompanamiento != 0) BASS.BASS_ChannelUpdate(streamAcompanamiento, 0);
      if (estabaReproduciendo) BASS.BASS_ChannelPlay(canalReproduccion, false);
    }

    private void insertaEvento(int type, int value, int string, long tick) {
      // A negative tick means "now". Milliseconds map to ticks at 480 per 500 ms, e.g. 1000 ms ->
      // 960 ticks. aplicaLegatoCanales passes 0 so its settings sit at the start of each track.
      final long resolvedTick =
          tick >= 0 ? tick : (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      Controller event = new Controller(resolvedTick, 0, type, value);
      switch (string) {
        case 0:
          pistaCuerda1.insertEvent(event);
          break;
        case 1:
          pistaCuerda2.insertEvent(event);
          break;
        case 2:
          pistaCuerda3.insertEvent(event);
          break;
        case 3:
          pistaCuerda4.insertEvent(event);
          break;
        case 4:
          pistaCuerda5.insertEvent(event);
          break;
        case 5:
          pistaCuerda6.insertEvent(event);
          break;
      }
    }

    private void aplicaLegato() {
      if (streamToques == 0) return;
      boolean legato = legatoCuerdasActivo();
      for (int cuerda = 0; cuerda < stringCount; cuerda++) {
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 22, legato ? 2 : 0);
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 20, legato ? 40 : 0);
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 19, 0);
        BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 27, legato ? 90 : 64);
      }
    }

    /**
     * Consumes one pending count for this note. The hinted string wins if it has a count;
     * otherwise the lowest-index string that has one. With no count anywhere, nothing is
     * decremented and the hint (or 0) is returned. Counts never go below zero.
     */
    final int asignaCuerda(int nota, int histBiasUno) {
      // Notes outside 0..127 would index past contadorNotas, so they map to string 0 untouched.
      if (nota < 0 || nota >= 128) return 0;
      int cuerda = -1;
      if (histBiasUno >= 0 && histBiasUno < stringCount && contadorNotas[histBiasUno][nota] > 0) {
        cuerda = histBiasUno;
      }
      for (int cuerdaTmp = 0; cuerda == -1 && cuerdaTmp < stringCount; cuerdaTmp++) {
        if (contadorNotas[cuerdaTmp][nota] > 0) {
          cuerda = cuerdaTmp;
        }
      }
      if (cuerda == -1) {
        return (histBiasUno >= 0 && histBiasUno < stringCount) ? histBiasUno : 0;
      }
      contadorNotas[cuerda][nota]--;
      return cuerda;
    }

    private long tiempoTranscurrido() {
      return System.currentTimeMillis() - inicioGrabacion;
    }

    private void aplicaLegatoCanales() {
      boolean legato = legatoCuerdasActivo();
      for (int cuerda = 0; cuerda < stringCount; cuerda++) {
        insertaEvento(68, legato ? 127 : 0, cuerda, 0);
        if (legato) {
          insertaEvento(5, 40, cuerda, 0);
          insertaEvento(72, 90, cuerda, 0);
        }
      }
    }

    final int ajustaNota(int nota, int cuerda) {
      int pista = cuerda >= 0 && cuerda < stringCount ? getHintOffset(cuerda) : 0;
      // With the default desplazamiento of 2 the transpose term is zero, e.g. 4 adds 2 to every
      // note, plus the per-string hint offset.
      return nota + (desplazamiento - 2) + pista;
    }

    private void reiniciaInicio() {
      inicioGrabacion = System.currentTimeMillis();
    }

    final boolean filtraEvento(int handle, BASSMIDI.BASS_MIDI_EVENT event) {
      // Track index minus one is the string, so track 0 and tracks at or past stringCount are
      // skipped. Only channel-0 events pass.
      int cuerda = handle - 1;
      if (event.chan != 0 || cuerda < 0 || cuerda >= stringCount) return false;
      // Type-1 events whose high byte is zero are dropped here, before the allow-list below, so
      // they never reach the live stream.
      if (event.event == 1 && BASS.Utils.HIBYTE(event.param) == 0) return false;
      boolean ctrlPortamento = event.event == 64 && BASS.Utils.LOBYTE(event.param) == 68;
      if (!(event.event == 1 || event.event == 4
          || ctrlPortamento || event.event == 20
          || event.event == 27 || event.event == 21)) {
        return false;
      }
      // Each string is replayed on its own stream channel (0..stringCount-1). These are the same
      // channels aplicaLegato configures, so recorded and live notes share per-string settings.
      event.chan = cuerda;
      // Controller 68 becomes event 22 with 2 or 0, the same values aplicaLegato sends live. The
      // 127/0 that aplicaLegatoCanales records therefore replays as on/off.
      if (ctrlPortamento) {
        event.event = 22;
        event.param = BASS.Utils.HIBYTE(event.param) >= 64 ? 2 : 0;
      } else if (event.event == 21) {
        // Slide targets get the same per-string offset as live slides in deslizaNota.
        event.param = ajustaNota(event.param, cuerda);
      }
      return true;
    }

    private void limpiaContadores() {
      for (int[] contadores : contadorNotas) {
        Arrays.fill(contadores, 0);
      }
      // -1 marks a string with no note.
      Arrays.fill(notasCuerdaA, -1); Arrays.fill(notasCuerdaB, -1); Arrays.fill(notasCuerdaC, -1);
    }

    public void agregaNotaFicheroMidi(int nota, int tipoNota, int cuerda, int vel) {
      int tipo;
      if (tipoNota == 0) {
        tipo = tipoNotaCero;
      } else {
        // tipoNota 0 records on channel 0, 1 on channel 5, and any other value on channel 6.
        tipo = tipoNota == 1 ? tipoNotaCinco : tipoNotaCinco + 1;
      }
      long timeMultiplied = (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      ClaseUtilidad.Logg("nota / tiponota / cuerda / channel " + nota + " " + tipoNota + " " + cuerda
          + " " + tipo);
      // Only note events get the reatacando shift; pitch and controller events use the plain
      // elapsed time.
      NoteOn noteEvent = new NoteOn(timeMultiplied + reatacando, tipo, nota, vel);
      switch (cuerda) {
        case 0:
          pistaCuerda1.insertEvent(noteEvent);
          break;
        case 1:
          pistaCuerda2.insertEvent(noteEvent);
          break;
        case 2:
          pistaCuerda3.insertEvent(noteEvent);
          break;
        case 3:
          pistaCuerda4.insertEvent(noteEvent);
          break;
        case 4:
          pistaCuerda5.insertEvent(noteEvent);
          break;
        case 5:
          pistaCuerda6.insertEvent(noteEvent);
          break;
      }
    }

    public void agregaPitchFicheroMidi(int pitch, int cuerda) {
      // Clamped to 14 bits and split into two 7-bit bytes, e.g. 8192 -> LSB 0, MSB 64.
      pitch = Math.max(0, Math.min(16383, pitch));
      long track_ticks = (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      PitchBend pitchEvent = new PitchBend(track_ticks, 0, pitch & 0x7f, (pitch >> 7) & 0x7f);
      switch (cuerda) {
        case 0:
          pistaCuerda1.insertEvent(pitchEvent);
          break;
        case 1:
          pistaCuerda2.insertEvent(pitchEvent);
          break;
        case 2:
          pistaCuerda3.insertEvent(pitchEvent);
          break;
        case 3:
          pistaCuerda4.insertEvent(pitchEvent);
          break;
        case 4:
          pistaCuerda5.insertEvent(pitchEvent);
          break;
        case 5:
          pistaCuerda6.insertEvent(pitchEvent);
          break;
      }
    }

    public void cambiaAcordeGrabacion(int id) {
      long timeMultiplied = (long) (tiempoTranscurrido() * 480.0f / 500.0f);
      NoteOn noteEvent = new NoteOn(timeMultiplied, canalAcordes, id, 1);
      pistaAcordes.insertEvent(noteEvent);
    }

    public void cambiaPitch(int lsb, int msb, int string) {
      // An out-of-range string is neither played nor recorded.
      if (string < 0 || string >= stringCount) return;
      // The 16-bit word is halved, e.g. lsb 0, msb 64 -> 16384 / 2 = 8192. The recorded copy is
      // clamped to 16383 in agregaPitchFicheroMidi.
      int pitch = BASS.Utils.MAKEWORD(lsb, msb) / 2;
      BASSMIDI.BASS_MIDI_StreamEvent(streamToques, string, 4, pitch);
      if (estaGrabando()) agregaPitchFicheroMidi(pitch, string);
    }

    public int cargaFuenteToques(int paquete) {
      numeroPack = paquete;
      // The live stream is started first if it is not already playing.
      if (BASS.BASS_ChannelIsActive(streamToques) != BASS.BASS_ACTIVE_PLAYING) {
        BASS.BASS_ChannelPlay(streamToques, false);
      }
      String nombrePreset = ConstantesYBancos.dameNombrePresetPorNumero(paquete);
      BASS.Asset bassAsset = new BASS.Asset(getAssets(), nombrePreset);
      final int nuevaFuente = BASSMIDI.BASS_MIDI_FontInit(bassAsset, 0);
      fuentes = new BASSMIDI.BASS_MIDI_FONTEX[1];
      if (nuevaFuente == 0) {
        ClaseUtilidad.Logg("Error de bass " + BASS.BASS_ErrorGetCode());
      } else {
        try {
          fuentes[0] = new BASSMIDI.BASS_MIDI_FONTEX();
          fuentes[0].font = nuevaFuente;
          fuentes[0].spreset = 0;
          fuentes[0].sbank = 0;
          fuentes[0].dbank = 0;
          fuentes[0].dpreset = 0;
          fuentes[0].dbanklsb = 0;
          BASSMIDI.BASS_MIDI_StreamSetFonts(streamToques, fuentes, 16777217);
          // Handle 0 also makes this font the default for streams created later.
          BASSMIDI.BASS_MIDI_StreamSetFonts(0, fuentes, 16777217);
        } catch (NullPointerException npe) {
          // On this path the old font is not freed and fuenteActual is unchanged.
          return 0;
        }
      }
      // The previous font is freed only after the new one is assigned. If init failed, the old one
      // is still freed and fuenteActual becomes 0.
      BASSMIDI.BASS_MIDI_FontFree(fuenteActual);
      ClaseUtilidad.Logg("numero de streams " + BASS.BASS_GetConfig(41) + "  / se libera fuente " + fuenteActual);
      fuenteActual = nuevaFuente;
      return nuevaFuente;
    }

    public void creaStreamToques() {
      streamToques = BASSMIDI.BASS_MIDI_StreamCreate(16, 0, 0);
      ClaseUtilidad.Logg("Stream tocar notas es " + streamToques + " y error es " + BASS.BASS_ErrorGetCode());
      BASS.BASS_ChannelSetAttribute(streamToques, 73729, 70.0f);
      BASS.BASS_ChannelSetAttribute(streamToques, 13, 0f);
      BASS.BASS_ChannelSetAttribute(streamToques, 73731, 30.0f);
      // Legato needs an existing stream; aplicaLegato does nothing while streamToques is 0.
      aplicaLegato();
      ClaseUtilidad.Logg("Channel play es " + BASS.BASS_ChannelPlay(streamToques, false));
    }

    public boolean cuerdaSuena(int numCuerda) {
      return BASSMIDI.BASS_MIDI_StreamGetEvent(streamToques, numCuerda, 131073) > 0;
    }

    public int dameCanal(boolean reproduciendo) {
      return reproduciendo ? canalReproduccion : streamToques;
    }

    public double dameDuracionInicial() {
      long pos = BASS.BASS_ChannelGetLength(canalReproduccion, BASS.BASS_POS_BYTE);
      return BASS.BASS_ChannelBytes2Seconds(canalReproduccion, pos);
    }

    public long dameDuracionTicks() {
      return BASS.BASS_ChannelGetLength(canalReproduccion, BASSMIDI.BASS_POS_MIDI_TICK);
    }

    public int damePack() {
      return numeroPack;
    }

    public long dameTickActual() {
      return BASS.BASS_ChannelGetPosition(canalReproduccion, BASSMIDI.BASS_POS_MIDI_TICK);
    }

    public void deslizaNota(int indice, int histBiasUno, int histBiasDos) {
      // El indice codifica cuerda y traste: cuerda = indice / trastes, traste = indice % trastes
      int cuerda = indice / fretsPerString, traste = indice % fretsPerString;
      int notaMidi = cuerdasAfinacion[cuerda] + traste;
      BASSMIDI.BASS_MIDI_StreamEvent(streamToques, cuerda, 21,
          ajustaNota(notaMidi, cuerda));
      if (estaGrabando()) {
        // The recording stores the note before ajustaNota; the offset is applied again on replay.
        insertaEvento(84, notaMidi, cuerda, -1);
      }
      tocaNota(histBiasUno, histBiasDos);
    }

    public void destruyeBass() {
      long t2 = System.currentTimeMillis();
      // Streams are stopped before their fonts and BASS itself are released.
      paraStreamReproduccion();
      pausaStreamToques();
      BASSMIDI.BASS_MIDI_FontFree(fuenteActual);

      // The array is nulled so a repeated call does not free the same fonts twice.
      if (fuentesAcompanamiento != null) {
        for (int fontAcompanamiento : fuentesAcompanamiento) if (fontAcompanamiento != 0) BASSMIDI.BASS_MIDI_FontFree(fontAcompanamiento);
        fuentesAcompanamiento = null;
      }
      BASS.BASS_Stop();
      BASS.BASS_Free();
      ClaseUtilidad.Logg("BASS Destroyed Tiempo en matar bass " + (System.currentTimeMillis() - t2));
    }

    public int dimeNumeroTeclasGrabadas() {
      // This counts all events in the string tracks, including pitch bends and controllers, not
      // only notes.
      return pistaCuerda1.getSize() + pistaCuerda2.getSize() + pistaCuerda3.getSize() + pistaCuerda4.getSize() + pistaCuerda5.getSize() + pistaCuerda6.getSize();
    }

    public boolean estaGrabando() {
      return grabando;
    }

    public int estaIniciadoStreamToques() {
      return BASS.BASS_ChannelIsActive(streamToques);
    }
  }

}
