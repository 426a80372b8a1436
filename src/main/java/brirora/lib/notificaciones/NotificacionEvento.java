package brirora.lib.notificaciones;

import org.json.JSONException;
import org.json.JSONObject;

/** A reminder sent after {@code dias} days without using the app. */
public class NotificacionEvento {

    final String titulo;
    final String descripcion;
    final int dias;
    int icono;
    boolean repetible;

    public NotificacionEvento(String titulo, String descripcion, int dias) {
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.dias = dias;
    }

    /** Small icon shown inside the notification. */
    public NotificacionEvento setIconoDentroNotificacion(int icono) {
        this.icono = icono;
        return this;
    }

    /** Whether the reminder may be sent again in a later spell of inactivity, not just once. */
    public NotificacionEvento setRepetible(boolean repetible) {
        this.repetible = repetible;
        return this;
    }

    JSONObject aJson() throws JSONException {
        return new JSONObject().put("titulo", titulo).put("descripcion", descripcion)
                .put("dias", dias).put("icono", icono).put("repetible", repetible);
    }

    static NotificacionEvento deJson(JSONObject o) throws JSONException {
        return new NotificacionEvento(o.getString("titulo"), o.getString("descripcion"), o.getInt("dias"))
                .setIconoDentroNotificacion(o.getInt("icono"))
                .setRepetible(o.getBoolean("repetible"));
    }
}
