/*
 * Applies an earned pedal unlock to an open selector dialog: shows a confirmation toast, marks the
 * pedal in the shared visible array, restyles its row as open and visible, and asks the listener
 * to refresh. It touches views, so it is posted with runOnUiThread after the visibility list has
 * been saved.
 */
package brirora.guitarsolohd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import brirora.guitar.solo.hd.R;

class UnlockPedalRunnable implements Runnable {
       final Activity activity;
        final boolean[] visible;
final int index;
final SharedPreferences preferences;
final TextView view;
final SelectorPedales.AlCambiar listener;

UnlockPedalRunnable(Activity activity, boolean[] visible, int index, SharedPreferences preferences, TextView view, SelectorPedales.AlCambiar listener) {
        this.activity = activity;
        this.visible = visible;
        this.index = index;
        this.preferences = preferences;
        this.view = view;
        this.listener = listener;
        }

@Override
public void run() {
        Toast.makeText(this.activity, R.string.pedal_desbloqueado, Toast.LENGTH_SHORT).show();
        // Writing into the dialog's array keeps later taps on that dialog from saving a set that
        // lacks this pedal.
        this.visible[this.index] = true;
        SelectorPedales.styleView(this.activity, this.preferences, this.view, this.index, true);
        this.listener.refresca();
        }
}
