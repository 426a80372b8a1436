/*
 * Manages the sets of ten chords shown on the large buttons: five built-in sets plus the user's
 * own sets. The user sets are saved as one JSON string in SharedPreferences, together with the
 * active set id and two flags. The single instance returned by get() loads everything in its
 * constructor, and every catalogue change rewrites the user sets and the active id through
 * guarda(). Each button is an Acorde, a root from 0 to 11 plus a Tipo, and trastes() turns it into
 * six fret numbers that Ficha pairs with a label for display and for the shared JSON format.
 * Playback started by empiezaReproduccion() overrides what is shown and blocks editing until
 * acabaReproduccion() is called.
 */
package brirora.guitarsolohd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import brirora.guitar.solo.hd.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Juegos de 10 acordes para los botones grandes: los de fábrica (id "f_...") y los del usuario,
// que se guardan en SharedPreferences como JSON.
public final class MisAcordes {
    /**
     * Every stored, loaded or shared set must have exactly this many chords; loading and
     * fichaDesdeJSON() reject any other length.
     */
    private static final int NUM_BOTONES = 10;

    // Marca de cuerda que no se toca dentro de las formas de Tipo.formas().
    private static final int SIN_CUERDA = Integer.MIN_VALUE;

    // Nombre de cada nota; índice = nota % 12, empezando en Do.
    private static final int[] NOMBRES_NOTAS = {R.string.notaDo, R.string.notaSostDo, R.string.notaRe,
            R.string.notaSostRe, R.string.notaMi, R.string.notaFa, R.string.notaSostFa, R.string.notaSol,
            R.string.notaSostSol, R.string.notaLa, R.string.notaSostLa, R.string.notaSi};

    // Nota de cada cuerda al aire, de la sexta a la primera.
    private static final int[] NOTAS_AL_AIRE = {40, 45, 50, 55, 59, 64};

    // Cada juego de fábrica presenta, por defecto, 10 acordes propios de su género.
    static final Juego[] JUEGOS_FABRICA = {
        new Juego("f_jazz", "juego_jazz", new Acorde[] {
            acorde(9, Tipo.M7), acorde(5, Tipo.MAJ7),
            acorde(11, Tipo.M7B5), acorde(4, Tipo.SEPTIMA),
            acorde(2, Tipo.NOVENA), acorde(0, Tipo.MAJ7),
            acorde(2, Tipo.M7), acorde(7, Tipo.SEPTIMA),
            acorde(4, Tipo.M7), acorde(9, Tipo.SEPTIMA) }, R.string.juego_jazz),
        new Juego("f_blues", "juego_blues", new Acorde[] {
            acorde(2, Tipo.NOVENA), acorde(4, Tipo.NOVENA),
            acorde(9, Tipo.TRECENA), acorde(6, Tipo.M7),
            acorde(11, Tipo.M7), acorde(9, Tipo.SEPTIMA),
            acorde(2, Tipo.SEPTIMA), acorde(4, Tipo.SEPTIMA),
            acorde(9, Tipo.NOVENA), acorde(4, Tipo.SEPTIMA_NOVENA_AUMENTADA) }, R.string.juego_blues),
        new Juego("f_bossa", "juego_bossa", new Acorde[] {
            acorde(2, Tipo.SEPTIMA_NOVENA_MENOR), acorde(2, Tipo.M9),
            acorde(5, Tipo.SEXTA), acorde(10, Tipo.MAJ7),
            acorde(4, Tipo.M7B5), acorde(5, Tipo.MAJ7),
            acorde(7, Tipo.NOVENA), acorde(7, Tipo.M7),
            acorde(0, Tipo.SEPTIMA_NOVENA_MENOR), acorde(9, Tipo.M7) }, R.string.juego_bossa),
        new Juego("f_neosoul", "juego_neosoul", new Acorde[] {
            acorde(5, Tipo.MAJ9), acorde(4, Tipo.SEPTIMA_NOVENA_AUMENTADA),
            acorde(9, Tipo.NOVENA), acorde(11, Tipo.M7B5),
            acorde(7, Tipo.SUS4_7), acorde(0, Tipo.MAJ9),
            acorde(9, Tipo.M9), acorde(2, Tipo.M9),
            acorde(7, Tipo.TRECENA), acorde(4, Tipo.M9) }, R.string.juego_neosoul),
        new Juego("f_pop", "juego_pop", new Acorde[] {
            acorde(2, Tipo.MENOR), acorde(0, Tipo.ADD9),
            acorde(5, Tipo.MAJ7), acorde(7, Tipo.SUS4),
            acorde(4, Tipo.MAYOR), acorde(0, Tipo.MAYOR),
            acorde(7, Tipo.MAYOR), acorde(9, Tipo.MENOR),
            acorde(5, Tipo.MAYOR), acorde(4, Tipo.MENOR) }, R.string.juego_pop)
    };

    /**
     * Short factory used only to keep the JUEGOS_FABRICA table readable; the Acorde constructor
     * still normalizes the root.
     */
    private static Acorde acorde(int raiz, Tipo tipo) {
        return new Acorde(raiz, tipo);
    }

    // ==================== Identidad ====================

    private static MisAcordes instancia;

    /**
     * Lazily creates the single instance from the application context, so no Activity passed in is
     * held by the static field.
     */
    public static synchronized MisAcordes get(Context base) {
        if (instancia == null) instancia = new MisAcordes(base.getApplicationContext());
        return instancia;
    }

    /**
     * Application context, used for string resources and analytics.
     */
    private final Context contexto;
    /**
     * Shared "Preferencias" file holding the sets, the active id and the activos and editado
     * flags.
     */
    private final SharedPreferences prefs;
    private final List juegosPersonales = new ArrayList();

    /**
     * Restores the state from preferences; the sets must be loaded before the final check, because
     * juego() searches the list filled here.
     */
    private MisAcordes(Context base) {
        contexto = base;
        prefs = base.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // Defaults: the feature starts off, and the jazz set is active until something else is
        // saved.
        misAcordesActivos = prefs.getBoolean("misAcordesActivos", false);
        juegoActivoId = prefs.getString("juegoAcordesActivo", "f_jazz");
        // Any malformed entry, such as a missing key or a wrong type, jumps to the catch, which
        // drops every user set, including those read before it.
        try {
            JSONArray array = new JSONArray(prefs.getString("juegosAcordes", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject jg = array.getJSONObject(i);
                JSONArray ja = jg.getJSONArray("acordes");
                // Los juegos guardados con otro número de botones se descartan.
                if (ja.length() != NUM_BOTONES) continue;
                // Each stored chord is an object with "raiz" (int) and "tipo" (the Tipo clave); an
                // unknown clave becomes MAYOR through desdeClave().
                Acorde[] acordes = new Acorde[NUM_BOTONES];
                for (int j = 0; j < NUM_BOTONES; j++) {
                    JSONObject a = ja.getJSONObject(j);
                    acordes[j] = new Acorde(a.getInt("raiz"), Tipo.desdeClave(a.getString("tipo")));
                }
                // Entries whose id starts with "f_" are skipped, so a stored set can never shadow
                // or duplicate a built-in set.
                String id = jg.getString("id");
                if (!id.startsWith("f_")) {
                    juegosPersonales.add(new Juego(id, jg.getString("nombre"), acordes, 0));
                }
            }
        } catch (Exception e) {
            // Leaves a consistent empty list instead of a partly filled one.
            juegosPersonales.clear();
        }
        // Un id huérfano (juego borrado, datos a medias) vuelve al primer juego de fábrica.
        if (juego(juegoActivoId) == null) juegoActivoId = JUEGOS_FABRICA[0].id;
    }

    // ==================== Juegos (catálogo) ====================

    private void guarda() {
        // Writes the same layout the constructor reads: an array of {id, nombre, acordes:[{raiz,
        // tipo}]} with user sets only. The active id is saved in the same edit, so callers must
        // set juegoActivoId before calling.
        try {
            JSONArray jg = new JSONArray();
            for (Iterator it = juegosPersonales.iterator(); it.hasNext(); ) {
                Juego juego = (Juego) it.next();
                JSONObject o = new JSONObject();
                o.put("id", juego.id);
                o.put("nombre", juego.nombre);
                JSONArray ja = new JSONArray();
                for (int i = 0; i < juego.acordes.length; i++) {
                    JSONObject a = new JSONObject();
                    a.put("raiz", juego.acordes[i].raiz);
                    a.put("tipo", juego.acordes[i].tipo.clave);
                    ja.put(a);
                }
                o.put("acordes", ja);
                jg.put(o);
            }
            // apply() writes asynchronously, and a JSON failure is swallowed, which leaves the
            // previous saved state in place.
            prefs.edit().putString("juegosAcordes", jg.toString())
                .putString("juegoAcordesActivo", juegoActivoId).apply();
        } catch (Exception e) { }
    }

    // ==================== Juego activo ====================

    private boolean misAcordesActivos;
    /**
     * Id of the selected set; after the constructor runs it always names a set that exists,
     * because orphans fall back to JUEGOS_FABRICA[0].
     */
    private String juegoActivoId;

    // Fichas que se están reproduciendo en lugar del juego activo; null = sin reproducción.
    private Ficha[] fichasReproduccion;
    /**
     * Label shown during playback; when it is null, nombreVisible() uses the generic "mis acordes"
     * string.
     */
    private String nombreReproduccion;

    // Reproducción empezada sin fichas.
    private boolean sinFichas;

    // ==================== Reproducción ====================

    public void empiezaReproduccion(Ficha[] grandes, String nombre) {
        // Passing null starts playback without fichas: fichasReproduccion stays null, so sinFichas
        // is what tells enUso() and sePuedeEditar() that playback is running.
        fichasReproduccion = grandes;
        nombreReproduccion = nombre;
        // For example, null gives sinFichas = true, so enUso() returns false while the active set
        // is still displayed.
        sinFichas = grandes == null;
    }

    /**
     * Clears all three playback fields together, so enUso() and sePuedeEditar() go back to the
     * activos flag alone.
     */
    public void acabaReproduccion() {
        fichasReproduccion = null;
        nombreReproduccion = null;
        sinFichas = false;
    }

    /**
     * In-memory copy of the persisted flag, loaded in the constructor.
     */
    public boolean activos() {
        return misAcordesActivos;
    }

    /**
     * Updates memory and the stored flag together, so the value survives a restart.
     */
    public void ponActivos(boolean activos) {
        misAcordesActivos = activos;
        prefs.edit().putBoolean("misAcordesActivos", activos).apply();
    }

    /**
     * Read straight from preferences; cambia() is the only place here that sets it to true.
     */
    public boolean yaEditado() {
        return prefs.getBoolean("misAcordesEditado", false);
    }

    /**
     * During playback with fichas, the playback name wins; otherwise the active set's name is
     * used, translated when the set is built in.
     */
    public String nombreVisible() {
        if (fichasReproduccion != null) {
            return nombreReproduccion != null ? nombreReproduccion : contexto.getString(R.string.mis_acordes);
        }
        return juegoActivo().nombreVisible(contexto);
    }

    // Los botones tal y como se ven ahora (en reproducción, las fichas reproducidas).
    public Ficha[] botonesVisibles() {
        // Playback fichas are used only when there are exactly ten; otherwise the active set is
        // rebuilt each call, computing label and frets for every chord.
        if (fichasReproduccion != null && fichasReproduccion.length == NUM_BOTONES) return fichasReproduccion;
        Acorde[] grandes = botones();
        Ficha[] fichas = new Ficha[grandes.length];
        for (int i = 0; i < grandes.length; i++) fichas[i] = grandes[i].crearFicha(contexto);
        return fichas;
    }

    /**
     * Priority: playback with fichas means in use, playback without fichas means not in use, and
     * otherwise the stored activos flag decides.
     */
    public boolean enUso() {
        if (fichasReproduccion != null) return true;
        if (sinFichas) return false;
        return misAcordesActivos;
    }

    // Los botones del juego activo en formato de ficha compartida; null si falla.
    public String fichaJSON() {
        // Builds {version:1, botones:[{nombre, trastes[6]}...], juego}. The frets come from the
        // computed shapes, so the receiver needs no chord table.
        try {
            JSONObject raiz = new JSONObject();
            // fichaDesdeJSON() does not check this field; it only requires "botones".
            raiz.put("version", 1);
            JSONArray botones = new JSONArray();
            // Always exports the active set, even while playback is showing other fichas.
            for (Acorde acorde : botones()) {
                JSONObject boton = new JSONObject();
                boton.put("nombre", acorde.nombre(contexto));  // la etiqueta que ya se ve en el botón
                JSONArray trastes = new JSONArray();
                // -1 marks a string that is not played, exactly as trastes() produces it.
                for (int casilla : acorde.trastes()) trastes.put(casilla);
                boton.put("trastes", trastes);
                botones.put(boton);
            }
            raiz.put("botones", botones);
            raiz.put("juego", juegoActivo().nombreVisible(contexto));
            return raiz.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Lee una ficha compartida; null si no es válida. En salida[0] deja el nombre del juego
    // que traía (null si no traía).
    static Ficha[] fichaDesdeJSON(String json, String[] salida) {
        // Quick rejection of null input or text that is not a JSON object before parsing.
        if (json == null || !json.startsWith("{")) return null;
        try {
            JSONObject raiz = new JSONObject(json);
            JSONArray botones = raiz.getJSONArray("botones");
            // Rejects any button count other than NUM_BOTONES, and also any button without exactly
            // six frets.
            if (botones.length() != NUM_BOTONES) return null;
            Ficha[] fichas = new Ficha[NUM_BOTONES];
            for (int i = 0; i < NUM_BOTONES; i++) {
                JSONObject boton = botones.getJSONObject(i);
                JSONArray trastes = boton.getJSONArray("trastes");
                // Fret values are copied as given; their range is not checked here.
                if (trastes.length() != 6) return null;
                int[] marcas = new int[6];
                for (int cuerda = 0; cuerda < 6; cuerda++) marcas[cuerda] = trastes.getInt(cuerda);
                // A missing label becomes an empty string rather than failing the whole ficha.
                fichas[i] = new Ficha(boton.optString("nombre", ""), marcas);
            }
            // salida[0] is written only on success; on any rejection the caller's array is left as
            // it was.
            if (salida != null && salida.length > 0) {
                salida[0] = raiz.has("juego") ? raiz.optString("juego", null) : null;
            }
            return fichas;
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== API ====================

    public List<Juego> todos() {
        // New list, user sets first, then the five built-in sets, so callers can change it without
        // touching the catalogue.
        List todos = new ArrayList(juegosPersonales);
        Juego fabrica[] = JUEGOS_FABRICA;
        for (int i = 0; i < fabrica.length; i++) todos.add(fabrica[i]);
        return todos;
    }

    public Juego juego(String id) {
        for (Juego juego : todos()) if (juego.id.equals(id)) return juego;
        return null;
    }

    /**
     * Falls back to the first built-in set, so callers always get a set with ten chords.
     */
    public Juego juegoActivo() {
        Juego juego = juego(juegoActivoId);
        return juego != null ? juego : JUEGOS_FABRICA[0];
    }

    /**
     * Returns the set's own array, not a copy; writes to it change the set without saving it.
     */
    public Acorde[] botones() {
        return juegoActivo().acordes;
    }

    /**
     * Unknown ids are ignored, so the stored active id always refers to an existing set.
     */
    public void elige(String id) {
        if (juego(id) == null) return;
        juegoActivoId = id;
        guarda();
    }

    /**
     * The new set gets a random UUID id, which never starts with "f_", so esDeFabrica() is false
     * for it. Its chords are a shallow copy, which is enough because Acorde fields are final. The
     * active set is not changed.
     */
    public String crea(String nombre, Juego desdeJuego) {
        Juego nuevo = new Juego(UUID.randomUUID().toString(),
            nombreUnico(nombreValido(nombre, desdeJuego.nombreVisible(contexto))),
            desdeJuego.acordes.clone(), 0);
        juegosPersonales.add(nuevo);
        guarda();
        Bundle b = new Bundle();
        b.putString("accion", "nuevo");
        FirebaseAnalytics.getInstance(contexto).logEvent("juego_acordes", b);
        return nuevo.id;
    }

    /**
     * Copies any set, built-in or user; the name starts from the source's visible name, so
     * duplicating "Blues" yields "Blues 2" if that name is free.
     */
    public String duplica(String id) {
        Juego origen = juego(id);
        return origen == null ? null : crea(origen.nombreVisible(contexto), origen);
    }

    /**
     * Only user sets can be removed; a built-in id matches nothing and the call does nothing.
     */
    public void borra(String id) {
        for (Iterator it = juegosPersonales.iterator(); it.hasNext(); ) {
            Juego juego = (Juego) it.next();
            if (!juego.id.equals(id)) continue;
            it.remove();
            // If the active set is deleted, selection moves to the first remaining user set, or to
            // the first built-in set when none is left.
            if (juegoActivoId.equals(id)) {
                juegoActivoId = juegosPersonales.isEmpty() ? JUEGOS_FABRICA[0].id
                    : ((Juego) juegosPersonales.get(0)).id;
            }
            guarda();
            Bundle b = new Bundle();
            b.putString("accion", "borrar");
            FirebaseAnalytics.getInstance(contexto).logEvent("juego_acordes", b);
            return;
        }
    }

    /**
     * Only user sets can be renamed; an empty or blank name falls back to the current name, which
     * then counts as no change.
     */
    public void renombra(String id, String nombre) {
        for (Iterator it = juegosPersonales.iterator(); it.hasNext(); ) {
            Juego juego = (Juego) it.next();
            if (!juego.id.equals(id)) continue;
            String valido = nombreValido(nombre, juego.nombre);
            // Skipping when equal avoids renaming a set to "Name 2" because its own current name
            // is already in use.
            if (!valido.equals(juego.nombre)) {
                juego.nombre = nombreUnico(valido);
                guarda();
            }
            return;
        }
    }

    // Cambia un botón. Sobre un juego de fábrica crea antes una copia del usuario y la hace activa.
    public void cambia(int indice, Acorde acorde) {
        // Out-of-range indexes are silently ignored.
        if (indice < 0 || indice >= NUM_BOTONES) return;
        Juego juego = juegoActivo();
        // A built-in set is never modified: a user copy named with the juego_mio string is made
        // active first, and guarda() below saves both the copy and the new active id.
        if (juego.esDeFabrica()) {
            juego = new Juego(UUID.randomUUID().toString(),
                nombreUnico(contexto.getString(R.string.juego_mio, juego.nombreVisible(contexto))),
                juego.acordes.clone(), 0);
            juegosPersonales.add(juego);
            juegoActivoId = juego.id;
        }
        // Writes into the set's own array, which is the one guarda() serializes.
        juego.acordes[indice] = acorde;
        guarda();
        // Marks that the user has edited a chord at least once; yaEditado() reads this.
        prefs.edit().putBoolean("misAcordesEditado", true).apply();
        Bundle b = new Bundle();
        b.putString("tipo", acorde.tipo.clave);
        b.putString("nombre", acorde.nombre(contexto));
        FirebaseAnalytics.getInstance(contexto).logEvent("acorde_personalizado", b);
    }

    // Nombre recortado a 30 caracteres; vacío = porDefecto.
    private static String nombreValido(String nombre, String porDefecto) {
        // Null is treated like empty, so the default is returned.
        if (nombre == null) nombre = "";
        if (nombre.trim().length() > 30)
            nombre = nombre.trim().substring(0, 30);
        // Example: "  My set  " becomes "My set"; a 40-character name keeps its first 30
        // characters after trimming.
        return nombre.trim().isEmpty() ? porDefecto : nombre.trim();
    }

    // Sin dos juegos con el mismo nombre visible (nombre limpio, "nombre 2", "nombre 3"…).
    private String nombreUnico(String nombre) {
        // Collects the visible names of every set, built-in ones in the current language included.
        Set usados = new HashSet();
        for (Juego juego : todos()) usados.add(juego.nombreVisible(contexto));
        if (!usados.contains(nombre)) return nombre;
        // Numbering starts at 2: with "Jazz" and "Jazz 2" taken, "Jazz 3" is returned.
        int numero = 2;
        while (usados.contains(nombre + " " + numero)) numero++;
        return nombre + " " + numero;
    }

    // ==================== Validación ====================

    public boolean sePuedeEditar() {
        // Editing is allowed only while the feature is on and no playback of either kind is
        // running.
        return misAcordesActivos && fichasReproduccion == null && !sinFichas;
    }

    // ==================== Tipos ====================

    public static final class Acorde {
        /**
         * Always 0 to 11 after construction; 0 is the first entry of NOMBRES_NOTAS.
         */
        public final int raiz;
        public final Tipo tipo;

        /**
         * Immutable value type, so sets can share instances when they are copied.
         */
        public Acorde(int raiz, Tipo tipo) {
            // The double modulo also handles negative roots: -1 becomes 11 and 14 becomes 2.
            this.raiz = (raiz % 12 + 12) % 12;
            this.tipo = tipo;
        }

        /**
         * Accepts any note number: 40, the open sixth string, gives 40 % 12 = 4, the notaMi entry.
         */
        public static String nombreNota(Context context, int nota) {
            return context.getString(NOMBRES_NOTAS[(nota % 12 + 12) % 12]);
        }

        /**
         * Frets are computed again on each call; nothing is cached.
         */
        Ficha crearFicha(Context context) {
            return new Ficha(nombre(context), trastes());
        }

        /**
         * Two chords are equal when both the normalized root and the type match.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Acorde) {
                Acorde otro = (Acorde) o;
                return otro.raiz == raiz && otro.tipo == tipo;
            }
            return false;
        }

        /**
         * Consistent with equals(): it uses only the root and the type.
         */
        @Override
        public int hashCode() {
            return raiz * 31 + tipo.hashCode();
        }

        /**
         * Root name plus type suffix; a major chord shows the note name alone.
         */
        public String nombre(Context context) {
            return nombreNota(context, raiz) + tipo.sufijo(context);
        }

        // Traste de cada cuerda (-1 = no se toca). Mayor, menor y disminuido salen de la tabla común;
        // el resto, de la forma que quede más abajo en el mástil (hasta el traste 20, abarcando
        // como mucho 4 trastes pisados).
        public int[] trastes() {
            // Major, minor and diminished chords take the shared table in ClaseUtilidad, and all
            // other types search the shapes from formas().
            int basico = tipo.indiceBasico();
            if (basico >= 0) {
                // The table holds three entries per root, ordered by (raiz + 8) % 12: for raiz 0
                // the index is 8 * 3 + basico = 24 for major. clone() keeps callers from changing
                // the shared table.
                return ClaseUtilidad.chordShape((raiz + 8) % 12 * 3 + basico).clone();
            }
            // Best candidate so far and its highest fret; the lowest highest fret wins, and on a
            // tie the earlier shape or start is kept because the comparison is strict.
            int[] mejor = null;
            int mejorMaximo = Integer.MAX_VALUE;
            for (int[] forma : tipo.formas()) {
                // forma[0]: cuerda de la raíz; forma[1..6]: desplazamiento de cada cuerda.
                int base = ((raiz - NOTAS_AL_AIRE[forma[0]] % 12) % 12 + 12) % 12;
                // Trying base + 12 as well lets shapes with negative offsets fit when base alone
                // would need a fret below zero.
                int[] inicios = {base, base + 12};
                for (int inicio : inicios) {
                    int[] marcas = new int[6];
                    int maximoPisado = Integer.MIN_VALUE;
                    int maximo = Integer.MIN_VALUE;
                    int minimo = Integer.MAX_VALUE;
                    int minimoPisado = Integer.MAX_VALUE;
                    for (int cuerda = 0; cuerda < 6; cuerda++) {
                        int desplazamiento = forma[cuerda + 1];
                        if (desplazamiento == SIN_CUERDA) {
                            marcas[cuerda] = -1;
                        } else {
                            int traste = inicio + desplazamiento;
                            marcas[cuerda] = traste;
                            minimo = Math.min(minimo, traste);
                            maximo = Math.max(maximo, traste);
                            if (traste > 0) {
                                minimoPisado = Math.min(minimoPisado, traste);
                                maximoPisado = Math.max(maximoPisado, traste);
                            }
                        }
                    }
                    // A voicing is kept if no fret is below 0 or above 20 and the pressed frets
                    // span at most 4. For La m7 the first shape gives 5x555x with highest fret 5;
                    // the second gives x02010 with highest fret 2 and span 1, so x02010 is
                    // returned.
                    if (minimo >= 0 && maximo <= 20
                            && (maximoPisado == Integer.MIN_VALUE || maximoPisado - minimoPisado <= 4)
                            && maximo < mejorMaximo) {
                        mejor = marcas;
                        mejorMaximo = maximo;
                    }
                }
            }
            // maximoPisado still at MIN_VALUE means every played string is open, so the span check
            // does not apply to that shape.
            if (mejor != null) return mejor;
            // Happens when no shape fits, for example a type with no case in formas(); all six
            // strings are then marked as not played.
            return new int[]{-1, -1, -1, -1, -1, -1};
        }
    }

    /**
     * The clave of each type is what is stored in preferences, so changing a clave would make
     * saved chords load as MAYOR.
     */
    public enum Tipo {
        MAYOR("mayor"),
        MENOR("menor"),
        DIM("dim"),
        SEPTIMA("7"),
        MAJ7("maj7"),
        M7("m7"),
        M7B5("m7b5"),
        DIM7("dim7"),
        AUG("aug"),
        SEXTA("6"),
        M6("m6"),
        SUS2("sus2"),
        SUS4("sus4"),
        SUS4_7("7sus4"),
        ADD9("add9"),
        NOVENA("9"),
        MAJ9("maj9"),
        M9("m9"),
        TRECENA("13"),
        SEPTIMA_NOVENA_MENOR("7b9"),
        SEPTIMA_NOVENA_AUMENTADA("7#9");

        /**
         * Storage key, and also the displayed suffix for types without a special case in sufijo().
         */
        public final String clave;

        Tipo(String clave) {
            this.clave = clave;
        }

        // Clave desconocida = mayor.
        static Tipo desdeClave(String clave) {
            // Linear search by clave; an unknown key or null gives MAYOR instead of failing the
            // load.
            for (Tipo tipo : values()) {
                if (tipo.clave.equals(clave)) return tipo;
            }
            return MAYOR;
        }

        // Formas posibles: {cuerda de la raíz, desplazamiento de las 6 cuerdas (SIN_CUERDA = no se toca)}.
        int[][] formas() {
            // Offsets are relative to the fret of the root on the root string: entry 0 is the
            // string index (0 is the sixth string), and entries 1 to 6 are added to that fret for
            // each string.
            switch (this) {
                case MAYOR:
                    return new int[][]{{0, 0, 2, 2, 1, 0, 0}, {1, SIN_CUERDA, 0, 2, 2, 2, 0}};
                case MENOR:
                    return new int[][]{{0, 0, 2, 2, 0, 0, 0}, {1, SIN_CUERDA, 0, 2, 2, 1, 0}};
                case DIM:
                    return new int[][]{{1, SIN_CUERDA, 0, 1, 2, 1, SIN_CUERDA},
                            {0, 0, 1, 2, 0, SIN_CUERDA, SIN_CUERDA}};
                case SEPTIMA:
                    return new int[][]{{0, 0, 2, 0, 1, 0, 0}, {1, SIN_CUERDA, 0, 2, 0, 2, 0}};
                case MAJ7:
                    return new int[][]{{0, 0, SIN_CUERDA, 1, 1, 0, SIN_CUERDA},
                            {1, SIN_CUERDA, 0, 2, 1, 2, 0}};
                case M7:
                    return new int[][]{{0, 0, SIN_CUERDA, 0, 0, 0, SIN_CUERDA},
                            {1, SIN_CUERDA, 0, 2, 0, 1, 0}};
                case M7B5:
                    return new int[][]{{0, 0, SIN_CUERDA, 0, 0, -1, SIN_CUERDA},
                            {1, SIN_CUERDA, 0, 1, 0, 1, SIN_CUERDA}};
                case DIM7:
                    return new int[][]{{0, 0, SIN_CUERDA, -1, 0, -1, SIN_CUERDA},
                            {1, SIN_CUERDA, 0, 1, -1, 1, SIN_CUERDA}};
                case AUG:
                    return new int[][]{{0, 0, SIN_CUERDA, 2, 1, 1, SIN_CUERDA},
                            {1, SIN_CUERDA, 0, -1, -2, -2, SIN_CUERDA}};
                case SEXTA:
                    return new int[][]{{0, 0, SIN_CUERDA, -1, 1, 0, SIN_CUERDA},
                            {1, SIN_CUERDA, 0, 2, 2, 2, 2}};
                case M6:
                    return new int[][]{{0, 0, SIN_CUERDA, -1, 0, 0, SIN_CUERDA},
                            {1, SIN_CUERDA, 0, -2, -1, -2, 0}};
                case SUS2:
                    return new int[][]{{1, SIN_CUERDA, 0, 2, 2, 0, 0},
                            {0, 0, 2, 4, 4, SIN_CUERDA, SIN_CUERDA}};
                case SUS4:
                    return new int[][]{{0, 0, 2, 2, 2, 0, 0}, {1, SIN_CUERDA, 0, 2, 2, 3, 0}};
                case SUS4_7:
                    return new int[][]{{0, 0, 2, 0, 2, 0, 0}, {1, SIN_CUERDA, 0, 2, 0, 3, 0}};
                case ADD9:
                    return new int[][]{{1, SIN_CUERDA, 0, -1, -3, 0, SIN_CUERDA},
                            {0, 0, SIN_CUERDA, 2, 1, 0, 2}};
                case NOVENA:
                    return new int[][]{{1, SIN_CUERDA, 0, -1, 0, 0, 0}, {0, 0, SIN_CUERDA, 0, 1, 0, 2}};
                case MAJ9:
                    return new int[][]{{1, SIN_CUERDA, 0, -1, 1, 0, SIN_CUERDA},
                            {0, 0, SIN_CUERDA, 1, 1, 0, 2}};
                case M9:
                    return new int[][]{{1, SIN_CUERDA, 0, -2, 0, 0, SIN_CUERDA},
                            {0, 0, SIN_CUERDA, 0, 0, 0, 2}};
                case TRECENA:
                    return new int[][]{{1, SIN_CUERDA, 0, -1, 0, 2, 2},
                            {0, 0, SIN_CUERDA, 0, 1, 2, SIN_CUERDA}};
                case SEPTIMA_NOVENA_MENOR:
                    return new int[][]{{1, SIN_CUERDA, 0, -1, 0, -1, SIN_CUERDA},
                            {0, 0, SIN_CUERDA, 0, 1, 0, 1}};
                case SEPTIMA_NOVENA_AUMENTADA:
                    return new int[][]{{1, SIN_CUERDA, 0, -1, 0, 1, SIN_CUERDA},
                            {0, 0, SIN_CUERDA, 0, 1, SIN_CUERDA, 3}};
                // A type without a case here gets no shapes, and trastes() then returns all -1.
                default:
                    return new int[0][];
            }
        }

        // Lo que se escribe tras el nombre de la nota.
        String sufijo(Context context) {
            // Minor and diminished suffixes come from translated resources; the three altered
            // types use Unicode flat and sharp signs instead of the ASCII letters in their clave.
            switch (this) {
                case MAYOR:
                    return "";
                case MENOR:
                    return context.getString(R.string.acorde_menor);
                case DIM:
                    return context.getString(R.string.acorde_dism);
                case M7B5:
                    return "m7\u266d5";
                case SEPTIMA_NOVENA_MENOR:
                    return "7\u266d9";
                case SEPTIMA_NOVENA_AUMENTADA:
                    return "7\u266f9";
                default:
                    return clave;
            }
        }

        // Posición en la tabla común de mayor/menor/disminuido; -1 para los demás tipos.
        int indiceBasico() {
            // Column within each group of three in the shared chord table used by trastes().
            switch (this) {
                case MAYOR:
                    return 0;
                case MENOR:
                    return 1;
                case DIM:
                    return 2;
                default:
                    return -1;
            }
        }
    }

    /**
     * Built-in sets are recognized only by the "f_" id prefix, so user ids must never start with
     * it.
     */
    public static final class Juego {
        public final String id;
        String nombre;  // si es de fábrica manda el recurso (traducido), no esto
        final Acorde[] acordes;
        /**
         * String resource for the translated name of a built-in set; it is only read when
         * esDeFabrica() is true.
         */
        private final int recursoNombre;  // 0 si el juego es del usuario

        Juego(String id, String nombre, Acorde[] acordes, int recursoNombre) {
            this.id = id;
            this.nombre = nombre;
            this.acordes = acordes;
            this.recursoNombre = recursoNombre;
        }

        /**
         * Decided only by the id, not by recursoNombre.
         */
        public boolean esDeFabrica() {
            return id.startsWith("f_");
        }

        /**
         * A built-in set is named from its resource in the current language; a user set shows its
         * stored, editable name.
         */
        public String nombreVisible(Context base) {
            return esDeFabrica() ? base.getString(recursoNombre) : nombre;
        }
    }

    // Etiqueta y traste de cada cuerda (-1 = la cuerda no se toca) de un botón.
    public static final class Ficha {
        /**
         * Label shown on the button: a computed chord name, or the text read from a shared ficha.
         */
        public final String nombre;
        /**
         * Six entries from the sixth string to the first; the array is stored as given.
         */
        public final int[] trastes;

        /**
         * Package-private, so fichas are made only by Acorde.crearFicha() and fichaDesdeJSON().
         */
        Ficha(String nombre, int[] trastes) {
            this.nombre = nombre;
            this.trastes = trastes;
        }
    }
}
