/*
 * Declares static native entry points for data decoding and sync detection. They are bound to the
 * CModule native library, which the static initializer loads.
 */
package com.example.xuyueqing.infohiding.jnifunc;

public class JniFFTModeDec {
    public native static void DataInit();
    public native static int[] DataDecode(short[] frame);
    public native static void DataFree();
    public native static void SyncInit(int frqPt, int frameLen);
    public native static double[] SyncDetect(short[] indata);
    public native static void SyncFree();

    static{
        System.loadLibrary("CModule");
    }
}
