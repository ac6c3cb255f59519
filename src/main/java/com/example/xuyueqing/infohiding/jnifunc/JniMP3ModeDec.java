/*
 * Declares static native entry points for buffer and frame setup, data decoding and sync
 * detection. All of them are resolved from the CModule library, which the static initializer loads
 * when the class is first used.
 */
package com.example.xuyueqing.infohiding.jnifunc;

public class JniMP3ModeDec {
    public native static void initmfbuf( short[] buf, int framesize );
    public native static void decodeFrameData( short[][] frameBuffer, int framesize );
    public native static void LameInit(int mode, int ch, long rate);
    public native static int[] DataDecode( short[] buf, int len, int ifbegin );
    public native static void SyncInit(int frqPt, int frameLen);
    public native static double[] SyncDetect();
    public native static void SyncFree();

    static {
        System.loadLibrary("CModule");
    }
}
