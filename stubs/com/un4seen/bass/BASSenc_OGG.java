// Stand-in for the BASSenc_OGG add-on's Java bindings (native code that no package registry
// serves). No Vorbis encoder is present: the file gets the channel's data as 16-bit PCM in a WAV
// container, written by Motor as the data passes through the channel.
package com.un4seen.bass;

public class BASSenc_OGG {

    public static int BASS_Encode_OGG_StartFile(int handle, String options, int flags, String filename) {
        synchronized (Motor.LOCK) {
            return Motor.empiezaCodificador(handle, filename);
        }
    }
}
