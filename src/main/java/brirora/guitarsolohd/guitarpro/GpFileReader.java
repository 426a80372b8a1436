/*
 * Extracts the score.gpif bytes from a Guitar Pro file held fully in memory. isZipHeader and
 * isBcfsHeader tell which reader fits: readZipScore scans ZIP entries for Content/score.gpif,
 * while readScore handles the BCFS container. readScore first runs descomprime when the fourth
 * byte is 'Z', then walks the BCFS body in 4096-byte sectors to find the file entry and join its
 * blocks. entero reads each little-endian count and offset, and LectorBits feeds descomprime its
 * bit stream one byte at a time.
 */
package brirora.guitarsolohd.guitarpro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Saca la partitura GPIF de los ficheros comprimidos de Guitar Pro: el ZIP de los .gp
 * (Content/score.gpif) y el contenedor BCFS de los .gpx, comprimido (BCFZ) o no.
 */
final class GpFileReader {

    private static final String ENTRADA_ZIP = "Content/score.gpif";
    private static final String FICHERO_BCFS = "score.gpif";
    private static final int SECTOR = 0x1000;

    private GpFileReader() {
    }

    /**
     * False for null or for fewer than four bytes; otherwise compares the first four bytes with a
     * fixed signature.
     */
    static boolean isZipHeader(byte[] datos) {
        return datos != null && datos.length >= 4 && datos[0] == 0x50 && datos[1] == 0x4B
                && datos[2] == 0x03 && datos[3] == 0x04;
    }

    /** Los bytes de Content/score.gpif dentro del ZIP. */
    static byte[] readZipScore(byte[] datos) throws IOException {
        // Entries are read in order, and try-with-resources closes the stream whether the entry is
        // found or an exception escapes.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(datos))) {
            ZipEntry entrada;
            while ((entrada = zip.getNextEntry()) != null) {
                if (!entrada.isDirectory() && ENTRADA_ZIP.equals(entrada.getName())) {
                    // Only a file entry whose name matches exactly is taken. Its declared size is
                    // passed on, and ZipInputStream reports -1 when the local header does not
                    // carry it.
                    return LectorGuitarPro.leeTodo(zip, entrada.getSize());
                }
            }
        }
        // Reached after the last entry when none matched, so an archive without the score fails
        // here instead of returning empty data.
        throw new IOException("El fichero no contiene " + ENTRADA_ZIP);
    }

    /** Cabecera BCFZ (comprimido) o BCFS. */
    static boolean isBcfsHeader(byte[] datos) {
        return datos != null && datos.length >= 4 && datos[0] == 'B' && datos[1] == 'C'
                && datos[2] == 'F' && (datos[3] == 'Z' || datos[3] == 'S');
    }

    /** Descomprime si hace falta y devuelve el fichero score.gpif del contenedor BCFS. */
    static byte[] readScore(byte[] datos) throws IOException {
        if (!isBcfsHeader(datos)) {
            throw new IOException("No es un fichero BCFS");
        }
        // A BCFZ file decompresses into a whole BCFS image with its own header, so the check below
        // applies to both paths.
        byte[] bcfs = datos[3] == 'Z' ? descomprime(datos) : datos;
        if (!isBcfsHeader(bcfs) || bcfs[3] != 'S') {
            throw new IOException("El contenido descomprimido no es BCFS");
        }
        // Every offset below is relative to the body after the four header bytes, hence the 4 + on
        // each access; lon is the body length.
        int lon = bcfs.length - 4;
        // Sector 0 is unused; each later sector starting with 2 describes one file.
        for (int sector = SECTOR; sector + 0x94 <= lon; sector += SECTOR) {
            // The loop bound keeps every fixed field of a sector, up to the block list at 0x94,
            // inside the body.
            if (entero(bcfs, 4 + sector) != 2) {
                continue;
            }
            int finNombre = 0;
            // The name is NUL-terminated and capped at 127 bytes. ISO-8859-1 maps each byte to one
            // char, so no byte sequence fails to decode.
            while (finNombre < 127 && bcfs[4 + sector + 4 + finNombre] != 0) {
                finNombre++;
            }
            String nombre = new String(bcfs, 4 + sector + 4, finNombre, StandardCharsets.ISO_8859_1);
            if (!FICHERO_BCFS.equals(nombre)) {
                continue;
            }
            // This is the declared length of the file. entero is signed, so a value with the top
            // bit set comes out negative and is refused.
            int tamano = entero(bcfs, 4 + sector + 0x8C);
            if (tamano < 0) {
                throw new IOException("Tamaño de fichero BCFS no válido");
            }
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            // The block list starts at 0x94 and is read as 4-byte block numbers until a 0, until
            // enough bytes are gathered, or until the list would leave the body. For example, a
            // size of 10000 reads three 4096-byte blocks (12288 bytes), and the copy below trims
            // the result to 10000.
            for (int pos = sector + 0x94; pos + 4 <= lon && salida.size() < tamano; pos += 4) {
                int bloque = entero(bcfs, 4 + pos);
                if (bloque == 0) {
                    break;
                }
                int inicio = bloque * SECTOR;
                if (bloque < 0 || inicio >= lon) {
                    throw new IOException("Bloque BCFS fuera del fichero: " + bloque);
                }
                // A block number times 4096 gives its offset. The last block of the body may be
                // shorter than a sector, so only what remains is copied.
                salida.write(bcfs, 4 + inicio, Math.min(SECTOR, lon - inicio));
            }
            byte[] todo = salida.toByteArray();
            // Fewer bytes than declared means the list ended early, through a 0 entry or the end
            // of the body.
            if (todo.length < tamano) {
                throw new IOException("Fichero BCFS incompleto");
            }
            return java.util.Arrays.copyOf(todo, tamano);
        }
        throw new IOException("El fichero no contiene " + FICHERO_BCFS);
    }

    /** BCFZ: "BCFZ", longitud descomprimida y un flujo de bits con literales y referencias atrás. */
    private static byte[] descomprime(byte[] datos) throws IOException {
        if (datos.length < 8) {
            throw new IOException("Fichero BCFZ truncado");
        }
        // Bytes 4 to 7 hold the decompressed length, little-endian. It sizes the output array, so
        // it is bounded by LectorGuitarPro.MAX_BYTES before allocating.
        int esperado = entero(datos, 4);
        if (esperado < 0 || esperado > LectorGuitarPro.MAX_BYTES) {
            throw new IOException("Longitud BCFZ no válida: " + esperado);
        }
        LectorBits bits = new LectorBits(datos, 8);
        byte[] salida = new byte[esperado];
        int lon = 0;
        while (lon < esperado && bits.quedan()) {
            // Flag bit 1 is a back reference: a 4-bit width, then an offset and a count of that
            // many bits each, least significant first. With output ABCD, width 3, offset 4 and
            // count 2 give desde 0 and append AB, making ABCDAB.
            if (bits.bits(1) == 1) {
                int ancho = bits.bits(4);
                int desplaza = bits.bitsInvertidos(ancho);
                int cuantos = bits.bitsInvertidos(ancho);
                int desde = lon - desplaza;
                if (desplaza <= 0 || desde < 0) {
                    throw new IOException("Referencia BCFZ fuera de los datos");
                }
                // The copy is capped by the offset, by the count and by the space left in the
                // output.
                int n = Math.min(Math.min(desplaza, cuantos), esperado - lon);
                for (int i = 0; i < n; i++) {
                    salida[lon++] = salida[desde + i];
                }
            } else {
                // Flag bit 0 starts a run of 0 to 3 literal bytes. Its count takes two bits, least
                // significant first, and each byte is read most significant bit first.
                int cuantos = bits.bitsInvertidos(2);
                for (int i = 0; i < cuantos && lon < esperado; i++) {
                    salida[lon++] = (byte) bits.bits(8);
                }
            }
        }
        // Output ends early when the bits run out before the declared length; the shorter copy
        // then holds only what was produced.
        return lon == esperado ? salida : java.util.Arrays.copyOf(salida, lon);
    }

    /**
     * Reads a little-endian signed 32-bit value: bytes 00 10 00 00 give 4096. Four bytes must
     * exist from pos, or an ArrayIndexOutOfBoundsException follows.
     */
    private static int entero(byte[] b, int pos) {
        return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
    }

    private static final class LectorBits {
        private final byte[] datos;
        private int posicion;
        /**
         * bit is the index of the next bit in actual, counted from the top. A value of 8 means no
         * byte is loaded, so the first read fetches one.
         */
        private int bit = 8;
        private int actual;

        LectorBits(byte[] datos, int desde) {
            this.datos = datos;
            this.posicion = desde;
        }

        boolean quedan() {
            // True while unread bytes remain or the loaded byte still has bits. A token begun near
            // the end can still run out, and unBit then throws.
            return posicion < datos.length || bit < 8;
        }

        private int unBit() throws IOException {
            if (bit == 8) {
                if (posicion >= datos.length) {
                    throw new IOException("Fichero BCFZ truncado");
                }
                actual = datos[posicion++] & 0xFF;
                bit = 0;
            }
            return (actual >> (7 - bit++)) & 1;
        }

        /** n bits, el más significativo primero. */
        int bits(int n) throws IOException {
            int v = 0;
            for (int i = 0; i < n; i++) {
                // Bits 1,1,0 give 6 here, while bitsInvertidos reads the same bits as 3.
                v = (v << 1) | unBit();
            }
            return v;
        }

        /** n bits, el menos significativo primero. */
        int bitsInvertidos(int n) throws IOException {
            int v = 0;
            for (int i = 0; i < n; i++) {
                v |= unBit() << i;
            }
            return v;
        }
    }
}
