/*
 * Prepares the screen once a song is loaded. It sets the play, toggle and record controls, starts
 * the progress from the MIDI's initial duration, writes a localized title derived from the source
 * name, and shows the duration as mm:ss. It reads the source name and the MIDI object through its
 * LoadSongTask owner.
 */
package brirora.guitarsolohd;

import android.view.View;
import android.widget.TextView;

import brirora.guitar.solo.hd.R;

import java.util.concurrent.TimeUnit;

class UpdateTitleTimeTask implements Runnable {
    final LoadSongTask owner;
        final boolean desdeRecurso;

        UpdateTitleTimeTask(LoadSongTask o, boolean fromResource) {
            owner =o; desdeRecurso=fromResource;
        }

        @Override
        public void run() {
            owner.activity.botonAlternar.setChecked(true);
            owner.activity.botonAlternar.setEnabled(true);
            owner.activity.botonGrabar.setEnabled(false);
            owner.activity.setChipsVisibility(View.VISIBLE);
            owner.activity.actionButton.setVisibility(View.INVISIBLE);
            // dameDuracionInicial is multiplied by 1000 to give milliseconds for iniciaProgresoReproduccion and
            // the label.
            owner.activity.duracionMs=owner.activity.midi.dameDuracionInicial()*1E3;
            owner.activity.iniciaProgresoReproduccion(owner.activity.duracionMs);
            TextView titulo = owner.activity.chordsLabel;
            // For a file path, the title is the name after the last '/', with the four level words
            // replaced by localized strings and ".mid" removed. A resource name instead loses its
            // first character and its last five.
            if (!desdeRecurso)
                titulo.setText(owner.fuente.substring(owner.fuente.lastIndexOf('/')+1).replace("Beginner",owner.activity.getString(R.string.beginner)).replace("Intermediate",owner.activity.getString(R.string.intermediate)).replace("Advanced",owner.activity.getString(R.string.advanced)).replace("Expert",owner.activity.getString(R.string.expert)).replace(".mid",""));
            else
                titulo.setText(owner.fuente.substring(1,owner.fuente.length()-5).replace("Beginner",owner.activity.getString(R.string.beginner)).replace("Intermediate",owner.activity.getString(R.string.intermediate)).replace("Advanced",owner.activity.getString(R.string.advanced)).replace("Expert",owner.activity.getString(R.string.expert)));
            // Seconds are the total seconds minus the whole minutes: 125000 ms gives 2 minutes and
            // 125-120=5 seconds, shown as 02:05.
            owner.activity.duracionMp3.setText(String.format("%02d:%02d",TimeUnit.MILLISECONDS.toMinutes((long) owner.activity.duracionMs),TimeUnit.MILLISECONDS.toSeconds((long) owner.activity.duracionMs)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) owner.activity.duracionMs))));
        }
    }
