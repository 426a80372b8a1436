/*
 * Shows a horizontal carousel of instrument cards and returns the user's choice to the activity
 * that opened it. One instance, built by the caller, only gathers the settings and instruments and
 * sends them as serialized intent extras; a second instance, created by the system, reads them in
 * onCreate and builds the whole screen in code. Each card is locked or not through bloqueado, and
 * taps go through pulsado to choosing, the VIP result or an ad unlock, each path ending with
 * setResult and finish. The choice and the ad unlocks persist in the "Preferencias" preferences,
 * shared with the caller.
 */
package brirora.lib.sliderinstrumento;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import brirora.lib.anuncios.GestorAnuncios;

/**
 * Instrument picker. The calling activity builds it with {@link #SelectorInstrumento(Activity,
 * ParametrosInstrumentos)}, adds the instruments and opens it with
 * {@link #muestraSliderInstrumentos(int)}; the screen itself is this class run as an activity.
 * Tapping an available instrument plays its sound, stores its pack (its id - 1: ids count from
 * 1, packs from 0) as "pack_elegido" in the "Preferencias" preferences and returns RESULT_OK. Locked instruments (for users who are not
 * premium) stay locked: a VIP-only one, or the VIP badge of a locked one, returns RESULT_OK with
 * "pulsado_vip"; the others can be unlocked with a rewarded ad, which needs consent (else the
 * caller is asked, through the custom dialog extra, to open the consent form).
 */
public class SelectorInstrumento extends Activity {

    /**
     * Public so that the caller can read the chosen pack from the same preferences.
     */
    public static final String CLAVE_PACK_ELEGIDO = "pack_elegido";
    static final String EXTRA_PARAMETROS = "parametros";
    /**
     * Instrumento and ArrayList are both Serializable, so the whole list travels in this one
     * extra.
     */
    static final String EXTRA_INSTRUMENTOS = "instrumentos";

    static class Instrumento implements Serializable {
        final int id;
        final String nombre;
        final int imagen;
        final boolean soloVip;
        final boolean libre;
        final int sonido;

        Instrumento(int id, String nombre, int imagen, boolean soloVip, boolean libre, int sonido) {
            this.id = id;
            this.nombre = nombre;
            this.imagen = imagen;
            this.soloVip = soloVip;
            this.libre = libre;
            this.sonido = sonido;
        }
    }

    /**
     * Set only on the caller-side instance; the screen the system creates leaves it null.
     */
    private Activity llamador;
    private ParametrosInstrumentos parametros;
    /**
     * Filled by anadeInstrumento on the caller side and replaced by the list read from the intent
     * on the screen side.
     */
    private ArrayList<Instrumento> instrumentos = new ArrayList<>();

    /** Needed by the system to create the screen. */
    public SelectorInstrumento() {
    }

    public SelectorInstrumento(Activity llamador, ParametrosInstrumentos parametros) {
        this.llamador = llamador;
        this.parametros = parametros;
    }

    /**
     * Adds an instrument: id stored when chosen, name, card image, whether only VIP users get it,
     * whether it is free (else users who are not premium unlock it with a rewarded ad), and the
     * raw sound it plays when tapped.
     */
    public void anadeInstrumento(int id, String nombre, int imagen, boolean soloVip, boolean libre, int sonido) {
        // Cards appear in the order instruments are added, and all of them must be added before
        // muestraSliderInstrumentos.
        instrumentos.add(new Instrumento(id, nombre, imagen, soloVip, libre, sonido));
    }

    /** Opens the picker screen for a result with the given request code. */
    public void muestraSliderInstrumentos(int codigo) {
        Intent i = new Intent(llamador, SelectorInstrumento.class);
        i.putExtra(EXTRA_PARAMETROS, parametros);
        i.putExtra(EXTRA_INSTRUMENTOS, instrumentos);
        llamador.startActivityForResult(i, codigo);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required; if either is absent the screen closes at once without setting
        // a result, so the caller gets RESULT_CANCELED.
        parametros = (ParametrosInstrumentos) getIntent().getSerializableExtra(EXTRA_PARAMETROS);
        Serializable lista = getIntent().getSerializableExtra(EXTRA_INSTRUMENTOS);
        if (parametros == null || lista == null) {
            finish();
            return;
        }
        instrumentos = (ArrayList<Instrumento>) lista;
        setContentView(construyePantalla());
    }

    private SharedPreferences preferencias() {
        return getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    private boolean desbloqueadoConAnuncio(Instrumento ins) {
        // With clavePack "pack_selector" and id 3 the key is "pack_selector_3".
        return preferencias().getBoolean(parametros.clavePack + "_" + ins.id, false);
    }

    /**
     * Checked in order: a premium user unlocks everything, a VIP-only card stays locked for the
     * others even if free, and any other card is open if free or unlocked with an ad.
     */
    boolean bloqueado(Instrumento ins) {
        if (parametros.vip) return false;
        if (ins.soloVip) return true;
        return !ins.libre && !desbloqueadoConAnuncio(ins);
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private View construyePantalla() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFF15151C);
        raiz.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView titulo = new TextView(this);
        titulo.setText(parametros.tituloSuperior);
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(22);
        titulo.setGravity(Gravity.CENTER);
        titulo.setPadding(dp(16), dp(16), dp(16), dp(8));
        raiz.addView(titulo);

        HorizontalScrollView carrusel = new HorizontalScrollView(this);
        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        // With no stored choice this is -1, compared with each id - 1.
        int actual = preferencias().getInt(CLAVE_PACK_ELEGIDO, -1);
        int ancho = dp(160);
        // At density 2 a card is 320 px; factor 1.1 gives a 32 px gap split as 16 px per side, and
        // a factor below 1 gives none.
        int hueco = Math.max(0, Math.round(ancho * (parametros.factorSeparacion - 1f)));
        for (Instrumento ins : instrumentos) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(ancho * Math.max(1f, parametros.factorAnchuraHalo)), dp(220));
            lp.leftMargin = hueco / 2;
            lp.rightMargin = hueco / 2;
            fila.addView(construyeTarjeta(ins, ins.id - 1 == actual, ancho), lp);
        }
        carrusel.addView(fila);
        // Zero height with weight 1 gives the carousel all the height left under the title.
        raiz.addView(carrusel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));
        return raiz;
    }

    private View construyeTarjeta(final Instrumento ins, boolean actual, int ancho) {
        FrameLayout tarjeta = new FrameLayout(this);
        // The spotlight is added first so it is drawn beneath the card image.
        if (actual && parametros.idImagenFoco != 0) {
            ImageView foco = new ImageView(this);
            foco.setImageResource(parametros.idImagenFoco);
            foco.setScaleType(ImageView.ScaleType.FIT_XY);
            tarjeta.addView(foco, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        ImageView imagen = new ImageView(this);
        imagen.setImageResource(ins.imagen);
        imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tarjeta.addView(imagen, new FrameLayout.LayoutParams(ancho, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        TextView nombre = new TextView(this);
        nombre.setText(ins.nombre);
        nombre.setTextColor(Color.WHITE);
        nombre.setGravity(Gravity.CENTER);
        tarjeta.addView(nombre, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Added after the image and name so these overlays are drawn on top of them.
        if (bloqueado(ins)) {
            if (parametros.idImagenOscurecer != 0) {
                ImageView oscuro = new ImageView(this);
                oscuro.setImageResource(parametros.idImagenOscurecer);
                oscuro.setScaleType(ImageView.ScaleType.FIT_XY);
                tarjeta.addView(oscuro, new FrameLayout.LayoutParams(ancho,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            // The ad badge appears only on cards an ad can unlock, never on VIP-only ones.
            if (!ins.soloVip && parametros.idImagenAd != 0) {
                ImageView ad = new ImageView(this);
                ad.setImageResource(parametros.idImagenAd);
                tarjeta.addView(ad, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
            }
            ImageView vip = new ImageView(this);
            if (parametros.idImagenVIP != 0) vip.setImageResource(parametros.idImagenVIP);
            // The badge has its own listener, so a tap on it gives the VIP result instead of
            // reaching the card's listener.
            vip.setOnClickListener(v -> devuelveVip());
            tarjeta.addView(vip, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
        }
        tarjeta.setOnClickListener(v -> pulsado(ins));
        return tarjeta;
    }

    void pulsado(Instrumento ins) {
        // Open cards play and choose, locked VIP-only cards return the VIP result, and other
        // locked cards try an ad.
        if (!bloqueado(ins)) {
            suena(ins.sonido);
            elige(ins);
        } else if (ins.soloVip) {
            devuelveVip();
        } else {
            desbloqueaConAnuncio(ins);
        }
    }

    private void elige(Instrumento ins) {
        // Stores the pack, not the id: id 4 stores 3.
        preferencias().edit().putInt(CLAVE_PACK_ELEGIDO, ins.id - 1).apply();
        Intent r = new Intent();
        // False lets the caller tell a choice apart from the VIP result, which also comes with
        // RESULT_OK.
        r.putExtra("pulsado_vip", false);
        setResult(RESULT_OK, r);
        finish();
    }

    private void devuelveVip() {
        Intent r = new Intent();
        r.putExtra("pulsado_vip", true);
        setResult(RESULT_OK, r);
        finish();
    }

    private void desbloqueaConAnuncio(final Instrumento ins) {
        final String clave = parametros.claveDialogoPersonalizada;
        // A null or empty key skips the consent check and goes straight to the ad.
        if (clave != null && !clave.isEmpty()
                && GestorAnuncios.get().consentimiento().sinFillPorConsentimiento(this)) {
            // Yes closes the picker with the key set to true; no only closes the dialog and leaves
            // the picker open.
            new AlertDialog.Builder(this)
                    .setMessage(brirora.guitar.solo.hd.R.string.lib_slider_consentimiento_necesario)
                    .setPositiveButton(brirora.guitar.solo.hd.R.string.lib_slider_yes, (d, w) -> {
                        Intent r = new Intent();
                        r.putExtra(clave, true);
                        setResult(RESULT_OK, r);
                        finish();
                    })
                    .setNegativeButton(brirora.guitar.solo.hd.R.string.lib_slider_no, (d, w) -> d.cancel())
                    .show();
            // No ad is tried while consent is being asked for.
            return;
        }
        // The reward may arrive off the UI thread.
        boolean mostrado = GestorAnuncios.get().rewarded().muestra(this, premio -> runOnUiThread(() -> {
            // The unlock is saved before choosing, so the card stays open on later visits even if
            // this screen is already closing.
            preferencias().edit().putBoolean(parametros.clavePack + "_" + ins.id, true).apply();
            if (!isFinishing()) elige(ins);
        }));
        // When muestra returns false the user is told, a preload is requested and the picker stays
        // open.
        if (!mostrado) {
            Toast.makeText(this, brirora.guitar.solo.hd.R.string.anuncio_no_disponible, Toast.LENGTH_SHORT).show();
            GestorAnuncios.get().rewarded().precargaSiNecesario();
        }
    }

    /** The preview keeps playing after the screen closes and frees itself when it ends. */
    private void suena(int idRaw) {
        // Zero means the instrument has no sound.
        if (idRaw == 0) return;
        // Uses the application context rather than the activity, which is about to finish.
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), idRaw);
        // MediaPlayer.create returns null when the player cannot be built, and then nothing plays.
        if (mp == null) return;
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }
}
