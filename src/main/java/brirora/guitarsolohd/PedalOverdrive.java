package brirora.guitarsolohd;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.util.Arrays;

import utilidades.ConstantesYBancos;

/**
 * El pedal de overdrive: filtro paso bajo → estante grave −10 dB → saturador →
 * estante grave +10 dB → peaking → volumen (−24 a +6 dB). Los dos estantes solo
 * se ponen con las bandas extra.
 */
public final class PedalOverdrive {

    private final boolean extraBands;
    private final float saturation;
    private final SaturadorDsp saturator = new SaturadorDsp(2f);
    // LP, estante 1, estante 2, peaking, volumen.
    private final int[] fxHandles = new int[5];
    private int channel;

    public PedalOverdrive(boolean extraBands, float saturation) {
        this.extraBands = extraBands;
        this.saturation = saturation;
    }

    /** Engancha la cadena a un canal. */
    public void engancha(int chan) {
        // Being attached is tracked by the saturator. A second call on the same channel, a zero
        // channel or a missing BASS_FX library does nothing; another channel (the former one freed
        // meanwhile) takes the chain afresh.
        if(chan != 0 && chan != channel) quita();
        if(puesto() || chan == 0 || !EfectosBassFx.disponible()) return;
        channel = chan;
        // Priorities from 180 down to 175 fix the order, because BASS runs higher-priority effects
        // first: low-pass, cut shelf, saturator, boost shelf, peaking, volume.
        fxHandles[0] = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_BQF, EfectosBassFx.PRIO_OVERDRIVE);
        if(extraBands) fxHandles[1] = BASS.BASS_ChannelSetFX(chan,
                BASS_FX.BASS_FX_BFX_BQF, 179);
        saturator.engancha(chan, 178);
        if(extraBands) fxHandles[2] = BASS.BASS_ChannelSetFX(chan,
                BASS_FX.BASS_FX_BFX_BQF, 177);
        fxHandles[3] = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_BQF, 176);
        fxHandles[4] = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_VOLUME, 175);
    }

    /**
     * Valores normalizados de volumen (−24..+6 dB), drive, frecuencia central,
     * ancho en octavas y corte del paso bajo.
     */
    public void pon(float volumeNorm, float drive, float centerFreq, float widthOct,
                    float cutoff) {
        // Does nothing before engancha or after quita.
        if(!puesto()) return;
        setFilter(fxHandles[0], BASS_FX.BASS_BFX_BQF_LOWPASS,
                ConstantesYBancos.escalaLog(cutoff,
                        ConstantesYBancos.OVERDRIVE_CUTOFF_MINIMO,
                        ConstantesYBancos.OVERDRIVE_CUTOFF_MAXIMO),
                0f, 0.7f, 0f, 0f);
        if(extraBands) {
            // Cuts 10 dB below 120 Hz before the saturator and restores it afterwards, so the
            // drive sees less bass.
            setFilter(fxHandles[1], BASS_FX.BASS_BFX_BQF_LOWSHELF, 120f, -10f, 0f, 0.8f, 0f);
            setFilter(fxHandles[2], BASS_FX.BASS_BFX_BQF_LOWSHELF, 120f, 10f, 0f, 0.8f, 0f);
        }
        saturator.ajusta(drive, saturation, 0.12f);
        setFilter(fxHandles[3], BASS_FX.BASS_BFX_BQF_PEAKINGEQ,
                ConstantesYBancos.escalaLog(centerFreq,
                        ConstantesYBancos.OVERDRIVE_CENTERFREQ_MINIMO,
                        ConstantesYBancos.OVERDRIVE_CENTERFREQ_MAXIMO),
                6f, 0f, 0f,
                ConstantesYBancos.escalaLog(widthOct,
                        ConstantesYBancos.OVERDRIVE_ANCHO_OCTAVAS_MINIMO,
                        ConstantesYBancos.OVERDRIVE_ANCHO_OCTAVAS_MAXIMO));
        BASS_FX.BASS_BFX_VOLUME vol = new BASS_FX.BASS_BFX_VOLUME();
        // Channel 0 applies the volume to all channels together.
        vol.lChannel = 0;
        // Maps 0..1 to −24..+6 dB. 0 gives about 0.063, 0.8 gives 1.0 and 1 gives about 2.0.
        vol.fVolume = (float) Math.pow(10d, (volumeNorm * 30f - 24f) / 20d);
        BASS.BASS_FXSetParameters(fxHandles[4], vol);
    }

    private static void setFilter(int fx, int type, float freq, float gainDb, float q,
                                  float s, float bandwidth) {
        // A handle of 0 means an unused band or a failed BASS_ChannelSetFX. It is skipped.
        if(fx == 0) return;
        BASS_FX.BASS_BFX_BQF bqf = new BASS_FX.BASS_BFX_BQF();
        bqf.lFilter = type;
        bqf.fCenter = freq;
        bqf.fGain = gainDb;
        bqf.fBandwidth = bandwidth;
        bqf.fQ = q;
        bqf.fS = s;
        bqf.lChannel = BASS_FX.BASS_BFX_CHANALL;
        BASS.BASS_FXSetParameters(fx, bqf);
    }

    public boolean puesto() { return saturator.puesto(); }

    /** Quita la cadena; idempotente. */
    public void quita() {
        if(channel != 0) {
            for(int fx : fxHandles)
                if(fx != 0) BASS.BASS_ChannelRemoveFX(channel, fx);
        }
        // Handles are cleared even when no channel was set, so a later engancha starts from zero.
        Arrays.fill(fxHandles, 0);
        saturator.quita();
        channel = 0;
    }
}
