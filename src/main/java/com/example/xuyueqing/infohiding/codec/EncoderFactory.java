/*
 * Maps a mode index to a new encoder on each call: 2 gives the FFT-mode encoder, 3 the MP3 task,
 * and 4 or any other value the variable-length FFT encoder.
 */
package com.example.xuyueqing.infohiding.codec;

import com.example.xuyueqing.infohiding.utils.WeakHandler;

public class EncoderFactory {
    public static BaseWaveEncoder createEncoder(int modeIndex, WeakHandler handler) {
        BaseWaveEncoder waveEncoder;
        switch (modeIndex) {
            case 2:
                waveEncoder = new FftModeEncoder(handler);
                break;
            case 3:
                waveEncoder = new Mp3EncodeTask(handler);
                break;
            case 4:
            default:
                waveEncoder = new VarLenFFTModeEncoder(handler);
                break;
        }
        return waveEncoder;
    }
}
