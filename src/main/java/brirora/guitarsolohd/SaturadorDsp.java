package brirora.guitarsolohd;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Saturador por software como DSP de BASS: recorta la muestra a +-3 y le aplica la curva
 * x * (27 + x^2) / (27 + 9 * x^2).
 */
public final class SaturadorDsp
{
    private final float escala;

    private volatile float ganancia = 1.0f;
    private volatile float compensacion = 1.0f;

    private int canal;
    private int dspHandle;

    private final BASS.DSPPROC procesador = new BASS.DSPPROC()
    {
        @Override
        public void DSPPROC(int handle, int channel, ByteBuffer buffer, int length, Object user)
        {
            // Los parametros se releen en cada bloque para que la perilla responda al vuelo.
            float in = ganancia / escala;
            float out = compensacion * escala;
            // Samples are read as little-endian 32-bit floats, so the channel must carry float
            // data. A trailing partial sample is left untouched.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (int p = 0; p + 3 < length; p += 4)
            {
                float sample = buffer.getFloat(p) * in;
                if (sample > 3.0f) sample = 3.0f;
                else if (sample < -3.0f) sample = -3.0f;

                //   sample * (27 + s^2) / (27 + 9*s^2)
                float x2 = sample * sample;
                // The curve has slope 1 at 0 and reaches 1 at the clip point 3, since 3*36/108 is
                // 1. So escala cancels on small signals, and the peak output equals out.
                buffer.putFloat(p, sample * out * (x2 + 27.0f) / (x2 * 9.0f + 27.0f));
            }
        }
    };

    public SaturadorDsp(float escala)
    {
        this.escala = escala;
    }

    /**
     * Pasa los mandos del saturador a sus factores.
     *
     *   ds_drive * driveFactor -> dB de ganancia antes del recorte.
     *   ds_tone                -> entra en la compensacion de salida.
     */
    public void ajusta(float ds_drive, float driveFactor, float ds_tone)
    {
        // A drive of 0.5 with driveFactor 40 is 20 dB, a gain of 10.
        float ganancia = (float) Math.pow(10.0, (ds_drive * driveFactor) / 20.0);
        // Tone 0 gives 1/gain, keeping small signals at unity. Tone 1 at gain 10 gives about
        // 1.005.
        compensacion = (float) (Math.sqrt(ds_tone * ds_tone * ganancia * ganancia + 1.0) / ganancia);
        this.ganancia = ganancia;
    }

    public void engancha(int canal, int prioridad)
    {
        // It attaches only once, until quita or olvida clears the handle.
        if (dspHandle != 0) return;
        this.canal = canal;
        dspHandle = BASS.BASS_ChannelSetDSPEx(canal, procesador, null, prioridad, 2);
    }

    public boolean puesto()
    {
        return dspHandle != 0;
    }

    public void quita()
    {
        if (dspHandle != 0)
        {
            BASS.BASS_ChannelRemoveDSP(canal, dspHandle);
            dspHandle = 0;
        }
    }

    /** Olvida el handle sin quitar el DSP, para cuando el canal ya no existe. */
    public void olvida()
    {
        dspHandle = 0;
    }
}
