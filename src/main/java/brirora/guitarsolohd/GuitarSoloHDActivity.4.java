package brirora.guitarsolohd;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.bannervip.MuestraCartelVip;
import brirora.lib.iap.GestorCompras;
import brirora.lib.iap.OfertaCompra;
import brirora.lib.notificaciones.NotificacionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import utilidades.ActividadConRotacion;
import utilidades.MyHSV;

public class GuitarSoloHDActivity extends ActividadConRotacion implements View.OnClickListener {

    // Pack actualmente elegido
    static int packElegido = 2;

    LinearLayout chordPanel;
    RasgueoBotones botonesRasgueo;
    ImageView frontView;
    TextView bottomLabel;
    LinearLayout chipsLayout;
    TextView auxLabel;
    private Runnable pendingTask;
    VistaTab tabView;
    TextView accentLabel;
    TextView infoLabel;
    MyApplication app;
    MyHSV scrollMastil;
    RelativeLayout fretboardContainer;
    TextView dropDLabel;
    NavegadorMastil fretboardNavigator;
    BlurGlowView glowView;
    ImageView fretboardImage;
    ImageView bannerImage;

    // Bucle A-B controls
    TextView botonBucleA;
    TextView botonBucleB;

    RelativeLayout overlayLayout;
    int fretboardWidth;
    MarcasBarra barMarkers;
    int screenHeight;
    double factor;
    ControladorBanner bannerController;
    NotificacionHelper notificaciones;
    FrameLayout bannerContainer;
    VistaCuerdas stringsView;
    VistaMarcadores markersView;
    DrawerLayout drawerLayout;
    ClaseMidi midi;
    ToggleButton primerToggle;
    Button actionButton2;
    ToggleButton segundoToggle;
    long adTimestamp;
    int viewMode;
    Boolean reproduciendo;
    boolean accentActive;
    boolean hasNotes;
    boolean grabando2;
    String defaultSource;
    JSONObject songData;
    boolean dirty;
    double loopStart;
    double endPosition;
    int[] tablaValores;
    int cantidad;
    int[] tablaSecundaria;
    int estado;
    int nivel;
    int posicion;
    int margen;
    int afinacion;
    String texto;
    long marcaTiempo;
    double ratio;
    long duracionTicks;
    Handler handler;
    private Handler mainHandler;
    Boolean premium;
    int seleccion;
    boolean leftHanded;
    boolean acordeVisible;
    private boolean bitmapDirty;
    boolean bannerShown;
    volatile int contadorSalto;
    Boolean lastCapoState;

    void updateTabVisibility() {
        if (tabView == null) return;

        // Mostrar la tablatura solo si se reproduce, está activo y hay notas
        boolean show = reproduciendo && accentActive && hasNotes;

        boolean isCurrentlyVisible = (tabView.getVisibility() == View.VISIBLE);

        // The animation and relayout run only when the visibility actually changes, not on every
        // call.
        if (show != isCurrentlyVisible) {
            tabView.setVisibility(show ? View.VISIBLE : View.GONE);

            tabView.anima(show);
            updateTabLayoutWeights();
            esperaLayoutMastil();
        }
    }

    void updateChordEditLabel() {
        if (bottomLabel == null) return;
        MisAcordes acordes = MisAcordes.get(this);
        // The label appears only in mode 2 with the chord panel showing, and only while the chords
        // can be edited and have not been edited yet.
        boolean show = viewMode == 2
                && chordPanel != null && chordPanel.getVisibility() == View.VISIBLE
                && acordes.sePuedeEditar()
                && !acordes.yaEditado();
        bottomLabel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void hideChordPanel() {
        // The panel is hidden before the label update, because that update reads the panel's
        // visibility.
        chordPanel.setVisibility(View.GONE);
        if (botonesRasgueo != null) botonesRasgueo.muestra(false);
        updateChordEditLabel();
        if (stringsView != null) stringsView.ponNotasAcordeActual(null);
    }

    // Con afinación 1, en modo 0 y traste 0 se desplaza -2
    int getHintOffset(int fret) {
        // Only tuning 1 in mode 0 on the open string shifts, by -2. Every other case returns 0.
        if (afinacion != 1) return 0;
        return (viewMode == 0 && fret == 0) ? -2 : 0;
    }

    void setPlaybackPaused(boolean paused) {
        // Does nothing unless a song is playing and MIDI exists. dirty holds the paused state read
        // by the button and by the reload.
        if (!reproduciendo || midi == null) return;
        dirty = paused;
        midi.pausaFichero(paused);
        updatePlayPauseButton();
    }

    void updateTabLayoutWeights() {
        boolean tabMode = grabando2 && tabView.getVisibility() == View.VISIBLE;

        View scrollMastil = findViewById(R.id.mastil);
        // The casts need both views to sit directly in a LinearLayout. tabView must be non-null
        // here.
        LinearLayout.LayoutParams pScroll = (LinearLayout.LayoutParams) scrollMastil.getLayoutParams();
        LinearLayout.LayoutParams pTab = (LinearLayout.LayoutParams) tabView.getLayoutParams();

        // With the tab maximised while recording, the fretboard shrinks to 3.7 against 9.9.
        // Otherwise it is 10 against 3.6.
        pScroll.weight = tabMode ? 3.7f : 10f;
        pTab.weight    = tabMode ? 9.9f : 3.6f;

        // Setting the params again is what makes the new weights take effect.
        scrollMastil.setLayoutParams(pScroll);
        tabView.setLayoutParams(pTab);

        tabView.ponMaximizada(grabando2, 4f / 11f);
    }

    boolean offerVipDefault() {
        return showVipDialog(false);
    }

    /**
     * Aplica los volúmenes de la pista principal y de las pistas de acompañamiento.
     */
    void applyAccompanimentVolumes() {
        if (songData == null || midi == null) return;
        float vPrinc = getEffectiveVolume(songData.optInt("pistaGP", -1));
        JSONArray acomps = songData.optJSONArray("acompanamiento");
        int nAcomp = acomps == null ? 0 : acomps.length();
        // The channel and volume arrays are filled on the calling thread, so the task below reads
        // only these copies and not the JSON.
        final int[] canales = new int[nAcomp];
        final float[] volumenes = new float[nAcomp];
        for (int i = 0; i < nAcomp; i++) {
            JSONObject jt = acomps.optJSONObject(i);
            canales[i] = jt.optInt("pista");
            // A missing "pistaGP" passes -1. A missing "pista" gives channel 0.
            volumenes[i] = getEffectiveVolume(jt.optInt("pistaGP", -1));
        }
        app.ejecutaTask(() -> {
            // Channels 1 to 6 get the main volume first. The accompaniment loop runs after it, so
            // an accompaniment channel in that range keeps its own volume.
            for (int ch = 1; ch <= 6; ch++)
                midi.ponVolumenPista(ch, vPrinc);
            for (int i = 0; i < canales.length; i++) {
                midi.ponVolumenPista(canales[i], volumenes[i]);
            }
        });
    }

    boolean showVipDialog(boolean forceShow) {
        // Premium users never see the dialog, and false is returned.
        if (premium) return false;
        // The purchase manager is started if needed but not awaited, so the price below is read
        // right away.
        if (!GestorCompras.get().estaListo()) {
            GestorCompras.get().arranca();
        }
        MuestraCartelVip carteles = new MuestraCartelVip();
        String priceText = GestorCompras.get().precio();
        // Si hay una oferta activa se usa su precio
        OfertaCompra snapshot = GestorCompras.get().ofertaActiva();
        if (snapshot != null) {
            carteles.oferta(snapshot.getPrecioCompleto(), snapshot.getPorcentaje(), snapshot.getFinMillis(),
                    snapshot.getCampana());
            // An active offer replaces the regular price shown.
            priceText = snapshot.getPrecio();
        }
        carteles.openVipforResult(this, 359, new int[]{-1}, priceText, false, false);
        // Records that an in-house promotion was shown.
        GestorAnuncios.get().reloj().marcaPromoPropia();
        return true;
    }

    public void PonTiempoUltimoAnuncio() {
        GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
        adTimestamp = System.currentTimeMillis();
        SharedPreferences sp = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // apply() writes in the background, so the stored value may lag a moment behind
        // adTimestamp.
        editor.putLong("tiempo_anuncio", adTimestamp);
        editor.apply();

    }

    void updateAccentColor() {
        if (accentLabel == null) return;
        int colorLine = accentActive ? ContextCompat.getColor(this, R.color.color_accent)
                : Color.argb(128, 255, 255, 255);
        accentLabel.setTextColor(colorLine);
    }

    /**
     * Parte inferior de la fila de chips; si aún no tiene altura, una estimación de 28dp.
     */
    int getHeaderBottom() {
        // Before layout the height is 0, so a fallback is used. For example, 28dp at density 2.75
        // gives 77 px, and the cast truncates any fraction.
        if (chipsLayout != null && chipsLayout.getHeight() > 0) return chipsLayout.getBottom();
        return (int) (28 * getResources().getDisplayMetrics().density);
    }

    void updateLoopChips() {
        if (botonBucleA == null) return;

        // A negative loopStart means point A is unset.
        botonBucleA.setBackgroundResource(loopStart >= 0 ?
                R.drawable.bg_chip_glass_sel:
                R.drawable.bg_chip_glass);
        botonBucleA.setTextColor(loopStart >= 0 ? Color.BLACK : Color.WHITE);

        // B is highlighted only when the range is valid. This assumes botonBucleB exists whenever
        // botonBucleA does.
        botonBucleB.setBackgroundResource(isLoopValid() ?
                R.drawable.bg_chip_glass_sel :
                R.drawable.bg_chip_glass);
        botonBucleB.setTextColor(isLoopValid() ? Color.BLACK : Color.WHITE);

        if (barMarkers != null) {
            barMarkers.ponBucle(loopStart, endPosition);
        }
    }

    boolean isLoopValid() {
        // Equal start and end do not form a loop.
        return loopStart >= 0 && endPosition > loopStart;
    }



    // ─────────────────────────────────────────────────────────────────────────
    // Design

    void applyDesign(Boolean cargaDesign) {

        utilidades.ClaseUtilidad.Logg("ponemos el diseño acorde y modo es "+ viewMode + "  y pack es " +packElegido);

        SharedPreferences sp = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        // The "venimos_de_cambio_diseno" flag is cleared once and lastCapoState is reset, so this
        // write happens only on the first call after it is set.
        if (lastCapoState) {
            lastCapoState = false;
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("venimos_de_cambio_diseno", false);
            editor.apply();
        }
        // The stored pack (default 1) replaces the static initial value every time the design is
        // applied.
        packElegido = sp.getInt("pack_elegido", 1);

        // The overlay is shown only in mode 1.
        if (viewMode == 1) overlayLayout.setVisibility(RelativeLayout.VISIBLE);
        else overlayLayout.setVisibility(RelativeLayout.GONE);

        if (stringsView != null) {
            stringsView.ponModo(viewMode);
            stringsView.ponModoZurdo(leftHanded);
            stringsView.ponAnchoPantalla(fretboardWidth);
            stringsView.ponScrollGuitarra(scrollMastil);
        }
        if (markersView != null) {
            markersView.ponModo(viewMode);
            markersView.ponModoZurdo(leftHanded);
        }

        // Imagen de fondo según el pack elegido
        switch (packElegido) {
            case 0: frontView.setImageResource(R.drawable.fondo_spanish_b); break;
            case 1: frontView.setImageResource(R.drawable.fondo_spanish_b); break;
            case 2: frontView.setImageResource(R.drawable.fondo_strato); break;
            case 3: frontView.setImageResource(R.drawable.fondo_overdrive); break;
            case 5: frontView.setImageResource(R.drawable.fondo_banjo); break;
            case 6: frontView.setImageResource(R.drawable.fondo_spanish_b); break;
            case 7: frontView.setImageResource(R.drawable.fondo_overdrive); break;
            default: frontView.setImageResource(R.drawable.fondo_electrica_b); break;
        }

        if (stringsView != null) stringsView.ponPackSonidos(packElegido);
        if (fretboardNavigator != null) fretboardNavigator.ponPackSonidos(packElegido);

        // Fuera del modo 2 se usa el mástil completo; en modo 2 el de acordes
        if (viewMode != 2) {
            utilidades.ClaseUtilidad.Logg("continua fondo pantalla");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (packElegido) {
                        case 0: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_full_zurdo); break;
                        case 1: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_full_zurdo); break;
                        case 2: refreshBackground(leftHanded,0,true); break;
                        case 3: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_full_zurdo); break;
                        case 4: refreshBackground(leftHanded,0,true); break;
                        case 5: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_full_zurdo); break;
                        case 6: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_full_zurdo); break;
                        case 7: refreshBackground(leftHanded,3,true); break;
                        case 8: refreshBackground(leftHanded,1,true); break;
                        case 9: refreshBackground(leftHanded,2,true); break;
                        default: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_full); else estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_full_zurdo); break;
                    }

                    acordeVisible=false;
                } // run
            }); // runOnUi
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In chord mode the neck scrolls to its start: the left edge for right-handed,
                    // the container width for left-handed.
                    if (!leftHanded) scrollMastil.setScrollX(0); else scrollMastil.setScrollX(fretboardContainer.getWidth());
                    switch (packElegido) {
                        case 0: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.spanish_fretboard_chords_zurdo); break;
                        case 1: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.classical_fretboard_chords_zurdo); break;
                        case 2: refreshBackground(leftHanded,0,false); break;
                        case 3: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.overdrive_fretboard_chords_zurdo); break;
                        case 4: refreshBackground(leftHanded,0,false); break;
                        case 5: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.banjo_fretboard_chords_zurdo); break;
                        case 6: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.twelvestrings_fretboard_chords_zurdo); break;
                        case 7: refreshBackground(leftHanded,3,false); break;
                        case 8: refreshBackground(leftHanded,1,false); break;
                        case 9: refreshBackground(leftHanded,2,false); break;
                        default: if (!leftHanded) estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_chords); else estableceSourceImage(fretboardImage, R.drawable.electrical_fretboard_chords_zurdo); break;
                    }

                    acordeVisible=false;
                    utilidades.ClaseUtilidad.Logg("primera carga es false ");
                } // run
            }); // runOnUi
        } // else modo

    } // applyDesign

    void updateHintVisibility() {
        if (dropDLabel == null) return;
        // Uses fret 0, so the label is visible only under the one case where getHintOffset shifts.
        dropDLabel.setVisibility(getHintOffset(0) == 0 ? View.GONE : View.VISIBLE);
    }

     /**
      * Regenerates the current song with a new tuning and swaps it in without losing place. It
      * does nothing unless a song is playing, has a default source name and its data holds a
      * "fuente" entry. Conversion and file writing run off the UI thread.
      */
     void reloadConvertedFile(int nuevaAfinacion) {
        if (songData == null || defaultSource == null || !reproduciendo) return;
        String urlFuente = songData.optString("fuente", null);
        if (urlFuente == null) return;

        // The target name is captured now so that a result arriving after the song changed can be
        // recognised and dropped below.
        final String nombreTarget = defaultSource;
        new Thread(() -> {
            byte[] data = ImportaGuitarPro.reconvierte(this, urlFuente, nuevaAfinacion);
            // A failed conversion or write ends the thread quietly, so playback keeps the old
            // file.
            if (data == null) return;
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(
                    new File(getFilesDir(), nombreTarget))) {
                fos.write(data);
            } catch (Exception ignored) { return; }
            runOnUiThread(() -> {
                // Solo si seguimos reproduciendo el mismo fichero
                if (!reproduciendo || !nombreTarget.equals(defaultSource)) return;
                // Tick, pause state and speed are captured before the stream is stopped, so the
                // reloaded file can be restored to the same point.
                long tickActual = midi.dameTickActual();
                boolean estabaPausado = dirty;
                float velocidadActual = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                        .getFloat("velocidadReproduccion", 1.0f);
                reiniciaEstadoBend();
                contadorSalto++;
                limpiaMastilReproduccion();
                // Restart order matters: the old stream stops first, effects are reapplied, then
                // speed and position are set, and pause comes last so the new stream stays paused
                // if the old one was.
                app.ejecutaTask(() -> {
                    // Se recarga el fichero convertido y se vuelve a la posición anterior
                    midi.paraStreamReproduccion();
                    midi.iniciaStreamFichero(nombreTarget, false, false);
                    midi.paraEfectos(true);
                    applyAudioEffects(true);
                    midi.ponVelocidad(velocidadActual);
                    midi.ponPosicionStreamArchivo(tickActual);
                    if (estabaPausado) midi.pausaFichero(true);

                    int ultimaAfinacion = leeAfinacion(nombreTarget, false, false);
                    // Views are touched again only on the UI thread, after the reload task has
                    // read the tuning.
                    runOnUiThread(()->{
                        hasNotes = (ultimaAfinacion > 0);
                        barMarkers.ponZonas(tabView.zonas(5760));
                        actualizaAcompanamiento();
                        applyAccompanimentVolumes();
                    });

                });
            }); // runOnUi
        }).start();
    }

    void updatePlayPauseButton() {
         if (bannerImage == null) return;
        // Paused shows the resume icon and label, playing shows pause.
        bannerImage.setImageResource(dirty? R.drawable.ic_reanuda_reproduccion:R.drawable.ic_pausa_reproduccion);
        bannerImage.setContentDescription(getString(dirty? R.string.leccion_reanudar:R.string.leccion_pausa));
    }

    /**
     * Engancha el banner de anuncios a los 2,5 s, en el hilo de UI.
     */
    void scheduleBannerAttach() {
        // Each call creates its own Timer. The checks run when it fires, so a finished activity or
        // a user who became premium in the meantime gets no banner.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed() || premium) return;
                        // An existing controller is reused, not recreated.
                        if (bannerController == null) {
                            bannerController = GestorAnuncios.get().nuevoBanner();
                        }
                        bannerController.attach(bannerContainer, GuitarSoloHDActivity.this);
                    }
                });
            }
        }, 2500);
    }
}
