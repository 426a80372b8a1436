/*
 * Reads the GPIF XML of a Guitar Pro score into a CancionGP graph of tracks, bar headers,
 * measures, voices, beats and notes. parse builds a DOM with DOCTYPE declarations refused and
 * external entities switched off, checks that the root is GPIF, and hands the root to a
 * ScoreBuilder. build() runs in a fixed order: tracks and their articulation tables, then bar
 * headers from the MasterBars, then one measure per track per bar, then tempo automations. Each
 * later step reads state left by an earlier one, such as song.pistas, song.cabeceras and
 * articulationTables. Beat times are summed in ticks multiplied by 180180, where a quarter note is
 * 960 ticks, so tuplet divisions stay whole until they are divided back.
 */
package brirora.guitarsolohd.guitarpro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interprete de Gpif de GuitarPro.  Extrae una cancion y entrega
 * un grafo de Java.
 */
abstract class GpifReader {

    /**
     * Bit i of encabezado.destinos is set when a Direction Target matches entry i, ignoring case,
     * so the order of this array fixes the bit layout. For example, "Segno" is entry 2 and sets
     * the value 4.
     */
    private static final String[] CODA_MARKERS = { "Coda", "DoubleCoda",
            "Segno", "SegnoSegno", "Fine" };

    /**
     * Works like CODA_MARKERS, but for encabezado.saltos. The 14 names use bits 0 to 13, so
     * "DaSegno" at entry 4 sets the value 16.
     */
    private static final String[] JUMP_NAMES = { "DaCapo", "DaCapoAlCoda",
            "DaCapoAlDoubleCoda", "DaCapoAlFine", "DaSegno", "DaSegnoAlCoda",
            "DaSegnoAlDoubleCoda", "DaSegnoAlFine", "DaSegnoSegno",
            "DaSegnoSegnoAlCoda", "DaSegnoSegnoAlDoubleCoda",
            "DaSegnoSegnoAlFine", "DaCoda", "DaDoubleCoda" };

    /**
     * Element de percusion -> nota MIDI de percusion por variacion.
     */
    static final int[][] ARTICULATION_TABLE = {
            { 35, 35, 35 },
            { 38, 38, 37 },
            { 56, 56, 56 },
            { 56, 56, 56 },
            { 56, 56, 56 },
            { 41, 41, 41 },
            { 43, 43, 43 },
            { 45, 45, 45 },
            { 47, 47, 47 },
            { 48, 48, 48 },
            { 42, 46, 46 },
            { 44, 44, 44 },
            { 49, 49, 49 },
            { 57, 57, 57 },
            { 55, 55, 55 },
            { 51, 59, 53 },
            { 52, 52, 52 } };

    /** Parsea un numero real con un respaldo.  Null → respaldo. */
    private static double parseDoubleOr(String texto, double respaldo) {
        // Null, or text that Double.parseDouble rejects after trimming, gives the fallback. Text
        // such as "NaN" still parses to NaN rather than to the fallback.
        if (texto == null)
            return respaldo;
        try {
            return Double.parseDouble(texto.trim());
        } catch (NumberFormatException e) {
            return respaldo;
        }
    }

    /** Lista de numeros separada por espacios. */
    private static double[] parseDoubleList(String texto) {
        // Null or blank text gives an empty array. A token that fails to parse becomes 0 instead
        // of being dropped, so positions stay aligned. buildTrack depends on this when it reads
        // parameter 12.
        if (texto == null || texto.trim().isEmpty())
            return new double[0];
        String[] partes = texto.trim().split("\\s+");
        double[] resultado = new double[partes.length];
        for (int i = 0; i < partes.length; i++)
            resultado[i] = parseDoubleOr(partes[i], 0);
        return resultado;
    }

    /** Parsea un entero con un respaldo; un real se redondea. */
    private static int parseIntOr(String texto, int respaldo) {
        if (texto == null)
            return respaldo;
        try {
            // An integer is tried first. If that fails, the text is parsed as a real number and
            // rounded half up: "2.6" gives 3, "2.5" gives 3, "-2.5" gives -2, and "abc" gives the
            // fallback.
            return Integer.parseInt(texto.trim());
        } catch (NumberFormatException e) {
            // En Gpif con numeros reales.
            double real = parseDoubleOr(texto, Double.NaN);
            return Double.isNaN(real) ? respaldo : (int) Math.round(real);
        }
    }

    /** Lista de enteros separada por espacios, omitiendo los que no
     * parsean. */
    private static int[] parseIntList(String texto) {
        // Unlike parseDoubleList, a token that is not an integer is dropped, so later values move
        // forward. "3 x 5" gives [3, 5], and "1.0" is dropped, not rounded.
        if (texto == null || texto.trim().isEmpty())
            return new int[0];
        String[] partes = texto.trim().split("\\s+");
        int[] resultado = new int[partes.length];
        int n = 0;
        for (String parte : partes) {
            try {
                resultado[n] = Integer.parseInt(parte);
                n++;
            } catch (NumberFormatException e) {
                // Me salto lo que no sea numero.
            }
        }
        // The array is copied to a shorter length only when at least one token was dropped.
        return n == resultado.length ? resultado : Arrays.copyOf(resultado, n);
    }

    /** PPP=15 ... FFF=127. */
    private static int dynamicToVelocity(String dinamica) {
        // Null or an unknown name gives 79, the same value as MF (15 + 16 * 4). Each step adds 16,
        // so PPP gives 15, P gives 47 and FFF gives 127.
        if (dinamica == null)
            return 79;
        final String[] nombres = { "PPP", "PP", "P", "MP", "MF", "F", "FF",
                "FFF" };
        for (int i = 0; i < nombres.length; i++)
            if (nombres[i].equalsIgnoreCase(dinamica))
                return 15 + 16 * i;
        return 79;
    }

    // Utilidades de acceso al Gpif.

    private static Element firstChild(Element padre, String etiqueta) {
        // Looks only at direct children, never deeper descendants, and returns the first match in
        // document order. A null parent gives null, so nested calls can pass through missing
        // elements without checks.
        if (padre == null)
            return null;
        for (Node hijo = padre.getFirstChild(); hijo != null; hijo = hijo
                .getNextSibling())
            if (hijo instanceof Element
                    && etiqueta.equals(((Element) hijo).getTagName()))
                return (Element) hijo;
        return null;
    }

    /**
     * Returns a new list of direct child Elements in document order. It is never null, and it is
     * empty for a null parent. Callers cast it to List<Element>.
     */
    private static List childElements(Element padre, String etiqueta) {
        List resultado = new ArrayList();
        if (padre == null)
            return resultado;
        for (Node hijo = padre.getFirstChild(); hijo != null; hijo = hijo
                .getNextSibling())
            if (hijo instanceof Element
                    && etiqueta.equals(((Element) hijo).getTagName()))
                resultado.add((Element) hijo);
        return resultado;
    }

    /** Carga una partitura desde el Gpif dado. */
    static CancionGP parse(byte[] gpifData) {
        try {
            Element raiz;
            try {
                DocumentBuilderFactory factoria = DocumentBuilderFactory
                        .newInstance();
                factoria.setNamespaceAware(false);
                factoria.setValidating(false);
                // Coalescing joins CDATA sections with the text next to them, so the text reads
                // elsewhere see one text node.
                factoria.setCoalescing(true);
                factoria.setExpandEntityReferences(false);
                // Sin DOCTYPE ni entidades externas (XXE).
                String[] caracteristicas = { "http://apache.org/xml/features/"
                        + "disallow-doctype-decl", "http://xml.org/sax/features/"
                        + "external-general-entities", "http://xml.org/sax/features"
                        + "/external-parameter-entities" };
                boolean[] valores = { true, false, false };
                // Each feature is set on its own, paired by index with valores. A parser that
                // rejects one feature still gets the others, because every exception and Error
                // from setFeature is swallowed.
                for (int i = 0; i < caracteristicas.length; i++) {
                    try {
                        factoria.setFeature(caracteristicas[i], valores[i]);
                    } catch (Exception | Error e) {
                        // Se ignoran las caracteristicas que el parser no
                        // reconozca.
                    }
                }
                // The whole byte array is parsed. Any failure here, including a refused DOCTYPE,
                // becomes an IOException that carries the parser's message.
                raiz = factoria.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(gpifData))
                        .getDocumentElement();
            } catch (Exception e) {
                throw new IOException("La partitura no se puede leer: "
                        + e.getMessage(), e);
            }
            // The tag name is compared exactly, case included. With namespace awareness off,
            // getTagName is the raw name, so a prefixed root does not match.
            if (raiz == null || !"GPIF".equals(raiz.getTagName()))
                throw new IOException("No es una partitura GPIF");
            try {
                return new ScoreBuilder(raiz).build();
            } catch (IOException e) {
                // IOExceptions from the builder, such as the size limits, pass through unchanged.
                // Runtime errors such as bad casts or out-of-range indexes are reported as a
                // damaged score.
                throw e;
            } catch (RuntimeException e) {
                throw new IOException("La partitura esta da\u00f1ada: " + e, e);
            }
        } catch (Throwable t) {
            // Every Throwable, including the IOExceptions above and any Error, is rethrown as it
            // is through sneakyThrow. parse declares no checked exception, yet callers can still
            // receive an IOException at run time.
            throw GpifReader.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Relanza la excepcion sin declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast has no effect at
        // run time, so the original throwable leaves unchanged. The method never returns. Its
        // return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Estado de una lectura: arma una cancion desde el arbol de un Gpif
     * y los mapas "id -> elemento" para consultas rapidas.
     */
    private static final class ScoreBuilder {

        private final CancionGP song;

        private final Element score;

        /**
         * Each map goes from the text of the "id" attribute to its Element, and all are filled
         * once in the constructor. Lookups build keys with String.valueOf(int), so an id written
         * as "07" is never found. With duplicate ids, the last one wins.
         */
        private final Map bars;

        private final Map voices;

        private final Map beats;

        private final Map notes;

        /**
         * Rhythms are looked up by the ref attribute of a beat's Rhythm child. rhythmCache stores
         * the scaled results, and articulationTables gets one entry per track, in the same order
         * as song.pistas.
         */
        private final Map rhythms;

        /** Duraciones ya calculadas por id de ritmo. */
        private final Map rhythmCache = new HashMap();

        /**
         * Por pista: OutputMidiNumber de cada articulacion del
         * InstrumentSet, en orden.
         */
        private final List articulationTables = new ArrayList();

        /**
         * Only indexes the root's sections. The order of those sections in the file does not
         * matter, because build() reaches them through these maps and firstChild.
         */
        ScoreBuilder(Element root) {
            song = new CancionGP();
            score = root;
            bars = mapById(firstChild(root, "Bars"), "Bar");
            voices = mapById(firstChild(root, "Voices"), "Voice");
            beats = mapById(firstChild(root, "Beats"), "Beat");
            notes = mapById(firstChild(root, "Notes"), "Note");
            rhythms = mapById(firstChild(root, "Rhythms"), "Rhythm");
        }

        /**
         * A child with no id attribute is stored under the key "", because DOM getAttribute
         * returns an empty string for a missing attribute.
         */
        private static Map mapById(Element padre, String etiqueta) {
            Map resultado = new HashMap();
            for (Element hijo : (List<Element>) childElements(padre, etiqueta))
                resultado.put(hijo.getAttribute("id"), hijo);
            return resultado;
        }

        /**
         * Nota MIDI de percusion: por Element/Variation, si no por la
         * articulacion del instrumento, y si no por la altura.
         */
        private int articulationValue(Element note, int pista) {
            // The first source is an Element property, which picks a row of ARTICULATION_TABLE,
            // plus a Variation, which picks a column. A missing or out-of-range Variation uses
            // column 0. For example, Element 10 with Variation 1 gives 46. An Element outside the
            // table falls through to the next source.
            Element elemento = findProperty(note, "Element");
            Element variacion = findProperty(note, "Variation");
            if (elemento != null) {
                int grupo = parseIntOr(childText(elemento, "Element"), -1);
                int tipo = variacion == null ? 0 : parseIntOr(
                        childText(variacion, "Variation"), 0);
                if (grupo >= 0 && grupo < ARTICULATION_TABLE.length) {
                    int[] fila = ARTICULATION_TABLE[grupo];
                    return fila[tipo >= 0 && tipo < fila.length ? tipo : 0];
                }
            }
            String idArticulacion = childText(note, "InstrumentArticulation");
            // pista is the 0-based track index from build(), which matches the order in which
            // buildTrack added the tables. Because of this, every track must be built before any
            // measure.
            int[] tabla = (int[]) articulationTables.get(pista);
            if (idArticulacion != null) {
                int indice = parseIntOr(idArticulacion, -1);
                // The article index counts through the track's flattened articulation list. An
                // entry of -1, from an unparsed OutputMidiNumber, is skipped in favor of the
                // pitch.
                if (indice >= 0 && indice < tabla.length && tabla[indice] >= 0)
                    return tabla[indice];
            }
            // Respaldo: altura MIDI de la nota.
            return pitchValue(note);
        }

        /**
         * Altura MIDI de la nota: Midi, Octave*12+Tone o Fret; -1 si no
         * hay ninguna.
         */
        private int pitchValue(Element note) {
            // Sources are checked in order: Midi, then Octave * 12 + Tone, then Fret. For example,
            // Octave 5 with Step 7 gives 67. A missing Octave Number counts as -100, which makes
            // the result negative, and buildNote then rejects the note by its 0-127 check.
            Element midi = findProperty(note, "Midi");
            if (midi != null)
                return parseIntOr(childText(midi, "Number"), -1);
            Element octava = findProperty(note, "Octave");
            Element tono = findProperty(note, "Tone");
            if (octava != null && tono != null)
                return parseIntOr(childText(octava, "Number"), -100) * 12
                        + parseIntOr(childText(tono, "Step"), 0);
            Element traste = findProperty(note, "Fret");
            if (traste != null)
                return parseIntOr(childText(traste, "Fret"), -1);
            return -1;
        }

        /** Codigo del tipo de armonico; 0 si no se reconoce. */
        private int harmonicType(String tipoEHV) {
            // Null or any other name gives 0. Artificial and Feedback share code 2.
            if (tipoEHV == null)
                return 0;
            switch (tipoEHV) {
            case "Natural":
                return 1;
            case "Artificial":
            case "Feedback":
                return 2;
            case "Tap":
                return 3;
            case "Pinch":
                return 4;
            case "Semi":
                return 5;
            default:
                return 0;
            }
        }

        /**
         * Copia los golpes de un compas en otro, desplazados al inicio del
         * compas de destino (marca de simile).
         */
        private void copyBeats(CompasGP origen, CabeceraGP encabezadoOrigen,
                CabeceraGP encabezado, CompasGP destino) {
            // The offset is the difference between the two bar headers' starting ticks. For
            // example, a source bar at 960 and a destination at 4800 shift every beat by 3840. The
            // destination's voices are cleared first, so it ends up with exactly the source's
            // voice count.
            long desplazamiento = encabezado.inicio - encabezadoOrigen.inicio;
            destino.voces.clear();
            for (List voz : origen.voces) {
                List copia = new ArrayList();
                for (GolpeGP golpe : (List<GolpeGP>) voz) {
                    GolpeGP g = new GolpeGP();
                    g.inicio = golpe.inicio + desplazamiento;
                    g.duracion = golpe.duracion;
                    g.silencio = golpe.silencio;
                    g.vibratoAncho = golpe.vibratoAncho;
                    // Las notas se comparten, no se copian.
                    g.notas.addAll(golpe.notas);
                    copia.add(g);
                }
                destino.voces.add(copia);
            }
        }

        /**
         * Duracion de un golpe en ticks por 180180, con puntillos y
         * grupos irregulares; se guarda por id de ritmo.
         */
        private long rhythmDuration(Element golpe) {
            // Beats with no Rhythm child all share the key "". Unless a Rhythm with an empty id
            // exists, they get the quarter-note fallback.
            Element rhythm = firstChild(golpe, "Rhythm");
            String identificador = rhythm == null ? "" : rhythm.getAttribute(
                    "ref");
            Long calculado = (Long) rhythmCache.get(identificador);
            if (calculado != null)
                return calculado.longValue();
            long proporcion;
            Element elemento = (Element) rhythms.get(identificador);
            if (elemento != null) {
                // The base value is scaled by 180180. A quarter note, for example, gives 960 *
                // 180180.
                proporcion = 180180L * durationFromValue(childText(elemento,
                        "NoteValue"));
                Element puntos = firstChild(elemento, "AugmentationDot");
                // An AugmentationDot with no count attribute counts as one dot, because "" fails
                // both parses in parseIntOr. One dot multiplies by 3/2. Two or more dots multiply
                // by 7/4, so a dotted quarter comes to 1440 ticks after division.
                int cantidadPuntos = puntos == null ? 0 : parseIntOr(
                        puntos.getAttribute("count"), 1);
                if (cantidadPuntos == 1)
                    proporcion = proporcion * 3 / 2;
                else if (cantidadPuntos >= 2)
                    proporcion = proporcion * 7 / 4;
                // Both tuplet levels apply in turn, each multiplying by den and dividing by num.
                // An eighth note in a 3:2 triplet gives 480 * 180180 * 2 / 3 = 57657600, which is
                // exactly 320 ticks. A non-positive num or den leaves the value unchanged.
                for (String tipo : new String[] { "PrimaryTuplet",
                        "SecondaryTuplet" }) {
                    Element grupo = firstChild(elemento, tipo);
                    if (grupo == null)
                        continue;
                    int num = parseIntOr(grupo.getAttribute("num"), 1);
                    int den = parseIntOr(grupo.getAttribute("den"), 1);
                    if (num > 0 && den > 0)
                        proporcion = proporcion * den / num;
                }
            } else {
                // Falta el ritmo: negra.
                proporcion = 960L * 180180L;
            }
            // The fallback value is cached as well, so every later beat with the same unresolved
            // ref gets the same quarter note.
            rhythmCache.put(identificador, proporcion);
            return proporcion;
        }

        /**
         * Puntos del estirado:
         * {@code int[punto][2]} = {posicion (0-12), altura (valor / 25)}.
         */
        private int[][] bendPoints(Element nota) {
            // Offsets are on a 0-100 scale and become positions from 0 to 12, while values are
            // divided by 25. With the default offsets, an origin of 0 and a destination of 100
            // give (0, 0) and (12, 4). A middle value of 50 with no middle offsets adds (6, 2).
            double origen = floatProperty(nota, "BendOriginValue", 0);
            double destino = floatProperty(nota, "BendDestinationValue", 0);
            double finOrigen = floatProperty(nota, "BendOriginOffset", 0);
            double finDestino = floatProperty(nota, "BendDestinationOffset",
                    100);
            double centro = floatProperty(nota, "BendMiddleValue",
                    Double.NaN);
            double finCentro1 = floatProperty(nota, "BendMiddleOffset1",
                    Double.NaN);
            double finCentro2 = floatProperty(nota, "BendMiddleOffset2",
                    Double.NaN);
            List puntos = new ArrayList();
            puntos.add(new double[] { finOrigen, origen });
            if (!Double.isNaN(centro)) {
                if (Double.isNaN(finCentro1) && Double.isNaN(finCentro2))
                    puntos.add(new double[] { 50, centro });
                if (!Double.isNaN(finCentro1))
                    puntos.add(new double[] { finCentro1, centro });
                if (!Double.isNaN(finCentro2))
                    puntos.add(new double[] { finCentro2, centro });
            }
            puntos.add(new double[] { finDestino, destino });
            // The points are sorted by offset, so middle offsets given out of order still come out
            // in time order. Collections.sort is stable, so points with equal offsets keep the
            // order in which they were added.
            Collections.sort(puntos, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    return Double.compare(((double[]) a)[0], ((double[]) b)[0]);
                }
            });
            int[][] resultado = new int[puntos.size()][2];
            for (int i = 0; i < resultado.length; i++) {
                // Only the position is clamped to 0-12, and Math.rint rounds halves to even. The
                // height is rounded but not clamped.
                resultado[i][0] = (int) Math.max(0, Math.min(12, Math.rint(
                        ((double[]) puntos.get(i))[0] * 12 / 100)));
                resultado[i][1] = (int) Math.rint(((double[]) puntos
                        .get(i))[1] / 25);
            }
            return resultado;
        }

        /** Lee de una propiedad del Gpif un numero real. Null = respaldo. */
        private double floatProperty(Element padre, String nombre,
                double respaldo) {
            Element propiedad = findProperty(padre, nombre);
            return propiedad == null ? respaldo : parseDoubleOr(
                    childText(propiedad, "Float"), respaldo);
        }

        /**
         * Golpe de la primera pista en ese tick; si no existe se inserta un
         * silencio de duracion 0 en la primera voz.
         */
        private GolpeGP beatAt(int numeroProyecto, long tick) {
            // Tempo beats go only into track index 0, and numeroProyecto is the 0-based bar index.
            // readTempos checks that song.pistas is not empty before calling. A beat whose start
            // equals the tick in any voice is reused.
            CompasGP compasGP = song.pistas.get(0).compases.get(
                    numeroProyecto);
            for (List<GolpeGP> voz : compasGP.voces)
                for (GolpeGP golpe : voz)
                    if (golpe.inicio == tick)
                        return golpe;
            GolpeGP nuevo = new GolpeGP();
            nuevo.inicio = tick;
            nuevo.duracion = 0;
            nuevo.silencio = true;
            // Se inserta en orden de inicio.
            List voz = (List) compasGP.voces.get(0);
            // The new rest goes after every beat in voice 0 that starts at or before the tick.
            // Since no beat matched the tick exactly, it lands just after the earlier beats.
            int punto = 0;
            while (punto < voz.size()
                    && ((GolpeGP) voz.get(punto)).inicio <= tick)
                punto = punto + 1;
            voz.add(punto, nuevo);
            return nuevo;
        }

        /**
         * Cabeceras de compas desde los MasterBar.
         */
        private void buildBars(List compases) throws IOException {
            // The first bar starts at tick 960, one quarter note in. The time signature carries
            // forward, so a MasterBar without a Time child reuses the previous numerator and
            // denominator, starting from 4/4.
            long inicio = 960;
            int numerador = 4;
            int denominador = 4;
            for (int i = 0; i < compases.size(); i++) {
                Element compas = (Element) compases.get(i);
                CabeceraGP encabezado = new CabeceraGP();
                encabezado.numero = i + 1;
                // La medicion se aplica a los demas compases.
                String tiempo = childText(compas, "Time");
                if (tiempo != null && tiempo.contains("/")) {
                    String[] partes = tiempo.split("/");
                    numerador = parseIntOr(partes[0], numerador);
                    denominador = parseIntOr(partes[1], denominador);
                }
                // An invalid meter stops the whole read with an IOException that names the 1-based
                // bar and the raw Time text.
                if (numerador <= 0 || denominador <= 0 || denominador > 256)
                    throw new IOException("Compas " + (i + 1)
                            + " con metrica " + tiempo);
                encabezado.numerador = numerador;
                encabezado.denominador = denominador;
                // 3840 / denominator is integer division, so 3/4 gives 3 * 960 = 2880, 6/8 gives 6
                // * 480 = 2880, and 7/16 gives 7 * 240 = 1680. A denominator that does not divide
                // 3840 is truncated, so 256 gives 15 per unit.
                encabezado.duracion = (long) numerador
                        * (3840 / denominador);
                encabezado.inicio = inicio;
                Element repeticion = firstChild(compas, "Repeat");
                if (repeticion != null) {
                    encabezado.abreRepeticion = "true".equalsIgnoreCase(
                            repeticion.getAttribute("start"));
                    // count is the total number of plays, with a default of 2, and the stored
                    // value is count - 1 with a minimum of 1. For example, count 3 stores 2.
                    if ("true".equalsIgnoreCase(repeticion.getAttribute("end")))
                        encabezado.cierraRepeticion = Math.max(1, parseIntOr(
                                repeticion.getAttribute("count"), 2) - 1);
                }
                // Ending numbers become bits, so "1 3" sets bits 0 and 2, for a value of 5.
                // Numbers outside 1-31 are ignored.
                for (int opcion : parseIntList(childText(compas,
                        "AlternateEndings")))
                    if (opcion >= 1 && opcion <= 31)
                        encabezado.finalAlternativo |= 1 << (opcion - 1);
                readDirections(firstChild(compas, "Directions"), encabezado);
                // Headers are appended in MasterBar order, so the index in song.cabeceras equals
                // the 0-based bar number that buildMeasure, beatAt and tickAt use.
                song.cabeceras.add(encabezado);
                inicio = inicio + encabezado.duracion;
            }
        }

        /**
         * Compas de una pista: sus voces y la marca de simile.
         */
        private CompasGP buildMeasure(PistaGP pista, int numeroPista,
                Element compas, CabeceraGP encabezado, int numeroProyecto)
                throws IOException {
            CompasGP compasGP = new CompasGP();
            // Every new measure starts with two voices, even when the Bar is missing or empty.
            compasGP.voces.add(new ArrayList());
            compasGP.voces.add(new ArrayList());
            if (compas != null) {
                int[] ids = parseIntList(childText(compas, "Voices"));
                // At most four voice slots are read. A slot of -1 or an unknown id is skipped, but
                // later voices still land at their own index, because empty lists are added up to
                // that index.
                for (int v = 0; v < ids.length && v < 4; v++) {
                    Element voz = ids[v] < 0 ? null : (Element) voices.get(
                            String.valueOf(ids[v]));
                    if (voz == null)
                        continue;
                    // Crea las voces que falten hasta esta.
                    while (compasGP.voces.size() <= v)
                        compasGP.voces.add(new ArrayList());
                    buildVoice(pista, numeroPista, voz, encabezado, (List) compasGP
                            .voces.get(v));
                }
                String marca = childText(compas, "SimileMark");
                // The simile copy applies only when the measure has no notes of its own. "Simple"
                // copies the previous bar, and any other mark copies the bar two back. The earlier
                // measure of the same track is already built, because build() runs bar by bar.
                if (marca != null && !hasNotes(compasGP)) {
                    int anterior = numeroProyecto - ("Simple".equalsIgnoreCase(
                            marca) ? 1 : 2);
                    if (anterior >= 0)
                        copyBeats(pista.compases.get(anterior),
                                song.cabeceras.get(anterior), encabezado, compasGP);
                }
            }
            return compasGP;
        }

        /**
         * Nota de un golpe; null si no se puede ubicar.
         */
        private NotaGP buildNote(PistaGP pista, int pistaNumero, Element
                nota, GolpeGP golpe) {
            // In every branch, cuerda equals the number of strings minus the string index, so
            // afinacion[cuerda - 1] holds that string's open pitch. For percussion, both fields
            // hold the MIDI note. Without strings, pitch 60 gives cuerda 68, and afinacion[67] is
            // 127 - 67 = 60.
            NotaGP resultado = new NotaGP();
            if (pista.percusion) {
                int valorArticulacion = articulationValue(nota,
                        pistaNumero);
                if (valorArticulacion < 0 || valorArticulacion > 127)
                    return null;
                // En percusion cuerda y traste guardan la nota MIDI.
                resultado.cuerda = valorArticulacion;
                resultado.traste = valorArticulacion;
            } else if (pista.afinacion.length == 128
                    && findProperty(nota, "String") == null) {
                // Sin cuerdas: se guarda la altura MIDI.
                int alturaMidi = pitchValue(nota);
                if (alturaMidi < 0 || alturaMidi > 127)
                    return null;
                resultado.cuerda = 128 - alturaMidi;
                resultado.traste = 0;
            } else {
                Element cuerda = findProperty(nota, "String");
                Element traste = findProperty(nota, "Fret");
                int numeroCuerda = parseIntOr(childText(cuerda, "String"),
                        -1);
                int numeroTraste = parseIntOr(childText(traste, "Fret"), -1);
                if (numeroCuerda < 0 || numeroCuerda >= pista.afinacion.length
                        || numeroTraste < 0)
                    return null;
                resultado.cuerda = pista.afinacion.length - numeroCuerda;
                // A negative string or fret, or a string past the tuning, drops the note. Frets
                // above 99 are clamped to 99.
                resultado.traste = Math.min(numeroTraste, 99);
            }
            // A tie destination sets tipo 2 and takes precedence over Muted, which sets 3.
            // Otherwise tipo keeps its NotaGP default.
            Element ligadura = firstChild(nota, "Tie");
            if (ligadura != null && "true".equalsIgnoreCase(ligadura.getAttribute(
                    "destination")))
                resultado.tipo = 2;
            else if (findProperty(nota, "Muted") != null)
                resultado.tipo = 3;
            resultado.palmMute = findProperty(nota, "PalmMuted") != null;
            resultado.hammer = findProperty(nota, "HopoOrigin") != null;
            // Only bit 0 of the Accent bitmask is read.
            resultado.staccato = (parseIntOr(childText(nota, "Accent"), 0)
                    & 1) != 0; // 1 = staccato
            String vibrato = childText(nota, "Vibrato");
            // Any Vibrato text marks the note. "Wide" also marks the whole beat through the golpe
            // passed in.
            if (vibrato != null) {
                resultado.vibrato = true;
                if ("Wide".equalsIgnoreCase(vibrato))
                    golpe.vibratoAncho = true;
            }
            Element corrido = findProperty(nota, "Slide");
            if (corrido != null)
                resultado.slides = slidesFromFlags(parseIntOr(childText(
                        corrido, "Flags"), 0));
            // Only the presence of Bended matters here. The points themselves come from the
            // separate BendOrigin, Middle and Destination properties.
            if (findProperty(nota, "Bended") != null)
                resultado.estirado = bendPoints(nota);
            Element armonico = findProperty(nota, "HarmonicType");
            if (armonico != null)
                resultado.armonico = harmonicType(childText(armonico, "HType"));
            return resultado;
        }

        /** Lee una pista y su tabla de articulaciones. */
        private void buildTrack(Element pistaElemento, int numeroProyecto) {
            PistaGP pista = new PistaGP();
            pista.numero = numeroProyecto;
            pista.nombre = trimOrEmpty(childText(pistaElemento, "Name"));
            Element generalMidi = firstChild(pistaElemento, "GeneralMidi");
            Element conexionMidi = firstChild(pistaElemento,
                    "MidiConnection");
            int canalPrimario = -1;
            // The MidiConnection channel is preferred over the GeneralMidi one. A missing or
            // negative channel becomes 0, and the value is taken modulo 16.
            if (conexionMidi != null)
                canalPrimario = parseIntOr(childText(conexionMidi,
                        "PrimaryChannel"), -1);
            if (canalPrimario < 0 && generalMidi != null)
                canalPrimario = parseIntOr(childText(generalMidi,
                        "PrimaryChannel"), -1);
            Element sonidos = firstChild(pistaElemento, "Sounds");
            Element sonido = sonidos == null ? null : firstChild(sonidos, "Sound");
            int programa = -1;
            if (sonido != null)
                programa = parseIntOr(childText(firstChild(sonido, "MIDI"),
                        "Program"), -1);
            if (programa < 0 && generalMidi != null)
                programa = parseIntOr(childText(generalMidi, "Program"), -1);
            // Program comes from the first Sound's MIDI Program, then from GeneralMidi. Missing or
            // out-of-range values are clamped to 0-127.
            pista.programa = Math.max(0, Math.min(127, programa));
            pista.canalMidi = Math.max(0, canalPrimario) % 16;
            Element instrumento = firstChild(pistaElemento, "Instrument");
            String refInstrumento = instrumento == null ? "" :
                    instrumento.getAttribute("ref").toLowerCase();
            Element juegoInstrumentos = firstChild(pistaElemento, "InstrumentSet");
            // String.valueOf turns a missing Type into "null", which contains no "drum", so it
            // does not mark the track as percussion.
            String tipoJuegoInstrumentos = juegoInstrumentos == null ? "" :
                    String.valueOf(childText(juegoInstrumentos, "Type")).toLowerCase();
            // Any one of these tests is enough to mark the track as percussion. The channel test
            // uses the raw value before the modulo.
            pista.percusion = canalPrimario == 9
                    || (generalMidi != null && "Percussion".equalsIgnoreCase(
                            generalMidi.getAttribute("table")))
                    || refInstrumento.startsWith("drm")
                    || tipoJuegoInstrumentos.contains("drum");
            // El volumen
            Element rse = firstChild(pistaElemento, "RSE");
            Element etapaCanal = rse == null ? null : firstChild(rse, "ChannelStrip");
            double[] parametros = etapaCanal == null ? null :
                    parseDoubleList(childText(etapaCanal, "Parameters"));
            // Parameter 12 sets the volume in steps of 8. For example, 0.5 gives round(8) * 8 =
            // 64, and 1.0 gives 128, clamped to 127. With 12 or fewer parameters, volumen keeps
            // its default.
            if (parametros != null && parametros.length > 12)
                pista.volumen = Math.max(0, Math.min(127, (int) Math.round(
                        parametros[12] * 16) * 8));
            // Afinacion y cejilla: del pentagrama o, si no, de la pista.
            Element pentagrama = firstChild(firstChild(pistaElemento, "Staves"),
                    "Staff");
            // The first Staff's properties win over the track's own. A missing Staves element
            // gives a null pentagrama, which findProperty handles.
            Element afinacion = findProperty(pentagrama, "Tuning");
            if (afinacion == null)
                afinacion = findProperty(pistaElemento, "Tuning");
            int[] tonosMIDI = afinacion == null ? new int[0] :
                    parseIntList(childText(afinacion, "Pitches"));
            Element cejilla = findProperty(pentagrama, "CapoFret");
            if (cejilla == null)
                cejilla = findProperty(pistaElemento, "CapoFret");
            // A negative capo is clamped to 0.
            pista.cejilla = cejilla == null ? 0 : Math.max(0,
                    parseIntOr(childText(cejilla, "Fret"), 0));
            if (pista.percusion)
                pista.afinacion = new int[0];
            else if (tonosMIDI.length > 0) {
                // The pitches are stored in reverse order. "40 45 50 55 59 64" becomes [64, 59,
                // 55, 50, 45, 40], which matches the reversed string numbers in buildNote.
                pista.afinacion = new int[tonosMIDI.length];
                for (int i = 0; i < tonosMIDI.length; i++)
                    pista.afinacion[i] = tonosMIDI[tonosMIDI.length - 1 - i];
            } else // Sin afinacion: una cuerda por nota MIDI.
            {
                // Without a tuning, the track gets 128 pseudo-strings with afinacion[i] = 127 - i.
                // buildNote treats this length as a pitched track that has no strings.
                pista.afinacion = new int[128];
                for (int i = 0; i < 128; i++)
                    pista.afinacion[i] = 127 - i;
            }
            // Articulaciones del InstrumentSet, en orden.
            List mapeo = new ArrayList();
            // The articulations of all Elements are put into one flat list, so
            // InstrumentArticulation indexes count across Elements in document order.
            if (juegoInstrumentos != null)
                for (Element elemento : (List<Element>) childElements(firstChild(
                        juegoInstrumentos, "Elements"), "Element"))
                    for (Element articulacion : (List<Element>)
                            childElements(firstChild(elemento, "Articulations"),
                                    "Articulation"))
                        mapeo.add(parseIntOr(childText(articulacion,
                                "OutputMidiNumber"), -1));
            int[] tablaPista = new int[mapeo.size()];
            for (int i = 0; i < tablaPista.length; i++)
                tablaPista[i] = ((Integer) mapeo.get(i)).intValue();
            // A table is added for every track, percussion or not, so the index in
            // articulationTables stays in step with the index in song.pistas.
            articulationTables.add(tablaPista);
            song.pistas.add(pista);
        }

        private void readDirections(Element dirs, CabeceraGP encabezado) {
            // Names are trimmed and compared ignoring case. Unknown names are ignored, and several
            // matches are combined with OR.
            if (dirs == null)
                return;
            for (Element target : (List<Element>) childElements(dirs, "Target")) {
                String nombre = target.getTextContent().trim();
                for (int i = 0; i < CODA_MARKERS.length; i++)
                    if (CODA_MARKERS[i].equalsIgnoreCase(nombre))
                        encabezado.destinos |= 1 << i;
            }
            for (Element jump : (List<Element>) childElements(dirs, "Jump")) {
                String nombre = jump.getTextContent().trim();
                for (int i = 0; i < JUMP_NAMES.length; i++)
                    if (JUMP_NAMES[i].equalsIgnoreCase(nombre))
                        encabezado.saltos |= 1 << i;
            }
        }

        /**
         * Automatizaciones de tempo del MasterTrack.
         */
        private void readTempos() {
            // Runs last, because it needs the bar headers' ticks and inserts beats into track 0's
            // measures. A missing MasterTrack or Automations gives an empty loop.
            Element masterTrack = firstChild(score, "MasterTrack");
            List automatizaciones = new ArrayList();
            for (Element auto : (List<Element>) childElements(firstChild(
                    masterTrack, "Automations"), "Automation")) {
                if (!"Tempo".equalsIgnoreCase(childText(auto, "Type")))
                    continue;
                // A value such as "120 2" gives a bpm of 120 and a unit of 2. A missing Value
                // becomes "null", which fails to parse, so the automation is skipped.
                String[] datos = String.valueOf(childText(auto, "Value"))
                        .trim().split("\\s+");
                double bpm = parseDoubleOr(datos[0], -1);
                if (bpm <= 0)
                    continue;
                int unidad = datos.length > 1 ? parseIntOr(datos[1], 2) : 2;
                // Units 1, 3, 4 and 5 scale the bpm by 0.5, 1.5, 2 and 3. Units 0 and 2, and any
                // other value, leave it unchanged. For example, "90 3" gives 135.
                switch (unidad) {
                case 0:
                case 2:
                    break;
                case 1:
                    bpm = bpm * 0.5;
                    break;
                case 3:
                    bpm = bpm * 1.5;
                    break;
                case 4:
                    bpm = bpm * 2;
                    break;
                case 5:
                    bpm = bpm * 3;
                    break;
                }
                double lineal = "true".equalsIgnoreCase(childText(auto,
                        "Linear")) ? 1 : 0;
                // {compas, posicion, bpm, lineal}
                automatizaciones.add(new double[] {
                        parseIntOr(childText(auto, "Bar"), 0),
                        parseDoubleOr(childText(auto, "Position"), 0), bpm,
                        lineal });
            }
            // Sorting by bar, then by position, puts the automations in time order, which the ramp
            // logic relies on when it looks at the next entry.
            Collections.sort(automatizaciones, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    double[] pa = (double[]) a;
                    double[] pb = (double[]) b;
                    return pa[0] != pb[0] ? Double.compare(pa[0], pb[0])
                            : Double.compare(pa[1], pb[1]);
                }
            });
            boolean primero = true;
            for (int i = 0; i < automatizaciones.size(); i++) {
                double[] auto = (double[]) automatizaciones.get(i);
                int bpm = (int) Math.round(auto[2]);
                int compas = (int) auto[0];
                // Only the first automation after sorting can set song.tempo, and only when it
                // sits at bar 0 with a position of 0 or less.
                boolean inicial = primero && compas == 0 && auto[1] <= 0;
                primero = false;
                if (inicial)
                    song.tempo = bpm; // Actualiza la partitura.
                // Automations outside the bar range are skipped, but only after the initial tempo
                // has been set.
                if (compas < 0 || compas >= song.cabeceras.size()
                        || song.pistas.isEmpty())
                    continue;
                long tick = tickAt(compas, auto[1]);
                // Rampa lineal hasta la siguiente automatizacion.
                double[] siguiente = i + 1 < automatizaciones.size() ?
                        (double[]) automatizaciones.get(i + 1) : null;
                int objetivo = bpm;
                long duracion = 0;
                // A ramp needs a linear flag and a following automation within range. Its target
                // is the next automation's rounded bpm. A span of zero or less, or an unchanged
                // bpm, turns it back into a step.
                if (auto[3] != 0 && siguiente != null
                        && siguiente[0] >= 0 && siguiente[0] < song.cabeceras.size()) {
                    long fin = tickAt((int) siguiente[0], siguiente[1]);
                    duracion = fin - tick;
                    objetivo = (int) Math.round(siguiente[2]);
                    if (duracion <= 0 || objetivo == bpm)
                        duracion = 0;
                }
                // El tempo inicial sin rampa ya esta en la cancion.
                if (inicial && duracion == 0)
                    continue;
                // A tempoDesde of -1 with a tempoRampa of 0 marks a step change. Otherwise the
                // beat ramps from bpm to tempo over duracion ticks.
                GolpeGP golpe = beatAt(compas, tick);
                if (duracion > 0) {
                    golpe.tempo = objetivo;
                    golpe.tempoDesde = bpm;
                    golpe.tempoRampa = duracion;
                } else {
                    golpe.tempo = bpm;
                    golpe.tempoDesde = -1;
                    golpe.tempoRampa = 0;
                }
            }
        }

        /**
         * posicion is a fraction of the bar, clamped to 0-1 and floored. For example, a bar
         * starting at 960 with a duration of 3840 gives 2880 at position 0.5.
         */
        private long tickAt(int numeroProyecto, double posicion) {
            CabeceraGP encabezado = song.cabeceras.get(numeroProyecto);
            return encabezado.inicio + (long) Math.floor(Math.max(0,
                    Math.min(1, posicion)) * encabezado.duracion);
        }

        /**
         * Golpes de una voz dentro del compas.
         */
        private void buildVoice(PistaGP pista, int pistaNumero,
                Element vozElemento, CabeceraGP encabezado, List golpesVoz)
                throws IOException {
            int[] ids = parseIntList(childText(vozElemento, "Beats"));
            // A voice with more than 4096 beat ids stops the read with an IOException.
            if (ids.length > 4096)
                throw new IOException("Una voz con " + ids.length
                        + " golpes");
            // The running tick keeps the 180180 factor, so tuplets add up without drift. Three
            // triplet eighths sum to 3 * 57657600, which is exactly 960 ticks.
            long tick = encabezado.inicio * 180180L;
            boolean adornoPendiente = false;
            for (int id : ids) {
                Element golpeElemento = (Element) beats.get(String.valueOf(id));
                if (golpeElemento == null)
                    continue;
                // A grace-note beat is neither added nor allowed to advance time. It only marks
                // the notes of the next real beat as grace notes, and the mark is cleared after
                // that beat.
                if (childText(golpeElemento, "GraceNotes") != null) {
                    adornoPendiente = true; // Adorno del golpe siguiente.
                    continue;
                }
                long rhythm = rhythmDuration(golpeElemento);
                GolpeGP golpe = new GolpeGP();
                golpe.inicio = Math
                        .floorDiv(tick, 180180L);
                golpe.duracion = Math.floorDiv(rhythm, 180180L);
                int velocidad = dynamicToVelocity(childText(golpeElemento,
                        "Dynamic"));
                String vibrato = childText(golpeElemento, "Vibrato");
                // A VibratoWTremBar Strength replaces the beat's Vibrato text. "Wide" marks the
                // beat, and "Slight" marks each of its notes.
                Element vibratoBarra = findProperty(golpeElemento,
                        "VibratoWTremBar");
                if (vibratoBarra != null)
                    vibrato = childText(vibratoBarra, "Strength");
                if ("Wide".equalsIgnoreCase(vibrato))
                    golpe.vibratoAncho = true;
                for (int idNota : parseIntList(childText(golpeElemento,
                        "Notes"))) {
                    Element hoja = (Element) notes.get(String.valueOf(
                            idNota));
                    NotaGP nota = hoja == null ? null : buildNote(pista,
                            pistaNumero, hoja, golpe);
                    // Notes that buildNote rejects are dropped. The velocity from the beat's
                    // dynamic applies to every note that is kept.
                    if (nota == null)
                        continue;
                    nota.velocidad = velocidad;
                    if ("Slight".equalsIgnoreCase(vibrato))
                        nota.vibrato = true;
                    nota.notaAdorno = adornoPendiente;
                    golpe.notas.add(nota);
                }
                // Ordeno por cuerda.
                Collections.sort(golpe.notas, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return Integer.compare(((NotaGP) a).cuerda,
                                ((NotaGP) b).cuerda);
                    }
                });
                // Once sorted by ascending cuerda, a beat left with no notes becomes a rest. It
                // still occupies its rhythm's duration, because the tick advances below in either
                // case.
                golpe.silencio = golpe.notas.isEmpty();
                golpesVoz.add(golpe);
                tick = tick + rhythm;
                adornoPendiente = false;
            }
        }

        /**
         * Each of bits 0-5 adds its bit number plus 1, in ascending order, so 0x05 gives [1, 3].
         * Higher bits are ignored.
         */
        private List slidesFromFlags(int banderas) {
            List resultado = new ArrayList();
            if ((banderas & 0x01) != 0)
                resultado.add(Integer.valueOf(1));
            if ((banderas & 0x02) != 0)
                resultado.add(Integer.valueOf(2));
            if ((banderas & 0x04) != 0)
                resultado.add(Integer.valueOf(3));
            if ((banderas & 0x08) != 0)
                resultado.add(Integer.valueOf(4));
            if ((banderas & 0x10) != 0)
                resultado.add(Integer.valueOf(5));
            if ((banderas & 0x20) != 0)
                resultado.add(Integer.valueOf(6));
            return resultado;
        }

        /**
         * The scale puts a quarter note at 960. Null, "Quarter" and any unknown name all fall to
         * that default.
         */
        private long durationFromValue(String valorNota) {
            if (valorNota == null)
                return 960L;
            switch (valorNota) {
            case "Whole":
                return 3840L;
            case "Half":
                return 1920L;
            case "Eighth":
                return 480L;
            case "16th":
                return 240L;
            case "32nd":
                return 120L;
            case "64th":
                return 60L;
            case "128th":
                return 30L;
            case "256th":
                return 15L;
            case "DoubleWhole":
                return 7680L;
            default:
                return 960L;
            }
        }

        /**
         * Indica si algun golpe del compas tiene notas.
         */
        private boolean hasNotes(CompasGP compas) {
            // Returns true as soon as any beat in any voice has a note.
            for (List<GolpeGP> voz : compas.voces)
                for (GolpeGP golpe : voz)
                    if (!golpe.notas.isEmpty())
                        return true;
            return false;
        }

        /**
         * Arma la cancion completa.
         */
        CancionGP build() throws IOException {
            Element obra = firstChild(score, "Score");
            song.titulo = trimOrEmpty(childText(obra, "Title"));
            song.artista = trimOrEmpty(childText(obra, "Artist"));
            List pistas = childElements(firstChild(score, "Tracks"), "Track");
            // More than 128 tracks stop the read. PistaGP.numero is 1-based, while every other
            // track index in the builder is 0-based.
            if (pistas.size() > 128)
                throw new IOException("La partitura dice tener "
                        + pistas.size() + " pistas");
            for (int i = 0; i < pistas.size(); i++)
                buildTrack((Element) pistas.get(i), i + 1);
            List unidadMedida = childElements(firstChild(score,
                    "MasterBars"), "MasterBar");
            // More than 20000 MasterBars stop the read before any header is built.
            if (unidadMedida.size() > 20000)
                throw new IOException("La partitura dice tener "
                        + unidadMedida.size() + " compases");
            buildBars(unidadMedida);
            for (int i = 0; i < unidadMedida.size(); i++) {
                // The n-th id in a MasterBar's Bars list belongs to track n. A track past the end
                // of the list, or an unknown id, gets an empty two-voice measure.
                int[] idCompas = parseIntList(childText((Element)
                        unidadMedida.get(i), "Bars"));
                CabeceraGP encabezado = song.cabeceras.get(i);
                for (int p = 0; p < song.pistas.size(); p++) {
                    PistaGP pista = song.pistas.get(p);
                    Element compas = p < idCompas.length ? (Element) bars.get(
                            String.valueOf(idCompas[p])) : null;
                    pista.compases.add(buildMeasure(pista, p, compas,
                            encabezado, i));
                }
            }
            // Tempos come last, because beatAt needs track 0's measures and tickAt needs the
            // headers.
            readTempos();
            return song;
        }
    }

    private static String trimOrEmpty(String texto) {
        return texto == null ? "" : texto.trim();
    }

    /** Propiedad con ese nombre dentro de Properties, o null. */
    private static Element findProperty(Element padre, String nombrePropiedad) {
        // Searches only the direct Properties child and returns the first Property whose name
        // attribute matches exactly, case included.
        for (Element propiedad : (List<Element>)
                childElements(firstChild(padre, "Properties"), "Property"))
            if (nombrePropiedad.equals(propiedad.getAttribute("name")))
                return propiedad;
        return null;
    }

    /** Texto recortado del primer hijo con esa etiqueta, o null. */
    private static String childText(Element padre, String etiqueta) {
        Element hijo = firstChild(padre, etiqueta);
        // getTextContent includes the text of nested descendants, and the result is trimmed. A
        // missing child gives null, which the parse helpers turn into their fallbacks.
        return hijo == null ? null : hijo.getTextContent().trim();
    }
}
