/*
 * Saves, restores and lists guitar effect presets, all kept in SharedPreferences. serializa turns
 * every pedal switch and knob value into a "key:value|" string, and aplica resets all of them and
 * then overlays such a string. Factory presets are flat key/value arrays, and user presets are
 * "name=data" lines under "presets_usuario". The name of the current preset and a serialized
 * snapshot of it are stored so that modificado can tell whether the sound was edited.
 * Per-instrument snapshots live under "instrN_" keys, and the dialog builders at the end use all
 * of these to switch, save, delete and unlock presets.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import brirora.guitar.solo.hd.R;

import java.util.ArrayList;
import java.util.List;

public class PresetsEfectos {

    /**
     * Called after a preset is applied, saved or deleted so the caller can reload its controls
     * from prefs.
     */
    public interface AlAplicar { void recarga(); }

    /**
     * Index i names presetsFabrica[i]. These names are also excluded by generaNombreUnico and
     * treated as read-only by guardaCambios.
     */
    public static final String[] NOMBRES_FABRICA = {
            "Clean", "Blues", "Crunch", "Metal", "Surf", "Funk", "Ambient"};

    private static final String[] clavesActivo = {
            "overdriveActivo","chorusActivo","flangerActivo","delayActivo","reverbActivo"};

    /**
     * Parallel to valoresPorDefecto: entry i there is the default for key i here, and both hold 20
     * entries, so insertions must go at the same position in both.
     */
    private static final String[] clavesMandos = {
            "valorMixDelay","valorTimeDelay","valorFbackDelay",
            "valorMixFlanger","valorSpeedFlanger","valorDepthFlanger","valorFbackFlanger",
            "valorMixChorus","valorSpeedChorus","valorDepthChorus","valorFbackChorus",
            "valorGainReverb","valorMixReverb","valorTimeReverb","valorHFRatioReverb",
            "valorGainOverdrive","valorEdgeOverdrive","valorCenterOverdrive","valorBWOverdrive",
            "valorCutOffOverdrive"};

    private static final float[] valoresPorDefecto = {
            0.35f, 0.6993f, 0.35f,
            0.5f, 0.3038f, 0.99f, 0.25f,
            0.5f, 0.5834f, 0.1f, 0.6f,
            1f, 0.7f, 0.674f, 0.02f,
            0.8f, 0.15f, 0.739f, 0.739f, 1f};

    /**
     * Built-in switch keys come first, then those of EfectosBassFx. Both serializa and aplica
     * iterate this combined order.
     */
    private static String[] construyeClavesActivo() {
        String[] r = new String[clavesActivo.length + EfectosBassFx.CLAVE_ACTIVO.length];
        System.arraycopy(clavesActivo, 0, r, 0, clavesActivo.length);
        System.arraycopy(EfectosBassFx.CLAVE_ACTIVO, 0, r, clavesActivo.length,
                EfectosBassFx.CLAVE_ACTIVO.length);
        return r;
    }

    /**
     * Produces the keys in exactly the order construyeValoresDefecto produces defaults, so
     * clavesTodas[i] and valoresTodos[i] stay paired.
     */
    private static String[] construyeClaves() {
        List<String> r = new ArrayList<>();
        for (String cl : clavesMandos) r.add(cl);
        // Walks EfectosBassFx's TOTAL pedal rows, with MANDOS_DE[p] giving how many controls each
        // row uses.
        for (int p = 0; p < EfectosBassFx.TOTAL; p++)
            for (int m = 0; m < EfectosBassFx.MANDOS_DE[p]; m++)
                r.add(EfectosBassFx.CLAVE_MANDO[p][m]);
        return r.toArray(new String[0]);
    }

    /**
     * Mirrors construyeClaves: the 20 built-in defaults, then POR_DEFECTO row by row. Values are
     * boxed into a list only to grow it, then unboxed into a float array.
     */
    private static float[] construyeValoresDefecto() {
        List<Float> r = new ArrayList<>();
        for (float f : valoresPorDefecto) r.add(f);
        for (int p = 0; p < EfectosBassFx.TOTAL; p++)
            for (int m = 0; m < EfectosBassFx.MANDOS_DE[p]; m++)
                r.add(EfectosBassFx.POR_DEFECTO[p][m]);
        float[] a = new float[r.size()];
        for (int i = 0; i < a.length; i++) a[i] = r.get(i);
        return a;
    }

    /**
     * Static initializers run in textual order, so these must stay below the arrays they read;
     * moved above them, they would see null arrays and fail at class load.
     */
    private static final String[] clavesActivoTodas = construyeClavesActivo();
    private static final String[] clavesTodas = construyeClaves();
    private static final float[] valoresTodos = construyeValoresDefecto();

    /**
     * True for every key a preset writes or tracks: any switch, any knob, and the two
     * current-preset bookkeeping keys.
     */
    static boolean esClavePreset(String c) {
        return esClaveBooleana(c) || esClaveFloat(c)
                || "preset_actual".equals(c) || "preset_actual_datos".equals(c);
    }

    /**
     * Each row alternates key and value. aplica writes only keys found in clavesActivoTodas or
     * clavesTodas and skips the rest, and every listed key missing from a row reverts to off or
     * its default. Values like ".55" parse as floats.
     */
    private static final String[][] presetsFabrica = {
            {"compActivo","1","valorThreshComp",".55","valorRatioComp",".447",
                    "valorGainComp",".333","ampActivo","1","valorGainAmp","0","valorMidAmp",".35","valorTrebleAmp",".62",
                    "valorMasterAmp",".624","reverbActivo","1","valorTimeReverb",".646","valorMixReverb",".977"},
            {"compActivo","1","valorThreshComp",".5","valorGainComp",".333","overdriveActivo","1","valorGainOverdrive",".8",
                    "valorEdgeOverdrive",".12","ampActivo","1","valorGainAmp",".28","valorMidAmp",".68","valorBassAmp",".55",
                    "valorMasterAmp",".580","delayActivo","1","valorTimeDelay",".628","valorMixDelay",".25","valorFbackDelay",".25",
                    "reverbActivo","1","valorTimeReverb",".626","valorMixReverb",".965"},
            {"ampActivo","1","valorGainAmp",".65","valorMidAmp",".72","valorBassAmp",".5","valorTrebleAmp",".58",
                    "valorMasterAmp",".254","eqActivo","1","valorMidEq",".58","reverbActivo","1",
                    "valorTimeReverb",".555","valorMixReverb",".952"},
            {"compActivo","1","valorThreshComp",".35","valorRatioComp",".740","valorGainComp",".375",
                    "overdriveActivo","1","valorGainOverdrive",".8","valorEdgeOverdrive",".7",
                    "ampActivo","1","valorGainAmp",".9","valorMidAmp",".28","valorBassAmp",".6",
                    "valorTrebleAmp",".7","valorMasterAmp",".249","eqActivo","1",
                    "valorLowEq",".58","valorMidEq",".35","valorHighEq",".6"},
            {"ampActivo","1","valorGainAmp",".1","valorTrebleAmp",".7","valorMasterAmp",".616",
                    "delayActivo","1","valorTimeDelay",".501","valorMixDelay",".3","valorFbackDelay",".15",
                    "reverbActivo","1","valorTimeReverb",".850","valorMixReverb",".989","valorHFRatioReverb",".1"},
            {"compActivo","1","valorThreshComp",".3","valorRatioComp",".806","valorGainComp",".4167","valorAttackComp",".557",
                    "wahActivo","1","valorRateWah",".767","valorRangeWah",".5","valorFreqWah",".503","valorMixWah",".7",
                    "ampActivo","1","valorGainAmp",".14","valorTrebleAmp",".62","valorMasterAmp",".771"},
            {"ampActivo","1","valorGainAmp",".08","valorMasterAmp",".675",
                    "chorusActivo","1","valorMixChorus",".45","valorDepthChorus",".18",
                    "delayActivo","1","valorTimeDelay",".870","valorMixDelay",".45","valorFbackDelay",".6",
                    "reverbActivo","1","valorTimeReverb",".934","valorMixReverb",".989"}};

    /**
     * Each record's name is the text before its first '='. Lines with no '=' or an empty name are
     * skipped, and an empty store gives an empty list. For example, "Lead=a:1|\nSolo=b:0|\n"
     * yields [Lead, Solo]; split drops the trailing empty piece.
     */
    public static List<String> nombresUsuario(SharedPreferences prefs) {
        List<String> out = new ArrayList<>();
        String raw = prefs.getString("presets_usuario", "");
        if (!raw.isEmpty()) {
            for (String reg : raw.split("\n")) {
                int i = reg.indexOf("=");
                if (i > 0) out.add(reg.substring(0, i));
            }
        }
        return out;
    }

    /**
     * Joins pairs into the serializa format; an odd trailing element is dropped by the i + 1
     * bound. For example, {"ampActivo","1","valorGainAmp",".1"} gives
     * "ampActivo:1|valorGainAmp:.1|".
     */
    private static String datosFabrica(int idx) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < presetsFabrica[idx].length; i += 2)
            sb.append(presetsFabrica[idx][i]).append(':').append(presetsFabrica[idx][i+1]).append('|');
        return sb.toString();
    }

    /**
     * Linear scan. aplica tests this before esClaveFloat, so a key present in both lists would be
     * written as a boolean.
     */
    private static boolean esClaveBooleana(String c) {
        for (String cl : clavesActivoTodas) if (cl.equals(c)) return true;
        return false;
    }

    private static boolean esClaveFloat(String c) {
        for (String cl : clavesTodas) if (cl.equals(c)) return true;
        return false;
    }

    // Formato: "clave:valor|clave:valor|..."
    public static String serializa(SharedPreferences prefs) {
        // Field order and formatting must stay stable, because modificado compares these strings
        // exactly. Switches come out as '1' or '0', and floats through Float.toString, so 0.35f
        // becomes "0.35".
        StringBuilder sb = new StringBuilder();
        for (String cl : clavesActivoTodas)
            sb.append(cl).append(':').append(prefs.getBoolean(cl, false) ? '1' : '0').append('|');
        // An unset knob serializes as its default, so it compares equal to one explicitly set to
        // that default.
        for (int i = 0; i < clavesTodas.length; i++)
            sb.append(clavesTodas[i]).append(':').append(prefs.getFloat(clavesTodas[i], valoresTodos[i])).append('|');
        return sb.toString();
    }

    public static void aplica(SharedPreferences prefs, String datos) {
        // Everything happens in one editor: first every switch off and every knob at its default,
        // then the fields of datos on top, then a single apply. A preset therefore fully defines
        // the sound, and nothing from the previous one leaks through.
        SharedPreferences.Editor ed = prefs.edit();
        for (String cl : clavesActivoTodas) ed.putBoolean(cl, false);
        for (int i = 0; i < clavesTodas.length; i++) ed.putFloat(clavesTodas[i], valoresTodos[i]);
        for (String campo : datos.split("\\|")) {
            int dp = campo.indexOf(':');
            // Skips pieces with no ':' or with an empty key, such as an empty field between "||".
            if (dp <= 0) continue;
            String clave = campo.substring(0, dp);
            String valor = campo.substring(dp + 1);
            if (esClaveBooleana(clave)) {
                // Only "1" or "true" turns a switch on; any other text leaves it off.
                ed.putBoolean(clave, "1".equals(valor) || "true".equals(valor));
            } else if (esClaveFloat(clave)) {
                // An unparsable number keeps the default already written in the reset pass above.
                try { ed.putFloat(clave, Float.parseFloat(valor)); } catch (NumberFormatException e) {}
            }
        }
        ed.apply();
        // Runs after apply(), which updates the in-memory prefs at once, so it reads the newly
        // applied values.
        SelectorPedales.encajaPreset(prefs);
    }

    /**
     * Rebuilds the store from every well-formed record whose name differs. Malformed lines are
     * dropped too, and an absent name just rewrites the valid records. The current-preset keys are
     * not cleared.
     */
    public static void borraUsuario(SharedPreferences prefs, String nombre) {
        StringBuilder sb = new StringBuilder();
        for (String reg : prefs.getString("presets_usuario", "").split("\n")) {
            int i = reg.indexOf("=");
            if (i > 0 && !reg.substring(0, i).equals(nombre)) sb.append(reg).append("\n");
        }
        prefs.edit().putString("presets_usuario", sb.toString()).apply();
    }

    /**
     * These values match the literals in esClavePreset, and both must change together.
     */
    private static final String KEY_PRESET_ACTUAL = "preset_actual";
    private static final String KEY_PRESET_ACTUAL_DATOS = "preset_actual_datos";

    /**
     * Returns "" when no preset is current. Otherwise it returns the name, with the localized
     * "edited" suffix added while modificado holds.
     */
    public static String rotuloActual(Context ctx, SharedPreferences prefs) {
        String n = nombreActual(prefs);
        if (n.isEmpty()) return "";
        return modificado(prefs) ? n + " (" + ctx.getString(R.string.preset_editado) + ")" : n;
    }

    public static String nombreActual(SharedPreferences prefs) {
        return prefs.getString(KEY_PRESET_ACTUAL, "");
    }

    /**
     * With no stored snapshot, for example after restauraSonidoDeInstrumento removed it, this is
     * always false. Editing a knob and putting it back to the same value makes the strings equal
     * again, so the preset counts as unmodified.
     */
    public static boolean modificado(SharedPreferences prefs) {
        String ref = prefs.getString(KEY_PRESET_ACTUAL_DATOS, null);
        return ref != null && !ref.equals(serializa(prefs));
    }

    /**
     * Must run after the values are in prefs, since the snapshot is taken from them. Right after
     * this, modificado is false.
     */
    static void marcaPresetActual(SharedPreferences prefs, String nombre) {
        prefs.edit()
                .putString(KEY_PRESET_ACTUAL, nombre)
                .putString(KEY_PRESET_ACTUAL_DATOS, serializa(prefs))
                .apply();
    }

    /**
     * Drops any record with the same name and appends the new one, so saving overwrites and moves
     * that preset to the end of the list. The format depends on names holding no '=' or newline,
     * which the save dialog's filter enforces.
     */
    public static void guardaUsuario(SharedPreferences prefs, String nombre, String datos) {
        StringBuilder sb = new StringBuilder();
        for (String reg : prefs.getString("presets_usuario", "").split("\n")) {
            int i = reg.indexOf("=");
            if (i > 0 && !reg.substring(0, i).equals(nombre)) sb.append(reg).append("\n");
        }
        sb.append(nombre).append("=").append(datos).append("\n");
        prefs.edit().putString("presets_usuario", sb.toString()).apply();
    }

    /**
     * Suffixes start at 2 and count up past names already used by user or factory presets. For
     * example, base "Blues" with "Blues 2" taken returns "Blues 3"; the bare base is never
     * returned.
     */
    private static String generaNombreUnico(SharedPreferences prefs, String base) {
        List<String> ya = new ArrayList<>(nombresUsuario(prefs));
        for (String f : NOMBRES_FABRICA) ya.add(f);
        int n = 2;
        while (ya.contains(base + " " + n)) n++;
        return base + " " + n;
    }

    /**
     * A factory or empty current name is never overwritten. It gets a fresh user name instead, so
     * "Metal" becomes "Metal 2" and no name becomes "Preset 2". A user preset is overwritten in
     * place, and marking it afterwards resets the edited state.
     */
    public static String guardaCambios(SharedPreferences prefs) {
        String actual = nombreActual(prefs);
        boolean esFabrica = false;
        for (String f : NOMBRES_FABRICA) if (f.equals(actual)) esFabrica = true;
        String nombre = (actual.isEmpty() || esFabrica)
                ? generaNombreUnico(prefs, actual.isEmpty() ? "Preset" : actual) : actual;
        guardaUsuario(prefs, nombre, serializa(prefs));
        marcaPresetActual(prefs, nombre);
        return nombre;
    }

    /**
     * An unknown name does nothing. With abrePedales, every pedal the preset turns on is marked
     * opened before applying; the amp entry (-1) is skipped.
     */
    static void aplicaFabrica(SharedPreferences prefs, String nombre, boolean abrePedales) {
        for (int i = 0; i < NOMBRES_FABRICA.length; i++) {
            if (NOMBRES_FABRICA[i].equals(nombre)) {
                if (abrePedales) for (int p : pedalesDe(datosFabrica(i)))
                    if (p >= 0) SelectorPedales.markOpened(prefs, p);
                aplica(prefs, datosFabrica(i));
                marcaPresetActual(prefs, nombre);
                return;
            }
        }
    }

    /**
     * Makes the same two writes as marcaPresetActual, recording the freshly applied values as the
     * unedited reference.
     */
    private static void guardaPresetActual(SharedPreferences prefs, String nombre) {
        String datos = serializa(prefs);
        prefs.edit().putString(KEY_PRESET_ACTUAL, nombre).putString(KEY_PRESET_ACTUAL_DATOS, datos).apply();
    }

    /**
     * Returns false when instrument idx has no stored sound, so the caller can fall back to a
     * factory preset. An empty stored reference removes the snapshot key, which makes modificado
     * report false. commit() writes synchronously before this returns.
     */
    public static boolean restauraSonidoDeInstrumento(SharedPreferences prefs, int idx) {
        String snap = prefs.getString(claveInstrumento(idx, "sonido"), null);
        if (snap == null || snap.isEmpty()) return false;
        aplica(prefs, snap);
        String refDatos = prefs.getString(claveInstrumento(idx, "preset_datos"), "");
        SharedPreferences.Editor ed = prefs.edit()
                .putString(KEY_PRESET_ACTUAL,
                        prefs.getString(claveInstrumento(idx, "preset"), ""));
        if (refDatos.isEmpty()) ed.remove(KEY_PRESET_ACTUAL_DATOS);
        else ed.putString(KEY_PRESET_ACTUAL_DATOS, refDatos);
        ed.commit();
        return true;
    }

    /**
     * Stores three keys for the instrument: the full current sound, the current preset name, and
     * that preset's reference snapshot ("" if none), so restauraSonidoDeInstrumento can rebuild
     * both the sound and its edited state.
     */
    public static void guardaSonidoDeInstrumento(SharedPreferences prefs, int idx) {
        prefs.edit()
                .putString(claveInstrumento(idx, "sonido"), serializa(prefs))
                .putString(claveInstrumento(idx, "preset"), nombreActual(prefs))
                .putString(claveInstrumento(idx, "preset_datos"),
                        prefs.getString(KEY_PRESET_ACTUAL_DATOS, ""))
                .commit();
    }

    /**
     * Ignores a switch to the same instrument or an out-of-range target; antes below 0 means there
     * is no previous sound to save. For example, antes=0 and nuevo=1 with nothing stored for 1
     * saves instrument 0, then applies the factory preset named presetsPorDefecto[1] without
     * opening pedals.
     */
    public static void cambiaInstrumento(SharedPreferences prefs,
                                         int antes, int nuevo, String[] presetsPorDefecto) {
        if (antes == nuevo || nuevo < 0 || nuevo >= presetsPorDefecto.length) return;
        if (antes >= 0) guardaSonidoDeInstrumento(prefs, antes);
        if (!restauraSonidoDeInstrumento(prefs, nuevo))
            aplicaFabrica(prefs, presetsPorDefecto[nuevo], false);
    }

    /**
     * Returns the SelectorPedales indices whose switch is on in datos, in ascending order. Only
     * indices below SelectorPedales.TOTAL are checked.
     */
    public static List<Integer> pedalesDe(String datos) {
        List<Integer> r = new ArrayList<>();

        for (int p = 0; p < SelectorPedales.TOTAL; p++) {
            if (leeFlag(datos, SelectorPedales.claveActivo(p))) r.add(p);
            // El amplificador se lista tras el tercer pedal con índice -1
            if (p == SelectorPedales.OVERDRIVE && leeFlag(datos, "ampActivo")) r.add(-1);
        }
        return r;
    }

    /**
     * The first field with a matching key decides the result, and an absent key reads as off.
     * Truth uses the same "1"/"true" rule as aplica.
     */
    private static boolean leeFlag(String datos, String clave) {
        for (String campo : datos.split("\\|")) {
            int dp = campo.indexOf(':');
            if (dp <= 0) continue;
            if (campo.substring(0, dp).equals(clave)) {
                String v = campo.substring(dp + 1);
                return "1".equals(v) || "true".equals(v);
            }
        }
        return false;
    }

    /**
     * Names are joined with " · ", and -1 shows as "Amp". An empty result makes creaFilaPreset
     * omit the subtitle line.
     */
    private static String nombresPedales(String datos) {
        StringBuilder sb = new StringBuilder();
        for (int p : pedalesDe(datos)) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(p < 0 ? "Amp" : SelectorPedales.nombre(p));
        }
        return sb.toString();
    }

    /**
     * Returns everything after the first '=' of the first record with this name, or null if there
     * is none.
     */
    private static String datosUsuario(SharedPreferences prefs, String nombre) {
        for (String reg : prefs.getString("presets_usuario", "").split("\n")) {
            int i = reg.indexOf("=");
            if (i > 0 && reg.substring(0, i).equals(nombre)) return reg.substring(i + 1);
        }
        return null;
    }

    /**
     * The second filter rejects an inserted chunk whole if any character is not a letter, digit,
     * space, '-' or '_': returning "" drops the insertion, and null accepts it. Pasting "a=b"
     * therefore inserts nothing. A name that is blank after trimming closes the dialog without
     * saving.
     */
    private static void muestraDialogoGuardar(final Activity c, final SharedPreferences prefs,
                                              final AlAplicar aplicar) {
        final EditText campo = new EditText(c);
        campo.setHint(R.string.nombre_preset);
        campo.setSingleLine(true);
        campo.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(24),
                new InputFilter() {
                    @Override public CharSequence filter(CharSequence s, int a, int b,
                                                         Spanned dest, int da, int db) {
                        for (int i = a; i < b; i++) {
                            char ch = s.charAt(i);
                            if (!Character.isLetterOrDigit(ch) && ch != ' '
                                    && ch != '-' && ch != '_') return "";
                        }
                        return null;
                    }
                }});
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(c.getString(R.string.guardar_preset));
        b.setView(campo);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                String nombre = campo.getText().toString().trim();
                if (nombre.isEmpty()) return;
                guardaUsuario(prefs, nombre, serializa(prefs));
                marcaPresetActual(prefs, nombre);
                Toast.makeText(c, R.string.preset_guardado, Toast.LENGTH_SHORT).show();
                aplicar.recarga();
            }
        });
        b.setNegativeButton(R.string.no, null);
        DialogoGlass.muestraDialogoGlass(b);
    }

    /**
     * The pedal subtitle is indented by the indicator's width plus the same padding the title uses
     * as compound-drawable padding, so both lines start at the same x. A missing drawable counts
     * as width 0.
     */
    private static int paddingIndicador(Activity c, int padding) {
        android.graphics.drawable.Drawable punto =
                androidx.core.content.ContextCompat.getDrawable(c, R.drawable.ic_hueco_pedal);
        int ancho = (punto == null) ? 0 : punto.getIntrinsicWidth();
        return padding + ancho;
    }

    private static String uneNombres(List<String> nombres) {
        StringBuilder sb = new StringBuilder();
        for (String n : nombres) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(n);
        }
        return sb.toString();
    }

    /**
     * A one-pixel, full-width line in white at low alpha.
     */
    private static View creaSeparador(Activity c) {
        View sep = new View(c);
        sep.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        sep.setBackgroundColor(0x1AFFFFFF);
        return sep;
    }

    /**
     * Twice the padding above and half below, so the header sits closer to the rows it introduces.
     */
    private static TextView creaCabecera(Activity c, String texto, int padding) {
        TextView h = new TextView(c);
        h.setText(texto);
        h.setTextSize(12);
        h.setAllCaps(true);
        h.setAlpha(0.55f);
        h.setPadding(0, padding * 2, 0, padding / 2);
        return h;
    }

    /**
     * The datos argument is not read; data comes from datosPreset. A user preset with no record
     * gives usar null, and its row shows only the name and ignores taps. bloqueados lists the
     * names of pedals the preset uses that are not yet opened.
     */
    private static View creaFilaPreset(final Activity c, final SharedPreferences prefs,
                                       final String nombre, final String datos,
                                       final int idxFabrica, final String actual,
                                       final int padding, final AlertDialog[] ref,
                                       final AlAplicar aplicar) {
        final String usar = datosPreset(prefs, nombre, idxFabrica);
        final List<String> bloqueados = (usar == null)
                ? new ArrayList<String>() : pedalesBloqueados(prefs, usar);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, padding, 0, padding);
        row.setClickable(true);
        TextView t = new TextView(c);
        t.setText(nombre);
        t.setTextSize(17);
        // The current preset gets the accent colour and a check icon, and the others a hollow one.
        boolean esActual = nombre.equals(actual);
        t.setTextColor(esActual
                ? androidx.core.content.ContextCompat.getColor(c, R.color.color_accent)
                : 0xFFFFFFFF);
        t.setCompoundDrawablesWithIntrinsicBounds(
                esActual ? R.drawable.ic_check_pedal : R.drawable.ic_hueco_pedal, 0, 0, 0);
        t.setCompoundDrawablePadding(padding);
        row.addView(t);
        if (usar != null) {
            String pedales = nombresPedales(usar);
            if (!pedales.isEmpty()) {
                TextView p = new TextView(c);
                // With locked pedals, the subtitle adds a localized lock note naming them and
                // turns accent-coloured at higher alpha.
                p.setText(bloqueados.isEmpty() ? pedales
                        : pedales + "   "
                        + c.getString(R.string.preset_con_candado, uneNombres(bloqueados)));
                p.setTextSize(12);
                p.setTextColor(bloqueados.isEmpty() ? 0xFFFFFFFF
                        : androidx.core.content.ContextCompat.getColor(
                        c, R.color.color_accent));
                p.setAlpha(bloqueados.isEmpty() ? 0.55f : 0.9f);
                p.setPadding(paddingIndicador(c, padding), 0, 0, 0);
                row.addView(p);
            }
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (usar == null) return;
                // A preset that needs locked pedals is never applied directly; the user is sent to
                // unlock them first.
                if (!bloqueados.isEmpty()) {
                    muestraDesbloqueo(c, prefs, nombre, usar, bloqueados, ref, aplicar);
                } else {
                    confirmaCambioPreset(c, prefs, nombre, usar, ref, aplicar);
                }
            }
        });
        // Only user rows (idxFabrica below 0) can be deleted by long press.
        if (idxFabrica < 0) {
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // ref[0] is read at press time, after muestraLista has stored the shown dialog
                    // in it.
                    confirmaBorrado(c, prefs, nombre, aplicar, ref[0]);
                    return true;
                }
            });
        }
        return row;
    }

    private static String datosPreset(SharedPreferences prefs, String nombre, int idxFabrica) {
        return (idxFabrica >= 0) ? datosFabrica(idxFabrica) : datosUsuario(prefs, nombre);
    }

    /**
     * aplica must run before guardaPresetActual so the snapshot matches the applied values and the
     * new preset starts unedited. The list is closed before the caller reloads.
     */
    private static void cambiaPreset(SharedPreferences prefs, String nombre, String datos,
                                     AlertDialog[] ref, AlAplicar aplicar) {
        aplica(prefs, datos);
        guardaPresetActual(prefs, nombre);
        if (ref[0] != null) ref[0].dismiss();
        aplicar.recarga();
    }

    /**
     * After deletion the list dialog passed in is closed, since its rows are stale, and the caller
     * reloads.
     */
    private static void confirmaBorrado(Activity c, final SharedPreferences prefs,
                                        final String nombre, final AlAplicar aplicar,
                                        final AlertDialog listado) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(nombre);
        b.setMessage(c.getString(R.string.delete));
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                borraUsuario(prefs, nombre);
                if (listado != null) listado.dismiss();
                aplicar.recarga();
            }
        });
        b.setNegativeButton(R.string.no, null);
        DialogoGlass.muestraDialogoGlass(b);
    }

    /**
     * Without edits the switch is immediate. Otherwise there are three choices: save, which goes
     * through guardaCambios so an edited factory preset becomes "Clean 2" and so on, then
     * switches; discard, which switches; and no, which leaves everything as it is.
     */
    private static void confirmaCambioPreset(final Activity c, final SharedPreferences prefs,
                                             final String nombre, final String datos,
                                             final AlertDialog[] ref, final AlAplicar aplicar) {
        if (!modificado(prefs)) { cambiaPreset(prefs, nombre, datos, ref, aplicar); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setMessage(c.getString(R.string.pregunta_guardar_preset));
        b.setPositiveButton(R.string.guardar, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                guardaCambios(prefs);
                cambiaPreset(prefs, nombre, datos, ref, aplicar);
            }
        });
        b.setNegativeButton(R.string.descartar, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                cambiaPreset(prefs, nombre, datos, ref, aplicar);
            }
        });
        b.setNeutralButton(R.string.no, null);
        DialogoGlass.muestraDialogoGlass(b);
    }

    /**
     * Rows are built from prefs at open time: the user header, the save-new row, the save-changes
     * row when edited, the user presets, then the factory header and factory presets. ref is a
     * one-element array so listeners created now can reach the dialog that exists only at the end.
     */
    public static void muestraLista(final Activity c, final SharedPreferences prefs,
                                    final AlAplicar aplicar) {
        final List<String> usuario = nombresUsuario(prefs);
        final AlertDialog[] ref = new AlertDialog[1];
        final String actual = nombreActual(prefs);
        LinearLayout lista = new LinearLayout(c);
        lista.setOrientation(LinearLayout.VERTICAL);
        // 11 dp converted to pixels; at density 2.0 this gives p = 22, with sides of 44 and top
        // and bottom of 11.
        final int p = (int) (11 * c.getResources().getDisplayMetrics().density);
        lista.setPadding(p * 2, p / 2, p * 2, p / 2);
        lista.addView(creaCabecera(c, c.getString(R.string.mis_sonidos), p));
        TextView esteGuardar = new TextView(c);
        esteGuardar.setText(c.getString(R.string.guardar_preset));
        esteGuardar.setTextSize(17);
        esteGuardar.setTextColor(androidx.core.content.ContextCompat.getColor(
                c, R.color.color_accent));
        esteGuardar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mas_preset, 0, 0, 0);
        esteGuardar.setCompoundDrawablePadding(p);
        esteGuardar.setPadding(0, p, 0, p);
        esteGuardar.setClickable(true);
        esteGuardar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (ref[0] != null) ref[0].dismiss();
                muestraDialogoGuardar(c, prefs, aplicar);
            }
        });
        lista.addView(esteGuardar);
        if (modificado(prefs)) {
            TextView guardarActual = new TextView(c);
            guardarActual.setText(c.getString(R.string.guardar_cambios)
                    + " · " + rotuloActual(c, prefs));
            guardarActual.setTextSize(17);
            guardarActual.setTextColor(androidx.core.content.ContextCompat.getColor(
                    c, R.color.color_accent));
            guardarActual.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_check_pedal, 0, 0, 0);
            guardarActual.setCompoundDrawablePadding(p);
            guardarActual.setPadding(0, p, 0, p);
            guardarActual.setClickable(true);
            guardarActual.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (ref[0] != null) ref[0].dismiss();
                    guardaCambios(prefs);
                    Toast.makeText(c, R.string.preset_guardado, Toast.LENGTH_SHORT).show();
                    aplicar.recarga();
                }
            });
            lista.addView(guardarActual);
        }
        for (String n : usuario) {
            lista.addView(creaSeparador(c));
            // A separator goes before every user row, including the first, to divide it from the
            // save rows above. Factory rows get separators only between them because a header
            // precedes them.
            lista.addView(creaFilaPreset(c, prefs, n, null, -1, actual, p, ref, aplicar));
        }
        lista.addView(creaCabecera(c, c.getString(R.string.de_fabrica), p));
        for (int i = 0; i < NOMBRES_FABRICA.length; i++) {
            if (i > 0) lista.addView(creaSeparador(c));
            lista.addView(creaFilaPreset(c, prefs, NOMBRES_FABRICA[i], null, i, actual, p, ref, aplicar));
        }
        ScrollView sv = new ScrollView(c);
        sv.addView(lista);
        AlertDialog.Builder ab = new AlertDialog.Builder(c);
        ab.setTitle(c.getString(R.string.presets));
        ab.setView(sv);
        ab.setPositiveButton(R.string.cerrar, null);
        // Assigned only after every row is built. Listeners use ref[0] later, when a row is
        // tapped.
        ref[0] = DialogoGlass.muestraDialogoGlass(ab);
    }

    /**
     * Does not apply the preset. Unlock closes the list and opens the pedal selector, whose
     * refresh callback forwards to aplicar, so the user reopens the list afterwards.
     */
    private static void muestraDesbloqueo(final Activity c, final SharedPreferences prefs,
                                          final String nombre, final String datos,
                                          final List<String> bloqueados,
                                          final AlertDialog[] ref, final AlAplicar aplicar) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(nombre);
        b.setMessage(c.getString(R.string.preset_desbloquea_antes, uneNombres(bloqueados)));

        b.setPositiveButton(R.string.desbloquear, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                if (ref[0] != null) ref[0].dismiss();
                SelectorPedales.muestra(c, prefs, new SelectorPedales.AlCambiar() {
                    @Override public void refresca() { aplicar.recarga(); }
                });
            }
        });
        b.setNegativeButton(R.string.cerrar, null);
        DialogoGlass.muestraDialogoGlass(b);
    }

    /**
     * The amp entry (-1) is never counted as locked; only real pedal indices not yet opened are
     * listed by name.
     */
    private static List<String> pedalesBloqueados(SharedPreferences prefs, String datos) {
        List<String> r = new ArrayList<>();
        for (int p : pedalesDe(datos))
            if (p >= 0 && !SelectorPedales.abierto(prefs, p)) r.add(SelectorPedales.nombre(p));
        return r;
    }

    /**
     * For example, idx 2 with "sonido" gives "instr2_sonido".
     */
    private static String claveInstrumento(int idx, String sufijo) {
        return "instr" + idx + "_" + sufijo;
    }
}
