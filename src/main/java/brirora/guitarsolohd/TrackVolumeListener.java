package brirora.guitarsolohd;

import android.widget.ImageView;
import android.widget.SeekBar;

import brirora.guitar.solo.hd.R;

/**
 * Cambia en tiempo real el volumen de un grupo de pistas con el slider y lo guarda al soltarlo.
 * Si el grupo estaba silenciado, moverlo quita el silencio.
 */
class TrackVolumeListener implements SeekBar.OnSeekBarChangeListener {

    final GuitarSoloHDActivity activity;
    final int pista;
    final ImageView icono;
    final int[] pistas;

    TrackVolumeListener(GuitarSoloHDActivity activity, int pista, ImageView icono, int[] pistas) {
        this.activity = activity;
        this.pista = pista;
        this.icono = icono;
        this.pistas = pistas;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is ignored, so it neither unmutes the group nor re-sends the
        // volume.
        if (!fromUser) return;
        if (activity.pistaSilenciada(pista)) {
            // El usuario quiere volumen: se quita el silencio y se restaura el icono normal
            activity.guardaPistaSilenciada(pista, false);
            icono.setImageResource(R.drawable.ic_volumen_pistas);
            seekBar.setAlpha(1f);
        }
        // Progress 75 gives 0.75. That same volume goes to every track index in pistas, off the UI
        // thread.
        float vol = progress / 100f;
        activity.app.ejecutaTask(() -> {
            for (int idx : pistas) {
                activity.midi.ponVolumenPista(idx, vol);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The volume is saved only on release, not on every step of the drag.
        activity.guardaVolumenPista(pista, seekBar.getProgress() / 100f);
    }
}
