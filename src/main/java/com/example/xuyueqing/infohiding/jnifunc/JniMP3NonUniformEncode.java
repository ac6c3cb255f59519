/*
 * Declares static native init and per-frame encode entry points, resolved from the CModule library
 * that the static initializer loads.
 */
package com.example.xuyueqing.infohiding.jnifunc;

public class JniMP3NonUniformEncode {
    public native static void encodeInit( int block, long sampleRate, long channel, int bps, int[][] QExp, int qboffset );
    public native static short[][] encodeData( short[][] frameData, double encDataGain, int channel );

    static {
        System.loadLibrary("CModule");
    }
}
