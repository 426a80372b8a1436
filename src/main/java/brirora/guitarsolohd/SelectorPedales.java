/*
 * Holds the pedal catalogue as parallel arrays indexed by the constants COMP to REVERB, and keeps
 * two preference records per pedal: whether it is visible and whether it is active. visibles and
 * saveVisible read and write the visible set as a comma-separated list of indices. abierto decides
 * whether a pedal can be touched; muestra builds the dialog whose rows toggle visibility or, when
 * locked, start a rewarded ad through unlockWithAd. One visible array is shared by the dialog rows
 * and the unlock runnable, so a reward updates the open dialog without rebuilding it.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import brirora.guitar.solo.hd.R;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.callbacks.Recompensa;

import java.util.ArrayList;
import java.util.List;

/** Elección de qué pedales se muestran y desbloqueo de los pedales bloqueados con un anuncio
 *  recompensado. El orden de los índices corresponde al de los efectos. */
public class SelectorPedales {

    public static final int COMP = 0;
    public static final int WAH = 1;
    public static final int OVERDRIVE = 2;
    public static final int EQ = 3;
    public static final int PHASER = 4;
    public static final int CHORUS = 5;
    public static final int FLANGER = 6;
    public static final int DELAY = 7;
    public static final int REVERB = 8;
    /**
     * Length of every per-pedal array below; loops run from 0 to TOTAL - 1.
     */
    public static final int TOTAL = 9;

    private static final String[] pedalNames = {"Compressor", "Auto Wah", "Overdrive", "Equalizer", "Phaser", "Chorus", "Flanger", "Delay", "Reverb"};

    private static final int[] fxIndices = {3, 1, -1, 0, 2, -1, -1, -1, -1};

    public static final String NOMBRE_AMP = "Amp";
    public static final String CLAVE_AMP = "ampActivo";
    /**
     * Preference key for each pedal's on/off state, in the same index order as pedalNames.
     */
    private static final String[] activeKeys = {"compActivo", "wahActivo", "overdriveActivo", "eqActivo", "phaserActivo", "chorusActivo", "flangerActivo", "delayActivo", "reverbActivo"};

    // true = bloqueado salvo premium o desbloqueo con vídeo.
    private static final boolean[] premiumOnly = {true, true, false, true, true, false, false, false, false};

    /**
     * Used only when no visibility list has been stored and no delay preference exists yet.
     */
    private static final int[] defaultVisible = {OVERDRIVE, CHORUS, DELAY, REVERB};

    public static String nombre(int idx) {
        return pedalNames[idx];
    }

    public static int indiceFx(int idx) {
        return fxIndices[idx];
    }

    public static String claveActivo(int idx) {
        return activeKeys[idx];
    }

    /**
     * A pedal is usable if it is not premium-only, if the "premium" flag is set, or if it was
     * unlocked individually; for example, PHASER (4) is open only through "premium" or
     * "pedal_abierto_4".
     */
    public static boolean abierto(SharedPreferences p, int idx) {
        return !premiumOnly[idx] || p.getBoolean("premium", false) || p.getBoolean("pedal_abierto_" + idx, false);
    }

    /**
     * Always ends by running al, either at once when the warning is muted or after OK; al may be
     * null.
     */
    public static void avisaVolumen(Activity act, SharedPreferences p, Runnable al) {
        if (p.getBoolean("aviso_volumen_callado", false)) {
            if (al != null) al.run();
            return;
        }
        CheckBox callar = new CheckBox(act);
        callar.setText(R.string.no_volver_a_mostrar);
        // Padding scales with screen density, so density 2 gives 48 px at the sides and 24 px for
        // the vertical gaps.
        int pad = Math.round(act.getResources().getDisplayMetrics().density * 24f);
        callar.setPadding(0, 0, 0, 0);
        callar.setCompoundDrawablePadding(pad / 2);
        TextView msg = new TextView(act);
        msg.setText(act.getString(R.string.aviso_volumen));
        msg.setTextSize(16f);
        LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(pad, pad / 2, pad, pad / 2);
        lay.addView(msg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.topMargin = pad / 2;
        lay.addView(callar, lp);
        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setTitle(act.getString(R.string.aviso_volumen_titulo));
        b.setView(DialogoGlass.desplazableGlass(act, lay));
        b.setCancelable(false);
        b.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (callar.isChecked()) p.edit().putBoolean("aviso_volumen_callado", true).apply();
            if (al != null) al.run();
        });
        // If the dialog helper returns null, al is run here so the caller still continues without
        // the OK button.
        if (DialogoGlass.muestraDialogoGlass(b) == null && al != null) al.run();
    }

    static void markOpened(SharedPreferences p, int idx) {
        p.edit().putBoolean("pedal_abierto_" + idx, true).apply();
    }

    // Encaja la selección cargada (preset) al permiso real: todo ON debe ser tocable.
    public static void encajaPreset(SharedPreferences p) {
        boolean[] visible = visibles(p);
        SharedPreferences.Editor ed = p.edit();
        boolean cambia = false;
        for (int i = 0; i < TOTAL; i++) {
            boolean activo = p.getBoolean(activeKeys[i], false);
            if (activo && !abierto(p, i)) {
                ed.putBoolean(activeKeys[i], false);
                activo = false;
            }
            if (activo != visible[i]) {
                visible[i] = activo;
                cambia = true;
            }
        }
        // Applied even when nothing was put; the visibility list is written only when it changed.
        ed.apply();
        if (cambia) saveVisible(p, visible);
    }

    public static boolean[] visibles(SharedPreferences p) {
        boolean[] out = new boolean[TOTAL];
        // Stored format is ascending indices, each followed by a comma, e.g. "2,5,7,8,".
        String raw = p.getString("pedales_visibles", null);
        if (raw == null) {
            // With either delay key already present, FLANGER is also shown on top of the default
            // four, and the result is saved so later calls parse it instead.
            if (p.contains("valorMixDelay") || p.contains("delayActivo")) {
                out[REVERB] = true;
                out[DELAY] = true;
                out[FLANGER] = true;
                out[CHORUS] = true;
                out[OVERDRIVE] = true;
            } else {
                for (int i : defaultVisible) out[i] = true;
            }
            saveVisible(p, out);
            return out;
        }
        // Tokens that don't parse or fall outside 0 to TOTAL - 1 are skipped rather than failing
        // the read.
        for (String s : raw.split(",")) {
            try {
                int i = Integer.parseInt(s.trim());
                if (i >= 0 && i < TOTAL) out[i] = true;
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public static void muestra(Activity act, SharedPreferences p, AlCambiar al) {
        // This array is captured by every row listener and by unlockWithAd, so all changes made in
        // the dialog go to the same copy.
        boolean[] visible = visibles(p);
        LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        // Density 3 gives pad 33 px: 66 px at the sides, 16 px above and below the list, and 33 px
        // around each row.
        int pad = (int) (act.getResources().getDisplayMetrics().density * 11f);
        lay.setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < TOTAL; i++) {
            TextView row = new TextView(act);
            row.setTextSize(17f);
            row.setPadding(0, pad, 0, pad);
            row.setClickable(true);
            styleView(act, p, row, i, visible[i]);
            final int idx = i;
            row.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Locked rows don't toggle; they start the ad flow, and the row is
                        // restyled only after the reward.
                        if (!abierto(p, idx)) {
                            unlockWithAd(act, p, idx, (TextView) v, visible, al);
                            return;
                        }
                        boolean was = visible[idx];
                        visible[idx] = !was;
                        // Hiding a pedal also turns it off, so no active pedal stays hidden;
                        // showing one leaves its active state unchanged.
                        if (was) p.edit().putBoolean(activeKeys[idx], false).apply();
                        saveVisible(p, visible);
                        styleView(act, p, (TextView) v, idx, visible[idx]);
                        al.refresca();
                    }
                }
            );
            views.add(row);
            lay.addView(row);
            // A 1 px divider goes between rows, so there are TOTAL - 1 dividers and none after the
            // last row.
            if (i < TOTAL - 1) {
                View dv = new View(act);
                dv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                dv.setBackgroundColor(0x1AFFFFFF);
                lay.addView(dv);
            }
        }
        ScrollView sv = new ScrollView(act);
        sv.addView(lay);
        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setTitle(act.getString(R.string.pedales));
        b.setView(sv);
        b.setPositiveButton(R.string.ok, null);
        DialogoGlass.muestraDialogoGlass(b);
    }

    /**
     * Writes the whole set on each call, replacing any earlier list.
     */
    private static void saveVisible(SharedPreferences p, boolean[] visible) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < TOTAL; i++) {
            if (visible[i]) {
                b.append(i);
                b.append(',');
            }
        }
        p.edit().putString("pedales_visibles", b.toString()).apply();
    }

    public interface AlCambiar {
        void refresca();
    }

    /**
     * The reward writes the unlock to the "Preferencias" file via the application context, then
     * re-reads visibility from p, adds the pedal and saves before posting the UI update.
     */
    private static void unlockWithAd(Activity act, SharedPreferences p, int idx, TextView v, boolean[] visible, AlCambiar al) {
        Context app = act.getApplicationContext();
        Recompensa recompensa = premio -> {
            markOpened(app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE), idx);
            boolean[] vis = visibles(p);
            vis[idx] = true;
            saveVisible(p, vis);
            // The callback's thread is not assumed, so the toast and view changes are posted to
            // the UI thread.
            act.runOnUiThread(new UnlockPedalRunnable(act, visible, idx, p, v, al));
        };
        boolean shown = GestorAnuncios.get().rewarded().muestra(act, recompensa);
        // When no ad can be shown, the user is told and a load is requested so a later tap may
        // succeed.
        if (!shown) {
            Toast.makeText(act, R.string.anuncio_no_disponible, Toast.LENGTH_SHORT).show();
            GestorAnuncios.get().rewarded().precargaSiNecesario();
        }
    }

    public static void precarga() {
        GestorAnuncios.get().rewarded().precargaSiNecesario();
    }

    /**
     * Icon priority is lock when not open, otherwise check or empty box by visibility; open but
     * hidden rows are dimmed to 0.6.
     */
    static void styleView(Activity act, SharedPreferences p, TextView v, int idx, boolean visible) {
        boolean open = abierto(p, idx);
        v.setCompoundDrawablesWithIntrinsicBounds(
            !open ? R.drawable.ic_candado_premium : (visible ? R.drawable.ic_check_pedal : R.drawable.ic_hueco_pedal),
            0, 0, 0
        );
        v.setCompoundDrawablePadding((int) (act.getResources().getDisplayMetrics().density * 14f));
        String lab = pedalNames[idx];
        if (!open) lab += "  \u2014  " + act.getString(R.string.desbloquear_pedal);
        v.setText(lab);
        v.setAlpha(open && !visible ? 0.6f : 1f);
        // Color de acento solo si está visible y abierto. Con candado o no visible: blanco.
        v.setTextColor(
            visible && open ? ContextCompat.getColor(act, R.color.color_accent)
            : Color.WHITE
        );
    }
}
