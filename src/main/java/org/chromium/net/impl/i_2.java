/*
 * Holds a read buffer, a spare buffer and a last-chunk flag in final fields that the constructor
 * sets once.
 */
package org.chromium.net.impl;

import java.nio.ByteBuffer;

final class i_2 {
    final boolean c;
    final ByteBuffer a;
    final ByteBuffer b;

    i_2(ByteBuffer readBuffer, ByteBuffer spareBuffer, boolean lastChunk) {
        this.a = readBuffer;
        this.b = spareBuffer;
        this.c = lastChunk;
    }
}
