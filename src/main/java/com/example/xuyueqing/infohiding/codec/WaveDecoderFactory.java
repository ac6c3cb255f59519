/*
 * Maps a mode index to a decoder. Mode 2 builds a new WaveDecoder on each call; 3 uses
 * Mp3ModeWaveDecoder.getInstance. Mode 4 and any other value return the one shared
 * VarLenFFTModeWaveDecoder, whose handler is fixed when it is first created.
 */
package com.example.xuyueqing.infohiding.codec;

import com.example.xuyueqing.infohiding.utils.WeakHandler;

public class WaveDecoderFactory {
    public static BaseWaveDecoder createDecoder(int modeIndex, WeakHandler handler) {
        BaseWaveDecoder waveDecoder;
        switch (modeIndex) {
            case 2:
                waveDecoder = new WaveDecoder(handler);
                break;
            case 3:
                waveDecoder = Mp3ModeWaveDecoder.getInstance(handler);
                break;
            case 4:
            default:
                waveDecoder = VarLenFFTModeWaveDecoder.getInstance(handler);
                break;
        }
        return waveDecoder;
    }
}
