/*
 * Declares static native encode, init and free entry points, resolved from the CModule library
 * that loads when the class initializes.
 */
package com.example.xuyueqing.infohiding.jnifunc;

public class JniFFTModeEnc {
    public native static short[] encodeData( short[][] frameData, int[] secretData, int ifbegin, double DataEncGain );//将secretData隐藏到frameData；
    public native static void encodeInit();
    public native static void encodeFree();

    static {
        System.loadLibrary("CModule");
    }
}
