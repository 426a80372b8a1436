/*
 * Keeps the index of the next item in posicion and, when an id is set, mirrors it into
 * SharedPreferences under status_ plus the id, with -1 meaning finished. start reads that index
 * back and shows that item. Each item reports back through itemDescartado or saltada, which
 * advance or end the sequence.
 */
package brirora.lib.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another, each once the previous one is dismissed. With an id, the
 * sequence runs once: its progress is stored under that id, so a later start resumes where it was
 * left and a finished (or skipped) sequence never shows again. Without an id it shows every time.
 */
public class MaterialShowcaseSequence {

    static final String PREFS = "material_showcaseview_prefs";
    private static final String PREFIJO = "status_";
    private static final int TERMINADA = -1;

    private final Activity actividad;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener alDescartar;
    private int posicion;

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity actividad) {
        this(actividad, null);
    }

    public MaterialShowcaseSequence(Activity actividad, String id) {
        this.actividad = actividad;
        this.id = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.alDescartar = listener;
    }

    public void start() {
        posicion = leePosicion();
        // A stored -1 ends start at once, so a finished or skipped sequence shows nothing.
        if (posicion == TERMINADA) return;
        muestraSiguiente();
    }

    private void muestraSiguiente() {
        // An index at or past the end, as with no items at all, marks the sequence finished.
        if (posicion >= items.size()) {
            guardaPosicion(TERMINADA);
            return;
        }
        final MaterialShowcaseView item = items.get(posicion);
        item.setSecuencia(this);
        // Each item waits the config delay and is not shown if the activity is finishing or
        // destroyed by then. posicion is not advanced in that case, so with an id a later start
        // resumes at this item.
        handler.postDelayed(() -> {
            if (!actividad.isFinishing() && !actividad.isDestroyed()) item.muestra(actividad);
        }, config.getDelay());
    }

    void itemDescartado(MaterialShowcaseView item) {
        int pos = posicion;
        posicion++;
        // The new index is stored before the listener runs: with 3 items, dismissing index 2
        // stores -1 and reports position 2.
        guardaPosicion(posicion >= items.size() ? TERMINADA : posicion);
        if (alDescartar != null) alDescartar.onDismiss(item, pos);
        muestraSiguiente();
    }

    void saltada() {
        // Moving past the end without calling muestraSiguiente shows no further items.
        posicion = items.size();
        guardaPosicion(TERMINADA);
    }

    private SharedPreferences prefs() {
        return actividad.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int leePosicion() {
        return id == null ? 0 : prefs().getInt(PREFIJO + id, 0);
    }

    private void guardaPosicion(int pos) {
        if (id != null) prefs().edit().putInt(PREFIJO + id, pos).apply();
    }
}
