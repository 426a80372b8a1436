/*
 * Turns tablature bytes held in memory into a CancionGP. Archives recognised by GpFileReader are
 * unpacked and handed to GpifReader. The older binary layout, versions 3, 4 and 5, is decoded by
 * the private LectorBytes cursor, which walks the array strictly in file order: header, titles,
 * mixer channels, measure headers, tracks, then every beat of every track in every measure. Each
 * reader method must therefore consume exactly the bytes its section occupies, or every later read
 * goes out of step. Reader state (version, cursor, current track and measure) lives in shared
 * fields and also feeds describePosicion, which decorates error messages; leeTodo and
 * pareceTablatura load a stream under a size limit and sniff its first bytes.
 */
package brirora.guitarsolohd.guitarpro;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Lector de ficheros de Guitar Pro 3, 4 y 5. Los ficheros comprimidos
 * (ZIP o BCFZ/BCFS) se descomprimen y se pasan al lector de GPIF.
 */
public final class LectorGuitarPro {

    /**
     * Decodes the length-prefixed strings read by LectorBytes; pareceTablatura uses ISO-8859-1
     * instead, which is enough for its ASCII prefix test.
     */
    private static final Charset charset = Charset.forName("windows-1252");

    // Tamaño máximo que se acepta leer de una tablatura.
    public static final int MAX_BYTES = 32*1024*1024;

    /**
     * Reads the whole stream with no length hint, so leeTodo starts from a 64 KiB buffer, then
     * parses it; a stream over MAX_BYTES fails with DemasiadoGrande before parsing starts.
     */
    public static CancionGP lee(InputStream in) throws IOException {
        return lee(leeTodo(in, -1));
    }

    // Lee todo el flujo; si se conoce la longitud, el buffer inicial se
    // ajusta a ella. Lanza DemasiadoGrande si se pasa de MAX_BYTES.
    public static byte[] leeTodo(InputStream in, long lonAvisada) throws IOException {
        // An advertised length is rejected up front, before any byte is read or any buffer is
        // allocated.
        if (lonAvisada > (MAX_BYTES)) {
            throw new DemasiadoGrande(lonAvisada);
        }
        // One byte more than the advertised length lets the loop see the end of stream without
        // copying: with lonAvisada 1000, reads fill x to 1000 of 1001, the next read returns -1,
        // and the trim below cuts to 1000. Zero or negative hints start at 64 KiB.
        byte[] buf = new byte[(lonAvisada > 0)?(1+(int)lonAvisada):64*1024];
        int x = 0;
        for (;;) {
            int num = in.read(buf, x, buf.length-x);
            // A return of 0 also ends the loop; the buffer is grown as soon as it fills, so the
            // requested length is never 0.
            if (num<=0) break;
            x += num;
            // Growth doubles the buffer but caps it at MAX_BYTES+1, so a stream of exactly
            // MAX_BYTES is accepted, while filling that one extra byte makes x exceed the limit
            // and throw.
            if (x == buf.length) {
                if (x>(MAX_BYTES)) throw new DemasiadoGrande(x);
                buf = Arrays.copyOf(buf, (int) Math.min(buf.length * 2L, 1L+(MAX_BYTES)));
            }
        }
        // Trims the unused tail so the array length equals the number of bytes read.
        if (x!=buf.length) buf = Arrays.copyOf(buf, x);
        return buf;
    }

    /**
     * lee requires at least BYTES_CABECERA-1 = 31 bytes: the length byte plus the 30 bytes
     * leeCabecera consumes for the version string.
     */
    public static final int BYTES_CABECERA = 32;

    /**
     * Sniffs the first zlon bytes of zbuf. The two archive signatures need 4 bytes; the binary
     * test needs 12, plus a first byte between 11 and 30 giving the length of the version string.
     * Example: first byte 24 with zlon 12 decodes only the 11 available bytes, so a "FICHIER
     * GUITAR" prefix cannot match but "CLIPBOARD" can.
     */
    public static boolean pareceTablatura(byte[] zbuf, int zlon) {
        if (zlon>=4 && zbuf[0] == 0x50 && zbuf[1] == 0x4B && zbuf[2] == 0x3 && zbuf[3] == 0x4) {
            return true;  // ZIP
        }
        if (zlon>=4 && zbuf[0] == 0x42 && zbuf[1] == 0x43 && zbuf[2] == 0x46 && (zbuf[3] == 0x5A || zbuf[3] == 0x53)) {
            return true;  // BCFZ o BCFS
        }
        if (zlon<12) return false;
        int posible = 0xFF & zbuf[0];
        if (posible<0x0b || posible>0x1e) {
            return false;
        }
        String ver = new String(zbuf, 1, Math.min(zlon-1, posible), StandardCharsets.ISO_8859_1);
        return ver.startsWith("FICHIER GUITAR") || ver.startsWith("CLIPBOARD");
    }

    /**
     * Dispatches on content, not on a file name: both archive kinds go to GpifReader, and anything
     * else must start with the binary header. RuntimeExceptions from LectorBytes, such as an index
     * outside a list, become IOExceptions carrying describePosicion's track, measure and byte
     * offset; IOExceptions pass through unchanged.
     */
    public static CancionGP lee(byte[] zbuf) {
        try {
            if (brirora.guitarsolohd.guitarpro.GpFileReader.isZipHeader(zbuf)) {
                return GpifReader.parse(brirora.guitarsolohd.guitarpro.GpFileReader.readZipScore(zbuf));
            }
            if (brirora.guitarsolohd.guitarpro.GpFileReader.isBcfsHeader(zbuf)) {
                return GpifReader.parse(brirora.guitarsolohd.guitarpro.GpFileReader.readScore(zbuf));
            }
            if (zbuf.length<BYTES_CABECERA-1) {
                throw new IOException("No es un fichero de Guitar Pro 3, 4 o 5");
            }
            LectorBytes lector = new LectorBytes(zbuf);
            try {
                return lector.leeCancion();
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new IOException("El fichero de Guitar Pro está dañado"+lector.describePosicion()+": "+e, e);
            }
        } catch (Throwable t) {
            // Every throwable, the checked IOException included, is rethrown as is through
            // sneakyThrow, so callers receive IOException although this overload declares none.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
        throw (T)x;
    }

    private static final class LectorBytes {
        /**
         * Per measure and voice, three parallel lists where index k describes the same beat:
         * tiempos holds its start scaled by 180180 (Long), estados its status (Integer) and golpes
         * the GolpeGP. golpes is the very list stored in the CompasGP voice, so appending here
         * also fills the song model.
         */
        private static final class VozBuffer {
            final List tiempos = new ArrayList();
            final List estados = new ArrayList();
            final List golpes;

            VozBuffer(List golpes) {
                this.golpes = golpes;
            }
        }

        /**
         * Beat-level effects filled by leeEfectosV3 that leeNotas copies into every note of the
         * beat.
         */
        private static final class EfectosGolpe {
            boolean vibrato;
            int armonico = 0;
        }

        private final byte[] datos;
        private CancionGP cancion;
        /**
         * Read cursor into datos; each lee or salta method advances it by exactly the bytes it
         * consumes, after verificaBytes checks they exist.
         */
        private int pos;
        /**
         * 3, 4 or 5 as set by leeCabecera; most layout branches choose on it.
         */
        private int version;
        /**
         * Set by the last leeTempo and left at 0 when that call found a negative tempo; leeGolpe
         * multiplies it by the current measure's beat ticks.
         */
        private int rampa;
        /**
         * True only for the "v5.00" and "CLIPBOARD GP 5.0" headers, whose records differ in size
         * from the other version 5 headers.
         */
        private boolean esVersion500;
        private boolean clipboard;
        private int pistaActual = -1; // cuál estamos leyendo, para los errores
        /**
         * Besides error messages, leeGolpe uses it, 1-based, to pick the current measure's
         * denominator, so calculaTiempos must set it before reading beats.
         */
        private int compasActual = -1;
        /**
         * Program and volume for each of the 64 mixer channels, filled by leeMezclaPistas and
         * looked up by leePista through the track's channel number.
         */
        private final int[] programas = new int[64];
        private final int[] volumenes = new int[64];
        /**
         * One entry per track, in track order, each a List holding one VozBuffer[2] per measure;
         * buscaTraste walks it backwards.
         */
        private final List voces = new ArrayList();

        LectorBytes(byte[] datos) {
            this.datos = datos;
        }

        /**
         * Reads the version string (length byte plus 30 fixed bytes) and sets version,
         * esVersion500 and clipboard. A string that starts with a known prefix but matches no
         * accepted version gets a message quoting it, unlike arbitrary data.
         */
        private void leeCabecera() throws IOException {
            String str = leeCadenaFija(30);
            this.clipboard = str.startsWith("CLIPBOARD");
            if (str.equals("FICHIER GUITAR PRO v3.00")) {
                this.version = 3;
            } else if (str.equals("FICHIER GUITAR PRO v4.00") || str.equals("FICHIER GUITAR PRO v4.06") || str.equals("FICHIER GUITAR PRO L4.06") || str.equals("CLIPBOARD GUITAR PRO 4.0 [c6]")) {
                this.version = 4;
            } else if (str.equals("FICHIER GUITAR PRO v5.00") || str.equals("CLIPBOARD GP 5.0")) {
                this.version = 5;
                this.esVersion500 = true;
            } else if (str.equals("FICHIER GUITAR PRO v5.10") || str.equals("CLIPBOARD GP 5.1") || str.equals("CLIPBOARD GP 5.2")) {
                this.version = 5;
            } else if (!str.startsWith("FICHIER GUITAR PRO") && !str.startsWith("FICHIER GUITARE PRO")) {
                throw new IOException("No es un fichero de Guitar Pro 3, 4 o 5");
            } else {
                throw new IOException("Es un fichero de una versión de Guitar Pro que no se puede abrir (\"" + str + "\"). Solo se abren los de Guitar Pro 3, 4 y 5");
            }
        }

        /**
         * Reads the beat count (0 to 4096), then each beat. Each beat starts at the previous start
         * plus the duration leeGolpe returns, so a beat returning 0 shares its start with the next
         * one.
         */
        private void leeVoz(PistaGP pista, int indicePista, int indiceVoz, VozBuffer vozBuffer, long tiempo) throws IOException {
            int numero = leeInt();
            if (numero < 0 || numero > 4096) {
                throw new IOException("El fichero de Guitar Pro está dañado" + describePosicion() + ": una voz con " + numero + " golpes");
            }
            long inicio = tiempo;
            for (int i = 0; i < numero; i++) {
                inicio += leeGolpe(pista, indicePista, indiceVoz, vozBuffer, inicio);
            }
        }

        // Un fichero truncado da un IOException que se entiende en vez de
        // un ArrayIndexOutOfBoundsException.
        private void verificaBytes(int num) throws IOException {
            // Negative counts, such as a negative string length in leeCadena, are rejected here
            // too, before pos changes.
            if (num<0 || pos+num>datos.length) {
                throw new IOException(
                    "El fichero de Guitar Pro se acaba antes de tiempo"+describePosicion()
                    +": está cortado o dañado"
                );
            }
        }

        /**
         * Applies the 19 values from leeValores19. A value v in 1..number of measures marks
         * measure v, setting bit i of destinos for the first five slots and bit i-5 of saltos for
         * the rest. Example: anterior[6] = 3 sets bit 1 of saltos on measure 3; values such as -1
         * or 0 are ignored.
         */
        private void aplicaDestinos(int[] anterior) {
            for (int i = 0; i < anterior.length; i++) {
                int indice = anterior[i];
                if (indice >= 1 && indice <= this.cancion.cabeceras.size()) {
                    CabeceraGP cabecera = this.cancion.cabeceras.get(indice - 1);
                    if (i < 5) {
                        cabecera.destinos |= 1 << i;
                    } else {
                        cabecera.saltos |= 1 << (i - 5);
                    }
                }
            }
        }

        /**
         * Skips num bytes whose content is not kept, failing like any read if they run past the
         * end.
         */
        private void salta(int num) throws IOException {
            verificaBytes(num);
            this.pos += num;
        }

        /**
         * The first byte picks the layout: nonzero means a fixed block of 124 bytes in version 3
         * and 106 otherwise; zero means a text and an int, followed by 24 more bytes when that int
         * is nonzero. Nothing is kept.
         */
        private void leeAcorde() throws IOException {
            if (tieneAcorde()) {
                salta(version==3?124:106);
                return;
            }
            leeTexto();
            if (leeInt() != 0) {
                salta(24);
            }
        }

        /**
         * Skips a 4-byte value, then five pairs of a 4-byte value and an int-prefixed string.
         */
        private void leeMidi() throws IOException {
            salta(4);
            for (int i = 0; i < 5; i++) {
                salta(4);
                leeCadena();
            }
        }

        private void saltaTexto() throws IOException {
            leeTexto();
            salta(4);
        }

        /**
         * Skips 30 bytes and ten length-prefixed texts.
         */
        private void leeDatosPartitura() throws IOException {
            salta(30);
            for (int i = 0; i < 10; i++) {
                leeTexto();
            }
        }

        private boolean tieneAcorde() throws IOException {
            return leeUbyte() != 0;
        }

        /**
         * Maps the signed version 4 slide code to slide numbers: -2 gives 6, -1 gives 5, 1 to 4
         * map to themselves, and any other code yields an empty list.
         */
        private List slidesV4(int i) {
            List list = new ArrayList();
            switch (i) {
                case -2:
                    list.add(Integer.valueOf(6));
                    break;
                case -1:
                    list.add(Integer.valueOf(5));
                    break;
                case 1:
                    list.add(Integer.valueOf(1));
                    break;
                case 2:
                    list.add(Integer.valueOf(2));
                    break;
                case 3:
                    list.add(Integer.valueOf(3));
                    break;
                case 4:
                    list.add(Integer.valueOf(4));
                    break;
            }
            return list;
        }

        /**
         * Each set bit k (0 to 5) of the version 5 mask adds k+1, so several slides can coexist:
         * mask 0x11 gives [1, 5].
         */
        private List slidesV5(int i) {
            List list = new ArrayList();
            if ((i & 1) != 0) {
                list.add(Integer.valueOf(1));
            }
            if ((i & 2) != 0) {
                list.add(Integer.valueOf(2));
            }
            if ((i & 4) != 0) {
                list.add(Integer.valueOf(3));
            }
            if ((i & 8) != 0) {
                list.add(Integer.valueOf(4));
            }
            if ((i & 16) != 0) {
                list.add(Integer.valueOf(5));
            }
            if ((i & 32) != 0) {
                list.add(Integer.valueOf(6));
            }
            return list;
        }

        /**
         * An int length followed by that many bytes, all decoded.
         */
        private String leeCadena() throws IOException {
            int num = leeInt();
            verificaBytes(num);
            String str = new String(this.datos, this.pos, num, charset);
            this.pos += num;
            return str;
        }

        /**
         * The int counts the length byte too, so 6 means a length byte plus a 5-byte slot; 0 or
         * negative gives an empty slot after the length byte.
         */
        private String leeTexto() throws IOException {
            return leeCadenaFija(Math.max(0, leeInt() - 1));
        }

        /**
         * Always consumes the length byte plus i bytes but decodes only min(length, i): length 3
         * in a 30-byte slot yields 3 characters and moves pos by 31.
         */
        private String leeCadenaFija(int i) throws IOException {
            int leidos = leeUbyte();
            verificaBytes(i);
            String str = new String(this.datos, this.pos, Math.min(leidos, i), charset);
            this.pos += i;
            return str;
        }

        /**
         * Looks back through one voice's history for the last fret on the given string. In the
         * newest measure it starts just before golpe; in earlier measures it starts from their
         * last beat. Beats with estado 0 are skipped, and -1 comes back when nothing matches,
         * which both note readers turn into fret 0.
         */
        private int buscaTraste(int cuerda, int indicePista, int voz, GolpeGP golpe) {
            List voz2 = (List) this.voces.get(indicePista);
            for (int i = voz2.size() - 1; i >= 0; i--) {
                LectorBytes.VozBuffer vozBuffer = ((LectorBytes.VozBuffer[]) voz2.get(i))[voz];
                for (int j = (i == voz2.size() - 1)?vozBuffer.golpes.indexOf(golpe):vozBuffer.golpes.size(); --j >= 0; ) {
                    if (((Integer) vozBuffer.estados.get(j)).intValue() != 0) {
                        Iterator notas = ((GolpeGP) vozBuffer.golpes.get(j)).notas.iterator();
                        while (notas.hasNext()) {
                            NotaGP notaGP = (NotaGP) notas.next();
                            if (notaGP.cuerda == cuerda) {
                                return notaGP.traste;
                            }
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * For versions 3 and 4, turns a count i into an alternative-ending mask. It takes the low
         * i bits and XORs in the bits of measures read since the last repeat opening; that opening
         * measure is excluded, and the current one is not yet stored. Example: i = 3 gives 0b111,
         * and an earlier 0b001 leaves 0b110. An i of 31 or more gives Integer.MAX_VALUE, since a
         * shift by 32 or more would wrap.
         */
        private int mascaraAlternativos(int i) {
            int size = this.cancion.cabeceras.size() - 1;
            int i2 = 0;
            while (size >= 0) {
                CabeceraGP cabecera = this.cancion.cabeceras.get(size);
                if (cabecera.abreRepeticion) {
                    break;
                }
                i2 |= cabecera.finalAlternativo;
                size--;
            }
            return ((i >= 31) ? Integer.MAX_VALUE : (1 << i) - 1) ^ i2;
        }

        /**
         * Signed, so 0xFF reads as -1, while leeUbyte gives 255 for the same byte.
         */
        private int leeByte() throws IOException {
            verificaBytes(1);
            return this.datos[this.pos++];
        }

        private int leeUbyte() throws IOException {
            verificaBytes(1);
            return 255 & this.datos[this.pos++];
        }

        /**
         * Little-endian with the high byte unmasked, so the result is sign-extended: bytes FF FF
         * give -1 and 01 00 give 1.
         */
        private int leeShort() throws IOException {
            verificaBytes(2);
            byte[] bArr = this.datos;
            int i = this.pos;
            this.pos = i + 2;
            return (bArr[i] & 255) | (bArr[i + 1] << 8);
        }

        /**
         * Little-endian signed 32-bit: bytes 10 00 00 00 give 16, and the top byte carries the
         * sign.
         */
        private int leeInt() throws IOException {
            verificaBytes(4);
            byte[] bArr = this.datos;
            int i = this.pos;
            this.pos = i + 4;

            return (bArr[i] & 255) | ((bArr[i + 1] & 255) << 8) | ((bArr[i + 2] & 255) << 16) | (bArr[i + 3] << 24);
        }

        /**
         * Scales the stored byte to a velocity: 8 gives 127, 1 gives 15.
         */
        private int velocidadDe(int i) {
            return i * 16 - 1;
        }

        /**
         * Codes 1 to 5 are returned as read; version 5 skips 3 extra bytes after code 2 and 1
         * after code 3. In version 4, codes 15, 17 and 22 become 2, and anything else gives 0.
         */
        private int leeArmonico() throws IOException {
            int f = leeByte();
            if (f == 1) return 1;
            if (f == 2) {
                if (version == 5) {
                    salta(3);
                }
                return 2;
            }
            if (f == 3) {
                if (version == 5) {
                    salta(1);
                }
                return 3;
            }
            if (f == 4) return 4;
            if (f == 5) return 5;
            if ((f == 15) || (f == 17) || (f == 22)) {
                if (version == 4) return 2;
            }
            return 0;
        }

        /**
         * Reads num measure headers, each led by a flag byte. Bit 1 gives the numerator and bit 2
         * the denominator, both otherwise inherited from the previous measure; bit 4 opens a
         * repeat, bit 8 gives a repeat count, bit 16 alternative endings, bit 32 a text plus 4
         * bytes and bit 64 two bytes. Version 5 reads bit 16 after 32 and 64 and has trailing
         * bytes, so the branch order keeps alignment.
         */
        private void leeCompases(int num) throws IOException {
            CabeceraGP cabecera = null;
            CabeceraGP cabecera2;
            for (int i = 1; i <= num; i++) {
                compasActual = i;
                cabecera2 = new CabeceraGP();
                cabecera2.numero = i;
                // Version 5 puts one byte between consecutive headers, but none before the first.
                if (this.version == 5 && cabecera != null) {
                    salta(1);
                }
                int leeUbyte = leeUbyte();
                if ((leeUbyte & 1) != 0) {
                    cabecera2.numerador = leeByte();
                } else if (cabecera != null) {
                    cabecera2.numerador = cabecera.numerador;
                }
                if ((leeUbyte & 2) != 0) {
                    cabecera2.denominador = leeByte();
                } else if (cabecera != null) {
                    cabecera2.denominador = cabecera.denominador;
                }
                cabecera2.abreRepeticion = (leeUbyte & 4) != 0;
                if ((leeUbyte & 8) != 0) {
                    cabecera2.cierraRepeticion = leeByte();
                }
                if (this.version == 5) {
                    if ((leeUbyte & 32) != 0) {
                        saltaTexto();
                    }
                    if ((leeUbyte & 64) != 0) {
                        salta(2);
                    }
                    if ((leeUbyte & 16) != 0) {
                        cabecera2.finalAlternativo = leeUbyte();
                    }
                    // Version 5 stores the count one higher, so 3 becomes 2; values of -1 or less
                    // are left alone.
                    int i2 = cabecera2.cierraRepeticion;
                    if (i2 > -1) {
                        cabecera2.cierraRepeticion = i2 - 1;
                    }
                    // These 4 bytes are present whenever a numerator or denominator was given.
                    if ((leeUbyte & 3) != 0) {
                        salta(4);
                    }
                    // One byte is present only when bit 16 was clear, and another always follows.
                    if ((leeUbyte & 16) == 0) {
                        salta(1);
                    }
                    salta(1);
                } else {
                    if ((leeUbyte & 16) != 0) {
                        // Versions 3 and 4 store a count rather than a mask; mascaraAlternativos
                        // turns it into the bits not yet taken.
                        cabecera2.finalAlternativo = mascaraAlternativos(leeUbyte());
                    }
                    if ((leeUbyte & 32) != 0) {
                        saltaTexto();
                    }
                    if ((leeUbyte & 64) != 0) {
                        salta(2);
                    }
                }
                // Duration is numerator times 3840/denominator, with integer division: 3/4 gives 3
                // × 960 = 2880, 6/8 gives 6 × 480 = 2880. A denominator of 0 or less is rejected
                // rather than divided by.
                if (cabecera2.denominador > 0) {
                    cabecera2.duracion = (long) cabecera2.numerador * (3840 / cabecera2.denominador);
                    this.cancion.cabeceras.add(cabecera2);
                    cabecera = cabecera2;
                } else {
                    throw new IOException("El fichero de Guitar Pro está dañado" + describePosicion() + ": la métrica tiene denominador " + cabecera2.denominador);
                }
            }
            compasActual = -1;
        }

        /**
         * 64 channel records of 12 bytes each: an int program, a signed volume byte and 7 skipped
         * bytes.
         */
        private void leeMezclaPistas() throws IOException {
            for (int i = 0; i < 64; i++) {
                int leeInt = leeInt();
                // On channels 9, 25, 41 and 57 (i % 16 == 9), a program of -1 becomes 0.
                if (i % 16 == 9 && leeInt == -1) {
                    leeInt = 0;
                }
                this.programas[i] = leeInt;
                int leeByte = leeByte();
                // Maps volume byte b to 0..127 as (b << 3) - 1 floored at -1, plus 1, capped at
                // 127: b = 10 gives 80, b = 16 gives 128 capped to 127, and b of 0 or below gives
                // 0.
                this.volumenes[i] = Math.min(127, Math.min(Math.max((leeByte << 3) - 1, -1), (int) Short.MAX_VALUE) + 1);
                salta(7);
            }
        }

        // Los tiempos de los golpes van multiplicados por 180180 para que
        // los grupillos den divisiones exactas.
        private void calculaTiempos() throws IOException {
            // j counts unscaled ticks from 960, and each measure starts at the sum of the earlier
            // durations: two 2880-tick measures start at 960 and 3840. This must run after
            // leeCompases and leePista, since it needs cabeceras, pistas and the voces entries.
            long j = 960;
            for (int i = 0; i < this.cancion.cabeceras.size(); i++) {
                CabeceraGP cabecera = this.cancion.cabeceras.get(i);
                compasActual = cabecera.numero;
                cabecera.inicio = j;
                for (int i2 = 0; i2 < this.cancion.pistas.size(); i2++) {
                    pistaActual = i2 + 1;
                    PistaGP pistaGP = this.cancion.pistas.get(i2);
                    CompasGP compasGP = new CompasGP();
                    // Two voice buffers are always created; versions 3 and 4 read only the first,
                    // leaving the second list empty.
                    VozBuffer[] vozBufferArr = new VozBuffer[2];
                    for (int i3 = 0; i3 < 2; i3++) {
                        List golpes = new ArrayList();
                        compasGP.voces.add(golpes);
                        vozBufferArr[i3] = new LectorBytes.VozBuffer(golpes);
                    }
                    pistaGP.compases.add(compasGP);
                    ((List) this.voces.get(i2)).add(vozBufferArr);
                    int i4 = this.version == 5 ? 2 : 1;
                    for (int i5 = 0; i5 < i4; i5++) {
                        leeVoz(pistaGP, i2, i5, vozBufferArr[i5], j * 180180);
                    }
                    // Version 5 has one byte after each track's measure, skipped only while data
                    // remains, so a file ending exactly there still parses.
                    if (this.version == 5 && this.pos < this.datos.length) {
                        salta(1);
                    }
                }
                j += cabecera.duracion;
            }
            compasActual = -1;
            pistaActual = -1;
        }

        /**
         * Reads i texts, keeping the first as title and the third as artist, then an int count of
         * further texts that are skipped; i must be at least 3.
         */
        private void leeTitulos(int i) throws IOException {
            String[] strArr = new String[i];
            for (int i2 = 0; i2 < i; i2++) {
                strArr[i2] = leeTexto();
            }
            this.cancion.titulo = strArr[0];
            this.cancion.artista = strArr[2];
            int leeInt = leeInt();
            for (int i3 = 0; i3 < leeInt; i3++) {
                leeTexto();
            }
        }

        /**
         * Reads the signed byte b and takes 3840 / 2^(b+2) ticks: b = -2 gives 3840, 0 gives 960,
         * 1 gives 480. Flag bit 1 adds half. Flag bit 32 reads an int n and scales by 2/3 for 3,
         * 4/n for 5 to 7 and 8/n for 9 to 13; other n change nothing. 180180 divides exactly by
         * each of those n: b = 0 with n = 3 gives (180180/3) × 960 × 2 = 115315200, that is, 640
         * ticks.
         */
        private long leeDuracion(int i) throws IOException {
            int resto = 2 + leeByte();
            long j;
            if (resto<0 || resto>30) {
                throw new IOException("El fichero de Guitar Pro está dañado"+describePosicion()+": figura desconocida");
            }
            long j2 = 3840L / (1 << resto);
            if ((i & 1) != 0) {
                j = j2 + (j2 / 2);
            } else {
                j = j2;
            }
            int i2 = 1;
            int i3 = 1;
            if ((i & 32) != 0) {
                int leeInt = leeInt();
                switch (leeInt) {
                    case 3:
                        i2 = 2;
                        i3 = 3;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        i2 = 4;
                        i3 = leeInt;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        i2 = 8;
                        i3 = leeInt;
                        break;
                }
            }
            return (180180 / i3) * j * i2;
        }

        /**
         * Flag bits: 1 sets vibrato, 4 and 8 set armonico to 1 and 2 (8 wins if both are set), 32
         * skips 5 bytes and 64 skips 2. The return value is bit 2, which leeGolpe stores as
         * vibratoAncho.
         */
        private boolean leeEfectosV3(EfectosGolpe efectosGolpe) throws IOException {
            int leeUbyte = leeUbyte();
            efectosGolpe.vibrato = (leeUbyte & 1) != 0;
            if ((leeUbyte & 32) != 0) {
                salta(1);
                salta(4);
            }
            if ((leeUbyte & 64) != 0) {
                salta(2);
            }
            if ((leeUbyte & 4) != 0) {
                efectosGolpe.armonico = 1;
            }
            if ((leeUbyte & 8) != 0) {
                efectosGolpe.armonico = 2;
            }
            return (leeUbyte & 2) != 0;
        }

        /**
         * Reads both flag bytes first, then the optional parts in file order: bit 32 of the first,
         * a curve for bit 4 of the second (parsed and discarded), bit 64 of the first and bit 2 of
         * the second. Returns bit 2 of the first byte.
         */
        private boolean leeEfectosV4() throws IOException {
            int leeByte = leeByte();
            int leeByte2 = leeByte();
            if ((leeByte & 32) != 0) {
                salta(1);
            }
            if ((leeByte2 & 4) != 0) {
                leeCurva();
            }
            if ((leeByte & 64) != 0) {
                salta(2);
            }
            if ((leeByte2 & 2) != 0) {
                salta(1);
            }
            return (leeByte & 2) != 0;
        }

        /**
         * Version 3 note effects: bit 2 sets hammer, bit 1 reads a curve into estirado, bit 16
         * skips four bytes and sets notaAdorno, and bit 4 sets a single slide of kind 1.
         */
        private void leeNotaV3(NotaGP notaGP) throws IOException {
            int leeUbyte = leeUbyte();
            notaGP.hammer = (leeUbyte & 2) != 0;
            if ((leeUbyte & 1) != 0) {
                notaGP.estirado = leeCurva();
            }
            if ((leeUbyte & 16) != 0) {
                salta(4);
                notaGP.notaAdorno = true;
            }
            if ((leeUbyte & 4) != 0) {
                ArrayList arrayList = new ArrayList();
                notaGP.slides = arrayList;
                arrayList.add(1);
            }
        }

        /**
         * Shared by versions 4 and 5. Vibrato is OR-ed with the value already copied from the
         * beat, so beat vibrato survives, whereas armonico is replaced when bit 16 of the second
         * byte is set. The notaAdorno block is one byte longer in version 5, and slides use the
         * bitmask there and the signed code otherwise.
         */
        private void leeNotaV4(NotaGP notaGP) throws IOException {
            int leeByte = leeByte();
            int leeByte2 = leeByte();
            notaGP.hammer = (leeByte & 2) != 0;
            notaGP.staccato = (leeByte2 & 1) != 0;
            notaGP.palmMute = (leeByte2 & 2) != 0;
            notaGP.vibrato = ((leeByte2 & 64) != 0) || notaGP.vibrato;
            if ((leeByte & 1) != 0) {
                notaGP.estirado = leeCurva();
            }
            if ((leeByte & 16) != 0) {
                salta(this.version == 5 ? 5 : 4);
                notaGP.notaAdorno = true;
            }
            if ((leeByte2 & 4) != 0) {
                salta(1);
            }
            if ((leeByte2 & 8) != 0) {
                notaGP.slides = this.version == 5 ? slidesV5(leeUbyte()) : slidesV4(leeByte());
            }
            if ((leeByte2 & 16) != 0) {
                notaGP.armonico = leeArmonico();
            }
            if ((leeByte2 & 32) != 0) {
                salta(2);
            }
        }

        /**
         * Skips 5 bytes and reads up to 1000 points; a count of 0 returns null. Each point is two
         * ints and a skipped byte. Position is scaled by 12/60 and value by 1/25 through
         * Math.rint, which rounds halves to even: position 60 gives 12, value 100 gives 4, and
         * value 62 gives 2 (from 2.48).
         */
        private int[][] leeCurva() throws IOException {
            salta(5);
            int leeInt = leeInt();
            if (leeInt < 0 || leeInt > 1000) {
                throw new IOException("El fichero de Guitar Pro está dañado"+describePosicion()+": estirado con "+leeInt+" puntos");
            }
            if (leeInt == 0) return null;
            int[][] iArr = new int[leeInt][2];
            for (int i = 0; i < leeInt; i++) {
                int leeInt2 = leeInt();
                int leeInt3 = leeInt();
                salta(1);

                iArr[i][0] = (int) Math.rint((leeInt2 * 12.0) / 60.0);
                iArr[i][1] = (int) Math.rint(leeInt3 / 25.0);
            }
            return iArr;
        }

        /**
         * Reads one beat at scaled start j. If a beat of this buffer already starts exactly at j,
         * as after a beat with estado 0 that returned duration 0, that GolpeGP is reused and
         * overwritten. Otherwise a new one is appended with start j/180180, default duration 960
         * and estado 1. Parts follow the flag byte in order: status (64), duration, chord (2),
         * text (4), effects (8), tempo (16), then notes.
         */
        private long leeGolpe(PistaGP pistaGP, int i, int i2, VozBuffer vozBuffer, long j) throws IOException {
            int leeUbyte = leeUbyte();
            int i3 = -1;
            for (int size = vozBuffer.golpes.size(); --size >= 0; ) {
                if (((Long) vozBuffer.tiempos.get(size)).longValue() == j) {
                    i3 = size;
                    break;
                }
            }
            GolpeGP golpeGP;
            if (i3 < 0) {
                golpeGP = new GolpeGP();
                golpeGP.inicio = Math.floorDiv(j,180180L);
                golpeGP.duracion = 960;
                vozBuffer.golpes.add(golpeGP);
                vozBuffer.tiempos.add(j);
                vozBuffer.estados.add(1);
                i3 = vozBuffer.golpes.size() - 1;
            } else {
                golpeGP = (GolpeGP) vozBuffer.golpes.get(i3);
            }
            // Without bit 64 the status is 1; a status of 2 marks silencio, and 0 makes the beat
            // take no time (see the return).
            int leeUbyte2 = (leeUbyte & 64) != 0 ? leeUbyte() : 1;
            vozBuffer.estados.set(i3, leeUbyte2);
            golpeGP.silencio = leeUbyte2 == 2;
            long leeDuracion = leeDuracion(leeUbyte);
            EfectosGolpe efectosGolpe = new EfectosGolpe();
            if ((leeUbyte & 2) != 0) {
                leeAcorde();
            }
            if ((leeUbyte & 4) != 0) {
                leeTexto();
            }
            if ((leeUbyte & 8) != 0) {
                golpeGP.vibratoAncho = this.version == 3 ? leeEfectosV3(efectosGolpe) : leeEfectosV4();
                // Effects reset the tempo, so a beat with effects but no tempo record gets -1 and
                // no ramp; bit 16 below overrides this.
                golpeGP.tempo = -1;
                golpeGP.tempoRampa = 0;
            }
            if ((leeUbyte & 16) != 0) {
                golpeGP.tempo = leeTempo();
                // Ramp length is rampa times the measure's beat ticks: rampa 2 in 3/4 gives 2 ×
                // 960 = 1920. compasActual is 1-based, hence the -1.
                golpeGP.tempoRampa = golpeGP.tempo > 0 ? this.rampa * (3840 / this.cancion.cabeceras.get(this.compasActual - 1).denominador) : 0;
            }

            leeNotas(pistaGP, i, i2, vozBuffer, golpeGP, efectosGolpe);
            // The read duration is stored only for tracks with at least one string; otherwise the
            // default 960 stays.
            if (pistaGP.afinacion.length > 0) {
                golpeGP.duracion = Math.floorDiv(leeDuracion, 180180);
            }
            // Version 5 beats end in a 16-bit flag word whose bit 2048 adds one byte.
            if (this.version == 5 && (leeShort() & 2048) != 0) {
                salta(1);
            }
            return leeUbyte2 != 0 ? leeDuracion : 0;
        }

        /**
         * Reads a tempo record whose fixed skips depend on version and esVersion500. Six signed
         * bytes come first, and each one that is 0 or more brings one more byte after the tempo
         * int. A tempo of 0 or more is followed by a ramp byte, stored in rampa with negatives
         * becoming 0; a negative tempo leaves rampa at 0 and returns -1.
         */
        private int leeTempo() throws IOException {
            int[] iArr = new int[6];
            this.rampa = 0;
            if (this.version == 5) {
                salta(1);
                int i = this.esVersion500 ? 3 : 4;
                salta(i + 12);
                if (this.esVersion500) {
                    salta(1);
                }
                for (int i2 = 0; i2 < 6; i2++) {
                    iArr[i2] = leeByte();
                }
                leeTexto();
            } else {
                salta(1);
                for (int i3 = 0; i3 < 6; i3++) {
                    iArr[i3] = leeByte();
                }
            }
            int leeInt = leeInt();
            for (int i4 = 0; i4 < 6; i4++) {
                if (iArr[i4] >= 0) {
                    salta(1);
                }
            }

            if (leeInt >= 0) {
                this.rampa = Math.max(0, leeByte());
                if (this.version == 5 && !this.esVersion500) {
                    salta(1);
                }
            }
            if (this.version >= 4) {
                salta(1);
            }
            if (this.version == 5) {
                salta(1);
                if (!this.esVersion500) {
                    leeTexto();
                    leeTexto();
                }
            }
            return leeInt >= 0 ? leeInt : -1;
        }

        /**
         * Version 3/4 note; the flag byte gives, in file order: bit 32 a type byte, bit 1 two
         * skipped bytes, bit 16 a velocity, bit 32 again a fret, bit 128 two skipped bytes, bit 8
         * the effects. The fret is clamped to 0..99, so 120 becomes 99. A type of 2 replaces it
         * with the last fret on that string from buscaTraste.
         */
        private void leeNotaTablatura(NotaGP notaGP, int i, int i2, GolpeGP golpeGP) throws IOException {
            int leeUbyte = leeUbyte();
            notaGP.tipo = (leeUbyte & 32) != 0 ? leeUbyte() : 0;
            if ((leeUbyte & 1) != 0) {
                salta(2);
            }
            if ((leeUbyte & 16) != 0) {
                notaGP.velocidad = velocidadDe(leeByte());
            }
            if ((leeUbyte & 32) != 0) {
                int leeByte = leeByte();
                if (notaGP.tipo == 2) {
                    leeByte = buscaTraste(notaGP.cuerda, i, i2, golpeGP);
                }
                notaGP.traste = Math.min(Math.max(leeByte, 0), 99);
            }
            if ((leeUbyte & 128) != 0) {
                salta(2);
            }
            if ((leeUbyte & 8) != 0) {
                if (this.version == 3) {
                    leeNotaV3(notaGP);
                } else {
                    leeNotaV4(notaGP);
                }
            }
        }

        /**
         * Version 5 note, in the same order except that bit 1 now skips 8 bytes after bit 128's
         * two, and one byte always precedes the effects, which use leeNotaV4. A fret outside 0..99
         * becomes 0 here, so 120 gives 0, not 99.
         */
        private void leeNotaV5(NotaGP notaGP, int i, int i2, GolpeGP golpeGP) throws IOException {
            int leeUbyte = leeUbyte();
            notaGP.tipo = (leeUbyte & 32) != 0 ? leeUbyte() : 0;
            if ((leeUbyte & 16) != 0) {
                notaGP.velocidad = velocidadDe(leeByte());
            }
            if ((leeUbyte & 32) != 0) {
                int leeByte = leeByte();
                if (notaGP.tipo == 2) {
                    leeByte = buscaTraste(notaGP.cuerda, i, i2, golpeGP);
                }
                notaGP.traste = (leeByte < 0 || leeByte >= 100) ? 0 : leeByte;
            }
            if ((leeUbyte & 128) != 0) {
                salta(2);
            }
            if ((leeUbyte & 1) != 0) {
                salta(8);
            }
            salta(1);
            if ((leeUbyte & 8) != 0) {
                leeNotaV4(notaGP);
            }
        }

        /**
         * The mask byte marks strings from the top bit down: string i uses bit 7 - i, so string 1
         * is 64 and string 6 is 2. Only as many strings as the tuning has are tested. Each note
         * joins the beat before its bytes are read and starts with the beat's vibrato and
         * armonico.
         */
        private void leeNotas(final PistaGP pistaGP, int pistaIndice, int vozIndice, VozBuffer vozBuffer, GolpeGP golpeGP, EfectosGolpe efectosGolpe) throws IOException {
            int leeUbyte = leeUbyte();
            for (int i = 1; i <= pistaGP.afinacion.length; i++) {
                if ((leeUbyte & (1 << (7 - i))) != 0) {
                    NotaGP notaGP = new NotaGP();
                    notaGP.cuerda = i;
                    notaGP.vibrato = efectosGolpe.vibrato;
                    notaGP.armonico = efectosGolpe.armonico;
                    golpeGP.notas.add(notaGP);
                    if (this.version == 5) {
                        leeNotaV5(notaGP, pistaIndice, vozIndice, golpeGP);
                    } else {
                        leeNotaTablatura(notaGP, pistaIndice, vozIndice, golpeGP);
                    }
                }
            }
        }

        /**
         * Reads one track record and appends both the PistaGP and an empty history list to voces,
         * keeping the two lists index-aligned; it needs leeMezclaPistas to have filled programas
         * and volumenes.
         */
        private void leePista(int i) throws IOException {
            PistaGP pistaGP = new PistaGP();
            pistaGP.numero = i;
            // Version 5 has one leading byte before the first track, and before every track when
            // esVersion500 is set.
            if (this.version == 5 && (i == 1 || this.esVersion500)) {
                salta(1);
            }
            pistaGP.percusion = (leeUbyte() & 1) != 0;
            pistaGP.nombre = leeCadenaFija(40);
            // The string count is clamped to 0..7, yet all seven tuning ints are consumed to keep
            // alignment; a count of 6 keeps the first six.
            int max = Math.max(0, Math.min(leeInt(), 7));
            int[] iArr = new int[max];
            for (int i2 = 0; i2 < 7; i2++) {
                int leeInt = leeInt();
                if (i2 < max) {
                    iArr[i2] = leeInt;
                }
            }
            pistaGP.afinacion = iArr;
            salta(4);
            // The channel is stored 1-based, so 1 maps to mixer entry 0; an out-of-range value
            // leaves program, volume and channel untouched.
            int leeInt2 = leeInt() - 1;
            salta(4);
            if (leeInt2 >= 0 && leeInt2 < 64) {
                pistaGP.programa = Math.max(0, this.programas[leeInt2]);
                pistaGP.volumen = this.volumenes[leeInt2];
                pistaGP.canalMidi = leeInt2 % 16;
                // Entry 9 (stored value 10) forces percussion regardless of the flag byte.
                if (leeInt2 == 9) {
                    pistaGP.percusion = true;
                }
            }
            salta(4);
            pistaGP.cejilla = leeInt();
            salta(4);
            if (this.version == 5) {
                salta(29);
                salta((this.esVersion500 ? 3 : 4) + 12);
                if (!this.esVersion500) {
                    salta(4);
                    leeTexto();
                    leeTexto();
                }
            }
            this.cancion.pistas.add(pistaGP);
            this.voces.add(new ArrayList());
        }

        /**
         * Nineteen signed shorts, so FF FF reads as -1, which aplicaDestinos ignores.
         */
        private int[] leeValores19() throws IOException {
            int[] iArr = new int[19];
            for (int i = 0; i < 19; i++) {
                iArr[i] = leeShort();
            }
            return iArr;
        }

        /**
         * Builds a suffix for error messages such as ", pista 2, compás 5 (byte 1234)", omitting
         * track or measure while the field is 0 or less, as after the -1 resets.
         */
        String describePosicion() {
            StringBuilder sb = new StringBuilder();
            if (this.pistaActual > 0) {
                sb.append(", pista ").append(this.pistaActual);
            }
            if (this.compasActual > 0) {
                sb.append(", compás ").append(this.compasActual);
            }
            return sb.append(" (byte ").append(this.pos).append(")").toString();
        }

        /**
         * Reads the sections in file order; each version branch must consume exactly its layout
         * before the shared measure and track counts. destinos is read only in version 5, so
         * aplicaDestinos runs only then, after leeCompases has created the measures it indexes.
         */
        CancionGP leeCancion() throws IOException {
            leeCabecera();
            this.cancion = new CancionGP();
            int[] destinos = null;
            int i = 1;
            if (this.version == 5) {
                if (this.clipboard) {
                    salta(28);
                }
                leeTitulos(9);
                leeMidi();
                if (!this.esVersion500) {
                    salta(19);
                }
                leeDatosPartitura();
                leeTexto();
                this.cancion.tempo = leeInt();
                if (!this.esVersion500) {
                    salta(1);
                }
                salta(5);
                leeMezclaPistas();
                destinos = leeValores19();
                salta(4);
            } else {
                if (this.version == 4 && this.clipboard) {
                    salta(16);
                }
                leeTitulos(8);
                salta(1);
                if (this.version == 4) {
                    leeMidi();
                }
                this.cancion.tempo = leeInt();
                salta(4);
                if (this.version == 4) {
                    salta(1);
                }
                leeMezclaPistas();
            }
            int numCompases = leeInt();
            int numPistas = leeInt();
            // Bounds both counts, to at most 20000 measures and 128 tracks, before anything is
            // read or sized by them.
            if (numCompases < 0 || numCompases > 20000 || numPistas < 0 || numPistas > 128) {
                throw new IOException("El fichero de Guitar Pro está dañado: dice tener " + numCompases + " compases y " + numPistas + " pistas");
            }
            leeCompases(numCompases);
            if (destinos != null) {
                aplicaDestinos(destinos);
            }
            // The step reads pistaActual, which the body sets to i2, so i2 runs 1..numPistas.
            for (int i2 = 1; i2 <= numPistas; i2 = pistaActual + 1) {
                this.pistaActual = i2;
                leePista(i2);
            }
            this.pistaActual = -1;
            // The gap before the beats is 1 byte in version 5 and 2 when esVersion500 is set.
            if (this.version == 5) {
                if (this.esVersion500) {
                    i = 2;
                }
                salta(i);
            }
            calculaTiempos();
            return this.cancion;
        }

    } // class LectorBytes

    /**
     * Raised by leeTodo with either the advertised length or the byte count already read once it
     * passes MAX_BYTES; tamano keeps that number for callers.
     */
    public static final class DemasiadoGrande extends IOException {
        public final long tamano;

        public DemasiadoGrande(long tamano) {
            super("El fichero es demasiado grande para ser una tablatura: "+tamano+" bytes (máximo "+MAX_BYTES+")");
            this.tamano = tamano;
        }
    }

}
