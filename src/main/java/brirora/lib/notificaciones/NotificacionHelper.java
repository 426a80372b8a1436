/*
 * The helper writes events, the last-use time, the sound and the launch activity's class name into
 * one SharedPreferences file. The static methods read them back with any Context, because
 * compruebaYEnvia runs from NotificacionReceiver without a helper instance. Each event's sent time
 * is kept under enviado_ plus its title. The title therefore identifies an event for replacement,
 * for sent tracking, and as PendingIntent request code and notification id.
 */
package brirora.lib.notificaciones;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-engagement reminders. The app registers events ("after N days without use"), records each
 * use, and schedules a daily check; the check (run by {@link NotificacionReceiver}) sends the
 * first event whose days of inactivity have passed and that was not sent in this spell of
 * inactivity (nor ever, unless repeatable). Tapping it opens the given activity with the extra
 * "notification_title".
 */
public class NotificacionHelper {

    static final String PREFS = "notificaciones_lib";
    static final String CLAVE_EVENTOS = "eventos";
    static final String CLAVE_ULTIMO_USO = "ultimo_uso";
    static final String CLAVE_ACTIVIDAD = "actividad";
    static final String CLAVE_SONIDO = "sonido";
    static final String PREFIJO_ENVIADO = "enviado_";
    static final String CANAL = "recordatorios";
    static final long DIA = 24L * 60 * 60 * 1000;
    /**
     * Request code passed to requestPermissions, to match in the activity's permission result.
     */
    static final int CODIGO_PERMISO = 4512;

    private final Context contexto;

    public NotificacionHelper(Context contexto, Class<? extends Activity> actividad) {
        // The application context is kept so the helper does not hold an activity. The class name
        // is stored because the receiver must build the tap intent without this instance.
        this.contexto = contexto.getApplicationContext();
        prefs(this.contexto).edit().putString(CLAVE_ACTIVIDAD, actividad.getName()).apply();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Asks for POST_NOTIFICATIONS where the system needs it and it is not granted yet. */
    public void solicitarPermisosNotificaciones(Activity actividad) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(actividad,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(actividad,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, CODIGO_PERMISO);
        }
    }

    /** Nothing in the reminders depends on it, so it is not kept. */
    public void setPremium(boolean premium) {
    }

    /** Sound of the reminders: a raw resource. */
    public void setSound(int idRaw) {
        prefs(contexto).edit().putInt(CLAVE_SONIDO, idRaw).apply();
    }

    /** Registers an event; one with the same title replaces the earlier one. */
    public void agregarEventoNotificacion(NotificacionEvento evento) {
        List<NotificacionEvento> eventos = leeEventos(contexto);
        for (int i = 0; i < eventos.size(); i++) {
            // Titles are compared exactly. The replaced event is removed and the new one appended
            // at the end, which moves it later in the check order; its sent record, keyed by
            // title, carries over.
            if (eventos.get(i).titulo.equals(evento.titulo)) {
                eventos.remove(i);
                break;
            }
        }
        eventos.add(evento);
        JSONArray a = new JSONArray();
        try {
            for (NotificacionEvento e : eventos) a.put(e.aJson());
        } catch (JSONException e) {
            // A serialization failure becomes an unchecked exception, and nothing is saved.
            throw new IllegalStateException(e);
        }
        prefs(contexto).edit().putString(CLAVE_EVENTOS, a.toString()).apply();
    }

    public void actualizarUltimoUso() {
        // Stored as wall-clock milliseconds; the check measures inactivity from this value.
        prefs(contexto).edit().putLong(CLAVE_ULTIMO_USO, System.currentTimeMillis()).apply();
    }

    /** Schedules the daily check (replacing any scheduled before). */
    public void inicializaComprobacionIntervalos() {
        AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // RTC does not wake the device, so the check runs when the device is next awake, and
        // inexact repeating lets the system batch it. The first check comes one day from now.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + DIA, DIA,
                intentComprobacion(contexto));
    }

    static PendingIntent intentComprobacion(Context c) {
        Intent i = new Intent(c, NotificacionReceiver.class);
        // The target and request code 0 are the same on every call, so scheduling again replaces
        // the earlier alarm instead of adding one.
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static List<NotificacionEvento> leeEventos(Context c) {
        List<NotificacionEvento> eventos = new ArrayList<>();
        try {
            // With no stored events, the default reads as an empty array.
            JSONArray a = new JSONArray(prefs(c).getString(CLAVE_EVENTOS, "[]"));
            for (int i = 0; i < a.length(); i++) eventos.add(NotificacionEvento.deJson(a.getJSONObject(i)));
        } catch (JSONException e) {
            // One malformed entry drops the whole list, not just that entry.
            eventos.clear();
        }
        return eventos;
    }

    /** The check: sends the first event that is due, if any. Returns it, or null. */
    static NotificacionEvento compruebaYEnvia(Context c) {
        SharedPreferences p = prefs(c);
        long ultimoUso = p.getLong(CLAVE_ULTIMO_USO, 0);
        // Zero means actualizarUltimoUso never ran, so nothing is sent before the first recorded
        // use.
        if (ultimoUso == 0) return null;
        long ahora = System.currentTimeMillis();
        // Days are whole, by integer division: 3 days and 23 hours count as 3.
        long diasSinUso = (ahora - ultimoUso) / DIA;
        for (NotificacionEvento e : leeEventos(c)) {
            long enviado = p.getLong(PREFIJO_ENVIADO + e.titulo, 0);
            // A sent time at or after the last use means the event already went out during this
            // spell of inactivity.
            boolean yaEnEstaRacha = enviado >= ultimoUso;
            boolean yaUnaVez = enviado != 0 && !e.repetible;
            // Events are tried in stored order, and only the first due one is acted on. With 3-day
            // and 7-day events and 8 idle days, the 3-day one is sent now and the 7-day one at the
            // next check. If sending fails, the others are not tried until the next check.
            if (e.dias <= diasSinUso && !yaEnEstaRacha && !yaUnaVez) {
                if (envia(c, e)) {
                    // The event is marked only after a successful send, so a refused permission
                    // leaves it due.
                    p.edit().putLong(PREFIJO_ENVIADO + e.titulo, ahora).apply();
                    return e;
                }
                return null;
            }
        }
        return null;
    }

    private static boolean envia(Context c, NotificacionEvento e) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // Without the permission, the send is reported as failed and nothing is marked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        SharedPreferences p = prefs(c);
        int sonido = p.getInt(CLAVE_SONIDO, 0);
        // Builds an android.resource URI from the raw resource id; 0 means no custom sound.
        Uri uriSonido = sonido == 0 ? null : Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + c.getPackageName() + "/" + sonido);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built on every send and takes the app's label as its visible name.
            NotificationChannel canal = new NotificationChannel(CANAL,
                    c.getApplicationInfo().loadLabel(c.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (uriSonido != null) {
                canal.setSound(uriSonido, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            nm.createNotificationChannel(canal);
        }
        Intent abrir = new Intent();
        // The class name saved by the constructor; the empty default is used only if no helper
        // ever stored one.
        abrir.setClassName(c, p.getString(CLAVE_ACTIVIDAD, ""));
        abrir.putExtra("notification_title", e.titulo);
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the title's hash as request code gives each title its own PendingIntent, so one
        // reminder's extra does not overwrite another's.
        PendingIntent pi = PendingIntent.getActivity(c, e.titulo.hashCode(), abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(e.icono != 0 ? e.icono : c.getApplicationInfo().icon)
                .setContentTitle(e.titulo)
                .setContentText(e.descripcion)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(e.descripcion))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // The builder's sound applies below Android O, where channels do not exist; from O on, the
        // channel carries the sound.
        if (uriSonido != null) b.setSound(uriSonido);
        // The same id for a title means a new reminder replaces an earlier one with that title
        // still on screen.
        nm.notify(e.titulo.hashCode(), b.build());
        return true;
    }
}
