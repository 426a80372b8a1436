// Stand-in for the BASSenc add-on's Java bindings (com.un4seen.bass.BASSenc, native code that no
// package registry serves). Encoders are kept by Motor.
package com.un4seen.bass;

public class BASSenc {

    /** Stops an encoder, or every encoder of a channel when given the channel's handle. */
    public static boolean BASS_Encode_Stop(int handle) {
        synchronized (Motor.LOCK) {
            return Motor.paraCodificador(handle);
        }
    }
}
