package brirora.guitarsolohd;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import brirora.lib.notificaciones.NotificacionHelper;
import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.meta.Text;

import java.io.File;
import java.util.Iterator;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;

public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener {
  static int fretsPerString = 25;
  LinearLayout chordPanel;
  RasgueoBotones botonesRasgueo;
  TextView bottomLabel;
  LinearLayout bottomLayout;
  LinearLayout leftChordColumn;
  int[] chordFingering;
  String[] chordNames;
  VistaTab tabView;
  TextView infoText;
  RelativeLayout fretboardContainer;
  NavegadorMastil fretboardNavigator;
  BlurGlowView colorSampler;
  ImageView fretboardImage;
  int imageCount;
  RelativeLayout overlayLayout;
  String extraText;
  int screenHeight;
  int alturaBarraSuperior;
  ToggleButton botonGrabar;
  NotificacionHelper notificationHelper;
  ToggleButton botonAlternar;
  Button botonOpciones;
  int anchoPantalla;
  Button botonEfectos;
  int altoPantalla;
  private Bitmap bitmap;
  VistaCuerdas stringsView;
  VistaMarcadores markersView;
  DrawerLayout drawerLayout;
  FrameLayout panelFrame;
  ClaseMidi midi;
  FrameLayout contentFrame;
  Button botonCambiarGuitarra;
  Button actionButton;
  ToggleButton botonMetronomo;
  Button actionButton2;
  ToggleButton botonBucle;
  int viewMode;
  boolean grabando2;
  String defaultSource;
  JSONObject songData;
  int chordCount;
  ToggleButton[] botonesAcorde;
  long lastRefreshMillis;
  int stringCount;
  EstadoMastil estadoMastil;
  View[] stringViews;
  private int contadorPulsos;
  private boolean botonesReintentados;
  private boolean pesoBotoneraCambiado;
  private final EfectosBassFx efectosBassFx;
  boolean opcionActiva;


  void initGraphics(boolean desdeVista) {
    utilidades.ClaseUtilidad.Logg("llamada a inicializa graficos");

    fretboardContainer.removeAllViews();

    overlayLayout = new RelativeLayout(this);

    fretboardImage = null;

    // stringViews must already have at least stringCount slots, or these loops throw.
    for (int n = 0; n < stringCount; n++)
      stringViews[n] = null;

    for (int n = 0; n < stringCount; n++)
      stringViews[n] = new ImageView(this);

    fretboardContainer.setClipChildren(false);
    fretboardContainer.setClipToPadding(false);

    colorSampler = new BlurGlowView(this);
    // Children are stacked in the order they are added. The sampler is at the bottom, then the
    // board image, the strings view, each string view and the overlay. The markers are on top.
    fretboardContainer.addView(colorSampler, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT));
    imageCount = 0;

    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);

    fretboardImage = new ImageView(this);
    fretboardImage.setAdjustViewBounds(true);
    fretboardImage.setScaleType(ImageView.ScaleType.FIT_XY);
    fretboardContainer.addView(fretboardImage, imageParams);

    RelativeLayout.LayoutParams stringsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    fretboardContainer.setGravity(Gravity.CENTER_VERTICAL);

    stringsView = new VistaCuerdas(this);
    stringsView.ponEstado(estadoMastil);
    stringsView.ponTextosZonas(getResources().getString(brirora.guitar.solo.hd.R.string.fretboard_strum_slide),
        getResources().getString(brirora.guitar.solo.hd.R.string.fretboard_pitch_bend));
    fretboardContainer.addView(stringsView, stringsParams);
    for (int n = 0; n < stringCount; n++) {
      RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      fretboardContainer.addView(stringViews[n], p);
    }

    fretboardContainer.addView(overlayLayout);

    markersView = new VistaMarcadores(this);
    markersView.ponEstado(estadoMastil);
    // The markers view is given the strings view it belongs to, so it is added after it.
    markersView.ponVistaCuerdas(stringsView);
    fretboardContainer.addView(markersView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT));

    fretboardContainer.requestLayout();
    // The listener removes itself on its first call, so this block runs once per initGraphics
    // call; sizes and the screen height are only read after the new views have been laid out.
    fretboardContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        fretboardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        screenHeight = getResources().getDisplayMetrics().heightPixels;

        if (desdeVista) {
          // situaBotones runs only when desdeVista is true, and before positionInstruments and
          // cambiaModo, so those see the button sizes already set.
          situaBotones();
        }

        positionInstruments(desdeVista);
        cambiaModo(viewMode, true, false);
      }
    });
  }


  boolean isTabVisible() {
    // True only while grabando2 is set and the tab view exists and is visible.
    return grabando2 && tabView != null
        && tabView.getVisibility() == View.VISIBLE;
  }

  public void refrescaMastil() {
    // Views may still be null before initGraphics has run, so each refresh is guarded.
    if (stringsView != null)
      stringsView.invalidate();

    if (markersView != null)
      markersView.invalidate();

    if (fretboardNavigator != null)
      fretboardNavigator.refrescaSonando();
  }


  void initChordPanel() {
    chordPanel = new LinearLayout(this);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    chordPanel.setLayoutParams(params);
    chordPanel.setOrientation(LinearLayout.HORIZONTAL);

    bottomLayout = new LinearLayout(this);
    bottomLayout.setOrientation(LinearLayout.VERTICAL);

    leftChordColumn = new LinearLayout(this);
    leftChordColumn.setOrientation(LinearLayout.VERTICAL);

    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // botonesAcorde must already hold at least chordCount slots.
    for (int n = 0; n < chordCount; n++) {
      botonesAcorde[n] = new ToggleButton(this);
      final int indiceAcorde = n;
      botonesAcorde[n].setOnClickListener(this);
      // The long-click result from editaAcorde decides whether the press is consumed.
      botonesAcorde[n].setOnLongClickListener(v -> editaAcorde(indiceAcorde));

      botonesAcorde[n].setLayoutParams(params);
      botonesAcorde[n].setAllCaps(false);
      botonesAcorde[n].setTextOn("");
      botonesAcorde[n].setTextOff("");
      botonesAcorde[n].setBackground(ContextCompat.getDrawable(this, brirora.guitar.solo.hd.R.drawable.bg_acorde));

      botonesAcorde[n].setTextColor(
          ContextCompat.getColorStateList(this, brirora.guitar.solo.hd.R.color.selector_texto_modo));

      botonesAcorde[n].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

      Typeface typeface = ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold);

      botonesAcorde[n].setTypeface(typeface);

      // The first chordCount/2 buttons go to leftChordColumn and the rest go to bottomLayout. With
      // 7 chords, indices 0–2 go to the first and 3–6 to the second.
      if (n < chordCount / 2) {
        leftChordColumn.addView(botonesAcorde[n]);
      }
      else {
        bottomLayout.addView(botonesAcorde[n]);
      }

    }

    // bottomLayout is added first, so in this horizontal panel it sits to the left of
    // leftChordColumn.
    chordPanel.addView(bottomLayout);
    chordPanel.addView(leftChordColumn);

    contentFrame.addView(chordPanel);

    // The chord panel and the strum column start hidden.
    chordPanel.setVisibility(View.GONE);

    botonesRasgueo = new RasgueoBotones(this, stringCount, new RasgueoBotones.Mastil() {

      @Override
      public void toca(int c, int t) {
        // Note calls are dropped while midi is null.
        if (midi != null)
          midi.tocaNota(c, t);
      }

      @Override
      public void para(int c) {
        if (midi != null)
          midi.paraNota(c);
      }

      @Override
      public int indiceEnAcorde(int c) {
        // Returns -1 when there is no fingering, when the string is out of range, or when the fret
        // is negative (the string is not played).
        if (chordFingering == null || c < 0 || c >= chordFingering.length) return -1;
        int t = chordFingering[c];
        // Flat index into the board: string * fretsPerString + fret. For example, string 2 at fret
        // 3 gives 2*25+3 = 53. A fret of 25 or more would overlap the next string's range.
        return t < 0 ? -1 : c * fretsPerString + t;
      }

      @Override
      public void ilumina(int t, boolean on) {
        if (on) {
          // The shared board state is changed first, then redrawn so the strings, markers and
          // navigator show it.
          estadoMastil.enciendeTraste(t);
        }
        else {
          estadoMastil.apagaTraste(t);
        }

        refrescaMastil();
      }
    });

    contentFrame.addView(botonesRasgueo.columna);
    botonesRasgueo.columna.setVisibility(View.GONE);

    bottomLabel = new TextView(this);
    bottomLabel.setText(brirora.guitar.solo.hd.R.string.pista_editar_acorde);
    bottomLabel.setTextColor(ContextCompat.getColor(this, brirora.guitar.solo.hd.R.color.color_mis_acordes));
    bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    bottomLabel.setTypeface(ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold));
    bottomLabel.setGravity(Gravity.CENTER);
    android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
    float dpLocal = dm.density;
    GradientDrawable bordes = new GradientDrawable();
    bordes.setColor(0xB3000000);
    // A 100 dp radius rounds the ends fully for any label shorter than 200 dp.
    bordes.setCornerRadius(100 * dpLocal);
    bottomLabel.setBackground(bordes);
    // Density turns dp into pixels. At density 2.0 this gives 28 px horizontal and 14 px vertical
    // padding.
    int padH = (int) (14 * dpLocal), padV = (int) (7 * dpLocal);
    bottomLabel.setPadding(padH, padV, padH, padV);
    // The hint label does not take clicks or focus, so touches on it reach the views beneath in
    // the frame.
    bottomLabel.setClickable(false);
    bottomLabel.setFocusable(false);
    bottomLabel.setVisibility(View.GONE);
    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.LEFT);
    contentFrame.addView(bottomLabel, params2);

    createDropDLabel();
  }


  void loadChordNames() {
    // There are 12 roots × 3 qualities (plain, minor, dim), so index = root*3 + quality, with
    // roots starting from Mi. For example, 16 is La + minor. Callers that index by chord rely on
    // this order.
    String[] nombres = new String[36];
    nombres[0] = getResources().getString(brirora.guitar.solo.hd.R.string.notaMi);
    nombres[1] = getResources().getString(brirora.guitar.solo.hd.R.string.notaMi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[2] = getResources().getString(brirora.guitar.solo.hd.R.string.notaMi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[3] = getResources().getString(brirora.guitar.solo.hd.R.string.notaFa);
    nombres[4] = getResources().getString(brirora.guitar.solo.hd.R.string.notaFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[5] = getResources().getString(brirora.guitar.solo.hd.R.string.notaFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[6] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostFa);
    nombres[7] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[8] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostFa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[9] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSol);
    nombres[10] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSol) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[11] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSol) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[12] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostSol);
    nombres[13] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostSol)
        + getResources().getString(brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[14] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostSol)
        + getResources().getString(brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[15] = getResources().getString(brirora.guitar.solo.hd.R.string.notaLa);
    nombres[16] = getResources().getString(brirora.guitar.solo.hd.R.string.notaLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[17] = getResources().getString(brirora.guitar.solo.hd.R.string.notaLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[18] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostLa);
    nombres[19] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[20] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostLa) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[21] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSi);
    nombres[22] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[23] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSi) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[24] = getResources().getString(brirora.guitar.solo.hd.R.string.notaDo);
    nombres[25] = getResources().getString(brirora.guitar.solo.hd.R.string.notaDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[26] = getResources().getString(brirora.guitar.solo.hd.R.string.notaDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[27] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostDo);
    nombres[28] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[29] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostDo) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[30] = getResources().getString(brirora.guitar.solo.hd.R.string.notaRe);
    nombres[31] = getResources().getString(brirora.guitar.solo.hd.R.string.notaRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[32] = getResources().getString(brirora.guitar.solo.hd.R.string.notaRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    nombres[33] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostRe);
    nombres[34] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_menor);
    nombres[35] = getResources().getString(brirora.guitar.solo.hd.R.string.notaSostRe) + getResources().getString(
        brirora.guitar.solo.hd.R.string.acorde_dism);
    chordNames = nombres;
  }

  public void situaBotones() {

    // LA ALTURA DE LOS BOTONES VIENE DADA POR LA BOTONERA Y LA BANDA DE ICONOS,
    // QUE SOLO TIENEN ALTURA UNA VEZ COLOCADO EL LAYOUT

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    // getRealSize gives the full display size, system bars included.
    display.getRealSize(size);
    anchoPantalla = size.x;
    altoPantalla = size.y;

    // This is only a fallback for when the rows have no measured height yet.
    int alturaBarras = (int) ((screenHeight - alturaBarraSuperior) * 0.13043478f);

    View vistaBotonera = findViewById(brirora.guitar.solo.hd.R.id.botonera);

    // La botonera lleva peso 1.5 en su fila
    if (vistaBotonera != null && vistaBotonera.getLayoutParams() instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams peso = (LinearLayout.LayoutParams) vistaBotonera.getLayoutParams();
      // The weight is written only when it differs, and the flag records that layout must run
      // again before heights are valid.
      if (peso.weight != 1.5f) {
        peso.weight = 1.5f;
        vistaBotonera.setLayoutParams(peso);
        pesoBotoneraCambiado = true;
      }
    }

    // USAMOS LA ALTURA REAL DE LA FILA DE ICONOS PARA ESCALAR LOS BOTONES, ASÍ CRECEN SEGÚN LA RESOLUCIÓN
    int alturaFila = (vistaBotonera != null && vistaBotonera.getHeight() > 0) ? vistaBotonera.getHeight() : alturaBarras;
    View vistaBandaAcordes = findViewById(brirora.guitar.solo.hd.R.id.bandaIconos);
    int alturaBandaAcordes = (vistaBandaAcordes != null && vistaBandaAcordes.getHeight() > 0) ? vistaBandaAcordes.getHeight() : alturaBarras;
    // UN BOTÓN NO PUEDE SER MÁS ALTO QUE LA FILA: COGEMOS EL MENOR DE AMBOS
    alturaBandaAcordes = Math.min(alturaBandaAcordes, alturaFila);

    // SI AÚN NO HAY ALTURAS REALES (O EL PESO ACABA DE CAMBIAR) SE REPITE UNA VEZ TRAS EL SIGUIENTE LAYOUT
    if (!botonesReintentados && (pesoBotoneraCambiado || vistaBandaAcordes == null || vistaBandaAcordes.getHeight() <= 0
        || vistaBotonera == null || vistaBotonera.getHeight() <= 0)) {
      View vistaEspera = vistaBotonera;
      if (vistaEspera == null) {
        vistaEspera = vistaBandaAcordes;
      }
      if (vistaEspera != null) {
        vistaEspera.post(new Runnable() {
          @Override
          public void run() {
            // Set the flag before calling again, so the nested call cannot post another retry.
            botonesReintentados = true;
            situaBotones();
          }
        });
      }
    }

    float std = 0.82f, stm = 2.3214285f, mcf = 0.74f, bcm = 0.18f, sdf = 0.9f;

    int diametroBoton, margenBoton;
    // Worked example: a row height of 100 px gives a diameter of 90 and a margin of (int)(0.18*90)
    // = 16.
    diametroBoton = (int) (sdf * alturaBandaAcordes);
    float diametro = diametroBoton;
    margenBoton = (int) (bcm * diametro);

    // These casts assume each button's parent gives margin layout params; otherwise a
    // ClassCastException is thrown.
    ViewGroup.LayoutParams lpOpciones = botonOpciones.getLayoutParams();
    lpOpciones.height = diametroBoton;
    lpOpciones.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpOpciones).setMargins(margenBoton, 0, 0, 0);
    botonOpciones.setLayoutParams(lpOpciones);

    ViewGroup.LayoutParams lpAlternar = botonAlternar.getLayoutParams();
    lpAlternar.height = diametroBoton;
    lpAlternar.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpAlternar).setMargins(margenBoton, 0, 0, 0);
    botonAlternar.setLayoutParams(lpAlternar);

    ViewGroup.LayoutParams lpGrabar = botonGrabar.getLayoutParams();
    lpGrabar.height = diametroBoton;
    lpGrabar.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpGrabar).setMargins(margenBoton, 0, 0, 0);
    botonGrabar.setLayoutParams(lpGrabar);

    ViewGroup.LayoutParams lpEfectos = botonEfectos.getLayoutParams();
    lpEfectos.height = diametroBoton;
    lpEfectos.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpEfectos).setMargins(margenBoton, 0, 0, 0);
    botonEfectos.setLayoutParams(lpEfectos);

    // EL ÚLTIMO DE LA FILA LLEVA TAMBIÉN MARGEN A LA DERECHA
    ViewGroup.LayoutParams lpGuitarra = botonCambiarGuitarra.getLayoutParams();
    lpGuitarra.height = diametroBoton;
    lpGuitarra.width = diametroBoton;
    ((ViewGroup.MarginLayoutParams) lpGuitarra).setMargins(margenBoton, 0, margenBoton, 0);
    botonCambiarGuitarra.setLayoutParams(lpGuitarra);

    // LOS BOTONES DEL BANNER SE CENTRAN VERTICALMENTE EN LA BARRA SUPERIOR
    LinearLayout bannerGroup = (LinearLayout) this.findViewById(brirora.guitar.solo.hd.R.id.botonesEnBanner);
    ViewGroup.LayoutParams lpb = bannerGroup.getLayoutParams();
    // This centers the banner buttons in the top bar. The value is clamped to 0 when the button is
    // taller than the bar, so the top margin is never negative.
    int topBtn = Math.max(0, (int) ((alturaBarraSuperior - diametroBoton) / 2.0f));
    ((ViewGroup.MarginLayoutParams) lpb).setMargins(0, topBtn, 0, 0);
    bannerGroup.setLayoutParams(lpb);

    ViewGroup.MarginLayoutParams navParams =
        (ViewGroup.MarginLayoutParams) fretboardNavigator.getLayoutParams();
    // With a diameter of 90, palo is about 208.9. The navigator is then at least 416 px wide
    // ((int)palo*2) and (int)(0.74*90) = 66 px high.
    float palo = stm * diametro;
    // ~1/4 de pantalla como mínimo
    navParams.width = Math.max((int) (anchoPantalla * 0.25f), (int) palo * 2);
    navParams.height = (int) (mcf * diametro);
    navParams.rightMargin = 0;
    fretboardNavigator.setLayoutParams(navParams);

    View[] vistas = new View[]{botonBucle, botonMetronomo, actionButton2};
    for (int n = 0; n < 3; n++) {
      View vista2 = vistas[n];
      ViewGroup.MarginLayoutParams p =
          (ViewGroup.MarginLayoutParams) vista2.getLayoutParams();
      p.height = diametroBoton;
      p.width = diametroBoton;
      p.leftMargin = margenBoton;
      // Only the last visible button of this row gets a right margin.
      p.rightMargin = vista2 == actionButton2 ? margenBoton : 0;
      vista2.setLayoutParams(p);
    }
    // SI EL ÚLTIMO ESTÁ OCULTO, EL MARGEN DERECHO PASA AL ANTERIOR
    if (actionButton2.getVisibility() != View.VISIBLE) {
      ((ViewGroup.MarginLayoutParams) botonMetronomo.getLayoutParams()).rightMargin = margenBoton;
      botonMetronomo.requestLayout();
    }
    // LA CAJA DE TEXTO CRECE Y SU LETRA SE AJUSTA SEGÚN EL DIÁMETRO
    ViewGroup.LayoutParams mParams = actionButton.getLayoutParams();
    mParams.height = (int) (diametro * std);
    mParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    // The text size is in raw pixels taken from palo, for example (int)(208.9/7) = 29 px, so the
    // text scales with the buttons and not with the font setting.
    actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (palo / 7.0f));
    ((ViewGroup.MarginLayoutParams) mParams).setMargins(margenBoton, 0, 0, 0);
    // ANCHO MÁXIMO ~3/8 DE PANTALLA
    actionButton.setMaxWidth((int) (anchoPantalla * 0.375f) - margenBoton * 2);
    actionButton.setLayoutParams(mParams);
  }

  float volumenPista(int pista) {
    if (songData == null) {
      return 1.0f;
    }
    // The key is "volPista_" + source + "_" + track, where source is the song's "fuente" or
    // defaultSource. For example, source "x" and track 2 give "volPista_x_2". The volume is 1.0
    // when there is no song or nothing is stored.
    return getSharedPreferences("Preferencias", MODE_PRIVATE)
        .getFloat("volPista_" + songData.optString("fuente", defaultSource) + "_" + pista, 1.0f);
  }

  // una pista silenciada suena a volumen 0
  float volumenEfectivoPista(int pista) {
    // Mute takes priority over any stored volume.
    if (pistaSilenciada(pista)) {
      return 0.0f;
    }
    return volumenPista(pista);
  }

  // busca en los eventos de texto del MIDI guardado las fichas de acordes
  MisAcordes.Ficha[] leeFichasAcordes(String nombreArchivo, String[] nombresAcordes) {
    try {
      // The file name is taken relative to the app's files directory.
      Iterator<MidiTrack> pistas = new MidiFile(new File(getFilesDir(), nombreArchivo)).getTracks().iterator();
      while (pistas.hasNext()) {
        for (MidiEvent evento : pistas.next().getEvents()) {
          if (!(evento instanceof Text)) {
            continue;
          }
          MisAcordes.Ficha[] fichas = MisAcordes.parseaFichas(((Text) evento).getText(), nombresAcordes);
          // Tracks and events are scanned in order. The first text event that parses into cards
          // wins, and later ones are ignored.
          if (fichas != null) {
            return fichas;
          }
        }
      }
    } catch (Exception e) {
      // archivo ausente o ilegible: sin fichas
    }
    // Null means either that no event held cards or that the file could not be read or parsed.
    return null;
  }

}
