/*
 * Attaches reverb, delay, chorus and flanger effects to a BASS channel, and converts 0..1 knob
 * values into each effect's parameters. Each engancha method returns the effect handle from BASS,
 * and the matching pon method takes that handle with the knob values and writes the parameters.
 * Each pon method returns without acting for handle 0, and quita removes a handle from its
 * channel.
 */
package brirora.guitarsolohd;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import utilidades.ConstantesYBancos;

/**
 * Los cuatro pedales clásicos: reverb (freeverb de BASS_FX) y delay, chorus y flanger
 * (efectos DX8 de BASS).
 */
public final class PedalesClasicos
{
    public static void quita(int canal, int fx)
    {
        // A zero handle or channel means nothing is attached, so no removal is attempted.
        if (fx != 0 && canal != 0) BASS.BASS_ChannelRemoveFX(canal, fx);
    }

    public static int enganchaReverb(int canal)
    {
        // Returns 0 instead of attaching when EfectosBassFx reports BASS_FX unavailable; ponReverb
        // then ignores that handle.
        if (!EfectosBassFx.disponible()) return 0;
        return BASS.BASS_ChannelSetFX(canal, BASS_FX.BFX_FREEVERB, EfectosBassFx.PRIO_REVERB);
    }

    public static void ponReverb(int fx, float amount, float mix, float size, float tone)
    {
        if (fx == 0) return;
        BASS_FX.BASS_BFX_FREEVERB param = new BASS_FX.BASS_BFX_FREEVERB();

        // La señal seca queda entera; los dos niveles de la humeda se suman en dB.
        param.fDryMix = 1.0f;
        // With amount and mix both 1, each level is 0 dB and the wet mix is 10^0 = 1.0; a level of
        // 0 adds -96 dB, a factor of about 1.6e-5.
        param.fWetMix = (float) Math.pow(10.0, (reverbLevelDb(amount) + reverbLevelDb(mix)) / 20.0);

        // Size moves linearly from REVERB_SALA_MINIMA at 0 to REVERB_SALA_MAXIMA at 1; tone is
        // inverted, so tone 1 gives the least damping and tone 0 the most.
        param.fRoomSize = ConstantesYBancos.REVERB_SALA_MINIMA + size
                * (ConstantesYBancos.REVERB_SALA_MAXIMA - ConstantesYBancos.REVERB_SALA_MINIMA);
        param.fDamp = ConstantesYBancos.REVERB_AMORTIGUA_MINIMA + (1.0f - tone)
                * (ConstantesYBancos.REVERB_AMORTIGUA_MAXIMA - ConstantesYBancos.REVERB_AMORTIGUA_MINIMA);

        param.fWidth = 1.0f;
        param.lMode = 0;
        param.lChannel = BASS_FX.BASS_BFX_CHANALL;
        BASS.BASS_FXSetParameters(fx, param);
    }

    private static float reverbLevelDb(float level)
    {
        // Zero or negative levels become -96 dB; otherwise level 1 gives 0 dB and lower levels
        // fall linearly toward REVERB_NIVEL_MIN_DB at 0.
        if (level <= 0.0f) return -96.0f;
        return ConstantesYBancos.REVERB_NIVEL_MIN_DB * (1.0f - level);
    }

    public static int enganchaDelay(int canal)
    {
        return BASS.BASS_ChannelSetFX(canal, BASS.BASS_FX_DX8_ECHO, EfectosBassFx.PRIO_DELAY);
    }

    public static void ponDelay(int fx, float mix, float time, float feedback)
    {
        if (fx == 0) return;
        BASS.BASS_DX8_ECHO param = new BASS.BASS_DX8_ECHO();
        // The current parameters are read first, so fields not assigned below keep their present
        // values.
        BASS.BASS_FXGetParameters(fx, param);

        param.fFeedback = feedback * ConstantesYBancos.FEEDBACK_DELAY_MAXIMO;
        // Both channels get the same delay time, mapped through escalaLog between
        // TIME_DELAY_MINIMO and TIME_DELAY_MAXIMO.
        param.fRightDelay = param.fLeftDelay = ConstantesYBancos.escalaLog(time,
                ConstantesYBancos.TIME_DELAY_MINIMO, ConstantesYBancos.TIME_DELAY_MAXIMO);
        param.fWetDryMix = mix * ConstantesYBancos.MIX_DELAY_MAXIMO;
        BASS.BASS_FXSetParameters(fx, param);
    }

    public static int enganchaChorus(int canal)
    {
        return BASS.BASS_ChannelSetFX(canal, BASS.BASS_FX_DX8_CHORUS, EfectosBassFx.PRIO_CHORUS);
    }

    public static void ponChorus(int fx, float mix, float speed, float depth, float feedback)
    {
        if (fx == 0) return;
        BASS.BASS_DX8_CHORUS param = new BASS.BASS_DX8_CHORUS();
        BASS.BASS_FXGetParameters(fx, param);

        param.fWetDryMix = mix * ConstantesYBancos.MIX_CHORUS_MAXIMO;
        param.fFrequency = ConstantesYBancos.escalaLog(speed,
                ConstantesYBancos.CHORUS_SPEED_MINIMO, ConstantesYBancos.CHORUS_SPEED_MAXIMO);
        // Feedback 0 gives CHORUS_FBACK_MINIMO and 1 gives CHORUS_FBACK_MAXIMO, linear in between.
        param.fFeedback = (ConstantesYBancos.CHORUS_FBACK_MAXIMO - ConstantesYBancos.CHORUS_FBACK_MINIMO)
                * feedback + ConstantesYBancos.CHORUS_FBACK_MINIMO;
        param.fDepth = depth * ConstantesYBancos.CHORUS_DEPTH_MAXIMO;
        BASS.BASS_FXSetParameters(fx, param);
    }

    public static int enganchaFlanger(int canal)
    {
        return BASS.BASS_ChannelSetFX(canal, BASS.BASS_FX_DX8_FLANGER, EfectosBassFx.PRIO_FLANGER);
    }

    public static void ponFlanger(int fx, float mix, float speed, float depth, float feedback)
    {
        if (fx == 0) return;
        BASS.BASS_DX8_FLANGER param = new BASS.BASS_DX8_FLANGER();
        BASS.BASS_FXGetParameters(fx, param);

        param.fWetDryMix = mix * ConstantesYBancos.MIX_FLANGER_MAXIMO;
        param.fFrequency = ConstantesYBancos.escalaLog(speed,
                ConstantesYBancos.FLANGER_SPEED_MINIMO, ConstantesYBancos.FLANGER_SPEED_MAXIMO);
        // As with the chorus, feedback 0 gives FLANGER_FBACK_MINIMO and 1 gives
        // FLANGER_FBACK_MAXIMO.
        param.fFeedback = (ConstantesYBancos.FLANGER_FBACK_MAXIMO - ConstantesYBancos.FLANGER_FBACK_MINIMO)
                * feedback + ConstantesYBancos.FLANGER_FBACK_MINIMO;
        param.fDepth = depth * ConstantesYBancos.FLANGER_DEPTH_MAXIMO;
        BASS.BASS_FXSetParameters(fx, param);
    }
}
