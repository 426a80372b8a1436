/*
 * Writes byte images of one small song in each Guitar Pro container the reader takes. binario
 * emits the GP3, GP4 or GP5 binary layout through chained little-endian writers on one shared
 * buffer, so the call order is the byte order. gpif emits the same notes as XML, which zip, bcfs
 * and bcfz wrap; bcfz packs the output of bcfs.
 */
package brirora.guitarsolohd.guitarpro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds small Guitar Pro files for the tests: one 4/4 bar, a guitar track with four quarter
 * notes (string 6 fret 3, string 5 fret 2, string 2 fret 1, string 1 fret 0) and a 4-string
 * bass track with one whole note (string 3 fret 2).
 */
public final class FicherosGP {

    /**
     * Tuning as MIDI note numbers, index 0 being string 1. A note's pitch is tuning plus fret,
     * e.g. string 6 fret 3 gives 40 + 3 = 43.
     */
    static final int[] GUITARRA = {64, 59, 55, 50, 45, 40};
    static final int[] BAJO = {43, 38, 33, 28};
    // {string, fret} of each guitar beat.
    static final int[][] NOTAS_GUITARRA = {{6, 3}, {5, 2}, {2, 1}, {1, 0}};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * out.write keeps the low 8 bits, so i16 and i32 are little-endian: i32(120) gives 78 00 00 00
     * and i16(-1) gives FF FF.
     */
    private FicherosGP u8(int v) { out.write(v); return this; }
    private FicherosGP ceros(int n) { for (int i = 0; i < n; i++) out.write(0); return this; }
    private FicherosGP i16(int v) { out.write(v); out.write(v >> 8); return this; }
    private FicherosGP i32(int v) { i16(v); i16(v >> 16); return this; }

    /**
     * A length byte, the ISO-8859-1 text and zeros up to n characters, so a string that fits takes
     * n + 1 bytes.
     */
    private FicherosGP fija(String s, int n) {
        u8(s.length());
        out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
        return ceros(n - s.length());
    }

    /**
     * An int of length + 1, then the length byte and text with no padding. "Autor" becomes 06 00
     * 00 00, 05 and the five letters.
     */
    private FicherosGP texto(String s) {
        i32(s.length() + 1);
        return fija(s, s.length());
    }

    /** A GP3, GP4 or GP5 (5.10) file. */
    public static byte[] binario(int version) {
        FicherosGP f = new FicherosGP();
        f.fija(version == 3 ? "FICHIER GUITAR PRO v3.00"
                : version == 4 ? "FICHIER GUITAR PRO v4.06" : "FICHIER GUITAR PRO v5.10", 30);
        // Version 5 writes nine strings, the others eight. String 0 is "Prueba" and string 2 is
        // "Autor", the Title and Artist the GPIF gives.
        for (int i = 0; i < (version == 5 ? 9 : 8); i++) f.texto(i == 0 ? "Prueba" : i == 2 ? "Autor" : "");
        f.i32(0);
        if (version == 5) {
            f.ceros(44 + 19 + 30);
            for (int i = 0; i < 10; i++) f.texto("");
            f.texto("").i32(120).ceros(1 + 5);
        } else {
            f.ceros(1);
            if (version == 4) f.ceros(44);
            f.i32(120).ceros(version == 4 ? 5 : 4);
        }
        // 64 entries of 12 bytes each. Only the first two hold a nonzero int, 25 and 33, the
        // Program values the GPIF tracks give.
        for (int i = 0; i < 64; i++) f.i32(i == 0 ? 25 : i == 1 ? 33 : 0).u8(13).ceros(7);
        if (version == 5) {
            for (int i = 0; i < 19; i++) f.i16(-1);
            f.ceros(4);
        }
        // 1 and 2 match the single bar and the two tracks written below. Then come a flag byte and
        // the bar's 4/4.
        f.i32(1).i32(2);
        f.u8(0x03).u8(4).u8(4);
        // v5: 4 bytes for the new time signature, 2 more bytes; then 1 byte before the tracks.
        if (version == 5) f.ceros(4 + 1 + 1 + 1);
        f.pista("Guitar", GUITARRA, 1, version);
        f.pista("Bass", BAJO, 2, version);
        if (version == 5) f.ceros(1);
        // Bar 1, guitar: four quarter notes.
        f.i32(NOTAS_GUITARRA.length);
        for (int[] nota : NOTAS_GUITARRA) f.golpe(0, nota[0], nota[1], version);
        if (version == 5) f.i32(0).ceros(1);
        // Bar 1, bass: one whole note.
        f.i32(1).golpe(-2, 3, 2, version);
        if (version == 5) f.i32(0).ceros(1);
        return f.out.toByteArray();
    }

    /**
     * A 40-character name, the string count and seven tuning ints, zero past the last string; the
     * bass writes 43 38 33 28 0 0 0.
     */
    private void pista(String nombre, int[] afinacion, int canal, int version) {
        u8(0).fija(nombre, 40).i32(afinacion.length);
        for (int i = 0; i < 7; i++) i32(i < afinacion.length ? afinacion[i] : 0);
        i32(1).i32(canal).i32(canal).i32(24).i32(0).i32(0);
        if (version == 5) ceros(29 + 16 + 4).texto("").texto("");
    }

    private FicherosGP golpe(int duracion, int cuerda, int traste, int version) {
        // A flag byte, the duration (0 for the quarters, -2 written as FE for the whole note) and
        // a string mask setting bit 7 - s: string 6 gives 0x02, string 1 gives 0x40. Then one note
        // with flag 0x20, the byte 1 and the fret.
        u8(0).u8(duracion).u8(1 << (7 - cuerda));
        u8(0x20).u8(1).u8(traste);
        if (version == 5) ceros(1).i16(0);
        return this;
    }

    /** The same song as GPIF XML (GPIF strings count from the lowest, 0). */
    public static byte[] gpif() {
        StringBuilder notas = new StringBuilder();
        StringBuilder golpes = new StringBuilder();
        int n = NOTAS_GUITARRA.length;
        // The step past the guitar notes writes the bass note, so note and beat ids 0 to 4 line
        // up, beat i holding note i.
        for (int i = 0; i <= n; i++) {
            boolean bajo = i == n;
            int cuerda = bajo ? 3 : NOTAS_GUITARRA[i][0];
            int traste = bajo ? 2 : NOTAS_GUITARRA[i][1];
            int cuerdas = bajo ? BAJO.length : GUITARRA.length;
            // String s of k strings becomes k - s: guitar string 6 is 0, guitar string 1 is 5,
            // bass string 3 is 1.
            notas.append("<Note id=\"").append(i).append("\"><Properties><Property name=\"String\"><String>")
                    .append(cuerdas - cuerda).append("</String></Property><Property name=\"Fret\"><Fret>")
                    .append(traste).append("</Fret></Property></Properties></Note>");
            golpes.append("<Beat id=\"").append(i).append("\"><Rhythm ref=\"").append(bajo ? 1 : 0)
                    .append("\"/><Notes>").append(i).append("</Notes></Beat>");
        }
        // Bar 0 holds voice 0 with guitar beats 0 to 3. Bar 1 holds voice 1 with beat 4, which
        // rhythm 1 makes whole.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GPIF>"
                + "<Score><Title>Prueba</Title><Artist>Autor</Artist></Score>"
                + "<Tracks>" + pistaGpif(0, "Guitar", 25, 0, "40 45 50 55 59 64")
                + pistaGpif(1, "Bass", 33, 1, "28 33 38 43") + "</Tracks>"
                + "<MasterBars><MasterBar><Time>4/4</Time><Bars>0 1</Bars></MasterBar></MasterBars>"
                + "<Bars><Bar id=\"0\"><Voices>0 -1 -1 -1</Voices></Bar><Bar id=\"1\"><Voices>1 -1 -1 -1</Voices></Bar></Bars>"
                + "<Voices><Voice id=\"0\"><Beats>0 1 2 3</Beats></Voice><Voice id=\"1\"><Beats>4</Beats></Voice></Voices>"
                + "<Beats>" + golpes + "</Beats><Notes>" + notas + "</Notes>"
                + "<Rhythms><Rhythm id=\"0\"><NoteValue>Quarter</NoteValue></Rhythm>"
                + "<Rhythm id=\"1\"><NoteValue>Whole</NoteValue></Rhythm></Rhythms></GPIF>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static String pistaGpif(int id, String nombre, int programa, int canal, String tonos) {
        return "<Track id=\"" + id + "\"><Name>" + nombre + "</Name><GeneralMidi table=\"Instrument\"><Program>"
                + programa + "</Program><PrimaryChannel>" + canal + "</PrimaryChannel></GeneralMidi>"
                + "<Properties><Property name=\"Tuning\"><Pitches>" + tonos + "</Pitches></Property></Properties></Track>";
    }

    /** A .gp file: a zip holding Content/score.gpif. */
    public static byte[] zip(byte[] gpif) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // putNextEntry closes VERSION before score.gpif opens. The reader needs that path: the
            // error test renames it.
            zip.putNextEntry(new ZipEntry("VERSION"));
            zip.write("7.0".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("Content/score.gpif"));
            zip.write(gpif);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A BCFS container: sector 1 describes score.gpif, its data from sector 2 on. */
    static byte[] bcfs(byte[] gpif) {
        // Sector 0 stays zero. Sector 1 holds 2, the name at +4, the size at +0x8C and, from
        // +0x94, each data sector's index. E.g. 5000 bytes of XML need 2 sectors, making d 4 x
        // 4096 bytes.
        int sector = 0x1000;
        int bloques = (gpif.length + sector - 1) / sector;
        byte[] d = new byte[(2 + bloques) * sector];
        escribeEntero(d, sector, 2);
        byte[] nombre = "score.gpif".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nombre, 0, d, sector + 4, nombre.length);
        escribeEntero(d, sector + 0x8C, gpif.length);
        for (int b = 0; b < bloques; b++) escribeEntero(d, sector + 0x94 + 4 * b, 2 + b);
        System.arraycopy(gpif, 0, d, 2 * sector, gpif.length);
        byte[] todo = new byte[4 + d.length];
        System.arraycopy("BCFS".getBytes(StandardCharsets.US_ASCII), 0, todo, 0, 4);
        System.arraycopy(d, 0, todo, 4, d.length);
        return todo;
    }

    /** BCFZ with literal chunks only, plus one back-reference chunk repeating the last 2 bytes. */
    static byte[] bcfz(byte[] bcfs) {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        int[] acumulado = {0, 0};
        int i = 0;
        int fin = bcfs.length - 2;
        // Each literal chunk is bit 0, a count n of 1 to 3 in two bits low first, then n bytes
        // high bit first. It stops 2 bytes short of the end, leaving those 2 to the reference.
        while (i < fin) {
            int n = Math.min(3, fin - i);
            bit(bits, acumulado, 0);
            bit(bits, acumulado, n & 1);
            bit(bits, acumulado, (n >> 1) & 1);
            for (int k = 0; k < n; k++, i++) {
                for (int b = 7; b >= 0; b--) bit(bits, acumulado, (bcfs[i] >> b) & 1);
            }
        }
        // The last two bytes are zero, as are the two before them: copy them with one reference.
        bit(bits, acumulado, 1);
        // The reference is bit 1, the width 2 as four bits high first (0010), then offset 2 and
        // length 2 in two bits each, low first.
        for (int b = 3; b >= 0; b--) bit(bits, acumulado, (2 >> b) & 1);
        for (int v : new int[] {2, 2}) {
            for (int b = 0; b < 2; b++) bit(bits, acumulado, (v >> b) & 1);
        }
        while (acumulado[1] != 0) bit(bits, acumulado, 0);
        byte[] cuerpo = bits.toByteArray();
        byte[] todo = new byte[8 + cuerpo.length];
        System.arraycopy("BCFZ".getBytes(StandardCharsets.US_ASCII), 0, todo, 0, 4);
        // The int after BCFZ is the unpacked length of bcfs.
        escribeEntero(todo, 4, bcfs.length);
        System.arraycopy(cuerpo, 0, todo, 8, cuerpo.length);
        return todo;
    }

    /**
     * acumulado holds the partial byte and its bit count, and every eighth bit flushes a byte.
     */
    private static void bit(ByteArrayOutputStream out, int[] acumulado, int bit) {
        acumulado[0] = (acumulado[0] << 1) | bit;
        if (++acumulado[1] == 8) {
            out.write(acumulado[0]);
            acumulado[0] = 0;
            acumulado[1] = 0;
        }
    }

    private static void escribeEntero(byte[] d, int pos, int v) {
        for (int k = 0; k < 4; k++) d[pos + k] = (byte) (v >> (8 * k));
    }
}
