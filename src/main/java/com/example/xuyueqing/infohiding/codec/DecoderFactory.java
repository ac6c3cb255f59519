/*
 * Maps a numeric type to a decoder: 2 builds a new WaveFileDecoder, 3 returns
 * Mp3RecordDecoder.getInstance, and any other value falls back to
 * VarLenFFTModeDecoder.getInstance.
 */
package com.example.xuyueqing.infohiding.codec;

import com.example.xuyueqing.infohiding.utils.WeakHandler;

public class DecoderFactory {

    public static RecordDecodeBase create(int type, WeakHandler handler) {
        RecordDecodeBase decoder;
        switch (type) {
            case 2:
                decoder = new WaveFileDecoder(handler);
                break;
            case 3:
                decoder = Mp3RecordDecoder.getInstance(handler);
                break;
            default:
                decoder = VarLenFFTModeDecoder.getInstance(handler);
                break;
        }

        return decoder;

    }

}
