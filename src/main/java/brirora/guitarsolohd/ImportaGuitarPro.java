package brirora.guitarsolohd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import brirora.guitar.solo.hd.R;
import brirora.guitarsolohd.guitarpro.CancionGP;
import brirora.guitarsolohd.guitarpro.ConversorGP;
import brirora.guitarsolohd.guitarpro.LectorGuitarPro;
import brirora.guitarsolohd.guitarpro.PistaGP;
import brirora.lib.anuncios.GestorAnuncios;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.meta.Text;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Importa un archivo Guitar Pro (.gp, .gpx, .gp3, .gp4, .gp5): convierte una pista de guitarra a midi con
 * {@link ConversorGP}, guarda el midi en "tablaturas" y el .gp original en {@link #carpetaFuentes(Context)}.
 */
public final class ImportaGuitarPro {

    /**
     * Request code for startActivityForResult. The result handler must check the same value.
     */
    public static final int CODIGO = 4711;

    private static final String[] extensionesValidas = { ".gp", ".gpx", ".gp3", ".gp4", ".gp5" };

    /** Abre el selector de documentos del sistema. */
    public static void abreSelector(Fragment fragment) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        GestorAnuncios.get().setEligiendoArchivos(true);
        fragment.startActivityForResult(i, CODIGO);
    }

    /** Muestra el mensaje de error en el hilo de la interfaz, si la actividad sigue abierta. */
    private static void mostrarError(Activity activity, final int idMensaje) {
        // Callers run on the import thread, and a Toast has to be shown from the UI thread.
        // Nothing is shown once the activity is finishing.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                Toast.makeText(activity, idMensaje, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Mira los primeros 32 bytes para ver si el archivo parece una tablatura. */
    private static boolean pareceTablaturaUri(Activity activity, Uri uri) {
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            byte[] cab = new byte[LectorGuitarPro.BYTES_CABECERA];
            int total = 0, n;
            // A single read may return fewer bytes, so this loops until 32 bytes or end of stream.
            // Only the total bytes read are checked, so short files work too.
            while (total < cab.length && (n = is.read(cab, total, cab.length - total)) > 0) {
                total += n;
            }
            return LectorGuitarPro.pareceTablatura(cab, total);
        } catch (Exception e) {
            // Any failure, including a stream that cannot be opened, counts as not a tablature.
            return false;
        }
    }

    /** Lee una columna del proveedor del Uri (nombre, tamano), o null si no la da. */
    private static String consultaColumna(Activity activity, Uri uri, String columna) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[] { columna }, null, null, null)) {
            // A null cursor, an empty result or a null value all give null.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            // Sin columna: null
        }
        return null;
    }

    /** ¿El nombre tiene una extension de Guitar Pro o ninguna? */
    static boolean tieneExtensionValida(String nombre) {
        // A name the provider can't give is accepted. The header check in importa still decides.
        if (nombre == null) return true;
        // ROOT locale keeps the lowercasing independent of the device language. For example,
        // "Song.GP5" gives ".gp5" and passes, while "song.gp.zip" gives ".zip" and is rejected.
        String n = nombre.trim().toLowerCase(Locale.ROOT);
        int p = n.lastIndexOf('.');
        if (p < 0) return true;  // sin punto final: lo decide la cabecera, no el nombre
        String ext = n.substring(p);
        for (String valida : extensionesValidas) {
            if (valida.equals(ext)) return true;
        }
        return false;
    }

    /**
     * Convierte la pista, guarda el midi en "tablaturas" con un nombre libre y el .gp original en
     * {@link #carpetaFuentes(Context)}.
     */
    private static void guardaConvertida(Activity activity, CancionGP cancion, PistaGP pista, byte[] gp,
                                         Runnable alTerminar) {
        String base = nombreArchivo(cancion.titulo, pista.nombre);
        File destino = new File(activity.getFilesDir(), "tablaturas");
        destino.mkdirs();
        File archivo = new File(destino, base + ".mid");
        // An existing tab is never overwritten. The sequence is Song.mid, then Song_2.mid,
        // Song_3.mid and so on.
        int n = 2;
        while (archivo.exists()) {
            archivo = new File(destino, base + "_" + (n++) + ".mid");
        }
        // El .gp se guarda con el mismo nombre que el midi
        String nombreGp = archivo.getName().replace(".mid", ".gp");
        // This name is the "fuente" that reconvierte later looks up in carpetaFuentes.
        ConversorGP.Resultado r = ConversorGP.convierte(cancion, pista, nombreGp);
        File carpetaGp = carpetaFuentes(activity);
        carpetaGp.mkdirs();
        try (FileOutputStream fos = new FileOutputStream(archivo);
             FileOutputStream out = new FileOutputStream(new File(carpetaGp, nombreGp))) {
            fos.write(r.midi);
            out.write(gp);
        } catch (Exception e) {
            mostrarError(activity, R.string.error_importar_gp);
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putLong("notas", r.notas);
            bundle.putLong("segundos", Math.round(r.segundos));
            FirebaseAnalytics.getInstance(activity).logEvent("importa_guitar_pro", bundle);
        } catch (Exception e) {
            // Las analiticas no deben tumbar una importacion que ya esta hecha.
        }
        // Callers reach this only on the UI thread, directly or from the dialog click, so the
        // Toast can be shown here.
        Toast.makeText(activity, R.string.file_saved, Toast.LENGTH_SHORT).show();
        if (alTerminar != null) alTerminar.run();
    }

    /**
     * Importa el archivo del Uri en un hilo aparte: comprueba nombre y cabecera, lee la cancion y guarda la
     * pista de guitarra con notas; si hay varias, pregunta cual.
     */
    public static void importa(Activity activity, Uri uri, Runnable alTerminar) {
        new Thread(() -> {
            // The cheap name check runs first. The header is read only if the name passes.
            if (!tieneExtensionValida(nombreDeUri(activity, uri)) || !pareceTablaturaUri(activity, uri)) {
                mostrarError(activity, R.string.error_importar_gp);
                return;
            }
            byte[] datosGp;
            CancionGP cancion;
            try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
                // The provider's size is passed along, or -1 when it is unknown. Only
                // DemasiadoGrande is reported to Crashlytics. Other failures just show the
                // message.
                datosGp = LectorGuitarPro.leeTodo(is, tamanoArchivo(activity, uri));
                cancion = LectorGuitarPro.lee(datosGp);
            } catch (LectorGuitarPro.DemasiadoGrande grande) {
                FirebaseCrashlytics.getInstance().recordException(grande);
                mostrarError(activity, R.string.error_importar_gp);
                return;
            } catch (Exception e) {
                mostrarError(activity, R.string.error_importar_gp);
                return;
            }
            // Solo se ofrecen las pistas de guitarra que convierten y dan notas
            List<PistaGP> pistasConNotas = new ArrayList<>();
            List<ConversorGP.Resultado> resultados = new ArrayList<>();
            // Each guitar track is converted here only to count its notes. The chosen track is
            // converted again when saved, with its file name.
            for (PistaGP pista : ConversorGP.pistasDeGuitarra(cancion)) {
                try {
                    ConversorGP.Resultado r = ConversorGP.convierte(cancion, pista);
                    if (r.notas > 0) {
                        pistasConNotas.add(pista);
                        resultados.add(r);
                    }
                } catch (Exception e) {
                    // Se descarta la pista que no convierte
                }
            }
            if (pistasConNotas.isEmpty()) {
                mostrarError(activity, R.string.pista_sin_notas_gp);
                return;
            }
            // The save or the dialog needs the UI thread. Nothing is shown on a finishing
            // activity.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                // With a single usable track, no choice is offered.
                if (pistasConNotas.size() == 1) {
                    guardaConvertida(activity, cancion, pistasConNotas.get(0), datosGp, alTerminar);
                    return;
                }
                String[] nombres = new String[pistasConNotas.size()];
                for (int i = 0; i < nombres.length; i++) {
                    PistaGP pista = pistasConNotas.get(i);
                    // A blank name is shown as "#" plus its number, for example "#3".
                    nombres[i] = (pista.nombre == null || pista.nombre.trim().isEmpty()) ? "#" + pista.numero : pista.nombre.trim();
                }
                DialogoGlass.muestraDialogoGlass(
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.elige_pista_guitarra)
                                .setItems(nombres, (dialog, which)
                                        -> guardaConvertida(activity, cancion, pistasConNotas.get(which), datosGp, alTerminar))
                                .setNegativeButton(android.R.string.cancel, null)
                );
            });
        }).start();
    }

    /**
     * El JSON de origen de un midi importado de Guitar Pro (un evento Text con "origen": "guitarpro"),
     * o {@code null} si no lo tiene.
     */
    public static JSONObject infoDe(File midi) {
        try (InputStream is = new FileInputStream(midi)) {
            MidiFile mf = new MidiFile(is);
            for (MidiTrack track : mf.getTracks()) {
                for (MidiEvent ev : track.getEvents()) {
                    if (ev instanceof Text) {
                        String txt = ((Text) ev).getText();
                        // This matches the literal text with one space after the colon. JSON
                        // written with other spacing is not recognised.
                        if (txt != null && txt.contains("\"origen\": \"guitarpro\"")) {
                            return new JSONObject(txt);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Midi ilegible: sin informacion
        }
        return null;
    }

    /** Obtiene un nombre presentable del Uri (lo pide al proveedor, y si no, el ultimo segmento). */
    private static String nombreDeUri(Activity activity, Uri uri) {
        String nombre = consultaColumna(activity, uri, OpenableColumns.DISPLAY_NAME);
        // Without a provider name, this falls back to the last path segment, which may carry no
        // extension.
        return nombre != null ? nombre : uri.getLastPathSegment();
    }

    /**
     * Nombre de archivo a partir del titulo y la pista: cada palabra con inicial mayuscula y solo letras y
     * cifras, las dos partes unidas por '_', "Tab" si no queda nada y como mucho 48 caracteres.
     */
    static String nombreArchivo(String titulo, String pista) {
        // Example: "the  Final Countdown!" and "Lead guitar" give "TheFinalCountdown_LeadGuitar".
        // Non-ASCII letters are dropped, so "Canción" becomes "Cancin". The 48-character cut can
        // shorten or drop the track part.
        StringBuilder sb = new StringBuilder();
        for (String parte : new String[] { titulo, pista }) {
            if (parte == null || parte.trim().isEmpty()) continue;
            StringBuilder parcial = new StringBuilder();
            for (String palabra : parte.trim().split("\\s+")) {
                String limpia = palabra.replaceAll("[^A-Za-z0-9]", "");
                if (!limpia.isEmpty()) {
                    parcial.append(Character.toUpperCase(limpia.charAt(0)));
                    parcial.append(limpia.substring(1).toLowerCase());
                }
            }
            if (parcial.length() > 0) {
                if (sb.length() > 0) sb.append('_');
                sb.append(parcial);
            }
        }
        String nombre = sb.length() > 0 ? sb.toString() : "Tab";
        if (nombre.length() > 48) {
            nombre = nombre.substring(0, 48);
        }
        return nombre;
    }

    /** El tamano del archivo importado segun el proveedor, o -1 si no lo da. */
    private static long tamanoArchivo(Activity activity, Uri uri) {
        try {
            String size = consultaColumna(activity, uri, OpenableColumns.SIZE);
            // A size that is not a number also gives -1.
            return size == null ? -1 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Donde se guardan los .gp de las tablaturas importadas (para poder reconvertir el midi). */
    public static File carpetaFuentes(Context context) {
        // This is a subfolder named ".gp" inside tablaturas, next to the midis.
        return new File(new File(context.getFilesDir(), "tablaturas"), ".gp");
    }

    /**
     * Vuelve a convertir la pista {@code pista} del .gp guardado {@code fuente}. {@code null} si no se
     * encuentra, falla o no da notas.
     */
    public static byte[] reconvierte(Context context, String fuente, int pista) {
        try (InputStream is = new FileInputStream(new File(carpetaFuentes(context), fuente))) {
            CancionGP cancion = LectorGuitarPro.lee(is);
            for (PistaGP p : cancion.pistas) {
                if (p.numero == pista) {
                    ConversorGP.Resultado r = ConversorGP.convierte(cancion, p, fuente);
                    // Only the first track with that number is used. Zero notes gives null, so the
                    // existing midi stays.
                    return r.notas > 0 ? r.midi : null;
                }
            }
        } catch (Exception e) {
            // Solo se informa si el .gp existe y aun asi no convierte
            if (new File(carpetaFuentes(context), fuente).exists()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Al abrir un midi importado de Guitar Pro, lo vuelve a generar desde su .gp guardado. Se escribe en un
     * ".nuevo" y se renombra encima; si algo falla, el midi que habia se queda.
     */
    public static void reconvierteAlAbrir(Context context, String rutaRelativa) {
        // Only midis under tablaturas/ can come from an import. Anything else is left untouched.
        if (rutaRelativa == null || !rutaRelativa.startsWith("tablaturas/")) return;
        File midi = new File(context.getFilesDir(), rutaRelativa);
        JSONObject info = infoDe(midi);
        if (info == null) return;
        String fuente = info.optString("fuente", null);
        int pista = info.optInt("pistaGP", -1);
        // A missing fuente or pistaGP (default -1) means there is nothing to regenerate.
        if (fuente == null || pista < 0) return;
        if (!new File(carpetaFuentes(context), fuente).exists()) return;
        byte[] nuevo = reconvierte(context, fuente, pista);
        if (nuevo == null) return;
        // The write goes to a sibling file first, so a failed write never truncates the current
        // midi.
        File renovado = new File(midi.getPath() + ".nuevo");
        try (FileOutputStream fos = new FileOutputStream(renovado)) {
            fos.write(nuevo);
        } catch (Exception e) {
            renovado.delete();
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        // If the rename fails, the temporary file is removed and the old midi is kept.
        if (!renovado.renameTo(midi)) {
            renovado.delete();
        }
    }
}
