// Stand-in for the BASS audio library's Java bindings (com.un4seen.bass.BASS, native code from
// un4seen.com that no package registry serves). It makes no sound: handles, device state,
// channels, positions, syncs, DSPs and FX are kept in plain Java by Motor (same package), and a
// channel's data is silence. Only the members the app calls are here.
package com.un4seen.bass;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

public class BASS {

    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_CONFIG_DEV_BUFFER = 27;
    public static final int BASS_CONFIG_FLOATDSP = 9;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_MIXTIME = 0x40000000;
    public static final int BASS_FX_DX8_CHORUS = 0;
    public static final int BASS_FX_DX8_ECHO = 3;
    public static final int BASS_FX_DX8_FLANGER = 4;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DSPPROC {
        void DSPPROC(int handle, int channel, ByteBuffer buffer, int length, Object user);
    }

    public interface STREAMPROC {
        int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    /** A file inside the APK's assets. */
    public static class Asset {
        final AssetManager manager;
        final String file;

        public Asset(AssetManager manager, String file) {
            this.manager = manager;
            this.file = file;
        }
    }

    /**
     * Holds only freq; the BASS class also has flags, latency, minbuf, speakers and more.
     */
    public static class BASS_INFO {
        public int freq;
    }

    /**
     * lPanDelay of the BASS echo parameters is missing here.
     */
    public static class BASS_DX8_ECHO {
        public float fWetDryMix;
        public float fFeedback;
        public float fLeftDelay;
        public float fRightDelay;
    }

    /**
     * The BASS chorus parameters also have lWaveform, fDelay and lPhase, which this stub lacks.
     */
    public static class BASS_DX8_CHORUS {
        public float fWetDryMix;
        public float fDepth;
        public float fFeedback;
        public float fFrequency;
    }

    /**
     * lWaveform, fDelay and lPhase of the BASS flanger parameters are missing here too.
     */
    public static class BASS_DX8_FLANGER {
        public float fWetDryMix;
        public float fDepth;
        public float fFeedback;
        public float fFrequency;
    }

    public static class Utils {
        public static int LOBYTE(int n) {
            return n & 0xff;
        }

        public static int HIBYTE(int n) {
            return (n >> 8) & 0xff;
        }

        public static int MAKEWORD(int a, int b) {
            return (a & 0xff) | ((b & 0xff) << 8);
        }
    }

    /**
     * The flags argument is ignored; in BASS it chooses how the output device is set up.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (Motor.LOCK) {
            return Motor.init(device, freq);
        }
    }

    public static boolean BASS_Free() {
        synchronized (Motor.LOCK) {
            return Motor.libera();
        }
    }

    public static boolean BASS_Start() {
        synchronized (Motor.LOCK) {
            return Motor.arranca();
        }
    }

    public static boolean BASS_Stop() {
        synchronized (Motor.LOCK) {
            return Motor.para(false);
        }
    }

    public static boolean BASS_Pause() {
        synchronized (Motor.LOCK) {
            return Motor.para(true);
        }
    }

    public static int BASS_IsStarted() {
        synchronized (Motor.LOCK) {
            return Motor.iniciado && Motor.arrancado ? 1 : 0;
        }
    }

    public static boolean BASS_SetConfig(int option, int value) {
        synchronized (Motor.LOCK) {
            return Motor.ponConfig(option, value);
        }
    }

    public static int BASS_GetConfig(int option) {
        synchronized (Motor.LOCK) {
            return Motor.leeConfig(option);
        }
    }

    public static boolean BASS_GetInfo(BASS_INFO info) {
        synchronized (Motor.LOCK) {
            if (!Motor.iniciado) return Motor.falla(Motor.ERROR_INIT);
            // Only freq is filled in, where BASS fills every field of the structure.
            info.freq = Motor.frecuencia;
            return Motor.ok();
        }
    }

    public static int BASS_ErrorGetCode() {
        return Motor.error.get()[0];
    }

    public static int BASS_PluginLoad(String file, int flags) {
        // The stand-in loads no native add-on: the plug-in file is not there.
        Motor.falla(Motor.ERROR_FILEOPEN);
        // Fails for any file; in BASS a plug-in that loads gives a nonzero handle.
        return 0;
    }

    public static boolean BASS_RecordInit(int device) {
        synchronized (Motor.LOCK) {
            return Motor.grabacionInit(device);
        }
    }

    /**
     * flags is ignored, while in BASS it gives the sample format and, in its high word, the
     * callback period.
     */
    public static int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        synchronized (Motor.LOCK) {
            return Motor.grabacionEmpieza(freq, chans, proc, user);
        }
    }

    public static boolean BASS_RecordFree() {
        synchronized (Motor.LOCK) {
            return Motor.grabacionLibera();
        }
    }

    public static int BASS_StreamCreate(int freq, int chans, int flags, STREAMPROC proc, Object user) {
        synchronized (Motor.LOCK) {
            return Motor.creaStreamUsuario(freq, chans, flags, proc, user);
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        synchronized (Motor.LOCK) {
            return Motor.liberaStream(handle);
        }
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (Motor.LOCK) {
            return Motor.reproduce(handle, restart);
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (Motor.LOCK) {
            return Motor.pausa(handle);
        }
    }

    public static boolean BASS_ChannelStop(int handle) {
        synchronized (Motor.LOCK) {
            return Motor.detiene(handle);
        }
    }

    public static int BASS_ChannelIsActive(int handle) {
        synchronized (Motor.LOCK) {
            return Motor.activo(handle);
        }
    }

    /**
     * length is ignored; in BASS it is how many milliseconds of data to update, 0 meaning the
     * default.
     */
    public static boolean BASS_ChannelUpdate(int handle, int length) {
        synchronized (Motor.LOCK) {
            return Motor.refresca(handle);
        }
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        synchronized (Motor.LOCK) {
            return Motor.ponAtributo(handle, attrib, value);
        }
    }

    public static boolean BASS_ChannelSetLink(int handle, int chan) {
        synchronized (Motor.LOCK) {
            return Motor.enlaza(handle, chan);
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        synchronized (Motor.LOCK) {
            return Motor.ponSync(handle, type, param, proc, user);
        }
    }

    public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
        synchronized (Motor.LOCK) {
            return Motor.quitaSync(handle, sync);
        }
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (Motor.LOCK) {
            return Motor.longitud(handle, mode);
        }
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (Motor.LOCK) {
            return Motor.posicion(handle, mode);
        }
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (Motor.LOCK) {
            return Motor.ponPosicion(handle, pos, mode);
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        synchronized (Motor.LOCK) {
            return Motor.bytesASegundos(handle, pos);
        }
    }

    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        synchronized (Motor.LOCK) {
            return Motor.leeDatos(handle, buffer, length);
        }
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        synchronized (Motor.LOCK) {
            return Motor.ponFx(handle, type, priority);
        }
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        synchronized (Motor.LOCK) {
            return Motor.quitaFx(handle, fx);
        }
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        synchronized (Motor.LOCK) {
            return Motor.parametrosFx(handle, params, true);
        }
    }

    public static boolean BASS_FXGetParameters(int handle, Object params) {
        synchronized (Motor.LOCK) {
            return Motor.parametrosFx(handle, params, false);
        }
    }

    public static int BASS_ChannelSetDSPEx(int handle, DSPPROC proc, Object user, int priority, int flags) {
        synchronized (Motor.LOCK) {
            return Motor.ponDsp(handle, proc, user, priority, flags);
        }
    }

    public static boolean BASS_ChannelRemoveDSP(int handle, int dsp) {
        synchronized (Motor.LOCK) {
            return Motor.quitaDsp(handle, dsp);
        }
    }
}
